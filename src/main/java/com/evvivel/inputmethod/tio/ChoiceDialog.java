package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

/**
 * Popup list of the current alternatives, shown over the keyboard. Touching a row makes it the
 * current alternative and puts it into the editor.
 */
class ChoiceDialog extends TioDialog {

  private final AlternativeList mSuggest;

  /**
   * ChoiceView displays the list, it lives as long as the popup.
   */
  private ChoiceView mChoiceView = null;
  private PopupWindow mChoicePopup;

  ChoiceDialog(TioIMEService dialogsOwner, AlternativeList suggest) {
    super(dialogsOwner);
    mSuggest = suggest;
  }

  /**
   * Returns true only when the list was open, so the back key is consumed only then.
   */
  public boolean handleBack() {
    boolean b = isShowing();
    if (b) {
      dismiss();
    }
    return b;
  }

  public void show() {
    // An empty list only shows a toast; no popup is created, so isShowing() stays false.
    if (mSuggest.size() == 0) {
      Toast.makeText(mContext, mContext.getResources().getString(R.string.no_alternatives_available), Toast.LENGTH_LONG).show();
    } else {
      // The row view lives as long as the popup; dismiss() drops it, so the next show() after a
      // dismiss builds a fresh one.
      if (mChoiceView == null) {
        mChoiceView = new ChoiceView(mContext);
      }

      LinearLayout ll = new LinearLayout(mContext) {
        {
          this.setOrientation(LinearLayout.HORIZONTAL);
          this.setBackgroundResource(R.drawable.center);
          this.setGravity(Gravity.CENTER_VERTICAL);

          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);

          this.addView(mChoiceView, lp);

          ImageView closeBtn = new ImageView(ChoiceDialog.this.mContext) {
            {
              this.setImageResource(R.drawable.btn_close_normal);
              this.setPadding(5, 5, 5, 5);
              this.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                  ChoiceDialog.this.dismiss();
                }
              });
            }
          };//ImageView closeBtn

          this.addView(closeBtn, lp);
        }
      };

      // Also sizes the outside-touch test and the popup's offset, so the popup is placed from the
      // keyboard's current height.
      final TioKeyboardView keyboardView = getKeyboard();

      mChoicePopup = new PopupWindow(ll) {
        {
          setAnimationStyle(android.R.style.Theme_Dialog);
          // No focus and no input method, so the editor keeps its input connection.
          setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
          setFocusable(false);
          setTouchable(true);
          setOutsideTouchable(true);
          // Outside touches are delivered only when a background is set.
          setBackgroundDrawable(new BitmapDrawable());

          setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              boolean touchConsumed = false;
              // Outside touches are consumed; only those above the keyboard dismiss the list, a
              // key touch closes it through the service.
              if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // getRawY is in screen pixels: with a 1920 px screen and a 600 px keyboard, only
                // touches above y 1320 close the list.
                int screenHeight = ChoiceDialog.this.mContext.getResources().getDisplayMetrics().heightPixels;
                if (event.getRawY() < screenHeight - keyboardView.getHeight()) {
                  ChoiceDialog.this.dismiss();
                }
                touchConsumed = true;
              }
              return touchConsumed;
            }
          });
        }
      };

      // Measured with no constraints to get the natural size of the rows plus the close button,
      // and the popup is given that size.
      ll.measure(
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      mChoicePopup.setHeight(ll.getMeasuredHeight());
      mChoicePopup.setWidth(ll.getMeasuredWidth());

      // With BOTTOM gravity the y offset lifts the popup above the keyboard.
      int y = keyboardView.getHeight() + keyboardView.getPaddingBottom();
      mChoicePopup.showAtLocation(keyboardView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, y);
    }
  }

  public void updateCurrentAlternativeIndex() {
    if (isShowing()) {
      // Only a redraw is needed; the view reads the current index while drawing.
      mChoiceView.invalidate();
    }
  }

  @Override
  public boolean isShowing() {
    return mChoicePopup != null && mChoicePopup.isShowing();
  }

  /**
   * Returns true only if a popup existed; the view is dropped with it.
   */
  @Override
  boolean dismiss() {
    boolean wasShowing = false;
    if (mChoicePopup != null) {
      mChoicePopup.dismiss();
      mChoicePopup = null;
      mChoiceView = null;
      wasShowing = true;
    }
    return wasShowing;
  }

  /**
   * One row per alternative; the current alternative is highlighted.
   */
  private class ChoiceView extends View {

    /**
     * Left margin of the text in pixels, added on both sides when measuring the width.
     */
    private static final int X_GAP = 30;

    private final Paint mPaint = new Paint(){{
      setColor(Color.WHITE);
      setAntiAlias(true);
      setTypeface(Typeface.create(Typeface.MONOSPACE, 0));
    }};

    private final Drawable mSelectionHighlight;
    private final Drawable mDialogBg;

    private int mCellHeight;
    private int mTextHeight;

    ChoiceView(Context context) {
      super(context);
      Resources r = context.getResources();
      mSelectionHighlight = r.getDrawable(R.drawable.alt_list_selected_cell_bkgd);
      mDialogBg = r.getDrawable(R.drawable.alt_list_dialog_bkgd);
      setBackgroundColor(r.getColor(R.color.candidate_background));
      mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
          TioIMESettings.getFontSize(context), r.getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      float width = 0;
      for (AlternativeRecord alt : mSuggest) {
        width = Math.max(width, mPaint.measureText(alt.suggestion));
      }
      width += X_GAP * 2;
      // at least a third of the screen width
      width = Math.max(width, getResources().getDisplayMetrics().widthPixels / 3);

      // A 40 px text size gives a text height of 65 and rows of (int)(65 * 1.5) = 97 px.
      mTextHeight = (int)(mPaint.getTextSize() + 25);
      mCellHeight = (int)(mTextHeight * 1.5f);

      setMeasuredDimension(resolveSize((int)width, widthMeasureSpec),
          resolveSize(mCellHeight * mSuggest.size(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      mDialogBg.setBounds(0, 0, getWidth(), getHeight());
      mDialogBg.draw(canvas);
      int i = 0, y = 0;
      for (AlternativeRecord alt : mSuggest) {
        if (i == mSuggest.getCurIndex()) {
          mSelectionHighlight.setBounds(0, y, getWidth(), y + mCellHeight);
          mSelectionHighlight.draw(canvas);
        }
        // drawText takes the baseline, so the text sits mTextHeight down from the top of its row.
        canvas.drawText(alt.suggestion, X_GAP, y + mTextHeight, mPaint);
        y += mCellHeight;
        ++i;
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
      switch (me.getAction()) {
      case MotionEvent.ACTION_UP:
        pickSuggestionManually(me);
        // Lifting the finger keeps the last choice and closes the list.
        ChoiceDialog.this.dismiss();
        break;
      case MotionEvent.ACTION_MOVE:
        pickSuggestionManually(me);
        break;
      }
      // Consuming every event, ACTION_DOWN included, keeps the MOVE and UP of the gesture coming
      // to this view.
      return true;
    }

    /**
     * The row under the touch becomes the current alternative; a row past the list only
     * re-syncs the current one.
     */
    private void pickSuggestionManually(MotionEvent me) {
      // Row is touch y over row height: y 150 with 97 px rows picks row 1. A touch a little above
      // the view also gives 0, because integer division truncates toward zero.
      mSuggest.cycleToAlt((int)me.getY() / mCellHeight);
      mDialogsOwner.updateEditor();
      invalidate();
    }
  }
}
