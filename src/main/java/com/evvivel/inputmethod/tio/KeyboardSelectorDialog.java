/*
 * Shows a popup list of keyboard names just above the keyboard view, with a close button, or a
 * toast when there are no keyboards. show() builds a new KeyboardSelectorView and PopupWindow each
 * time. dismiss() nulls both, and isShowing() and updateCurrentAlternativeIndex() rely on those
 * nulls. The static curKeyboard is read on every show and written by the selector view, so the
 * chosen row carries over between popups. The popup closes on back, on the close button, on a
 * lifted touch in the list, or on a touch above the keyboard.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

/**
 * Popup dialog for choosing between different keyboards.
 */
public class KeyboardSelectorDialog extends TioDialog {
	
  /**
   * Keyboard names, one row each; the row position is the index the selector view maps to a
   * handler message.
   */
  private final String[] mKeyboards;
	
  /**
   * KeyboardSelectorView displays the selection area of the dialog
   */
  public KeyboardSelectorView mKeyboardSelectorView = null;
	
  /**
   * Currently selected keyboard index
   */
  public static int curKeyboard = 0;

  public KeyboardSelectorDialog(TioIMEService dialogsOwner, String[] keyboards,
      TioHandler handler) 
  {
    super(dialogsOwner);
    mKeyboards = keyboards;
    mHandler = handler;
  }
	
  private PopupWindow mCustomSwitcherDialog;
  private TioHandler mHandler;

  /**
   * Returns whether the popup was open, so the caller can tell whether back was used up here.
   */
  public boolean handleBack() {
    boolean b = isShowing();
    if (b) {
      dismiss();
    }
    return b;
  }

  public void show() {
    if (mKeyboards.length == 0) {
      Toast.makeText(mContext, mContext.getResources().getString(R.string.no_alternatives_available), Toast.LENGTH_LONG).show(); 
    } else {
      // An earlier popup is closed first; dismiss() clears the view so this show builds a fresh
      // one that has no parent yet.
      dismiss();
      if(mKeyboardSelectorView == null){
        mKeyboardSelectorView = new KeyboardSelectorView(KeyboardSelectorDialog.this, mContext, mKeyboards, curKeyboard, mHandler);
      }

      // Syncs the view to the shared selection, which the view may have changed during an earlier
      // popup.
      mKeyboardSelectorView.selectedIndex = curKeyboard;

      LinearLayout ll = new LinearLayout(mContext) {
        {
          this.setOrientation(LinearLayout.HORIZONTAL);
          this.setPadding(0, 0, 0, 0);
          this.setBackgroundResource(R.drawable.center);
          this.setGravity(Gravity.CENTER_VERTICAL);

          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT) {{
                this.setMargins(0, 0, 0, 0);
              }};


          // The same LayoutParams instance is reused for the close button below.
          this.addView(mKeyboardSelectorView, lp);

          ImageView closeBtn = new ImageView(KeyboardSelectorDialog.this.mContext) {
            {
              this.setImageResource(R.drawable.btn_close_normal);
              this.setPadding(5, 5, 5, 5);
              this.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                  KeyboardSelectorDialog.this.dismiss();
                }
              });
            }
          };//ImageView closeBtn

          this.addView(closeBtn, lp);
        }
      };

      // Its height drives both the outside-touch test and the vertical offset of the popup.
      TioKeyboardView keyboardView = getKeyboard();
			
      // The popup is rebuilt on every show; an earlier one was dismissed above.
      mCustomSwitcherDialog = new PopupWindow(ll) {
        {   
          setAnimationStyle(android.R.style.Animation_Dialog);
          setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
          setFocusable(false);
          setTouchable(true);
          setOutsideTouchable(true);

          setBackgroundDrawable(new BitmapDrawable());

          setTouchInterceptor(new View.OnTouchListener() { 
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              Log.v("touch", "happened");
              WindowManager wm = (WindowManager)KeyboardSelectorDialog.this.mContext.getSystemService(Context.WINDOW_SERVICE);
              Display display = wm.getDefaultDisplay();
              boolean touchConsumed = false;
              // ACTION_OUTSIDE arrives because of setOutsideTouchable(true); with a 1920 px
              // display and an 800 px keyboard, a touch at rawY 1000 dismisses, but a touch at
              // 1500 lands on the keyboard and leaves the popup open.
              if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                float evY = event.getRawY();
                if (evY < display.getHeight() - keyboardView.getHeight()) {
                  //Outside the keyboard.
                  KeyboardSelectorDialog.this.dismiss();
                }
                // Outside events are always consumed; any other event returns false so the popup's
                // own views handle it.
                touchConsumed = true;
              }
              return touchConsumed;
            }
          });//setTouchInterceptor()
        }
      };//mCustomSwitcherDialog

      //Measure the layout to size the popup.
      ll.measure(
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      mCustomSwitcherDialog.setHeight(ll.getMeasuredHeight());
      mCustomSwitcherDialog.setWidth(ll.getMeasuredWidth());

      // With Gravity.BOTTOM the y offset is measured up from the bottom edge, so keyboard height
      // 800 plus padding 10 puts the popup's bottom 810 px up, just above the keyboard.
      int y = keyboardView.getHeight() + keyboardView.getPaddingBottom();
      mCustomSwitcherDialog.showAtLocation(keyboardView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, y);
    }
  }

  /**
   * Only redraws while shown, because the view is null after dismiss().
   */
  public void updateCurrentAlternativeIndex() {
    if (isShowing()) {
      mKeyboardSelectorView.invalidate();
    }
  }
	
  /**
   * Closes first, then asks the owning service to refresh the editor.
   */
  void accept() {
    dismiss();
    mDialogsOwner.updateEditor();
  }
	
  @Override
  public boolean isShowing() {
    return mCustomSwitcherDialog != null && mCustomSwitcherDialog.isShowing();
  }

  /**
   * Reports true whenever a popup object existed, even if the system had already hidden it.
   */
  @Override
  boolean dismiss() {
    boolean wasShowing = false;
    if (mCustomSwitcherDialog != null) {
      mCustomSwitcherDialog.dismiss();
      mCustomSwitcherDialog = null;
      mKeyboardSelectorView = null;
      wasShowing = true;
    }
    return wasShowing;
  }
}
