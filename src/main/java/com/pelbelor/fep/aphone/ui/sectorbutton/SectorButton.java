/*
 * Touch feedback drawable for a view. A touch on the anchor puts a circle at the touch point in
 * the anchor's overlay, and a wedge inside it sweeps a full turn over the long-press timeout. The
 * circle is removed when the touch ends or is cancelled. The Builder gathers colours and a dp
 * radius, and building it installs it as the anchor's touch listener. release removes the overlay
 * and the listener.
 */
package com.pelbelor.fep.aphone.ui.sectorbutton;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 按压反馈：在目标 View 上按住时，按下处出现一个圆，圆里的扇形在长按时长内转满一圈，松手消失
 */
public class SectorButton extends Drawable implements View.OnTouchListener {
    private final View anchor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int color;
    private final int backgroundColor;
    /**
     * The Builder's radius in dp, converted to pixels with the screen density.
     */
    private final float radiusPx;
    private ValueAnimator animator;
    private float sweep;

    private SectorButton(Builder builder) {
        anchor = builder.anchor;
        color = builder.color;
        backgroundColor = builder.backgroundColor;
        radiusPx = builder.radius * anchor.getResources().getDisplayMetrics().density;
        // Replaces any touch listener the anchor already had.
        anchor.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                show(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hide();
                break;
        }
        // Returning false leaves the event for the anchor's own touch handling, such as clicks.
        return false;
    }

    private void show(float x, float y) {
        // Clears any earlier circle and animator so only one is ever shown.
        hide();
        // Overlay coordinates match the anchor's, so the touch point becomes the circle's centre.
        setBounds(Math.round(x - radiusPx), Math.round(y - radiusPx), Math.round(x + radiusPx), Math.round(y + radiusPx));
        anchor.getOverlay().add(this);
        animator = ValueAnimator.ofFloat(0, 360);
        // The wedge completes a full turn exactly when the long-press timeout runs out.
        animator.setDuration(ViewConfiguration.getLongPressTimeout());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweep = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    private void hide() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        anchor.getOverlay().remove(this);
    }

    /** 页面销毁时调用 */
    public void release() {
        // Ends any running animation, removes the drawable from the overlay and detaches it from
        // the anchor.
        hide();
        anchor.setOnTouchListener(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // The background disc is drawn first, then the wedge from the top covering sweep degrees
        // on top of it.
        oval.set(getBounds());
        paint.setColor(backgroundColor);
        canvas.drawOval(oval, paint);
        paint.setColor(color);
        canvas.drawArc(oval, -90, sweep, true, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final View anchor;
        private int color;
        private int backgroundColor;
        private float radius;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /** 圆的半径（dp） */
        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public SectorButton build() {
            return new SectorButton(this);
        }
    }
}
