/*
 * Changes the phone number bound to the account in two steps. The send-code button asks the server
 * to text a verification code to the entered number, using APPLY_REGISTER_REQUEST with request
 * type 3. The save button then submits the number and the code as UPDATE_PHONE_REQUEST. Both
 * requests report back to this activity, and onSuccess tells them apart by request type. After a
 * successful change, the number captured at save time is written into the cached user, handed back
 * to loginUser and announced with a UserInfoEvent before the screen closes.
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
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 修改绑定手机号：短信验证码校验新手机号
 */
public class MeUpdateTelActivity extends ForegroundStatActivity implements RequestCallback {

    /** 申请验证码的类型：修改手机号 */
    private static final int CODE_TYPE_UPDATE_PHONE = 3;

    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.et_phone)
    private EditText phoneEdit;
    @ViewInject(R.id.et_code)
    private EditText codeEdit;
    @ViewInject(R.id.btn_send_code)
    private Button sendCodeButton;
    @ViewInject(R.id.btn_save)
    private Button saveButton;

    /**
     * Holds the number captured when save is pressed. onSuccess writes this value into the user,
     * so edits made to the field while the request is running do not change what is stored.
     */
    private String phone;

    public static void start(Context context) {
        Intent intent = new Intent(context, MeUpdateTelActivity.class);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_update_tel_activity);
        ViewUtils.inject(this);
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_send_code:
                String num = phoneEdit.getText().toString();
                // An invalid number returns before any request is sent, so no code is asked for.
                if (!DisplayUtils.isValidPhone(num)) {
                    toast(R.string.phonenum_wrongful_toast);
                    return;
                }
                // The code request reuses the registration request with a UserEntity carrying only
                // the number and CODE_TYPE_UPDATE_PHONE as its request type.
                UserEntity user = new UserEntity();
                user.phone = num;
                user.requestType = CODE_TYPE_UPDATE_PHONE;
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.APPLY_REGISTER_REQUEST, user), this);
                break;
            case R.id.btn_save:
                // This is assigned before validation, but onSuccess reads it only after a request
                // that passed both checks.
                phone = phoneEdit.getText().toString();
                String code = codeEdit.getText().toString();
                if (!DisplayUtils.isValidPhone(phone)) {
                    toast(R.string.phonenum_wrongful_toast);
                } else if (code.length() == 0) {
                    toast(R.string.identifying_code_empty_toast);
                } else {
                    executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_PHONE_REQUEST, phone, code), this);
                }
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            // Only the two request types sent here are handled; any other successful reply is
            // ignored.
            switch (request.getType()) {
                case ApiRegistry.APPLY_REGISTER_REQUEST:
                    toast("验证码请求成功，请注意查收短信");
                    // Focus moves to the code field so the user can type the texted code next.
                    codeEdit.requestFocus();
                    break;
                case ApiRegistry.UPDATE_PHONE_REQUEST:
                    // The shared cached user is changed in place and then passed to loginUser
                    // again.
                    UserEntity user = OwnApplicationLike.getUserInfo();
                    user.phone = phone;
                    OwnApplicationLike.loginUser(user);
                    EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_PHONE_SUCCESS));
                    toast("手机号修改成功");
                    finish();
                    break;
            }
        } else {
            // A server rejection of either request shows the server message and keeps the screen
            // open.
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }
}
