/*
 * Collects a Chinese name and an English nickname for the user passed in the intent. It can ask
 * the server to suggest an English name and saves both names. Saving is a two-step chain driven by
 * requestField: the real_name update goes first, and its success triggers the nick_name update.
 * Only after the second success is a UserInfoEvent of type UPDATE_NAME posted and the screen
 * closed. Both names are written into userInfo before any request is sent, and the local user is
 * saved after each successful update step.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.HashMap;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

public class GetEnglishNameActivity extends BaseActivity implements RequestCallback {

    public static final String KEY_ENTITY = "KEY_ENTITY";

    @ViewInject(R.id.et_chinese_name)
    EditText etChineseName;
    @ViewInject(R.id.btn_get_english_name)
    Button btGetEngName;

    @ViewInject(R.id.et_english_name)
    EditText etName;

    @ViewInject(R.id.btn_next)
    Button btnNext;

    @ViewInject(R.id.tv_skip)
    TextView tvSkip;

    @ViewInject(R.id.tv_back)
    TextView tvBack;

    private UserEntity userInfo;
    /**
     * Records which field the most recent update request wrote, either "real_name" or "nick_name",
     * so onSuccess knows whether to chain the next update or finish.
     */
    private String requestField;

    private ConfirmDialog mConfirmDialog;

    public static void start(Context context, UserEntity userEntity) {
        Intent intent = new Intent(context, GetEnglishNameActivity.class);
        intent.putExtra(KEY_ENTITY, userEntity);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_get_english_name);
        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        btGetEngName.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
        tvBack.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        userInfo = (UserEntity) getIntent().getSerializableExtra(KEY_ENTITY);
        if (userInfo == null) {
            toast("数据有误，请重试");
            // Without a user entity, every input and action except back is disabled, which keeps
            // the userInfo field accesses in the next-button handler from running.
            btnNext.setEnabled(false);
            btGetEngName.setEnabled(false);
            tvSkip.setEnabled(false);
            etChineseName.setEnabled(false);
            etName.setEnabled(false);
        } else {
            if (!TextUtils.isEmpty(userInfo.real_name)) {
                etChineseName.setText(userInfo.real_name);
                // Puts the cursor at the end of the prefilled text.
                etChineseName.setSelection(etChineseName.getText().toString().length());
            }

            if (!TextUtils.isEmpty(userInfo.nick_name)) {
                etName.setText(userInfo.nick_name);
                etName.setSelection(etName.getText().toString().length());
            }
        }
        // These two lines run whether or not a user was supplied: the next button always reads as
        // a finish button and the skip link is always hidden.
        btnNext.setText("完成");
        tvSkip.setVisibility(View.GONE);
        // Only builds and configures the dialog; nothing here shows it.
        showSkipDialog();
    }

    private void showSkipDialog() {
        mConfirmDialog = new ConfirmDialog(this);
        mConfirmDialog.setMessage("你确定要跳过完善资料么？");
        mConfirmDialog.setCancelable(false);
        mConfirmDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming a skip opens FrameActivity and closes this screen before dismissing
                // the dialog.
                FrameActivity.start(GetEnglishNameActivity.this);
                finish();
                mConfirmDialog.dismiss();
            }
        });
        mConfirmDialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            //获取英文名
            case R.id.btn_get_english_name:
                if (etChineseName.getText().toString().trim().length() == 0) {
                    toast("你还没有中文名哦");
                    return;
                } else if (!DisplayUtils.isChineseName(etChineseName.getText().toString().trim())) {
                    toast("中文名只限于2-7个汉字哦");
                    return;
                }
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.ENGLISH_NAME_REQUEST, etChineseName.getText().toString().trim()), this);
                break;
            //下一步
            case R.id.btn_next:
                if (etChineseName.getText().toString().trim().length() == 0) {
                    toast("你还没有输入中文名哦");
                    return;
                } else if (!DisplayUtils.isChineseName(etChineseName.getText().toString().trim())) {
                    toast("中文名只限于2-7个汉字哦");
                    return;
                }

                if (etName.getText().toString().trim().length() == 0) {
                    toast("你还没有输入英文名哦");
                    return;
                }

                // Both trimmed names go into userInfo now, so the later nick_name request and both
                // loginUser calls use these values.
                userInfo.real_name = etChineseName.getText().toString().trim();
                userInfo.nick_name = etName.getText().toString().trim();
                requestField = "real_name";
                // Starts the chain with real_name; onSuccess then sends the nick_name update.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, requestField, userInfo.real_name, ""), this);
                break;
            //跳过
            case R.id.tv_skip:
                FrameActivity.start(GetEnglishNameActivity.this);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Hidden on every response, and the chained request below shows its own loading dialog
        // again.
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                //获取英文名
                case ApiRegistry.ENGLISH_NAME_REQUEST:
                    HashMap<String, String> result = (HashMap<String, String>) response.getData();
                    // The suggestion comes back as a map under the key "english_name"; an empty or
                    // missing value leaves the field untouched and shows an error toast.
                    String englisName = result.get("english_name");
                    if (!TextUtils.isEmpty(englisName)) {
                        etName.setText(englisName);
                        etName.setSelection(etName.getText().toString().length());
                    } else {
                        toast("获取英文名失败，请重试");
                    }
                    break;
                //更新个人信息
                case ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST:
                    //更新保存用户信息
                    OwnApplicationLike.loginUser(userInfo);
                    //若为添加真实姓名，则需要进行下一轮添加英文名的请求
                    if (requestField.equals("real_name")) {
                        // Switching requestField before sending makes the next success for this
                        // request type take the else branch and finish.
                        requestField = "nick_name";
                        executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, requestField, userInfo.nick_name, ""), this);
                    } else {
                        EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_NAME));
                        finish();
                    }
                    break;
            }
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
