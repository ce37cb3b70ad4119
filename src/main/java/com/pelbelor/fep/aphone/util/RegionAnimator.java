/*
 * Animates view geometry and scrolling with value animators. animateLayout and animateScroll each
 * start one animator and store it in a field, so cancelAnimations can stop the most recent layout
 * and scroll animation. A new call replaces the field without stopping the earlier animator. The
 * static animateAlongOval moves an ImageView around an oval forever. No field holds that animator,
 * so it is passed to the caller through AnimationCallback. All oval animations write into one
 * static position buffer on every frame.
 */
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
    /**
     * Receives the x and y from getPosTan on each frame. Because it is static, every running oval
     * animation shares it.
     */
    private static float[] tempPosition = new float[2];

    ValueAnimator scrollAnimator;
    ValueAnimator viewAnimator;

    /**
     * Interpolates margins and size linearly from start to end. For example, startX 0 and endX 200
     * at progress 0.25 give leftMargin 50, and results are truncated to int. The view must sit in
     * a FrameLayout, because its layout params are cast to FrameLayout.LayoutParams on every
     * frame.
     */
    public void animateLayout(final View view, final float startX, final float startY, final float  startWidth, final float startHeight,
                              final float endX, final float endY, final float endWidth, final float endHeight,
                              Animator.AnimatorListener listener, int duration) {
        viewAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        viewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rate = (float) animation.getAnimatedValue();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                float changeX = (endX - startX) * rate;
                float changeY = (endY - startY) * rate;
                float changeWidth = (endWidth - startWidth) * rate;
                float changeHeight = (endHeight - startHeight) * rate;

                // Left gravity keeps leftMargin measured from the parent's left edge.
                params.gravity = Gravity.LEFT;
                params.leftMargin = (int) (changeX + startX);
                params.topMargin = (int) (changeY + startY);
                params.width = (int) (changeWidth + startWidth);
                params.height = (int) (changeHeight + startHeight);
                // Setting the params again makes the new margins and size take effect for this
                // frame.
                view.setLayoutParams(params);
            }
        });
        // The duration passed in replaces the 500 ms set when the animator was built.
        viewAnimator.setDuration(duration);
        if (listener != null) {
            viewAnimator.addListener(listener);
        }
        viewAnimator.start();
    }

    /**
     * Animates the scroll offset directly from startY to endY rather than a 0..1 rate, and always
     * keeps x at 0.
     */
    public void animateScroll(final ScrollView scrollView, float startY, float endY, int duration) {
        scrollAnimator = ValueAnimator.ofFloat(startY, endY);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rate = (float) animation.getAnimatedValue();

                scrollView.scrollTo(0, (int) rate);
            }
        });
        scrollAnimator.setDuration(duration);
        scrollAnimator.start();
    }

    /**
     * Only the animators from the latest calls are reachable here. Either field is null if its
     * method was never called.
     */
    public void cancelAnimations() {
        if (viewAnimator != null) {
            viewAnimator.cancel();
        }
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
    }

    public static void animateAlongOval(float ovalLeft, float ovalTop, float ovalRight, float ovalBottom, final ImageView view, final AnimationCallback callback) {
        Path path = new Path();


        RectF rectF = new RectF(ovalLeft, ovalTop, ovalRight, ovalBottom);
        path.addOval(rectF, Path.Direction.CW);
        final PathMeasure measure = new PathMeasure(path, true);
        measure.getLength();

        // Animates the distance travelled along the closed path, so each 5-second pass goes once
        // around the oval and then restarts.
        ValueAnimator animator = ValueAnimator.ofFloat(0, measure.getLength());

        animator.setDuration(5000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rate = (float) animation.getAnimatedValue();
                Log.i("Value::", rate + "");
                // The point is in the coordinates given for the oval. These are applied as
                // translation offsets from the view's laid-out position, not as absolute screen
                // positions.
                measure.getPosTan(rate, tempPosition, null);
                view.setTranslationX(tempPosition[0]);
                view.setTranslationY(tempPosition[1]);
            }
        });

        animator.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onAnimationStart();

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With infinite repeat this fires only after the animator is stopped, for example
                // through the instance given to onAnimatorCreated.
                callback.onAnimationEnd();

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Handed to the caller before start, so the caller can stop an animator that nothing else
        // references.
        callback.onAnimatorCreated(animator);
        animator.start();
    }

    public interface AnimationCallback {
        void onAnimatorCreated(ValueAnimator animation);
        void onAnimationStart();
        void onAnimationEnd();
    }
}
