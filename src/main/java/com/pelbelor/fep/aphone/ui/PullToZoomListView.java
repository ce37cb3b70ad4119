/*
 * ListView with a header made of a FrameLayout that holds a centre-cropped image. Callers set the
 * height with setmHeaderHeight, add their content to the container and then call initHeader, which
 * uses that height. Dragging down while the header is fully at the top makes the header taller by
 * half the finger travel, and a lift or cancel snaps it back. Both drag and scroll positions go to
 * one optional listener. The list is its own OnScrollListener, so setting another scroll listener
 * on it stops the scroll reports.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 顶部带大图的列表：在顶部继续下拉时头部变高、图片随之放大，松手复原；
 * 头部滚动时回报位置（percent：0 头部完全露出，1 头部滚出，负数表示正在下拉）
 */
public class PullToZoomListView extends ListView implements AbsListView.OnScrollListener {
    private final FrameLayout headerContainer;
    private final SimpleDraweeView headerView;
    private int mHeaderHeight;
    private HeaderScrollListener headerScrollListener;
    /**
     * Y where the drag started. -1 means no start is recorded, and the first move then becomes the
     * start.
     */
    private float downY = -1;

    public interface HeaderScrollListener {
        void onHeaderScroll(int dy, float percent);
    }

    public PullToZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerContainer = new FrameLayout(context);
        headerView = new SimpleDraweeView(context);
        headerView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        headerContainer.addView(headerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnScrollListener(this);
    }

    /**
     * Set this before initHeader. While it is 0 or less, onScroll reports nothing.
     */
    public void setmHeaderHeight(int headerHeight) {
        this.mHeaderHeight = headerHeight;
    }

    /** 头部的容器，页面往里加自己的头部内容 */
    public FrameLayout getHeaderContainer() {
        return headerContainer;
    }

    /** 头部的大图 */
    public SimpleDraweeView getHeaderView() {
        return headerView;
    }

    /** 头部内容加好后调用，把头部放到列表顶端 */
    public void initHeader() {
        headerContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
        addHeaderView(headerContainer);
    }

    public void setHeaderScrollListener(HeaderScrollListener listener) {
        this.headerScrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) {
                    downY = ev.getY();
                }
                // Half of the finger travel, so dragging 100px down makes the header 50px taller.
                int pull = (int) ((ev.getY() - downY) / 2);
                // Zooms only when the first row, the header, is showing and its top has not
                // scrolled off.
                if (pull > 0 && getFirstVisiblePosition() == 0 && headerContainer.getTop() >= 0) {
                    // The height is worked out from the base height each time, not added to the
                    // current height, because pull is measured from downY.
                    setHeaderHeight(mHeaderHeight + pull);
                    // Negative values mean pulling. With a 400px header and a 50px pull, the
                    // percent is -0.125.
                    notifyScroll(-pull, -pull / (float) mHeaderHeight);
                    // Consumes the move so the list does not scroll while the header stretches.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the start point makes the next gesture record a fresh one.
                downY = -1;
                // Layout params exist only after initHeader, and the header is restored only if it
                // was stretched.
                if (headerContainer.getLayoutParams() != null && headerContainer.getLayoutParams().height > mHeaderHeight) {
                    setHeaderHeight(mHeaderHeight);
                    notifyScroll(0, 0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Relies on initHeader having given the container layout params.
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
        params.height = height;
        headerContainer.setLayoutParams(params);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No base height set, or no rows laid out yet, so there is nothing to report.
        if (mHeaderHeight <= 0 || getChildCount() == 0) {
            return;
        }
        if (firstVisibleItem == 0) {
            // The header's top goes to zero or below as it scrolls, so it is negated. A top of
            // -100 with a 400px header reports 100 and 0.25.
            int scrolled = -headerContainer.getTop();
            notifyScroll(scrolled, scrolled / (float) mHeaderHeight);
        } else {
            // The header is no longer the first visible row, so it is reported as fully hidden.
            notifyScroll(mHeaderHeight, 1);
        }
    }

    private void notifyScroll(int dy, float percent) {
        if (headerScrollListener != null) {
            headerScrollListener.onHeaderScroll(dy, percent);
        }
    }
}
