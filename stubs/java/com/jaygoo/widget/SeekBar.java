/*
 * Stand-in for com.jaygoo.widget.SeekBar (RangeSeekBar 2.x, not served here): one thumb of a
 * RangeSeekBar, drawn with its own drawable while dragged and the inactivated one otherwise, and
 * with its value shown above it while dragged unless the indicator mode hides it.
 */
package com.jaygoo.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class SeekBar {
    public static final int INDICATOR_SHOW_WHEN_TOUCH = 0;
    public static final int INDICATOR_ALWAYS_HIDE = 1;

    private final RangeSeekBar rangeSeekBar;
    private int indicatorShowMode = INDICATOR_SHOW_WHEN_TOUCH;
    private int thumbDrawableId;
    private int thumbInactivatedDrawableId;

    SeekBar(RangeSeekBar rangeSeekBar) {
        this.rangeSeekBar = rangeSeekBar;
    }

    public void setIndicatorShowMode(int mode) {
        indicatorShowMode = mode;
        rangeSeekBar.invalidate();
    }

    public void setThumbDrawableId(int drawableId) {
        thumbDrawableId = drawableId;
        rangeSeekBar.invalidate();
    }

    public void setThumbInactivatedDrawableId(int drawableId) {
        thumbInactivatedDrawableId = drawableId;
        rangeSeekBar.invalidate();
    }

    /** Draws the thumb centred on (x, y), radius r when it has no drawable. */
    void draw(Canvas canvas, float x, float y, float r, boolean dragging, float value, Paint paint) {
        int id = dragging || thumbInactivatedDrawableId == 0 ? thumbDrawableId : thumbInactivatedDrawableId;
        Drawable drawable = id != 0 ? rangeSeekBar.getContext().getDrawable(id) : null;
        if (drawable != null) {
            drawable.setBounds((int) (x - r), (int) (y - r), (int) (x + r), (int) (y + r));
            drawable.draw(canvas);
        } else {
            canvas.drawCircle(x, y, r, paint);
        }
        // In this stub every mode but ALWAYS_HIDE shows the value only while dragging, unlike
        // SeekBar, which also has modes that keep the indicator shown.
        if (indicatorShowMode != INDICATOR_ALWAYS_HIDE && dragging) canvas.drawText(String.valueOf(Math.round(value)), x, y - r * 1.3f, paint);
    }
}
