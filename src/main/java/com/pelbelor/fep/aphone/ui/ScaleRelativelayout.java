/*
 * Forces a RelativeLayout to the width the parent gives and to a height of that width times
 * aspectRatio, truncated, before RelativeLayout lays out its children within it. A width of 480 at
 * 0.5625 gives 270.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelbelor.english.aphone.R;

public class ScaleRelativelayout extends RelativeLayout {

	private float aspectRatio = 1.0F;

	public ScaleRelativelayout(Context context) {
		super(context);
	}

	/**
	 * Only this constructor reads the ratio; the one-argument constructor keeps 1.0.
	 */
	public ScaleRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScaleView);
		aspectRatio = a.getFloat(
				0, 1.0f);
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
