/*
 * Notice dialog that neither Back nor an outside touch can cancel. Its text is loaded from the
 * server when the dialog is built. The only way out is the OK view, which records that the notice
 * was read. The fragment serves as its own request callback and click listener.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class UserNoticeDialog extends BaseDialogFragment implements RequestCallback {
    @ViewInject(R.id.tv_ok)
    TextView okView;
    @ViewInject(R.id.tv_content)
    TextView contentView;

    private Dialog dialog;

    public static UserNoticeDialog newInstance() {
        return new UserNoticeDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built once per fragment instance. Views are injected before the request starts and
        // before the listener is set.
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_user_notice);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                // Full width, with the height fitted to the content.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                ViewUtils.inject(this, window.getDecorView());
                initComponentValue();
                initComponentEvent();
            }
        }
        return dialog;
    }

    @Override
    public void initComponentValue() {
        // The text arrives later in onSuccess; until then contentView shows whatever the layout
        // holds.
        Request r = RequestFactory.create(ApiRegistry.CONFIG_REQUEST_256, "zhl_disclaimer", "tag");
        execute(r, this);
    }

    @Override
    public void initComponentEvent() {
        okView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                //同意
                AppPrefKeys.put(getContext(), "READ_USER_NOTICE", true);
                dismiss();
                break;
        }

    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The loading dialog is hidden on both the success path and the failure path.
        hideLoadingDialog();
        if (response.isSuccess()) {
            // The data is cast to SpokenConfigEntity, so this request must return that entity. A
            // null entity leaves the text unchanged.
            SpokenConfigEntity entity = (SpokenConfigEntity) response.getData();
            if (entity != null) {
                contentView.setText(entity.value);
            }
        } else {
            response.getMessage();
        }
    }

    @Override
    public void onFailure(Request request, String message) {
        // On failure the message is shown but the dialog stays open, so the user can still accept.
        hideLoadingDialog();
        toast(message);
    }
}
