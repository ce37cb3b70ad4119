/*
 * Shows a pager of word cards for a list of word ids passed in by the launching screen, fetching
 * the word details with a WORD_LIST request when the activity is created. Once the list arrives,
 * onSuccess stores it, redraws the row of position dots and refreshes the adapter, then plays the
 * current card's audio. The adapter records each fragment it creates in fragmentMap by page
 * position, so the page listener and the delayed audio start can reach the card on screen. Swiping
 * past the right edge asks LessonPlayer for the next step and closes this screen.
 */
package com.pelbelor.fep.aphone.activity.outward;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.fragment.outward.OutwardWordsFragment;
import com.pelbelor.fep.aphone.fragment.study.ReciteWordsBrowseFragment;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.horizontalrefresh.HorizontalRefreshLayout;
import com.pelbelor.fep.aphone.ui.horizontalrefresh.HorizontalRefreshListener;
import com.pelbelor.fep.aphone.ui.horizontalrefresh.RefreshHeaderView;
import com.pelbelor.fep.aphone.util.LessonPlayer;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

public class OutwardWordsActivity extends ForegroundStatActivity implements HorizontalRefreshListener, RequestCallback {

	private static final String KEY_WORD_IDS = "word_ids";
	private static final String KEY_TOTAL_COUNT = "total_count";
	private static final String KEY_BASE_COUNT = "base_count";
	private static final String KEY_IS_SHOW_TIP = "is_show_tip";

	@ViewInject(R.id.tv_back) private View backView;
	@ViewInject(R.id.iv_setting) private ImageView settingIcon;
	@ViewInject(R.id.vp_pager) private ViewPager viewPager;
	@ViewInject(R.id.ll_bottom_orange_points) private LinearLayout bottomPointsLayout;
	@ViewInject(R.id.rl_loading) private RequestLoadingView loadingView;
	@ViewInject(R.id.refresh) private HorizontalRefreshLayout refreshLayout;

	/**
	 * Ids sent unchanged in every WORD_LIST request, including retries from the loading view.
	 */
	private int[] wordIds;
	/**
	 * Number of dots to draw, which can exceed the number of pages.
	 */
	private int totalCount;			// 长度
	/**
	 * Offset added to a page index to find its dot: with baseCount 3, page 0 lights dot 3.
	 */
	private int baseCount;			// 内容开始长度
	private WordsPagerAdapter pagerAdapter;
	private ArrayList<ReciteWordEntity> words = new ArrayList<>();
	/**
	 * Filled only in createFragment, so a page has an entry only after the adapter has built its
	 * fragment.
	 */
	private SparseArray<OutwardWordsFragment> fragmentMap;

	public static void start(Context context, int[] wordIds, int totalCount, int baseCount, boolean isShowTip) {
		Intent intent = new Intent(context, OutwardWordsActivity.class);
		intent.putExtra(KEY_WORD_IDS, wordIds);
		intent.putExtra(KEY_TOTAL_COUNT, totalCount);
		intent.putExtra(KEY_BASE_COUNT, baseCount);
		intent.putExtra(KEY_IS_SHOW_TIP, isShowTip);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ow_words_activity);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backView.setOnClickListener(this);
		settingIcon.setOnClickListener(this);
		viewPager.addOnPageChangeListener(new PageChangeListener());
	}

	@Override
	public void initComponentValue() {
		fragmentMap = new SparseArray<>();
		wordIds = getIntent().getIntArrayExtra(KEY_WORD_IDS);
		totalCount = getIntent().getIntExtra(KEY_TOTAL_COUNT, 0);
		baseCount = getIntent().getIntExtra(KEY_BASE_COUNT, 0);
		// The tip icon stays visible unless the caller explicitly passes false.
		if(!getIntent().getBooleanExtra(KEY_IS_SHOW_TIP, true)) {
			settingIcon.setVisibility(View.GONE);
		}
		// Clears the shared static animation state before any card is built; onDestroy clears it
		// again.
		ReciteWordsBrowseFragment.currentAnimation = null;
		pagerAdapter = new WordsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		refreshLayout.setEnable(true);
		refreshLayout.setHeaderView(new RefreshHeaderView(this), 1);
		refreshLayout.setRefreshCallback(this);

		loadingView.init(new RequestLoadingView.OnRetryListener(){
			@Override
			public void onRetry() {
				// Retry repeats the first request exactly, with the same ids and the same
				// callback.
				execute(RequestFactory.create(ApiRegistry.WORD_LIST, new Object[]{wordIds}), OutwardWordsActivity.this);
			}
		});
		loadingView.showLoading("正在加载单词信息");
		loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));

		// The pager starts empty: getCount is 0 until onSuccess replaces words.
		execute(RequestFactory.create(ApiRegistry.WORD_LIST, new Object[]{wordIds}), OutwardWordsActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the shared player on exit, so audio started by any card stops with this screen.
		MediaPlayerController.getInstance().release();
		ReciteWordsBrowseFragment.currentAnimation = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_back:
				finish();
				break;
			case R.id.iv_setting:
				LessonPlayer.getInstance().showAllTips(this);
				break;
		}
	}

	/**
	 * Rebuilds every dot on each call, then lights the one at currentItem + baseCount. getChildAt
	 * returns null when that index is not below totalCount, so no dot is lit in that case.
	 */
	private void updatePoints(){
		bottomPointsLayout.removeAllViews();
		if(totalCount > 0){
			for(int index = 0; index < totalCount; index++){
				View point = new View(this);
				point.setBackgroundResource(R.drawable.gray_point);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 8.0f), CommonUtils.dpToPx(this, 8.0f));
				params.leftMargin = CommonUtils.dpToPx(this, 5.0f);
				params.rightMargin = CommonUtils.dpToPx(this, 5.0f);
				point.setLayoutParams(params);
				bottomPointsLayout.addView(point);
			}
			if(viewPager != null){
				View currentPoint = bottomPointsLayout.getChildAt(viewPager.getCurrentItem() + baseCount);
				if(currentPoint != null){
					currentPoint.setBackgroundResource(R.drawable.recite_word_orange_point_p);
				}
			}
		}
		// Notifies the adapter, which makes the pager pick up the new word count.
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLeftRefreshing() {
	}

	/**
	 * Reached when the user drags past the last card. The refresh is ended first, then the next
	 * lesson step starts, and this screen closes after 500 ms rather than at once.
	 */
	@Override
	public void onRightRefreshing() {
		Logger.info("startGroup", "onRightRefreshing");
		refreshLayout.finishRefresh();
		LessonPlayer.getInstance().startNext(this);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 500);
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * Built on first use and then reused each time the last page is reached.
		 */
		private ConfirmDialog nextCycleDialog;

		@Override
		public void onPageSelected(int position) {
			// Stops the previous card's audio before the newly selected card plays its own.
			MediaPlayerController.getInstance().stop();
			for(int index = 0; index < bottomPointsLayout.getChildCount(); index++){
				// Same mapping as updatePoints: with baseCount 2, page 1 lights dot 3 and greys
				// all the others.
				if(index == position + baseCount){
					bottomPointsLayout.getChildAt(index).setBackgroundResource(R.drawable.recite_word_orange_point_p);
				}else{
					bottomPointsLayout.getChildAt(index).setBackgroundResource(R.drawable.gray_point);
				}
			}
			if(fragmentMap.get(position) != null){
				fragmentMap.get(position).playAudio();
			}

			// Only on API levels below 14 does reaching the last page offer this dialog.
			if(Build.VERSION.SDK_INT < 14){
				if(position == words.size() - 1){
					if(nextCycleDialog == null){
						showNextCycleDialog();
					}
					nextCycleDialog.show();
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		/**
		 * Builds the dialog without showing it; the caller shows it. Confirming starts the next
		 * lesson step but leaves this activity open.
		 */
		private void showNextCycleDialog() {
			nextCycleDialog = new ConfirmDialog(OutwardWordsActivity.this);
			nextCycleDialog.setMessage("是否进入下一环节？");
			nextCycleDialog.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LessonPlayer.getInstance().startNext(OutwardWordsActivity.this);
							nextCycleDialog.dismiss();
						}
					});
			nextCycleDialog.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							nextCycleDialog.dismiss();
						}
					});
		}
	}

	class WordsPagerAdapter extends FragmentPagerAdapter {

		public WordsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page as changed on each notifyDataSetChanged, so the pager
			// drops and re-instantiates the current pages when the word list is replaced.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			return createFragment(position);
		}

		@Override
		public int getCount() {
			return words.size() == 0 ? 0 : words.size();
		}

		/**
		 * Stores the fragment under its position, overwriting any earlier one for the same page.
		 */
		public OutwardWordsFragment createFragment(int position) {
			OutwardWordsFragment fragment = OutwardWordsFragment.newInstance(words.get(position));
			fragmentMap.put(position, fragment);
			return fragment;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		if (response.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.WORD_LIST:
					// Replaces the list object outright. The adapter reads the field on each call,
					// so it sees the new list.
					words = (ArrayList<ReciteWordEntity>)response.getData();
					updatePoints();
					pagerAdapter.notifyDataSetChanged();
					// Runs after 700 ms. By then the pager has normally built the current card and
					// registered it in fragmentMap, so its audio can start; the empty-state check
					// also runs at this point.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadingView.updateEmptyState(words, "暂无单词信息");
							if(fragmentMap != null && fragmentMap.get(viewPager.getCurrentItem()) != null){
								fragmentMap.get(viewPager.getCurrentItem()).playAudio();
							}
						}
					}, 700);
					break;
			}
		}else{
			switch (request.getType()) {
				case ApiRegistry.WORD_LIST:
					// On a server-side error the loading view shows the server message, and the
					// retry listener lets the user request again.
					loadingView.showTip(response.getMessage());
					break;
			}
		}
		hideLoadingDialog();
	}

	@Override
	public void onFailure(Request request, String errorMsg) {
		loadingView.showTip(errorMsg);
		hideLoadingDialog();
	}
}
