/*
 * A horizontal AdapterView that makes a child for every adapter item at once and lays them out in
 * a row. Data changes and setAdapter raise mRefill, and the next onLayout rebuilds all children.
 * Every layout pass then measures the children, places them left to right and clamps the scroll.
 * Touch handling scrolls the view itself with scrollTo. It takes the gesture from the children
 * only after the finger moves past the touch slop, so taps still reach them.
 */
package com.milevo.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right. Every adapter item is made into a child, side by side, and
 * the row scrolls horizontally by dragging. The children are made again whenever the adapter's
 * data changes. Clicking a child calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * True until the first layout, so the first pass builds the children.
     */
    private boolean mRefill = true;
    /**
     * Padded width of the laid-out row; scrollHorizontallyTo clamps against it.
     */
    private int mContentWidth;
    private float mLastX;
    private boolean mDragging;
    private int mTouchSlop;

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mRefill = true;
            // requestLayout is what leads to the rebuild, since children are only made in
            // onLayout.
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so its later changes no longer trigger a rebuild here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter starts scrolled back to the left edge.
        scrollTo(0, 0);
        mRefill = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mRefill) {
            mRefill = false;
            removeAllViewsInLayout();
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // No view is passed for reuse, so every rebuild asks the adapter for new views.
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout adds the child without requesting another layout, which would
                // otherwise repeat during onLayout.
                addViewInLayout(child, -1, params, true);
                final int position = i;
                // A click listener the adapter set on the child is kept. Otherwise a tap becomes
                // performItemClick with the position captured for this child.
                if (!child.hasOnClickListeners()) {
                    child.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performItemClick(v, position, mAdapter.getItemId(position));
                        }
                    });
                }
            }
        }

        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            int heightSpec;
            if (params.height == LayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (params.height >= 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            }
            // WRAP_CONTENT and MATCH_PARENT widths are negative, so both get UNSPECIFIED and the
            // child takes its natural width.
            int widthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            // Children sit edge to edge: with left padding 10 and widths 100 and 150, they span 10
            // to 110 and 110 to 260.
            x += child.getMeasuredWidth();
        }
        mContentWidth = x + getPaddingRight();
        // Clamps the current scroll again, so a shorter row after a change does not leave the view
        // scrolled past its end.
        scrollHorizontallyTo(getScrollX());
    }

    private void scrollHorizontallyTo(int x) {
        // With content 500 and view width 320, max is 180: a target of 250 becomes 180 and -20
        // becomes 0. Content narrower than the view keeps the scroll at 0.
        int max = Math.max(0, mContentWidth - getWidth());
        scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Crossing the slop starts a drag; mLastX is reset here so the first scroll step
                // does not jump by the slop distance.
                if (Math.abs(ev.getX() - mLastX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                }
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the child.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || Math.abs(ev.getX() - mLastX) > mTouchSlop) {
                    mDragging = true;
                    // Moving the finger left lowers x, so mLastX - x is positive and the row
                    // scrolls further to the right.
                    scrollHorizontallyTo(getScrollX() + (int) (mLastX - ev.getX()));
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // The event is always consumed, so the view keeps getting move and up events even when the
        // touch began on empty space.
        return true;
    }
}
