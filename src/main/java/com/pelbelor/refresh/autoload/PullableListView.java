/*
 * ListView that adds a footer row and calls an OnLoadListener for the next page once the user
 * scrolls until the last row is visible. A three-value state (idle, loading, failed) and a hasMore
 * flag decide whether a load may start and what the footer's text and spinner show. The caller
 * answers each onLoad with finishLoading, and calls setCanLoadMore when no pages remain. Until
 * finishLoading arrives the state stays loading, and neither scrolling nor a footer tap starts
 * another load.
 */
package com.pelbelor.refresh.autoload;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表：用户滑到最后一项时自动加载下一页（{@link #canAutoLoad()} 为 false 时点底部加载），
 * 底部显示加载中、失败（点击重试）、没有更多。
 */
public class PullableListView extends ListView {

	public interface OnLoadListener {
		void onLoad(PullableListView listView);
	}

	/**
	 * Only IDLE lets scrolling start a load, while a footer tap also starts one from FAILED, which
	 * makes it a retry.
	 */
	private static final int IDLE = 0;
	private static final int LOADING = 1;
	private static final int FAILED = 2;

	protected View loadMoreView;
	protected TextView loadMoreTextView;
	private ProgressBar loadMoreProgress;
	private OnLoadListener onLoadListener;
	private boolean hasMore = true;
	private int state = IDLE;
	/** 上次的滚动位置：布局（首次显示、数据变化）不算用户滑动 */
	private int scrollOffset;

	public PullableListView(Context context) {
		super(context);
		init(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Converts 12dp to pixels. For example, density 2.0 gives 24px of padding on each side.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(padding, padding, padding, padding);
		loadMoreProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footer.addView(loadMoreProgress);
		loadMoreTextView = new TextView(context);
		loadMoreTextView.setPadding(padding, 0, 0, 0);
		footer.addView(loadMoreTextView);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap does nothing while a load is running or when no pages remain.
				if (state != LOADING && hasMore) {
					load();
				}
			}
		});
		loadMoreView = footer;
		// Added as a non-selectable footer with null data, so it counts in getFooterViewsCount and
		// is left out of the item count in onScrollChanged.
		addFooterView(loadMoreView, null, false);
		updateFooter();
	}

	public View getFooterView() {
		return loadMoreView;
	}

	/** 是否滑到底部时自动加载 */
	public boolean canAutoLoad() {
		return true;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/** 加载结束：0 成功，1 失败 */
	public void finishLoading(int result) {
		// Any nonzero result counts as a failure.
		state = result == 0 ? IDLE : FAILED;
		updateFooter();
	}

	/** 是否还有下一页 */
	public void setCanLoadMore(boolean hasMore) {
		this.hasMore = hasMore;
		// A failed state is cleared so the footer shows the text for the new hasMore value instead
		// of the retry prompt.
		if (state == FAILED) {
			state = IDLE;
		}
		updateFooter();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Counts data rows only. Without the items > 0 check below, an empty list whose footer is
		// already on screen would start a load on any scroll.
		int items = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		int offset = computeVerticalScrollOffset();
		boolean scrolled = offset != scrollOffset;
		scrollOffset = offset;
		// The footer is the last adapter position. For example, with 20 rows, no headers and 1
		// footer, getCount is 21, and a load starts once position 20 is visible.
		if (scrolled && canAutoLoad() && hasMore && state == IDLE && items > 0 && getLastVisiblePosition() >= getCount() - 1) {
			load();
		}
	}

	private void load() {
		// Without a listener the state and footer text stay unchanged.
		if (onLoadListener == null) {
			return;
		}
		// The state is set before the callback, so a listener that calls finishLoading
		// synchronously has the last word on the state.
		state = LOADING;
		updateFooter();
		onLoadListener.onLoad(this);
	}

	private void updateFooter() {
		// The text is chosen in this order: loading, then failed, then no more, then the prompt. A
		// failure therefore shows the retry text even when hasMore is false.
		loadMoreProgress.setVisibility(state == LOADING ? VISIBLE : GONE);
		if (state == LOADING) {
			loadMoreTextView.setText("正在加载...");
		} else if (state == FAILED) {
			loadMoreTextView.setText("加载失败，点击重试");
		} else if (!hasMore) {
			loadMoreTextView.setText("没有更多了");
		} else {
			loadMoreTextView.setText(canAutoLoad() ? "上拉加载更多" : "点击加载更多");
		}
	}
}
