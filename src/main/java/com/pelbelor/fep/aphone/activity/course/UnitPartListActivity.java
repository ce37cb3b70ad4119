/*
 * Shows the catalog entries of one kind of course practice, chosen by an integer passed in the
 * start intent. After the views are injected, the type sets the title. It is also sent, together
 * with the user's grade and volume, in a MOTTO_REQUEST. A successful reply fills a zooming header
 * with an image, two sentences and today's date, and fills the list from the first element of
 * course_info. Scrolling the header fades in the title bar's background, and tapping an entry
 * opens StudyGuideActivity with that catalog.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.UnitListEntity;
import com.pelbelor.fep.aphone.ui.PullToZoomListView;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.Calendar;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DateUtils;

public class UnitPartListActivity extends BaseActivity implements RequestCallback{

	/**
	 * Extra key shared by start, which writes the type, and readType, which reads it back with 1
	 * as the default.
	 */
	private static final String TYPE_EXTRA = "TYPE";
	@ViewInject(R.id.tv_back)
	TextView tvBack;
	@ViewInject(R.id.rl_title)
	RelativeLayout rlTitle;
	@ViewInject(R.id.tv_title)
	TextView tvTitle;
	@ViewInject(R.id.zlv_units)
	PullToZoomListView zoomListView;
	@ViewInject(R.id.tv_date)
	TextView tvDate;
	@ViewInject(R.id.tv_sentence)
	TextView tvSentence;
	@ViewInject(R.id.tv_chinese_sentence)
	TextView tvChineseSentence;
	@ViewInject(R.id.tv_date_tip)
	TextView tvDateTip;
	@ViewInject(R.id.rl_loading)
	RequestLoadingView loadingView;

	private Request request;

	private UnitAdapter adapter;

	/**
	 * True while the header's scroll percent is below zero; item taps are ignored while it holds,
	 * so a pull on the header does not also open an entry.
	 */
	private boolean headerPulled;
	private UnitListEntity unitList;

	private int type;
	private Typeface typeface;
	private RequestLoadingView emptyView;

	/**
	 * Any context that is not a BaseActivity, such as an application context, gets
	 * FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from outside an
	 * Activity.
	 */
	public static void start(Context context,int type){
		Intent intent = new Intent(context,UnitPartListActivity.class);
		intent.putExtra(TYPE_EXTRA,type);
		if(!(context instanceof BaseActivity)){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_part_list_activity);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentValue() {
		// Order matters: type must be read before showTitle and loadUnits use it, and
		// applyTypeface comes after setupList has injected the header layout's views into this
		// activity's fields.
		readType();
		showTitle();
		setupList();
		loadUnits();
		applyTypeface();
		
	}

	private void applyTypeface() {
		typeface = Typeface.createFromAsset(getAssets(), "fonts/AndikaBasic.ttf");
		if(typeface != null){
			tvTitle.setTypeface(typeface);
			tvDate.setTypeface(typeface);
			tvSentence.setTypeface(typeface);
			tvChineseSentence.setTypeface(typeface);
			tvDateTip.setTypeface(typeface);
		}
	}

	private void readType() {
		type = getIntent().getIntExtra(TYPE_EXTRA,1);
	}

	private void showTitle() {
		String title;
		// Only types 1 to 7 and 10 have a title; any other value, such as 8, leaves the title
		// empty.
		switch (type) {
		case 1:
			title = "早读";
			break;
		case 2:
			title = "课前预习";
			break;
		case 3:
			title = "课后巩固";
			break;
		case 4:
			title = "阅读训练";
			break;
		case 5:
			title = "语法训练";
			break;
		case 6:
			title = "听力训练";
			break;
		case 7:
			title = "乐配音";
			break;
		case 10:
			title = "背单词";
			break;
		default:
			title = "";
			break;
		}
		tvTitle.setText(title);
	}

	private void setupList() {
		// The header height is given as 240 dp and converted to pixels for this device's density.
		zoomListView.setmHeaderHeight(CommonUtils.dpToPx(this, 240.0F));
		View header = getLayoutInflater().inflate(R.layout.unit_header,null);
		// A second injection binds fields whose ids live in the header layout rather than in the
		// activity layout.
		ViewUtils.inject(this, header);
		zoomListView.getHeaderContainer().addView(header);
		zoomListView.initHeader();
		// The empty view sits inside a LinearLayout added as a list footer. It starts GONE, and
		// showUnitData makes it visible when the first course has no catalog entries.
		emptyView = (RequestLoadingView) getLayoutInflater().inflate(R.layout.include_loading,null);
		LinearLayout container = new LinearLayout(this);
		container.addView(emptyView);
		emptyView.init(new RequestLoadingView.OnRetryListener() {

			@Override
			public void onRetry() {

			}
		});
		emptyView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
		emptyView.updateEmptyState(null,"课程开发中,敬请期待");
		emptyView.setVisibility(View.GONE);
		zoomListView.addFooterView(container);
		adapter = new UnitAdapter();
		zoomListView.setAdapter(adapter);
	}

	private void loadUnits() {
		// The request is keyed by grade_id, volume and type; the same request is rebuilt in
		// onRetry below, so keep both copies in step.
		request = RequestFactory.create(ApiRegistry.MOTTO_REQUEST,OwnApplicationLike.getUserInfo().grade_id,OwnApplicationLike.getUserInfo().volume,type);
		request.setCacheConfig(new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.DEFAULT, 3600));
		loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
		loadingView.init(new RequestLoadingView.OnRetryListener() {

			@Override
			public void onRetry() {
				loadingView.showLoading("正在加载信息，请稍候...");
				request = RequestFactory.create(ApiRegistry.MOTTO_REQUEST, OwnApplicationLike.getUserInfo().grade_id, OwnApplicationLike.getUserInfo().volume, type);
				request.setCacheConfig(new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.DEFAULT, 3600));
				execute(request, UnitPartListActivity.this);
			}
		});
		loadingView.showLoading("正在加载信息，请稍候...");
		execute(request, this);
	}

	@Override
	public void initComponentEvent() {
		tvBack.setOnClickListener(this);
		zoomListView.setHeaderScrollListener(new PullToZoomListView.HeaderScrollListener() {
			@Override public void onHeaderScroll(int dy, float percent) {
				// A negative percent marks a pull beyond the header's resting position.
				headerPulled = percent<0;
				if(unitList != null && unitList.course_info != null)
					rlTitle.setBackgroundColor(Color.argb((int) (Math.min(Math.max(percent, 0), 1) * 255), 0x77, 0xd3, 0x00));
			}
		});
		zoomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header, so entries are shifted by one, and position - 1 <
				// getCount() excludes the footer. With 3 entries, positions 1 to 3 map to catalogs
				// 0 to 2, and position 4 (the footer) is ignored.
				if(position!= 0 && position - 1 < adapter.getCount() && !headerPulled){
					CourseCatalogEntity catalog = adapter.getCatalog(position - 1);
					StudyGuideActivity.launchFromCatalog(UnitPartListActivity.this, catalog);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		// Only MOTTO_REQUEST replies are handled. A reply with no course_info leaves the header
		// fade disabled, so the title bar gets a solid color instead.
		if (response != null && response.isSuccess()) {
			switch (request.getType()) {
			case ApiRegistry.MOTTO_REQUEST:
				 // Stored before the check because both the adapter and the header scroll listener
				 // read unitList directly.
				 unitList = (UnitListEntity) response.getData();
				if(unitList != null && unitList.course_info !=null && unitList.course_info.size()>0){
					loadingView.hideAll();
					showUnitData();
				}else{
					loadingView.showTip("课程开发中,敬请期待");
					rlTitle.setBackgroundColor(getResources().getColor(R.color.common_title_bg_color));
				}

				break;
			default:
				break;
			}
		} else {
			loadingView.showTip("加载失败，请重试");
		}
	}

	private void showUnitData() {
		// Each header field is replaced only when the server value is non-empty; otherwise the
		// layout's own content stays.
		if(!TextUtils.isEmpty(unitList.image_url)){
			zoomListView.getHeaderView().setImageURI(ImageLoader.toUri(unitList.image_url));
		}
		if(!TextUtils.isEmpty(unitList.chinese_content)){
			tvChineseSentence.setText(unitList.chinese_content);
		}
		if(!TextUtils.isEmpty(unitList.english_content)){
			tvSentence.setText(unitList.english_content);
		}
		// The adapter holds no copy of its own, so notifying it is enough for it to re-read the
		// newly stored unitList.
		adapter.notifyDataSetChanged();


		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1. On the 5th of the month with index 2, for
		// example, the day 5 is shown enlarged by two nested big tags, followed by the name that
		// getMonthName gives month 3, then the year.
		String str = "<big><big><bold>"
				+ cal.get(Calendar.DATE)
				+ "</bold></big></big> "
				+ DateUtils.getMonthName(cal
						.get(Calendar.MONTH) + 1)
				+ " "
				+ cal.get(Calendar.YEAR);
		tvDate.setText(Html.fromHtml(str));
		// onSuccess already checked that course_info is non-empty, so in practice this tests
		// whether the first course has any catalog entries.
		if(unitList.course_info == null || unitList.course_info.size() == 0 || unitList.course_info.get(0).course_catalog_list == null || unitList.course_info.get(0).course_catalog_list.size() == 0){
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onFailure(Request request, String message) {
		// Transport failures show the request's own message, whereas an unsuccessful reply in
		// onSuccess shows a fixed tip.
		loadingView.showTip(message);
	}

	/**
	 * Reads entries straight from unitList.course_info.get(0).course_catalog_list and keeps no
	 * list of its own.
	 */
	private class UnitAdapter extends BaseAdapter implements View.OnClickListener {

		@Override public int getCount() {
			// Returns 0 whenever unitList, course_info, its first element or its catalog list is
			// missing or empty, so the list stays empty before data arrives.
			return unitList != null && unitList.course_info != null && unitList.course_info.size() > 0 && unitList.course_info.get(0).course_catalog_list != null ? unitList.course_info.get(0).course_catalog_list.size() : 0;
		}

		@Override public Object getItem(int position) {
			return getCatalog(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			UnitViewHolder holder;
			if(convertView == null ){
				convertView = getLayoutInflater().inflate(R.layout.unit_item,parent,false);
				holder = new UnitViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (UnitViewHolder) convertView.getTag();
			}
			if(typeface != null)
				holder.unitName.setTypeface(typeface);
			holder.unitName.setText(getCatalog(position).catalog_en_text);
			// lock 1 hides the icon; lock 2 shows the vip drawable; any other value shows
			// super_vip.
			holder.permissionIcon.setVisibility(getCatalog(position).lock == 1 ? View.GONE : View.VISIBLE);
			if(getCatalog(position).lock != 1)
				holder.permissionIcon.setBackgroundResource(getCatalog(position).lock == 2 ? R.drawable.vip : R.drawable.super_vip);
			// Recycled rows are reused, so the holder's position must be reset on every bind.
			holder.setPosition(position);
			return convertView;
		}

		@Override public void onClick(View v) {
			UnitViewHolder holder = (UnitViewHolder) v.getTag();
			CourseCatalogEntity catalog = getCatalog(holder.position);
			StudyGuideActivity.launchFromCatalog(UnitPartListActivity.this, catalog);
		}

		public CourseCatalogEntity getCatalog(int position){
			// Has no bounds or null checks, so callers must pass a position below getCount().
			return unitList.course_info.get(0).course_catalog_list.get(position);
		}

		public class UnitViewHolder {
			int position;
			@ViewInject(R.id.tv_unit_name)
			TextView unitName;
			@ViewInject(R.id.iv_permission)
			ImageView permissionIcon;

			UnitViewHolder(View view) {
				ViewUtils.inject(this,view);
			}

			public void setPosition(int position) {
				this.position = position;
			}
		}
	}
}
