/*
 * Stand-in for cn.qqtheme.framework.widget.WheelView (AndroidPicker 1.5.x, not served here): a
 * vertical wheel of text items. The selected item sits in the middle between two divider lines,
 * the others fade towards the top and bottom; dragging turns the wheel and it settles on the
 * nearest item.
 */
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private final List<String> mItems = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DividerConfig mDividerConfig = new DividerConfig();
    private int mSelectedIndex;
    private int mVisibleItemCount = 5;
    private int mLineSpaceMultiplier = 2;
    private boolean mUseWeight;
    /** How far the wheel is dragged from the selected item, in pixels (up is positive). */
    private float mOffset;
    private float mLastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
        setTextColor(Color.BLACK);
    }

    public void setItems(List<String> items) {
        mItems.clear();
        mItems.addAll(items);
        setSelectedIndex(mSelectedIndex);
        requestLayout();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /** Clamped to the items. */
    public void setSelectedIndex(int index) {
        mSelectedIndex = Math.max(0, Math.min(index, mItems.size() - 1));
        mOffset = 0;
        invalidate();
    }

    /** Takes the width its parent gives (its layout weight) instead of its widest item's. */
    public void setUseWeight(boolean useWeight) {
        mUseWeight = useWeight;
        requestLayout();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /** In sp. */
    public void setTextSize(int size) {
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
    }

    /** Items shown at once; an even count shows one more, so the selected one stays in the middle. */
    public void setVisibleItemCount(int count) {
        mVisibleItemCount = count % 2 == 0 ? count + 1 : count;
        requestLayout();
    }

    public void setDividerConfig(DividerConfig config) {
        mDividerConfig = config;
        invalidate();
    }

    /** Height of an item as a multiple of the text height. */
    public void setLineSpaceMultiplier(int multiplier) {
        mLineSpaceMultiplier = Math.max(1, multiplier);
        requestLayout();
    }

    private float itemHeight() {
        return mTextPaint.getFontSpacing() * mLineSpaceMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String item : mItems) widest = Math.max(widest, mTextPaint.measureText(item));
        int width = (int) widest + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight() * mVisibleItemCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(mUseWeight && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float textShift = -(mTextPaint.descent() + mTextPaint.ascent()) / 2;
        int half = mVisibleItemCount / 2 + 1;
        int alpha = mTextPaint.getAlpha();
        for (int i = mSelectedIndex - half; i <= mSelectedIndex + half; i++) {
            if (i < 0 || i >= mItems.size()) continue;
            float y = centerY + (i - mSelectedIndex) * itemHeight - mOffset;
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * half));
            mTextPaint.setAlpha((int) (alpha * (1f - 0.7f * distance)));
            canvas.drawText(mItems.get(i), centerX, y + textShift, mTextPaint);
        }
        mTextPaint.setAlpha(alpha);
        float inset = getWidth() * mDividerConfig.ratio / 2;
        mDividerPaint.setColor(mDividerConfig.color);
        canvas.drawLine(inset, centerY - itemHeight / 2, getWidth() - inset, centerY - itemHeight / 2, mDividerPaint);
        canvas.drawLine(inset, centerY + itemHeight / 2, getWidth() - inset, centerY + itemHeight / 2, mDividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mItems.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += mLastY - event.getY();
                mLastY = event.getY();
                // whole items dragged past the middle change the selection
                int steps = Math.round(mOffset / itemHeight());
                int index = Math.max(0, Math.min(mSelectedIndex + steps, mItems.size() - 1));
                mOffset -= (index - mSelectedIndex) * itemHeight();
                mSelectedIndex = index;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag returns to the selected item at once; the library's wheel flings and
                // eases into place.
                mOffset = 0;
                invalidate();
                break;
        }
        return true;
    }

    /** The two lines around the selected item: colour, and the share of the width left out (0: full width). */
    public static class DividerConfig {
        private int color = Color.LTGRAY;
        private float ratio;

        public DividerConfig setColor(int color) {
            this.color = color;
            return this;
        }

        public DividerConfig setRatio(float ratio) {
            this.ratio = Math.max(0f, Math.min(1f, ratio));
            return this;
        }
    }
}
