/*
 * ViewPager whose swipe paging can be switched off through pagingEnabled. Interception also drops
 * an IllegalArgumentException from the superclass and treats it as no interception.
 */
package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以锁住手势翻页的 ViewPager（如考一考模式、下载中）；页面里有缩放图片等手势时吞掉 ViewPager 的越界异常
 */
public class HackyViewPager extends ViewPager {
    /** 是否允许滑动翻页 */
    public boolean pagingEnabled = true;

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingScroll(boolean scroll) {
        this.pagingEnabled = scroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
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
        // When paging is off, touches are not consumed and pages cannot be dragged.
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
