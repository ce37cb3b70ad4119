/*
 * Lets the user pick a birth date and save it to the server. The date picker starts at the
 * birthday of the UserEntity passed in the intent, or at today when there is none or its birthday
 * is 0. Saving turns the picked day at local midnight into Unix seconds, refuses dates after now
 * and sends the field update. On success the user returned by the server replaces the logged-in
 * user, a user-info award is granted and a UserInfoEvent is posted before the screen closes.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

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

import java.util.Calendar;

import de.greenrobot.event.EventBus;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 出生日期设置
 */
public class SetBirthdayActivity extends ForegroundStatActivity implements RequestCallback {

    /**
     * Intent extra key for the Serializable UserEntity whose birthday seeds the picker.
     */
    public static final String KEY_ENTITY = "KEY_ENTITY";

    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.dp_birthday)
    private DatePicker datePicker;
    @ViewInject(R.id.btn_save)
    private Button saveButton;

    public static void start(Context context, UserEntity userEntity) {
        Intent intent = new Intent(context, SetBirthdayActivity.class);
        intent.putExtra(KEY_ENTITY, userEntity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_set_birthday_activity);
        ViewUtils.inject(this);
        // initComponentValue reads the intent and fills the picker; it needs the injected views,
        // so it runs after ViewUtils.inject.
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        UserEntity userInfo = (UserEntity) getIntent().getSerializableExtra(KEY_ENTITY);
        Calendar calendar = Calendar.getInstance();
        // The birthday is in seconds, so it is multiplied by 1000, and the long literal keeps the
        // product in long arithmetic. For example, 946684800 becomes 946684800000 ms. A value of 0
        // counts as not set and leaves the calendar at the current time.
        if (userInfo != null && userInfo.birthday != 0) {
            calendar.setTimeInMillis(userInfo.birthday * 1000L);
        }
        // Calendar months are 0-based, like DatePicker months, so the values pass through
        // unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_save:
                Calendar ca = Calendar.getInstance();
                // Hours, minutes and seconds are set to 0, but the milliseconds keep the value
                // from getInstance; the division by 1000 below drops them.
                ca.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
                long time = ca.getTimeInMillis() / 1000;
                // A future date is refused locally. Today passes, because its midnight is not
                // after the current time.
                if (time > System.currentTimeMillis() / 1000) {
                    toast("请选择有效时间");
                } else {
                    // Sends the field name and the seconds as a decimal string, with an empty
                    // third argument.
                    executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, "birthday", "" + time, ""), this);
                }
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            // The reply data is the updated user, which replaces the logged-in copy.
            OwnApplicationLike.loginUser((UserEntity) response.getData());
            AwardUtil.grantAward(AwardUtil.AwardType.USER_INFO_CHANGE, 0, 0);
            CommonUtils.showToast(this, R.string.me_update_birthday_success);
            EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_BIRTHDAY));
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
