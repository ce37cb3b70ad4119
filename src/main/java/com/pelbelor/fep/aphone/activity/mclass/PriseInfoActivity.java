/*
 * Lists, for one user, dated groups of people who liked that user, each group shown as a row of
 * avatars with names in a flow layout. The user id arrives as an intent extra; when it is nonzero
 * a praise-list request is sent and a loading view covers the list until the response comes. The
 * response list is kept in a field that the inner adapter reads for its count and rows, and
 * tapping an avatar opens that liker's student space.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.PirseUserInfoEntity;
import com.pelbelor.fep.aphone.ui.FlowLayout;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

public class PriseInfoActivity extends BaseActivity implements RequestCallback {

	/**
	 * Intent extra key shared by start and initComponentValue.
	 */
	private static final String UID_EXTRA = "uid";

	@ViewInject(R.id.lv_list)
	private ListView listView;
	@ViewInject(R.id.ib_back)
	private TextView backButton;
	@ViewInject(R.id.rl_loading)
	private RequestLoadingView loadingView;
	@ViewInject(R.id.tv_title)
	private TextView titleText;
	/**
	 * Null until the first successful response; the adapter reports zero rows while it is null.
	 */
	private ArrayList<PirseUserInfoEntity> priseUsers;
	private PriseAdapter adapter;

	private long userId;

	public static void start(Context c, long uid) {

		Intent i = new Intent(c, PriseInfoActivity.class);
		i.putExtra(UID_EXTRA, uid);
		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mclass_prise_info_activity);
		ViewUtils.inject(this);

		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {

		backButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {

		// A missing extra reads as 0, which skips the request below and leaves the list empty.
		userId = getIntent().getLongExtra(UID_EXTRA, 0);
		adapter = new PriseAdapter();
		listView.setAdapter(adapter);

		// The default title from the layout stays when the viewed user is the one logged in; any
		// other user gets the third-person title.
		if (userId != OwnApplicationLike.getUserId()) {
			titleText.setText("谁赞了TA");
		}

		if (userId != 0) {
			// Retry repeats the same request as the first load, with the same arguments.
			loadingView.init(new RequestLoadingView.OnRetryListener() {
				@Override
				public void onRetry() {
					loadingView.showLoading("正在加载数据，请稍候...");
					execute(RequestFactory.create(ApiRegistry.PRAISE_LIST_REQUEST, userId, 1, 1), PriseInfoActivity.this);
				}
			});
			loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
			loadingView.showLoading("正在加载数据，请稍候...");
			execute(RequestFactory.create(ApiRegistry.PRAISE_LIST_REQUEST, userId, 1, 1), PriseInfoActivity.this);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {

		if (response.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.PRAISE_LIST_REQUEST:
					// Replacing the whole list, then notifying the adapter, redraws every row from
					// the new data.
					priseUsers = (ArrayList<PirseUserInfoEntity>) response.getData();
					// The loading view decides from the list whether to show the empty tip or to
					// hide itself.
					loadingView.updateEmptyState(priseUsers, "点赞数据为空");
					adapter.notifyDataSetChanged();

					break;
				default:
					break;
			}
		}
		else {
			loadingView.showTip(response.getMessage());
		}
	}

	@Override
	public void onFailure(Request request, String error) {

		loadingView.showTip(error);
	}

	private class PriseAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public Object getItem(int position) {

			return getEntity(position);
		}

		@Override
		public int getCount() {

			// Guards the time before any data has arrived.
			return priseUsers != null ? priseUsers.size() : 0;
		}

		public PirseUserInfoEntity getEntity(int pos) {

			return priseUsers.get(pos);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Row views are recycled, so the holder caches the three looked-up views on the row's
			// tag instead of injecting again.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.mclass_prise_info_item, parent, false);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PirseUserInfoEntity entity = getEntity(position);
			holder.timeText.setText(entity.date_str);

			// A null list shows zero likes and clears every avatar left from a recycled row.
			if (entity.praise_info_list != null) {
				holder.countText.setText(entity.praise_info_list.size() + " 个赞");
				LinearLayout item;
				// Avatar views are reused from the recycled row where present and inflated only
				// past its current child count, so scrolling does not rebuild them all.
				for (int i = 0; i < entity.praise_info_list.size(); i++) {
					if (i < holder.praiseFlow.getChildCount()) {
						item = (LinearLayout) holder.praiseFlow.getChildAt(i);
						item.setVisibility(View.VISIBLE);
					} else {
						item = (LinearLayout) LayoutInflater.from(context)
								.inflate(R.layout.mclass_student_info_prise_item, holder.praiseFlow, false);
						// Margins in dp are turned into pixels for the screen density before the
						// new item is added to the flow.
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
						lp.bottomMargin = DisplayUtils.dip2px(context, 5.0f);
						lp.rightMargin = DisplayUtils.dip2px(context, 2.0f);
						lp.leftMargin = DisplayUtils.dip2px(context, 1.0f);
						item.setLayoutParams(lp);
						holder.praiseFlow.addView(item);
					}

					// Each item layout is read by position: child 0 is the avatar view and child 1
					// the name text.
					SimpleDraweeView avatarView = (SimpleDraweeView) item.getChildAt(0);
					avatarView.setImageURI(ImageLoader.toUri(entity.praise_info_list.get(i).avatar_url));
					
					TextView nameText = (TextView) item.getChildAt(1);
					nameText.setText(entity.praise_info_list.get(i).real_name);
					nameText.setVisibility(View.VISIBLE);
					// The tag carries the liker record that onClick reads to find the user id.
					item.setTag(entity.praise_info_list.get(i));
					item.setOnClickListener(this);
				}
				// Drops children left over from a longer recycled row: a row that had 5 avatars
				// and now shows 3 keeps 3 and removes 2 starting at index 3.
				if (holder.praiseFlow.getChildCount()> entity.praise_info_list.size()) {
					holder.praiseFlow.removeViews(entity.praise_info_list.size(), holder.praiseFlow.getChildCount() - entity.praise_info_list.size());
				}
			}else {
				holder.countText.setText("0 个赞");
				holder.praiseFlow.removeAllViews();
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Every avatar item gets its tag set before this listener is attached, so the cast
			// finds a liker record.
			PirseUserInfoEntity.PriseUser info = (PirseUserInfoEntity.PriseUser) v.getTag();
			StudentInfoFragmentActivity.start(context, info.user_id);
		}

		/**
		 * Filled by ViewUtils.inject from the row layout's ids.
		 */
		private class ViewHolder {
			@ViewInject(R.id.tv_time)
			private TextView timeText;
			@ViewInject(R.id.tv_prise_count)
			private TextView countText;
			@ViewInject(R.id.fl_users)
			private FlowLayout praiseFlow;
		}
	}

}
