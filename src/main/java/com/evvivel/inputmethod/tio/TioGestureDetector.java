/*
 * Turns raw touch events on the keyboard into eight-direction swipe gestures, long-press-and-hold
 * actions and delayed ordinary key presses. collectTouchEvent is the entry point: a down event is
 * held back in mLastDownME while a TioPoint starts sampling the finger; moves go through
 * processPossibleGesture, which measures the vector from the start point against a sensitivity
 * threshold and classifies it with calcTrend into mLastTrend. On lift, a recognised trend becomes
 * a keycode through getTioKeyCode (left or right half of the keyboard), which also shows a popup;
 * without a trend the held down event is replayed as a tap. Finger samples timed by DetectionTimer
 * let PointHistory detect a swipe that then stays still, which fires handleLongpress and may start
 * RepeatTimer.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Holds the gesture state for one keyboard view. setKeyboardView and setKeyboardDimensions must be
 * called before touches arrive: with width and height still 0, every touch satisfies currX >= -2,
 * so it counts as out of edge and is ignored.
 */
public class TioGestureDetector {
    /*
     * TREND_WEST --- TREND_UNDEFINED --- TREND_EAST ----.
     * TREND_SOUTH_WEST ---- TREND_SOUTH --- TREND_SOUTH_EAST
     */
    public static final int TREND_UNDEFINED = 0;
    /**
     * Trend values 1 to 8 are used directly as indexes into TREND_DEGREES, and minus one as
     * indexes into TioGestureListDialog.GESTURE_LIST and the caption lists, so they must stay
     * contiguous.
     */
    public static final int TREND_WEST = 1;
    public static final int TREND_EAST = 2;
    public static final int TREND_SOUTH = 3;
    public static final int TREND_NORTH = 4;
    public static final int TREND_SOUTH_WEST = 5;
    public static final int TREND_NORTH_EAST = 6;
    public static final int TREND_SOUTH_EAST = 7;
    public static final int TREND_NORTH_WEST = 8;
    /**
     * Compass angle of each trend, clockwise from north; slot 0 (undefined) stays 0 and is never
     * read, because getTrendDistance rejects trend 0.
     */
    private static final int[] TREND_DEGREES = new int[9];
    static {
        TREND_DEGREES[TREND_WEST] = 270;
        TREND_DEGREES[TREND_EAST] = 90;
        TREND_DEGREES[TREND_SOUTH] = 180;
        TREND_DEGREES[TREND_NORTH] = 0;
        TREND_DEGREES[TREND_SOUTH_WEST] = 225;
        TREND_DEGREES[TREND_NORTH_EAST] = 45;
        TREND_DEGREES[TREND_SOUTH_EAST] = 135;
        TREND_DEGREES[TREND_NORTH_WEST] = 315;
    }

    /*
     * DIFFERENT_0_DEGREE DIFFERENT_135_DEGREE DIFFERENT_90_DEGREE -1 - bad
     * choice DIFFERENT_45_DEGREE DIFFERENT_180_DEGREE
     */
    public static final int DIFFERENT_BAD = -1;
    /**
     * These are the possible results of getTrendDistance: the number of 45-degree steps between
     * two trends, with DIFFERENT_BAD (-1) when either trend is undefined.
     */
    public static final int DIFFERENT_0_DEGREE = 0;
    public static final int DIFFERENT_45_DEGREE = 1;
    public static final int DIFFERENT_90_DEGREE = 2;
    public static final int DIFFERENT_135_DEGREE = 3;
    public static final int DIFFERENT_180_DEGREE = 4;

    /**
     * Gives the smallest angle between two trends in 45-degree steps, from 0 to 4. Example: WEST
     * (270) and NORTH_EAST (45) give 225, which is folded to 180 - 45 = 135, and 135 / 45 = 3
     * (DIFFERENT_135_DEGREE). Inputs must be 0 to 8, or the array lookup throws.
     */
    public static int getTrendDistance(int trendInit, int finalTrend) {
        int dst = -1;
        if ((trendInit != 0) && (finalTrend != 0)) {
            dst = TREND_DEGREES[trendInit] - TREND_DEGREES[finalTrend];
            dst = Math.abs(dst);
            // Differences above 180 go the long way round the circle, so they are reflected to the
            // shorter side; this keeps the result at 4 or less.
            if (dst > 180) {
                dst = 180 - (dst - 180);
            }
            dst = dst / 45;
        }
        return dst;
    }

    /**
     * Readable trend name for logging; a value outside 0 to 8 gives "unsupported".
     */
    public static String decodeTrend(int t) {
        String r = "unsupported";
        switch (t) {
            case TREND_UNDEFINED:
                r = "undefined";
                break;
            case TREND_EAST:
                r = "east";
                break;
            case TREND_WEST:
                r = "west";
                break;
            case TREND_SOUTH:
                r = "south";
                break;
            case TREND_NORTH:
                r = "north";
                break;
            case TREND_SOUTH_WEST:
                r = "south-west";
                break;
            case TREND_NORTH_EAST:
                r = "north-east";
                break;
            case TREND_SOUTH_EAST:
                r = "south-east";
                break;
            case TREND_NORTH_WEST:
                r = "north-west";
                break;
            default:
                break;
        }
        return r;
    }

    /*
     * Default sensivity
     */
    private float mAvgMinMovementLength = 45;

    /**
     * Drops the current trend and makes processPossibleGesture ignore further moves; the flag is
     * cleared again on the next down or up.
     */
    public void blockGestureProcessing() {
        clearLastTrend();
        mLastGestureBlocked = true;
    }

    /**
     * Stops onLongpressDetect from firing handleLongpress for the current touch; it is reset on
     * the next down or up.
     */
    public void blockLongGestureProcessing() {
        mLastLongGestureBlocked = true;
    }

    /**
     * Discards the held-back down event so the keyboard view never sees a press for this touch. A
     * down event must be pending, because mLastDownME is recycled without a null check.
     */
    public void blockKeyPressHandling() {
        mLastKeyPressBlocked = true;
        mTimeGap.cancelEx();
        mLastDownME.recycle();
        mLastDownME = null; /* remove last event */
        mKeyboardView.clearLastKeys();
    }

    /**
     * Supplies popup captions; it must be set before any gesture ends, because getTioKeyCode reads
     * it unconditionally.
     */
    private TioGestureListDialog mGestureListDialog;

    public void setGestureListDialog(TioGestureListDialog gl) {
        mGestureListDialog = gl;
    }

    /**
     * Lets a caller consume a recognised gesture once: it returns true and resets the trend and
     * partial trend, so a second call returns false.
     */
    public boolean checkGestureAndClear() {
        boolean res = false;
        if (mLastTrend != TREND_UNDEFINED) {
            clearLastTrend();
            mLastPartialTrend = 0;
            res = true;
        }
        return res;
    }

    public boolean checkGesture() {
        return mLastTrend != TREND_UNDEFINED;
    }

    public int getLastTrend() {
        return mLastTrend;
    }

    /**
     * Direction of the latest movement measured from the moving anchor in mLastPoints, not from
     * the start point; 0 after lift or before any anchor exists.
     */
    public int getLastPartialTrend() {
        return mLastPartialTrend;
    }

    /**
     * Resets the gesture outcome. Clearing mLastGestureLongPressed here is what lets
     * processPossibleGesture run again, and zeroing mLastStartX makes getLastKeyboardZone report
     * the left half.
     */
    private void clearLastTrend() {
        mLastTrend = TREND_UNDEFINED;
        mPartialComplete = 0;
        mLastStartX = 0;
        mLastGestureLongPressed = false;
    }

    /**
     * Splits the keyboard into two inclusive halves by the gesture's start x. For a width of 1080
     * they are 0..540 and 541..1080; an x of 540 gives zone 0. Because mKeyboardW / 2 is integer
     * division, a width of 1081 also splits at 540/541. An x in neither range falls back to zone
     * 0.
     */
    private int getLastKeyboardZone() {
        final TioRange zoneList[] = {
                new TioRange(0, Math.round(mKeyboardW / 2)),
                new TioRange(Math.round(mKeyboardW / 2) + 1, mKeyboardW)
        };
        int currentZone = 0;
        for (int i = 0; i < zoneList.length; i++) {
            if (zoneList[i].in(mLastStartX)) {
                currentZone = i;
                break;
            }
        }
        return currentZone;
    }

    // Keycodes that keep repeating while a gesture is held
    private boolean isNeedToRepeat(int tioKeycode) {
        switch (tioKeycode) {
            case TioKeycodes.KEYCODE_TIO_COMMAND_DOWN:
            case TioKeycodes.KEYCODE_TIO_COMMAND_UP:
            case TioKeycodes.KEYCODE_RIGHT:
            case TioKeycodes.KEYCODE_LEFT:
            case TioKeycodes.KEYCODE_TAB:
            case TioKeycodes.KEYCODE_BACKSPACE_WORD:
            case TioKeycodes.KEYCODE_BACKSPACE:
            case TioKeycodes.KEYCODE_ENTER:
                return true;
        }
        return false;
    }

    /**
     * Applies only when the gesture ended in a long-press. Example: SHIFT becomes CAPS_LOCK, and a
     * right-half north-east hold (SELECT_START) becomes SELECT_ALL. KEYBOARD_SELECT maps to
     * itself, and unlisted codes pass through unchanged.
     */
    private int longpressedChangeTioKeyCodeIfNeeded(int tioKeycode) {
        if (mLastGestureLongPressed) {
            switch (tioKeycode) {
                case TioKeycodes.KEYCODE_KEYBOARD_SELECT:
                    tioKeycode = TioKeycodes.KEYCODE_KEYBOARD_SELECT;
                    break;
                case TioKeycodes.KEYCODE_SELECT_RIGHT:
                    tioKeycode = TioKeycodes.KEYCODE_TIO_COMMAND_END_LONGPRESS;
                    break;
                case TioKeycodes.KEYCODE_SELECT_LEFT:
                    tioKeycode = TioKeycodes.KEYCODE_TIO_COMMAND_HOME_LONGPRESS;
                    break;
                case TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_END:
                case TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_START:
                    tioKeycode = TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_ALL;
                    break;
                case TioKeycodes.KEYCODE_SHIFT:
                    tioKeycode = TioKeycodes.KEYCODE_CAPS_LOCK;
                    break;
            }
        }
        return tioKeycode;
    }

    // In gesture mode a press on the left half of these keys gives another keycode
    public int replaceKeycodeIfNeeded(int beforeReplace, Keyboard.Key key, int mCurrentKeyDownX) {
        int replacedKeyCode = beforeReplace;
        if (mKeyboardView.isGestureMode()) {
            switch (beforeReplace) {
                case TioKeycodes.KEYCODE_PREV_LONGPRESS:
                case TioKeycodes.KEYCODE_NEXT_LONGPRESS:
                    if (key.x + Math.round(key.width / 2) > mCurrentKeyDownX) {
                        replacedKeyCode = TioKeycodes.KEYCODE_FLICKS_LEFT_MENU;
                    }
                    break;
                default:
                    break;
            }
        }
        return replacedKeyCode;
    }

    /**
     * The caption is looked up by mLastTrend - 1 from the normal or the long-press list. When caps
     * lock is on, the SHIFT caption gets " off" appended, because the gesture would turn it off.
     */
    private String getLeftListCaption(int i, int tioKeycode) {
        String pRes;
        if (mLastGestureLongPressed) {
            pRes = mGestureListDialog.getLeftListLongpressedCaption(mLastTrend - 1);
        } else {
            pRes = mGestureListDialog.getLeftListCaption(mLastTrend - 1);
        }
        if ((tioKeycode == TioKeycodes.KEYCODE_SHIFT) && (mContext.mCapsLock)) {
            pRes += " off";
        }
        return pRes;
    }

    /**
     * Same choice between normal and long-press captions for the right half, indexed by i.
     */
    private String getRightListCaption(int i) {
        if (mLastGestureLongPressed) {
            return mGestureListDialog.getRightListLongpressedCaption(i);
        } else {
            return mGestureListDialog.getRightListCaption(i);
        }
    }

    /**
     * Maps the current trend and start zone to a keycode and shows a matching popup. mLastTrend
     * must not be TREND_UNDEFINED, because mLastTrend - 1 is used as an array index. A zone or
     * trend with no entry leaves KEYCODE_IGNORE_KEY.
     */
    public int getTioKeyCode() {
        String pRes;
        int res = TioKeycodes.KEYCODE_IGNORE_KEY;
        int drawRef;
        // The start x of the recognised gesture picks the half: zone 0 maps trends to editing
        // keys, zone 1 to cursor and selection keys.
        switch (getLastKeyboardZone()) {
            case 0:
                switch (mLastTrend) {
                    case TREND_WEST:
                        res = TioKeycodes.KEYCODE_BACKSPACE_WORD;
                        break;
                    case TREND_EAST:
                        res = TioKeycodes.KEYCODE_TAB;
                        break;
                    case TREND_SOUTH:
                        res = TioKeycodes.KEYCODE_ENTER;
                        break;
                    case TREND_NORTH:
                        res = TioKeycodes.KEYCODE_SHIFT;
                        break;
                    case TREND_SOUTH_WEST:
                        res = TioKeycodes.KEYCODE_CTRL_MENU;
                        break;
                    case TREND_NORTH_EAST:
                        res = TioKeycodes.KEYCODE_NUMLOCK;
                        break;
                    case TREND_SOUTH_EAST:
                        res = TioKeycodes.KEYCODE_TIO_COMMAND_TIO;
                        break;
                    case TREND_NORTH_WEST:
                        res = TioKeycodes.KEYCODE_SYMLOCK;
                        break;
                    default:
                        break;
                }
                // The caption is built from the keycode before the long-press remap below, so the
                // SHIFT check still sees SHIFT.
                pRes = getLeftListCaption(mLastTrend - 1, res);
                drawRef = TioGestureListDialog.GESTURE_LIST[mLastTrend - 1];
                showNotify(drawRef, pRes);
                break;
            case 1:
                // Caption and icon are read before the switch because the north-east case may
                // overwrite pRes with its own text.
                pRes = getRightListCaption(mLastTrend - 1);
                drawRef = TioGestureListDialog.GESTURE_LIST[mLastTrend - 1];
                switch (mLastTrend) {
                    case TREND_WEST:
                        res = TioKeycodes.KEYCODE_LEFT;
                        break;
                    case TREND_EAST:
                        res = TioKeycodes.KEYCODE_RIGHT;
                        break;
                    case TREND_SOUTH:
                        res = TioKeycodes.KEYCODE_TIO_COMMAND_DOWN;
                        break;
                    case TREND_NORTH:
                        res = TioKeycodes.KEYCODE_TIO_COMMAND_UP;
                        break;
                    case TREND_SOUTH_WEST:
                        res = TioKeycodes.KEYCODE_KEYBOARD_SELECT;
                        break;
                    case TREND_NORTH_EAST:
                        // On the right half, north-east toggles between selection start and end
                        // unless the gesture was long-pressed. In that case SELECT_START is mapped to SELECT_ALL
                        // below.
                        if (mLastGestureLongPressed) {
                            res = TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_START;
                        } else {
                            if (mContext.isSelectingMode()) {
                                res = TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_END;
                                pRes = "Select end";
                            } else {
                                res = TioKeycodes.KEYCODE_TIO_COMMAND_SELECT_START;
                                pRes = "Select start";
                            }
                        }
                        break;
                    case TREND_SOUTH_EAST:
                        res = TioKeycodes.KEYCODE_SELECT_RIGHT;
                        break;
                    case TREND_NORTH_WEST:
                        res = TioKeycodes.KEYCODE_SELECT_LEFT;
                        break;
                }
                // The popup is shown on every call, so each sent key, including each long-press
                // trigger, refreshes it.
                showNotify(drawRef, pRes);
                break;
        }
        // The long-press remap runs last, so both zones get it and the popup keeps the caption
        // chosen above.
        res = longpressedChangeTioKeyCodeIfNeeded(res);
        return res;
    }

    /**
     * Fills the popup row and computes its size and position. A negative drawRef hides the icon
     * but keeps its space (INVISIBLE). measure(0, 0) asks for the natural size with no limit. The
     * x offset centres the popup over the keyboard view. With showAsDropDown anchoring below the
     * view, the y offset of -height - keyboard height puts the popup's bottom edge at the
     * keyboard's top.
     */
    private void updateNotify(int drawRef, String pRes, PopupWindow notifyWin, Context context) {
        View v = notifyWin.getContentView();
        // fill all required fields
        TextView label = (TextView) v.findViewById(R.id.labelGestureItem);
        ImageView icon = (ImageView) v.findViewById(R.id.iconGestureItem);
        label.setText(pRes);
        if (drawRef < 0) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(drawRef);
        }
        // Calculations
        v.measure(0, 0);
        icon.measure(0, 0);
        mNotifyWidth = v.getMeasuredWidth() + icon.getMeasuredWidth();
        mNotifyHeight = v.getMeasuredHeight();
        mNotifyWinX = Math.round(mKeyboardView.getWidth() / 2) - Math.round(mNotifyWidth / 2);
        mNotifyWinY = -mNotifyHeight - mKeyboardView.getHeight();
        // Restarting the timer keeps the popup visible for a full NOTIFY_SHOW_TIME after the
        // latest update, not after the first one.
        mNotifyTimer.cancel();
        mNotifyTimer.start();
    }

    /**
     * Tick interval equals the duration, so only onFinish matters: the popup closes 1000 ms after
     * the last restart.
     */
    private CountDownTimer mNotifyTimer = new CountDownTimer(NOTIFY_SHOW_TIME, NOTIFY_SHOW_TIME) {
        @Override
        public void onFinish() {
            mNotifyWin.dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //nop
        }
    };
    private static final int NOTIFY_SHOW_TIME = 1000;
    /**
     * The input method service; besides being the Context, it supplies caps-lock state, selecting
     * mode and the long-press timeout.
     */
    private TioIMEService mContext;
    private int mNotifyWinX = 0;
    private int mNotifyWinY = 0;
    private int mNotifyWidth = 0;
    private int mNotifyHeight = 0;

    /**
     * The first call shows the popup at the computed offsets; while it is already showing, only
     * update runs, resizing it to the newly measured size.
     */
    void showNotify(int drawRef, String pRes) {
        updateNotify(drawRef, pRes, mNotifyWin, mContext);
        if (!mNotifyWin.isShowing()) {
            mNotifyWin.showAsDropDown(mKeyboardView, mNotifyWinX, mNotifyWinY);
        }
        mNotifyWin.update(mKeyboardView, mNotifyWidth, mNotifyHeight);
    }

    /**
     * The 10x10 size is only a placeholder that showNotify replaces. The window is not focusable,
     * so it does not take input from the keyboard, and clipping is off so it can extend past the
     * screen edges.
     */
    private PopupWindow createNotifyWindow(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.flicks_key_list_row, null, false);
        view.setBackgroundColor(Color.GRAY);
        PopupWindow w = new PopupWindow(
                view,
                10, 10, false);
        w.setClippingEnabled(false);
        return w;
    }

    private PopupWindow mNotifyWin;
    private TioAudioManager mAudioManager;

    /**
     * mContext must be assigned before onPreferencesChanged, which reads the sensitivity setting
     * through it.
     */
    public TioGestureDetector(TioIMEService context, TioAudioManager audioManager) {
        mNotifyWin = createNotifyWindow(context);
        mContext = context;
        mAudioManager = audioManager;
        onPreferencesChanged();
        Log.d("tio", "Android version detected " + Build.VERSION.SDK_INT);
    }

    private TioKeyboardView mKeyboardView;

    public void setKeyboardView(TioKeyboardView keyboard) {
        mKeyboardView = keyboard;
    }

    private class BaseGesturePoint {
        public float x;
        public float y;

        public BaseGesturePoint(float x_, float y_) {
            x = x_;
            y = y_;
        }
    }

    /**
     * Timestamped finger sample; isNewPoint is true for real touch samples and false for copies
     * that DetectionTimer re-records at the current time.
     */
    private class GestureHistoryPoint extends BaseGesturePoint {
        public long eventTime;
        public boolean isNewPoint = false;

        public GestureHistoryPoint(float x_, float y_, long eventTime_, boolean isNewPoint_) {
            super(x_, y_);
            eventTime = eventTime_;
            isNewPoint = isNewPoint_;
        }
    }

    /**
     * Start of one pointer's touch. Creating it starts a sampling timer, so onDestroy must be
     * called when the point is dropped, as dropPointsHistory does.
     */
    private class TioPoint extends BaseGesturePoint {
        public PointHistory history;

        public TioPoint(float x_, float y_, long eventTime_, long longpressInterval) {
            super(x_, y_);
            history = new PointHistory(longpressInterval, this);
            history.collectPoint(x_, y_, eventTime_, true);
        }

        public void onDestroy() {
            history.onDestroy();
        }
    }

    /**
     * Repeats without end, because onFinish restarts it, until cancelled. Each tick re-records the
     * last position with the current time, so a finger that stays still still produces samples for
     * isLongpress.
     */
    private class DetectionTimer extends CountDownTimer {
        PointHistory mTouchHistory;

        public DetectionTimer(long millisInFuture, long countDownInterval, PointHistory touchHistory) {
            super(millisInFuture, countDownInterval);
            mTouchHistory = touchHistory;
        }

        @Override
        public void onFinish() {
            start();
        }

        @Override
        public void onTick(long t) {
            GestureHistoryPoint lastPoint = mTouchHistory.getLastPoint();
            mTouchHistory.collectPoint(lastPoint.x, lastPoint.y, SystemClock.uptimeMillis(), false);
        }
    }

    /**
     * Ring buffer of the last HISTORY_LENGTH samples for one pointer, used to tell whether the
     * finger stayed roughly still for a whole long-press interval.
     */
    private class PointHistory {
        private TioGestureDetector mOwner = TioGestureDetector.this;

        public PointHistory(long longpressInterval, TioPoint touchTracker) {
            // The sampling step is a ninth of the long-press time: a 500 ms timeout gives 55 ms,
            // so about ten samples span one interval and the 20 slots cover about two.
            interval = longpressInterval / (Math.round(10.0F) - 1);
            this.longpressInterval = longpressInterval;
            pointHistory = new GestureHistoryPoint[HISTORY_LENGTH];
            nextFreePoint = 0;
            // Starting at the last slot, which is still null, makes the first collectPoint always
            // save, and it writes to slot 0.
            lastSavedPoint = HISTORY_LENGTH - 1;
            detectionTimer = new DetectionTimer(longpressInterval, interval, this);
            detectionTimer.start();
        }

        private final long interval;
        private final long longpressInterval;
        public final int HISTORY_LENGTH = 20;
        private GestureHistoryPoint[] pointHistory;
        private int nextFreePoint;
        private int lastSavedPoint;
        private boolean isLongpressDetected = false;
        private DetectionTimer detectionTimer;

        /**
         * Marks the slot as the newest sample and advances the write position with wrap-around, so
         * slot 19 is followed by slot 0 and the oldest sample is overwritten.
         */
        private int getNextPointId() {
            int foundedId = nextFreePoint;
            lastSavedPoint = nextFreePoint;
            nextFreePoint = (nextFreePoint + 1) % HISTORY_LENGTH;
            return foundedId;
        }

        /**
         * Reuses existing sample objects so steady sampling does not allocate.
         */
        private void replacePoint(int id, float x, float y, long time, boolean isNewPoint) {
            if (pointHistory[id] == null) {
                pointHistory[id] = new GestureHistoryPoint(x, y, time, isNewPoint);
            } else {
                pointHistory[id].x = x;
                pointHistory[id].y = y;
                pointHistory[id].eventTime = time;
                pointHistory[id].isNewPoint = isNewPoint;
            }
        }

        public GestureHistoryPoint getLastPoint() {
            return pointHistory[lastSavedPoint];
        }

        /**
         * Stores a sample only if no long-press has been found yet and at least interval has
         * passed since the newest one; denser touch samples are dropped. checkGesture here is the
         * detector's, so long-press testing starts only after a swipe direction has been
         * recognised (swipe, then hold).
         */
        public void collectPoint(float x, float y, long eventTime, boolean isNewPoint) {
            if (!isLongpressDetected &&
                    ((pointHistory[lastSavedPoint] == null) ||
                    ((eventTime - pointHistory[lastSavedPoint].eventTime) >= interval))) {
                replacePoint(getNextPointId(), x, y, eventTime, isNewPoint);
                // Gesture can be detected and break
                if (checkGesture()) {
                    isLongpress();
                }
            }
        }

        /**
         * Walks backward from the newest sample, skipping those younger than longpressInterval,
         * and compares with the first one that is old enough. If the finger moved less than the
         * direction-adjusted threshold since then (22.5 for a straight move at sensitivity 45), it
         * is a long-press. With no old enough sample before a null slot or a full wrap, the result
         * is false.
         */
        public boolean isLongpress() {
            int currentPoint;
            boolean res = false;
            currentPoint = (lastSavedPoint + HISTORY_LENGTH - 1) % HISTORY_LENGTH;
            while (currentPoint != lastSavedPoint && pointHistory[currentPoint] != null) {
                if ((pointHistory[lastSavedPoint].eventTime - pointHistory[currentPoint].eventTime) < longpressInterval) {
                    currentPoint = (currentPoint + HISTORY_LENGTH - 1) % HISTORY_LENGTH;
                    continue;
                }
                float xLengthMov = pointHistory[lastSavedPoint].x - pointHistory[currentPoint].x;
                float yLengthMov = pointHistory[lastSavedPoint].y - pointHistory[currentPoint].y;
                float sumMov = Utils.getMoveLength(xLengthMov, yLengthMov);
                double vectorTangents = getVectorTangents(yLengthMov, xLengthMov);
                float localMinMovementLength = getLocalMinMovementLength(vectorTangents);
                if (sumMov < localMinMovementLength) {
                    res = true;
                }
                break;
            }
            // A positive result also stops further sampling, because collectPoint checks
            // isLongpressDetected.
            isLongpressDetected = res;
            if (isLongpressDetected) {
                onLongpressDetect();
            }
            return res;
        }

        /**
         * Marking mLastGestureLongPressed freezes the trend in processPossibleGesture and stops
         * the key from being sent again on lift, since handleLongpress has already sent it.
         */
        public void onLongpressDetect() {
            detectionTimer.cancel();
            if (!mOwner.mLastLongGestureBlocked) {
                mOwner.mLastGestureLongPressed = true;
                mOwner.handleLongpress(getLastPoint().eventTime);
            }
        }

        public void onDestroy() {
            detectionTimer.cancel();
        }
    }

    private int mKeyboardW = 0;
    private int mKeyboardH = 0;
    /**
     * Trend of the current touch, replaced on every move past the threshold, so the last direction
     * before lift wins.
     */
    private int mLastTrend = 0;
    private int mLastPartialTrend = 0;
    private RepeatTimer mRepeatTimer = new RepeatTimer(REPEAT_INTERVAL, REPEAT_INTERVAL);
    /**
     * Private copy of the latest down event, held back until TimeGapTimer, the next down or the
     * lift decides whether it was a key press.
     */
    private MotionEvent mLastDownME;

    /**
     * Delays the held-back down by 150 ms. When it runs out and the move so far is under
     * PARTIAL_GESTURE_VALUE twelfths of the threshold, the down goes to the keyboard view as a
     * normal press. Otherwise it waits another period, because the move may still become a swipe.
     * isActive is true while the down has not been forwarded yet.
     */
    private class TimeGapTimer extends CountDownTimer {
        public TimeGapTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public boolean isActive = false;

        @Override
        public void onFinish() {
            if (mPartialComplete < PARTIAL_GESTURE_VALUE) {
                isActive = false;
                mKeyboardView.onModifiedTouchEvent(mLastDownME);
            } else {
                start();
            }
        }

        public void cancelEx() {
            isActive = false;
            this.cancel();
        }

        public void startEx() {
            isActive = true;
            this.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //nop
        }
    }

    /**
     * Sends the held keycode again on each 50 ms cycle and restarts itself in onFinish, so
     * repeating runs until an up or pointer-up cancels it.
     */
    private class RepeatTimer extends CountDownTimer {

        public RepeatTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            start();
        }

        private long eventTime;
        private int keycode;
        private boolean throttleFlag = false;

        public void exStart(long eventTime_, int keycode_) {
            eventTime = eventTime_;
            keycode = keycode_;
            throttleFlag = false;
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // delete repeats at half the rate of other keys
            if (-5 == keycode) {
                throttleFlag = !throttleFlag;
                if (throttleFlag) {
                    mKeyboardView.sendKeyCodeDirectly(eventTime, keycode);
                }
            } else {
                mKeyboardView.sendKeyCodeDirectly(eventTime, keycode);
            }
        }
    }

    private static final int REPEAT_INTERVAL = 50; // ms
    private TimeGapTimer mTimeGap = new TimeGapTimer(TIME_GAP_FOR_FIRST_GESTURE_DETECTION,
            TIME_GAP_FOR_FIRST_GESTURE_DETECTION);
    private static final int TIME_GAP_FOR_FIRST_GESTURE_DETECTION = 150; // ms
    /**
     * Set by onSimpleKeyLongpress so that the next down does not replay the pending down and up,
     * which the key's own long-press has already handled.
     */
    private boolean mDoNotHandleKeyUp = false;
    /**
     * True once this touch produced a recognised trend, so callers can tell a swipe from a tap
     * after lift.
     */
    private boolean mLastSessionIsMovement = false;

    /**
     * mPartialComplete measures swipe progress in twelfths of the threshold, from 0 to 12.
     */
    private static final int COMPLETE_GESTURE_VALUE = 12;
    /**
     * From API 11 this is 12 / 12 * 5 = 5, so a finger that has covered 5/12 of the threshold
     * keeps delaying the key press. Below API 11 it is 12, so only a completed swipe delays it.
     */
    private static final int PARTIAL_GESTURE_VALUE = Build.VERSION.SDK_INT < 11 ?
            COMPLETE_GESTURE_VALUE : COMPLETE_GESTURE_VALUE / 12 * 5;
    private int mPartialComplete = 0;

    public void onPreferencesChanged() {
        mAvgMinMovementLength = TioIMESettings.getGestureSensitivity(mContext);
    }

    /**
     * Ranges of |dy| / |dx|: below about tan 22.5 degrees is horizontal, above about tan 67.5
     * degrees is vertical, and in between is diagonal. A vertical move with dx = 0 gives infinity,
     * which HIGH_DEGREES includes.
     */
    private static final TioRange LOW_DEGREES = new TioRange(-0.01, 0.414); // tg0-22.5
    private static final TioRange MIDDLE_DEGREES = new TioRange(0.41401, 2.414); // tg22.5-67.5
    private static final TioRange HIGH_DEGREES = new TioRange(2.41401, Double.POSITIVE_INFINITY); // tg67.5-90

    /**
     * Closed interval, inclusive at both ends; also used with integer pixel bounds for the
     * keyboard halves.
     */
    private static class TioRange {
        public double min;
        public double max;

        public TioRange(double min_, double max_) {
            min = min_;
            max = max_;
        }

        boolean in(double value) {
            boolean res = false;
            if ((value >= min) && (value <= max)) {
                res = true;
            }
            return res;
        }
    }

    /**
     * Set once a swipe has been held into a long-press; it blocks trend updates and the key sent
     * on lift until clearLastTrend.
     */
    private boolean mLastGestureLongPressed = false;
    private boolean mLastGestureBlocked = false; //for TIO
    private boolean mLastLongGestureBlocked = false; //for TIO
    private boolean mLastKeyPressBlocked = false; //for TIO
    /**
     * X of the start point of the recognised swipe, used to pick the keyboard half.
     */
    private int mLastStartX = 0;
    /**
     * Touches within 2 pixels of the right or bottom edge, or at or below 0, count as leaving the
     * keyboard.
     */
    private static final int EDGE_PRECISION_OFFSET = 2; /*Hard coding*/
    /**
     * Per-pointer state for pointer indexes 0 and 1: where the touch began and a moving anchor for
     * the partial trend.
     */
    private TioPoint[] mStartPoints = new TioPoint[MAX_EVENTS];
    private Point[] mLastPoints = new Point[MAX_EVENTS];
    private static final int MAX_EVENTS = 2;

    private void replaceStartPoint(TioPoint startPoint, int pointerIndex) {
        if (pointerIndex <= (MAX_EVENTS - 1)) {
            dropPointsHistory(pointerIndex); // stops the replaced point's detection timer
            mStartPoints[pointerIndex] = startPoint;
        }
    }

    private TioPoint getStartPoint(int pointerIndex) {
        return pointerIndex > (MAX_EVENTS - 1) ? null : mStartPoints[pointerIndex];
    }

    /**
     * The anchor moves only after the finger travels more than half the sensitivity from it (over
     * 22.5 at 45), so the partial trend reflects a real stretch of movement rather than jitter.
     */
    private void replaceLastPoint(int x, int y, int pointerIndex) {
        if (pointerIndex <= (MAX_EVENTS - 1)) {
            if (mLastPoints[pointerIndex] == null) {
                mLastPoints[pointerIndex] = new Point(x, y);
            } else {
                int xMov = mLastPoints[pointerIndex].x - x;
                int yMov = mLastPoints[pointerIndex].y - y;
                if ((mAvgMinMovementLength / 2) < Utils.getMoveLength(xMov, yMov)) {
                    mLastPoints[pointerIndex].x = x;
                    mLastPoints[pointerIndex].y = y;
                }
            }
        }
    }

    private Point getLastPoint(int pointerIndex) {
        return pointerIndex > (MAX_EVENTS - 1) ? null : mLastPoints[pointerIndex];
    }

    private void clearPointersHistory() {
        for (int i = 0; i < MAX_EVENTS; i++) {
            dropPointsHistory(i);
        }
    }

    private void dropPointsHistory(int pointerIndex) {
        if ((pointerIndex <= (MAX_EVENTS - 1)) && (mStartPoints[pointerIndex] != null)) {
            mStartPoints[pointerIndex].onDestroy();
            mStartPoints[pointerIndex] = null;
            mLastPoints[pointerIndex] = null;
        }
    }

    /**
     * Default sensitivity: an eighth of the shorter screen side, using integer division, so
     * 1080x2340 gives 135.
     */
    public static int getDefaultMinMovementLength(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int keyMinWidth = Math.min(dm.widthPixels, dm.heightPixels);
        return Math.round(keyMinWidth / 8);
    }

    public void setKeyboardDimensions(int w, int h) {
        mKeyboardW = w;
        mKeyboardH = h;
    }

    public boolean lastSessionIsMovement() {
        return mLastSessionIsMovement;
    }

    /**
     * A plain key's own long-press takes over: further swipe detection stops, and the pending down
     * will not be replayed as a tap.
     */
    public void onSimpleKeyLongpress() {
        blockGestureProcessing();
        mDoNotHandleKeyUp = true;
    }

    public void collectTouchEvent(MotionEvent me) {
        int action = me.getAction();
        // Bits 8 to 15 of the action hold the pointer index (the platform's pointer-index mask and
        // shift), so pointers 2 and above are ignored.
        int pointerIndex = (action & 0xFF00) >> 8;
        if (pointerIndex > (MAX_EVENTS - 1)) {
            return; /*we support only 2 pointers*/
        }
        // A second pointer is handled only while no trend is recognised and nothing is blocked;
        // pointer 0 is always handled.
        if (((mLastTrend == TREND_UNDEFINED) && (!mLastGestureBlocked) && (!mLastKeyPressBlocked)) ||
                (pointerIndex <= 0)) {
            final float currX = me.getX(pointerIndex);
            final float currY = me.getY(pointerIndex);

            boolean outOfEdge = (currX <= 0)
                    || (currX >= (mKeyboardW - EDGE_PRECISION_OFFSET))
                    || (currY <= 0)
                    || (currY >= (mKeyboardH - EDGE_PRECISION_OFFSET));
            // Existing touches feed the long-press sampler first. A touch with no start point that
            // begins on an edge is dropped entirely.
            if ((pointerIndex < MAX_EVENTS) && (mStartPoints[pointerIndex] != null)) {
                mStartPoints[pointerIndex].history.collectPoint(currX,
                        currY, me.getEventTime(), true);
            } else if (outOfEdge) {
                return;
            }
            int realAction = action & MotionEvent.ACTION_MASK;
            // Crossing the edge is treated as lifting the finger, so a swipe that runs off the
            // keyboard still completes there.
            if (outOfEdge) {
                realAction = MotionEvent.ACTION_UP;
            }
            switch (realAction) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    mLastSessionIsMovement = false;
                    // A new down while an earlier down is still pending first replays the earlier
                    // one as a full down and up, so that tap is not lost.
                    if (mLastDownME != null) { // send last event!!! TIO hard coded
                        mTimeGap.cancelEx();
                        if (!mDoNotHandleKeyUp) {
                            mKeyboardView.onModifiedTouchEvent(mLastDownME);
                            mLastDownME.setAction(MotionEvent.ACTION_UP);
                            mKeyboardView.onModifiedTouchEvent(mLastDownME);
                        }
                        mLastDownME.recycle(); //clear old
                    }
                    // A new single-pointer down at this pointer's coordinates is built for the
                    // keyboard view; it waits for the timer or the lift.
                    mLastDownME = MotionEvent.obtain(me.getEventTime(), me.getEventTime(), MotionEvent.ACTION_DOWN, currX, currY, me.getMetaState());
                    mTimeGap.startEx();
                    mLastGestureBlocked = false;
                    mLastLongGestureBlocked = false;
                    mLastKeyPressBlocked = false;
                    mDoNotHandleKeyUp = false;
                    // Replacing the start point stops the old sampler and starts a new one with
                    // the service's long-press timeout.
                    replaceStartPoint(new TioPoint(currX, currY, me.getEventTime(),
                            mContext.getLongpressTimeout()), pointerIndex);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mLastGestureBlocked = false;
                    mLastLongGestureBlocked = false;
                    mRepeatTimer.cancel();
                    // For a swipe, the mapped key is sent on lift unless a long-press already sent
                    // it; state is then reset and the pending timer cancelled.
                    if (mLastTrend != TREND_UNDEFINED) {
                        mLastSessionIsMovement = true;
                        if (!mLastGestureLongPressed) {
                            sendLastKeyEvent(me.getEventTime());
                        }
                        clearLastTrend();
                        mKeyboardView.clearLastKeys();
                        mTimeGap.cancelEx();
                    } else if ((mLastDownME != null) && !mLastKeyPressBlocked) {
                        if (mTimeGap.isActive) {
                            mTimeGap.cancelEx();
                            mKeyboardView.onModifiedTouchEvent(mLastDownME);
                        }
                        mLastDownME.setAction(MotionEvent.ACTION_UP);
                        mKeyboardView.onModifiedTouchEvent(mLastDownME);
                        mLastDownME.recycle();
                        mLastDownME = null;
                    }
                    mLastPartialTrend = 0;
                    dropPointsHistory(pointerIndex);
                    // No finger is left, so a second pointer whose lift was skipped is dropped too.
                    if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        clearPointersHistory();
                    }
                    mLastKeyPressBlocked = false;
                    break;
                default:
                    // Any other action, such as a move, is treated as possible swipe progress.
                    processPossibleGesture(getStartPoint(pointerIndex), new BaseGesturePoint(currX, currY),
                            pointerIndex, me);
                    // Once a swipe is recognised, the held-back down is discarded so the keyboard
                    // view does not also press the key under the finger.
                    if (mLastTrend != TREND_UNDEFINED) {
                        if (mLastDownME != null) {
                            mTimeGap.cancelEx();
                            mLastDownME.recycle();
                            mLastDownME = null;  //remove last event
                        }
                    }
                    break;
            }
        }
    }

    /**
     * getTioKeyCode also shows the popup, so every sent gesture key gets visual feedback.
     */
    public void sendLastKeyEvent(long eventTime) {
        mKeyboardView.sendKeyCodeDirectly(eventTime, getTioKeyCode());
    }

    /**
     * The key is sent once at the long-press time; keys that repeat also start RepeatTimer, which
     * runs until the lift cancels it.
     */
    public void handleLongpress(long eventTime) {
        int tioKeycode = getTioKeyCode();
        if (isNeedToRepeat(tioKeycode)) {
            mKeyboardView.sendKeyCodeDirectly(eventTime, tioKeycode);
            mRepeatTimer.exStart(eventTime, tioKeycode);
        } else {
            mKeyboardView.sendKeyCodeDirectly(eventTime, tioKeycode);
        }
    }

    /**
     * Diagonal moves need 3/4 of the base length and straight ones half. Example: 40 gives 30
     * diagonally and 20 straight.
     */
    public static float preciseMinGestureLength(float originalMinGestureLength, boolean isDiagonal) {
        float newMinGestureLength;
        if (isDiagonal) {
            newMinGestureLength = 3 * originalMinGestureLength / 4;
        } else {
            newMinGestureLength = originalMinGestureLength / 2;
        }
        return newMinGestureLength;
    }

    /**
     * Absolute slope of the move. dx = 0 gives infinity through float division, and dx = dy = 0
     * gives NaN, which matches no range.
     */
    private double getVectorTangents(final float yLengthMov, final float xLengthMov) {
        return Math.abs(yLengthMov) / Math.abs(xLengthMov);
    }

    /**
     * At sensitivity 45 a straight move needs 22.5 and a diagonal one 33.75. A NaN tangent fits
     * neither outer range, so it takes the diagonal value.
     */
    private float getLocalMinMovementLength(double vectorTangents) {
        float localMinMovementLength = mAvgMinMovementLength;
        if (LOW_DEGREES.in(vectorTangents) || HIGH_DEGREES.in(vectorTangents)) {
            localMinMovementLength = preciseMinGestureLength(localMinMovementLength, false);
        } else {
            localMinMovementLength = preciseMinGestureLength(localMinMovementLength, true);
        }
        return localMinMovementLength;
    }

    /**
     * Screen y grows downward, so negative dy means north. The signs of dx and dy pick the
     * quadrant and the tangent picks straight or diagonal. Example: dx = -30, dy = -10 gives
     * 0.333, which is LOW, so WEST; dx = 20, dy = 30 gives 1.5, which is MIDDLE, so SOUTH_EAST. dx
     * = 0 takes the east branch but lands in HIGH, so NORTH or SOUTH.
     */
    protected int calcTrend(double vectorTangents, final float xLengthMov, final float yLengthMov) {
        int trend = TREND_UNDEFINED;

        if (xLengthMov < 0) {
            if (yLengthMov < 0) {
                if (LOW_DEGREES.in(vectorTangents)) {
                    trend = TREND_WEST;
                }
                if (MIDDLE_DEGREES.in(vectorTangents)) {
                    trend = TREND_NORTH_WEST;
                }
                if (HIGH_DEGREES.in(vectorTangents)) {
                    trend = TREND_NORTH;
                }
            } else {
                if (LOW_DEGREES.in(vectorTangents)) {
                    trend = TREND_WEST;
                }
                if (MIDDLE_DEGREES.in(vectorTangents)) {
                    trend = TREND_SOUTH_WEST;
                }
                if (HIGH_DEGREES.in(vectorTangents)) {
                    trend = TREND_SOUTH;
                }
            }
        } else {
            if (yLengthMov < 0) {
                if (LOW_DEGREES.in(vectorTangents)) {
                    trend = TREND_EAST;
                }
                if (MIDDLE_DEGREES.in(vectorTangents)) {
                    trend = TREND_NORTH_EAST;
                }
                if (HIGH_DEGREES.in(vectorTangents)) {
                    trend = TREND_NORTH;
                }
            } else {
                if (LOW_DEGREES.in(vectorTangents)) {
                    trend = TREND_EAST;
                }
                if (MIDDLE_DEGREES.in(vectorTangents)) {
                    trend = TREND_SOUTH_EAST;
                }
                if (HIGH_DEGREES.in(vectorTangents)) {
                    trend = TREND_SOUTH;
                }
            }
        }
        return trend;
    }

    /**
     * Measures the vector from the start point, not from the previous sample, so a swipe is judged
     * on its total displacement.
     */
    protected void processPossibleGesture(TioPoint startPoint, BaseGesturePoint endPoint,
            int pointerIndex, MotionEvent me) {
        if (startPoint == null) {
            return;
        }
        // After a long-press the trend stays fixed until lift, so drifting while holding does not
        // change the repeated key.
        if (mLastGestureLongPressed) {
            return; /*device marked as busy*/
        }
        if (mLastGestureBlocked) {
            return;
        }

        float xLengthMov = endPoint.x - startPoint.x;
        float yLengthMov = endPoint.y - startPoint.y;
        float sumMov = Utils.getMoveLength(xLengthMov, yLengthMov);
        double vectorTangents = getVectorTangents(yLengthMov, xLengthMov);
        float localMinMovementLength = getLocalMinMovementLength(vectorTangents);

        // Below the threshold only progress is recorded. Example: a threshold of 22.5 and a move
        // of 15 give round(15 / 22.5 * 12) = 8, which meets PARTIAL_GESTURE_VALUE (5) from API 11.
        if (sumMov < localMinMovementLength) {
            mPartialComplete = Math.round(sumMov / localMinMovementLength * COMPLETE_GESTURE_VALUE);
        } else {
            mPartialComplete = COMPLETE_GESTURE_VALUE;
            int trend = calcTrend(vectorTangents, xLengthMov, yLengthMov);
            if (trend != TREND_UNDEFINED) {
                mLastSessionIsMovement = true;
                // The sound plays only for the first trend of a touch, not each time the direction
                // changes.
                if (mLastTrend == TREND_UNDEFINED) { //play FX
                    mAudioManager.playGestureSound(trend);
                }
                mLastTrend = trend;
                // The partial trend needs an anchor from an earlier recognised move, so the first
                // recognition leaves it unchanged and only creates the anchor.
                Point lastPoint = getLastPoint(pointerIndex);
                if (lastPoint != null) {
                    float xLastMov = endPoint.x - lastPoint.x;
                    float yLastMov = endPoint.y - lastPoint.y;
                    mLastPartialTrend = calcTrend(getVectorTangents(yLastMov, xLastMov),
                            xLastMov, yLastMov);
                }
                replaceLastPoint((int) endPoint.x, (int) endPoint.y, pointerIndex);
                mLastStartX = Math.round(startPoint.x);
                // The keys the view marked under the finger are cleared, so the swipe does not
                // also count as a press.
                mKeyboardView.clearLastKeys();
            }
        }
    }
}
