/*
 * Entry screen that offers login and registration; on creation it sends a user who is already
 * signed in straight on, then checks runtime permissions. gotoHome routes to the textbook chooser
 * or the main frame, passes user data to the Unicorn SDK and finishes this screen. The activity is
 * registered with EventBus from onCreate to onDestroy, so a LoginEvent posted elsewhere routes the
 * same way after login or closes the screen on logout. Missing permissions first bring up an
 * explanation dialog, whose button starts the system request; a later denial reopens the dialog.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.UnicornUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.utils.account.ELKAccountHelper;

/**
 * 登陆-注册选择界面
 * 
 */
public class WelcomeActivity extends BaseActivity{
	@ViewInject(R.id.btn_regist)
	private Button registButton;
	@ViewInject(R.id.btn_login)
	private Button loginButton;
	
	public static void start(Context context) {
		context.startActivity(new Intent(context, WelcomeActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_welcom_activity);
		EventBus.getDefault().register(this);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
		System.gc();
	}

	@Override
	public void initComponentEvent() {
		registButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		// Grade_id 0, grade_id above 6 or volume 0 sends the user to choose a textbook. Example:
		// grade_id 7 goes to the chooser, while grade_id 3 with volume 1 goes to the main frame.
		if (OwnApplicationLike.isLogin()) {//判断本地是否保存有用户信息，若有直接进入主界面
			if (OwnApplicationLike.getUserInfo().grade_id == 0 || OwnApplicationLike.getUserInfo().grade_id > 6
					|| OwnApplicationLike.getUserInfo().volume == 0) {
				gotoHome(true);
			} else {
				gotoHome(false);
			}
		} else {
			// With no saved login, loginOut clears the stored login state before the user picks
			// login or register.
			OwnApplicationLike.loginOut(context);
		}
		// Runs even when gotoHome has already called finish above.
		requestPermissions(true);
	}
	
	/**
	 * Below API 23 nothing is done. With isFirst true, missing permissions only open the
	 * explanation dialog; with false they go to the system with request code 0, the code
	 * onRequestPermissionsResult checks.
	 */
	private void requestPermissions(boolean isFirst) {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> lstPermission=new ArrayList<String>();
			String[] PERMISSIONS_STORAGE = {  
			        Manifest.permission.READ_EXTERNAL_STORAGE,  
			        Manifest.permission.WRITE_EXTERNAL_STORAGE, 
			        Manifest.permission.READ_PHONE_STATE,
			        Manifest.permission.RECORD_AUDIO
			        };  
			for (String permission : PERMISSIONS_STORAGE) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					lstPermission.add(permission);
				}
			}
			if (lstPermission.size() > 0) {
				if (isFirst) {
					showPermissionDialog();
				}else {
					String[] needed = new String[lstPermission.size()];
					for (int i = 0; i < lstPermission.size(); i++) {
						needed[i] = lstPermission.get(i);
					}
					// Records when the request was sent, for the 300 ms check in
					// onRequestPermissionsResult.
					permissionRequestTime = System.currentTimeMillis();
					ActivityCompat.requestPermissions(this, needed, 0);  
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			LoginActivity.start(this);	//跳转到登陆界面
			break;
		case R.id.btn_regist:
			RegistActivity.start(this);	//跳转到注册界面
			break;
		}
	} 
	
	private void gotoHome(boolean next2zhongkao) {
		UserEntity userInfo = OwnApplicationLike.getUserInfo();
		if (userInfo != null) {
			// Only users whose member_type is 3 are cached in ELKAccountHelper; all non-null users
			// are passed to Unicorn.
			if (userInfo.memberInfo != null && userInfo.memberInfo.member_type == 3) {
				ELKAccountHelper.cacheUserInfo(userInfo.real_name, userInfo.user_id);
			}
			Unicorn.updateOptions(UnicornUtils.buildOptions(userInfo));
			Unicorn.setUserInfo(UnicornUtils.buildUserInfo(userInfo));//上传身份信息
		}
		if (next2zhongkao) {
			MultipleChooseBookActivity.start(this, 1);	//跳转到选择教材界面
		}else {
			FrameActivity.start(this);
		}
		finish();
	}
	
	public void onEventMainThread(LoginEvent event) {
		switch (event.type) {
		case LOGIN_SUCC:
			UserEntity userInfo = OwnApplicationLike.getUserInfo();
			// This check differs from initComponentValue: a null user, grade_id at or below 0, or
			// volume at or below 0 goes to the chooser, and there is no upper limit on grade_id.
			if (userInfo == null || userInfo.grade_id <= 0 || userInfo.volume <= 0) {
				gotoHome(true);
			}else {
				gotoHome(false);
			}
			break;
		case LOGIN_OUT:
			finish();
			break;
		}
	}
	
	long permissionRequestTime = 0;
	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A result that arrives within 300 ms of the request shows a centered toast instead of
		// reopening the dialog. A later result with code 0 reopens the dialog if any permission
		// was denied.
		if (System.currentTimeMillis()-permissionRequestTime < 300) {
			if (Build.VERSION.SDK_INT >= 23) {
				Toast toast2 = Toast.makeText(this, R.string.permision_toast, Toast.LENGTH_LONG);
				toast2.setGravity(Gravity.CENTER, 0, 0);
				toast2.show();
			}
		}else if (requestCode == 0) {
			// An empty results array finds no denial, so no dialog is shown.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					//授权失败。
					showPermissionDialog();
					return;
				}
			}
		}
	}
	
	ConfirmDialog permissionDialog;
	/**
	 * The dialog's only button calls requestPermissions(false), so dismissing it always leads to
	 * the system request for whatever is still missing.
	 */
	private void showPermissionDialog() {
		permissionDialog = new ConfirmDialog(context);
		permissionDialog.setCanceledOnTouchOutside(false);
		permissionDialog.setMessage(R.string.permision_tip);
		permissionDialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPermissions(false);
				permissionDialog.dismiss();
			}
		});
		permissionDialog.show();
		
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so LoginEvent posts stop reaching a destroyed
        // screen.
        EventBus.getDefault().unregister(this);
    }
}
