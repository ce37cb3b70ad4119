/*
 * ImageView that adds the checked state to its drawable state when set checked, so a state-list
 * drawable can show it. When checked with animation, it grows from 40% to full size. If a root
 * view is set, eight yellow dots also spread out from the button's centre in the root's overlay,
 * fading as they go, and the overlay is removed when the animator reaches the end.
 */
package com.pelbelor.fep.aphone.ui.shinebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 星星按钮：选中时为 checked 状态（图片用选择器区分），带动画选中时按钮弹一下、
 * 在根布局上从按钮中心向外放出一圈光点
 */
public class ShineButton extends ImageView {
    /**
     * Merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private static final int SHINE_COUNT = 8;
    private static final long DURATION = 600;

    private boolean checked;
    private View rootView;

    public ShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 光点画在这个 View 上（按钮所在的根布局） */
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setChecked(boolean checked, boolean anim) {
        this.checked = checked;
        refreshDrawableState();
        if (checked && anim) {
            // Starts at 40% size and grows back to full size over DURATION.
            setScaleX(0.4f);
            setScaleY(0.4f);
            animate().scaleX(1).scaleY(1).setDuration(DURATION).start();
            if (rootView != null) {
                shine();
            }
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so the checked state fits when it is merged in.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    private void shine() {
        int[] root = new int[2];
        int[] self = new int[2];
        rootView.getLocationInWindow(root);
        getLocationInWindow(self);
        // The button's centre in the root's coordinates is the difference of their window
        // positions plus half the button's size. The dots are scaled to the button's larger side.
        final ShineDrawable shine = new ShineDrawable(self[0] - root[0] + getWidth() / 2f, self[1] - root[1] + getHeight() / 2f,
                Math.max(getWidth(), getHeight()));
        // The bounds cover the whole root so the dots can travel beyond the button.
        shine.setBounds(0, 0, rootView.getWidth(), rootView.getHeight());
        rootView.getOverlay().add(shine);
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shine.progress = animation.getAnimatedFraction();
                shine.invalidateSelf();
                // The drawable removes itself from the overlay on the last frame.
                if (shine.progress >= 1) {
                    rootView.getOverlay().remove(shine);
                }
            }
        });
        animator.start();
    }

    private static class ShineDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float cx;
        private final float cy;
        private final float size;
        float progress;

        ShineDrawable(float cx, float cy, float size) {
            this.cx = cx;
            this.cy = cy;
            this.size = size;
            paint.setColor(Color.parseColor("#FFD200"));
        }

        @Override
        public void draw(Canvas canvas) {
            // The distance grows from half the size to 1.5 times the size while alpha fades to 0.
            // At progress 0.5 the distance equals the size and alpha is 128.
            float distance = size * (0.5f + progress);
            paint.setAlpha(Math.round(255 * (1 - progress)));
            for (int i = 0; i < SHINE_COUNT; i++) {
                // The dots are equally spaced around the centre, each with a radius of one twelfth
                // of the size.
                double angle = 2 * Math.PI * i / SHINE_COUNT;
                canvas.drawCircle(cx + (float) Math.cos(angle) * distance, cy + (float) Math.sin(angle) * distance, size / 12, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
