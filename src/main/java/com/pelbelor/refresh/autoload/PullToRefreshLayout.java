/*
 * Adds a pull-down refresh gesture to a RelativeLayout whose first non-header child is the
 * scrollable content. The constructor creates a header TextView and places it just above the top.
 * A state machine of IDLE, PULLING, REFRESHING and DONE decides who gets touches:
 * onInterceptTouchEvent claims a downward drag when the content is at its top, and onTouchEvent
 * moves the header and content by half the finger travel. Releasing past the header height calls
 * the listener. The host must call refreshFinish to end a refresh and release when the screen is
 * destroyed.
 */
package com.pelbelor.refresh.autoload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 下拉刷新：内容（列表）在顶部时下拉，超过头部高度松手即刷新，
 * 刷新结束后显示结果并收起。
 */
public class PullToRefreshLayout extends RelativeLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout layout);
	}

	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	private static final int IDLE = 0;
	private static final int PULLING = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	/**
	 * Milliseconds the success or failure text stays before the header hides.
	 */
	private static final long RESULT_SHOW_TIME = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int touchSlop;
	private final int headerHeight;
	private final TextView header;
	private OnRefreshListener onRefreshListener;
	private boolean refreshEnabled = true;
	private int state = IDLE;
	private float downY;
	/**
	 * Current downward shift of the content in pixels; the header's bottom edge sits at this
	 * height.
	 */
	private float offset;

	/**
	 * Posted by refreshFinish; returns to IDLE only after the result has been shown.
	 */
	private final Runnable hideHeader = new Runnable() {
		@Override
		public void run() {
			state = IDLE;
			moveTo(0);
		}
	};

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 56 dp in pixels: density 3 gives 168.
		headerHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setId(com.pelbelor.gjyy.aphone.R.id.head_view);
		// Starts fully hidden just above the top edge.
		header.setTranslationY(-headerHeight);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setRefreshEnabled(boolean enabled) {
		this.refreshEnabled = enabled;
	}

	/** 刷新结束：0 成功，1 失败 */
	public void refreshFinish(int result) {
		// Calls made outside a refresh are ignored, including a second call for the same refresh.
		if (state != REFRESHING) {
			return;
		}
		state = DONE;
		header.setText(result == SUCCEED ? "刷新成功" : "刷新失败");
		handler.postDelayed(hideHeader, RESULT_SHOW_TIME);
	}

	/** 界面销毁时调用 */
	public void release() {
		handler.removeCallbacks(hideHeader);
	}

	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			// The header is always a child, so the content is the first other child; null when
			// there is none.
			if (getChildAt(i) != header) {
				return getChildAt(i);
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View content = content();
		// No interception while refreshing or showing a result, so the content keeps receiving
		// touches.
		if (!refreshEnabled || state != IDLE || content == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// canScrollVertically(-1) being false means the content is already at its top.
				if (ev.getY() - downY > touchSlop && !content.canScrollVertically(-1)) {
					state = PULLING;
					// Restarting from here makes the pull begin at 0 instead of jumping by the
					// touch slop.
					downY = ev.getY();
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state != PULLING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Uses half the finger travel, never below 0. A 240 px drag gives an offset of
				// 120, which passes a 112 px header at density 2 and shows the release prompt.
				moveTo(Math.max(0, (ev.getY() - downY) / 2));
				header.setText(offset >= headerHeight ? "释放立即刷新" : "下拉刷新");
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// With no listener set, even a full pull springs back.
				if (offset >= headerHeight && onRefreshListener != null) {
					state = REFRESHING;
					header.setText("正在刷新...");
					// The header stays fully shown for the whole refresh.
					moveTo(headerHeight);
					onRefreshListener.onRefresh(this);
				} else {
					state = IDLE;
					moveTo(0);
				}
				break;
			default:
				break;
		}
		return true;
	}

	/** 内容下移 y，头部显示在内容上方 */
	private void moveTo(float y) {
		offset = y;
		// Keeps the header's bottom edge on the content's top edge.
		header.setTranslationY(y - headerHeight);
		View content = content();
		if (content != null) {
			content.setTranslationY(y);
		}
	}
}
