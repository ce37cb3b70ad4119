package com.pelbelor.fep.aphone.util;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class RegionAnimator {
    private static float[] tempPosition = new float[2];

    ValueAnimator scrollAnimator;
    ValueAnimator viewAnimator;

    public void animateLayout(final View view, final float startX, final float startY, final float  startWidth, final float startHeight,
                              final float endX, final float endY, final float endWidth, final float endHeight,
                              Animator.AnimatorListener listener, int duration) {
        viewAnimator = ValueAnimator.b(0f, 1f).d(500);
        viewAnimator.a(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rate = (float) animation.u();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                float changeX = (endX - startX) * rate;
                float changeY = (endY - startY) * rate;
                float changeWidth = (endWidth - startWidth) * rate;
                float changeHeight = (endHeight - startHeight) * rate;

                params.gravity = Gravity.LEFT;
                params.leftMargin = (int) (changeX + startX);
                params.topMargin = (int) (changeY + startY);
                params.width = (int) (changeWidth + startWidth);
                params.height = (int) (changeHeight + startHeight);
                view.setLayoutParams(params);
            }
        });
        viewAnimator.d(duration);
        if (listener != null) {
            viewAnimator.a(listener);
        }
        viewAnimator.a();
    }

    public void animateScroll(final ScrollView scrollView, float startY, float endY, int duration) {
        scrollAnimator = ValueAnimator.b(startY, endY);
        scrollAnimator.a(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rate = (float) animation.u();

                scrollView.scrollTo(0, (int) rate);
            }
        });
        scrollAnimator.d(duration);
        scrollAnimator.a();
    }

    public void cancelAnimations() {
        if (viewAnimator != null) {
            viewAnimator.b();
        }
        if (scrollAnimator != null) {
            scrollAnimator.b();
        }
    }

    public static void animateAlongOval(float ovalLeft, float ovalTop, float ovalRight, float ovalBottom, final ImageView view, final AnimationCallback callback) {
        Path path = new Path();


        RectF rectF = new RectF(ovalLeft, ovalTop, ovalRight, ovalBottom);
        path.addOval(rectF, Path.Direction.CW);
        final PathMeasure measure = new PathMeasure(path, true);
        measure.getLength();

        ValueAnimator animator = ValueAnimator.b(0, measure.getLength());

        animator.d(5000);
        animator.a(-1);
        animator.a(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rate = (float) animation.u();
                Log.i("Value::", rate + "");
                measure.getPosTan(rate, tempPosition, null);
                view.setTranslationX(tempPosition[0]);
                view.setTranslationY(tempPosition[1]);
            }
        });

        animator.a(new Animator.AnimatorListener(){
            @Override
            public void a(Animator animation) {
                callback.onAnimationStart();

            }

            @Override
            public void b(Animator animation) {
                callback.onAnimationEnd();

            }

            @Override
            public void c(Animator animation) {

            }

            @Override
            public void d(Animator animation) {

            }
        });
        callback.onAnimatorCreated(animator);
        animator.a();
    }

    public interface AnimationCallback {
        void onAnimatorCreated(ValueAnimator animation);
        void onAnimationStart();
        void onAnimationEnd();
    }
}
