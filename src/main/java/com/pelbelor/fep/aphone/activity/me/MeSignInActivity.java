/*
 * Shows the daily sign-in screen: it first fetches the streak and reward rules, then lets the user
 * claim the day's reward. The sign-in button starts disabled and is enabled only when the fetched
 * info says today is not yet signed. A successful reward request applies the award, announces the
 * gold through EventBus and marks the day as signed.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.AwardResultEntity;
import com.pelbelor.fep.aphone.entity.SignInInfoEntity;
import com.pelbelor.fep.aphone.event.IntValueEvent;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 每日签到
 */
public class MeSignInActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.tv_sign_days)
    private TextView signDaysText;
    @ViewInject(R.id.ll_sign_rules)
    private LinearLayout rulesLayout;
    @ViewInject(R.id.btn_sign_in)
    private Button signInButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, MeSignInActivity.class);
        // A context that is not a BaseActivity, such as the application context, gets
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from outside
        // an activity.
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sign_in_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Disabled until the info response arrives, so the reward cannot be requested before the
        // signed state is known.
        signInButton.setEnabled(false);
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.SIGN_IN_INFO_REQUEST), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_sign_in:
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.REWARD_RESULT_REQUEST, AwardUtil.AwardType.SIGN_IN.code, 0, 0), this);
                break;
        }
    }

    private void showSignInInfo(SignInInfoEntity info) {
        signDaysText.setText("已连续签到" + info.sign_time + "天");
        // Clears earlier rules so a repeated response does not append duplicates.
        rulesLayout.removeAllViews();
        if (info.sign_rule != null) {
            for (SignInInfoEntity.SignRule rule : info.sign_rule) {
                TextView ruleText = new TextView(this);
                // Gold values are divided by 100 for display using integer division: 550 shows as
                // 5.
                ruleText.setText("连续签到" + rule.sign_time + "天，奖励" + rule.sign_gold / 100 + "智慧币");
                rulesLayout.addView(ruleText);
            }
        }
        // Only if_sign == 1 counts as signed; any other value leaves the button enabled.
        showSigned(info.if_sign == 1);
    }

    private void showSigned(boolean signed) {
        signInButton.setEnabled(!signed);
        signInButton.setText(signed ? "今日已签到" : "签到");
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SIGN_IN_INFO_REQUEST:
                    showSignInInfo((SignInInfoEntity) response.getData());
                    break;
                case ApiRegistry.REWARD_RESULT_REQUEST:
                    AwardResultEntity entity = (AwardResultEntity) response.getData();
                    if (entity != null) {
                        AwardUtil.applyAwardResult(entity);
                        toast("签到成功，获得了" + entity.gold / 100 + "智慧币");
                        // The posted event carries the raw gold value, not the divided one shown
                        // in the toast.
                        EventBus.getDefault().post(new IntValueEvent(entity.gold));
                    }
                    // The button is marked signed even when the response carries no award data.
                    showSigned(true);
                    break;
            }
        } else {
            // An unsuccessful response to either request shows the server message and leaves the
            // button as it was.
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }
}
