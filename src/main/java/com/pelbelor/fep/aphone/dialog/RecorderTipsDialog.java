/*
 * A full-screen recording-tips overlay with three looks: volume (mic plus level icon), cancel
 * (cancel icon) and too short (short-time icon), each with a tip line underneath. Each state
 * method is a no-op while the dialog is not showing. Every show() starts again from the volume
 * look with the slide-up hint. The constructor requires a BaseActivity, used for resources and for
 * posting text to its UI thread. setCentered must be set before the first show, because only
 * onCreate reads it.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.utils.DisplayUtils;

public class RecorderTipsDialog extends Dialog {

    @ViewInject(R.id.ll_volume)     LinearLayout volumeLayout;

    @ViewInject(R.id.iv_mike)       ImageView micIcon;
    @ViewInject(R.id.iv_volume)     ImageView volumeIcon;
    @ViewInject(R.id.iv_time_short) ImageView shortTimeIcon;
    @ViewInject(R.id.iv_cancel)     ImageView cancelIcon;

    @ViewInject(R.id.tv_tips)       TextView tipsText;

    private BaseActivity hostActivity;
    private boolean centered = false;
    private int topOffset;

    public RecorderTipsDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context,   themeResId);
        // Any context other than a BaseActivity makes this cast throw ClassCastException.
        hostActivity = (BaseActivity) context;
        // Pixel value of 120 dp for this display, applied as the top margin when the block is not
        // centered.
        topOffset = DisplayUtils.dip2px(hostActivity, 120.0F);
    }

    public RecorderTipsDialog(@NonNull Context context) {
        this(context, R.style.recorder_dialog);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gravity is top and the window fills the screen, so the margin set below is measured from
        // the screen's top edge.
        getWindow().setGravity(Gravity.TOP);
        setContentView(R.layout.dialog_recorder_tips);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        setCancelable(true);

        // The ViewInject fields are bound here. Before onCreate they are null, which the state
        // methods guard against.
        ViewUtils.inject(this, getWindow().getDecorView());

        // This cast only works if the block sits directly inside a FrameLayout in
        // dialog_recorder_tips.
        FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams)volumeLayout.getLayoutParams();
        if (centered) {
            linearLayoutParams.gravity = Gravity.CENTER;
        } else {
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayoutParams.topMargin = topOffset;
        }
        volumeLayout.setLayoutParams(linearLayoutParams);

        initLayout();
    }

    private void initLayout() { }

    public void showSlideUpToCancel() {
        if (isShowing()) {
            showVolumeState();
            if (tipsText != null) {
                // Drops any red background left by showReleaseToCancel before the slide-up hint is
                // shown.
                tipsText.setBackground(null);
                tipsText.setText("上滑，取消录音");
            }
        }
    }

    @Override
    public void show() {
        // The order matters. Until super.show() returns, isShowing() is false and, on the first
        // show, the views are not yet bound, so the state call would do nothing.
        super.show();
        showSlideUpToCancel();
    }

    public void showVolumeState() {
        if (isShowing()) {

            if (shortTimeIcon != null) { shortTimeIcon.setVisibility(View.GONE); }
            if (cancelIcon != null) { cancelIcon.setVisibility(View.GONE); }
            if (micIcon != null) { micIcon.setVisibility(View.VISIBLE); }
            if (volumeIcon != null) { volumeIcon.setVisibility(View.VISIBLE); }

            if (tipsText != null) { tipsText.setVisibility(View.VISIBLE); }
        }
    }

    public void showCancelState() {
        if (isShowing()) {
            if (shortTimeIcon != null) { shortTimeIcon.setVisibility(View.GONE); }
            if (micIcon != null) { micIcon.setVisibility(View.GONE); }
            if (volumeIcon != null) { volumeIcon.setVisibility(View.GONE); }
            if (cancelIcon != null) { cancelIcon.setVisibility(View.VISIBLE); }

            if (tipsText != null) { tipsText.setVisibility(View.VISIBLE); }
        }
    }

    public void showReleaseToCancel() {
        if (isShowing()) {
            // The icons come from showCancelState. This method then sets the red rounded
            // background and the release hint.
            showCancelState();
            if (tipsText != null) {
                tipsText.setBackground(hostActivity.getResources().getDrawable(R.drawable.bg_red_solid_round_3dp));
                tipsText.setText("松开，取消录音");
            }
        }
    }

    public void showRecordingTooShort() {
        if (isShowing()) {

            if (micIcon != null) { micIcon.setVisibility(View.GONE); }
            if (volumeIcon != null) { volumeIcon.setVisibility(View.GONE); }
            if (cancelIcon != null) { cancelIcon.setVisibility(View.GONE); }
            // Only the short-time icon stays visible, and the background is reset in case the
            // release hint had turned it red.
            if (shortTimeIcon != null) { shortTimeIcon.setVisibility(View.VISIBLE); }

            if (tipsText != null) {
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setBackground(null);
                tipsText.setText("录音时间太短");
            }
        }
    }

    public void setTipText(final String tipText) {
        if (isShowing()) {
            // The isShowing check runs on the calling thread, while the text update is posted to
            // the host activity's UI thread, so callers on other threads are allowed.
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tipsText != null) {
                        tipsText.setBackground(null);
                        tipsText.setText(tipText);
                    }
                }
            });
        }
    }

    // 按音量大小切换音量图标
    public void setVolumeLevel(int voiceVolume) {
        // No thread switch happens here, so this must run on the UI thread. The eight icons split
        // the range in steps of about 12.5. For example, 70 is above 62 and at most 75, giving
        // level six. Zero or negative input gives level one, and anything over 87 gives level
        // eight.
        if (isShowing() && volumeIcon != null) {
            if (voiceVolume <= 12) {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_one);
            } else if (voiceVolume <= 25) {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_two);
            } else if (voiceVolume <= 37) {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_three);
            } else if (voiceVolume <= 50) {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_four);
            } else if (voiceVolume <= 62) {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_five);
            } else if (voiceVolume <= 75) {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_six);
            } else if (voiceVolume <= 87) {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_seven);
            } else {
                volumeIcon.setBackgroundResource(R.drawable.recorder_volume_eight);
            }
        }
    }
}
