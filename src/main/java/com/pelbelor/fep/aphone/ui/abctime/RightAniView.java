/*
 * Success mark animation. One ValueAnimator moves progress from 0 to 1 over 800ms, and onDraw
 * turns that into a circle swept clockwise from the top in the first half and a check mark traced
 * along its path in the second. The end listener runs when the animator ends, and a cancel also
 * ends it. Colour and stroke width live on the shared paint and apply from the next draw.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * “答对了”动画：先画一个圆，再画出圆里的对勾，画完回调
 */
public class RightAniView extends View {
    private static final long DURATION = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path check = new Path();
    private final Path checkPart = new Path();
    /**
     * Animation fraction from 0 to 1, written by the animator and read by onDraw.
     */
    private float progress;
    private OnAnimationEndListener onAnimationEndListener;
    /** 正在播放的动画（对话框关闭时取消） */
    public ValueAnimator animator;

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public RightAniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Green is the default until setColor changes it.
        paint.setColor(Color.GREEN);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setOnAnimationEndListener(OnAnimationEndListener listener) {
        this.onAnimationEndListener = listener;
    }

    public void playAnimation() {
        // Each call makes a new animator with new listeners. An earlier animator keeps running
        // unless it is cancelled.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // With a 0 to 1 range, the animated fraction is the same as the animated value.
                progress = animation.getAnimatedFraction();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onAnimationEndListener != null) {
                    onAnimationEndListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(80 * density), widthMeasureSpec), resolveSize(Math.round(80 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The inset of one stroke width keeps the centred stroke inside the view.
        float inset = paint.getStrokeWidth();
        // Centres a square on the longer side. For 200×160 with an 8px stroke, left is 28, top is
        // 8 and the diameter is 144.
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        float diameter = size - 2 * inset;
        oval.set(left, top, left + diameter, top + diameter);
        // 前一半时间画圆，后一半画对勾
        canvas.drawArc(oval, -90, 360 * Math.min(progress * 2, 1), false, paint);
        // At progress 0.75 the circle is complete and half of the check's length is drawn.
        if (progress > 0.5f) {
            check.reset();
            // The check points are fractions of the circle's box, so the mark scales with the
            // view.
            check.moveTo(left + diameter * 0.27f, top + diameter * 0.52f);
            check.lineTo(left + diameter * 0.44f, top + diameter * 0.68f);
            check.lineTo(left + diameter * 0.74f, top + diameter * 0.36f);
            // The path is rebuilt every frame, and PathMeasure gives its total length so a leading
            // part can be cut from it.
            PathMeasure measure = new PathMeasure(check, false);
            checkPart.reset();
            // Maps 0.5 to 1 onto 0 to the full length. Passing true starts the piece with a move
            // to its first point.
            measure.getSegment(0, measure.getLength() * (progress - 0.5f) * 2, checkPart, true);
            canvas.drawPath(checkPart, paint);
        }
    }
}
