/*
 * Binds a phone number to the third-party account passed in as ThirdPartyInfo, and returns the
 * bind result to the caller through setResult. Sending a code (APPLY_REGISTER_REQUEST, requestType
 * 6) starts a 60-second countdown. Next verifies phone and code through REGISTER_INFO_REQUEST; the
 * server's if_set_pwd then either switches the screen to set-password mode (0) or submits the bind
 * directly (1). A successful BIND_THIRD_PARTY_REQUEST returns ThreeIsBindEntity under
 * EXTRA_THREE_ENTITY_KEY. An SmsCodeObserver is registered in initComponentValue and unregistered
 * in onDestroy, and back asks for confirmation until bindFinished is set.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.ThreeIsBindEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.ClearEditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.PasswordUtils;
import com.pelbelor.fep.aphone.util.SmsCodeObserver;
import com.pelbelor.gjyy.aphone.R;

import java.util.Map;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ThirdPartyInfo;
import zhl.common.utils.DisplayUtils;

/**
 * 手机号绑定
 */
public class PhoneBindActivity extends BaseActivity implements RequestCallback {
	/**
	 * Passed to startActivityForResult by start, so the caller can recognise this screen's result.
	 */
	public static final int REQUEST_CODE = 100;
	public static final String EXTRA_ENTITY_KEY = "key_entity";
	public static final String EXTRA_THREE_ENTITY_KEY = "key_three_entity";

	@ViewInject(R.id.tv_back) TextView backText;
	@ViewInject(R.id.et_phone) ClearEditText phoneEdit;
	@ViewInject(R.id.et_vcode) ClearEditText vcodeEdit;
	@ViewInject(R.id.btn_resend) Button resendButton;
	@ViewInject(R.id.et_pwd) ClearEditText pwdEdit;
	@ViewInject(R.id.btn_next) Button nextButton;
	@ViewInject(R.id.tv_title) TextView titleText;
	@ViewInject(R.id.ll_first_step) LinearLayout firstStepLayout;
	@ViewInject(R.id.ll_Vcode) LinearLayout vcodeLayout;
	@ViewInject(R.id.tv_hint) TextView hintText;

	private UserEntity userEntity;
	/**
	 * The number the last code was requested for. Next compares the typed number with it, so the
	 * code belongs to the same phone.
	 */
	private String sentPhone;
	private int countdownSeconds;    // 验证码倒计时
	private boolean countingDown;
	private boolean bindFinished;    // 绑定完成

	private SmsCodeObserver smsObserver;

	private ThirdPartyInfo threeEntity;
	ConfirmDialog cancelDialog = null;
	/**
	 * Once true, the next button skips code verification and calls submitWithPassword directly.
	 */
	private boolean setPasswordMode = false;

	/**
	 * Takes an Activity because the result comes back through startActivityForResult.
	 */
	public static void start(Activity mContext, ThirdPartyInfo threeEntity) {
		Intent intent = new Intent(mContext, PhoneBindActivity.class);
		intent.putExtra(EXTRA_ENTITY_KEY, threeEntity);
		mContext.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_bind);
		ViewUtils.inject(this);

		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		super.initComponentEvent();
		backText.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		super.initComponentValue();
		threeEntity = (ThirdPartyInfo) getIntent().getSerializableExtra(EXTRA_ENTITY_KEY);
		userEntity = new UserEntity();
		resendButton.setText("发送验证码");
		bindFinished = false;

		// 注册短信观察者
		smsObserver = new SmsCodeObserver(this, new Handler(), vcodeEdit);
		// Registered with notifyForDescendants set to true. The matching unregister is in
		// onDestroy.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_back:
				if (!bindFinished) {
					showCancelDialog();
				} else {
					finish();
				}
				break;
			case R.id.btn_next:
				if (setPasswordMode) {
					submitWithPassword();
					break;
				}

				String vcode = vcodeEdit.getText().toString().trim();
				String phoneNumber = phoneEdit.getText().toString().trim();
				if (TextUtils.isEmpty(phoneNumber)) {
					DisplayUtils.showToast(PhoneBindActivity.this,
							R.string.phonenum_empty_toast);
					return;
				}
				// Editing the number after sending a code blocks next until a code is sent for the
				// new number.
				if (!phoneNumber.equals(sentPhone)) {
					DisplayUtils.showToast(PhoneBindActivity.this, R.string.phone_ver);
					return;
				}
				if (TextUtils.isEmpty(vcode)) {
					toast(R.string.identifying_code_empty_toast);
					return;
				}
				executeLoadingCanStop(RequestFactory.create(ApiRegistry.REGISTER_INFO_REQUEST, phoneNumber, vcode), this);
				break;
			case R.id.btn_resend://发送验证码
				sentPhone = phoneEdit.getText().toString();
				if (sentPhone.length() <= 0) {  // 非空验证
					DisplayUtils.showToast(PhoneBindActivity.this, R.string.phonenum_empty_toast);
					return;
				}
				if (!DisplayUtils.isValidPhone(sentPhone)) {  // 手机号码合法性验证
					DisplayUtils.showToast(PhoneBindActivity.this, R.string.phonenum_wrongful_toast);
					return;
				}

				// A fresh UserEntity is built for every send, with requestType 6.
				userEntity = new UserEntity();
				userEntity.phone = sentPhone;
				userEntity.requestType = 6;
				executeLoadingCanStop(RequestFactory.create(ApiRegistry.APPLY_REGISTER_REQUEST, userEntity), this);
				break;
		}
	}

	private void showSetPasswordMode() {
		titleText.setText("设置密码");
		hintText.setText("");
		pwdEdit.setHint("请设置您的登录密码");
		nextButton.setText(getString(R.string.bind));
		// Locks the phone field, so the number cannot drift away from sentPhone after
		// verification.
		phoneEdit.setFocusable(false);
		phoneEdit.setFocusableInTouchMode(false);
		phoneEdit.setTextColor(ContextCompat.getColor(this, R.color.gray));

		vcodeLayout.setVisibility(View.GONE);
		pwdEdit.setVisibility(View.VISIBLE);

		setPasswordMode = true;
	}

	/**
	 * Runs the checks in order, and the first failure toasts and stops. The password checks apply
	 * only in set-password mode, so when called for if_set_pwd 1 the bind goes out with whatever
	 * the hidden password field holds. On success it copies password and phone into threeEntity.
	 */
	private void submitWithPassword() {
		String vcode = vcodeEdit.getText().toString().trim();
		String pwd = pwdEdit.getText().toString().trim();
		String phoneNumber = phoneEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNumber)) {
			DisplayUtils.showToast(PhoneBindActivity.this, R.string.phonenum_empty_toast);
		} else if (TextUtils.isEmpty(sentPhone)) {
			toast("请输入正确的验证码");
		} else if (!phoneNumber.equals(sentPhone)) {
			DisplayUtils.showToast(PhoneBindActivity.this, R.string.phone_ver);
		} else if (TextUtils.isEmpty(vcode)) {
			toast(R.string.identifying_code_empty_toast);
		} else if (setPasswordMode && TextUtils.isEmpty(pwd)) {
			toast(R.string.login_pwd_hint);
		} else if (setPasswordMode && !PasswordUtils.isValid(pwd)) {
			toast(PasswordUtils.getRule());
		} else {
			threeEntity.password = pwd;
			threeEntity.phone = phoneNumber;
			executeLoadingCanStop(RequestFactory.create(ApiRegistry.BIND_THIRD_PARTY_REQUEST, threeEntity), this);
		}
	}

	public void showCancelDialog() {
		// The first listener confirms and finishes; the second only dismisses. Both reach the
		// dialog through the cancelDialog field, which is assigned before any button can be
		// tapped.
		cancelDialog = CommonUtils.showConfirmDialog(PhoneBindActivity.this, "您的注册尚未完成，确定取消本次注册？", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelDialog.dismiss();
				finish();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelDialog.dismiss();
			}
		});
	}

	/**
	 * A background thread ticks once per second, and label updates are posted to a Handler created
	 * on the calling thread. Trace: it starts at 60; after 59 ticks the label shows 1s; the 60th
	 * tick reaches 0, re-enables the button and ends the loop.
	 */
	private void startCountdown() {
		countdownSeconds = 60;
		countingDown = true;
		resendButton.setEnabled(false);
		resendButton.setText("重新发送(" + countdownSeconds + "s)");
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				while (countingDown) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					countdownSeconds--;
					if (countdownSeconds > 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (resendButton != null) {
									resendButton.setText("重新发送(" + countdownSeconds + "s)");
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (resendButton != null) {
									resendButton.setEnabled(true);
									resendButton.setText("重新发送");
								}
							}
						});
						countingDown = false;
					}
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register call in initComponentValue.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!bindFinished) {
			showCancelDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		// Casts every response to GenericRequest before checking success.
		GenericRequest mResponse = (GenericRequest) response;
		if (mResponse.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.APPLY_REGISTER_REQUEST://发送验证码
					toast("验证码请求成功，请注意查收短信");
					startCountdown();
					vcodeEdit.requestFocus();
					hideLoadingDialog();
					break;
				case ApiRegistry.REGISTER_INFO_REQUEST://验证手机:
					hideLoadingDialog();
					Map map = (Map) response.getData();
					// Read as a Double and then truncated by intValue: 0.0 enters set-password
					// mode, and 1.0 submits the bind at once.
					Double if_set_pwd = (Double) map.get("if_set_pwd");
					if (if_set_pwd == null) {
						toast("if_set_pwd don't null");
						break;
					}
					switch (if_set_pwd.intValue()) {
						case 0:
							showSetPasswordMode();
							break;
						case 1:
							submitWithPassword();
							break;
						default:
							toast("if_set_pwd error");
							break;
					}
					break;
				case ApiRegistry.BIND_THIRD_PARTY_REQUEST://第三方绑定手机号:
					ThreeIsBindEntity isBindEntity = (ThreeIsBindEntity) response.getData();
					hideLoadingDialog();
					// Marks the bind done, so back and the back text finish without the cancel
					// dialog.
					bindFinished = true;
					if (setPasswordMode) {
					}

					Intent intent = new Intent();
					intent.putExtra(EXTRA_THREE_ENTITY_KEY, isBindEntity);
					setResult(RESULT_OK, intent);
					finish();
					break;
			}

		} else {
			toast(mResponse.getMessage());
			hideLoadingDialog();
		}

	}

	@Override
	public void onFailure(Request request, String error) {
		// Every failure, whatever the request type, hides the dialog and shows the error.
		hideLoadingDialog();
		toast(error);
	}

}
