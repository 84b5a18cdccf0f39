/*
 * Builds a slider preference for gesture sensitivity whose dialog can show a live diagram on a
 * SurfaceView. onBindDialogView loads the saved value into the slider and label, decides whether
 * the diagram is shown, and registers for surface callbacks. Surface creation, surface size
 * changes and slider moves all lead to redrawDiagram. The diagram draws the shortest gesture in
 * three directions twice: once with a finger-width allowance added to the sensitivity and once
 * without. Both drawings depend on mMin and mProgress from the parent preference, and
 * redrawDiagram reads mDrawView, so it relies on onBindDialogView having run first.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class TioGesturePreference extends SeekBarPreference implements
        SurfaceHolder.Callback {

    private final int                       INDENT_Y                        = 70;
    private final int                       INDENT_X                        = 60;
    private final int                       LEGEND_INDENT_X                 = 5;
    private final int                       LEGEND_HEIGHT                   = 20;
    private final int                       LINE_WIDTH                      = 10;
    /**
     * Screens shorter than this many pixels get neither the diagram nor its legend.
     */
    private final int                       MIN_SCREEN_HEIGHT_FOR_PREVIEW_SHOW   = 700;

    private int                             mFingerWidth;
    private Context                         mContext;
    private SurfaceView                     mDrawView;
    private TextView                        mSens;

    public TioGesturePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.flicks_prefs_dialog);
        mContext = context;

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // densityDpi / 4 is integer division before rounding, so 320 dpi gives 80 pixels; the
        // green sample adds this to the sensitivity.
        mFingerWidth = Math.round(dm.densityDpi / 4); // ~finger width
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        redrawDiagram();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        redrawDiagram();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void drawGesturesSample(Paint p, Canvas c, int startX, int startY,
            int lineRadius, int sensitivity) {
        // Scaling by 0.70710677 (1/√2) splits the diagonal length into equal x and y offsets, so
        // the 45° stroke is as long as the length itself.
        float diagWH = TioGestureDetector.preciseMinGestureLength(
                sensitivity, true) * 0.70710677F;
        c.drawLine(startX, startY,
                startX + TioGestureDetector.preciseMinGestureLength(sensitivity, false),
                startY, p);
        c.drawLine(startX, startY, startX + diagWH, startY - diagWH, p);
        c
                .drawLine(
                        startX,
                        startY,
                        startX,
                        startY - TioGestureDetector.preciseMinGestureLength(
                                sensitivity, false), p);
        // Circles of lineRadius mark the start and the end of each of the three strokes.
        c.drawCircle(startX, startY, lineRadius, p);
        c.drawCircle(startX + TioGestureDetector.preciseMinGestureLength(sensitivity, false),
                startY, lineRadius, p);
        c.drawCircle(startX + diagWH, startY - diagWH, lineRadius, p);
        c.drawCircle(startX, startY - TioGestureDetector.preciseMinGestureLength(sensitivity, false),
                lineRadius, p);

    }

    private void drawGestureLegend(Paint p, Canvas c, int startX, int startY,
            String text) {
        // The key is a 40-pixel line in the caller's paint; the text gets its own black 16-pixel
        // paint, so the stroke width and colour set for the sample do not apply to it.
        c.drawLine(startX, startY, startX + 40, startY, p);
        Paint pp = new Paint();
        pp.setTextSize(16);
        pp.setColor(Color.BLACK);
        c.drawText(text, startX + 50, startY + 8, pp);
    }

    private void redrawDiagram() {

        SurfaceHolder sh = mDrawView.getHolder();
        // lockCanvas can return null while the surface is not ready, and then nothing is drawn; a
        // later surface callback redraws.
        Canvas c = sh.lockCanvas();
        if (c != null) {
            Paint p = new Paint();

            int startX = 80;
            int startY = mDrawView.getHeight() - 1 - INDENT_Y;
            // clean canvas
            p.setColor(Color.WHITE);
            c.drawRect(0, 0, mDrawView.getWidth() - 1,
                    mDrawView.getHeight() - 1, p);

            // draw key background
            p.setColor(Color.BLUE);
            // With these constants the rectangle spans x from 50 to width minus 51, and its bottom
            // lies 10 pixels below startY, so the start point at x 80 sits inside it.
            c.drawRect(INDENT_X - LINE_WIDTH, LINE_WIDTH, mDrawView
                    .getWidth()
                    - 1
                    - INDENT_X + LINE_WIDTH, mDrawView.getHeight() - 1
                    - INDENT_Y + LINE_WIDTH, p);

            // draw simulated gesture with measurement imprecision
            p.setStrokeWidth(LINE_WIDTH);
            p.setColor(Color.GREEN);
            // For example, mMin 10, mProgress 20 and a finger width of 80 give 110 here against 30
            // for the red sample.
            drawGesturesSample(p, c, startX, startY, 5 /* MEASUREMENT_ERROR_PIXELS */,
                    mMin + mProgress + mFingerWidth);
            drawGestureLegend(p, c, LEGEND_INDENT_X, mDrawView.getHeight()
                    - LEGEND_HEIGHT, "With measurement imprecision");

            // draw simulated gesture as it goes from finger
            p.setStrokeWidth(3);
            // Red is drawn after green with a thinner stroke, so it stays visible on top.
            p.setColor(Color.RED);
            drawGesturesSample(p, c, startX, startY, 1, mMin + mProgress);
            drawGestureLegend(p, c, LEGEND_INDENT_X, mDrawView.getHeight()
                    - LEGEND_HEIGHT * 2, "Actual motion");
            sh.unlockCanvasAndPost(c);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The slider holds the offset from mMin: a saved sensitivity of 30 with mMin 10 gives
        // progress 20 and a label of 30.
        mProgress = TioIMESettings.getGestureSensitivity(mContext) - mMin;
        mDrawView = (SurfaceView) view
                .findViewById(R.id.flicksSensGraphicalIndicator);
        TextView flicksSensLegend = (TextView) view
                .findViewById(R.id.flicksSensLegend);

        if (mContext.getResources().getDisplayMetrics().heightPixels < MIN_SCREEN_HEIGHT_FOR_PREVIEW_SHOW) {
            mDrawView.setVisibility(View.GONE);
            flicksSensLegend.setVisibility(View.GONE);
        } else {
            mDrawView.setVisibility(View.VISIBLE);
            flicksSensLegend.setVisibility(View.VISIBLE);
        }

        mSens = (TextView) view.findViewById(R.id.flicksSensIndicator);
        mSens.setText(String.valueOf(mProgress + mMin));
        mSeekBar.setProgress(mProgress);
        // Registering here makes surface creation and size changes call redrawDiagram.
        mDrawView.getHolder().addCallback(this);
        mDrawView.setZOrderOnTop(true);
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // progress of 0 is treated as 1
        if (progress == 0) {
            progress += 1;
        }
        super.onProgressChanged(seekBar, progress, fromUser);
        mSens.setText(String.valueOf(mMin + progress));
        mSens.invalidate();
        redrawDiagram();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

}
