// Small stand-in for the RecyclerFastScroller library (com.pluscubed.recyclerfastscroll),
// written for this project: only the members the app calls.
package com.pluscubed.recyclerfastscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fast-scroll handle drawn along the right edge of this view. It follows the scroll position
 * of the attached RecyclerView, and dragging it (or touching the right-edge strip) scrolls the
 * list to the item proportional to the touch height. Touches outside the strip are not taken,
 * so the view may lie over the list. The handle shows only when the list can scroll.
 */
public class RecyclerFastScroller extends FrameLayout
{
    private final float mTouchWidth;
    private final float mHandleWidth;
    private final float mMinHandleHeight;
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private RecyclerView mRecyclerView;
    private boolean mDragging;
    private float mDragFraction;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            invalidate();
        }
    };

    private final View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            invalidate();
        }
    };

    public RecyclerFastScroller(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchWidth = dp(24);
        mHandleWidth = dp(6);
        mMinHandleHeight = dp(48);
        setWillNotDraw(false);
        setMinimumWidth((int) mTouchWidth);

        int accent = 0xFF757575;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try
        {
            accent = a.getColor(0, accent);
        }
        finally
        {
            a.recycle();
        }
        mHandlePaint.setColor(accent);
        mTrackPaint.setColor(0x22000000);
    }

    private float dp(float value)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Follows recyclerView from now on; calling it again (with the same or another list) is safe
     * and refreshes the handle.
     */
    public void attachRecyclerView(RecyclerView recyclerView)
    {
        if (mRecyclerView != null)
        {
            mRecyclerView.removeOnScrollListener(mScrollListener);
            mRecyclerView.removeOnLayoutChangeListener(mLayoutListener);
        }
        mRecyclerView = recyclerView;
        if (mRecyclerView != null)
        {
            mRecyclerView.addOnScrollListener(mScrollListener);
            mRecyclerView.addOnLayoutChangeListener(mLayoutListener);
        }
        invalidate();
    }

    private boolean canScroll()
    {
        return mRecyclerView != null && mRecyclerView.getAdapter() != null
                && mRecyclerView.getAdapter().getItemCount() > 0
                && mRecyclerView.computeVerticalScrollRange()
                > mRecyclerView.computeVerticalScrollExtent();
    }

    private float handleHeight()
    {
        float h = getHeight();
        float range = mRecyclerView.computeVerticalScrollRange();
        float extent = mRecyclerView.computeVerticalScrollExtent();
        return Math.min(h, Math.max(mMinHandleHeight, h * extent / range));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // This stub keeps the handle drawn whenever the list can scroll; the library's scroller
        // hides the handle after a delay without scrolling and shows it again when the list moves.
        if (!canScroll() || getHeight() <= 0)
            return;

        float fraction;
        if (mDragging)
        {
            fraction = mDragFraction;
        }
        else
        {
            float range = mRecyclerView.computeVerticalScrollRange();
            float extent = mRecyclerView.computeVerticalScrollExtent();
            float offset = mRecyclerView.computeVerticalScrollOffset();
            fraction = offset / (range - extent);
        }
        fraction = Math.max(0f, Math.min(1f, fraction));

        float right = getWidth() - getPaddingRight();
        float left = right - mHandleWidth;
        float handle = handleHeight();
        float top = fraction * (getHeight() - handle);

        mRect.set(left, 0, right, getHeight());
        canvas.drawRect(mRect, mTrackPaint);
        mRect.set(left, top, right, top + handle);
        canvas.drawRoundRect(mRect, mHandleWidth / 2, mHandleWidth / 2, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (!canScroll() || event.getX() < getWidth() - mTouchWidth)
                    return false;
                mDragging = true;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging)
                    return false;
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging)
                    return false;
                mDragging = false;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return mDragging;
        }
    }

    /** Scrolls the list to the item at the same fraction of the list as y is of this view. */
    private void scrollListTo(float y)
    {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null || getHeight() <= 0)
            return;
        int count = mRecyclerView.getAdapter().getItemCount();
        if (count <= 0)
            return;
        float handle = handleHeight();
        float travel = getHeight() - handle;
        float fraction = travel > 0 ? (y - handle / 2) / travel : 0f;
        fraction = Math.max(0f, Math.min(1f, fraction));
        mDragFraction = fraction;

        int position = Math.round(fraction * (count - 1));
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        mRecyclerView.stopScroll();
        if (lm instanceof LinearLayoutManager)
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        else
            mRecyclerView.scrollToPosition(position);
        invalidate();
    }
}
