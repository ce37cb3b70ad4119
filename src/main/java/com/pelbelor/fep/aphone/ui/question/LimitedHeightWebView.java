/*
 * A WebView whose measured height can be clamped to a ceiling set through setMaxHeight. Once it
 * has been clamped, it asks its parent not to intercept touches, so it can scroll its own content.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class LimitedHeightWebView extends WebView {

	@TargetApi(21)
	public LimitedHeightWebView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LimitedHeightWebView(Context context, AttributeSet attrs,
			int defStyle) {
        super(context, attrs, defStyle);
    }

	public LimitedHeightWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LimitedHeightWebView(Context context) {
		super(context);
	}

	/**
	 * Zero means no ceiling, so onMeasure clamps only when this is non-zero.
	 */
	private int			maxHeight	= 0;
	private boolean		capped;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The normal measurement runs first, and only a result taller than the ceiling is
		// replaced. For example, 900px measured against a 600px ceiling becomes 600px.
		if (getMeasuredHeight() > maxHeight && maxHeight != 0) {
			setMeasuredDimension(getMeasuredWidth(), maxHeight);
			// Nothing in this class clears the flag, so touch handling keeps claiming gestures
			// from the first clamped measure onward.
			capped = true;
		}
	}

	public void setMaxHeight( int height ) {
		maxHeight = height;
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		if ( capped ) {
			// This stops a scrolling parent from taking over the gesture, so the clamped content
			// can scroll inside the view.
			requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
}
