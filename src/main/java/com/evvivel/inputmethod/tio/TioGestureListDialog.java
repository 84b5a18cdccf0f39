/*
 * Shows four popup lists above the keyboard view, which map list rows to key codes for left and
 * right flicks and their held variants. Each list has eight rows, matching the eight GESTURE_LIST
 * icons and its own key-code array. Tapping a row sends that row's key code through the keyboard
 * view. Tapping a list's header presses it and, after PRESS_TIME, swaps it for its normal or held
 * counterpart via mPressTimer. mCurrentWin tracks the visible list and drives dismissal, key
 * lookup and resizing. The window height is capped by adjustSize so the popup fits above the
 * keyboard.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class TioGestureListDialog {
    public static final int GESTURE_TYPE_LEFT = 0;
    public static final int GESTURE_TYPE_RIGHT = 1;

    /**
     * Base popup size in pixels; adjustSize may reduce the height so the window fits above the
     * keyboard view.
     */
    private static final int WINDOW_HEIGHT = 310;
    private static final int WINDOW_WIDTH = 310;
    /**
     * Delay in milliseconds between a header tap and the swap to the counterpart list.
     */
    private static final int PRESS_TIME = 250;

    private static final String UNDEFINED_CAPTION = "Undefined";
    /**
     * API level compared with Build.VERSION.SDK_INT in adjustSize.
     */
    private static final int ICE_CREAM_SANDWICH = 14;
    /**
     * Fixed status bar heights in pixels per screen density, used only by getStatusBarHeight.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;



    /**
     * Row icons picked by position in TioGestureArrayAdapter, so no list may have more than these
     * eight rows.
     */
    public static final int[] GESTURE_LIST = {
            R.drawable.gesture_west,
            R.drawable.gesture_east,
            R.drawable.gesture_south,
            R.drawable.gesture_north,
            R.drawable.gesture_south_west,
            R.drawable.gesture_north_east,
            R.drawable.gesture_south_east,
            R.drawable.gesture_north_west,
    };

    private PopupWindow mLeftWindow;
    private PopupWindow mLeftLongpressedWindow;

    private PopupWindow mRightWindow;
    private PopupWindow mRightLongpressedWindow;

    /**
     * Never null after construction, because createWindow assigns every window it builds; it ends
     * as the right held list until showWin changes it.
     */
    private PopupWindow mCurrentWin;
    /**
     * Height from the last adjustSize, used by showWin and both update methods.
     */
    private int mWinHeight = WINDOW_HEIGHT;

    private TioIMEService mContext;
    private View mContextView;
    private TioKeyboardView mKeyboardView;

    private Drawable mListHeaderBackground;
    private Drawable mListHeaderBackgroundPressed;

    /**
     * Captions; row n here is sent as mLeftListKeyCode[n], so both arrays must keep the same order
     * and length.
     */
    private String[] mLeftList = new String[] {
            "Delete word", "Tab", "Enter",
            "Shift", "Ctrl menu",   "Number mode",
            "Tio menu",  "Symbol mode",

        };

    /* Key codes sent for the entries of the list above, in the same order. */
    private int[] mLeftListKeyCode = new int[] {
            TioKeycodes.KEYCODE_BACKSPACE_WORD, TioKeycodes.KEYCODE_TAB, '\n',
            TioKeycodes.KEYCODE_SHIFT, TioKeycodes.KEYCODE_CTRL_MENU,
            TioKeycodes.KEYCODE_NUMLOCK, TioKeycodes.KEYCODE_TIO_COMMAND_TIO,
            TioKeycodes.KEYCODE_SYMLOCK,

        };

    /**
     * Held-flick captions, paired by position with mLeftLongpressedListKeyCode.
     */
    private String[] mLeftLongpressedList = new String[] {
            "Delete word hold", "Tab hold *", "Enter hold",
            "Caps Lock", "Ctrl menu *",  "Number mode *",
            "Tio menu *",  "My Symbols *",

        };

    /**
     * KEYCODE_IGNORE_KEY marks entries whose hold action is undefined here, the same value
     * onItemClick falls back to when no list window matches.
     */
    private int[] mLeftLongpressedListKeyCode = new int[] {
            TioKeycodes.KEYCODE_IGNORE_KEY, TioKeycodes.KEYCODE_IGNORE_KEY,
            TioKeycodes.KEYCODE_IGNORE_KEY, TioKeycodes.KEYCODE_CAPS_LOCK,
            TioKeycodes.KEYCODE_IGNORE_KEY, TioKeycodes.KEYCODE_IGNORE_KEY,
            TioKeycodes.KEYCODE_IGNORE_KEY, TioKeycodes.KEYCODE_IGNORE_KEY,

        };

    /**
     * Paired by position with mRightListKeyCode.
     */
    private String[] mRightList = new String[] {
            "Left/release", "Right/release", "Down",
            "Up", "Switch keyboard",   "Select start/end",
            "End of line",  "Start of line",

        };

    private int[] mRightListKeyCode = new int[] {
            TioKeycodes.KEYCODE_LEFT, TioKeycodes.KEYCODE_RIGHT, TioKeycodes.KEYCODE_TIO_COMMAND_DOWN,
            TioKeycodes.KEYCODE_TIO_COMMAND_UP, TioKeycodes.KEYCODE_KEYBOARD_NEXT,
            TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_START,
            TioKeycodes.KEYCODE_SELECT_RIGHT, TioKeycodes.KEYCODE_SELECT_LEFT,

        };

    /**
     * Paired by position with mRightLongpressedListKeyCode.
     */
    private String[] mRightLongpressedList = new String[] {
            "Left arrow hold", "Right arrow hold", "Down arrow hold",
            "Up arrow hold", "Switch keyboard menu",   "Select all",
            "End of text",  "Start of text",

        };

    private int[] mRightLongpressedListKeyCode = new int[] {
            TioKeycodes.KEYCODE_IGNORE_KEY, TioKeycodes.KEYCODE_IGNORE_KEY, TioKeycodes.KEYCODE_IGNORE_KEY,
            TioKeycodes.KEYCODE_IGNORE_KEY, TioKeycodes.KEYCODE_KEYBOARD_SELECT,
            TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_ALL,
            TioKeycodes.KEYCODE_TIO_COMMAND_END_LONGPRESS, TioKeycodes.KEYCODE_TIO_COMMAND_HOME_LONGPRESS,

        };

    /**
     * Installed on every window; a touch outside the popup closes it and is consumed, while all
     * other touches pass through.
     */
    View.OnTouchListener winTouchInterceptor = new View.OnTouchListener() {
        public boolean onTouch(final View v, final MotionEvent me) {
            if((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE) {
                dismissAll();
                return true;
            }
            return false;
        }
    };

    /**
     * One-shot: onTick is unused and onFinish fires once after PRESS_TIME.
     */
    private CountDownTimer mPressTimer = new CountDownTimer(PRESS_TIME, PRESS_TIME) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            changeHeaderBackground(mCurrentWin, mListHeaderBackground);
            adjustSize();
            mCurrentWin.dismiss();

            // Each list swaps with its counterpart; showWin has already made the new window
            // mCurrentWin before updateSize runs.
            if (mCurrentWin == mLeftWindow) {
                showWin(mLeftLongpressedWindow);
            } else if (mCurrentWin == mLeftLongpressedWindow) {
                showWin(mLeftWindow);
            } else if (mCurrentWin == mRightWindow) {
                showWin(mRightLongpressedWindow);
            } else if (mCurrentWin == mRightLongpressedWindow) {
                showWin(mRightWindow);
            }

            updateSize(mCurrentWin);
        }
    };

    /**
     * The keyboard view is both the popup anchor and the target for the chosen key codes.
     */
    public TioGestureListDialog(TioIMEService context, TioKeyboardView keyboardView) {
        mContextView = keyboardView;
        mKeyboardView = keyboardView;
        mContext =  context;

        Resources res = mContext.getResources();
        mListHeaderBackground = res.getDrawable(R.drawable.list_header);
        mListHeaderBackgroundPressed = res.getDrawable(R.drawable.list_header_pressed);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                dismissAll();
            }
        };
        // Header tap: marks the header pressed and starts the swap timer, which dismissAll
        // cancels.
        View.OnClickListener chListener = new View.OnClickListener() {
            public void onClick(View v) {
                changeHeaderBackground(mCurrentWin, mListHeaderBackgroundPressed);
                mPressTimer.start();
            }
        };

        // Creation order leaves mCurrentWin on the right held list, the window that the first
        // showLeft or showRight dismisses.
        mLeftWindow = createWindow(mLeftList, "Left Flick Actions", inflater, listener, chListener);
        mLeftLongpressedWindow = createWindow(mLeftLongpressedList, "Left HoldFlick Actions", inflater, listener, chListener);

        mRightWindow = createWindow(mRightList, "Right Flick Actions", inflater, listener, chListener);
        mRightLongpressedWindow = createWindow(mRightLongpressedList, "Right HoldFlick Actions", inflater, listener, chListener);
    }

    private void changeHeaderBackground(PopupWindow win, Drawable background) {
        TextView titleView = (TextView)win.getContentView().findViewById(R.id.flicksKeyListHeader);
        titleView.setBackgroundDrawable(background);
    }

    private PopupWindow createWindow(String[] values, String title,
                                    LayoutInflater inflater, View.OnClickListener closeListener,
                                    View.OnClickListener changeListener) {
        // Each window gets its own inflated layout, so header lookups go through that window's
        // content view.
        View view = inflater.inflate(R.layout.flicks_key_list_layout, null, false);
        TextView titleView = ((TextView)view.findViewById(R.id.flicksKeyListHeader));
        titleView.setText(title);
        titleView.setOnClickListener(changeListener);
        titleView.setBackgroundDrawable(mListHeaderBackground);
        ImageView closeButton = ((ImageView)view.findViewById(R.id.flicksKeyListCloseIcon));
        closeButton.setOnClickListener(closeListener);
        ListView listView = (ListView)view.findViewById(R.id.flicksKeyList);
        listView.setAdapter(
                new TioGestureArrayAdapter(mContext, values));
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                                                                                    long id) {
                // The row position indexes the key-code array of whichever list is current; no
                // match leaves the ignore code.
                int gestureKeyCode = TioKeycodes.KEYCODE_IGNORE_KEY;
                if (mCurrentWin == mLeftWindow) {
                    gestureKeyCode = mLeftListKeyCode[position];
                } else if (mCurrentWin == mLeftLongpressedWindow) {
                    gestureKeyCode = mLeftLongpressedListKeyCode[position];
                } else if (mCurrentWin == mRightWindow) {
                    gestureKeyCode = mRightListKeyCode[position];
                } else if (mCurrentWin == mRightLongpressedWindow) {
                    gestureKeyCode = mRightLongpressedListKeyCode[position];
                }

                /* "Select start/end" ends the selection when one is in progress. */
                if (gestureKeyCode == TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_START &&
                        mContext.isSelectingMode()) {
                    gestureKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_END;
                }

                // Sent with the current wall-clock time as the event time.
                mKeyboardView.sendKeyCodeDirectly(System.currentTimeMillis(), gestureKeyCode);
            }
        });

        // Focusable, with a fixed base size; the height is then corrected through updateSize or
        // updateSizeAndPos.
        PopupWindow window = new PopupWindow(view, WINDOW_WIDTH, WINDOW_HEIGHT, true);
        window.setTouchInterceptor(winTouchInterceptor);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setClippingEnabled(false);
        window.setOutsideTouchable(true);
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mCurrentWin = window;
        return window;
    }

    /**
     * Out-of-range or negative actions give UNDEFINED_CAPTION instead of throwing; the three
     * getters below work the same way.
     */
    public String getLeftListCaption(int action) {
        return mLeftList.length > action && action >= 0 ?
                                            mLeftList[action] : UNDEFINED_CAPTION;
    }

    /**
     * Densities other than high, medium and low fall back to the medium height.
     */
    public int getStatusBarHeight() {
        int height;
        DisplayMetrics metrics =  mContext.getResources().getDisplayMetrics();

        switch(metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                height = HIGH_DPI_STATUS_BAR_HEIGHT;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;

            case DisplayMetrics.DENSITY_LOW:
                height = LOW_DPI_STATUS_BAR_HEIGHT;
                break;

            default:
                height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;
        }

        return height;
    }

    public String getLeftListLongpressedCaption(int action) {
        return mLeftLongpressedList.length > action && action >= 0 ?
                                    mLeftLongpressedList[action] : UNDEFINED_CAPTION;
    }

    public String getRightListCaption(int action) {
        return mRightList.length > action && action >= 0 ?
                                        mRightList[action] : UNDEFINED_CAPTION;
    }

    public String getRightListLongpressedCaption(int action) {
        return mRightLongpressedList.length > action && action >= 0 ?
                                         mRightLongpressedList[action] : UNDEFINED_CAPTION;
    }

    /**
     * For example, with the keyboard top at y 200 the height drops from 310 to 200. With a
     * 300-pixel keyboard at the bottom of an 800-pixel medium-density display before API 14, the
     * limit is 800 - 300 - 25 = 475, so 310 is kept.
     */
    private void adjustSize() {
        int displayHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        int[] locations = new int[2];
        mContextView.getLocationOnScreen(locations);
        mWinHeight = WINDOW_HEIGHT;

        int maxHeight = 0;
        // Before API 14, a keyboard touching the display bottom is measured against the status bar
        // instead of its own top position.
        if (locations[1] + mContextView.getHeight() == displayHeight
                            && Build.VERSION.SDK_INT < ICE_CREAM_SANDWICH) {
            maxHeight = displayHeight - mContextView.getHeight() - getStatusBarHeight();
        } else {
            maxHeight = locations[1];
        }

        if (mWinHeight > maxHeight) {
            mWinHeight = maxHeight;
        }
    }

    private void updateSize(PopupWindow win) {
        win.update(mContextView, WINDOW_WIDTH, mWinHeight);
    }

    /**
     * Same placement as showWin, applied to a window that is already showing, as after a resize.
     */
    private void updateSizeAndPos(PopupWindow win) {
        win.update(mContextView, Math.round(mContextView.getWidth() / 2)
                                    - Math.round(win.getWidth() / 2),
                                    -mWinHeight - mContextView.getHeight(),
                                    WINDOW_WIDTH, mWinHeight);
    }

    /**
     * The y offset lifts the drop-down by its own height plus the anchor's height, so the popup
     * sits on top of the keyboard; x centres it, for example (480 / 2) - (310 / 2) = 85.
     */
    private void showWin(final PopupWindow win) {
        mCurrentWin = win;
        win.showAsDropDown(mContextView, Math.round(mContextView.getWidth() / 2)
                                                                - Math.round(win.getWidth() / 2),
                                                                -mWinHeight - mContextView.getHeight());
    }

    /**
     * Acts as a toggle: if a left list is already showing, it is closed and nothing opens.
     * Otherwise any open right list is closed and the left list opens.
     */
    public void showLeft() {
        boolean isShowed = mLeftWindow.isShowing() || mLeftLongpressedWindow.isShowing();
        mCurrentWin.dismiss();

        if (!isShowed) {
            adjustSize();
            showWin(mLeftWindow);
            updateSize(mLeftWindow);
        }
    }

    public void showRight() {
        boolean isShowed = mRightWindow.isShowing() || mRightLongpressedWindow.isShowing();
        mCurrentWin.dismiss();

        if (!isShowed) {
            adjustSize();
            showWin(mRightWindow);
            updateSize(mRightWindow);
        }
    }

    /**
     * Reflects only the current window, which is the only one showShowLeft, showRight and the
     * timer leave open.
     */
    public boolean isShowing() {
        return mCurrentWin.isShowing();
    }

    /**
     * Resets the header first, so a pressed header does not stay pressed when the window is shown
     * again.
     */
    public void dismissAll() {
        // A header press still pending would reopen the counterpart list after the close.
        mPressTimer.cancel();
        changeHeaderBackground(mCurrentWin, mListHeaderBackground);
        mCurrentWin.dismiss();
    }

    /**
     * Recomputes the height limit and moves the current window to match the keyboard's new size.
     */
    public void onResize() {
        adjustSize();
        updateSizeAndPos(mCurrentWin);
    }

    private class TioGestureArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private String[] values;

        public TioGestureArrayAdapter(Context context, String[] values) {
            super(context, R.layout.flicks_key_list_row, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Inflates a new row for each call without reusing convertView; position also selects the
         * GESTURE_LIST icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.flicks_key_list_row, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.labelGestureItem);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.iconGestureItem);
            textView.setText(values[position]);
            imageView.setImageResource(GESTURE_LIST[position]);
            return rowView;
        }
    }
}
