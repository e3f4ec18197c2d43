/*
 * A dot row bound to a ViewPager. setPager reads the current page and registers this view as the
 * pager's page listener. onPageSelected records the new page and redraws. The size and the number
 * of dots both come from the pager's adapter at measure and draw time. Until setPager is called,
 * the view measures only its padding and draws nothing.
 */
package com.milevo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.milevo.android.helpers.DisplaySize;

/**
 * Draws one dot per page of a ViewPager, the current page's dot highlighted, and tells a
 * PageIndicatorChangeListener when the page changes.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private PageIndicatorChangeListener mListener;
    private int mCurrentPage;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPager(ViewPager pager) {
        mPager = pager;
        mCurrentPage = pager.getCurrentItem();
        // setOnPageChangeListener holds a single listener, so this replaces any the pager had.
        pager.setOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    public void setPageChangeListener(PageIndicatorChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = (mPager == null || mPager.getAdapter() == null) ? 0 : mPager.getAdapter().getCount();
        // 16dp per page: three pages give 48dp plus the horizontal padding.
        int width = count * DisplaySize.DPtoPX(16.0F) + getPaddingLeft() + getPaddingRight();
        int height = DisplaySize.DPtoPX(16.0F) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        int count = mPager.getAdapter().getCount();
        float radius = DisplaySize.DPtoPX(4.0F);
        float spacing = DisplaySize.DPtoPX(16.0F);
        // Centres the dots: with width 48 and spacing 16, startX is 8 and the dots fall at 8, 24
        // and 40.
        float startX = (getWidth() - (count - 1) * spacing) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? Color.parseColor("#666666") : Color.parseColor("#CCCCCC"));
            canvas.drawCircle(startX + i * spacing, y, radius, mPaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before invalidate so onDraw highlights the new dot; the listener is told after
        // the redraw is queued.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageChanged(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
