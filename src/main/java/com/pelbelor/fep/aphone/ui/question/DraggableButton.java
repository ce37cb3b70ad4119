/*
 * Provides a button the user can drag inside its ScrollView ancestor or the screen. onTouch moves
 * it by raw-coordinate deltas with super.layout, clamped to maxRight and maxBottom. On release, a
 * very small or very large move counts as a click, and any other move springs back to where the
 * touch began. saveOriginalBounds records a first position, after which the overridden layout
 * keeps the button where it is instead of taking the parent's placement. alignTo and
 * animateToOrigin go through animateLayout, which jumps at once unless needMoveAnima is set.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

@SuppressLint("ClickableViewAccessibility")
public class DraggableButton extends Button implements View.OnTouchListener {

    /**
     * Captured once by saveOriginalBounds; all four being zero means nothing has been captured
     * yet.
     */
    public int originLeft;
    public int originTop;
    public int originRight;
    public int originBottom;
    private ScrollView scrollParent;
    /**
     * Upper limits for dragging, set by findScrollParent on the first handled touch.
     */
    public int maxRight;
    public int maxBottom;
    /**
     * Raw screen coordinates of the previous touch event, used to compute each move's delta.
     */
    public int lastRawX;
    public int lastRawY;
    /**
     * Bounds at ACTION_DOWN: the position restored after a non-click release and the reference for
     * how far the drag went.
     */
    private int touchStartLeft;
    private int touchStartRight;
    private int touchStartTop;
    private int touchStartBottom;
    /**
     * Decides on release whether the gesture is treated as a click.
     */
    private boolean tapPending = true;
    /**
     * When false, animateLayout jumps instantly; it becomes true on the first click-release.
     */
    private boolean needMoveAnima = false;
    private boolean movableByTouch = true;
    /**
     * Makes the ancestor search run only once, on the first handled touch.
     */
    private boolean scrollParentFound = false;
    private com.nineoldandroids.animation.Animator.AnimatorListener animatorListener;
    private View btnBackgroundView;

    public DraggableButton(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public DraggableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public DraggableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    /**
     * Records bounds only while all four origin fields are still zero, so it should run after the
     * first layout. A button really laid out at 0,0,0,0 would be recorded again on every call.
     */
    public void saveOriginalBounds() {
        if (originLeft == 0 && originRight == 0 && originBottom == 0 && originTop == 0) {
            originLeft = getLeft();
            originTop = getTop();
            originRight = getRight();
            originBottom = getBottom();
        }
    }

    /**
     * Walks up the ancestors to the first ScrollView. If one is found, the width limit is the
     * screen width and the height limit is the larger of its first child's height and the screen
     * height. Otherwise both limits are the screen size.
     */
    private void findScrollParent(ViewParent parent) {
        if (parent == null) {
            scrollParent = null;
            maxRight = CommonUtils.getScreenWidth(getContext());
            maxBottom = CommonUtils.getScreenHeight(getContext());
        } else if (parent instanceof ScrollView) {
            scrollParent = (ScrollView) parent;
            maxRight = CommonUtils.getScreenWidth(getContext());
            maxBottom = Math.max(scrollParent.getChildAt(0).getHeight(), CommonUtils.getScreenHeight(getContext()));
        } else {
            findScrollParent(parent.getParent());
        }
    }

    /**
     * 将该按钮移动到某个view所在的位置
     */
    public void alignTo(View targetView) {
        // Target position is the target parent's left/top plus the target's own left/top, and the
        // button keeps its own size. Example: parent at (100,400) and target at (20,10) move the
        // button's top-left to (120,410).
        if (targetView != null) {
            ViewGroup targetParent = (ViewGroup) targetView.getParent();
            int segmentLeft = targetParent.getLeft() + targetView.getLeft();
            int segmentTop = targetParent.getTop() + targetView.getTop();
            animateLayout(segmentLeft, segmentTop, segmentLeft + getWidth(), segmentTop + getHeight(), 200);
        }
    }

    public void animateToOrigin() {
        animateLayout(originLeft, originTop, originRight, originBottom, 200);
    }

    /**
     * The instant path also makes the button clickable. The animated path adds one reused listener
     * that disables clicks at start and restores them at end or cancel.
     */
    public void animateLayout(int left, int top, int right, int bottom, int duration) {
        if (!needMoveAnima) {
            setClickable(true);
            super.layout(left, top, right, bottom);
        } else {
            // Animates through the view's left, right, top and bottom properties by name, from
            // current values to the targets over duration ms.
            com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofPropertyValuesHolder(this,
                    new com.nineoldandroids.animation.PropertyValuesHolder[]{
                            com.nineoldandroids.animation.PropertyValuesHolder.ofInt("left", new int[]{left}),
                            com.nineoldandroids.animation.PropertyValuesHolder.ofInt("right", new int[]{right}),
                            com.nineoldandroids.animation.PropertyValuesHolder.ofInt("top", new int[]{top}),
                            com.nineoldandroids.animation.PropertyValuesHolder.ofInt("bottom", new int[]{bottom})}).setDuration(duration);

            if (animatorListener == null) {
                animatorListener = new com.nineoldandroids.animation.Animator.AnimatorListener() {

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        setClickable(true);
                        Log.i("@@@@@@", " onAnimationEnd position " + getLeft() + ", " + getTop() + ", " + getRight() + ", " + getBottom());
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                        setClickable(true);
                    }

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        setClickable(false);
                    }
                };
            }
            animator.addListener(animatorListener);
            animator.start();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With dragging disabled the touch is consumed, so no click fires either.
        if (!isMovableByTouch()) {
            return true;
        }
        if (!scrollParentFound) {
            scrollParentFound = true;
            findScrollParent(getParent());
        }

        // While the finger is down or moving, the ScrollView is asked not to intercept, so it does
        // not take the drag as a scroll; a release hands control back.
        if (scrollParent != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                scrollParent.requestDisallowInterceptTouchEvent(false);
            } else {
                scrollParent.requestDisallowInterceptTouchEvent(true);
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts as not a click; the release branch decides.
                tapPending = false;
                // BackgroundView ignores the bounds passed in, so this call lays it out at the
                // origin rectangle inset by 4px.
                getBtnBackgroundView().layout(0, 0, 0, 0);

                touchStartLeft = v.getLeft();
                touchStartTop = v.getTop();
                touchStartRight = v.getRight();
                touchStartBottom = v.getBottom();
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A move larger than the button's height or width counts as a click, and so does a
                // move of at most 2px on either axis. Example: an 80x40 button moved 50 down
                // counts (50 > 40), and so does one moved 10 down and 1 across (1 ≤ 2). One moved
                // 10 down and 10 across animates back.
                int verticalOffset = Math.abs(getTop() - touchStartTop);
                int horizontalOffset = Math.abs(getLeft() - touchStartLeft);
                if (verticalOffset > getHeight() || horizontalOffset > getWidth()) {
                    tapPending = true;
                }
                // 几乎没有移动时按点击处理
                if (!tapPending) {
                    if (verticalOffset <= 2 || horizontalOffset <= 2) {
                        tapPending = true;
                    }
                }
                // A click enables move animation before performClick, so alignTo or
                // animateToOrigin called from the click handler animates. Otherwise the button
                // springs back over 100ms.
                if (tapPending && isClickable()) {
                    needMoveAnima = true;
                    performClick();
                } else {
                    animateLayout(touchStartLeft, touchStartTop, touchStartRight, touchStartBottom, 100);
                }
                // Consuming UP and CANCEL keeps the Button's own touch handling from seeing them;
                // DOWN and MOVE return false and still reach it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Deltas come from raw screen coordinates, so moving the button itself does not
                // skew them.
                int dx = (int) event.getRawX() - lastRawX;
                int dy = (int) event.getRawY() - lastRawY;

                int nl = v.getLeft() + dx;
                int nt = v.getTop() + dy;
                int nr = v.getRight() + dx;
                int nb = v.getBottom() + dy;

                // Each clamp keeps the size. Example: nl = -15 with width 80 becomes 0..80, and an
                // nr past maxRight shifts the button to end exactly at maxRight.
                if (nl < 0) {
                    nl = 0;
                    nr = nl + v.getWidth();
                }
                if (nr > maxRight) {
                    nr = maxRight;
                    nl = nr - v.getWidth();
                }
                if (nt < 0) {
                    nt = 0;
                    nb = nt + v.getHeight();
                }
                if (nb > maxBottom) {
                    nb = maxBottom;
                    nt = nb - v.getHeight();
                }

                // super.layout bypasses the override below, which would otherwise keep the old
                // bounds once an origin is recorded.
                super.layout(nl, nt, nr, nb);
                Log.i("@@@@@@", "position " + nl + ", " + nt + ", " + nr + ", " + nb);
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
        }

        return false;
    }

    // 记录了原始位置后，父布局重新布局时保持当前位置
    @Override
    public void layout(int l, int t, int r, int b) {
        // Before an origin is recorded the parent's bounds are taken. Afterwards the button
        // re-lays itself at its current bounds, so a parent relayout does not undo a drag or
        // alignment.
        if (originLeft == 0 && originRight == 0 && originBottom == 0 && originTop == 0) {
            super.layout(l, t, r, b);
        } else {
            super.layout(getLeft(), getTop(), getRight(), getBottom());
        }
    }

    /**
     * Created on first request only, with the gray-line background color.
     */
    public View getBtnBackgroundView() {
        if (btnBackgroundView == null) {
            btnBackgroundView = new BackgroundView(getContext());
            btnBackgroundView.setBackgroundColor(getResources().getColor(R.color.question_gray_line));
        }
        return btnBackgroundView;
    }

    public boolean isNeedMoveAnima() {
        return needMoveAnima;
    }

    public void setNeedMoveAnima(boolean needMoveAnima) {
        this.needMoveAnima = needMoveAnima;
    }

    public boolean isMovableByTouch() {
        return movableByTouch;
    }

    public void setMovableByTouch(boolean movable) {
        this.movableByTouch = movable;
    }

    /**
     * Measures as 0x0, reports zero padding and margins, and always lays itself out at the
     * enclosing button's origin inset by 4px on each side. Example: origin (100,200,300,260) gives
     * (104,204,296,256).
     */
    private class BackgroundView extends View {

        /**
         * Returned by getLayoutParams, with its margins reset to zero on every call.
         */
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        public BackgroundView(Context context) {
            super(context);
        }

        public BackgroundView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(0, 0);
        }

        @Override
        public ViewGroup.LayoutParams getLayoutParams() {
            layoutParams.setMargins(0, 0, 0, 0);
            return layoutParams;
        }

        @Override
        public int getPaddingBottom() {
            return 0;
        }

        @Override
        public int getPaddingLeft() {
            return 0;
        }

        @Override
        public int getPaddingRight() {
            return 0;
        }

        @Override
        public int getPaddingTop() {
            return 0;
        }

        @Override
        public void layout(int l, int t, int r, int b) {
            super.layout(originLeft + 4,
                    originTop + 4,
                    originRight - 4,
                    originBottom - 4);
        }
    }

}
