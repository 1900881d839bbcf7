/*
 * Stand-in for android.support.v7.widget.GridLayoutManager (recyclerview-v7, not served here): a
 * LinearLayoutManager that puts spanCount items of equal share side by side, as the columns of each
 * row (VERTICAL) or the rows of each column (HORIZONTAL).
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        if (spanCount < 1) throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        mSpanCount = spanCount;
    }

    @Override
    int spans() {
        // Each item takes one span; no SpanSizeLookup here.
        return mSpanCount;
    }
}
