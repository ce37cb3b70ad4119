/*
 * Lets the user change their password. The save button checks that the old password is non-empty,
 * that the new one passes PasswordUtils.isValid and that it matches the confirmation field, then
 * sends UPDATE_PASSWORD_REQUEST with the old and new password behind a stoppable loading dialog.
 * The reply comes back through onSuccess or onFailure, and both hide the dialog first. A
 * successful reply toasts and closes the screen; any other outcome toasts the server or error
 * message and leaves the input in place for another try.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.util.PasswordUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 修改密码
 */
public class MeUpdatePwdActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.et_old_pwd)
    private EditText oldPwdEdit;
    @ViewInject(R.id.et_new_pwd)
    private EditText newPwdEdit;
    @ViewInject(R.id.et_confirm_pwd)
    private EditText confirmPwdEdit;
    @ViewInject(R.id.btn_save)
    private Button saveButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, MeUpdatePwdActivity.class);
        // Contexts that are not BaseActivity instances, such as an Application, get
        // FLAG_ACTIVITY_NEW_TASK so that startActivity can be called from outside an activity
        // task.
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_update_pwd_activity);
        // Injection must come after setContentView, because the @ViewInject fields are looked up
        // in the inflated layout. It must also come before initComponentEvent, which dereferences
        // those fields.
        ViewUtils.inject(this);
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_save:
                String oldPwd = oldPwdEdit.getText().toString();
                String newPwd = newPwdEdit.getText().toString();
                // The checks run in order and stop at the first failure, so only one toast shows.
                // The old password only has to be non-empty, and the new one is validated before
                // it is compared with the confirmation.
                if (oldPwd.length() == 0) {
                    toast("请输入原密码");
                } else if (!PasswordUtils.isValid(newPwd)) {
                    toast(PasswordUtils.getRule());
                } else if (!newPwd.equals(confirmPwdEdit.getText().toString())) {
                    toast("两次输入的新密码不一致");
                } else {
                    // The activity itself is the callback, so the reply arrives in onSuccess or
                    // onFailure below.
                    executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_PASSWORD_REQUEST, oldPwd, newPwd), this);
                }
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The dialog is hidden on every path, including a reply whose isSuccess is false.
        hideLoadingDialog();
        if (response.isSuccess()) {
            toast("密码修改成功");
            finish();
        } else {
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }
}
