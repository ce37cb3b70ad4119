package com.pelbelor.fep.aphone.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.abctime.ABCBookListActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMainActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.activity.me.MeMainActivity;
import com.pelbelor.fep.aphone.activity.me.MessageMainActivity;
import com.pelbelor.fep.aphone.dao.CourseAdDao;
import com.pelbelor.fep.aphone.broadcast.BroadcastSender;
import com.pelbelor.fep.aphone.broadcast.PushReceiver;
import com.pelbelor.fep.aphone.config.PageType;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.dialog.UserNoticeDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.WebEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentMessageCountEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.api.UrlConfigManager;
import com.pelbelor.fep.aphone.fragment.home.HomeDubFragment;
import com.pelbelor.fep.aphone.fragment.home.HomeExtraCourseFragment;
import com.pelbelor.fep.aphone.fragment.home.HomeHomeworkFragment;
import com.pelbelor.fep.aphone.fragment.home.HomeInnerCourseFragment;
import com.pelbelor.fep.aphone.fragment.home.HomeTeacherFragment;
import com.pelbelor.fep.aphone.fragment.home.OralTaskDialogFragment;
import com.pelbelor.fep.aphone.support.VipGiftController;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.IntervalUtil;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.fep.aphone.util.ServiceLauncher;
import com.pelbelor.fep.aphone.util.UnicornUtils;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.util.ArrayList;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;
import zhl.common.oauth.OauthApplicationLike;
import zhl.common.oauth.OauthEvent;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

/**
 * Home screen with five top tabs over a four-page ViewPager, plus menu shortcuts, badge counters
 * and startup work. It registers with EventBus and Unicorn in onCreate and releases both in
 * onDestroy.
 */
public class FrameActivity extends ForegroundStatActivity implements RequestCallback {

	public static final String CHANGE_FRAGMENT = "changeFragment";
	/**
	 * This is a tab index, not a page index; switchTab shows how tabs map to pages.
	 */
	public static final int OUTWARD_TAB_INDEX = 1;

	@ViewInject(R.id.tv_model_outward) private TextView modelOutward;
	@ViewInject(R.id.iv_head) private SimpleDraweeView headImage;
	@ViewInject(R.id.tv_user_coin) private TextView userCoin;
	@ViewInject(R.id.tv_user_name) private TextView userName;
	@ViewInject(R.id.iv_main_crown) private ImageView mainCrown;
	@ViewInject(R.id.iv_main_message) private ImageView mainMessage;
	@ViewInject(R.id.iv_task) private ImageView task;
	@ViewInject(R.id.iv_mall) private ImageView mall;
	@ViewInject(R.id.tv_model_course) private TextView modelCourse;
	@ViewInject(R.id.tv_model_to_junior) private TextView modelToJunior;
	@ViewInject(R.id.tv_model_dub) private TextView modelDub;
	@ViewInject(R.id.tv_model_teacher) private TextView modelTeacher;

	@ViewInject(R.id.vp_pager) private ViewPager pager;
	@ViewInject(R.id.iv_dynamic_count) private TextView dynamicCount;
	@ViewInject(R.id.iv_menu_study_cricle) private ImageView menuStudyCircle;
	@ViewInject(R.id.iv_menu_active) private ImageView menuActive;
	@ViewInject(R.id.iv_menu_feedback) private ImageView menuFeedback;
	@ViewInject(R.id.iv_menu_me) private ImageView menuMe;
	@ViewInject(R.id.tv_me_count) private TextView meCount;

	@ViewInject(R.id.iv_vegetable_farm) private ImageView vegetableFarm;

	@ViewInject(R.id.sdv_user_gift) private SimpleDraweeView userGift;

	private HomeTeacherFragment teacherFragment;
	private ConfirmDialog permissionDialog;
	private ConfirmDialog reloginDialog;
	/**
	 * Set by the first back press and cleared 2000 ms later; a second press while it is set exits.
	 */
	private Boolean exitPending = false;
	private long permissionRequestTime = 0;
	private VipGiftController userGiftController;
	private UnreadCountChangeListener unreadListener = new UnreadCountChangeListener() {
		@Override
		public void onUnreadCountChange(int i) {
			updateUnreadCount(i);
		}
	};

	private WebEntity homeWebEntity = new WebEntity();
	private String packageName;

	public static void start(Context context) {
		context.startActivity(new Intent(context, FrameActivity.class));
	}

	public static void startAtFragment(Context context, int index) {
		Intent intent = new Intent(context, FrameActivity.class);
		intent.putExtra(CHANGE_FRAGMENT, index);
		// Contexts that are not a BaseActivity get FLAG_ACTIVITY_NEW_TASK, which Android requires
		// when starting an activity from outside an activity.
		if (!(context instanceof BaseActivity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_acitivity);
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		packageName = getPackageName();
		headImage.setOnClickListener(this);
		mainCrown.setOnClickListener(this);
		mainMessage.setOnClickListener(this);
		mall.setOnClickListener(this);
		task.setOnClickListener(this);
		vegetableFarm.setOnClickListener(this);

		modelCourse.setOnClickListener(this);
		// Tags are tab indices read by onClick and switchTab; tab 4 opens an activity instead of a
		// page.
		modelCourse.setTag(0);
		modelToJunior.setOnClickListener(this);
		modelToJunior.setTag(2);
		modelDub.setOnClickListener(this);
		modelDub.setTag(3);
		modelOutward.setOnClickListener(this);
		modelOutward.setTag(1);
		modelTeacher.setOnClickListener(this);
		modelTeacher.setTag(4);
		loadHomeWebTab();

		menuActive.setOnClickListener(this);
		menuMe.setOnClickListener(this);
		menuFeedback.setOnClickListener(this);
		menuStudyCircle.setOnClickListener(this);

		// Added here with true and removed in onDestroy with false.
		Unicorn.addUnreadCountChangeListener(unreadListener, true);
	}

	@Override
	public void initComponentValue() {

		handlePushOrAdJump();
		initServices();

		// Shown only under this package id and only while the notice flag is unset.
		if ("com.pelbelor.fep.aphone".equals(packageName) && !AppPrefKeys.get(this, "READ_USER_NOTICE", false)) {
			UserNoticeDialog.newInstance().showDialog(this);
		}

		initOssConfig();

		initGiftController();

		checkPermissions(true);

		modelCourse.setSelected(true);
		// With four pages in all, this keeps every page alive, so switching never recreates a
		// fragment.
		pager.setOffscreenPageLimit(4);
		pager.addOnPageChangeListener(new PageChangeListener());
		pager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
		// Here the extra goes to the pager as a page index, while onNewIntent passes it through
		// switchTab as a tab index.
		pager.setCurrentItem(getIntent().getIntExtra(CHANGE_FRAGMENT, 0));
		CourseAdDao.getInstance().showAd(this, 4);
		AppStateHelper.getInstance().onStart();
		AppPrefKeys.put(context, "RJ_IS_PAY", true);
	}

	private void initOssConfig() {
		OssUploadHelper.requestOssConfig();
	}

	private void loadHomeWebTab() {
		modelTeacher.setText(getResources().getString(R.string.last_tab_name));
		execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST_256, "home_page_web_tab", "home_page_web_tab"), this);
	}

	private void initGiftController() {
		userGiftController = new VipGiftController(this);
		userGiftController.setGiftView(userGift);
		userGiftController.requestGiftStatus();
	}
	private void handleUnicornIntent(final Intent intent) {
		if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
			Unicorn.openServiceActivity(this, UnicornUtils.getServiceName(), UnicornUtils.createConsultSource(this, OwnApplicationLike.getUserInfo().memberInfo.member_type));
			// Replaces the stored intent so getIntent no longer carries this extra.
			setIntent(new Intent());
		}
	}


	/**
	 * 处理推送或者后台配置广告栏的跳转
	 */
	private void handlePushOrAdJump() {
		String keyMsgPush = AppPrefKeys.get(this, "key_open_msg_push", "");
		String jumpOp = AppPrefKeys.get(this, "KEY_OPEN_AD_INFO", "");
		// A pending push message wins over a pending ad jump. Once the message parses, both keys
		// are cleared and the ad jump is dropped; if parsing returns null, nothing is cleared and
		// no ad jump runs this time.
		if (!TextUtils.isEmpty(keyMsgPush)) {
			MessageEn messageEn = PushReceiver.parseMessage(keyMsgPush);
			if (messageEn != null) {
				JumpOpHandler.handleMessage(this, messageEn, false);
				AppPrefKeys.put(this, "key_open_msg_push", "");
				AppPrefKeys.put(this, "KEY_OPEN_AD_INFO", "");
			}
		} else if (!TextUtils.isEmpty(jumpOp)) {
			JumpOpEntity entity = JsonHp.getGson().fromJson(jumpOp, JumpOpEntity.class);
			if (entity != null) {
				JumpOpHandler.jump(this, entity, false);
				// The ad key is cleared only after a non-null parse and the jump.
				AppPrefKeys.put(this, "KEY_OPEN_AD_INFO", "");
			}
		}
	}

	private void refreshUserInfo() {
		// Integer division, so a gold value of 250 shows as 2.
		userCoin.setText(String.valueOf(OwnApplicationLike.getUserInfo().memberInfo.gold / 100));
		UserEntity userEntity = OwnApplicationLike.getUserInfo();
		if (!CommonUtils.isBlank(userEntity.avatar_url)) {
			headImage.setImageURI(ImageLoader.toUri(userEntity.avatar_url));
		} else {
			headImage.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
		}
		userName.setText(CommonUtils.getDisplayName(userEntity));

		// Member type 3 gets the gold crown; any other value gets the plain one.
		if (OwnApplicationLike.getUserInfo().memberInfo.member_type == 3) {
			mainCrown.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.main_crown_gold));
		} else {
			mainCrown.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.main_crown));
		}
	}

	private void refreshMessageBadge() {
		// A fresh count is requested only when the interval check allows it; the cached value
		// below is drawn meanwhile.
		if (IntervalUtil.isApiExpiredWithin(171, OwnApplicationLike.getUserId(), 300)) {

			execute(RequestFactory.create(ApiRegistry.UNREAD_MESSAGE_COUNT_REQUEST), this);
		}
		Object object = AppPrefKeys.get(this, "KEY_ME_MESSAGE_INFO");
		boolean hasNewMsg = false;
		if (object != null) {
			MessageEn.MsgReadInfo entity = (MessageEn.MsgReadInfo) object;
			// Only counters 1, 5 and 6 decide whether the dot shows.
			int count = entity.unread_count_1 + entity.unread_count_5;
			int msgCount = entity.unread_count_6;
			int unreadCount = count + msgCount;
			hasNewMsg = unreadCount > 0;
		}
		mainMessage.setImageDrawable(hasNewMsg ? ContextCompat.getDrawable(this, R.drawable.main_message_point) : ContextCompat
				.getDrawable(this, R.drawable.main_message));
	}

	private void refreshClassMessageBadge() {
		Object itemObj = AppPrefKeys.get(this, "KEY_CLASS_MESSAGE_ITEM");
		if (itemObj != null) {
			StudentMessageCountEntity entity = (StudentMessageCountEntity) itemObj;
			int count = entity.class_message_count;
			int msgCount = entity.gift_message_count;
			int unreadCount = count + msgCount;
			// The dot is a blank text. While it shows, the study-circle icon drops from 51 dp to
			// 47 dp high. Hiding runs only if the dot was visible.
			if (unreadCount == 0 && dynamicCount.getVisibility() == View.VISIBLE) {
				dynamicCount.setVisibility(View.GONE);
				menuStudyCircle.getLayoutParams().height = CommonUtils.dpToPx(activity, 51.0F);
			} else if (unreadCount != 0) {
				dynamicCount.setVisibility(View.VISIBLE);
				dynamicCount.setText(" ");
				menuStudyCircle.getLayoutParams().height = CommonUtils.dpToPx(activity, 47.0F);
			}
		}
		if (IntervalUtil.isApiExpiredWithin(158, OwnApplicationLike.getUserId(), 300)) {
			execute(RequestFactory.create(ApiRegistry.MESSAGE_COUNT_REQUEST), this);
		}

	}

	private void initServices() {
		// The update flags are reset before the update service is scheduled.
		AppPrefKeys.put(this, "KEY_HAS_WIFI_NOTIFY", false);
		AppPrefKeys.put(this, "KEY_IS_APK_UPDATE", false);
		AppPrefKeys.put(this, "KEY_LAST_REQUEST_APK_UPDATE", 0);
		ServiceLauncher.scheduleService(this, ApkUpdateService.checkIntervalSeconds, ApkUpdateService.class);
		BroadcastSender.register();
		// Registered both without a key and under the user id as a string.
		BroadcastSender.register(OwnApplicationLike.getUserId() + "");
	}

	private void releaseServices() {
		ServiceLauncher.cancelService(this, ApkUpdateService.class);
		DownloadManager.releaseAll();
		DownloadTask.clearAll();
	}

	private void switchTab(int index) {
		updateTabSelection(index);
		// Pages more than one apart switch without animation; the distance is measured against the
		// unshifted tab index.
		if (Math.abs(pager.getCurrentItem() - index) > 1) {
			// In the qlyy package, tabs above 0 sit one page lower. For example, tab 3 shows page
			// 2, and tab 1 lands on page 0.
			if (isQlyyPackage() && index > 0) {
				index = index - 1;
			}
			pager.setCurrentItem(index, false);
		} else {
			if (isQlyyPackage() && index > 0) {
				index = index - 1;
			}
			pager.setCurrentItem(index, true);
		}
	}

	private void updateTabSelection(int index) {
		modelCourse.setSelected(index == 0);
		modelOutward.setSelected(index == 1);
		modelToJunior.setSelected(index == 2);
		modelDub.setSelected(index == 3);
		modelTeacher.setSelected(index == 4);
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_model_course:
			case R.id.tv_model_outward:
			case R.id.tv_model_to_junior:
			case R.id.tv_model_dub:
				// These tags hold the Integers set in initComponentEvent.
				switchTab((Integer) view.getTag());
				break;
			case R.id.iv_head:
				StudentInfoFragmentActivity.start(this, OwnApplicationLike.getUserId());
				break;
			case R.id.tv_model_teacher:
				ABCBookListActivity.start(context);
				break;
			case R.id.iv_main_message:
				MessageMainActivity.start(this);
				break;
			case R.id.iv_menu_active:
				WebViewActivity.startWithType(this, PageType.DISCOVER);
				break;
			case R.id.iv_menu_study_cricle:
				ClassMainActivity.start(this);
				break;
			case R.id.iv_menu_feedback:
				CommonWebViewActivity.start(this, "https://student.learning.example/learnfeedback/index.html", true);
				break;
			case R.id.iv_menu_me:
				MeMainActivity.start(this);
				break;
			case R.id.iv_mall:
				WebViewActivity.startWithType(this, PageType.MALL);
				break;
			case R.id.iv_task:
				OralTaskDialogFragment commentPopWindow = new OralTaskDialogFragment();
				commentPopWindow.showWithTitle(this, "\u4eca\u65e5\u4efb\u52a1");
				break;
			case R.id.iv_vegetable_farm:
				CommonWebViewActivity.start(this, "https://student.learning.example/garden/index.html", true);
				break;
			case R.id.iv_main_crown:
				CommonWebViewActivity.start(this, "https://guardian.portal.example/paycenter/index.html", true);
				break;
		}
	}

	public boolean isQlyyPackage() {
		return "com.pelbelor.qlyy.aphone".equals(packageName);
	}

	@Override public void onBackPressed() {
		if (!exitPending) {
			exitPending = true;
			Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_LONG).show();
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					exitPending = false;
				}
			}, 2000);
		} else {
			super.onBackPressed();
		}
	}

	public void onEventMainThread(LoginEvent event) {
		switch (event.type) {
			case LOGIN_OUT:
				finish();
				break;
		}
	}

	public void onEventMainThread(OauthEvent event) {
		// Built once, so later events reuse it and keep the first event's message.
		if (reloginDialog == null) {
			reloginDialog = new ConfirmDialog(activity);
			reloginDialog.setCancelable(false);
			reloginDialog.setMessage(event.getMessage());
			reloginDialog.setPositiveButton("\u91cd\u65b0\u767b\u5f55", new View.OnClickListener() {
				@Override public void onClick(View v) {
					OauthApplicationLike.loginOut(activity);
					WelcomeActivity.start(activity);
					finish();
					reloginDialog.dismiss();
				}
			});
			reloginDialog.setNegativeButton("\u53d6\u6d88", new View.OnClickListener() {
				@Override public void onClick(View v) {
					reloginDialog.dismiss();
				}
			});
		}
		reloginDialog.show();
	}

	@Override protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		AppStateHelper.getInstance().stopPolling();
		releaseServices();
		// false removes the listener that initComponentEvent added with true.
		Unicorn.addUnreadCountChangeListener(unreadListener, false);
		userGiftController.cancel();
		super.onDestroy();
	}

	@Override public void onStop() {
		if (teacherFragment != null) {
			teacherFragment.onStop();
		}
		super.onStop();
	}

	@Override public void onPause() {
		if (teacherFragment != null) {
			teacherFragment.onPause();
		}
		super.onPause();
	}

	@Override protected void onResume() {
		refreshUserInfo();
		refreshMessageBadge();
		refreshClassMessageBadge();
		if (IntervalUtil.isApiExpired(2)) {
			UserSessionManager.refreshUserInfo();
		}
		if (teacherFragment != null) {
			teacherFragment.onResume();
		}
		UrlConfigManager.refreshUrlConfigs();
		updateUnreadCount(Unicorn.getUnreadCount());
		super.onResume();
	}

	private void updateUnreadCount(int i) {
		meCount.setText(String.valueOf(i));
		if (i > 0) {
			meCount.setVisibility(View.VISIBLE);
		} else {
			meCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs only on API 23 and above. With executeRequest true, missing permissions first get the
	 * explanation dialog; its button calls back with false, which sends the system request and
	 * records its time.
	 */
	private void checkPermissions(boolean executeRequest) {
		if (Build.VERSION.SDK_INT >= 23) {
			String[] permissions = {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.RECORD_AUDIO};
			ArrayList<String> permissionList = new ArrayList<>();
			for (String permission : permissions) {
				int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
				if (hasPermission != PackageManager.PERMISSION_GRANTED) {
					permissionList.add(permission);
				}
			}
			if (permissionList.size() > 0) {
				if (executeRequest) {
					showPermissionDialog();
				} else {
					String[] list = new String[permissionList.size()];
					for (int i = 0; i < permissionList.size(); i++) {
						list[i] = permissionList.get(i);
					}
					// onRequestPermissionsResult measures the answer time from here.
					permissionRequestTime = System.currentTimeMillis();
					ActivityCompat.requestPermissions(this, list, 0);
				}
			}
		}
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Answers arriving 300 ms or more after the request are checked one by one. Any denial
		// reopens the explanation dialog, which requests again, so this repeats until all are
		// granted. Faster answers only get a toast.
		if (System.currentTimeMillis() - permissionRequestTime >= 300) {
			// 权限请求用户操作操作
			switch (requestCode) {
				// Matches the request code passed to requestPermissions.
				case 0: {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							showPermissionDialog();
							return;
						}
					}
					break;
				}
			}
		} else {
			// os level 6.0 以下不提示
			if (Build.VERSION.SDK_INT >= 23) {
				Toast toast = Toast.makeText(this, R.string.permision_toast, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

	}

	private void showPermissionDialog() {
		// A new non-cancelable dialog is built on each call; the field points at the latest one,
		// which its own button dismisses.
		permissionDialog = new ConfirmDialog(activity);
		permissionDialog.setCancelable(false);
		permissionDialog.setMessage(R.string.permision_tip);
		permissionDialog.setPositiveButton("\u786E\u5B9A", new View.OnClickListener() {
			@Override public void onClick(View v) {
				checkPermissions(false);
				permissionDialog.dismiss();
			}
		});
		permissionDialog.show();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (teacherFragment != null) {
			teacherFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleUnicornIntent(intent);
		switchTab(intent.getIntExtra(CHANGE_FRAGMENT, 0));
		handlePushOrAdJump();
	}

	@Override public void onSuccess(Request request, Response response) {
		if (response.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.UNREAD_MESSAGE_COUNT_REQUEST: {
					// Marked before refreshMessageBadge so the interval check there does not send
					// the request again.
					IntervalUtil.markApiCalledFor(171, OwnApplicationLike.getUserId());
					MessageEn.MsgReadInfo notReadMessageEn = (MessageEn.MsgReadInfo) response.getData();
					if (notReadMessageEn != null) {
						AppPrefKeys.put(this, "KEY_ME_MESSAGE_INFO", notReadMessageEn);
						refreshMessageBadge();
					}
					break;
				}
				case ApiRegistry.MESSAGE_COUNT_REQUEST: {
					// Marked before refreshClassMessageBadge so the interval check there does not
					// send the request again.
					IntervalUtil.markApiCalledFor(158, OwnApplicationLike.getUserId());
					StudentMessageCountEntity entity = (StudentMessageCountEntity) response.getData();
					if (entity != null) {
						AppPrefKeys.put(this, "KEY_CLASS_MESSAGE_ITEM", entity);
					}
					// Runs even when the data is null, redrawing from the cached item.
					refreshClassMessageBadge();
					break;
				}
				case ApiRegistry.CONFIG_REQUEST_256: {
					hideLoadingDialog();
					SpokenConfigEntity spokenConfigEntity = (SpokenConfigEntity) response.getData();
					String configValue = spokenConfigEntity.value;
					// homeWebEntity changes only when the value parses with a non-empty title. The
					// raw value is cached either way, and an empty value clears the cache.
					if ("home_page_web_tab".equals(spokenConfigEntity.key_name)) {
						if (!TextUtils.isEmpty(spokenConfigEntity.value)) {
							WebEntity webEntity = JsonHp.getGson().fromJson(configValue, WebEntity.class);
							if (webEntity != null && !TextUtils.isEmpty(webEntity.title)) {
								homeWebEntity = webEntity;
							}
							AppPrefKeys.put(this, "home_page_web_tab", configValue);
						} else {
							AppPrefKeys.put(this, "home_page_web_tab", "");
						}
					}
					break;
				}
			}
		}
		hideLoadingDialog();

	}

	@Override public void onFailure(Request request, String errorMsg) {
		hideLoadingDialog();
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override public void onPageScrollStateChanged(int state) {
		}

		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * This reverses switchTab's shift: in the qlyy package, page p above 0 selects tab p+1, so
		 * page 3 highlights tab 4.
		 */
		@Override public void onPageSelected(int position) {
			if (isQlyyPackage() && position > 0) {
				position = position + 1;
			}
			updateTabSelection(position);
		}
	}

	private class HomePagerAdapter extends FragmentStatePagerAdapter {

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Four pages serve five tabs; which fragment fills each slot depends on the package.
		 */
		@Override public int getCount() {
			return 4;
		}

		@Override public Fragment getItem(int position) {
			BaseFragment fragment = null;
			switch (position) {
				case 0:
					fragment = HomeInnerCourseFragment.newInstance();
					break;
				case 1:
					if (isQlyyPackage()) {
						fragment = HomeExtraCourseFragment.newInstance();
					} else {
						fragment = HomeHomeworkFragment.newInstance();
					}
					break;
				case 2:
					if (isQlyyPackage()) {
						fragment = HomeDubFragment.newInstance();
					} else {
						fragment = HomeExtraCourseFragment.newInstance();
					}
					break;
				case 3:
					if (isQlyyPackage()) {
						// homeWebEntity.url is read when this page is created; a config reply that
						// arrives later does not reach an existing page.
						fragment = HomeTeacherFragment.newInstance(homeWebEntity.url);
					} else {
						fragment = HomeDubFragment.newInstance();
					}
					break;
			}
			return fragment;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
