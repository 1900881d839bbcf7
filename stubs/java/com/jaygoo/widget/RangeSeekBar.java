/*
 * Stand-in for com.jaygoo.widget.RangeSeekBar (RangeSeekBar 2.x, not served here): a horizontal bar
 * over a range with two thumbs, a left and a right value (left never past right). Dragging a thumb
 * moves its value and tells the listener.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final SeekBar leftSeekBar = new SeekBar(this);
    private final SeekBar rightSeekBar = new SeekBar(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private float min = 0;
    private float max = 100;
    private float leftValue = 0;
    private float rightValue = 100;
    private SeekBar dragging;
    private OnRangeChangedListener listener;

    /**
     * The attribute set only reaches View here; the library reads its range, colours and thumb
     * drawables from such XML attributes. This stub instead keeps 0 to 100, a fixed 12 dp thumb
     * radius, and fixed light grey, orange and dark grey paint.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(thumbRadius);
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public SeekBar getRightSeekBar() {
        return rightSeekBar;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setRange(float min, float max) {
        if (max <= min) throw new IllegalArgumentException("setRange() max must be greater than min ! #max:" + max + " #min:" + min);
        this.min = min;
        this.max = max;
        setValue(leftValue, rightValue);
    }

    /** Both values, kept inside the range and in order; the listener hears them (not from the user). */
    public void setValue(float left, float right) {
        rightValue = Math.max(min, Math.min(max, right));
        leftValue = Math.max(min, Math.min(rightValue, left));
        invalidate();
        if (listener != null) listener.onRangeChanged(this, leftValue, rightValue, false);
    }

    private float lineLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - lineLeft());
    }

    private float xOf(float value) {
        return lineLeft() + (value - min) / (max - min) * lineWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.6f;
        paint.setStrokeWidth(thumbRadius / 4);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(lineLeft(), y, lineLeft() + lineWidth(), y, paint);
        paint.setColor(Color.rgb(0xFF, 0xAE, 0x00));
        canvas.drawLine(xOf(leftValue), y, xOf(rightValue), y, paint);
        paint.setColor(Color.DKGRAY);
        leftSeekBar.draw(canvas, xOf(leftValue), y, thumbRadius, dragging == leftSeekBar, leftValue, paint);
        rightSeekBar.draw(canvas, xOf(rightValue), y, thumbRadius, dragging == rightSeekBar, rightValue, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = min + (event.getX() - lineLeft()) / lineWidth() * (max - min);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the nearer thumb; on a tie, the one the touch is on the outer side of
                float toLeft = Math.abs(value - leftValue);
                float toRight = Math.abs(value - rightValue);
                dragging = toLeft < toRight || toLeft == toRight && value < leftValue ? leftSeekBar : rightSeekBar;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, dragging == leftSeekBar);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (dragging == null) break;
                if (dragging == leftSeekBar) {
                    leftValue = Math.max(min, Math.min(rightValue, value));
                } else {
                    rightValue = Math.max(leftValue, Math.min(max, value));
                }
                invalidate();
                if (listener != null) listener.onRangeChanged(this, leftValue, rightValue, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != null && listener != null) listener.onStopTrackingTouch(this, dragging == leftSeekBar);
                dragging = null;
                invalidate();
                break;
        }
        return true;
    }
}
