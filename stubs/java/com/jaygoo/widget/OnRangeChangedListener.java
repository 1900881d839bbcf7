/*
 * Stand-in for com.jaygoo.widget.OnRangeChangedListener (RangeSeekBar 2.x, not served here): the
 * two values of a RangeSeekBar changed (by a drag, or by setValue), and a thumb's drag began or ended.
 */
package com.jaygoo.widget;

public interface OnRangeChangedListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
