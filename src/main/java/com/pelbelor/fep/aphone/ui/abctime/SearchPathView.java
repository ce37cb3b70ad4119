/*
 * Draws a stroke a quarter of the path's length that travels around a closed path until the
 * animator driving it is cancelled. setPath builds the PathMeasure that onDraw reads. startSearch
 * creates a repeating 0-to-1 animator and hands it to the listener before starting it. Each frame
 * stores the animated value in progress and redraws. The listener learns of start and end through
 * the animator's own callbacks.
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
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 匹配对手时的搜索动画：一段线沿给定路径（如圆圈）不停地转，直到动画被取消
 */
public class SearchPathView extends View {
    /**
     * Milliseconds for one full lap of the path; each repeat of the animator is one lap.
     */
    private static final long ROUND_DURATION = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path segment = new Path();
    private PathMeasure pathMeasure;
    /**
     * Fraction from 0 to 1 of the path length where the drawn segment begins. The animator writes
     * it and onDraw reads it.
     */
    private float progress;

    public interface SearchListener {
        /** 动画创建后交给页面，页面匹配结束时取消它 */
        void onAnimatorCreated(ValueAnimator valueAnimator);

        void onSearchStart();

        void onSearchEnd();
    }

    public SearchPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8);
        paint.setColor(Color.WHITE);
    }

    public void setPath(Path path) {
        // forceClosed is true, so the measured length includes the closing edge and the
        // wrap-around in onDraw joins the end back to the start.
        pathMeasure = new PathMeasure(path, true);
        invalidate();
    }

    public void startSearch(final SearchListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ROUND_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        // With infinite repeats the animator never finishes by itself, so onSearchEnd runs only
        // when something outside stops the animator.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onSearchStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onSearchEnd();
            }
        });
        // The listener gets the animator before start(), so it already holds it when onSearchStart
        // fires and can cancel it later.
        listener.onAnimatorCreated(animator);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until setPath is called there is nothing to measure, so nothing is drawn.
        if (pathMeasure == null) {
            return;
        }
        float length = pathMeasure.getLength();
        float start = length * progress;
        // Worked example: length 400 and progress 0.9 give start 360 and end 460. The first
        // getSegment takes 360 to 400, and the wrap below appends 0 to 60.
        float end = start + length / 4;
        segment.reset();
        pathMeasure.getSegment(start, Math.min(end, length), segment, true);
        if (end > length) {
            pathMeasure.getSegment(0, end - length, segment, true);
        }
        canvas.drawPath(segment, paint);
    }
}
