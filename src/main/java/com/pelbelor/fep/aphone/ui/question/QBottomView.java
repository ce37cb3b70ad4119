/*
 * A FrameLayout whose height the user drags with a finger: each move changes the layout height by
 * the vertical finger travel, and dragging up makes it taller. Every height, whether dragged or
 * set by the setters, is clamped between minHeight (50 dp by default) and maxHeight (screen height
 * minus 300).
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import zhl.common.utils.DisplayUtils;

public class QBottomView extends FrameLayout{
	
	public QBottomView(Context context) {
		super(context);
		init(context);
	}

	public QBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QBottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Raw screen Y of the previous touch event; each move uses the difference from it.
	 */
	private int lastY;
	private int minHeight;
	private int maxHeight;
	
	private Context context;
	
	private void init(Context context)
	{
		// Stored first because setMinHeightDp reads this field.
		this.context = context;
		setMinHeightDp(50);
		maxHeight = DisplayUtils.getScreenHeight(context) - 300;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = (int) event.getRawY();
			Log.e("BottomView", "ACTION_DOWN" + lastY);
			break;
			
		case MotionEvent.ACTION_MOVE:
			Log.e("BottomView", "ACTION_MOVE");
			// Moving up gives a negative delta, which grows the view: a 20 px drag upward adds 20
			// px of height.
			float deltaY = event.getRawY() - lastY;
			Log.e("BottomView", "ACTION_MOVE_CHANGE");
			ViewGroup.LayoutParams params = getLayoutParams();
			// The compound assignment truncates the float result back to int.
			params.height -= deltaY;
			// A MATCH_PARENT or WRAP_CONTENT height is negative, so it is raised to minHeight
			// here.
			if(params.height < minHeight)
			{
				params.height = minHeight;
			}
			
			if(params.height > maxHeight)
			{
				params.height = maxHeight;
			}
			
			setLayoutParams(params);
			// Updated on each move so every delta is measured from the last event, not from the
			// touch-down point.
			lastY = (int) event.getRawY();
			break;
			
		case MotionEvent.ACTION_UP:
			break;
			
		}
		
		// Consuming every event, including ACTION_DOWN, is what makes this view receive the
		// following move events.
		return true;
	}

	/**
	 * Only changes the bound; the current height is adjusted on the next drag or set call.
	 */
	public void setMinHeightDp(int dp) {
		minHeight = DisplayUtils.dip2px(context, dp);
	}
	
	/**
	 * Needs LayoutParams, so the view must already have been added to a parent.
	 */
	public void setHeightDp(int dp) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = DisplayUtils.dip2px(context, dp);
		if(params.height < minHeight)
		{
			params.height = minHeight;
		}
		
		if(params.height > maxHeight)
		{
			params.height = maxHeight;
		}
		setLayoutParams(params);
    }
	

	public void setHeightPx(int px) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = px;
		if(params.height < minHeight)
		{
			params.height = minHeight;
		}
		
		if(params.height > maxHeight)
		{
			params.height = maxHeight;
		}
		setLayoutParams(params);
    }

	public void setMaxHeightDp(int dp) {
		maxHeight = DisplayUtils.dip2px(context, dp);
	}
	
	/**
	 * Sets minHeight directly, without applying the max clamp.
	 */
	public void collapse() {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = minHeight;
		setLayoutParams(params);
    }
	
	private int touchSlop;
}
