/*
 * Shows the extra-tutoring course series as a list, and each row previews up to three catalogs
 * from one randomly chosen course of that series. onCreate injects the views and wires the back
 * button, then initComponentValue shows the loading view and sends the course-series request.
 * onSuccess stores the returned list in series, picks a random course index for each series and
 * refreshes the adapter. onFailure shows the error in the loading view, whose retry sends the same
 * request again. The inner adapter reads the shared series field directly and routes clicks to the
 * series practice list or a catalog's study guide.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

public class HomeExtraCourseOrchardActivity extends BaseActivity implements RequestCallback
{
	@ViewInject(R.id.tv_back)
	TextView								backView;
	@ViewInject(R.id.tv_title)
	TextView								titleView;
	@ViewInject(R.id.list_view)
	ListView								listView;
	@ViewInject(R.id.rl_loading)
	private RequestLoadingView				loadingView;

	private CourseSerieAdapter				adapter;
	/**
	 * Shared with the adapter, which reads it on every getCount and getView; it is replaced
	 * wholesale by the response data, so it may become null.
	 */
	private List<CourseSerieEntity>			series	= null;

	public static void start(Context context)
	{
		Intent intent = new Intent(context, HomeExtraCourseOrchardActivity.class);

		// Starting an activity from a context that is not an Activity, such as the application
		// context, requires FLAG_ACTIVITY_NEW_TASK; any context that isn't a BaseActivity gets the
		// flag here.
		if (!(context instanceof BaseActivity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home_extra_course_orchard);
		ViewUtils.inject(this);

		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent()
	{
		super.initComponentEvent();
		backView.setOnClickListener(this);
	}

	@Override
	public void initComponentValue()
	{
		super.initComponentValue();
		titleView.setText("课外辅导");

		// Retry re-shows the loading message and requests page 0 again, with this activity
		// handling the result through the same onSuccess/onFailure callbacks.
		loadingView.init(new RequestLoadingView.OnRetryListener()
		{

			@Override
			public void onRetry()
			{
				loadingView.showLoading("正在加载课外提升资源，请稍候...");

				execute(RequestFactory.create(ApiRegistry.COURSE_SERIES_REQUEST, 0), HomeExtraCourseOrchardActivity.this);
			}
		});

		// Starts empty so the adapter can count rows before the first response arrives.
		series = new ArrayList<CourseSerieEntity>();

		loadingView.showLoading("正在加载课外提升资源，请稍候...");

		adapter = new CourseSerieAdapter();
		listView.setAdapter(adapter);
		RequestSender.send(RequestFactory.create(ApiRegistry.COURSE_SERIES_REQUEST, 0), this);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.tv_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onSuccess(Request req, Response resp)
	{
		if (resp.isSuccess())
		{
			switch (req.getType())
			{

			case ApiRegistry.COURSE_SERIES_REQUEST:

				// Replaces the list the adapter reads; if the data is null, getCount returns 0
				// because of its null guard.
				series = (List<CourseSerieEntity>) resp.getData();
				if (series != null && series.size() > 0)
				{
					// Pick a random course of each series to preview its catalogs
					Random random = new Random();
					for (int i = 0; i < series.size(); i++)
					{
						if (series.get(i).course_info != null && series.get(i).course_info.size() > 0)
						{
							// nextInt(n) yields 0..n-1, so a series with 3 courses gets 0, 1 or 2.
							// Series with null or empty course_info keep whatever randomPosition
							// they already had, which is why getView checks the bound again.
							series.get(i).randomPosition = random.nextInt(series.get(i).course_info.size());
						}
					}
					adapter.notifyDataSetChanged();
				}

				// Runs whether or not the list is empty, so the loading view can switch to the
				// empty message or to the content.
				loadingView.updateEmptyState(series, "暂无课外提升课程");
				break;
			default:
				break;
			}
		}
		else
		{
			toast(resp.getMessage());
			loadingView.updateEmptyState(series, "暂无课外提升课程");
		}

	}

	@Override
	public void onFailure(Request req, String des)
	{
		switch (req.getType())
		{
		case ApiRegistry.COURSE_SERIES_REQUEST:
			// The tip replaces the spinner, and the retry listener set up in initComponentValue
			// lets the user request again.
			loadingView.showTip(des);
			break;
		default:
			break;
		}
	}

	/**
	 * A single instance serves as the click listener for every row's more button and catalog
	 * tiles, telling them apart by view ID and reading the bound data back from each view's tag.
	 */
	public class CourseSerieAdapter extends BaseAdapter implements android.view.View.OnClickListener
	{
		@Override
		public Object getItem(int position)
		{
			return getSerieAt(position);
		}

		@Override
		public int getCount()
		{
			return series == null ? 0 : series.size();
		}

		public CourseSerieEntity getSerieAt(int position)
		{
			// Assumes series is non-null, which holds whenever getCount returned a positive count.
			return series.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CourseSerieEntity serie = getSerieAt(position);

			SerieRowHolder holder;
			// Rows are recycled: a new view gets a SerieRowHolder in its tag, and a reused view
			// gets its existing holder back.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(HomeExtraCourseOrchardActivity.this).inflate(R.layout.frame_extra_item,
						parent, false);
				holder = new SerieRowHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (SerieRowHolder) convertView.getTag();
			}

			holder.title.setText(serie.series_name);
			holder.titleIcon.setImageURI(ImageLoader.toUri(serie.serirs_icon_url));

			// Shown whenever course_info is non-null, even when it is empty.
			holder.moreButton.setVisibility(serie.course_info != null ? View.VISIBLE : View.GONE);
			holder.moreButton.setOnClickListener(this);
			// The tag lets the shared onClick recover which series this recycled button belongs
			// to.
			holder.moreButton.setTag(serie);

			// All three tiles are hidden first so a recycled row can't keep catalogs from its
			// previous series; INVISIBLE keeps their layout space.
			for (int i = 0; i < holder.items.size(); i++)
			{
				holder.items.get(i).setVisibility(View.INVISIBLE);
			}

			if (serie.course_info != null && serie.course_info.size() > serie.randomPosition
					&& serie.course_info.get(serie.randomPosition).course_catalog_list != null)
			{

				// Fills at most three tiles: a course with 5 catalogs shows the first 3, and one
				// with 1 catalog shows only the first tile, leaving the rest invisible.
				for (int i = 0; i < Math.min(holder.items.size(), serie.course_info.get(serie.randomPosition).course_catalog_list
						.size()); i++)
				{
					CourseCatalogEntity catalog = serie.course_info.get(serie.randomPosition).course_catalog_list.get(i);

					holder.items.get(i).setVisibility(View.VISIBLE);
					holder.items.get(i).setOnClickListener(this);

					CatalogItemHolder catalogHolder = (CatalogItemHolder) holder.items.get(i).getTag();
					// The holder's catalog is overwritten on each bind, so a later tile click
					// opens the catalog currently shown rather than a stale one.
					catalogHolder.catalog = catalog;
					catalogHolder.image.setImageURI(ImageLoader.toUri(catalog.image_url));
					catalogHolder.englishText.setText(catalog.catalog_en_text);
					catalogHolder.chineseText.setText(catalog.catalog_zh_text);

					// lock 1 shows no badge, lock 2 shows the vip badge, and any other value shows
					// the super_vip badge.
					catalogHolder.permissionIcon.setVisibility(catalog.lock == 1 ? View.GONE : View.VISIBLE);
					if (catalog.lock != 1)
					{
						catalogHolder.permissionIcon.setBackgroundResource(catalog.lock == 2 ? R.drawable.vip : R.drawable.super_vip);
					}

					// study_status 0 hides the progress icon, 1 shows the studying icon, and any
					// other value shows the finished icon.
					catalogHolder.processIcon.setVisibility(catalog.study_status == 0 ? View.GONE : View.VISIBLE);
					catalogHolder.processIcon.setImageResource(catalog.study_status == 1 ? R.drawable.study_process_studying
							: R.drawable.study_process_finish);

				}
			}

			return convertView;
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.tv_more:
				CourseSerieEntity serie = (CourseSerieEntity) v.getTag();
				PracticeListActivity.startForSeries(HomeExtraCourseOrchardActivity.this, serie);
				break;

			case R.id.rl_item1:
			case R.id.rl_item2:
			case R.id.rl_item3:

				// Each tile's tag is the CatalogItemHolder set in SerieRowHolder, holding the
				// catalog last bound to it.
				CatalogItemHolder itemHolder = (CatalogItemHolder) v.getTag();
				CourseCatalogEntity catalog = itemHolder.catalog;
				StudyGuideActivity.launchFromCatalog(HomeExtraCourseOrchardActivity.this, catalog);

				break;
			default:
				break;
			}

		}

		/**
		 * Holds the views of one catalog tile plus the catalog currently shown in it; it is stored
		 * as that tile's tag.
		 */
		public class CatalogItemHolder
		{

			public CourseCatalogEntity	catalog;
			@ViewInject(R.id.sdv_item_img)
			SimpleDraweeView			image;
			@ViewInject(R.id.iv_permission)
			ImageView					permissionIcon;
			@ViewInject(R.id.tv_item_eng)
			TextView					englishText;
			@ViewInject(R.id.tv_item_ch)
			TextView					chineseText;
			@ViewInject(R.id.iv_process)
			ImageView					processIcon;

			CatalogItemHolder(View view)
			{
				ViewUtils.inject(this, view);
			}
		}

		class SerieRowHolder
		{
			@ViewInject(R.id.tv_title)
			TextView				title;
			@ViewInject(R.id.sdv_title_icon)
			SimpleDraweeView		titleIcon;
			@ViewInject(R.id.tv_more)
			TextView				moreButton;

			@ViewInject(R.id.rl_item1)
			RelativeLayout			item1;
			@ViewInject(R.id.rl_item2)
			RelativeLayout			item2;
			@ViewInject(R.id.rl_item3)
			RelativeLayout			item3;

			List<RelativeLayout>	items	= new ArrayList<RelativeLayout>();

			/**
			 * Each tile gets its own CatalogItemHolder in its tag, and items is built in
			 * item1..item3 order so a list index matches a catalog index in getView.
			 */
			SerieRowHolder(View view)
			{
				ViewUtils.inject(this, view);

				CatalogItemHolder item1Holder = new CatalogItemHolder(item1);
				item1.setTag(item1Holder);

				CatalogItemHolder item2Holder = new CatalogItemHolder(item2);
				item2.setTag(item2Holder);

				CatalogItemHolder item3Holder = new CatalogItemHolder(item3);
				item3.setTag(item3Holder);

				items.add(item1);
				items.add(item2);
				items.add(item3);

			}
		}
	}

}
