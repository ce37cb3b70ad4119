/*
 * Shows a full-screen dialog whose image pulses by alternately scaling up and down while it is
 * visible. onCreate sizes the window, builds the animation pair, injects the views, and then
 * places the container in one of two ways: centered, or horizontally centered below a fixed top
 * offset. show starts the first scale-up, and each animation's end starts the other. Call
 * setCentered before the dialog is first shown, because Dialog runs onCreate only once.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.utils.DisplayUtils;

public class ReadyGoDialog extends Dialog {

    @ViewInject(R.id.fl_ready)      FrameLayout readyContainer;
    @ViewInject(R.id.iv_ready)      ImageView   readyImage;
    @ViewInject(R.id.tv_time)       TextView    timeText;

    private Animation zoomInAnimation;
    private Animation zoomOutAnimation;

    /**
     * False keeps the default layout: horizontally centered and pushed down by topOffset.
     */
    private boolean centered = false;
    private int topOffset;

    public ReadyGoDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context,   themeResId);
        // 120 dp converted to pixels once, so the margin looks about the same on screens of
        // different density.
        this.topOffset = DisplayUtils.dip2px(context, 120.0F);
    }

    public ReadyGoDialog(@NonNull Context context) {
        this(context, R.style.recorder_dialog);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Top gravity and a match-parent size make the container's top margin count from the top
        // of the screen.
        getWindow().setGravity(Gravity.TOP);
        setContentView(R.layout.dialog_dub_ready_go);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        setCancelable(true);
        initAnimations();
        // Must run before readyContainer is read below, or the field is still null.
        ViewUtils.inject(this, getWindow().getDecorView());

        FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) readyContainer.getLayoutParams();
        if (centered) {
            containerLayoutParams.gravity = Gravity.CENTER;
        } else {
            containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            containerLayoutParams.topMargin = topOffset;
        }

        readyContainer.setLayoutParams(containerLayoutParams);
    }

    @Override
    public void show() {
        super.show();
        playReadyAnimation();
    }

    private void playReadyAnimation() {
        if (readyImage != null) {
            readyImage.startAnimation(zoomInAnimation);
        }
    }

    // 放大与缩小动画交替循环播放
    private void initAnimations() {
        if (zoomInAnimation == null  ||  zoomOutAnimation == null ) {
            // Scales around the view's center from 0.625 to full size; for example, a 160 px image
            // grows from 100 px to 160 px.
            zoomInAnimation = new ScaleAnimation(0.625f, 1.0f, 0.625f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomOutAnimation = new ScaleAnimation(1.0f, 0.625f, 1.0f, 0.625f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            // Each half lasts 150 ms, so one grow-and-shrink cycle takes 300 ms.
            zoomInAnimation.setDuration(150);
            zoomInAnimation.setInterpolator(new AccelerateInterpolator());

            zoomOutAnimation.setInterpolator(new DecelerateInterpolator());
            zoomOutAnimation.setDuration(150);

            zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Starting the opposite animation on end keeps the pulse going with no repeat
                    // count. The loop stops only when the animation is cleared or the listeners
                    // are removed.
                    readyImage.startAnimation(zoomOutAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    readyImage.startAnimation(zoomInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Clearing the view stops the running half, and removing the listeners keeps a pending end
     * callback from restarting the loop.
     */
    public void releaseAnimations() {
        if (readyImage != null) {
            readyImage.clearAnimation();
        }

        if (zoomInAnimation != null) {
            zoomInAnimation.setAnimationListener(null);
            zoomInAnimation = null;
        }
        if (zoomOutAnimation != null) {
            zoomOutAnimation.setAnimationListener(null);
            zoomOutAnimation = null;
        }
    }

    @Override
    public void dismiss() {
        // Stops only the running animation; the listeners stay attached, so a later show restarts
        // the pulse.
        if (readyImage != null) {
            readyImage.clearAnimation();
        }
        super.dismiss();
    }
}
