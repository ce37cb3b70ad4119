/*
 * Resets a forgotten password in two steps shown on one screen. Step one requests an SMS code for
 * the entered phone, remembering that number in sentPhone, and then checks the code; the
 * MessageValidateEntity returned by that check is kept in validate. A successful check hides step
 * one and shows the password field. The reset request then sends that validate object along with
 * the new password. All three requests report to onSuccess, which rejects unsuccessful responses
 * and then dispatches on request type.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.MessageValidateEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.PasswordUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 找回密码：第一步录入手机号和短信验证码，第二步设置新密码
 */
public class ForgetPwdActivity extends ForegroundStatActivity implements RequestCallback {
	private static final String EXTRA_PHONE = "phone";
	/** 获取验证码的类型：找回密码 */
	private static final int SMS_TYPE_FORGET_PWD = 2;

	@ViewInject(R.id.tv_back)
	private TextView backText;

	// *****第一步，录入手机号和验证码
	@ViewInject(R.id.ll_first_step)
	private LinearLayout firstStepLayout;
	@ViewInject(R.id.et_phone)
	private EditText phoneEdit;
	@ViewInject(R.id.et_vcode)
	private EditText codeEdit;
	@ViewInject(R.id.btn_resend)
	private Button resendButton;
	@ViewInject(R.id.btn_next)
	private Button nextButton;

	// *****第二步，录入新密码
	@ViewInject(R.id.ll_second_step)
	private LinearLayout secondStepLayout;
	@ViewInject(R.id.et_pwd)
	private EditText passwordEdit;
	@ViewInject(R.id.btn_finish)
	private Button finishButton;

	/**
	 * The phone number the last code request was sent for. It is null until then, and the next
	 * step is refused unless the field still holds this number.
	 */
	private String sentPhone;
	private MessageValidateEntity validate;
	/**
	 * Seconds left before the resend button is enabled again. It is written by the countdown
	 * thread and read inside the runnables posted through the handler.
	 */
	private int countdown;
	/**
	 * Keeps the countdown loop running. It is cleared by the loop at zero or when the code check
	 * succeeds.
	 */
	private boolean counting;

	public static void start(Context context, String phone) {
		Intent intent = new Intent(context, ForgetPwdActivity.class);
		intent.putExtra(EXTRA_PHONE, phone);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_forget_pwd_activity);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backText.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		phoneEdit.setText(getIntent().getStringExtra(EXTRA_PHONE));
		firstStepLayout.setVisibility(View.VISIBLE);
		secondStepLayout.setVisibility(View.GONE);
		resendButton.setText("发送验证码");
	}

	private void startCountdown() {
		countdown = 60;
		counting = true;
		resendButton.setEnabled(false);
		resendButton.setText("重新发送(" + countdown + "s)");
		// The Handler binds to the looper of the thread calling startCountdown, so button updates
		// posted from the worker thread run there.
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				while (counting) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					countdown--;
					handler.post(new Runnable() {
						public void run() {
							if (countdown > 0) {
								resendButton.setText("重新发送(" + countdown + "s)");
							} else {
								resendButton.setEnabled(true);
								resendButton.setText("重新发送");
							}
						}
					});
					// After 60 ticks the loop ends, and the runnable posted at zero re-enables the
					// button. Clearing counting from elsewhere stops the loop after its current
					// sleep, leaving the button as last set.
					if (countdown <= 0) counting = false;
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.btn_resend:
				String phone = phoneEdit.getText().toString().trim();
				if (phone.length() <= 0) {
					DisplayUtils.showToast(this, R.string.phonenum_empty_toast);
					return;
				}
				if (!DisplayUtils.isValidPhone(phone)) {
					DisplayUtils.showToast(this, R.string.phonenum_wrongful_toast);
					return;
				}
				UserEntity user = new UserEntity();
				user.phone = phone;
				user.requestType = SMS_TYPE_FORGET_PWD;
				sentPhone = phone;
				// 获取验证码
				executeLoadingCanStop(RequestFactory.create(ApiRegistry.APPLY_REGISTER_REQUEST, user), this);
				break;
			case R.id.btn_next:
				String code = codeEdit.getText().toString().trim();
				// The code is verified for sentPhone, so a number edited after requesting the code
				// is rejected here.
				if (sentPhone == null || !sentPhone.equals(phoneEdit.getText().toString().trim())) {
					DisplayUtils.showToast(this, R.string.phone_ver);
				} else if (code.length() <= 0) {
					toast(R.string.identifying_code_empty_toast);
				} else {
					// 校验验证码
					executeLoadingCanStop(RequestFactory.create(ApiRegistry.CHECK_MSG_CODE_REQUEST, sentPhone, "", code, SMS_TYPE_FORGET_PWD), this);
				}
				break;
			case R.id.btn_finish:
				String password = passwordEdit.getText().toString();
				if (password.length() <= 0) {
					toast(R.string.input_wanning_passworld);
				} else if (!PasswordUtils.isValid(password)) {
					toast(PasswordUtils.getRule());
				} else {
					// 重置密码
					executeLoadingCanStop(RequestFactory.create(ApiRegistry.RESET_PASSWORD_REQUEST, password, validate), this);
				}
				break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		hideLoadingDialog();
		if (!response.isSuccess()) {
			toast(response.getMessage());
			return;
		}
		switch (request.getType()) {
			case ApiRegistry.APPLY_REGISTER_REQUEST:// 获取验证码
				toast("验证码请求成功，请注意查收短信");
				// The countdown starts only after the server accepts the request, so a failed send
				// leaves the button usable.
				startCountdown();
				codeEdit.requestFocus();
				break;
			case ApiRegistry.CHECK_MSG_CODE_REQUEST:// 校验验证码，成功进入第二步
				validate = (MessageValidateEntity) response.getData();
				// Stops the resend countdown once the code is accepted.
				counting = false;
				firstStepLayout.setVisibility(View.GONE);
				secondStepLayout.setVisibility(View.VISIBLE);
				break;
			case ApiRegistry.RESET_PASSWORD_REQUEST:// 重置密码
				toast("密码重置成功，请重新登录");
				finish();
				break;
		}
	}

	@Override
	public void onFailure(Request request, String msg) {
		hideLoadingDialog();
		toast(msg);
	}
}
