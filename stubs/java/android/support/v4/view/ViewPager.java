/*
 * Stand-in for android.support.v4.view.ViewPager (support-v4, not served here): a view group that
 * shows one page of its PagerAdapter at a time, side by side pages of its own size. It keeps the
 * pages within the offscreen limit (one on each side) and asks the adapter to destroy the others;
 * setCurrentItem switches pages, at once or by a smooth scroll, and a horizontal drag moves to the
 * neighbouring page.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    private static final int OFFSCREEN_PAGE_LIMIT = 1;

    private static class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private PagerAdapter mAdapter;
    private int mCurItem;
    private boolean mInLayout;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mLastX;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Set once: each pager here gets its adapter when its page is made. */
    public void setAdapter(PagerAdapter adapter) {
        // Unlike the support library, which destroys the old adapter's pages and goes back to page
        // 0 when the adapter changes, this leaves mItems and mCurItem as they were.
        mAdapter = adapter;
        populate();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        mCurItem = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        populate();
        requestLayout();
        int dest = pageWidth() * mCurItem;
        mScroller.forceFinished(true);
        if (smoothScroll && getWidth() > 0) {
            mScroller.startScroll(getScrollX(), 0, dest - getScrollX(), 0);
            postInvalidateOnAnimation();
        } else {
            scrollTo(dest, 0);
        }
    }

    /** Instantiates the pages within the limit around the current one and destroys the rest. */
    private void populate() {
        if (mAdapter == null || getWindowToken() == null) return;
        int count = mAdapter.getCount();
        int first = Math.max(0, mCurItem - OFFSCREEN_PAGE_LIMIT);
        int last = Math.min(count - 1, mCurItem + OFFSCREEN_PAGE_LIMIT);
        mAdapter.startUpdate(this);
        Object current = null;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < first || ii.position > last) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = first; pos <= last; pos++) {
            ItemInfo ii = infoForPosition(pos);
            if (ii == null) {
                ii = new ItemInfo(mAdapter.instantiateItem(this, pos), pos);
                mItems.add(ii);
            }
            if (pos == mCurItem) current = ii.object;
        }
        if (current != null) mAdapter.setPrimaryItem(this, mCurItem, current);
        mAdapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) if (ii.position == position) return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) if (mAdapter.isViewFromObject(child, ii.object)) return ii;
        return null;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (mInLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        mInLayout = true;
        populate();
        mInLayout = false;
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = mAdapter != null ? infoForChild(child) : null;
            if (ii == null) continue;
            int left = getPaddingLeft() + ii.position * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (mScroller.isFinished() && !mDragging) scrollTo(width * mCurItem, 0);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mAdapter == null) return false;
        return direction < 0 ? mCurItem > 0 : mCurItem < mAdapter.getCount() - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer is followed here; the support library tracks the active
                // pointer and switches to another finger when that one lifts.
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                        && !childCanScroll(this, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mScroller.forceFinished(true);
                startDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    int max = pageWidth() * (mAdapter.getCount() - 1);
                    scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - ev.getX()))), 0);
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // a drag of a third of a page turns it in the drag's direction
                    float pages = (float) getScrollX() / Math.max(1, pageWidth());
                    // The support library also measures fling velocity so that a short fast swipe
                    // turns a page; here only the distance counts.
                    int target = ev.getX() < mDownX ? (int) (pages + 0.67f) : (int) (pages + 0.33f);
                    setCurrentItem(target, true);
                }
                break;
        }
        return true;
    }

    private void startDrag() {
        mDragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    /** True when a view under the point inside this pager can itself scroll horizontally by dx. */
    private boolean childCanScroll(ViewGroup group, int dx, int x, int y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            int cx = x + group.getScrollX() - child.getLeft();
            int cy = y + group.getScrollY() - child.getTop();
            if (cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight()) continue;
            if (child.canScrollHorizontally(-dx)) return true;
            if (child instanceof ViewGroup && childCanScroll((ViewGroup) child, dx, cx, cy)) return true;
        }
        return false;
    }
}
