/*
 * Draws the keyboard names as equal-height rows with a highlight behind the selected one, and
 * turns touches or step calls into a new selection plus a keyboard-change message. onMeasure sizes
 * the view from the widest name, at least a third of the screen width, and stores the row and text
 * heights. onDraw and touch-to-row mapping both depend on those stored heights, so measuring must
 * come first. A selection change writes KeyboardSelectorDialog.curKeyboard, asks the dialog to
 * redraw, then sends the matching message to the handler.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Actual keyboard selection view, shown in the dialog.
 */
public class KeyboardSelectorView extends View {
	
  /**
   * Currently selected index
   */
  int selectedIndex = 0;
	
  /**
   * Left inset for the text, also added on both sides when computing the width.
   */
  private static final int X_GAP = 30;

  private TioHandler mHandler;
  /**
   * One Message is reused for every switch; only its what field is changed before handing it to
   * the handler.
   */
  private Message msg;

  private final Paint mPaint = new Paint(){{
    setColor(Color.WHITE);
    setAntiAlias(true);
    setStrokeWidth(0);
    setTypeface(Typeface.create(Typeface.MONOSPACE, 0));
  }};

  private final Drawable mSelectionHighlight;
  private final Drawable mDialogBg;
  private final String[] mKeyboards;
  private final KeyboardSelectorDialog mKeyboardSelectorDialog;
  private final Context mContext;

  private int mCellHeight;
  private int mTextHeight;
  private int mStartX;

  public KeyboardSelectorView(KeyboardSelectorDialog choiceDialog, Context context, String[] keyboards, int selected,
      TioHandler handler) 
  {
    super(context);
    mKeyboardSelectorDialog = choiceDialog;
    mContext = context;
    mKeyboards = keyboards;
    selectedIndex = selected;
    mHandler = handler;
    msg = new Message();
    Resources r = context.getResources();
    mSelectionHighlight = r.getDrawable(R.drawable.alt_list_selected_cell_bkgd);
    mDialogBg = r.getDrawable(R.drawable.alt_list_dialog_bkgd);
    setBackgroundColor(r.getColor(R.color.candidate_background));//Set default background color

    setPadding(25, 25, 25, 25);

    refreshFontSize();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Widest name plus 75 plus twice the gap; a 200 px name gives 335, raised to 360 on a 1080 px
    // wide screen.
    float width = (getLongestAltWidth() + 75 + X_GAP * 2);
    // Text size plus 25; with 40 px text this is 65, a row is 97.5 (stored as 97), and four names
    // need 390 px.
    float height = (mPaint.getTextSize() + 25);

    WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int maxWidth = display.getWidth();
    // at least a third of the screen width
    if (width < maxWidth / 3) width = maxWidth / 3;

    float cellHeight = height * 1.5f;
    float totalHeight = cellHeight * mKeyboards.length;

    // The dialog measures with UNSPECIFIED specs, so resolveSize returns the desired size
    // unchanged there.
    int measuredWidth = resolveSize((int)width, widthMeasureSpec);
    int measuredHeight = resolveSize((int)totalHeight, heightMeasureSpec);

    setMeasuredDimension(measuredWidth, measuredHeight);

    mCellHeight = (int)cellHeight;
    mTextHeight = (int)height;
    mStartX = X_GAP;
  }
	
  /**
   * Holds the canvas of the draw in progress so showText can paint on it.
   */
  Canvas uCanvas;
  @Override
  protected void onDraw(Canvas canvas) {
    if (canvas == null){
      return;
    }
	   
    uCanvas = canvas;//up-scope for inside text-handling methods to get access.
    super.onDraw(canvas);
    // Fills white first, then draws the dialog background drawable over the whole view.
    canvas.drawColor(Color.WHITE);

    //Draw dialog background.
    mDialogBg.setBounds(0, 0, getWidth(), getHeight());
    mDialogBg.draw(canvas);
    int i = 0, y = 0;
    for (String alt : mKeyboards) {
      // Each row starts one cell height below the previous one, and only the row matching
      // selectedIndex gets the highlight.
      showText(alt, i == selectedIndex, y);
      y+=mCellHeight;
      ++i;
    }
  }
	
  @Override
  public boolean onTouchEvent(MotionEvent me) {
    // ACTION_UP picks the row and closes the dialog; ACTION_MOVE switches keyboards live while
    // dragging; returning true keeps the gesture coming here.
    switch (me.getAction()) {
    case MotionEvent.ACTION_UP:
      pickSuggestionManually(me);
      mKeyboardSelectorDialog.dismiss();
      break;
    case MotionEvent.ACTION_MOVE:
      pickSuggestionManually(me);
      break;
    }
    return true;
  }

  private void pickSuggestionManually(MotionEvent me) {
    // Row index from touch Y; touches above the first row or below the last one keep to that row.
    selectedIndex = Math.max(0, Math.min(mKeyboards.length - 1, (int)me.getY() / mCellHeight));
    // Writing the static makes the next popup open on this row.
    KeyboardSelectorDialog.curKeyboard = selectedIndex;
    mKeyboardSelectorDialog.updateCurrentAlternativeIndex();
    // Sends a message on every move event, even when the row is unchanged.
    setNewKeyboard(selectedIndex);
  }

  /**
   * An argument of 0 confirms the current row; any other value moves the selection by that amount
   * and only redraws. The wrap checks just -1 and 4, which fits steps of one over four rows: 3
   * plus 1 becomes 0, and 0 minus 1 becomes 3.
   */
  public void pickSuggestionManually(int keyboard_index) {
    if ( keyboard_index == 0 )
      setNewKeyboard(selectedIndex);
    else{
      selectedIndex += keyboard_index;
      if ( selectedIndex == -1 ) selectedIndex = 3;
      else if ( selectedIndex == 4 ) selectedIndex = 0;
      KeyboardSelectorDialog.curKeyboard = selectedIndex;
      mKeyboardSelectorDialog.updateCurrentAlternativeIndex();
    }
  }
	
  /**
   * Indices 0 to 3 choose a message code; any other index leaves what as set by the previous call.
   */
  private void setNewKeyboard(int index) {
    switch (index) {
    case 0:
      msg.what = TioHandler.MSG_SET_QWERTY_KEYBOARD;
      break;
    case 1:
      msg.what = TioHandler.MSG_SET_SIMPLE_KEYBOARD;
      break;
    case 2:
      msg.what = TioHandler.MSG_SET_FLICKS_KEYBOARD;
      break;
    case 3:
      msg.what = TioHandler.MSG_SET_SQUIGGLE_KEYBOARD;
      break;
    }
    // Calls the handler directly on the current thread instead of posting through its queue.
    mHandler.handleMessage(msg);
  }

  private void refreshFontSize(){
    // The setting is in sp and is converted to pixels for the paint; this runs once, from the
    // constructor.
    int fontSize = TioIMESettings.getFontSize(mContext);
    if(fontSize != mPaint.getTextSize()){
      float fontSizeFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, mContext.getResources().getDisplayMetrics());
      mPaint.setTextSize(fontSizeFloat);
    }
  }

  /**
   * Measures with the current paint, so font size must be set first; an empty list gives 0.
   */
  private float getLongestAltWidth() {
    float ret = 0;
    for (String s : mKeyboards) {
      float dw = mPaint.measureText(s);
      if (dw > ret) {
        ret = dw;
      }
    }
    return ret;
  }
	
  /**
   * The highlight is drawn before the text so the name stays visible on top.
   */
  private void showText(String name, boolean currAlt, int y) {
    int w = getWidth();

    if (currAlt) {
      mSelectionHighlight.setBounds(0, y, w, y + mCellHeight);
      mSelectionHighlight.draw(uCanvas);
    }

    //Draw keyboard name
    mPaint.setColor(Color.WHITE);
    uCanvas.drawText(name, mStartX, y + mTextHeight, mPaint);
  }

}
