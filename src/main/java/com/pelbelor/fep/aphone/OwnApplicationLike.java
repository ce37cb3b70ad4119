/*
 * Startup delegate for the application process, named in OwnApplication's constructor instead of
 * putting the code in the Application itself. onBaseContextAttached sets up patching and crash
 * handling first. onCreate then initialises image loading, networking, URL configs, analytics,
 * sharing and customer service, and reports the device start for a logged-in user. Static helpers
 * give the rest of the app the current user, login and logout, a notification check, and a
 * main-thread Handler that exists only once onCreate has run.
 */
package com.pelbelor.fep.aphone;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieSyncManager;

import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.qiyukf.unicorn.api.Unicorn;
import com.tencent.tinker.lib.tinker.Tinker;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.api.UrlConfigManager;
import com.pelbelor.fep.aphone.broadcast.BroadcastSender;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.ThirdPartyKeys;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.FrescoImageLoader;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.RJReaderHelper;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.UnicornUtils;
import com.pelbelor.fep.aphone.util.tinker.ApplicationPatcher;
import com.pelbelor.gjyy.aphone.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zhl.common.base.BaseFragment;
import zhl.common.oauth.OauthApplicationLike;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.share.ShareHelper;
import zhl.common.utils.cache.CacheCleaner;

public class OwnApplicationLike extends OauthApplicationLike {
	/**
	 * Set in onCreate to the app's version name; null until then.
	 */
	public static String NEED_UPDATE = null;

	/**
	 * Created in onCreate, so it is bound to the looper of the thread running onCreate.
	 */
	private static Handler mainHandler;

	public OwnApplicationLike(final Application application, final int tinkerFlags, final boolean tinkerLoadVerifyFlag,
							  final long applicationStartElapsedTime,
							  final long applicationStartMillisTime, final Intent tinkerResultIntent) {
		super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
				applicationStartMillisTime,
				tinkerResultIntent);
	}


	/**
	 * Never returns null. With no stored user it returns a new UserEntity that is kept nowhere, so
	 * changes made to it are lost.
	 */
	public static UserEntity getUserInfo() {
		UserEntity userInfo = (UserEntity) getUserEntity();
		if (userInfo == null) {
			userInfo = new UserEntity();
		}
		return userInfo;
	}

	/**
	 * Before onCreate has created the Handler, the runnable is silently dropped.
	 */
	public static void runOnUIThread(Runnable runnable) {
		if (mainHandler != null) {
			mainHandler.post(runnable);
		}
	}

	/**
	 * delayed is in milliseconds; like runOnUIThread, this does nothing before onCreate.
	 */
	public static void runOnUIThreadDelayed(Runnable runnable, int delayed) {
		if (mainHandler != null) {
			mainHandler.postDelayed(runnable, delayed);
		}
	}

	/**
	 * The cache is cleared first, and the user id for the broadcast is read before the superclass
	 * logout runs, so the broadcast carries the departing user's id.
	 */
	public static void loginOut(Context context) {
		CacheCleaner.clear();
		BroadcastSender.onUserLogout(getUserId() + "");
		OauthApplicationLike.loginOut(context);
	}

	public static void loginUser(UserEntity user) {
		boolean isChangeUser = getUserInfo() == null || getUserInfo().user_id != user.user_id;
		OauthApplicationLike.loginUser(user);
	}

	/**
	 * 反射查看应用是否在通知栏中开启
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isNotificationEnabled() {
		// Reads this app's notification op through checkOpNoThrow, which is looked up by
		// reflection together with the OP_POST_NOTIFICATION constant.
		AppOpsManager mAppOps = (AppOpsManager) getOauthApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = getOauthApplicationContext().getApplicationInfo();
		String pkg = getOauthApplicationContext().getApplicationContext().getPackageName();
		int uid = appInfo.uid;
		Class appOpsClass = null;
		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
					String.class);
			Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
			// The field is static, so the argument passed to get is ignored.
			Integer postValue = (Integer) opPostNotificationValue.get(Integer.class);
			// True only when the returned mode equals MODE_ALLOWED.
			return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, postValue, uid, pkg) == AppOpsManager.MODE_ALLOWED);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Any reflection failure ends here, so notifications are reported as off.
		return false;
	}

	@Override
	public void onCreate() {

		// The superclass runs first, before any of this app's own initialisation.
		super.onCreate();
		NEED_UPDATE = CommonUtils.getVersionName(getApplication());

		compatibleBBKS2();
		initManService();
		//初始化ImageLoader
		ImageLoader.init(getApplication());
		RJReaderHelper.init(getApplication());
		// init must come before register, and both must come before the device-start request sent
		// below.
		RequestSender.init(getApplication());
		RequestSender.register(ApiRegistry.class);
		AppConfig.createDirectories();
		UrlConfigManager.loadUrlConfigs(getApplication());

		ForegroundStatActivity.setLoadingLayout(R.layout.loading_request_default);
		BaseFragment.setLoadingLayout(R.layout.loading_request_default);
		ScoreUtil.requestScoreRatios();
		mainHandler = new Handler();

		//初始化友盟分享
		Config.DEBUG = false;
		// UMShareAPI.get initialises the share SDK with the application before its config is
		// applied below.
		UMShareAPI.get(getApplication());
		ShareHelper.setQQZoneConfig(ThirdPartyKeys.qqAppId, ThirdPartyKeys.qqAppKey);
		ShareHelper.setWeixinConfig(ThirdPartyKeys.wxAppId, ThirdPartyKeys.wxAppSecret);
		//授权后才能登录
		UMShareConfig uMConfig = new UMShareConfig();
		uMConfig.setSinaAuthType(1);
		uMConfig.isNeedAuthOnGetUserInfo(true);
		uMConfig.isOpenShareEditActivity(true);
		UMShareAPI.get(getApplication()).setShareConfig(uMConfig);

		GuideHelper.loadGuideFlags(getApplication());

		// The device start is reported only for a logged-in user, meaning a non-zero id. Above API
		// 19 it sends 1 or 0 from isNotificationEnabled; on API 19 and below it always sends 1.
		if (getUserInfo().user_id != 0) {
			//上传推送状态
			if (Build.VERSION.SDK_INT > 19) {
				RequestSender.send(RequestFactory.create(ApiRegistry.SUBMIT_DEVICE_START_REQUEST
						, isNotificationEnabled() ? 1 : 0));
			} else {
				RequestSender.send(RequestFactory.create(ApiRegistry.SUBMIT_DEVICE_START_REQUEST
						, 1));
			}
		}
		//初始化客服
		Unicorn.init(getApplication(), "YOUR_QIYU_APP_KEY"
				, UnicornUtils.buildOptions(getUserInfo()), new FrescoImageLoader(getOauthApplicationContext()));
	}

	/**
	 * Creates the CookieSyncManager instance only on one specific manufacturer and model whose
	 * incremental build does not start with V1.6.0. Any exception is printed and ignored.
	 */
	private void compatibleBBKS2() {
		try {
			if ("EEBBK".equals(Build.MANUFACTURER) && "S2".equals(Build.MODEL)
					&& !Build.VERSION.INCREMENTAL.startsWith("V1.6.0")) {

				CookieSyncManager.createInstance(getOauthApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initManService() {
		MANService manService = MANServiceProvider.getService();
		manService.getMANAnalytics().init(getApplication(), getOauthApplicationContext());
	}

	@Override
	public void onBaseContextAttached(final Context base) {

		super.onBaseContextAttached(base);

		// This runs before onCreate: the patcher receives this instance, crash handling and
		// upgrade retry are set, then the patch is installed and Tinker is bound to the
		// application.
		ApplicationPatcher.setApplicationLike(this);
		ApplicationPatcher.initCrashHandler();
		ApplicationPatcher.setUpgradeRetryEnabled(true);
		ApplicationPatcher.install(this);
		Tinker.with(getApplication());
	}

	@TargetApi(14)
	public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
		// This class is not itself an Application, so callbacks go to the wrapped one.
		getApplication().registerActivityLifecycleCallbacks(callback);
	}

}
