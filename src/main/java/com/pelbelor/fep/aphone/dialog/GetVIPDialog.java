/*
 * Promotes VIP access in a centred dialog that has a close icon and a link opening a web page in
 * CommonWebViewActivity. The dialog is built once and kept, and every click handled by onClick
 * ends by dismissing it.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * 获取VIP的对话框
 **/
public class GetVIPDialog extends BaseDialogFragment {
    @ViewInject(R.id.iv_close)
    ImageView closeIcon;
    @ViewInject(R.id.tv_jump_detail)
    TextView detailView;

    private Dialog dialog;

    public static GetVIPDialog newInstance() {
        return new GetVIPDialog();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.get_vip_dialog);
            dialog.getWindow().setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Sets the height to 65% of the screen height, e.g. 1920 px gives 1248 px, by editing
            // the attributes object in place.
            layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.65);
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        closeIcon.setOnClickListener(this);
        detailView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Opens the fixed page with the extra flag set to true, then falls through to the
            // dismiss below.
            case R.id.tv_jump_detail:
                String url = "https://guardian.portal.example/paycenter/index.html";
                CommonWebViewActivity.start(getContext(), url, true);
                break;
            default:
                break;
        }
        // This is outside the switch, so both the close icon and the link close the dialog.
        dismiss();
    }
}
