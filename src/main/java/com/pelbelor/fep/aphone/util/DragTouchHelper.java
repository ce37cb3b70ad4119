/*
 * Lets a view be dragged inside its parent by changing its translation with each finger movement,
 * clamped to bounds taken from the parent's size and padding, and reports a short touch as a
 * click. setDragEnabled installs or removes the touch listener. The first ACTION_DOWN measures the
 * bounds once and later gestures reuse them. Because horizontalLocked starts true and nothing here
 * clears it, only the vertical translation changes by default.
 */
package com.pelbelor.fep.aphone.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DragTouchHelper {

    private View view;
    /**
     * Bounds are measured only on the first press, so a later change to the layout does not update
     * them.
     */
    private boolean firstTouch = true;
    private float lastRawX;
    private float lastRawY;
    /**
     * leftBound and topBound are distances the view may travel toward the left and top, applied
     * negated; rightBound and bottomBound are distances toward the far edges.
     */
    private float leftBound;
    private float topBound;
    private float rightBound;
    private float bottomBound;
    /**
     * A touch is told apart from a drag by its duration alone.
     */
    private long touchDownTime;
    private boolean horizontalLocked = true;
    private View.OnClickListener clickListener;

    public DragTouchHelper(View view) {
        this.view = view;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    public void setDragEnabled(boolean enabled) {
        if (enabled) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view1, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownTime = System.currentTimeMillis();
                            if (firstTouch) {
                                ViewGroup parent = (ViewGroup) view.getParent();
                                leftBound = view.getTranslationX() + parent.getPaddingRight() + view.getLeft();
                                topBound = parent.getPaddingTop() + view.getTranslationY() + view.getTop();
                                // Example: parent width 1080, right padding 0 and view right edge
                                // 900 give rightBound 180, so translationX may reach 180.
                                rightBound = parent.getMeasuredWidth() - parent.getPaddingRight() - view.getRight();
                                bottomBound = parent.getMeasuredHeight() - parent.getPaddingBottom() - view.getBottom();
                                firstTouch = false;
                            }
                            lastRawX = event.getRawX();
                            lastRawY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float rawX = event.getRawX();
                            float rawY = event.getRawY();
                            // Raw screen coordinates are used because they are not affected by the
                            // view's own translation during the drag.
                            float dX = rawX - lastRawX;
                            float dY = rawY - lastRawY;
                            float targetDx = view.getTranslationX() + dX;
                            float targetDy = view.getTranslationY() + dY;

                            //防止越界
                            if (targetDx < -leftBound) {
                                targetDx = -leftBound;
                            }
                            if (targetDy < -topBound) {
                                targetDy = -topBound;
                            }
                            if (targetDx > rightBound) {
                                targetDx = rightBound;
                            }
                            if (targetDy > bottomBound) {
                                targetDy = bottomBound;
                            }

                            if (!horizontalLocked) {
                                view.setTranslationX(targetDx);
                            }
                            view.setTranslationY(targetDy);

                            lastRawX = rawX;
                            lastRawY = rawY;
                            break;
                        case MotionEvent.ACTION_UP:
                            // Any touch released within 200 ms counts as a click, even if the
                            // finger moved.
                            if (clickListener != null && System.currentTimeMillis() - touchDownTime < 200) {
                                clickListener.onClick(view);
                            }
                            break;
                    }
                    // Consuming every event keeps the whole gesture coming to this listener, and
                    // the view's own click handling does not run.
                    return true;
                }
            });
        } else {
            view.setOnTouchListener(null);
        }
    }
}
