/*
 * LinearLayout that hands the touches it would otherwise handle itself to a set child view, moving
 * the coordinates into that child's frame.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 包住露出两侧页面的 ViewPager：在 ViewPager 以外（两侧露出的部分）按下的手势也交给 ViewPager
 */
public class TouchOutsideLinearView extends LinearLayout {
    private View view;

    public TouchOutsideLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no target set, it behaves as a plain LinearLayout.
        if (view == null) {
            return super.onTouchEvent(event);
        }
        // Only events no child took reach here. Shifting by the child's left and top turns layout
        // coordinates into the child's own coordinates, and the event is changed in place.
        event.offsetLocation(-view.getLeft(), -view.getTop());
        return view.dispatchTouchEvent(event);
    }
}
