/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7, not served here):
 * lays a RecyclerView's items out one after another, top to bottom (VERTICAL) or left to right
 * (HORIZONTAL), each with the space its decorations ask for; GridLayoutManager puts several items
 * side by side in each row (or column).
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Measures every child of the RecyclerView in rows of spans() equal cells across the layout
 * direction, places them when asked, and allows scrolling only along that direction.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int mOrientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** A reversed layout is not made here: no caller asks for one. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) throw new IllegalArgumentException("invalid orientation:" + orientation);
        // The library's LinearLayoutManager accepts reverseLayout and lays items out from the end
        // instead of throwing.
        if (reverseLayout) throw new UnsupportedOperationException("reverse layout is not supported");
        mOrientation = orientation;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    @Override
    int getLayoutOrientation() {
        return mOrientation;
    }

    /** Items side by side across the layout direction: 1 here. */
    int spans() {
        return 1;
    }

    @Override
    int[] layoutChildren(RecyclerView parent, int crossSize, boolean place) {
        boolean vertical = mOrientation == VERTICAL;
        int spans = spans();
        int crossStart = vertical ? parent.getPaddingLeft() : parent.getPaddingTop();
        int crossEnd = crossSize - (vertical ? parent.getPaddingRight() : parent.getPaddingBottom());
        int cell = Math.max(0, crossEnd - crossStart) / spans;
        int mainPos = vertical ? parent.getPaddingTop() : parent.getPaddingLeft();
        int widest = 0;
        int count = parent.getChildCount();
        // Every child is measured and placed, whether in view or not, while the library's manager
        // lays out only the items that fill the visible area.
        for (int row = 0; row < count; row += spans) {
            int rowSize = 0;
            for (int i = row; i < Math.min(count, row + spans); i++) {
                View child = parent.getChildAt(i);
                if (child.getVisibility() == View.GONE) continue;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                Rect insets = parent.getItemDecorInsets(child);
                int h = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
                int v = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
                int crossSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(cell, View.MeasureSpec.EXACTLY),
                        vertical ? h : v, vertical ? lp.width : lp.height);
                int mainSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        vertical ? v : h, vertical ? lp.height : lp.width);
                child.measure(vertical ? crossSpec : mainSpec, vertical ? mainSpec : crossSpec);
                rowSize = Math.max(rowSize, vertical ? child.getMeasuredHeight() + v : child.getMeasuredWidth() + h);
                int cellOffset = (i - row) * cell;
                widest = Math.max(widest, cellOffset + (vertical ? child.getMeasuredWidth() + h : child.getMeasuredHeight() + v));
                if (place) {
                    int left = (vertical ? crossStart + cellOffset : mainPos) + insets.left + lp.leftMargin;
                    int top = (vertical ? mainPos : crossStart + cellOffset) + insets.top + lp.topMargin;
                    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                }
            }
            mainPos += rowSize;
        }
        return new int[]{mainPos + (vertical ? parent.getPaddingBottom() : parent.getPaddingRight()), widest};
    }
}
