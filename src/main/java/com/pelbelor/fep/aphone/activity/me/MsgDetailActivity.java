package com.pelbelor.fep.aphone.activity.me;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.List;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.home.GuideActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.fep.aphone.dao.MessageDao;
import com.pelbelor.fep.aphone.event.RefreshListEvent;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.fragment.home.OralTaskDialogFragment;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.request.RequestFactory;

/**
 * 消息详情
 */
public class MsgDetailActivity extends ForegroundStatActivity implements RequestCallback {

	@ViewInject(R.id.tv_title)
	android.widget.TextView titleText;

	@ViewInject(R.id.tv_RightTitle)
	TextView rightTitle;

	@ViewInject(R.id.ll_root)
	LinearLayout rootLayout;

	@ViewInject(R.id.tv_back)
	View backView;

	@ViewInject(R.id.iv_close)
	private View closeView;

	@ViewInject(R.id.txt_msg_title)
	android.widget.TextView msgTitleText;

	@ViewInject(R.id.txt_msg_time)
	android.widget.TextView msgTimeText;

	@ViewInject(R.id.iv_image)
	SimpleDraweeView imageView;

	@ViewInject(R.id.message)
	android.widget.TextView messageText;

	private MessageEn messageEn;
	private ProgressWebView webView;

	private static final String JPUSH_IN_KEY = "JPUSH_IN";

	private boolean fromJPush;
	private boolean mainTaskRunning = false;

	public static void start(Context ctx, MessageEn env) {
		Intent intent = new Intent();
		intent.putExtra("messageEn", env);
		intent.setClass(ctx, MsgDetailActivity.class);
		if (!(ctx instanceof BaseActivity)) {
			MsgDetailActivity.startFromPush(ctx, env);
		} else {
			ctx.startActivity(intent);
		}
	}

	public static void startFromPush(Context ctx, MessageEn env) {
		Intent intent = new Intent();
		intent.putExtra("messageEn", env);
		intent.putExtra(JPUSH_IN_KEY, true);
		intent.setClass(ctx, MsgDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_message_detail_activity);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backView.setOnClickListener(this);
		closeView.setOnClickListener(this);
		rightTitle.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		EventBus.getDefault().post(new RefreshListEvent());
		closeView.setVisibility(View.INVISIBLE);

		messageEn = (MessageEn) getIntent().getSerializableExtra("messageEn");
		fromJPush = getIntent().getBooleanExtra(JPUSH_IN_KEY, false);
		msgTitleText.setText(messageEn.title);
		msgTimeText.setText(messageEn.add_time_str);
		messageText.setText(messageEn.content);
		if (!CommonUtils.isBlank(messageEn.image_url)) {
			imageView.setVisibility(View.VISIBLE);
			ImageLoader.display(imageView, ImageLoader.toUri(messageEn.image_url));
		} else {
			imageView.setVisibility(View.GONE);
		}

		// 标记已读
		MessageDao.getInstance().markAsRead(messageEn);
		execute(RequestFactory.create(ApiRegistry.READ_MESSAGES_REQUEST, new int[] { messageEn.id }), this);
		setupWebView();
	}

	private void setupWebView() {
		if (!CommonUtils.isBlank(messageEn.redirect_url)) {
			titleText.setText("");
			webView = new ProgressWebView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			rootLayout.addView(webView, 1, layoutParams);

			webView.setOnErrorExitActivity(this);
			webView.setProgressWebViewListener(new ProgressWebView.ProgressWebViewListener() {
				@Override
				public void onTitleChanged(WebView webView, String title) {
					if (!CommonUtils.isBlank(title)) {
						titleText.setText(title);
					}
				}

				@Override
				public void onRightTitleAdded(WebView webView, String title, String url) {
					if (!TextUtils.isEmpty(title)) {
						rightTitle.setText(title);
						rightTitle.setVisibility(View.VISIBLE);
					} else {
						rightTitle.setText("");
						rightTitle.setVisibility(View.GONE);
					}
					pendingUrl = url;
				}

				@Override
				public void onShowAppTask() {
					new OralTaskDialogFragment().showWithTitle(MsgDetailActivity.this, "今日任务");
				}

				@Override
				public void onPageFinished(WebView webView, String url) {

				}
			});
			webView.loadPage(messageEn.redirect_url);
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		if (response.isSuccess()) {
			switch (request.getType()) {
				default:
					break;
			}
		} else {
			hideLoadingDialog();
		}
	}

	@Override
	public void onFailure(Request request, String failedInfo) {
		hideLoadingDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				onBackPressed();
				break;
			case R.id.iv_close:
				finish();
				break;
			case R.id.tv_RightTitle:
				if (!TextUtils.isEmpty(pendingUrl)) {
					webView.loadUrl(pendingUrl);
					rightTitle.setVisibility(View.GONE);
					pendingUrl = null;
				}
				break;
			default:
				break;
		}
	}

	private String pendingUrl;

	@Override
	public void onBackPressed() {
		if (null != webView && webView.canGoBack()) {
			webView.goBack();
			closeView.setVisibility(View.VISIBLE);
		} else if (mainTaskRunning || !fromJPush) {
			EventBus.getDefault().post(new RefreshListEvent());
			OwnApplicationLike.runOnUIThreadDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(new RefreshListEvent());
				}
			}, 100);
			finish();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ActivityManager activityManager = (ActivityManager) super.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
				for (ActivityManager.AppTask appTask : appTaskList) {
					appTask.finishAndRemoveTask();
				}
			}
			Intent intent = new Intent(this, GuideActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (webView != null) {
			webView.stopAudio();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != webView) {
			webView.destroy();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && webView != null) {
			webView.onResume();
		}
		if (fromJPush) {
			checkMainTaskRunning();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (null != webView) {
			webView.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 判断程序是否在前台运行
	 */
	public void checkMainTaskRunning() {
		mainTaskRunning = false;
		ActivityManager activityManager = (ActivityManager) super.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(30);
			for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
				if (taskInfo.baseActivity.getClassName().equals(FrameActivity.class.getName())
						|| taskInfo.baseActivity.getClassName().equals(WelcomeActivity.class.getName())) {
					mainTaskRunning = true;
					return;
				}
			}
		} else {
			List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
			for (ActivityManager.AppTask appTask : appTaskList) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && appTask.getTaskInfo().numActivities != 0) {
					mainTaskRunning = true;
					continue;
				}
				if (null != appTask.getTaskInfo().baseIntent.getAction() && appTask.getTaskInfo().baseIntent.getAction().equals(Intent.ACTION_MAIN)) {
					mainTaskRunning = true;
				}
			}
		}
	}
}
