/*
 * Runs a two-step sign-up screen: the first panel takes a phone number, requests an SMS
 * verification code and checks it, and the second panel takes a real name and password and submits
 * them. Each button press builds a request with RequestFactory and passes it to
 * executeLoadingCanStop with this activity as the callback. onSuccess then switches on the request
 * type to move the screen forward. One UserEntity is filled in across the steps: the phone when a
 * code is requested, code and user_id from the check response, then name and password before
 * submission. An SMS content observer holding the code field is registered on creation and
 * unregistered in onDestroy.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.event.BooleanEvent;
import com.pelbelor.fep.aphone.entity.MessageValidateEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.PasswordUtils;
import com.pelbelor.fep.aphone.util.SmsCodeObserver;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 注册界面
 * 
 */
public class RegistActivity extends ForegroundStatActivity implements RequestCallback {
	@ViewInject(R.id.tv_back)
	private TextView tvBack;// 返回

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

	// *****第二步，录入真实姓名和密码
	@ViewInject(R.id.ll_second_step)
	private LinearLayout secondStepLayout;
	@ViewInject(R.id.et_real_name)
	private EditText realNameEdit;
	@ViewInject(R.id.et_pwd)
	private EditText passwordEdit;
	@ViewInject(R.id.btn_finish)
	private Button finishButton;

	/**
	 * Holds the registration data across both steps; a fresh instance is made each time a code is
	 * requested, so any code or user_id from an earlier check is dropped.
	 */
	private UserEntity user;

	/**
	 * Seconds left before resending is allowed, decremented on the countdown thread and read on
	 * the UI thread when labels are posted.
	 */
	private int countdown;
	/**
	 * Loop flag for the countdown thread; clearing it ends the loop after the current pass.
	 */
	private boolean counting;
	/**
	 * Becomes true only after the submit request succeeds; until then both back paths ask for
	 * confirmation instead of closing.
	 */
	Boolean registerDone;
	private SmsCodeObserver smsObserver;

	public static void start(Context context) {
		context.startActivity(new Intent(context, RegistActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_regist_activity);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		tvBack.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		user = new UserEntity();

		// 显示第一步界面
		firstStepLayout.setVisibility(View.VISIBLE);
		secondStepLayout.setVisibility(View.GONE);

		resendButton.setText("发送验证码");
		registerDone = false;
		// The observer is given codeEdit so it can write a received code into the field;
		// notifyForDescendants true makes it fire for every URI under the SMS provider.
		smsObserver = new SmsCodeObserver(this, new Handler(), codeEdit);
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
	}

	/**
	 * Disables the resend button and relabels it once a second from a background thread, posting
	 * each change through a Handler. Example: it starts at 60; after the first sleep countdown is
	 * 59 and the label shows 59s; when it reaches 0 the button is re-enabled with a plain resend
	 * label and the loop stops.
	 */
	private void startCountdown() {
		countdown = 60;
		counting = true;
		resendButton.setEnabled(false);
		resendButton.setText("重新发送(" + countdown + "s)");
		// Created on the calling thread, the main thread here, so posted label updates run where
		// views may be touched.
		final Handler handler = new Handler();
		Thread countDownThread = new Thread() {
			public void run() {
				while (counting) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					countdown--;
					if (countdown > 0) {
						handler.post(new Runnable() {
							public void run() {
								if (resendButton != null) {
									resendButton.setText("重新发送(" + countdown + "s)");
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								if (resendButton != null) {
									resendButton.setEnabled(true);
									resendButton.setText("重新发送");
								}
							}
						});
						counting = false;
					}
				}
			}
		};

		countDownThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				if (!registerDone) {
					confirmCancelRegistration();
				} else {
					finish();
				}
				break;
			case R.id.btn_next:
				// The code is checked against user.phone, which is set only when the resend button
				// requests a code; the phone field is not read again here.
				String randCode = codeEdit.getText().toString();
				if (randCode.length() > 0) {
					// 校验验证码
					executeLoadingCanStop(RequestFactory.create(ApiRegistry.CHECK_MSG_CODE_REQUEST, user.phone, "", randCode, 1), this);
				} else {
					toast(R.string.identifying_code_empty_toast);
				}
				break;
			case R.id.btn_resend:
				// Empty and malformed numbers each show their own toast and return before any
				// request is sent.
				String num = phoneEdit.getText().toString();
				if (num.length() <= 0) {
					DisplayUtils.showToast(this, R.string.phonenum_empty_toast);
					return;
				}

				if (!DisplayUtils.isValidPhone(num)) {
					DisplayUtils.showToast(this, R.string.phonenum_wrongful_toast);
					return;
				}
				user = new UserEntity();
				user.phone = num;
				user.requestType = 1;
				// 获取验证码
				executeLoadingCanStop(RequestFactory.create(ApiRegistry.APPLY_REGISTER_REQUEST, user), this);
				break;
			case R.id.btn_finish:
				// The name is trimmed before both checks; the toast for a rejected name states the
				// 2 to 7 Chinese character rule.
				user.real_name = realNameEdit.getText().toString().trim();
				if (DisplayUtils.isBlank(user.real_name)) {
					toast("请填写真实姓名");
					return;
				}
				if (!DisplayUtils.isChineseName(user.real_name)) {
					toast("姓名不合法，真实姓名只能是2-7个汉字");
					return;
				}

				String passwordVal = passwordEdit.getText().toString();
				if (passwordVal.length() <= 0) {
					toast(R.string.input_wanning_passworld);
					return;
				}
				// PasswordUtils.getRule supplies the message shown when the password fails
				// PasswordUtils.isValid.
				if (!PasswordUtils.isValid(passwordVal)) {
					toast(PasswordUtils.getRule());
					return;
				}
				user.password = passwordVal;
				// 注册
				executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_STUDENT_INFO_REQUEST, user), this);
				break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		// Every response is cast to GenericRequest; when isSuccess is false, the server message is
		// shown whatever the request type.
		GenericRequest resp = (GenericRequest) response;
		if (resp.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.APPLY_REGISTER_REQUEST:// 获取验证码
					toast("验证码请求成功，请注意查收短信");
					// The countdown starts only after the server accepts the request, so a failed
					// request leaves the resend button enabled.
					startCountdown();
					codeEdit.requestFocus();
					break;
				case ApiRegistry.CHECK_MSG_CODE_REQUEST:// 校验验证码
					// The code and uid returned by the check are stored on the user and sent later
					// with the submit request.
					MessageValidateEntity entity = (MessageValidateEntity) resp.getData();
					user.code = entity.code;
					user.user_id = entity.uid;

					// 注册- 成功跳转第二步
					firstStepLayout.setVisibility(View.GONE);
					secondStepLayout.setVisibility(View.VISIBLE);
					break;
				case ApiRegistry.SUBMIT_STUDENT_INFO_REQUEST:// 注册
					registerDone = true;
					finishButton.setEnabled(false);// 注册完成并提示完成，防止按钮再次允许点击
					final ConfirmDialog dialog = new ConfirmDialog(RegistActivity.this);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Stores a per-user flag keyed by user_id, then notifies EventBus
							// subscribers with BooleanEvent(true) and hands the filled user to the
							// login screen.
							AppPrefKeys.putBoolean(RegistActivity.this, "KEY_AFTER_REGISTER_" + user.user_id, true);
							dialog.dismiss();
							EventBus.getDefault().post(new BooleanEvent(true));
							LoginActivity.startWithUser(RegistActivity.this, user);
							finish();
						}
					});
					dialog.setMessage("注册成功，点击确定立即登录");
					dialog.show();
					break;
			}
		} else {
			toast(response.getMessage());
		}
		// Runs after both branches, so the loading dialog closes whether or not the server
		// reported success.
		hideLoadingDialog();
	}

	@Override
	public void onFailure(Request request, String msg) {
		hideLoadingDialog();
		toast(msg);
	}

	@Override
	public void onBackPressed() {
		if (!registerDone)
			confirmCancelRegistration();
		else
			super.onBackPressed();
	}

	/**
	 * Kept in a field so the listeners below can dismiss the dialog that showConfirmDialog
	 * returns.
	 */
	ConfirmDialog confirmDialog = null;

	public void confirmCancelRegistration() {
		confirmDialog = CommonUtils.showConfirmDialog(this, "您的注册尚未完成，确定取消本次注册？", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first listener closes the registration screen; the second only dismisses the
				// dialog.
				confirmDialog.dismiss();
				finish();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers destruction before initComponentValue has registered the observer.
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
	}

}
