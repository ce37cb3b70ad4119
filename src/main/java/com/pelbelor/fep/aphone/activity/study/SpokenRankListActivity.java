/*
 * Shows weekly and monthly leaderboards for one lesson in a two-page ViewPager with matching tabs.
 * Requests are chained: the week ranking loads first, and its success fires the month request.
 * Each response is bound to the page the pager adapter created and stored in weekPage or
 * monthPage. Switching pages or leaving the screen stops both pages' playback. A PkEvent refreshes
 * the lesson and its lock state from LessonDao and sets a flag so the rankings reload on the next
 * onResume.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dao.LessonDao;
import com.pelbelor.fep.aphone.event.PkEvent;
import com.pelbelor.fep.aphone.entity.spoken.LessonBillboardEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.LessonLauncher;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class SpokenRankListActivity extends ForegroundStatActivity implements RequestCallback {
	private static final String LEVEL_ENTITY_EXTRA = "level_entity";

	@ViewInject(R.id.ib_back)
	private TextView backView;

	@ViewInject(R.id.tv_week_billboard)
	private TextView weekTabView;

	@ViewInject(R.id.tv_month_billboard)
	private TextView monthTabView;

	@ViewInject(R.id.vp_billboard)
	private ViewPager billboardPager;

	@ViewInject(R.id.rl_loading)
	private RequestLoadingView loadingView;

	/**
	 * Created in onCreate and released and nulled in onDestroy.
	 */
	public LessonLauncher helper;

	private SpokenRankListView weekPage;
	private SpokenRankListView monthPage;

	private LessonEntity lesson;
	private LessonBillboardEntity weekBillboard;
	private LessonBillboardEntity monthBillboard;

	/**
	 * Set by onEventMainThread and consumed once in onResume, so the reload waits until the user
	 * is back on this screen.
	 */
	private boolean reloadOnResume = false;

	public static void start(Context context, LessonEntity level) {
		Intent intent = new Intent(context, SpokenRankListActivity.class);
		intent.putExtra(LEVEL_ENTITY_EXTRA, level);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spoken_rank_list_activity);
		EventBus.getDefault().register(this);
		helper = new LessonLauncher(this);
		ViewUtils.inject(this);
		// Listeners are wired before the adapter is set and the first request is issued in
		// initComponentValue.
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backView.setOnClickListener(this);
		weekTabView.setOnClickListener(this);
		monthTabView.setOnClickListener(this);
		weekTabView.setSelected(true);
		billboardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Page 0 is the week board and page 1 the month board, matching the tab order and
				// the adapter.
				if (position == 0) {
					weekTabView.setSelected(true);
					monthTabView.setSelected(false);
				} else {
					weekTabView.setSelected(false);
					monthTabView.setSelected(true);
				}
				// Both pages are stopped, so audio from the page just left does not continue.
				weekPage.stopPlayback();
				monthPage.stopPlayback();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	@Override
	public void initComponentValue() {
		billboardPager.setCurrentItem(0);
		lesson = (LessonEntity) getIntent().getSerializableExtra(LEVEL_ENTITY_EXTRA);
		billboardPager.setAdapter(new BillboardPagerAdapter());
		// A retry repeats the whole chain from the week request, which in turn triggers the month
		// request again.
		loadingView.init(new RequestLoadingView.OnRetryListener() {

			@Override
			public void onRetry() {
				loadingView.showLoading("正在加载排行榜，请稍候...");
				execute(RequestFactory.create(ApiRegistry.LESSON_RANKING_REQUEST, lesson.lesson_id, 1),
						SpokenRankListActivity.this);
			}
		});
		loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
		loadingView.showLoading("正在加载排行榜，请稍候...");
		execute(RequestFactory.create(ApiRegistry.LESSON_RANKING_REQUEST, lesson.lesson_id, 1), this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_back: {
			finish();
			break;
		}
		case R.id.tv_week_billboard: {
			// Playback is stopped only when the tap actually switches pages.
			if (billboardPager.getCurrentItem() == 1) {
				weekPage.stopPlayback();
				monthPage.stopPlayback();
			}
			billboardPager.setCurrentItem(0);
			break;
		}
		case R.id.tv_month_billboard: {
			if (billboardPager.getCurrentItem() == 0) {
				weekPage.stopPlayback();
				monthPage.stopPlayback();
			}
			billboardPager.setCurrentItem(1);
			break;
		}
		}
	}

	@Override
	protected void onResume() {
		// The flag is cleared before the request, so one event causes exactly one reload.
		if (reloadOnResume) {
			reloadOnResume = false;
			loadingView.showLoading("正在加载排行榜，请稍候...");
			execute(RequestFactory.create(ApiRegistry.LESSON_RANKING_REQUEST, lesson.lesson_id, 1), this);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pages are null until the pager instantiates them, hence the checks here and in onStop.
		if (weekPage != null) {
			weekPage.releasePlayer();
		}
		if (monthPage != null) {
			monthPage.releasePlayer();
		}
		if (helper != null) {
			helper.release();
			helper = null;
		}
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onStop() {
		if (weekPage != null) {
			weekPage.stopPlayback();
		}
		if (monthPage != null) {
			monthPage.stopPlayback();
		}
		super.onStop();
	}

	/**
	 * Registered in onCreate; this runs on the main thread after a PK changes lesson progress.
	 */
	public void onEventMainThread(PkEvent event) {
		reloadOnResume = true;
		List<LessonEntity> spokenLessonEntityList = LessonDao.getInstance()
				.getLessons(OwnApplicationLike.getUserInfo().grade_id, OwnApplicationLike.getUserInfo().volume,
						OwnApplicationLike.getUserInfo().book_type, 12);

		// Lessons up to and including the first one without stars are unlocked
		int lastLockIndex = 0;

		// For stars [3, 2, 0, 0], lastLockIndex ends at 2, so index 3 is locked. If every lesson
		// has stars, it ends at the last index and nothing is locked. An empty list leaves the
		// lesson unchanged.
		for (int i = 0; i < spokenLessonEntityList.size(); i++) {
			lastLockIndex = i;
			if (spokenLessonEntityList.get(i).star == 0) {
				break;
			}
		}
		// The matching lesson replaces the held entity, so later rankings and launches use its
		// fresh data.
		for (int i = 0; i < spokenLessonEntityList.size(); i++) {
			if (spokenLessonEntityList.get(i).lesson_id == lesson.lesson_id) {
				lesson = spokenLessonEntityList.get(i);
				if (i > lastLockIndex) {
					lesson.isLock = true;
				} else {
					lesson.isLock = false;
				}
				break;
			}
		}

	}

	@Override
	public void onSuccess(Request request, Response response) {
		if (response.isSuccess()) {
			switch (request.getType()) {
			case ApiRegistry.LESSON_RANKING_REQUEST:
				// The week result is bound with 1 and the month result with 2, the same values
				// sent in their requests. Both pages must already exist when the responses arrive.
				weekBillboard = (LessonBillboardEntity) response.getData();
				weekPage.bind(weekBillboard, lesson, 1);
				execute(RequestFactory.create(ApiRegistry.LESSON_RANKING_REQUEST_143, lesson.lesson_id, 2), this);
				break;

			case ApiRegistry.LESSON_RANKING_REQUEST_143:
				monthBillboard = (LessonBillboardEntity) response.getData();
				monthPage.bind(monthBillboard, lesson, 2);
				// The loading overlay is hidden only after the second request succeeds, so the
				// user never sees a half-filled board.
				loadingView.hideAll();
				break;
			}
		} else {
			// A failed response at either step shows its message on the overlay, which offers a
			// retry that restarts the chain.
			loadingView.showTip(response.getMessage());
		}
		hideLoadingDialog();
	}

	@Override
	public void onFailure(Request request, String error) {
		loadingView.showTip(error);
		hideLoadingDialog();
	}

	class BillboardPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPage(container, position);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		public View createPage(ViewGroup viewGroup, int position) {
			// Each page view is also the object the pager tracks, which isViewFromObject relies
			// on. Creating it stores it in the week or month field by position.
			SpokenRankListView view = new SpokenRankListView(SpokenRankListActivity.this);
			viewGroup.addView(view);
			if (position == 0) {
				weekPage = view;
			} else {
				monthPage = view;
			}
			return view;
		}

	}
}
