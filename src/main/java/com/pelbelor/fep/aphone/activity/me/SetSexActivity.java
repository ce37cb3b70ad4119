/*
 * Shows the user's sex as two radio buttons and saves a new choice as soon as one is tapped; there
 * is no separate save button. The starting value comes from the UserEntity in the intent, or from
 * the logged-in user when the intent carries none. A tap sends the field update with 1 for the man
 * button and 2 for the women button. On success the server's copy replaces the logged-in user, a
 * user-info award is granted, a UserInfoEvent is posted and the screen closes.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 修改性别
 */
public class SetSexActivity extends ForegroundStatActivity implements RequestCallback {

    public static final String KEY_ENTITY = "KEY_ENTITY";

    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.rb_sex_man)
    private RadioButton manButton;
    @ViewInject(R.id.rb_sex_women)
    private RadioButton womenButton;

    /**
     * The user shown on entry; it is read only to set the initial check state.
     */
    private UserEntity userInfo;

    public static void start(Context context, UserEntity userEntity) {
        Intent intent = new Intent(context, SetSexActivity.class);
        intent.putExtra(KEY_ENTITY, userEntity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_set_sex_activity);
        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        manButton.setOnClickListener(this);
        womenButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Falls back to the cached user when the screen is started without the extra.
        userInfo = (UserEntity) getIntent().getSerializableExtra(KEY_ENTITY);
        if (userInfo == null) {
            userInfo = OwnApplicationLike.getUserInfo();
        }
        // Only sex == 1 checks the man button; every other value, including 0, checks the women
        // button.
        manButton.setChecked(userInfo.sex == 1);
        womenButton.setChecked(userInfo.sex != 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            // Tapping the button that is already checked still sends a request.
            case R.id.rb_sex_man:
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, "sex", "1", ""), this);
                break;
            case R.id.rb_sex_women:
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, "sex", "2", ""), this);
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            OwnApplicationLike.loginUser((UserEntity) response.getData());
            AwardUtil.grantAward(AwardUtil.AwardType.USER_INFO_CHANGE, 0, 0);
            CommonUtils.showToast(this, R.string.me_update_sex_success);
            EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_SEX));
            finish();
        } else {
            // The screen stays open, so another choice can be tried.
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }
}
