/*
 * Draws a TioKeyboard's keys into an offscreen bitmap, shows a popup preview of the pressed key,
 * and turns touches into OnKeyboardActionListener calls. One int mode packs a group (soft or hard)
 * and a state (qwerty, simple, flicks, squiggle). Flick modes pass touches to the gesture
 * detector, squiggle modes to the squiggle detector and trace drawer, and the other modes reduce
 * them to one tracked pointer for onModifiedTouchEvent. mHandler runs the delayed work: preview
 * show and hide, key repeat, long press, deferred release and trace refresh. invalidateKey and
 * invalidateAllKeys grow mDirtyRect, which onBufferDraw repaints, and setKeyboard must run before
 * drawing or touches reach mKeys.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvivel.inputmethod.tio.TioKeyboard.KeystickKey;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * onClick is empty, so registering this view as a click listener has no effect.
 */
public class TioKeyboardView extends View implements View.OnClickListener {

    /**
     * Callbacks this view fires. On a tap of a non-repeating key the order is onPress at DOWN,
     * then at UP onKeyTouchRelease followed by onKey and onRelease, or by onText and
     * onRelease(NOT_A_KEY) for keys with text.
     */
    public interface OnKeyboardActionListener {

        /**
         * codes is either an array of MAX_NEARBY_KEYS entries with the primary code first and
         * NOT_A_KEY elsewhere, or null when sent by onLongPress.
         */
        void onKey(int primaryCode, int[] keyCodes);

        /**
         * Receives the index in mKeys of the key found at the UP position, not its keycode, before
         * any key is sent for that UP.
         */
        void onKeyTouchRelease(int primaryCode);

        /**
         * Called instead of onKey when the tapped key has text set.
         */
        void onText(CharSequence text);

        /**
         * Receives the primary code of the key under an ACTION_DOWN.
         */
        void onPress(int primaryCode);

        /**
         * Follows each onKey from a tap, a repeat or sendKeyCodeDirectly, and follows onText with
         * NOT_A_KEY; long presses send onKey without it.
         */
        void onRelease(int primaryCode);
    }

    /**
     * Sentinel for no key; also passed as arg2 of MSG_KEY_RELEASE when no key follows, and used to
     * fill the unused slots of codes arrays.
     */
    public static final int NOT_A_KEY = -1;

    private static final boolean DEBUG = false;

    /**
     * Message kinds for mHandler; handleMessage has one case for each.
     */
    private static final int MSG_SHOW_PREVIEW = 1;
    private static final int MSG_REMOVE_PREVIEW = 2;
    private static final int MSG_REPEAT = 3;
    private static final int MSG_LONGPRESS = 4;
    private static final int MSG_KEY_RELEASE = 5;
    private static final int MSG_REFRESH_SQUIGGLE_TRACE = 6;

    /**
     * Even at zero delay, showing goes through mHandler, so the preview appears on a later
     * message-loop turn, after the current touch handling returns.
     */
    private static final int DELAY_BEFORE_PREVIEW = 0;
    /**
     * Hiding the preview waits 300 ms; a new key pressed within that time cancels the pending
     * MSG_REMOVE_PREVIEW in showPreview, so the popup stays up during quick successive taps.
     */
    private static final int DELAY_AFTER_PREVIEW = 300;
    /**
     * Interval of the self-rescheduling MSG_REFRESH_SQUIGGLE_TRACE chain, which keeps running
     * while the tracer's showTrace returns true.
     */
    private static final int DELAY_BEFORE_SQUIGGLE_TRACE_REFRESH = 50;

    private static final int MIN_KEY_PRESSED_TIME = 100;

    /**
     * The popup size is the measured size of the first key's preview icon times these factors; an
     * 80 by 100 px icon gives an 84 by 120 px popup.
     */
    private static final float PREVIEW_WIDTH_MAGNIFIER = 1.0500001f;
    private static final float PREVIEW_HEIGHT_MAGNIFIER = 1.2f;

    /**
     * Preview text size is the key's last drawn font size times this factor, so a 20 px label
     * previews at 26 px.
     */
    private static final float PREVIEW_FONT_MAGNIFIER = 1.3000001f;

    // Miscellaneous constants
    public static final int REPEAT_INTERVAL = 30; // ~33keys per second
    /**
     * Delay between the immediate first send on DOWN and the second send; a held repeatable key
     * sends at 0 ms, 400 ms, then every REPEAT_INTERVAL ms (430, 460 and so on).
     */
    private static final int REPEAT_START_DELAY = 400;
    /**
     * Length of the codes array passed to onKey.
     */
    private static int MAX_NEARBY_KEYS = 9;

    // Global mode constants
    public static final int MODES_COUNT = 8;
    /**
     * A mode is group * 4 + state, so MODE_HARD_FLICKS is 1 * 4 + 2 = 6; mode % 4 gives the state
     * and mode / 4 the group.
     */
    private static final int MODES_COUNT_IN_GROUP = 4;
    public static final int MODES_GROUP_SOFT = 0;
    public static final int MODES_GROUP_HARD = 1;
    public static final int MODE_SOFT_QWERTY = MODES_GROUP_SOFT * MODES_COUNT_IN_GROUP;
    public static final int MODE_SOFT_SIMPLE
            = MODES_GROUP_SOFT * MODES_COUNT_IN_GROUP + TioKeyboardView.STATE_SIMPLE;
    public static final int MODE_SOFT_FLICKS
            = MODES_GROUP_SOFT * MODES_COUNT_IN_GROUP + TioKeyboardView.STATE_FLIX;
    public static final int MODE_SOFT_SQUIGGLE
            = MODES_GROUP_SOFT * MODES_COUNT_IN_GROUP + TioKeyboardView.STATE_SQUIGGLE;
    public static final int MODE_HARD_QWERTY = MODES_GROUP_HARD * MODES_COUNT_IN_GROUP;
    public static final int MODE_HARD_SIMPLE
            = MODES_GROUP_HARD * MODES_COUNT_IN_GROUP + TioKeyboardView.STATE_SIMPLE;
    public static final int MODE_HARD_FLICKS
            = MODES_GROUP_HARD * MODES_COUNT_IN_GROUP + TioKeyboardView.STATE_FLIX;
    public static final int MODE_HARD_SQUIGGLE
            = MODES_GROUP_HARD * MODES_COUNT_IN_GROUP + TioKeyboardView.STATE_SQUIGGLE;

    // Global state constants
    public static final int STATES_COUNT = 4;
    /**
     * A state is the position of a mode inside its group; the modulo arithmetic below needs these
     * values to stay below MODES_COUNT_IN_GROUP.
     */
    public static final int STATE_QWERTY = 0;
    public static final int STATE_SIMPLE = 1;
    public static final int STATE_FLIX = 2;
    public static final int STATE_SQUIGGLE = 3;

    /**
     * Pixel sizes read from the style in the constructor; any attribute the style does not set
     * leaves its field at 0.
     */
    public int mKeyTextSizeSingleChar;
    public int mKeyTextSizeTrippleChar;
    public int mKeyTextSizeDoubleChar;
    public int mKeyTextSizeLabel;
    public int mKeyTextSizeMessageArea;
    public int mKeyTextSizePreviewLabel;
    public int mKeyTextSizePreviewSingleChar;
    public int mKeyTextSizeMyKeys;
    public int mKeyTextSizeLongPressChar;
    public int mKeyTextSizeSingleNum;

    /**
     * The constructor casts its Context to TioIMEService, so the view can be built only with that
     * service as its context.
     */
    private TioIMEService mContext;

    /** Listener for virtual keyboard events. */
    private OnKeyboardActionListener mKeyboardActionListener;

    /**
     * Set by setKeyboard; the drawing code reads rows and flags from it and casts its keys to
     * KeystickKey.
     */
    private TioKeyboard mKeyboard;
    /**
     * Array copy of mKeyboard's key list; the key indexes used by handler messages, touches and
     * previews all refer to it.
     */
    private Keyboard.Key[] mKeys;
    /**
     * Index of the key currently shown pressed and previewed by showPreview, or NOT_A_KEY.
     */
    private int mCurrentKeyIndex = NOT_A_KEY;

    // Width and height of the preview popup containing an image
    private int mPopupHeight = 0;
    /**
     * Measured in setKeyboard from the first key that has a preview icon; while the height is
     * still 0, each setKeyboard call tries again.
     */
    private int mPopupWidth = 0;

    /**
     * When set, each ACTION_UP reaching onModifiedTouchEvent's UP case records the key index and
     * how long the key was held.
     */
    private KeystrokeRecorder mRecorder = null;

    /** Whether the keyboard bitmap needs to be redrawn before it's blitted. **/
    private boolean mDrawPending;

    /**
     * Starts as STATE_SIMPLE, which equals MODE_SOFT_SIMPLE since the soft group adds 0.
     */
    private int mGlobalMode = STATE_SIMPLE;

    /**
     * Saved by goNextGlobalState and goSimpleState and restored by returnToPreviousState; it holds
     * one level only.
     */
    private int mPrevGlobalMode = STATE_SIMPLE;
    /** The canvas drawing into the keyboard bitmap */
    private Canvas mCanvas;
    /**
     * Read from the style; the constructor reads its padding, so a style without keyBackground
     * leaves it null and the getPadding call throws.
     */
    private Drawable mKeyBackground;

    // Whether key previews are shown
    private boolean mShowPreview = true;
    // For continuous touch tracking in longpress detection
    private int mCurrentKey = NOT_A_KEY;
    /**
     * Key index the MSG_REPEAT chain sends; NOT_A_KEY means no repeat is running, which is the
     * only case in which ACTION_UP sends the key itself.
     */
    private int mRepeatKeyIndex = -1;
    /**
     * When true, the next ACTION_UP sends no key; set after a long press fires and by setKeyboard,
     * cleared by each ACTION_DOWN.
     */
    private boolean mDoNotHandleKeyUp = false;
    /**
     * Window coordinates where drawPreview places the popup.
     */
    private int mPopupPreviewY;
    private int mPopupPreviewX;
    /**
     * Screen Y of the view, used to detect a preview that would start above the screen top.
     */
    private int mWindowY;
    /**
     * From the keyPreviewOffset style attribute; added to the preview's Y.
     */
    private int mPreviewOffset;
    /**
     * Cached result of getLocationInWindow; null forces drawPreview to look it up again, which
     * resetOffsetInWindow and onPreferencesChanged arrange.
     */
    private int[] mOffsetInWindow;
    private final TextView mPreviewText;
    private final ImageView mPreviewIcon;
    private final PopupWindow mPreviewPopup;
    // Variables for dealing with multiple pointers
    private int mLastDownPointerIndex = -1;
    private float mLastDownPointerX = 0;
    private float mLastDownPointerY = 0;
    /**
     * When true, onTouchEvent consumes every event without acting on it.
     */
    private boolean mIgnoreTouchEvents = false;

    private Paint mPaint;
    private Rect mPadding;
    /**
     * DOWN time, used by the recorder to compute the hold time at UP.
     */
    private long mCurrentKeyDownTime;
    /**
     * Keyboard-relative DOWN X, passed to replaceKeycodeIfNeeded on a long press.
     */
    private int mCurrentKeyDownX;
    private int mCurrentKeyDownY;
    /**
     * Label of the key under the last DOWN, returned by getCurrentKeyLabel.
     */
    private String mCurrentKeyLabel;
    /**
     * Event time of the last key sent by detectAndSendKey or sendKeyCodeDirectly.
     */
    private long mLastRepeatTime;

    /**
     * Static, so all instances share it; drawPreview rebuilds the popup content and position only
     * when the key differs from this one.
     */
    private static Keyboard.Key mShowKeyLastKey = null;

    /**
     * Chooses the pointer handling branch in onTouchEvent.
     */
    private boolean mMultiTouch;
    /**
     * When set, keys with mEnableLongPressSymbol show their long-press character in the top right
     * corner.
     */
    private boolean mKeysLongPressIndicators;

    // Set when the keyboard changed and the buffer has to be redrawn
    private boolean mKeyboardChanged;

    // Used for double buffering
    private Bitmap mBuffer;
    /**
     * Key passed to invalidateKey; onBufferDraw redraws only this key when the clip fits it, then
     * clears the field.
     */
    private Keyboard.Key mInvalidatedKey;
    // The dirty region in the keyboard bitmap
    private Rect mDirtyRect = new Rect();
    /**
     * Color the buffer is cleared to before the keys are drawn; set through setBackgroundColor.
     */
    private int mBackgroundColor;
    // Scratch rect receiving the clip bounds while drawing
    private Rect mClipRegion = new Rect(0, 0, 0, 0);

    /**
     * Preference values loaded by onPreferencesChanged.
     */
    private boolean mSquiggleTraceEnabled = false;
    /**
     * 0 draws the squiggle center row above the line, 2 below it, and any other value centred on
     * it.
     */
    private int mSquiggleCenterLineIconsMode = 0;
    private int mSquiggleCenterLineFontColor = Color.BLACK;

    private TioGestureListDialog mGesturesListDialog = null;

    /**
     * Fetched from the service in the constructor rather than created here; the gesture detector
     * is handed this view's gesture list dialog.
     */
    TioGestureDetector mGestureDetector = null;
    TioSquiggleDetector mSquiggleDetector = null;
    TioSquiggleVisualTracer mSquiggleVisualTracer = null;
    KeyboardScaler mKeyboardScaler = null;

    /**
     * Created with no Looper argument, so it runs on the thread that built the view, and each
     * message below runs there after the posting call returns.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PREVIEW:
                    drawPreview(msg.arg1);
                    break;
                case MSG_REMOVE_PREVIEW:
                    // Only hides the content; the popup window stays open, so the next drawPreview
                    // just makes it visible again.
                    mPreviewPopup.getContentView().setVisibility(View.INVISIBLE);
                    break;
                case MSG_REPEAT: {
                    // Sends the repeat key at its own coordinates, then posts the next repeat
                    // delayed by this message's arg1 and carrying REPEAT_INTERVAL, so the chain
                    // runs until MSG_REPEAT is removed.
                    detectAndSendKey(mRepeatKeyIndex, mKeys[mRepeatKeyIndex].x,
                            mKeys[mRepeatKeyIndex].y, mLastRepeatTime);
                    Message repeat = obtainMessage(MSG_REPEAT, REPEAT_INTERVAL, 0);
                    sendMessageDelayed(repeat, msg.arg1);
                    break;
                }
                case MSG_LONGPRESS:
                    // The index check keeps mCurrentKey within the current mKeys. Repeatable keys
                    // keep or start repeating and send no long-press code; other keys send their
                    // long-press code, suppress the key at UP and drop the preview.
                    if (mCurrentKey >= 0 && mCurrentKey < mKeys.length) {
                        mGestureDetector.onSimpleKeyLongpress();
                        mSquiggleDetector.blockProcessing();
                        if (!SendRepeatIfNeeded()) {
                            onLongPress(mKeys[mCurrentKey]);
                            mDoNotHandleKeyUp = true;
                            showPreview(NOT_A_KEY);
                        }
                    }
                    break;
                case MSG_KEY_RELEASE: {
                    // arg1 is the released key's old index, arg2 the key pressed next, and obj the
                    // key. The release counts as inside only when no key follows, and the redraw
                    // happens only if mKeys still holds that key at that index.
                    Keyboard.Key key = (Keyboard.Key) msg.obj;
                    key.onReleased(msg.arg2 == NOT_A_KEY);
                    if (mKeys.length > msg.arg1 && mKeys[msg.arg1] == key) {
                        invalidateKey(msg.arg1);
                    }
                    break;
                }
                case MSG_REFRESH_SQUIGGLE_TRACE:
                    // Drops queued refreshes so that only one is pending, redraws the trace, and
                    // posts another refresh while showTrace returns true.
                    mHandler.removeMessages(MSG_REFRESH_SQUIGGLE_TRACE);
                    if (invalidateTrace()) {
                        Message newMsg = mHandler.obtainMessage(MSG_REFRESH_SQUIGGLE_TRACE);
                        mHandler.sendMessageDelayed(newMsg, DELAY_BEFORE_SQUIGGLE_TRACE_REFRESH);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Order matters: mKeyBackground must be read before its padding, and the tracer must exist
     * before onPreferencesChanged calls onConfigurationChanged on it. mKeyboardScaler is set last
     * and is first used by onBufferDraw.
     */
    public TioKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = (TioIMEService) context;

        TypedArray styleArray = context.obtainStyledAttributes(attrs, R.styleable.MyKeyboardView,
                defStyle, 0);
        // Loops only over the attributes the style sets, so the default values passed below never
        // serve as the fallback for absent attributes.
        int N = styleArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = styleArray.getIndex(i);

            switch (attr) {
                case R.styleable.MyKeyboardView_keyBackground:
                    mKeyBackground = styleArray.getDrawable(attr);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeSingleChar:
                    mKeyTextSizeSingleChar = styleArray.getDimensionPixelSize(attr, 21);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeTrippleChar:
                    mKeyTextSizeTrippleChar = styleArray.getDimensionPixelSize(attr, 13);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeDoubleChar:
                    mKeyTextSizeDoubleChar = styleArray.getDimensionPixelSize(attr, 16);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeLabel:
                    mKeyTextSizeLabel = styleArray.getDimensionPixelSize(attr, 13);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeMessageArea:
                    mKeyTextSizeMessageArea = styleArray.getDimensionPixelSize(attr, 10);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizePreviewLabel:
                    mKeyTextSizePreviewLabel = styleArray.getDimensionPixelSize(attr, 14);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizePreviewSingleChar:
                    mKeyTextSizePreviewSingleChar = styleArray.getDimensionPixelSize(attr, 21);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeMyKeys:
                    mKeyTextSizeMyKeys = styleArray.getDimensionPixelSize(attr, 13);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeLongPressChar:
                    mKeyTextSizeLongPressChar = styleArray.getDimensionPixelSize(attr, 10);
                    break;
                case R.styleable.MyKeyboardView_keyTextSizeSingleNum:
                    mKeyTextSizeSingleNum = styleArray.getDimensionPixelSize(attr, 23);
                    break;
                case R.styleable.MyKeyboardView_keyPreviewOffset:
                    mPreviewOffset = styleArray.getDimensionPixelOffset(attr, 0);
                    break;
                case R.styleable.MyKeyboardView_shadowColor:
                    mShadowColor = styleArray.getColor(attr, 0);
                    break;
                case R.styleable.MyKeyboardView_shadowRadius:
                    mShadowRadius = styleArray.getFloat(attr, 0f);
                    break;
            }
        }

        mGestureDetector = mContext.getGestureDetector();
        mGesturesListDialog = new TioGestureListDialog(mContext, this);
        mGestureDetector.setGestureListDialog(mGesturesListDialog);

        mSquiggleDetector = mContext.getSquiggleDetector();
        mSquiggleVisualTracer = new TioSquiggleVisualTracer(mContext);

        // Two content views share the key feedback background; the popup starts with the icon
        // view, and drawPreview swaps in the text view for keys without a preview icon.
        mPreviewText = new TextView(mContext);
        mPreviewText.setGravity(Gravity.CENTER);
        mPreviewText.setTextColor(Color.BLACK);
        mPreviewText.setPadding(0, -10, 0, 0);
        mPreviewText.setBackgroundResource(R.drawable.keyboard_key_feedback);
        mPreviewIcon = new ImageView(mContext);
        mPreviewIcon.setScaleType(ImageView.ScaleType.CENTER);
        mPreviewIcon.setBackgroundResource(R.drawable.keyboard_key_feedback);
        mPreviewPopup = new PopupWindow(mContext);
        // With no background and touch disabled, the popup takes no touches from the keyboard
        // beneath it.
        mPreviewPopup.setBackgroundDrawable(null);
        mPreviewPopup.setTouchable(false);
        mPreviewPopup.setContentView(mPreviewIcon);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mKeyTextSizeLabel);
        mPaint.setAlpha(255);

        // The key background's padding becomes the inset of every key frame drawn.
        mPadding = new Rect(0, 0, 0, 0);
        mKeyBackground.getPadding(mPadding);

        onPreferencesChanged();

        // Forces the top padding to 0 and keeps the other three; with 0 top padding,
        // injectTouchEvent's Y, which adds no top padding, lands on the key centre.
        setPadding(getPaddingLeft(), 0, getPaddingRight(), getPaddingBottom());
        mKeyboardScaler = mContext.getKeyboardScaler();
    }

    /**
     * Returns the shared Rect itself, so a caller that changes it changes the key frame insets.
     */
    public Rect getPadding() {
        return mPadding;
    }

    public TioSquiggleDetector getSquiggleDetector() {
        return mSquiggleDetector;
    }

    public int getGlobalMode() {
        return mGlobalMode;
    }

    /**
     * Returns the state part of the mode, 0 to 3, not the group: mode 6 (hard flicks) gives 2.
     */
    public int getGlobalStateGroup() {
        return mGlobalMode % MODES_COUNT_IN_GROUP;
    }

    /**
     * Stores the mode unchecked and without saving the previous one.
     */
    public void setGlobalMode(int mode) {
        mGlobalMode = mode;
    }

    /**
     * Keeps the state and replaces the group: mode 2 with group 1 becomes 2 + 4 = 6.
     */
    public void setGlobalStateGroup(int group) {
        mGlobalMode = mGlobalMode % MODES_COUNT_IN_GROUP + group * MODES_COUNT_IN_GROUP;
    }

    /**
     * Cycles the state within the current group and wraps: from mode 7, startState is 4 and the
     * result is (7 - 4 + 1) % 4 + 4 = 4. Leaving flicks dismisses its gesture lists first.
     */
    public int goNextGlobalState() {
        if ((mGlobalMode % MODES_COUNT_IN_GROUP) == STATE_FLIX) {
            mGesturesListDialog.dismissAll();
        }
        final int startState = mGlobalMode / MODES_COUNT_IN_GROUP * MODES_COUNT_IN_GROUP;
        mPrevGlobalMode = mGlobalMode;
        mGlobalMode = (mGlobalMode - startState + 1) % MODES_COUNT_IN_GROUP
                + startState;

        return mGlobalMode;
    }

    /**
     * Sets mode 1, MODE_SOFT_SIMPLE, whatever the current group, after saving the old mode for
     * returnToPreviousState.
     */
    public int goSimpleState() {
        if ((mGlobalMode % MODES_COUNT_IN_GROUP) == STATE_FLIX) {
            mGesturesListDialog.dismissAll();
        }

        mPrevGlobalMode = mGlobalMode;
        mGlobalMode = STATE_SIMPLE;

        return mGlobalMode;

    }

    /**
     * Restores the mode saved by the last goNextGlobalState or goSimpleState; calling it twice
     * gives the same mode.
     */
    public int returnToPreviousState() {
        mGlobalMode = mPrevGlobalMode;
        return mGlobalMode;
    }

    /**
     * Uses the keyboardViewStyle theme attribute as the default style.
     */
    public TioKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.keyboardViewStyle);

    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {

        mKeyboardActionListener = listener;
    }

    protected OnKeyboardActionListener getOnKeyboardActionListener() {

        return mKeyboardActionListener;
    }

    /**
     * Hides the old keyboard's preview first, while mKeys still holds its keys. The new keys are
     * copied into mKeys, a full redraw is requested, and mDoNotHandleKeyUp stops the next UP
     * before a fresh DOWN from sending a key.
     */
    public void setKeyboard(TioKeyboard keyboard) {
        if (mKeyboard != null) {
            showPreview(NOT_A_KEY);
        }

        mKeyboard = keyboard;
        List<Key> keys = mKeyboard.getKeys();
        mKeys = keys.toArray(new Key[keys.size()]);
        requestLayout();
        mKeyboardChanged = true;
        invalidateAllKeys();
        mDoNotHandleKeyUp = true;

        if (mPopupHeight == 0 && mPreviewText != null) {
            // find first icon preview available;
            for (int i = 0; i < mKeys.length; i++) {
                if (mKeys[i].iconPreview != null) {
                    mPreviewIcon.setImageDrawable(mKeys[i].iconPreview);
                    // Both specs have size 0 and mode 0, UNSPECIFIED, so the icon view measures to
                    // its drawable's natural size.
                    mPreviewIcon.measure(MeasureSpec.makeMeasureSpec(0, 0),
                            MeasureSpec.makeMeasureSpec(0, 0));
                    mPopupHeight = (int) (mPreviewIcon.getMeasuredHeight() * PREVIEW_HEIGHT_MAGNIFIER);
                    mPopupWidth = (int) (mPreviewIcon.getMeasuredWidth() * PREVIEW_WIDTH_MAGNIFIER);
                    break;
                }
            }
        }
    }

    public TioKeyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Returns true and redraws every key only when the keyboard reports that its shift state
     * changed.
     */
    public boolean setShifted(boolean shifted) {

        if (mKeyboard != null) {
            if (mKeyboard.setShifted(shifted)) {
                // The whole keyboard probably needs to be redrawn
                invalidateAllKeys();
                return true;
            }
        }
        return false;
    }

    public boolean isShifted() {
        if (mKeyboard != null) {
            return mKeyboard.isShifted();
        } else {
            return false;
        }
    }

    public boolean isPreviewEnabled() {
        return mShowPreview;
    }

    public void resetOffsetInWindow() {
        mOffsetInWindow = null;
    }

    /**
     * Casts the key to KeystickKey. With shift on, "ab" becomes "AB", while "abc", composer
     * symbols and labels whose first char Utils.isLowerCaseEx rejects keep their case.
     */
    private String adjustCase(Keyboard.Key key) {
        CharSequence label = key.label;
        final boolean isComposerSymbol = ((TioKeyboard.KeystickKey) key).mIsComposerSymbol;

        if (TextUtils.isEmpty(label))
            return "";

        if (mKeyboard.isShifted() && label.length() < 3
                && Utils.isLowerCaseEx(label.charAt(0)) && !isComposerSymbol) {
            return label.toString().toUpperCase();
        } else {
            return label.toString();
        }
    }

    /**
     * Width is the keyboard's minimum width plus horizontal padding, unless the offered width is
     * less than that plus 10: with a minimum of 470 and 10 px padding (480), an offer of 485 gives
     * 485, 400 gives 400 and 600 gives 480. Height ignores the spec.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mKeyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop()
                    + getPaddingBottom());
        } else {
            width = mKeyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            height = mKeyboard.getHeight() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Dropping the buffer makes the next onDraw build a new one at the new size through
     * onBufferDraw.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mGestureDetector.setKeyboardDimensions(w, h);
        mGesturesListDialog.onResize();

        // this must recreate the buffer to prevent drawing of elements in wrong position
        mBuffer = null;
    }

    /**
     * The buffer is repainted only when something is pending or it is missing; otherwise the last
     * bitmap is copied as is.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawPending || mBuffer == null || mKeyboardChanged) {
            onBufferDraw();
        }
        canvas.drawBitmap(mBuffer, 0, 0, null);
    }

    /*
     * Measures the text with a fresh TextView
     */
    public int[] getLabelSize(String text, int size) {
        // Measures the text in bold at a pixel size with UNSPECIFIED specs and returns {width,
        // height}; with no width limit, lines break only at explicit line breaks.
        TextView tmpPreviewText = new TextView(mContext);

        tmpPreviewText.setCompoundDrawables(null, null, null, null);
        tmpPreviewText.setMaxLines(5);
        tmpPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tmpPreviewText.setTypeface(Typeface.DEFAULT_BOLD);

        tmpPreviewText.setText(text);
        tmpPreviewText.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
        return new int[] {
                tmpPreviewText.getMeasuredWidth(), tmpPreviewText.getMeasuredHeight()
        };
    }

    /**
     * Reloads every setting this view reads and clears the cached window offset; nothing is
     * invalidated here, so the settings take effect at the next draw or touch.
     */
    public void onPreferencesChanged() {
        resetOffsetInWindow();
        mShowPreview = TioIMESettings.getKeyPreview(mContext);
        mMultiTouch = TioIMESettings.getMultiTouch(mContext);
        mKeysLongPressIndicators = TioIMESettings.getKeysLongPressIndicators(mContext);
        mSquiggleTraceEnabled = TioIMESettings.getSquiggleTrace(mContext);
        mSquiggleCenterLineIconsMode = TioIMESettings.getSquiggleCenterLineIconsMode(mContext);
        mSquiggleCenterLineFontColor = TioIMESettings.getSquiggleCntrLineFontColor(mContext);
        mSquiggleVisualTracer.onConfigurationChanged();
    }

    /**
     * True for squiggle in either group.
     */
    private boolean isSquiggleMode()
    {
        return ((mGlobalMode == TioKeyboardView.MODE_SOFT_SQUIGGLE) || (mGlobalMode == TioKeyboardView.MODE_HARD_SQUIGGLE));
    }

    /**
     * True only for the hard group's simple mode.
     */
    private boolean isHardSimpleMode()
    {
        return ( mGlobalMode == TioKeyboardView.MODE_HARD_SIMPLE);
    }

    /**
     * Shadow from the style, applied to the label text of keys drawn outside squiggle mode.
     */
    private int mShadowColor;
    private float mShadowRadius;

    /**
     * Repaints the area in mDirtyRect into mBuffer, either just mInvalidatedKey or every key. In
     * squiggle mode, row 2 keys pass through the queue twice, first for their line marks and then
     * for their content, and the trace is painted last. Ends with the dirty rect empty and no draw
     * pending.
     */
    private void onBufferDraw() {
        if (mBuffer == null || mKeyboardChanged) {
            // A new bitmap is made when none exists, or when the keyboard changed and the size
            // differs (&& binds tighter than ||); Math.max keeps both sides at least 1 px, as
            // Bitmap.createBitmap rejects zero sizes.
            if (mBuffer == null || mKeyboardChanged && (mBuffer.getWidth() != getWidth() || mBuffer.getHeight() != getHeight())) {

                int width = Math.max(1, getWidth());
                int height = Math.max(1, getHeight());
                mBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBuffer);
            }
            // After a new keyboard or buffer, the whole view is marked dirty, so this pass
            // repaints everything.
            invalidateAllKeys();
            mKeyboardChanged = false;

        }
        // With no keyboard nothing is drawn and mDrawPending is not cleared, so later onDraw calls
        // come back here.
        if (mKeyboard == null)
            return;

        final Canvas canvas = mCanvas;

        // Clips to the dirty area, replacing any earlier clip, so only that area is cleared and
        // repainted.
        canvas.clipRect(mDirtyRect, Region.Op.REPLACE);

        final Paint paint = mPaint;
        paint.setColor(Color.BLACK);

        final Drawable keyBackground = mKeyBackground;
        final Rect clipRegion = mClipRegion;
        final Rect padding = mPadding;
        final int kbdPaddingLeft = getPaddingLeft();
        final int kbdPaddingTop = getPaddingTop();
        final Keyboard.Key[] keys = mKeys;
        final Keyboard.Key invalidKey = mInvalidatedKey;

        boolean drawSingleKey = false;
        // Single-key mode applies when the clip lies within the invalidated key's rectangle grown
        // by 1 px on each side: for a key at x 10 with width 50 and no padding, the clip's left
        // must be at least 9 and its right at most 61. A dirty rect that covers more makes every
        // key redraw.
        if (invalidKey != null && canvas.getClipBounds(clipRegion)) {
            if (invalidKey.x + kbdPaddingLeft - 1 <= clipRegion.left
                    && invalidKey.y + kbdPaddingTop - 1 <= clipRegion.top
                    && invalidKey.x + invalidKey.width + kbdPaddingLeft + 1 >= clipRegion.right
                    && invalidKey.y + invalidKey.height + kbdPaddingTop + 1 >= clipRegion.bottom) {
                drawSingleKey = true;
            }
        }

        // SRC replaces the pixels inside the clip, alpha included.
        canvas.drawColor(mBackgroundColor, PorterDuff.Mode.SRC);
        paint.setStyle(Paint.Style.FILL);

        final int LEFT_SQ_MRK_X_OFF = 1;
        final int RIGHT_SQ_MRK_X_OFF = 1;

        final int minKeyHeight = mKeyboardScaler.getMinKeyHeight(); 
        
        // Control rows 0 and 4 hide their icons and text when their first key is shorter than half
        // the minimum key height, e.g. below 40 px for a minimum of 80. Both lookups run on every
        // draw in any mode, so mFirstKeyIndexInRow needs an entry at index 4.
        final boolean isSquiggleTopCtrlIconsHidden = (minKeyHeight >> 1) > keys[mKeyboard.mFirstKeyIndexInRow[0]].height;
        final boolean isSquiggleBotCtrlIconsHidden = (minKeyHeight >> 1) > keys[mKeyboard.mFirstKeyIndexInRow[4]].height;

        // Quarter, eighth and sixteenth of the minimum key height by shifts: 80 gives 20, 10 and
        // 5.
        final int height_div_4 = (minKeyHeight >> 2);
        final int height_div_8 = (height_div_4 >> 1);
        final int height_div_16 = (height_div_8 >> 1);

        // Lines are 2 px bands from line - 1 to line + 1; the center row marks span the squiggle
        // line plus or minus height_div_16.
        final int squiggleLine = mSquiggleDetector.getSquiggleLine();
        final int squiggleLineTop = squiggleLine - 1;
        final int squiggleLineBot = squiggleLine + 1;
        final int squiggleMarkTop = squiggleLine - height_div_16;
        final int squiggleMarkBot = squiggleLine + height_div_16;

        final int topCtrlLine = mSquiggleDetector.getTopCtrlLinePosition();
        final int topCtrlLineTop = topCtrlLine - 1;
        final int topCtrlLineBot = topCtrlLine + 1;

        final int botCtrlLine = mSquiggleDetector.getBotCtrlLinePosition();
        final int botCtrlLineTop = botCtrlLine - 1;
        final int botCtrlLineBot = botCtrlLine + 1;

        // Frame height used for the text of squiggle center keys, which are drawn one minimum key
        // height tall.
        final int minFrameHeight = minKeyHeight - padding.top - padding.bottom;

        final boolean isKbdAlpha = KeyboardSwitcher.isIDAlpha(getKeyboard().getKeyboardID());
        final boolean isKbdSymbol = KeyboardSwitcher.isIDSymbol(getKeyboard().getKeyboardID());

        // Font for labels with mEnableLabelShiftLeft; null for keyboards that are neither alpha
        // nor symbol.
        Typeface specialFont = null;

        if (isKbdAlpha) {
            specialFont = mContext.mTioAlphaDroidSansFont;
        } else if (isKbdSymbol) {
            specialFont = mContext.mTioSymbolDroidSansFont;
        }

        // Right edge of the last control row separator drawn, where the control lines end.
        int last_x = 0;

        // draw squiggle line
        if (isSquiggleMode()) {
            // Drawn under the keys here and again over them once the first pass of a full draw is
            // complete.
            paint.setColor(Color.CYAN);
            paint.setShadowLayer(1, 3, 3, Color.BLACK);
            canvas.drawRect(kbdPaddingLeft, squiggleLineTop, mCanvas.getWidth() - kbdPaddingLeft,
                    squiggleLineBot, paint);
            paint.setShadowLayer(0, 0, 0, 0);
        }

        // The queue copies the key list: in a full squiggle draw, row 2 keys are appended again,
        // and keysCount, which counts every poll, tells the passes apart. With 30 keys of which 5
        // are in row 2, polls 1 to 30 are the first pass and 31 to 35 draw those 5 keys' content.
        final LinkedList<Key> keysDrawQueue = new LinkedList<Key>(mKeyboard.getKeys());

        int keysCount = 0;

        KeystickKey key;

        while ((key = (KeystickKey) keysDrawQueue.poll()) != null) {
            keysCount++;
            // In single-key mode every other key is skipped.
            if (!drawSingleKey || invalidKey == key)
            {
                // With the long-press indicator shown on a shift-left key, label and icon sit at a
                // third of the frame width instead of a half: a 60 px frame puts the label x at 20
                // instead of 30 past padding.left.
                final int div_x = (mKeysLongPressIndicators && key.mEnableLabelShiftLeft
                        && key.mEnableLongPressSymbol) ? 3 : 2;
                final int keyFrameWidth = key.width - padding.left - padding.right;
                int keyFrameHeight = key.height - padding.top - padding.bottom;
                final int x = key.x + kbdPaddingLeft;
                int y = key.y + kbdPaddingTop;
                final int next_x = x + key.width;
                final int next_y = y + key.height;
                // Dark text on white keys and white text otherwise; squiggle center keys replace
                // this below.
                int fontColor = (key.mIsWhite ? Color.BLACK : Color.WHITE);
                int alphaVal = 255;
                int iconAlphaVal = 255;

                if (isSquiggleMode()) {
                    // draw controller rows
                    if (key.mRow == 0 || key.mRow == 4) {
                        // Control rows get a translucent dark fill; their separators are drawn
                        // only on full redraws.
                        paint.setColor(Color.DKGRAY);
                        paint.setAlpha(80);
                        canvas.drawRect(x, y, next_x, next_y, paint);
                        paint.setAlpha(255);
                        if (!drawSingleKey) {
                            paint.setColor(Color.LTGRAY);

                            // left side line
                            if (key.mIndexInRow == 0) {
                                canvas.drawLine(x, y, x, next_y, paint);
                            }

                            // The separator after the third key extends down by height_div_8 in
                            // row 0 and up by it in row 4; the others span the key height.
                            if (key.mIndexInRow == 2 && key.mRow == 0)
                            {
                                canvas.drawRect(next_x - RIGHT_SQ_MRK_X_OFF, y,
                                        next_x + RIGHT_SQ_MRK_X_OFF, next_y + height_div_8,
                                        paint);
                            } else
                                if (key.mIndexInRow == 2 && key.mRow == 4) {
                                    canvas.drawRect(next_x - RIGHT_SQ_MRK_X_OFF, y - height_div_8,
                                            next_x + RIGHT_SQ_MRK_X_OFF, next_y, paint);
                                } else {
                                    canvas.drawRect(next_x - RIGHT_SQ_MRK_X_OFF, y,
                                            next_x + RIGHT_SQ_MRK_X_OFF, next_y, paint);
                                }
                            last_x = next_x;
                        }
                    } else
                        if (key.mRow == 2) // draw squiggle center line keys
                        {
                            // First pass of a full draw: only the cyan marks at the key's edges
                            // are drawn here.
                            if (!drawSingleKey && keysCount <= keys.length) {
                                paint.setColor(Color.CYAN);
                                paint.setShadowLayer(1, 3, 3, Color.BLACK);
                                if (key.mIndexInRow == 0) // draw left side mark
                                {
                                    canvas.drawRect(x - LEFT_SQ_MRK_X_OFF, squiggleMarkTop, x
                                            + LEFT_SQ_MRK_X_OFF, squiggleMarkBot, paint);
                                }
                                if (key.mIndexInRow == 4)
                                {
                                    canvas.drawRect(next_x - RIGHT_SQ_MRK_X_OFF,
                                            squiggleMarkTop - height_div_16, next_x
                                                    + RIGHT_SQ_MRK_X_OFF, squiggleMarkBot
                                                    + height_div_16, paint);
                                } else
                                {
                                    canvas.drawRect(next_x - RIGHT_SQ_MRK_X_OFF, squiggleMarkTop,
                                            next_x + RIGHT_SQ_MRK_X_OFF, squiggleMarkBot, paint);
                                }
                                paint.setShadowLayer(0, 0, 0, 0);
                                keysDrawQueue.add(key); // re-queued so it is drawn on top
                                continue;

                            } else // fill central keys by appropriate color/font color
                            {
                                // Moves the key's drawing band: mode 0 puts it above the line at
                                // min(key.height + topCtrlLine, squiggleLine - minKeyHeight), mode
                                // 2 below it at max(botCtrlLine - minKeyHeight - key.height,
                                // squiggleLine), and other modes centre it, so a line at 200 with
                                // a minimum of 80 gives y 160.
                                if (mSquiggleCenterLineIconsMode == 0) {
                                    y = Math.min(key.height + topCtrlLine, squiggleLine
                                            - minKeyHeight);
                                } else
                                    if (mSquiggleCenterLineIconsMode == 2) {
                                        y = Math.max(botCtrlLine - minKeyHeight - key.height,
                                                squiggleLine);
                                    } else {
                                        y = squiggleLine - (minKeyHeight >> 1);
                                    }

                                paint.setShadowLayer(0, 0, 0, 0);
                                paint.setColor(Color.WHITE);
                                final int SQIngKeyAlpha = 50;
                                paint.setAlpha(SQIngKeyAlpha);

                                // A faint white band one minimum key height tall; the text then
                                // uses the minimum frame height and the preference colour.
                                canvas.drawRect(x, y, next_x, y + minKeyHeight, paint);
                                paint.setAlpha(255);
                                fontColor = mSquiggleCenterLineFontColor;
                                keyFrameHeight = minFrameHeight;
                            }
                        }
                    // Sticky keys that are on get a white highlight over the key area.
                    if (key.sticky && key.on) {
                        paint.setColor(Color.WHITE);
                        paint.setAlpha(60);
                        canvas.drawRect(x, y, next_x, next_y, paint);
                        paint.setAlpha(255);

                    }

                    // Reached on the key polled at count keys.length unless that key is a
                    // first-pass row 2 key, which continued above; here the squiggle line and both
                    // control lines are drawn over all first-pass content.
                    if (!drawSingleKey && keysCount == keys.length) {
                        paint.setColor(Color.CYAN);
                        canvas.drawRect(kbdPaddingLeft, squiggleLineTop,
                                mCanvas.getWidth() - kbdPaddingLeft, squiggleLineBot, paint);

                        paint.setColor(Color.LTGRAY);
                        canvas.drawRect(kbdPaddingLeft - 1, topCtrlLineTop, last_x, topCtrlLineBot,
                                paint);
                        canvas.drawRect(kbdPaddingLeft - 1, botCtrlLineTop, last_x, botCtrlLineBot,
                                paint);
                    }
                    // skip drawing of controller keys icons/text if they are
                    // zoomed out
                    if ((key.mRow == 0 && isSquiggleTopCtrlIconsHidden)
                            || (key.mRow == 4 && isSquiggleBotCtrlIconsHidden)) {
                        // The skip happens before the translate, so there is nothing to undo.
                        continue;
                    }
                    canvas.translate(x, y);
                } else
                {
                    // In the hard simple mode, the key with mIndex 8 is set pressed whenever it is
                    // drawn, and its label is drawn below as left-aligned message text.
                    if( isHardSimpleMode() && key.mIndex == 8 )
                    {
                        key.pressed = true;
                    }
                    canvas.translate(x, y);
                    // The background takes the key's drawable state; its bounds are reset only
                    // when the key size differs from the last bounds set.
                    int[] drawableState = key.getCurrentDrawableState();
                    keyBackground.setState(drawableState);
                    final Rect bounds = keyBackground.getBounds();
                    if (key.width != bounds.right || key.height != bounds.bottom) {
                        keyBackground.setBounds(0, 0, key.width, key.height);
                    }
                    keyBackground.draw(canvas);

                    // Style shadow for this key's text, cleared after the key.
                    paint.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);
                }

                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setColor(fontColor);

                if (key.icon != null) {
                    // Centres the icon vertically and places it at 1/div_x of the frame
                    // horizontally: a 24 px icon in a 60 px frame with div_x 2 starts 18 px past
                    // padding.left.
                    float x_offset = padding.left + (keyFrameWidth - key.icon.getIntrinsicWidth())
                            / div_x;
                    float y_offset = padding.top
                            + ((keyFrameHeight - key.icon.getIntrinsicHeight()) / 2);
                    canvas.translate(x_offset, y_offset);
                    key.icon.setAlpha(iconAlphaVal);
                    key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(),
                            key.icon.getIntrinsicHeight());
                    key.icon.draw(canvas);
                    canvas.translate(-x_offset, -y_offset);
                }

                if (key.label != null) {
                    String label = key.label.toString();
                    // Labels may hold explicit line breaks; each piece is drawn on its own
                    // baseline.
                    String[] label_lines = label.split("\n");
                    float x_offset, y_offset;

                    if( isHardSimpleMode() && key.mIndex == 8 )
                    {
                        // Message text uses the regular face, left alignment, black and the
                        // message area size, with its first baseline at text size minus descent
                        // below padding.top.
                        final int gesturesListMsgTextSize = mKeyTextSizeMessageArea;
                        paint.setTypeface(Typeface.DEFAULT);
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setColor(Color.BLACK);
                        paint.setTextSize(gesturesListMsgTextSize);
                        
                        x_offset = padding.left;
                        y_offset = (paint.getTextSize() - paint.descent() + padding.top);
                        
                    }else
                    {
                
                        int size = mKeyTextSizeLabel;

                        // MyKeys labels, and row 2 of KBD_SQUIGGLE_TIO, start one point above
                        // mKeyTextSizeMyKeys and step down until the measured width is below the
                        // frame. Each step builds a TextView. The single-char, two-line and
                        // shift-left branches below still override this size.
                        if (TioKeycodes.isMyKeysCode(key.codes[0])
                                || (mKeyboard.getKeyboardID() == KeyboardSwitcher.KBD_SQUIGGLE_TIO && key.mRow == 2)) {
                            size = mKeyTextSizeMyKeys + 1;

                            // shrink until the label fits the key frame
                            do {
                                size -= 1;
                            } while (getLabelSize(label, size)[0] >= keyFrameWidth);
                        }
                        // These override the size chosen above: one char uses the single char size
                        // for letters and the single num size otherwise; three chars in two lines,
                        // a char, a break and a char, use the double char size; shift-left labels
                        // use the special font at the tripple char size.
                        if (label.length() == 1) {
                            if (Utils.isAlphaChar(label)) {
                                size = mKeyTextSizeSingleChar;
                            } else {
                                size = mKeyTextSizeSingleNum;
                            }
                        } else if (label.length() == 3 && label_lines.length == 2) {
                            size = mKeyTextSizeDoubleChar;
                        } else if (key.mEnableLabelShiftLeft) {
                            paint.setTypeface(specialFont);
                            size = mKeyTextSizeTrippleChar;
                        }

                        paint.setTextSize(size);

                        // Centres the baseline: a 60 px frame, 20 px text, descent 5 and
                        // padding.top 4 give 4 + (60 - 20 - 5) / 2 + 20 = 41.5.
                        x_offset = padding.left + keyFrameWidth / div_x;
                        y_offset = padding.top + (keyFrameHeight - paint.getTextSize() - paint.descent())
                                / 2
                                + paint.getTextSize();

                        if (label.length() > 1 && label.contains("\n")) {
                            y_offset -= (label_lines.length / 2.0 - 0.5) * size;
                        }
                    }

                    paint.setAlpha(alphaVal);
                    // Stored on the key for drawPreview, whose text preview uses the face and size
                    // from the key's last draw.
                    key.mFont = (paint.getTypeface());
                    key.mFontSize = (paint.getTextSize());
                    // Labels are drawn only for keys without an icon, though their size and face
                    // are still stored above.
                    if (key.icon == null) {
                        for (int i = 0; i < label_lines.length; i++) {
                            canvas.drawText(label_lines[i].trim(), x_offset, y_offset, paint);
                            y_offset += paint.getTextSize();
                        }
                    }
                }
                // The long-press character is right-aligned at the frame width near the top; its
                // code comes from the key's primary code and the state part of the mode.
                if (mKeysLongPressIndicators && key.mEnableLongPressSymbol) {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setColor(key.mIsWhite ? Color.GRAY : Color.CYAN);
                    paint.setTextSize(mKeyTextSizeLongPressChar);

                    // The character shown follows the current shift state.
                    String symbol = TioKeycodes.getLongPressChar(TioKeycodes
                            .keycodeToLongPressKeycode(key.codes[0], getGlobalStateGroup()),
                            isShifted());
                    paint.setAlpha(alphaVal);
                    canvas.drawText(String.valueOf(symbol), keyFrameWidth, padding.top
                            + paint.getTextSize() - paint.descent(), paint);
                }
                paint.setShadowLayer(0, 0, 0, 0);

                // Undoes the per-key translate so the next key starts from view coordinates.
                canvas.translate(-x, -y);
            }

        } // end while

        // Clears the single-key request, so the next pass redraws all keys unless invalidateKey
        // sets it again.
        mInvalidatedKey = null;

        if (isSquiggleMode()) {
            // The trace is painted over the freshly drawn keys; invalidateTrace marks the view
            // dirty again, which the two resets below then undo.
            invalidateTrace();
        }

        paint.setShadowLayer(0, 0, 0, 0);

        mDrawPending = false;
        mDirtyRect.setEmpty();
    }

    /**
     * Finds the first row whose first key spans y, ends included, then returns the first key from
     * that row's start onward whose isInside accepts (x, y). Coordinates are keyboard-relative. On
     * a boundary the upper row wins: with row 0 at y 0 and height 50 and row 1 at y 50, y 50 picks
     * row 0. The scan continues past the row's end into later rows.
     */
    public int getKeyIndex(int x, int y) {
        final int rowsNumber = mKeyboard.getRowsNumber();
        int row = -1;

        for (int i = 0; i < rowsNumber; i++) {
            int index = mKeyboard.mFirstKeyIndexInRow[i];

            final int k_y = mKeys[index].y;
            if (k_y <= y && k_y + mKeys[index].height >= y)
            {
                row = i;
                break;
            }
        }
        if (row >= 0) {
            for (int i = mKeyboard.mFirstKeyIndexInRow[row]; i < mKeys.length; i++) {
                if (((TioKeyboard.KeystickKey) mKeys[i]).isInside(x, y)) {
                    return i;
                }
            }
        } else {
            return NOT_A_KEY;
        }
        return NOT_A_KEY;
    }

    /**
     * Maps a position to the primary code of the key there.
     */
    public int getKeycodeByPosition(int x, int y) {
        final int keyIndex = getKeyIndex(x, y);
        // KEYCODE_IGNORE_KEY marks "no keycode"
        return (keyIndex == NOT_A_KEY) ? TioKeycodes.KEYCODE_IGNORE_KEY : mKeys[keyIndex].codes[0];
    }

    /**
     * Keys with text go to onText, others to onKey with a fresh codes array; the index check makes
     * NOT_A_KEY or an out-of-range index send nothing. mLastPressedKeyIsHW is cleared to mark the
     * key as not from hardware.
     */
    private void detectAndSendKey(int index, int x, int y, long eventTime) {

        if (index != NOT_A_KEY && index < mKeys.length) {
            final Keyboard.Key key = mKeys[index];
            if (key.text != null) {
                mKeyboardActionListener.onText(key.text);
                mKeyboardActionListener.onRelease(NOT_A_KEY);
            } else {
                int code = key.codes[0];
                int[] codes = new int[MAX_NEARBY_KEYS];

                Arrays.fill(codes, NOT_A_KEY);
                codes[0] = code;
                mContext.mLastPressedKeyIsHW = false; 
                mKeyboardActionListener.onKey(code, codes);
                mKeyboardActionListener.onRelease(code);
            }
            mLastRepeatTime = eventTime;
        }
    }

    /**
     * Sends a keycode as if tapped, without a key lookup: pending repeat, long-press and
     * preview-show messages are cancelled, the preview is hidden, then onKey and onRelease run. A
     * keycode of 0 cancels the messages but sends nothing.
     */
    public void sendKeyCodeDirectly(long when, int keycode) {

        // KEYCODE_IGNORE_KEY is the "no keycode" value returned by getKeycodeByPosition, so it is
        // ignored here.
        if (keycode != TioKeycodes.KEYCODE_IGNORE_KEY) {
            Log.d("tio", "sendKeyCodeDirectly");

            removeMessages();
            mRepeatKeyIndex = NOT_A_KEY;

            int[] codes = new int[MAX_NEARBY_KEYS];
            Arrays.fill(codes, NOT_A_KEY);
            codes[0] = keycode;

            if (codes[0] != 0) {
                showPreview(NOT_A_KEY);
                mRepeatKeyIndex = NOT_A_KEY;
                mContext.mLastPressedKeyIsHW = false; 
                mKeyboardActionListener.onKey(codes[0], codes);
                mKeyboardActionListener.onRelease(codes[0]);
                mLastRepeatTime = when;
            }
        }
    }

    private String getPreviewText(Key key) {
        return adjustCase(key);
    }

    public String getCurrentKeyLabel()
    {
        return mCurrentKeyLabel;
    }

    /**
     * Unmapped codes give NOT_A_KEY, which releases the current key and hides the preview.
     */
    public void showPreviewByKeycode(int keyCode) {
        showPreview(mKeyboard.mMapKeyCodeKeyIndex.get(keyCode, NOT_A_KEY));
    }

    /**
     * Moves the pressed state from the old key to the new one and schedules the preview. A call
     * with the same index as before does nothing. Pressing and redrawing happen even with previews
     * turned off.
     */
    public void showPreview(int keyIndex) {
        int oldKeyIndex = mCurrentKeyIndex;
        mCurrentKeyIndex = keyIndex;
        // Release the old key and press the new key
        if (oldKeyIndex != mCurrentKeyIndex) {
            if (oldKeyIndex != NOT_A_KEY && mKeys.length > oldKeyIndex) {
                // In flicks mode the old key's release is deferred 100 ms through MSG_KEY_RELEASE;
                // otherwise it is released and redrawn at once. The release counts as inside only
                // when no new key is pressed.
                if (isGestureMode()) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(
                            MSG_KEY_RELEASE, oldKeyIndex, mCurrentKeyIndex, mKeys[oldKeyIndex]),
                            100);
                } else {
                    mKeys[oldKeyIndex].onReleased(mCurrentKeyIndex == NOT_A_KEY);
                    invalidateKey(oldKeyIndex);
                }
            }
            if (mCurrentKeyIndex != NOT_A_KEY && mKeys.length > mCurrentKeyIndex) {
                mKeys[mCurrentKeyIndex].onPressed();
                invalidateKey(mCurrentKeyIndex);
            }
        }
        // If key changed and preview is on ...
        if (oldKeyIndex != mCurrentKeyIndex && mShowPreview) {
            // Hiding waits DELAY_AFTER_PREVIEW; showing a key cancels any pending hide so that it
            // cannot close the new preview.
            if (mCurrentKeyIndex == NOT_A_KEY) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REMOVE_PREVIEW),
                        DELAY_AFTER_PREVIEW);
            } else {
                mHandler.removeMessages(MSG_REMOVE_PREVIEW);
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(MSG_SHOW_PREVIEW, keyIndex, 0),
                        DELAY_BEFORE_PREVIEW);
            }
        }
    }

    private void drawPreview(int keyIndex) {
        if (keyIndex >= 0 && keyIndex < mKeys.length) {
            // Content, size and position are rebuilt only for a key other than the last one
            // previewed; for the same key the popup is just shown and made visible again.
            KeystickKey key = (KeystickKey) mKeys[keyIndex];

            // key index 14 is always refreshed
            if (mShowKeyLastKey != key || keyIndex == 14) {
                mShowKeyLastKey = key;

                // The popup is dismissed before its content view is swapped between icon and text,
                // and it is shown again at the end.
                if (key.iconPreview != null) {
                    if (mPreviewPopup.getContentView() instanceof TextView) {
                        mPreviewPopup.dismiss();
                        mPreviewPopup.setContentView(mPreviewIcon);
                    }
                    mPreviewIcon.setImageDrawable(key.iconPreview);
                } else {
                    if (mPreviewPopup.getContentView() instanceof ImageView) {
                        mPreviewPopup.dismiss();
                        mPreviewPopup.setContentView(mPreviewText);
                    }
                    mPreviewText.setPadding(0, -10, 0, 0);
                    // The text preview uses the font stored by onBufferDraw, scaled by
                    // PREVIEW_FONT_MAGNIFIER, and the case from adjustCase.
                    mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, key.mFontSize
                            * PREVIEW_FONT_MAGNIFIER);
                    mPreviewText.setTypeface(key.mFont);
                    mPreviewText.setText(getPreviewText(key));
                }

                // The left edge aligns with the key, less the content's left padding; the top sits
                // one popup height above the key, moved by the style's preview offset.
                mPopupPreviewX = key.x - mPreviewPopup.getContentView().getPaddingLeft()
                        + getPaddingLeft();
                mPopupPreviewY = key.y - mPopupHeight + mPreviewOffset;

                if (key.width > 120) {
                    // Keys wider than 120 px get the preview at their centre minus 60: a key at x
                    // 100 with width 200 and no padding gives 140.
                    mPopupPreviewX = getPaddingLeft() + key.x + (key.width >> 1) - 60;
                }

                // Window offset and screen Y are looked up once and cached until
                // resetOffsetInWindow.
                if (mOffsetInWindow == null) {
                    mOffsetInWindow = new int[2];
                    getLocationInWindow(mOffsetInWindow);
                    int[] windowLocation = new int[2];
                    getLocationOnScreen(windowLocation);
                    mWindowY = windowLocation[1];
                }

                mPopupPreviewX += mOffsetInWindow[0];
                mPopupPreviewY += mOffsetInWindow[1];

                // When mPopupPreviewY plus the view's screen Y is negative, the popup moves down
                // by its height and sideways by 2.5 key widths, right for keys in the left half
                // and left otherwise: a 40 px key moves 100 px.
                if (mPopupPreviewY + mWindowY < 0) {
                    if (key.x + key.width <= getWidth() / 2) {
                        mPopupPreviewX += (int) (key.width * 2.5);
                    } else {
                        mPopupPreviewX -= (int) (key.width * 2.5);
                    }
                    mPopupPreviewY += mPopupHeight;
                }

                // A popup that is showing is moved and resized; otherwise only its size is set,
                // and showAtLocation below places it.
                if (mPreviewPopup.isShowing()) {
                    mPreviewPopup.update(mPopupPreviewX, mPopupPreviewY, mPopupWidth, mPopupHeight);
                } else {
                    mPreviewPopup.setWidth(mPopupWidth);
                    mPreviewPopup.setHeight(mPopupHeight);
                }
            }

            if (!mPreviewPopup.isShowing()) {
                mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, mPopupPreviewX, mPopupPreviewY);
            }
            // Undoes the hiding done by MSG_REMOVE_PREVIEW.
            mPreviewPopup.getContentView().setVisibility(VISIBLE);
        }
    }

    /**
     * Requests a draw of the entire keyboard.
     */
    public void invalidateAllKeys() {
        // Marks the whole view dirty; onDraw then repaints every key into the buffer.
        mDirtyRect.union(0, 0, getWidth(), getHeight());
        mDrawPending = true;
        invalidate();
    }

    /**
     * Invalidates a key so that it will be redrawn on the next repaint. Use this method if only one key is changing it s content. Any changes that affect the
     * position or size of the key may not be honored.
     * 
     * @param keyIndex the index of the key in the attached TioKeyboard.
     * @see #invalidateAllKeys
     */
    public void invalidateKey(int keyIndex) {
        if (mKeys == null)
            return;
        if (keyIndex < 0 || keyIndex >= mKeys.length) {
            return;
        }
        final Keyboard.Key key = mKeys[keyIndex];

        // Paints the key into the buffer at once, then invalidates only its rectangle for the
        // blit. If the dirty rect already held more, the union spans that too, and onBufferDraw
        // redraws every key.
        mInvalidatedKey = key;
        mDirtyRect.union(key.x + getPaddingLeft(), key.y + getPaddingTop(), key.x + key.width
                + getPaddingLeft(), key.y + key.height + getPaddingTop());
        onBufferDraw();
        invalidate(key.x + getPaddingLeft(), key.y + getPaddingTop(), key.x + key.width
                + getPaddingLeft(), key.y + key.height + getPaddingTop());
    }

    /**
     * Returns true for repeatable keys and starts a repeat chain if none is queued. A chain
     * started here has arg1 0, so its first two sends come back to back and later ones every
     * REPEAT_INTERVAL ms. Setting mRepeatKeyIndex then keeps ACTION_UP from sending the key again.
     */
    private boolean SendRepeatIfNeeded() {
        boolean res = false;
        if (mKeys[mCurrentKey].repeatable) {
            // A repeat chain that DOWN already started goes on; a second one would double the rate.
            if (!mHandler.hasMessages(MSG_REPEAT)) {
                mRepeatKeyIndex = mCurrentKey;
                Message msg = mHandler.obtainMessage(MSG_REPEAT, 0, 0);
                mHandler.sendMessage(msg);
            }
            res = true;
        }

        return res;
    }

    /**
     * Maps the primary code to its long-press code for the current state, lets the gesture
     * detector replace it based on the DOWN X, and sends it without onRelease. Only invalidate
     * runs afterwards, so the buffer is not repainted here.
     */
    protected void onLongPress(Key key) {
        // only the primary key code is handled

        final int keycode = mGestureDetector.replaceKeycodeIfNeeded(TioKeycodes
                .keycodeToLongPressKeycode(key.codes[0], getGlobalStateGroup()), key, mCurrentKeyDownX);
        // Keys with no long-press mapping (KEYCODE_IGNORE_KEY) send nothing. Listeners must accept
        // a null codes array here.
        if (keycode != TioKeycodes.KEYCODE_IGNORE_KEY) {
            mContext.mLastPressedKeyIsHW = false;
            getOnKeyboardActionListener().onKey(keycode, null);
            invalidate();
        }
    }

    /**
     * UP and DOWN use pointer 0; other actions carry the index in bits 8 to 15, so 0x0105, a
     * POINTER_DOWN for pointer 1, gives 1.
     */
    private int getPointerIndex(int action) {
        int index = 0;
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
                index = 0;
                break;
            default:
                index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                break;
        }
        return index;
    }

    /**
     * True for flicks in either group.
     */
    public boolean isGestureMode()
    {
        final boolean res;
        switch (getGlobalStateGroup()) {
            case TioKeyboardView.STATE_FLIX:
                res = true;
                break;
            default:
                res = false;
        }
        return res;
    }

    public void showLeftGestureList() {
        mGesturesListDialog.showLeft();
    }

    public void showRightGestureList() {
        mGesturesListDialog.showRight();
    }

    /**
     * Reset previous keyCodes.
     */
    public void clearLastKeys() {
        // Cancels queued repeat, long-press and preview-show messages and forgets the tracked
        // pointer, then releases the current key and hides its preview.
        removeMessages(); // Remove any pending messages
        mCurrentKey = NOT_A_KEY;
        mRepeatKeyIndex = NOT_A_KEY;
        mLastDownPointerIndex = -1;
        showPreview(NOT_A_KEY);
    }

    /**
     * Marks the whole view dirty, asks the tracer to paint the trace into the buffer and requests
     * a redraw; the tracer's return value decides whether another refresh is scheduled.
     */
    private boolean invalidateTrace()
    {
        mDirtyRect.union(0, 0, getWidth(), getHeight());

        boolean res = mSquiggleVisualTracer.showTrace(mBuffer, mCanvas);

        mDrawPending = true;
        invalidate();

        return res;
    }

    /**
     * Adds the event's point to the tracer. A new trace redraws all keys, which paints the trace
     * over them; a continued trace only refreshes the trace and keeps the timed refresh chain
     * going.
     */
    private void drawTrace(MotionEvent me, boolean isNewTrace) {
        mSquiggleVisualTracer.addPoint(me, mBuffer, mCanvas, isNewTrace, this);
        if (isNewTrace) {
            invalidateAllKeys();
        } else {
            mHandler.removeMessages(MSG_REFRESH_SQUIGGLE_TRACE);
            if (invalidateTrace()) {
                Message msg = mHandler.obtainMessage(MSG_REFRESH_SQUIGGLE_TRACE);
                mHandler.sendMessageDelayed(msg, DELAY_BEFORE_SQUIGGLE_TRACE_REFRESH);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mIgnoreTouchEvents)
            return true;

        int action = me.getAction();

        // Flick and squiggle modes consume the whole event stream here; only qwerty and simple
        // modes fall through to key handling.
        switch (mGlobalMode) {
            case TioKeyboardView.MODE_SOFT_FLICKS:
            case TioKeyboardView.MODE_HARD_FLICKS:
                mGestureDetector.collectTouchEvent(me);
                return true;

            case TioKeyboardView.MODE_SOFT_SQUIGGLE:
            case TioKeyboardView.MODE_HARD_SQUIGGLE:
                mSquiggleDetector.collectTouchEvent(me);
                if (mSquiggleTraceEnabled)
                {
                    drawTrace(me, (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN));
                }
                return true;

            default:
        }

        final boolean result;
        // Moves are ignored, so a key is found at DOWN and again at the saved DOWN point on UP;
        // sliding onto another key changes nothing.
        if (action == MotionEvent.ACTION_MOVE) {
            return true;
        }

        final int pointerIndex = getPointerIndex(action);

        final long currentTime = me.getEventTime();

        if (mMultiTouch) {
            switch (action & MotionEvent.ACTION_MASK) {
                // Send UP event when the tracked pointer goes up
                case MotionEvent.ACTION_POINTER_UP:
                // Only the tracked pointer's UP sends a synthetic UP, at its saved DOWN point.
                case MotionEvent.ACTION_UP: {
                    if (mLastDownPointerIndex == pointerIndex) {
                        MotionEvent changedEvent = MotionEvent.obtain(currentTime, currentTime,
                                MotionEvent.ACTION_UP,
                                mLastDownPointerX,
                                mLastDownPointerY, me.getMetaState());
                        result = onModifiedTouchEvent(changedEvent);
                        changedEvent.recycle();
                        mLastDownPointerIndex = -1;
                    } else {
                        // make sure that your indexes are properly alighned
                        if (mLastDownPointerIndex > pointerIndex) {
                            // Pointer indexes above a lifted pointer shift down by one, so a
                            // tracked pointer 2 becomes index 1 when pointer 0 lifts.
                            mLastDownPointerIndex--;
                        }
                        result = false;
                    }

                    break;
                }

                // Send Down event for every down event
                case MotionEvent.ACTION_POINTER_DOWN:
                // Each new pointer takes over: the previously tracked pointer gets a synthetic UP,
                // which can send its key, before the new pointer's synthetic DOWN.
                case MotionEvent.ACTION_DOWN:
                    // Release the previously tracked pointer first
                    if (mLastDownPointerIndex != -1) {
                        MotionEvent changedEvent = MotionEvent.obtain(currentTime, currentTime,
                                MotionEvent.ACTION_UP, mLastDownPointerX, mLastDownPointerY,
                                me.getMetaState());
                        onModifiedTouchEvent(changedEvent);
                        changedEvent.recycle();
                    }

                    mLastDownPointerIndex = pointerIndex;
                    mLastDownPointerX = me.getX(pointerIndex);
                    mLastDownPointerY = me.getY(pointerIndex);

                    MotionEvent changedEvent = MotionEvent.obtain(currentTime, currentTime,
                            MotionEvent.ACTION_DOWN, mLastDownPointerX, mLastDownPointerY,
                            me.getMetaState());
                    result = onModifiedTouchEvent(changedEvent);
                    changedEvent.recycle();
                    break;
                default:
                    result = false;
            }
        } else {
            // POINTER_UP with index 0 ends the touch like UP, while a POINTER_DOWN with index 0
            // starts nothing.
            if (pointerIndex == 0) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mLastDownPointerIndex = 0;
                        mLastDownPointerX = me.getX();
                        mLastDownPointerY = me.getY();
                        MotionEvent changedEvent = MotionEvent.obtain(currentTime, currentTime,
                                MotionEvent.ACTION_DOWN, mLastDownPointerX, mLastDownPointerY,
                                me.getMetaState());
                        onModifiedTouchEvent(changedEvent);
                        changedEvent.recycle();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        if (mLastDownPointerIndex == 0) {
                            changedEvent = MotionEvent.obtain(currentTime, currentTime,
                                    MotionEvent.ACTION_UP, mLastDownPointerX, mLastDownPointerY,
                                    me.getMetaState());
                            onModifiedTouchEvent(changedEvent);
                            changedEvent.recycle();
                            mLastDownPointerIndex = -1;
                        }
                        break;
                    default:
                }
            }
            // Only the first pointer is tracked in single touch mode
            result = true;
        }

        return result;
    }

    /**
     * Replays a recorded keystroke: DOWN at the key centre now, UP after millisecondsDown through
     * mHandler, then countDown on the stroke's signal. Both events go straight to
     * onModifiedTouchEvent, skipping mode routing and pointer tracking.
     */
    public void simulateKeyUpDown(RecordingItem.Keystroke key) {
        Log.v("tio", "Pressing key [" + key.keyIndex + "]");
        injectTouchEvent(MotionEvent.ACTION_DOWN, key.keyIndex);
        final RecordingItem.Keystroke stroke = key;
        Runnable up = new Runnable() {
            @Override
            public void run() {
                Log.v("tio", "Lifting key [" + stroke.keyIndex + "]");
                injectTouchEvent(MotionEvent.ACTION_UP, stroke.keyIndex);
                stroke.signal.countDown();
            }
        };
        mHandler.postDelayed(up, key.millisecondsDown);
    }

    /**
     * Builds an event at the key centre in view coordinates; X adds the left padding that
     * onModifiedTouchEvent subtracts again. The index must be valid in mKeys.
     */
    private boolean injectTouchEvent(int upOrDown, int index) {
        long time = System.currentTimeMillis();
        Keyboard.Key key = mKeys[index];

        int x, y;
        x = getPaddingLeft() + key.x + key.width / 2;
        y = key.y + key.height / 2;

        MotionEvent me = MotionEvent.obtain(time, time, upOrDown, x, y, 0);
        return onModifiedTouchEvent(me);
    }

    /**
     * Repeat starts at DOWN only for repeatable keys outside flicks mode while the keyboard
     * selector is hidden; a long press can still start one later through SendRepeatIfNeeded.
     */
    private boolean isRepeatable()
    {
        return (mKeys[mCurrentKey].repeatable && (!isGestureMode()) && (!mContext.isKeyboardSelectorShown()));
    }

    /**
     * Handles a single-pointer DOWN or UP; other actions only pass the key checks. DOWN records
     * the key, calls onPress, starts repeat and the long-press timer, and shows the preview. UP
     * cancels both timers, reports the release, hides the preview, sends the key unless a repeat
     * ran or key-up handling is suppressed, and records the stroke. Returns true in every case.
     */
    public boolean onModifiedTouchEvent(MotionEvent me) {
        int touchX = (int) me.getX() - getPaddingLeft();
        int touchY = (int) me.getY() - getPaddingTop();

        final int keyIndex = getKeyIndex(touchX, touchY);
        // Touches outside every key, or on a key whose code is KEYCODE_IGNORE_KEY, are consumed
        // without press, preview or message.
        if (keyIndex == NOT_A_KEY) {
            return true;
        }
        final int keycode = mKeys[keyIndex].codes[0];
        final int action = me.getAction();

        if (keycode == TioKeycodes.KEYCODE_IGNORE_KEY) {
           return true;
        }

        final long eventTime = me.getEventTime();

        // Only the action is logged: the key, its code or the touch position would tell what is typed.
        Log.d("tio", "  onModifiedTouchEvent act=" + action);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDoNotHandleKeyUp = false;
                mCurrentKey = keyIndex;
                mCurrentKeyDownTime = eventTime;
                mCurrentKeyDownX = touchX;
                mCurrentKeyDownY = touchY;
                // The cast needs the label to be a String or null.
                mCurrentKeyLabel = (String) mKeys[keyIndex].label;
                mKeyboardActionListener.onPress(keyIndex != NOT_A_KEY ? mKeys[keyIndex].codes[0]
                        : 0);

                if (mCurrentKey >= 0 && isRepeatable())
                {
                    mRepeatKeyIndex = mCurrentKey;
                    Message msg = mHandler.obtainMessage(MSG_REPEAT, REPEAT_START_DELAY, 0);
                    mHandler.sendMessage(msg);
                } else
                {
                    mRepeatKeyIndex = NOT_A_KEY;
                }

                if (mCurrentKey != NOT_A_KEY) {
                    Message msg = mHandler.obtainMessage(MSG_LONGPRESS, me);
                    // The long-press delay is read from the service at each DOWN.
                    mHandler.sendMessageDelayed(msg, mContext.getLongpressTimeout());
                }
                showPreview(keyIndex);
                break;
            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(MSG_REPEAT);
                mHandler.removeMessages(MSG_LONGPRESS);
                if (mKeyboardActionListener != null) {
                    mKeyboardActionListener.onKeyTouchRelease(keyIndex);
                }
                showPreview(NOT_A_KEY);

                // While repeating, the chain has already sent the key, so UP sends nothing more.
                if (mRepeatKeyIndex == NOT_A_KEY) {
                    if (!mDoNotHandleKeyUp) {
                        detectAndSendKey(keyIndex, touchX, touchY, eventTime);
                    }
                }
                mRepeatKeyIndex = NOT_A_KEY;
                
                if( mRecorder != null )
                {
                    Log.v("tio","Recording ["+keyIndex+"]["+(eventTime-mCurrentKeyDownTime)+"ms]");
                    mRecorder.record(keyIndex, eventTime-mCurrentKeyDownTime);
                }
                
                break;
        }
        return true;
    }

    /**
     * Cancels repeat, long-press and preview-show messages and drops the buffer and canvas; the
     * next onDraw rebuilds them.
     */
    public void closing() {
        mGesturesListDialog.dismissAll();
        removeMessages();
        mBuffer = null;
        mCanvas = null;
    }

    /**
     * Also hides and dismisses the preview popup before the usual cleanup.
     */
    public void hardClosing() {
        mPreviewPopup.getContentView().setVisibility(INVISIBLE);
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
        closing();
    }

    private void removeMessages() {
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
        mHandler.removeMessages(MSG_SHOW_PREVIEW);
    }

    /**
     * Detaching runs the same cleanup as closing.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closing();
    }

    /**
     * Returns false so the back key is not consumed here.
     */
    public boolean handleBack() {
        mGesturesListDialog.dismissAll();
        mContext.hidePreventTextDamageMsg();
        return false;
    }

    public void setKeystrokeRecorder(KeystrokeRecorder rec)
    {
        mRecorder = rec;
    }
    
    public KeystrokeRecorder getKeystrokeRecorder()
    {
        return mRecorder;
    }

    public void setIgnoreTouchEvents(boolean doIgnore)
    {
        mIgnoreTouchEvents = doIgnore;
    }

    /**
     * Stores the colour for onBufferDraw instead of setting a View background; since this only
     * invalidates, the buffer shows the colour after its next repaint.
     */
    @Override
    public void setBackgroundColor(int col)
    {
        mBackgroundColor = col;
        invalidate();
    }

    /**
     * Click events are ignored.
     */
    @Override
    public void onClick(View v)
    {
    
    }

}
