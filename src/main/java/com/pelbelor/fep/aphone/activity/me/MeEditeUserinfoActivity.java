/*
 * Single-field editor for the logged-in user's name, chosen by the "EditType" extra: 1 edits the
 * English nickname and 2 edits the real name. On submit, the value is validated and a StatusEvent
 * is posted with code 1 for the English name or 0 for the Chinese name. An UPDATE_STUDENT_FIELD
 * request is then sent. On success, the returned user replaces the stored login user, an award is
 * granted and the screen closes. When the screen was opened right after registration, the success
 * toast is skipped.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.event.StatusEvent;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 修改个人信息
 */
public class MeEditeUserinfoActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.tv_back)
    private TextView tvBack;

    @ViewInject(R.id.tv_title)
    private TextView tvTitle;

    @ViewInject(R.id.et_value)
    private EditText etValue; // 内容

    @ViewInject(R.id.btn_submit)
    private View btnSubmit;

    @ViewInject(R.id.tv_tip)
    private TextView tvTip; // 提示

    /**
     * 1 for the English name, 2 for the real name. It also defaults to 1 when the extra is
     * missing, and any other value leaves the screen untitled and makes submit do nothing.
     */
    private int editType;
    /**
     * Set from the three-argument start(); when true, the success toast is suppressed.
     */
    private boolean isAfterRegistered = false;

    /**
     * 打开修改信息界面
     *
     * @param context      上下文
     * @param updateFields 修改信息类型 1、英文名 | 2、姓名
     */
    public static void start(Context context, int updateFields) {
        Intent intent = new Intent(context, MeEditeUserinfoActivity.class);
        intent.putExtra("EditType", updateFields);
        context.startActivity(intent);
    }

    /**
     * 完善资料跳转
     *
     * @param context      上下文
     * @param updateFields 修改信息类型 1、英文名 | 2、姓名
     * @param isRegister   是否是注册后第一次修改信息（注册后的完善资料，无需显示操作提示toast）
     */
    public static void start(Context context, int updateFields, boolean isRegister) {
        Intent intent = new Intent(context, MeEditeUserinfoActivity.class);
        intent.putExtra("EditType", updateFields);
        intent.putExtra("isAfterRegistered", isRegister);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        setContentView(R.layout.me_update_userinfo_activity);
        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        tvBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Without the extra, the screen opens as the English-name editor.
        editType = getIntent().getIntExtra("EditType", 1);
        isAfterRegistered = getIntent().getBooleanExtra("isAfterRegistered", false);
        switch (editType) {
            case 1: // 英文名
                tvTitle.setText("修改英文名");
                if (!CommonUtils.isBlank(OwnApplicationLike.getUserInfo().nick_name)) {
                    // append rather than setText, so the cursor ends up after the prefilled
                    // current value.
                    etValue.append(OwnApplicationLike.getUserInfo().nick_name);
                }
                etValue.setHint("请输入英文名");
                etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                tvTip.setText("请填写你的英文名，展示自己的独特和个性吧");
                break;
            case 2: // 姓名
                tvTitle.setText("修改姓名");
                if (!CommonUtils.isBlank(OwnApplicationLike.getUserInfo().real_name)) {
                    etValue.append(OwnApplicationLike.getUserInfo().real_name);
                }
                etValue.setHint("请输入真实姓名");
                tvTip.setText(R.string.me_update_realname_len);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    private void submit() {

        // The check below uses the trimmed text, but the request is sent with the raw value,
        // surrounding spaces included.
        String value = etValue.getText().toString();

        switch (editType) {
            case 1: // 英文名
                if (TextUtils.isEmpty(value.trim())) {
                    toast("英文名不能为空");
                    return;
                }
                // TYPE_NULL blocks editing while the request is in flight. Both the
                // rejected-response path and onFailure restore the person-name input type for edit
                // type 1.
                etValue.setInputType(InputType.TYPE_NULL);
                // The StatusEvent is posted before the server has answered, so listeners get the
                // new value even if the update later fails.
                EventBus.getDefault().post(new StatusEvent(1, value));
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, "nick_name", value, ""), this);
                break;
            case 2: // 中文名
                // Only this validation runs for real names. An empty value fails it, and the toast
                // states the 2–7 Chinese-character rule.
                if (!DisplayUtils.isChineseName(value.trim())) {
                    toast("真实姓名只能是2-7个汉字，请重新输入");
                    return;
                }
                EventBus.getDefault().post(new StatusEvent(0, value));
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, "real_name", value, ""), this);
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The response is cast to GenericRequest before its success flag and data are read.
        GenericRequest mResponse = (GenericRequest) response;
        if (mResponse.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST:
                    // The server's returned UserEntity, not the locally typed value, becomes the
                    // stored login user.
                    OwnApplicationLike.loginUser((UserEntity) mResponse.getData());
                    AwardUtil.grantAward(AwardUtil.AwardType.USER_INFO_CHANGE, 0, 0);
                    if (!isAfterRegistered) {
                        if (editType == 1) {
                            CommonUtils.showToastMessage(this, "修改英文名成功");
                        } else if (editType == 2) {
                            CommonUtils.showToastMessage(this, "修改中文名成功");
                        }
                    }
                    finish();
                    break;
            }
        } else {
            // Re-enables typing for the English-name case after TYPE_NULL was set in submit; the
            // real-name field was never locked.
            if (editType == 1) {
                etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            }
            toast(response.getMessage());
        }
        // Runs after both branches, so the loading dialog closes whether or not the server
        // accepted the change.
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String error) {
        hideLoadingDialog();
        if (editType == 1) {
            etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        }
        toast(error);
    }
}
