package com.evvivel.inputmethod.tio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.Arrays;

/**
 * Keeps recent touch points of a swipe and draws them as segments that fade with age.
 */
public class TioSquiggleVisualTracer
{
  // point queue is implemented as a simple cyclic buffer with 2^k size.
  private static final int   MAX_HISTORY_LENGTH   = 128;

  // maximum value for the cyclic point index
  private static final int   MAX_POINT_INDEX      = MAX_HISTORY_LENGTH - 1;

  // if total length of segments squared becomes higher than this
  // value, some points should be removed from the beginning of the queue
  private static final int   MAX_SQR_LINE_LENGTH  = 9000000;

  // number of steps until alpha transparency value reaches zero
  private static final int   ALPHA_STEPS_NUMBER   = 255;

  // radius of circles displays around point locations
  private static final int   POINT_RADIUS         = 4;

  // thickness value of line segments in pixels
  private static final int   LINE_THICKNESS       = 4;

  public static final int    ALPHA_START_VALUE    = 255;

  /**
   * With both values 255 this is 1, so alpha drops by one per mTimeStepSize ms.
   */
  private static final int   ALPHA_STEP_SIZE      = ALPHA_START_VALUE / ALPHA_STEPS_NUMBER;

  /**
   * This constant is not used.
   */
  private static final int   TRACE_RECALC_PERIOD  = MAX_HISTORY_LENGTH;

  private static final String TAG = "Tracer";

  // private class used as generic struct for point queue
  private class TrackPoint extends Point
  {
    public long mEventTime;

    public TrackPoint(int X, int Y, long EventTime)
    {
      super(X, Y);
      mEventTime = EventTime;
    }
  }

  // color value for line segments
  private int         mTraceLineColor;

  // color value for circles used for markign the points in the center of the
  // circle
  private int         mTraceDotsColor;

  // the total length of all segments in the queue, measured in square of
  // sum of squares of coordinates in pixels
  private int         mSqrMovLength;

  // index of head element in cyclic point queue
  // it points to the last point in the queue
  private int         mPointLatest;

  // index of th tail element of cyclic point queue
  // it points to the first point in the queue
  private int         mPointOldest;

  // time interval between alpha trancparency change for segments
  private long        mTimeStepSize;

  private boolean     mDrawPoints;

  // cyclic buffer of trace points
  private TrackPoint[] mPointList;

  // used to determine whether specific point is valid
  private boolean[]   mIsPointValid;

  // temporary variable for painting line trace and dots
  private Paint       mPaint;

  private Bitmap      mBitmap;

  // parent context
  TioIMEService       mContext;

  public TioSquiggleVisualTracer(TioIMEService parentContext)
  {
    mContext = parentContext;

    // Loads colors, dot flag and step time; call it again after the settings change.
    onConfigurationChanged();

    mPaint = new Paint();
    mPaint.setStrokeWidth(LINE_THICKNESS);

    mPointList = new TrackPoint[MAX_HISTORY_LENGTH];
    mIsPointValid = new boolean[MAX_HISTORY_LENGTH];
    for (int i = 0; i <= MAX_POINT_INDEX; i++) {
      mPointList[i] = new TrackPoint(0, 0, 0);
    }
    clearPoints();
  }

  public void onConfigurationChanged() {
    mTimeStepSize = TioIMESettings.getSquiggleTraceFadingTime(mContext);
    mTraceLineColor = TioIMESettings.getSquiggleTraceColor(mContext);
    mTraceDotsColor = TioIMESettings.getSquiggleDotsColor(mContext);
    mDrawPoints = TioIMESettings.getSquiggleTraceShowDots(mContext);
  }

  public void setTimeStepSize(int timeStepSize)
  {
    mTimeStepSize = timeStepSize;
  }

  private int getNextId(int id)
  {
    // Example: (127 + 1) & 127 = 0, so the index wraps to the buffer start.
    return (id + 1) & MAX_POINT_INDEX;
  }

  // recalculate total length of all segments measured as sum of squares
  // of line length
  private void fullRecalcTotalLength()
  {
    mSqrMovLength = 0;
    // if the queue is empty then we do not recalculate anything, mSqrMovLength
    // is equal to zero.
    if ((mPointLatest != mPointOldest) && mIsPointValid[mPointOldest]) {
      // we only do MAX_HISTORY_LENGTH steps in order to do not get caught in
      // an infinite loop in case of unexpected problems.
      int head = mPointOldest;
      int tail = getNextId(mPointOldest);
      do {
        // Sums the squared length of each segment, walking from the oldest point until the next
        // point is invalid or the buffer wraps.
        mSqrMovLength += Utils.getSqrMoveLength(mPointList[head].x - mPointList[tail].x, mPointList[head].y
          - mPointList[tail].y);
        head = getNextId(head);
        tail = getNextId(tail);
      } while ((head != mPointOldest) && mIsPointValid[tail]);
    }
  }

  // remove the first point in the point queue (which represents the beginning
  // of the trace)
  private void removeOldestPoint()
  {
    // With one point left there is nothing to drop, so only the total is reset.
    if (mPointOldest == mPointLatest) {
      // a single point has no segments, so the path length is zero
      mSqrMovLength = 0;
    } else {
      int t = mPointOldest;
      mPointOldest = getNextId(mPointOldest);

      // Subtracts the squared length of the dropped first segment, so the running total stays
      // incremental.
      mSqrMovLength -= Utils.getSqrMoveLength(mPointList[t].x - mPointList[mPointOldest].x, mPointList[t].y
        - mPointList[mPointOldest].y);
      mIsPointValid[t] = false;
    }
  }

  // add point into list, recalculate total length and if it is needed
  // remove the first elements
  public void addPoint(MotionEvent e, Bitmap bitmap, Canvas canvas, boolean isNewTrace, TioKeyboardView view)
  {
    if (isNewTrace) {
      clearPoints();
    }

    int x = (int) e.getX();
    int y = (int) e.getY();
    long currentTime = System.currentTimeMillis();

    // Remembered so the new segment's length can be added once the new point is stored.
    int prevTmp = mPointLatest;
    mPointLatest = getNextId(mPointLatest);

    // A valid slot here means the buffer wrapped onto the oldest point, so the tail advances past
    // it and the dropped first segment leaves the total.
    if (mIsPointValid[mPointLatest]) {
      // this point is valid that it means queue is full, and unhandled
      // point should be removed in order to handle new point
      mPointOldest = getNextId(mPointLatest);
      mSqrMovLength -= Utils.getSqrMoveLength(mPointList[mPointLatest].x - mPointList[mPointOldest].x, mPointList[mPointLatest].y
        - mPointList[mPointOldest].y);
      mIsPointValid[mPointLatest] = false;
    }

    mPointList[mPointLatest].x = x;
    mPointList[mPointLatest].y = y;
    mPointList[mPointLatest].mEventTime = currentTime;
    mIsPointValid[mPointLatest] = true;

    if (mIsPointValid[prevTmp]) {
      mSqrMovLength += Utils.getSqrMoveLength(mPointList[prevTmp].x - mPointList[mPointLatest].x, mPointList[prevTmp].y
        - mPointList[mPointLatest].y);
    }

    if (mIsPointValid[mPointOldest]) {
      // Drops old points while the total is too long or the oldest point has outlived 255 fade
      // steps; mTimeStepSize must not be zero or the division throws.
      while (mSqrMovLength > MAX_SQR_LINE_LENGTH
        || ((currentTime - mPointList[mPointOldest].mEventTime) / mTimeStepSize) > ALPHA_STEPS_NUMBER) {
        removeOldestPoint();
      }
    }
  }

  // returns whether the newest drawn segment is still visible
  private boolean drawPoints(final Canvas canvas)
  {
    boolean needInvalidate = false;
    if (canvas == null) {
      // nothing to draw on
    } else {
      if ((mPointLatest == mPointOldest) || !mIsPointValid[mPointOldest]) {
        // there are no points, nothing to draw
      } else {
        int alpha = 0;
        int first = mPointOldest;
        do {
          int next = getNextId(first);
          TrackPoint p1 = mPointList[first];
          TrackPoint p2 = mPointList[next];
          // A segment is drawn only when both its end points are valid.
          if (!mIsPointValid[first] || !mIsPointValid[next]) {
            // segment without both end points is skipped
          } else {

            long currentTime = System.currentTimeMillis();
            long deltaTime = currentTime - p1.mEventTime;
            // Example: with a 20 ms step, a point 1000 ms old gives 50, so alpha is 205.
            int alphaData = (int) (deltaTime / mTimeStepSize) * ALPHA_STEP_SIZE;

            if (alphaData < ALPHA_START_VALUE) {
              alpha = ALPHA_START_VALUE - alphaData;
            } else {
              alpha = 0;
            }

            mPaint.setColor(mTraceLineColor);
            mPaint.setAlpha(alpha);
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, mPaint);

            if (mDrawPoints) {
              mPaint.setColor(mTraceDotsColor);
              mPaint.setAlpha(alpha);
              canvas.drawCircle(p1.x, p1.y, POINT_RADIUS, mPaint);
            }
          }
          first = getNextId(first);
        } while ((getNextId(first) != mPointOldest) && mIsPointValid[first]);
        // alpha ends as the value for the last drawn segment; nonzero means some of the trace is
        // still visible and another redraw is needed.
        needInvalidate = alpha != 0;
      }
    }
    return needInvalidate;
  }

  public boolean showTrace(Bitmap bitmap, Canvas canvas)
  {
    boolean ret;
    // A different bitmap means earlier coordinates no longer apply, so the points are dropped
    // without drawing.
    if (bitmap == mBitmap) {
      ret = drawPoints(canvas);
    } else {
      // bitmap is changed! mark current data as invalid
      mBitmap = bitmap;
      clearPoints();
      ret = false;
    }
    return ret;
  }

  private void clearPoints()
  {
    // only the validity flags are reset, the point objects are reused
    Arrays.fill(mIsPointValid, false);
    // Latest is set to the slot before 0, so the first added point lands in slot 0.
    mPointLatest = MAX_POINT_INDEX;
    mPointOldest = 0;
    mSqrMovLength = 0;
  }
}
