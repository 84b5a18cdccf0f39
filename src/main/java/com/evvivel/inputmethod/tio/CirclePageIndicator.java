/*
 * Keeps mCurrentPage in step with a ViewPager and draws one circle per adapter page. setViewPager
 * registers the indicator as the pager's page-change listener, so onPageSelected updates
 * mCurrentPage and redraws, and each of the three callbacks is passed on to mListener when one is
 * set. setCurrentItem moves the pager itself, so setViewPager must come first or that call throws
 * on the null pager. The number of circles is read from the adapter at every draw, not stored.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager, the current page filled. It listens to the pager
 * and forwards the page changes to its own listener.
 */
public class CirclePageIndicator extends View implements PageIndicatorInterface {
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private final float mRadius;
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Radius, stroke width and both colours come from resources; the stroke paint outlines every
     * circle, the fill paint covers only the current one.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.circle_indicator_radius);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(getResources().getDimension(R.dimen.circle_indicator_stroke_width));
        mStroke.setColor(getResources().getColor(R.color.gray));
        mFill.setColor(getResources().getColor(R.color.white));
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // A ViewPager holds one such listener, so any earlier one is replaced; other code that
        // wants page events registers through setOnPageChangeListener and gets them relayed.
        mViewPager.setOnPageChangeListener(this);
        invalidate();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        // mViewPager must already be set; mCurrentPage is also set here so the redraw shows the
        // new item without waiting for a callback.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Only a redraw is needed, because getCount asks the adapter afresh during each draw.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }

    /**
     * Zero when no pager or no adapter is attached, so onDraw then draws nothing.
     */
    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits one circle plus its stroke, half of which sticks out on each side, the vertical
        // padding and one extra pixel; the width is whatever the parent offers. With radius 4,
        // stroke 1 and no padding: 9 + 1 = 10 px.
        int h = (int) (2 * mRadius + mStroke.getStrokeWidth()) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        // Centres three radii apart leave a gap of one radius between neighbouring circles.
        float step = 3 * mRadius;
        // Starts at the first centre so the row is centred: width 100, radius 4 (step 12) and 3
        // pages give x = (100 - 24) / 2 = 38, then centres at 38, 50 and 62.
        float x = (getWidth() - step * (count - 1)) / 2;
        float y = getPaddingTop() + mRadius + mStroke.getStrokeWidth() / 2;
        for (int i = 0; i < count; i++, x += step) {
            // The fill goes down before the outline so the stroke stays visible on top of it.
            if (i == mCurrentPage)
                canvas.drawCircle(x, y, mRadius, mFill);
            canvas.drawCircle(x, y, mRadius, mStroke);
        }
    }
}
