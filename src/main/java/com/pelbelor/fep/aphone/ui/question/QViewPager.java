/*
 * A ViewPager whose swiping can be switched off. When canScroll is false, both touch methods
 * return false without calling ViewPager, so swipes never change the page. When it is true, an
 * IllegalArgumentException from ViewPager is printed and the event is reported as not handled.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class QViewPager extends ViewPager
{
    /**
     * Swiping is enabled by default.
     */
    private boolean canScroll = true;

    public QViewPager(Context context)
    {
        super(context);
    }

    public QViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Swallow the IllegalArgumentException the parent implementation may throw
        if (canScroll)
        {
            try
            {
                return super.onTouchEvent(ev);

            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (canScroll)
        {
            try
            {
                return super.onInterceptTouchEvent(ev);
            }
            catch (IllegalArgumentException e)
            {
                // The stack trace is printed, then control falls through to return false so the
                // event is not intercepted.
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean isCanScroll()
    {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll)
    {
        // Takes effect from the next touch event.
        this.canScroll = canScroll;
    }
}
