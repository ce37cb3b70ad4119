/*
 * Opens an out-of-class level. It reads the period from the intent, shows its title and loads the
 * level's question groups with a GROUP_DATA request while the start button stays disabled. The
 * groups, the period and the source type are handed to the LessonPlayer singleton, which the start
 * button then asks to run from group 0. While the screen exists it listens on EventBus for
 * PeriodStarEvent and, when an event matches this period, stores the new star count through
 * OutwardPeriodDao. onDestroy unregisters from EventBus and releases the player, so the player's
 * use is tied to this screen's lifetime.
 */
package com.pelbelor.fep.aphone.activity.outward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dao.OutwardPeriodDao;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodEntity;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodGroupEntity;
import com.pelbelor.fep.aphone.event.PeriodStarEvent;
import com.pelbelor.fep.aphone.util.LessonPlayer;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 课外关卡：取关卡的题组，交给 LessonPlayer 依次进入单词、知识点、题目环节。
 * 各环节之间本页保留（LessonPlayer 不结束它），关卡得到新星数时更新本地记录。
 */
public class OutwardLessonActivity extends ForegroundStatActivity implements RequestCallback {

	private static final String KEY_PERIOD = "period";
	private static final String KEY_SOURCE_TYPE = "source_type";

	@ViewInject(R.id.tv_back) private View backButton;
	@ViewInject(R.id.tv_title) private TextView titleText;
	@ViewInject(R.id.btn_start) private Button startButton;

	private OutwardPeriodEntity period;

	public static void start(Context context, OutwardPeriodEntity period, int sourceType) {
		Intent intent = new Intent(context, OutwardLessonActivity.class);
		intent.putExtra(KEY_PERIOD, period);
		intent.putExtra(KEY_SOURCE_TYPE, sourceType);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ow_lesson_activity);
		ViewUtils.inject(this);
		// Registration happens before the request is sent, and it is paired with the unregister
		// call in onDestroy.
		EventBus.getDefault().register(this);
		initComponentEvent();
		// Events are wired first, but initComponentValue disables the start button, so it cannot
		// be used before the groups arrive.
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		period = (OutwardPeriodEntity) getIntent().getSerializableExtra(KEY_PERIOD);
		titleText.setText(period.title);
		// The button stays disabled until onSuccess brings at least one group; after a failed or
		// rejected reply it stays disabled.
		startButton.setEnabled(false);
		executeLoadingCanStop(RequestFactory.create(ApiRegistry.GROUP_DATA, period.lesson_id, period.period_id), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.btn_start:
				// This needs LessonPlayer.init to have run, which happens only in onSuccess; the
				// button's enabled state guards this.
				LessonPlayer.getInstance().startGroup(this, 0);
				break;
		}
	}

	/**
	 * EventBus calls this method on the main thread because of its name. Events for other periods
	 * are ignored.
	 */
	public void onEventMainThread(PeriodStarEvent event) {
		if (event.periodId == period.period_id) {
			period.star = event.star;
			OutwardPeriodDao.getInstance().updateStar(period);
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		hideLoadingDialog();
		if (response.isSuccess()) {
			List<OutwardPeriodGroupEntity> groups = (List<OutwardPeriodGroupEntity>) response.getData();
			// If the intent has no source type, it defaults to 2.
			LessonPlayer.getInstance().init(period, groups, getIntent().getIntExtra(KEY_SOURCE_TYPE, 2));
			// A null or empty list keeps the start button disabled.
			startButton.setEnabled(groups != null && groups.size() > 0);
		} else {
			toast(response.getMessage());
		}
	}

	@Override
	public void onFailure(Request request, String errorMsg) {
		hideLoadingDialog();
		toast(errorMsg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Releases the shared player that init filled in onSuccess.
		LessonPlayer.release();
	}
}
