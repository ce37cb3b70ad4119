/*
 * Shows a dialog with a share button and a close icon. Close only dismisses, while share posts a
 * BackEvent on the default EventBus and then dismisses. The dialog is built once in
 * onCreateDialog, and its views are injected before the clicks are wired.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.BackEvent;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * Class: SucceedJoinClassDialog
 * <p/>
 * Description: 加入班级成功
 */
public class SucceedJoinClassDialog extends BaseDialogFragment
{
    @ViewInject(R.id.btn_share)
    private Button shareButton;
    @ViewInject(R.id.iv_close)
    private ImageView closeButton;
    
    private Dialog dialog;
    
    public static SucceedJoinClassDialog newInstance()
    {
        return new SucceedJoinClassDialog();
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog is cached so that repeated onCreateDialog calls reuse the same dialog and
        // injected views.
        if (dialog == null)
        {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_succeed_join_class);
            dialog.setCanceledOnTouchOutside(true);
            // Injection must run before initComponentEvent, which calls setOnClickListener on the
            // injected fields.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            
            initComponentEvent();
        }
        
        return dialog;
    }
    
    @Override
    public void initComponentEvent()
    {
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_share:
                // The event is posted before dismiss(), and the share button does nothing else
                // here.
                de.greenrobot.event.EventBus.getDefault().post(new BackEvent());
                dismiss();
                break;
            default:
                break;
        }
    }
}
