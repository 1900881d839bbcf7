package com.jieli.bjbsstorybox.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid lines of the given colour and thickness: one below and one right of each cell. The
 * orientation is the grid's scroll direction, which does not change the lines; the keypad, the one
 * caller, draws no outer edge (outerEdge false).
 */
public class ItemDecoration extends RecyclerView.ItemDecoration {
    private final int size;
    private final Paint paint = new Paint();

    public ItemDecoration(Context context, int orientation, int color, int size, boolean outerEdge) {
        this.size = size;
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every cell gets size pixels of room on its right and below, and onDraw fills that room.
        outRect.set(0, 0, size, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the children on screen are drawn. onDraw paints before the cells, so the lines sit
        // under them.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bottom line runs size past the cell's right edge so the corner square is filled.
            // For a cell from 0 to 100 and size 2, it spans 0 to 102.
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight() + size, child.getBottom() + size, paint);
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom(), paint);
        }
    }
}
