/*
 * Shows the words of one course unit as swipeable preview pages. It loads the course catalog
 * first, then the word list for the selected unit. Startup reads the last saved unit id and
 * requests the catalog. A successful catalog response picks a unit, either the saved one or the
 * first in the catalog, and requests that unit's words. Each word-list response rebuilds the
 * pager. A NavigateEvent of type 0 switches units, and each selected page posts a type 3
 * NavigateEvent carrying that word's material_id. The words field is shared by the adapter, the
 * page listener and the dictation button.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.viewpagerindicator.CirclePageIndicator;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.WordUnitListDialog;
import com.pelbelor.fep.aphone.event.NavigateEvent;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.course.UnitListEntity;
import com.pelbelor.fep.aphone.fragment.study.WordPreviewFragment;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 单词预习
 */
public class WordPreviewActivity extends BaseActivity implements RequestCallback {

	@ViewInject(R.id.vp_words)
	private ViewPager         viewPager;
	@ViewInject(R.id.btn_start_dictation)
	private Button            dictationButton;
	@ViewInject(R.id.iv_back)
	private ImageView         backButton;
	@ViewInject(R.id.tv_directory)
	private TextView          directoryView;
	@ViewInject(R.id.cpi_point)
	private CirclePageIndicator pageIndicator;
	@ViewInject(R.id.rl_loading)
	RequestLoadingView        loadingView;

	private static final String TAG = "WordPreviewActivity";

	private Context                context;
	private Request                unitRequest;
	private UnitListEntity         unitList;
	private List<ReciteWordEntity> words;

	private PreviewPagerAdapter pagerAdapter;

	/**
	 * -1 means no unit chosen yet; a successful catalog load then replaces it with the first
	 * catalog entry's catalog_id.
	 */
	private int selectedUnitId = -1;
	/**
	 * Sent with the user's grade_id and volume on both the first catalog request and every retry.
	 */
	private int subjectId      = 10;
	/**
	 * -1 marks a freshly loaded word list, so onSuccess posts the first word's event itself; a
	 * page selection overwrites it with the page index.
	 */
	private int selectedPosition = -1;

	/**
	 * Opens the preview only when the course permission is held; otherwise it shows the
	 * member-required dialog and starts nothing.
	 */
	public static void launch(BaseActivity activity) {
		if (CoursePurview.hasPurview("ZHL_BEI_WORD")) {
			activity.startActivity(new Intent(activity, WordPreviewActivity.class));
		} else {
			AppDialogs.showMemberRequiredDialog(activity, false, "ZHL_BEI_WORD");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_preview);
		ViewUtils.inject(this);
		// Registration is paired with the unregister in onDestroy, and is what delivers
		// onEventMainThread calls.
		EventBus.getDefault().register(this);
		initComponentValue();
		initComponentEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Stops the shared player singleton so audio does not outlive the screen.
		MediaPlayerController.getInstance().stop();
	}

	@Override
	public void initComponentValue() {
		// context must be set before readLastUnit, which passes it to the preference lookup.
		context = this;
		selectedUnitId = readLastUnit();
		loadUnits();
		bindPageListener();
	}

	@Override
	public void initComponentEvent() {
		backButton.setOnClickListener(this);
		directoryView.setOnClickListener(this);
		dictationButton.setOnClickListener(this);
	}

	private void bindPageListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectedPosition = position;
				// Uses the same list the adapter was built from, so position stays within
				// words.size().
				EventBus.getDefault().post(new NavigateEvent(3, words.get(position).material_id));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * True when any level is missing or empty; only the first course_info entry is ever examined.
	 */
	private boolean hasNoCatalog() {
		return unitList == null || unitList.course_info == null
				|| unitList.course_info.size() <= 0 || unitList.course_info.get(0).course_catalog_list == null
				|| unitList.course_info.get(0).course_catalog_list.size() <= 0;
	}

	/**
	 * 获取课程单元信息
	 */
	private void loadUnits() {
		unitRequest = RequestFactory.create(ApiRegistry.MOTTO_REQUEST, OwnApplicationLike.getUserInfo().grade_id,
									   OwnApplicationLike.getUserInfo().volume, subjectId);
		unitRequest.setCacheConfig(new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.DEFAULT, 3600));

		loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
		// A retry builds a fresh request with the same grade, volume and subject instead of
		// re-executing the old one.
		loadingView.init(new RequestLoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				loadingView.showLoading("正在加载信息，请稍候...");
				unitRequest = RequestFactory.create(ApiRegistry.MOTTO_REQUEST,
											   OwnApplicationLike.getUserInfo().grade_id,
											   OwnApplicationLike.getUserInfo().volume, subjectId);
				unitRequest.setCacheConfig(new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.DEFAULT, 3600));
				execute(unitRequest, WordPreviewActivity.this);
			}
		});
		loadingView.showLoading("正在加载信息，请稍候...");
		execute(unitRequest, this);
	}

	private int readLastUnit() {
		return AppPrefKeys.getInt(context, "KEY_LAST_SELECTED_UNIT", -1);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.btn_start_dictation:
				WordHandwritingActivity.launch(this, (ArrayList<ReciteWordEntity>) words);
				break;
			case R.id.tv_directory:
				if (!hasNoCatalog()) {
					// The dialog receives the first course's catalog list plus the current unit
					// id.
					WordUnitListDialog.newInstance((ArrayList) unitList.course_info.get(0).course_catalog_list, selectedUnitId)
							.showDialog(this);
				} else {
					toast("暂无目录数据");
				}
				break;
			default:
				break;
		}
	}

	//响应事件：
	public void onEventMainThread(NavigateEvent event) {
		if (event != null) {
			switch (event.getType()) {
				case 0:     //切换目录
					// A type 0 event carries the new catalogId; it is used for this request but
					// not written back to preferences here.
					selectedUnitId = event.catalogId;
					loadingView.showLoading("正在加载信息，请稍候...");
					// Reset so the first word of the newly loaded unit is announced after loading.
					selectedPosition = -1;
					execute(RequestFactory.create(ApiRegistry.CATALOG_WORD_LIST_REQUEST, Integer.valueOf(selectedUnitId)), this);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		// A null or unsuccessful response is treated as "no content yet": the tip is shown and the
		// directory entry hidden, for either request type.
		if (response == null || !response.isSuccess()) {
			loadingView.showTip("单词内容正在开发中,敬请期待");
			directoryView.setVisibility(View.GONE);
			return;
		}
		switch (request.getType()) {
			case ApiRegistry.MOTTO_REQUEST:       // 章节目录
				unitList = (UnitListEntity) response.getData();
				if (hasNoCatalog()) {
					loadingView.showTip("单词内容正在开发中,敬请期待");
					directoryView.setVisibility(View.GONE);
				} else {
					directoryView.setVisibility(View.VISIBLE);
					// For example, with no saved unit (-1) and a first catalog entry whose
					// catalog_id is 57, the words for unit 57 are requested next.
					if (selectedUnitId == -1) {
						selectedUnitId = unitList.course_info.get(0).course_catalog_list.get(0).catalog_id;
					}
					execute(RequestFactory.create(ApiRegistry.CATALOG_WORD_LIST_REQUEST, Integer.valueOf(selectedUnitId)), this);
				}
				break;
			case ApiRegistry.CATALOG_WORD_LIST_REQUEST:     // 背单词
				words = (List<ReciteWordEntity>) response.getData();
				loadingView.updateEmptyState(words, "暂时没有单词信息哦");
				// With an empty or null list getCount now returns 0, so notifying the existing
				// adapter empties the pager.
				if ((words == null || words.isEmpty()) && pagerAdapter != null) {
					pagerAdapter.notifyDataSetChanged();
				}
				if (words != null && !words.isEmpty()) {
					if (pagerAdapter != null) {
						// Removes every fragment held by the activity's fragment manager in one
						// transaction, so pages from the previous unit do not linger under the new
						// adapter.
						pagerAdapter.clearFragments();
					}
					pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
					viewPager.setAdapter(pagerAdapter);
					viewPager.setCurrentItem(0, true);
					pageIndicator.setViewPager(viewPager);
					if (selectedPosition == -1) {
						// Runs 300 ms later on the activity's handler, so the first word is
						// announced even when no page-selected callback fires for page 0.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								EventBus.getDefault().post(new NavigateEvent(3, words.get(0).material_id));
							}
						},300);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onFailure(Request request, String error) {
		// Shows the error text; further attempts come only from the loading view's retry listener.
		loadingView.showTip(error);
	}

	/**
	 * Reads the activity's words field directly, so replacing words must be followed by a new
	 * adapter or notifyDataSetChanged.
	 */
	private class PreviewPagerAdapter extends FragmentStatePagerAdapter {
		private FragmentManager fragmentManager;

		PreviewPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a new WordPreviewFragment for that word; the state adapter destroys
			// off-screen ones and saves their state.
			return words == null ? null : WordPreviewFragment.newInstance(words.get(position), true);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public int getCount() {
			return words == null ? 0 : words.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		/**
		 * getFragments can return null when nothing was added, and its list can hold null slots,
		 * so both cases are skipped.
		 */
		private void clearFragments() {
			if (fragmentManager.getFragments() != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				for (Fragment fragment : fragmentManager.getFragments()) {
					if (fragment != null) {
						transaction.remove(fragment);
					}
				}
				transaction.commit();
			}
		}
	}
}
