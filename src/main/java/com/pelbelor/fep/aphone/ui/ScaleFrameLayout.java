/*
 * Measures a FrameLayout at the width the parent allows and at that width times aspectRatio,
 * truncated, so 301 × 0.5 gives 150. FrameLayout then measures its children against those exact
 * sizes. An UNSPECIFIED width spec yields 0 for both sides.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pelbelor.english.aphone.R;

public class ScaleFrameLayout extends FrameLayout {

    /**
     * Taken from index 0 of the ScaleView styled attributes when the view is built with
     * attributes; only the one-argument constructor keeps 1.0.
     */
    private float aspectRatio = 1.0F;

    public ScaleFrameLayout(@NonNull Context context) {
        super(context);
    }

    public ScaleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScaleView);
        aspectRatio = a.getFloat(0, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets a provisional size only so the width can be read back; super.onMeasure replaces it.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        int dimension = getMeasuredWidth();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        (int) (dimension * aspectRatio), MeasureSpec.EXACTLY));
    }
}
