/*
 * Plays a stroke animation and shows an optional message, then closes itself one second after the
 * animation ends and calls OnSuccessDismissListener. setMessage works before or after the views
 * exist. Text that arrives early waits in pendingText and is applied once onCreateDialog has
 * injected the views. The dismiss overrides and onDestroyView cancel the animator if it is still
 * running.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.abctime.RightAniView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

public class SuccessDialog extends BaseDialogFragment implements RightAniView.OnAnimationEndListener {


    @ViewInject(R.id.rav_success)
    private RightAniView aniView;

    @ViewInject(R.id.tv_text)
    private TextView textView;

    private OnSuccessDismissListener listener;

    public void setOnSuccessDismissListener(OnSuccessDismissListener listener) {
        this.listener = listener;
    }

    private Dialog dialog;

    public static SuccessDialog newInstance() {
        return new SuccessDialog();
    }

    /**
     * Holds a message set before injection; initComponentEvent applies it to textView and then
     * clears it.
     */
    private String pendingText;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_success);
            dialog.setCanceledOnTouchOutside(true);
            // Injection comes before initComponentEvent because that method uses aniView and
            // textView.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentEvent();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        aniView.setColor(Color.parseColor("#05b8d2"));
        aniView.setStrokeWidth(10);
        aniView.setOnAnimationEndListener(this);
        // The animation starts while the dialog is being built, and its end starts the delayed
        // close in onAnimationEnd.
        aniView.playAnimation();
        // Null or empty pending text is skipped, leaving the text from the layout.
        if (!TextUtils.isEmpty(pendingText)){
            textView.setText(pendingText);
            pendingText = null;
        }
    }

    public void setMessage(String text){
        // textView is null until injection, so the text is buffered instead. A second call before
        // injection replaces the first.
        if(textView != null){
            textView.setText(text);
        }else{
            pendingText = text;
        }
    }


    @Override
    public void onAnimationEnd() {
        // new Handler() binds to the calling thread's Looper. After 1000 ms it dismisses with
        // state loss, so the call does not throw if the host has already saved its state, and only
        // then calls the listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
                if(listener != null){
                    listener.onSuccessDismiss();
                }
            }
        }, 1000);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // After the base dismiss, the animator is cancelled only if both views exist and it is
        // still running.
        if(aniView != null && aniView.animator != null && aniView.animator.isRunning()){
                aniView.animator.cancel();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        if(aniView != null && aniView.animator != null && aniView.animator.isRunning()){
            aniView.animator.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(aniView.animator.isRunning()){
            aniView.animator.cancel();
        }
    }

    public interface OnSuccessDismissListener{
        void onSuccessDismiss();
    }

}
