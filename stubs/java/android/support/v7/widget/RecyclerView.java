/*
 * Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7, not served here): a view
 * group that shows its Adapter's items, one view holder per item, laid out by its LayoutManager
 * (LinearLayoutManager, GridLayoutManager) with the space its ItemDecorations ask for around each
 * item, and drawn with their decorations. When the data changes, the holders are bound again, reused
 * in order. Content larger than the view scrolls by dragging in the direction the layout manager
 * allows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;

    private final ArrayList<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private final State mState = new State();
    private final Rect mTmpRect = new Rect();
    private final int mTouchSlop;
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private boolean mDataChanged;
    /** Size of the laid-out content along the layout direction, padding included. */
    private int mContentExtent;
    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) mAdapter.mRecyclerViews.remove(this);
        mAdapter = adapter;
        if (adapter != null) adapter.mRecyclerViews.add(this);
        removeAllViews();
        mHolders.clear();
        markDataChanged();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        scrollTo(0, 0);
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
        invalidate();
    }

    /** Only a hint for a faster layout in the library; the size here is measured from the content either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    void markDataChanged() {
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    /** After a data change: one holder per item, in order, each bound to its position. */
    @SuppressWarnings("unchecked")
    private void bindHolders() {
        if (!mDataChanged) return;
        mDataChanged = false;
        ArrayList<ViewHolder> old = new ArrayList<>(mHolders);
        mHolders.clear();
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        // A holder is made and bound for every item, unlike the library, which binds only those on
        // screen.
        for (int position = 0; position < count; position++) {
            // the holders already made are bound again (one view type: every adapter here has one layout)
            ViewHolder holder = position < old.size() ? old.get(position) : mAdapter.onCreateViewHolder(this, 0);
            holder.mPosition = position;
            mAdapter.onBindViewHolder(holder, position);
            ViewGroup.LayoutParams p = holder.itemView.getLayoutParams();
            LayoutParams lp = p == null ? generateDefaultLayoutParams()
                    : checkLayoutParams(p) ? (LayoutParams) p : generateLayoutParams(p);
            lp.mViewHolder = holder;
            addViewInLayout(holder.itemView, -1, lp, true);
            mHolders.add(holder);
        }
        for (int i = count; i < old.size(); i++) old.get(i).mPosition = NO_POSITION;
    }

    /** The space all decorations ask for around this item view. */
    Rect getItemDecorInsets(View child) {
        Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
        insets.setEmpty();
        for (ItemDecoration decor : mItemDecorations) {
            mTmpRect.setEmpty();
            decor.getItemOffsets(mTmpRect, child, this, mState);
            insets.left += mTmpRect.left;
            insets.top += mTmpRect.top;
            insets.right += mTmpRect.right;
            insets.bottom += mTmpRect.bottom;
        }
        return insets;
    }

    private boolean isVertical() {
        return mLayout == null || mLayout.getLayoutOrientation() == VERTICAL;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        bindHolders();
        if (mLayout == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        boolean vertical = isVertical();
        int crossSpec = vertical ? widthSpec : heightSpec;
        int crossPadding = vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int[] extents = mLayout.layoutChildren(this, MeasureSpec.getSize(crossSpec), false);
        int cross = MeasureSpec.getMode(crossSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(crossSpec) : resolveSize(extents[1] + crossPadding, crossSpec);
        int main = resolveSize(extents[0], vertical ? heightSpec : widthSpec);
        setMeasuredDimension(vertical ? cross : main, vertical ? main : cross);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        bindHolders();
        if (mLayout == null) return;
        mContentExtent = mLayout.layoutChildren(this, isVertical() ? getWidth() : getHeight(), true)[0];
        scrollTo(getScrollX(), getScrollY());
    }

    /** Keeps the scroll inside the content in the direction the layout manager scrolls, else at 0. */
    @Override
    public void scrollTo(int x, int y) {
        boolean h = mLayout != null && mLayout.canScrollHorizontally() && !isVertical();
        boolean v = mLayout != null && mLayout.canScrollVertically() && isVertical();
        super.scrollTo(h ? Math.max(0, Math.min(x, mContentExtent - getWidth())) : 0,
                v ? Math.max(0, Math.min(y, mContentExtent - getHeight())) : 0);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mLayout != null && mLayout.canScrollVertically() && isVertical() ? mContentExtent : getHeight();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mLayout != null && mLayout.canScrollHorizontally() && !isVertical() ? mContentExtent : getWidth();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decor : mItemDecorations) decor.onDraw(c, this, mState);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return drag(e, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return drag(e, true);
    }

    /** A drag past the touch slop along the scroll direction scrolls the content. */
    private boolean drag(MotionEvent e, boolean touch) {
        boolean canScroll = isVertical() ? canScrollVertically(1) || canScrollVertically(-1)
                : canScrollHorizontally(1) || canScrollHorizontally(-1);
        if (!canScroll) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = e.getX();
                mLastY = e.getY();
                mDragging = false;
                return touch;
            case MotionEvent.ACTION_MOVE:
                float dx = mLastX - e.getX();
                float dy = mLastY - e.getY();
                if (!mDragging && Math.abs(isVertical() ? dy : dx) > mTouchSlop) {
                    mDragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    scrollBy(isVertical() ? 0 : (int) dx, isVertical() ? (int) dy : 0);
                    mLastX = e.getX();
                    mLastY = e.getY();
                }
                return mDragging || touch;
            default:
                // Lifting the finger stops the scroll at once; the library flings on.
                boolean dragged = mDragging;
                mDragging = false;
                return dragged || touch;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Margins of an item view, and the holder and decoration space that go with it. */
    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Makes and binds the view holders of a list's items. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Every list showing this adapter binds its items again on its next layout. */
        public final void notifyDataSetChanged() {
            for (RecyclerView rv : mRecyclerViews) rv.markDataChanged();
        }
    }

    /** The view of one item and the position it is bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // Between notifyDataSetChanged and the next layout this is still the old position; the
            // library gives NO_POSITION then.
            return mPosition;
        }
    }

    /** Adds space around item views (getItemOffsets) and draws under them (onDraw). */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** The state of a layout pass, handed to decorations (none of them reads it here). */
    public static class State {
    }

    /** Places the item views; only the library's own managers do this here. */
    public abstract static class LayoutManager {
        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        abstract int getLayoutOrientation();

        /**
         * Measures the item views for the given size across the layout direction, and places them
         * when place is set. Returns the content size along the direction (padding included) and
         * the widest item across it.
         */
        abstract int[] layoutChildren(RecyclerView parent, int crossSize, boolean place);
    }
}
