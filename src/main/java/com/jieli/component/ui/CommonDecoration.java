/*
 * Adds a fixed gap after every RecyclerView item and can paint it. getItemOffsets reserves size
 * pixels below each child when orientation is 1 and to its right otherwise. onDraw fills that same
 * strip for each child that is laid out, but only when a colour was given.
 */
package com.jieli.component.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space of the given size after each item: below it for VERTICAL (1), to its right for HORIZONTAL
 * (0). A colour other than 0 fills the space as a divider line.
 */
public class CommonDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int size;
    private final Paint paint;

    public CommonDecoration(Context context, int orientation, int color, int size) {
        this.orientation = orientation;
        this.size = size;
        // A colour of 0 means no paint and a transparent gap, so fully transparent black cannot be
        // used as a divider colour.
        if (color != 0) {
            paint = new Paint();
            paint.setColor(color);
        } else {
            paint = null;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than 1 is treated as horizontal, not only 0.
        if (orientation == 1) {
            // Every item gets the gap, including the last: with size 2, a list of three items
            // grows by 6 pixels.
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (paint == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == 1) {
                // Uses the child's layout edges, so the strip covers exactly the space reserved
                // above: for a child with bottom 100 and size 2, it fills rows 100 to 102.
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size, paint);
            } else {
                // Horizontal case: the strip runs from the child's right edge to size pixels
                // beyond it, over the child's full height.
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom(), paint);
            }
        }
    }
}
