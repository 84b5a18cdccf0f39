/*
 * Extends the platform Keyboard so that, while the base class parses the layout XML, every key
 * gets a row number, a column within that row and a global index, and is recorded in lookup maps
 * by its primary code. The base parser calls createRowFromXml once per row and then
 * createKeyFromXml for each key in that row, and the two share the running counters mRowsNumber,
 * mCurrentColumn and mKeysNumber. Shift, number-lock, symbol-lock, Tio and enter keys are
 * collected during parsing so that later calls can restyle them in place. These calls are the
 * shift and sticky setters, setImeOptions, setPwdModeIcon and fillLabels.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;

class TioKeyboard extends Keyboard {
    private static final int SHIFT_OFF = 0;
    private static final int SHIFT_ON = 1;
    private static final int SHIFT_LOCKED = 2;
    private final Context mContext;
    /**
     * Sets the length of the per-row arrays when they are first created, so a layout may hold at
     * most this many rows; a further row would index past the end at the mFirstKeyIndexInRow
     * store.
     */
    public static int MAX_POSSIBLE_ROWS_NUMBER = 5;
    /**
     * These arrays, the maps and the counters below have no initializers, so the values written
     * while the superclass constructor parses the XML survive; Java runs field initializers only
     * after super() returns.
     */
    public int[] mFirstKeyIndexInRow;
    public int[] mKeysNumberInRow;
    public SparseIntArray mMapKeyCodeKeyIndex;
    public SparseArray<Key> mMapKeyCodeKey;
    private Key mKeyEnter;
    private ArrayList<Key> mKeyShift;
    private ArrayList<Key> mKeyNum;
    private ArrayList<Key> mKeySym;
    private ArrayList<Key> mKeyTio;
    private Drawable mIconShiftDown;
    private Drawable mIconShiftUp;
    private Drawable mIconShiftDownPreview;
    private Drawable mIconShiftUpPreview;
    private Drawable mIconEnterPreview;
    private Drawable mIconEnterStd;
    private Drawable mIconEnterStdPreview;
    /**
     * This initializer runs after parsing has finished, which is harmless here because SHIFT_OFF
     * equals the default value 0.
     */
    private int mShiftState = SHIFT_OFF;
    private int mRowsNumber;
    private int mCurrentColumn;
    private int mMaxColumnsNumber;
    private int mKeysNumber;
    private int mMinWidth;
    private int mHeight;
    private boolean mPwdMode;
    private final int mKeyboardID;

    public TioKeyboard(Context context, int xmlLayoutResId, int modeId, int keyboardID) {
        super(context, xmlLayoutResId, modeId);
        mContext = context;
        Resources res = context.getResources();
        mKeyboardID = keyboardID;
        mIconShiftDown = res.getDrawable(R.drawable.ic_key_ctrl_shift_down);
        mIconShiftDownPreview = res.getDrawable(R.drawable.ic_preview_ctrl_shift_down);
        mIconShiftUp = res.getDrawable(R.drawable.ic_key_ctrl_shift_up);
        mIconShiftUpPreview = res.getDrawable(R.drawable.ic_preview_ctrl_shift_up);
        mIconEnterPreview = res.getDrawable(R.drawable.ic_preview_ctrl_enter);

        setDefaultBounds(mIconShiftDown);
        setDefaultBounds(mIconShiftDownPreview);
        setDefaultBounds(mIconShiftUp);
        setDefaultBounds(mIconShiftUpPreview);
        setDefaultBounds(mIconEnterPreview);
    }

    @Override
    protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
        if (mFirstKeyIndexInRow == null) {
            mFirstKeyIndexInRow = new int[MAX_POSSIBLE_ROWS_NUMBER];
        }
        if (mKeysNumberInRow == null) {
            mKeysNumberInRow = new int[MAX_POSSIBLE_ROWS_NUMBER];
        }
        // Records where each row begins in the global key order; for rows of 10, 9 and 7 keys the
        // stored starts are 0, 10 and 19.
        mFirstKeyIndexInRow[mRowsNumber] = mKeysNumber;
        ++mRowsNumber;
        mCurrentColumn = 0;
        return super.createRowFromXml(res, parser);
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        KeystickKey key = new KeystickKey(res, parent, x, y, parser);
        // mRowsNumber was already incremented when the row was created, so the current row is one
        // less than it.
        key.mRow = mRowsNumber - 1;
        key.mIndexInRow = mCurrentColumn++;
        key.mIndex = mKeysNumber++;
        ++mKeysNumberInRow[key.mRow];
        if (mMapKeyCodeKeyIndex == null)
            mMapKeyCodeKeyIndex = new SparseIntArray();
        // Both maps are keyed by the first code only, so when two keys share a primary code the
        // later key replaces the earlier one.
        mMapKeyCodeKeyIndex.put(key.codes[0], key.mIndex);
        if (mMapKeyCodeKey == null)
            mMapKeyCodeKey = new SparseArray<Key>();
        mMapKeyCodeKey.put(key.codes[0], key);

        switch (key.codes[0]) {
        case TioKeycodes.KEYCODE_NUMLOCK_QWERTY:
        case TioKeycodes.KEYCODE_NUMLOCK:
            if (mKeyNum == null) {
                mKeyNum = new ArrayList<Key>();
            }
            mKeyNum.add(key);
            break;
        case Keyboard.KEYCODE_SHIFT:
            if (mKeyShift == null) {
                mKeyShift = new ArrayList<Key>();
            }
            mKeyShift.add(key);
            break;
        case TioKeycodes.KEYCODE_SYMLOCK_4ROW_SHIFTED:
        case TioKeycodes.KEYCODE_SYMLOCK_4ROW:
        case TioKeycodes.KEYCODE_SYMLOCK:
            if (mKeySym == null) {
                mKeySym = new ArrayList<Key>();
            }
            mKeySym.add(key);
            break;
        case TioKeycodes.KEYCODE_ENTER:
            // Only one enter key is kept; if the layout has several, the last one parsed is the
            // one that setImeOptions and setPwdModeIcon restyle.
            mKeyEnter = key;
            break;
        case TioKeycodes.KEYCODE_TIO_COMMAND_TIO:
            if (mKeyTio == null) {
                mKeyTio = new ArrayList<Key>();
            }
            mKeyTio.add(key);
            break;
        default:
            break;
        }
        return key;
    }

    /**
     * Restyles the enter key for the editor's action; the popup and text are cleared first so that
     * no earlier popup or output survives the change.
     */
    void setImeOptions(int imeOptions) {
        if (mKeyEnter == null) {
            return;
        }

        Resources res = mContext.getResources();

        mKeyEnter.popupCharacters = null;
        mKeyEnter.popupResId = 0;
        mKeyEnter.text = null;
        // The mask includes IME_FLAG_NO_ENTER_ACTION, so when that flag is set no action case
        // matches; for example, IME_ACTION_SEARCH combined with the flag falls to the default
        // plain enter icon.
        switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
        case EditorInfo.IME_ACTION_GO:
            mKeyEnter.iconPreview = null;
            mKeyEnter.icon = res.getDrawable(R.drawable.ic_key_enter_go);
            mKeyEnter.label = "Go";
            break;
        case EditorInfo.IME_ACTION_NEXT:
            mKeyEnter.iconPreview = null;
            mKeyEnter.icon = res.getDrawable(R.drawable.ic_key_enter_next);
            mKeyEnter.label = "Next";
            break;
        case EditorInfo.IME_ACTION_SEARCH:
            mKeyEnter.iconPreview = null;
            mKeyEnter.icon = res.getDrawable(R.drawable.sym_keyboard_search);
            mKeyEnter.label = "Search";
            break;
        case EditorInfo.IME_ACTION_SEND:
            mKeyEnter.iconPreview = null;
            mKeyEnter.icon = res.getDrawable(R.drawable.ic_key_enter_send);
            mKeyEnter.label = "Send";
            break;
        case EditorInfo.IME_ACTION_DONE:
            mKeyEnter.iconPreview = null;
            mKeyEnter.icon = res.getDrawable(R.drawable.ic_key_enter_done);
            mKeyEnter.label = "Done";
            break;
        default:
            mKeyEnter.iconPreview = mIconEnterPreview;
            mKeyEnter.icon = res.getDrawable(R.drawable.ic_key_ctrl_enter);
            mKeyEnter.label = null;
            break;
        }

        // Saves the chosen icons as the standard ones so that setPwdModeIcon can restore them
        // after password mode ends.
        mIconEnterStdPreview = mKeyEnter.iconPreview;
        mIconEnterStd = mKeyEnter.icon;
    }

    public boolean isPwdMode() {
        return mPwdMode;
    }

    public void setPwdModeIcon(boolean pwdMode) {
        if (mKeyEnter == null)
            return;
        // The icons are saved only on the first switch into password mode, so repeated true calls
        // do not overwrite the saved icons with the password icon itself.
        if (pwdMode) {
            if (!mPwdMode) {
                mIconEnterStdPreview = mKeyEnter.iconPreview;
                mIconEnterStd = mKeyEnter.icon;
            }
            mKeyEnter.iconPreview = mIconEnterPreview;
            mKeyEnter.icon = mContext.getResources().getDrawable(R.drawable.ic_key_ctrl_enter);
        } else if (mPwdMode) {
            if (mIconEnterStd != null) {
                mKeyEnter.icon = mIconEnterStd;
            }
            if (mIconEnterStdPreview != null) {
                mKeyEnter.iconPreview = mIconEnterStdPreview;
            }
        }
        mPwdMode = pwdMode;
    }

    boolean isShiftLocked() {
        return mShiftState == SHIFT_LOCKED;
    }

    /**
     * Passing false does nothing; the lock is cleared through setShifted(false), which returns
     * every shift key to the off state.
     */
    void setShiftLocked(boolean shiftLocked) {
        if (mKeyShift == null || !shiftLocked) {
            return;
        }
        for (Key key: mKeyShift) {
            key.on = true;
            key.icon = mIconShiftDown;
        }
        mShiftState = SHIFT_LOCKED;
    }

    /**
     * Turns the shift key on or off to the latched state
     * @param newShiftState
     * @return True if the turns on or off the shift key
     */
    @Override
    public boolean setShifted(boolean newShiftState) {
        boolean shiftChanged = false;
        if (mKeyShift == null) {
            shiftChanged = super.setShifted(newShiftState);
        }
        else {
            // True only when the call changes on/off-ness: false to on from SHIFT_OFF gives true,
            // and so does true to off from SHIFT_ON or SHIFT_LOCKED; asking for on while already
            // on or locked gives false.
            shiftChanged = (newShiftState == (mShiftState == SHIFT_OFF));
            if (newShiftState) {
                // An on request leaves SHIFT_ON or SHIFT_LOCKED untouched, so a locked shift is
                // never downgraded to a single shift here.
                if (mShiftState == SHIFT_OFF) {
                    mShiftState = SHIFT_ON;
                    for (Key key: mKeyShift) {
                        key.icon = mIconShiftDown;
                        key.iconPreview = mIconShiftDownPreview;
                    }
                }
            }
            else {
                mShiftState = SHIFT_OFF;
                for (Key key: mKeyShift) {
                    key.on = false;
                    key.icon = mIconShiftUp;
                    key.iconPreview = mIconShiftUpPreview;
                }
            }
        }
        return shiftChanged;
    }

    public void setStickyNum(boolean lock) {
        if (mKeyNum != null)
            for (Key key : mKeyNum)
                key.on = lock;
    }

    public void setStickySym(boolean lock) {
        if (mKeySym != null)
            for (Key key : mKeySym)
                key.on = lock;
    }

    public void setStickyTio(boolean lock) {
        if (mKeyTio != null)
            for (Key key : mKeyTio)
                key.on = lock;
    }

    /**
     * Returns the state of the shift key
     * @return true if the shift is on or locked
     */
    @Override
    public boolean isShifted() {
        if (mKeyShift == null) {
            return super.isShifted();
        }
        else {
            return mShiftState != SHIFT_OFF;
        }
    }

    /**
     * Replaces key labels by key code; codes with no matching key and null labels are skipped, so
     * the existing label stays.
     */
    public void fillLabels(SparseArray<String> keyLabels) {
        for (int i = 0; i < keyLabels.size(); ++i) {
            Key key = mMapKeyCodeKey.get(keyLabels.keyAt(i));
            String label = keyLabels.valueAt(i);
            if (key != null && label != null)
                key.label = label;
        }
    }

    /**
     * Returns the size set by setHeight instead of the size the superclass computed, and gives 0
     * until setHeight is called; getMinWidth behaves the same way with setMinWidth.
     */
    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getMinWidth() {
        return mMinWidth;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setMinWidth(int width) {
        mMinWidth = width;
    }

    private void setDefaultBounds(Drawable dr) {
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
    }

    public int getRowsNumber() {
        return mRowsNumber;
    }

    /**
     * Computes the value lazily and caches it; unused trailing row slots hold 0 and so never raise
     * the maximum. An all-empty layout keeps 0 and is recomputed on every call.
     */
    public int getMaxColumnsNumber() {
        if (mMaxColumnsNumber == 0) {
            for (int keysNumber : mKeysNumberInRow) {
                mMaxColumnsNumber = Math.max(mMaxColumnsNumber, keysNumber);
            }
        }
        return mMaxColumnsNumber;
    }

    public int getKeyboardID() {
        return mKeyboardID;
    }

    /**
     * Key subclass that records its position in the layout and reads extra attributes from the
     * KeystickKey styleable for drawing and behaviour.
     */
    static class KeystickKey extends Key {
        public int mIndex;
        public int mRow;
        public int mIndexInRow;
        /**
         * Font and size start at these defaults; the constructor does not set them from the XML.
         */
        public Typeface mFont = Typeface.DEFAULT_BOLD;
        public float mFontSize = 13;
        public boolean mIsWhite;
        public boolean mEnableLongPressSymbol;
        public boolean mEnableLabelShiftLeft;
        public boolean mIsComposerSymbol;

        public KeystickKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            // An explicitly empty popupCharacters string also clears popupResId, so a long press
            // opens no empty popup.
            if (popupCharacters != null && popupCharacters.length() == 0) {
                // If there is a keyboard with no keys specified in popupCharacters
                popupResId = 0;
            }
            TypedArray keystickKeyAttrs = res.obtainAttributes(Xml.asAttributeSet(parser),
                    R.styleable.KeystickKey);
            mIsWhite = keystickKeyAttrs.getBoolean(R.styleable.KeystickKey_isWhite, false);
            mEnableLongPressSymbol = keystickKeyAttrs.getBoolean(
                    R.styleable.KeystickKey_enableLongPressSymbol, false);
            mEnableLabelShiftLeft = keystickKeyAttrs.getBoolean(
                    R.styleable.KeystickKey_enableLabelShiftLeft, false);
            mIsComposerSymbol = keystickKeyAttrs.getBoolean(
                    R.styleable.KeystickKey_isComposerSymbol, false);
            keystickKeyAttrs.recycle();
        }

        /**
         * Returns the attribute only when it is stored as a boolean; a missing attribute or any
         * other type yields defValue.
         */
        static boolean getBoolean(TypedArray a, int index, int base, boolean defValue) {
            TypedValue v = a.peekValue(index);
            if (v != null && v.type == TypedValue.TYPE_INT_BOOLEAN)
                return a.getBoolean(index, defValue);
            return defValue;
        }

        /**
         * These state sets use state_single so that the key background's state list can choose a
         * white-key drawable, with or without the pressed state.
         */
        private static final int[] KEY_STATE_NORMAL_WHITE = {
            android.R.attr.state_single
        };

        private static final int[] KEY_STATE_PRESSED_WHITE = {
            android.R.attr.state_single,
            android.R.attr.state_pressed
        };

        @Override
        public void onReleased(boolean inside) {
            // A sticky key flips its pressed flag on each release rather than taking the base
            // release handling, so it stays visually down between taps.
            if (!sticky)
                super.onReleased(inside);
            else
                pressed = !pressed;
        }

        @Override
        public int[] getCurrentDrawableState() {
            if (mIsWhite)
                return pressed
                    ? KEY_STATE_PRESSED_WHITE
                    : KEY_STATE_NORMAL_WHITE;
            else
                return super.getCurrentDrawableState();
        }

        @Override
        public boolean isInside(int x, int y) {
            // The bounds are strict on all four edges, so for x = 0 and width = 50 only x values
            // from 1 to 49 count as inside, and touches exactly on a border reach no key.
            return y > this.y && x > this.x
                    && y < this.y + height && x < this.x + width;
        }
    }
}
