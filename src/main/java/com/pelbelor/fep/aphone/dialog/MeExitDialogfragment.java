/*
 * Asks the user to confirm logging out from the "me" screen, with cancel and confirm buttons. The
 * dialog is built once, centred, sized from a dimension resource and closed by a touch outside it.
 * Cancel dismisses it, while confirm posts a LOGIN_OUT LoginEvent on the default EventBus.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/** 
 * @desp 我的界面中点击退出的确认对话框
 */

public class MeExitDialogfragment extends BaseDialogFragment{
    private Dialog dialog;
    @ViewInject(R.id.btn_cancel)
    Button cancelButton;
    @ViewInject(R.id.btn_sure)
    Button sureButton;

    public static MeExitDialogfragment newInstance(){
        return new MeExitDialogfragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null){
            dialog = new Dialog(getActivity() ,R.style.dim_dialog);
            dialog.setContentView(R.layout.me_exit_dialogfragment);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // The width comes from R.dimen.dialog_width and is set directly on the attributes
            // object.
            dialog.getWindow().getAttributes().width = getResources().getDimensionPixelOffset(R.dimen.dialog_width);
            dialog.setCanceledOnTouchOutside(true);
            // Injection has to run before initComponentEvent, which sets listeners on the injected
            // buttons.
            ViewUtils.inject(this,dialog.getWindow().getDecorView());
            initComponentValue();
            initComponentEvent();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_sure:
                // Unlike cancel, this branch does not call dismiss(), so the dialog stays shown
                // after the event is posted.
                de.greenrobot.event.EventBus.getDefault().post(new LoginEvent(LoginEvent.LoginEventType.LOGIN_OUT,null));
                break;
            default:
                break;
        }
    }
}
