/*
 * Makes a RecyclerView with a LinearLayoutManager behave like a vertical pager. Fling velocities
 * are scaled by a factor, move events can be blocked, and when scrolling stops
 * onScrollStateChanged decides from the first visible child's offset whether the page has settled,
 * needs snapping, or must scroll back. onScrolled records the direction of the latest scroll for
 * that decision, and an OnPageScrollListener is told when dragging starts and when a page settles.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DubbingRecyclerView extends RecyclerView {

    public DubbingRecyclerView(Context context) {
        super(context);
    }

    public DubbingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DubbingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ==============Scroll维持==============
    private float flingFriction = 0.01f;

    private boolean scrollEnabled = true;

    public void setCanScroll(boolean canScroll) {
        this.scrollEnabled = canScroll;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_MOVE is dropped when scrolling is disabled, so down and up events still
        // arrive and taps still reach the list and its children.
        if (!scrollEnabled && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setmFlingFriction(float flingFriction) {
        this.flingFriction = flingFriction;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The int cast truncates toward zero, so with the default factor any velocity below 100
        // becomes 0.
        return super.fling((int) (velocityX * flingFriction), (int) (velocityY * flingFriction));
    }

    // =============Pager维持==============
    private OnPageScrollListener pageScrollListener;

    private boolean hasDragged;
    private boolean isScrollingDown;

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        switch (state) {
            case RecyclerView.SCROLL_STATE_DRAGGING: {
                if (pageScrollListener != null) {
                    pageScrollListener.onScrollStarted();
                }
                // Recorded so the idle branch only snaps after a user drag; this class never
                // clears it.
                hasDragged = true;
                break;
            }

            case RecyclerView.SCROLL_STATE_IDLE: {
                LayoutManager lm = this.getLayoutManager();
                // Only allow this if it's a linear layoutManager
                if (lm instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) lm;

                    //Currently shown item index
                    int firstVisiblePosition = llm.findFirstVisibleItemPosition();
                    // Current view and its properties
                    View currentChild = llm.findViewByPosition(firstVisiblePosition);
                    if (currentChild == null) {
                        break;
                    }
                    int height = currentChild.getHeight();
                    int top = currentChild.getTop();
                    // Check that view is in the actual right state and not a half way state, if it is not in the right position we need to calculate it again!
                    if (Math.abs(top) == this.getPaddingTop() || Math.abs(top) == this.getPaddingTop() * 2) {
                        if (pageScrollListener != null) {
                            pageScrollListener.onPageSettled(firstVisiblePosition);
                        }

                    } else {
                        // Snap the view to make it fully visible
                        if (Math.abs(top) >= height * 0.05f) {
                            if (hasDragged) {
                                snapToItem(isScrollingDown ? firstVisiblePosition + 1 : firstVisiblePosition);
                                if (!isScrollingDown) {
                                    if (pageScrollListener != null) {
                                        pageScrollListener.onPageSettled(firstVisiblePosition);
                                    }
                                }
                            }
                        } else {
                            this.smoothScrollToPosition(firstVisiblePosition);
                        }
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Keeps only the sign of the latest delta, so the direction used at idle is that of the
        // final scroll step.
        isScrollingDown = dy > 0;
    }

    // 将指定position的项滚动到顶部对齐
    private void snapToItem(int firstVisiblePosition) {
        LayoutManager lm = this.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;

            int min = llm.findFirstVisibleItemPosition();
            int max = llm.findLastVisibleItemPosition();

            if (firstVisiblePosition <= min) {
                // 当前index被置底, 向上smooth, 故直接smooth该position即可
                smoothScrollToPosition(firstVisiblePosition);

            } else if (firstVisiblePosition <= max) {
                // 该index在viewing window中, smooth到那里即可
                View currentChild = getChildAt(firstVisiblePosition - min);
                // The child index is the target position minus the first visible position;
                // scrolling by its top brings that child's top edge to the list's top.
                smoothScrollBy(0, currentChild.getTop());
            } else {
                // 该index不在可见范围内, 直接smooth到该position即可
                smoothScrollToPosition(firstVisiblePosition);
            }
        }
    }

    public void setPageScrollListener(OnPageScrollListener listener) {
        this.pageScrollListener = listener;
    }

    public interface OnPageScrollListener {
        void onPageSettled(int position);

        void onScrollStarted();
    }
}
