package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关闭手势翻页的 ViewPager；页面里有缩放图片等手势时吞掉 ViewPager 的越界异常
 * swipeEnabled：当前模式是否允许滑动翻页；setPagingScroll：临时锁住滑动（如下载中）
 */
public class HackyViewPager extends ViewPager {
    public boolean swipeEnabled = true;
    private boolean pagingScroll = true;

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingScroll(boolean scroll) {
        this.pagingScroll = scroll;
    }

    private boolean canSwipe() {
        return swipeEnabled && pagingScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwipe() && super.onTouchEvent(ev);
    }
}
