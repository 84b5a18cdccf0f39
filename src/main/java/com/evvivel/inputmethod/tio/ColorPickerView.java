/*
 * Maps one HSV colour to a point of the field and back. onDraw paints the field from two stacked
 * gradients and circles the point that mHsv stands for; onTouchEvent turns the touched point into
 * mHsv, redraws and hands the listener its opaque RGB. mHsv is the only state the methods share,
 * and setColor fills it from an ARGB value without calling the listener.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field: the hue runs from left to right; from the top to the middle the colour goes from
 * white to full saturation, from the middle to the bottom it darkens to black. A touch picks the
 * opaque colour under the finger and reports it to the listener.
 */
public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Seven evenly spaced stops that end on red again, so both edges show the same hue and each
     * pair of stops spans 60 degrees.
     */
    private static final int[] HUES = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000 };
    private final Paint mPaint = new Paint();
    private final Paint mMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener mListener;
    /**
     * Hue in degrees, saturation and value in 0..1, the layout Color.colorToHSV and
     * Color.HSVToColor use.
     */
    private final float[] mHsv = { 0f, 1f, 1f };

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarker.setStyle(Paint.Style.STROKE);
        mMarker.setStrokeWidth(3);
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        mListener = l;
    }

    public void setColor(int argb) {
        Color.colorToHSV(argb, mHsv);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // A default height of 120 dp, replaced only when the parent asks for an exact height.
        int h = (int) (120 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        mPaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, mPaint);
        // A second layer over the hue band: white fading to clear at the middle, then to black,
        // which pales the top half and darkens the bottom half.
        mPaint.setShader(new LinearGradient(0, 0, 0, h, new int[] { Color.WHITE, Color.TRANSPARENT,
                Color.BLACK }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, mPaint);
        float x = mHsv[0] / 360f * w;
        // The inverse of the touch mapping. Saturation below 1 puts the marker in the upper half;
        // full saturation places it in the lower half by darkness. With h = 200, s = 1 and v =
        // 0.5: y = 100 + 50 = 150.
        float y = mHsv[1] < 1f ? mHsv[1] * h / 2 : h / 2 + (1f - mHsv[2]) * h / 2;
        // A black marker on bright colours and a white one on dark colours, so it stays visible.
        mMarker.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 8, mMarker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // At least 1 so the divisions below never divide by zero before layout; the clamping pins
        // touches dragged outside the view to its edges.
        float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        float x = Math.min(Math.max(event.getX(), 0), w), y = Math.min(Math.max(event.getY(), 0), h);
        // Capped below 360 so the right edge stays within the hue range that HSVToColor takes.
        mHsv[0] = Math.min(x / w * 360f, 359.9f);
        // Upper half: saturation rises from 0 to 1 at full value. Lower half: full saturation with
        // value falling from 1 to 0. With h = 200, y = 50 gives s = 0.5, v = 1, and y = 150 gives
        // s = 1, v = 0.5.
        mHsv[1] = y < h / 2 ? y / (h / 2) : 1f;
        mHsv[2] = y < h / 2 ? 1f : 1f - (y - h / 2) / (h / 2);
        invalidate();
        if (mListener != null)
            mListener.onColorChanged(Color.HSVToColor(mHsv));
        // Every action is consumed, so a drag keeps updating the colour.
        return true;
    }
}
