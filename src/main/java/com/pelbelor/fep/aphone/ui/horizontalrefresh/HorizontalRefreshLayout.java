/*
 * Lets the first child be dragged sideways past its edge to reveal a header on that side, and
 * starts a refresh when the drag is released far enough. onInterceptTouchEvent takes over a
 * gesture only when the content can no longer scroll that way and that side has a header.
 * onTouchEvent then moves the content and headers through moveTo, which keeps the shared offset. A
 * release past the header's width pins the header open, sets refreshing and calls the listener.
 * finishRefresh must be called to slide back and accept new pulls.
 */
package com.pelbelor.fep.aphone.ui.horizontalrefresh;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 横向拉动刷新：内容（第一个子 View，如 ViewPager）滑到左/右尽头后继续拉，露出该侧的头部，
 * 拉过头部宽度松手即回调刷新，finishRefresh 后复原
 */
public class HorizontalRefreshLayout extends FrameLayout {
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    /**
     * Slots LEFT and RIGHT. A null slot means pulling toward that side is never started.
     */
    private final View[] headers = new View[2];
    private final int touchSlop;
    private HorizontalRefreshListener refreshCallback;
    private boolean enable = true;
    private boolean dragging;
    private boolean refreshing;
    /**
     * Reset to the current x when dragging begins, so the pull distance counts from that point and
     * not from the first touch.
     */
    private float downX;
    /**
     * Current horizontal translation of the content. A positive value shows the left header and a
     * negative value shows the right one.
     */
    private float offset;

    public HorizontalRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRefreshCallback(HorizontalRefreshListener callback) {
        this.refreshCallback = callback;
    }

    /**
     * @param position 0 左侧，1 右侧
     */
    public void setHeaderView(View header, int position) {
        if (headers[position] != null) {
            removeView(headers[position]);
        }
        headers[position] = header;
        addView(header, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                (position == LEFT ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
        // Hides the new header just outside the edge. Its width may still be 0 here, so onLayout
        // applies the offset again.
        moveTo(0);
    }

    public void finishRefresh() {
        refreshing = false;
        moveTo(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Header widths are only known after layout. Reapplying the offset here keeps the headers
        // off-screen instead of over the content.
        moveTo(offset);
    }

    private View content() {
        return getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh is running, no new pull can start until finishRefresh clears the flag.
        if (!enable || refreshing || content() == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A drag begins only when it is past the touch slop, a header exists on the
                // revealed side, and the content cannot scroll further that way (-1 is toward its
                // start when pulling right).
                if (Math.abs(dx) > touchSlop && headerFor(dx) != null
                        && !ViewCompat.canScrollHorizontally(content(), dx > 0 ? -1 : 1)) {
                    dragging = true;
                    downX = ev.getX();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The finger distance is halved for resistance and then capped at 1.5 header
                // widths. For example, 300px of movement with a 100px header gives 150, which
                // equals the cap.
                float dx = (ev.getX() - downX) / 2;
                View header = headerFor(dx);
                moveTo(header == null ? 0 : Math.signum(dx) * Math.min(Math.abs(dx), header.getWidth() * 1.5f));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                View pulled = headerFor(offset);
                // Without a callback the pull always springs back. Otherwise it snaps to exactly
                // the header width and stays there until finishRefresh.
                if (pulled != null && Math.abs(offset) >= pulled.getWidth() && refreshCallback != null) {
                    refreshing = true;
                    moveTo(Math.signum(offset) * pulled.getWidth());
                    if (offset > 0) {
                        refreshCallback.onLeftRefreshing();
                    } else {
                        refreshCallback.onRightRefreshing();
                    }
                } else {
                    moveTo(0);
                }
                break;
        }
        return true;
    }

    /** dx 为正（向右拉）露出左侧头部 */
    private View headerFor(float dx) {
        // Zero displacement returns null, which callers treat as no header.
        return dx > 0 ? headers[LEFT] : dx < 0 ? headers[RIGHT] : null;
    }

    private void moveTo(float offset) {
        this.offset = offset;
        if (content() != null) {
            content().setTranslationX(offset);
        }
        if (headers[LEFT] != null) {
            // Gravity places the left header at the left edge, and subtracting its width moves it
            // just off-screen. Adding offset makes it slide in together with the content.
            headers[LEFT].setTranslationX(offset - headers[LEFT].getWidth());
        }
        if (headers[RIGHT] != null) {
            headers[RIGHT].setTranslationX(offset + headers[RIGHT].getWidth());
        }
    }
}
