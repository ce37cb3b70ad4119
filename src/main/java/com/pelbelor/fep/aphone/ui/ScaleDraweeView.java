/*
 * Sizes a Fresco image view to the width the parent allows and to a height of that width times
 * aspectRatio, so a width of 300 and a ratio of 0.5 give 150. The incoming height spec is ignored.
 * getDefaultSize returns 0 under an UNSPECIFIED width spec, so the view then measures 0 by 0.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelbelor.english.aphone.R;

public class ScaleDraweeView extends SimpleDraweeView {

    /**
     * Read from index 0 of the ScaleView styled attributes in the three-argument constructor; the
     * one-argument constructor keeps 1.0, which gives a square.
     */
    private float aspectRatio = 1.0F;

    public ScaleDraweeView(Context context) {
        super(context);
    }


    public ScaleDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ScaleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScaleView);
        aspectRatio = a.getFloat(0, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        int dimension = getMeasuredWidth();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        (int) (dimension * aspectRatio), MeasureSpec.EXACTLY));
    }
}
