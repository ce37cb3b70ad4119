/*
 * Shows a list of course series, each previewing up to three catalog entries from one randomly
 * chosen course, with an auto-scrolling ad banner as the list header when ads exist. Loading is
 * chained: the series request is sent when the view is created. Its first non-empty result picks
 * the random course for each series and then sends the ad request. The ad outcome, whether
 * success, unsuccessful response or failure, is what builds the list adapter and hides the loading
 * view. A PointEvent re-requests series without cache, and that later result only refreshes the
 * existing adapter.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import com.android.network.CacheConfig;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.course.PracticeListActivity;
import com.pelbelor.fep.aphone.activity.course.StudyGuideActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.event.PointEvent;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.entity.course.CourseAdEntity;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;
import com.pelbelor.fep.aphone.ui.DepthPageTransformer;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.ScaleDraweeView;
import com.pelbelor.fep.aphone.ui.ScaleViewPager;
import com.pelbelor.fep.aphone.ui.TouchOutsideLinearView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;
import zhl.common.utils.DisplayUtils;

/**
 * Acts as the RequestCallback for both the series and ad requests, so onSuccess and onFailure
 * switch on the request type.
 */
public class HomeExtraCourseFragment extends BaseFragment implements View.OnClickListener, RequestCallback {

    @ViewInject(R.id.list_view)
    private ListView listView;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    /**
     * Replaced wholesale by each series response. SerieAdapter reads this field directly, so
     * notifyDataSetChanged after a replacement shows the new list.
     */
    private List<CourseSerieEntity> serieEntities = null;
    /**
     * Stays null until the ad request settles. While it is null, a series success takes the
     * first-load path instead of just refreshing.
     */
    private SerieAdapter adapter = null;
    /**
     * Starts empty and is replaced by the ad response, which may leave it null, hence the null
     * checks before size().
     */
    List<CourseAdEntity> adEntities = new ArrayList<CourseAdEntity>();

    /**
     * These three header views are injected from frame_extra_header in createHeaderView, so they
     * stay null when no header was built.
     */
    @ViewInject(R.id.vp_extra_header)
    ScaleViewPager bannerPager;
    @ViewInject(R.id.ll_points)
    LinearLayout pointsLayout;

    @ViewInject(R.id.linear_with_viewpager)
    TouchOutsideLinearView bannerContainer;

    public static HomeExtraCourseFragment newInstance() {
        Bundle bundle = new Bundle();
        HomeExtraCourseFragment fragment = new HomeExtraCourseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.home_extra_course_ft, container, false);
        // Binds the @ViewInject fields from the fragment layout. This must come first because
        // initComponentValue uses loadingView immediately.
        ViewUtils.inject(this, view);
        // Paired with the unregister in onDestroyView, so onEventMainThread only receives
        // PointEvent while the view exists.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
        // Clearing these makes a recreated view start over: initComponentValue shows loading
        // again, and the next series result takes the first-load path because adapter is null.
        serieEntities = null;
        adapter = null;
    }

    @Override
    public void initComponentEvent() {

    }

    @Override
    public void onResume() {
        // Removing first leaves at most one pending tick, so repeated resumes don't speed up the
        // banner. Nothing is posted when no ads are held.
        if (adEntities != null && adEntities.size() > 0) {
            autoScrollHandler.removeCallbacksAndMessages(null);
            autoScrollHandler.sendEmptyMessageDelayed(1, 5000);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        autoScrollHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Same restart as onResume, applied to visibility changes reported by BaseFragment.
        if (adEntities != null && adEntities.size() > 0) {
            autoScrollHandler.removeCallbacksAndMessages(null);
            autoScrollHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        autoScrollHandler.removeCallbacksAndMessages(null);
    }

    // Advances the banner to the next page every five seconds.
    private Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is used. Each tick moves one page forward and re-posts itself, so the
            // loop runs until removeCallbacksAndMessages clears it. The pager count is
            // Integer.MAX_VALUE, so +1 does not run off the end in practice.
            switch (msg.what) {
                case 1:
                    if (adEntities.size() > 0) {
                        bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
                        sendEmptyMessageDelayed(1, 5000);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void initComponentValue() {
        // Retry shows loading and resends the series request, which then goes through the same
        // onSuccess flow as the first load.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载课外提升资源，请稍候...");
                execute(RequestFactory.create(ApiRegistry.COURSE_SERIES_REQUEST, 0), HomeExtraCourseFragment.this);
            }
        });
        // Loading is shown only when no series are held yet; the request below is sent either way.
        if (serieEntities == null || serieEntities.size() == 0) {
            serieEntities = new ArrayList<>();
            loadingView.showLoading("正在加载课外提升资源，请稍候...");
        }
        RequestSender.send(RequestFactory.create(ApiRegistry.COURSE_SERIES_REQUEST, 0), this);
    }

    /**
     * Called once the ad request settles. The header is added before setAdapter so the ListView
     * wraps the adapter with it.
     */
    private void setupAdapter() {
        adapter = new SerieAdapter();
        if (adEntities != null && adEntities.size() > 0) {
            View header = createHeaderView();
            listView.addHeaderView(header);
            // Starting far from zero lets the user swipe backwards as well as forwards. The first
            // ad shown is 3000 modulo the ad count: with 3 ads it is ad 0, with 7 ads it is ad 4
            // (3000 = 7 × 428 + 4).
            bannerPager.setCurrentItem(3000);
            // Only clears pending ticks; the scroll loop itself is started by onResume or
            // onVisible.
            autoScrollHandler.removeCallbacksAndMessages(null);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private View createHeaderView() {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.frame_extra_header, listView, false);
        // Injecting from the header binds bannerPager, pointsLayout and bannerContainer, which
        // must happen before they are used below.
        ViewUtils.inject(this, headerView);
        // Builds one dot per ad currently held, so adEntities must already be set.
        refreshIndicators();
        bannerContainer.setView(bannerPager);
        bannerPager.setPageTransformer(true, new DepthPageTransformer());
        // Keeps two pages on each side of the current one alive, so neighbouring banner images are
        // not re-inflated on each swipe.
        bannerPager.setOffscreenPageLimit(2);
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Highlights the dot of the ad at the current position while scrolling. With 3
                // ads, position 3001 gives 3001 % 3 = 1, so the second dot turns round_p and the
                // others gray.
                for (int i = 0; i < pointsLayout.getChildCount(); i++) {
                    if (i == position % adEntities.size()) {
                        pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.round_p);
                    } else {
                        pointsLayout.getChildAt(i).setBackgroundResource(R.drawable.round_gray_point);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bannerPager.setAdapter(new PagerAdapter() {
            // Endless banner: page positions wrap around the ad list.
            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Each page is inflated fresh. The ad is chosen by position % ad count and stored
                // as the image tag, so the click reads the ad actually shown.
                View item = LayoutInflater.from(getContext()).inflate(R.layout.frame_extra_header_item, container, false);
                ScaleDraweeView itemImg = (ScaleDraweeView) item.findViewById(R.id.sdv_img);
                itemImg.setImageURI(ImageLoader.toUri(adEntities.get(position % adEntities.size()).image_url));
                itemImg.setTag(adEntities.get(position % adEntities.size()));
                itemImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CourseAdEntity adInfo = (CourseAdEntity) v.getTag();
                        // jump_op takes precedence over redirect_url. Any parse or jump exception
                        // is caught and only printed, so a bad payload leaves the tap without
                        // effect.
                        if (!TextUtils.isEmpty(adInfo.jump_op)) {
                            try{
                                JumpOpEntity jumpInfo = JsonHp.fromJson2(adInfo.jump_op, JumpOpEntity.class);
                                // For op_type 31, the current series list is handed to
                                // JumpOpHandler before the jump.
                                if(jumpInfo.op_type == 31){
                                    JumpOpHandler.setCourseSeries(serieEntities);
                                }

                                JumpOpHandler.jump(getActivity(), jumpInfo, false);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        } else if (!TextUtils.isEmpty(adInfo.redirect_url)) {
                            // Branches on the ad's op_type: 1 opens the in-app web view, 2 passes
                            // the URL to an ACTION_VIEW intent, and 3 opens the practice list for
                            // that type. Other values do nothing.
                            if (adInfo.op_type == 1) {
                                CommonWebViewActivity.start(getContext(), adInfo.redirect_url, true);
                            } else if (adInfo.op_type == 2) {
                                final Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(adInfo.redirect_url);
                                intent.setData(content_url);
                                getContext().startActivity(intent);
                            } else if (adInfo.op_type == 3) {
                                PracticeListActivity.startForType(getContext(), adInfo.op_type.intValue());
                            }
                        }
                    }
                });
                container.addView(item);
                return item;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // instantiateItem returns the page view itself, and isViewFromObject compares by
                // identity, so the object here is that view.
                if (object instanceof View) {
                    container.removeView((View) object);
                }
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }
        });
        return headerView;
    }

    private void refreshIndicators() {
        // Clears old dots first so a second call doesn't append another set.
        pointsLayout.removeAllViews();
        int count = adEntities.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View item = new View(getContext());
                item.setBackgroundResource(R.drawable.round_gray_point);
                // Each dot is 6dp square with 5dp margins on both sides, converted to pixels for
                // the screen density. All start gray, and onPageScrolled colours the current one.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dip2px(getContext(), 6.0F), DisplayUtils.dip2px(getContext(), 6.0F));
                params.leftMargin = DisplayUtils.dip2px(getContext(), 5.0F);
                params.rightMargin = DisplayUtils.dip2px(getContext(), 5.0F);
                item.setLayoutParams(params);
                pointsLayout.addView(item);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // No ids are handled, so clicks reaching the fragment itself do nothing.
        switch (v.getId()) {
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Unsuccessful responses are handled below. For ads, the list is still built without a new
        // banner; for series, the empty state shows the server message.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.COURSE_AD_REQUEST:
                    // A null list is tolerated here, since setupAdapter and onResume both check
                    // for null.
                    adEntities = (List<CourseAdEntity>) response.getData();
                    setupAdapter();
                    loadingView.hideAll();
                    break;
                case ApiRegistry.COURSE_SERIES_REQUEST:
                    serieEntities = (List<CourseSerieEntity>) response.getData();
                    // An empty or null series list shows the empty state and never sends the ad
                    // request.
                    if (serieEntities != null && serieEntities.size() > 0) {
                        // When an adapter already exists, for example after a PointEvent reload,
                        // the new list is only redisplayed; randomPosition is not reassigned on
                        // this path.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } else {
                            // Pick one random course of each series to preview.
                            Random random = new Random();
                            for (int i = 0; i < serieEntities.size(); i++) {
                                if (serieEntities.get(i).course_info != null && serieEntities.get(i).course_info.size() > 0) {
                                    // nextInt(size) returns 0 to size-1, so with 4 courses the
                                    // preview index is 0 to 3. Series without courses are skipped
                                    // here.
                                    serieEntities.get(i).randomPosition = random.nextInt(serieEntities.get(i).course_info.size());
                                }
                            }
                            needReload = false;
                            // The ad request is sent only on this first-load path, and its result
                            // is what builds the adapter.
                            execute(RequestFactory.create(ApiRegistry.COURSE_AD_REQUEST, 1), this);
                        }
                    } else {
                        loadingView.updateEmptyState(serieEntities, "暂无课外提升课程");
                    }
                    break;
                default:
                    break;
            }
        } else if (request.getType() == ApiRegistry.COURSE_AD_REQUEST) {
            // An unsuccessful ad response still builds the list, so series show even without a
            // banner.
            loadingView.hideAll();
            setupAdapter();
        } else {
            loadingView.updateEmptyState(serieEntities, response.getMessage());
        }
    }

    /**
     * Set true when a PointEvent starts a reload, and back to false when a series result takes the
     * first-load path.
     */
    private boolean needReload = false;

    @Override
    public void onFailure(Request request, String message) {
        switch (request.getType()) {
            case ApiRegistry.COURSE_AD_REQUEST:
                // Skips building the list when the fragment has no context by the time the failure
                // arrives.
                if(getContext() != null){
                    loadingView.hideAll();
                    setupAdapter();
                }
                break;
            case ApiRegistry.COURSE_SERIES_REQUEST:
                // A failed series request shows the message as a tip; the retry listener from
                // initComponentValue can resend it.
                loadingView.showTip(message);
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for each PointEvent. NO_CACHE makes the series
     * request fetch fresh data, and the result goes through onSuccess, which only refreshes the
     * adapter if one exists.
     */
    public void onEventMainThread(PointEvent event) {
        needReload = true;
        execute(RequestFactory.create(ApiRegistry.COURSE_SERIES_REQUEST, 0), this, new CacheConfig(CacheConfig.CachePolicy.NO_CACHE, CacheConfig.CacheMode.DEFAULT, 3600));
    }

    /**
     * One row per series, read from the fragment's serieEntities. It also handles clicks on each
     * row's more button and its three catalog cells.
     */
    public class SerieAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public Object getItem(int position) {
            return this.getSerieEntity(position);
        }

        @Override
        public int getCount() {
            return serieEntities.size();
        }

        public CourseSerieEntity getSerieEntity(int position) {
            return serieEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CourseSerieEntity serieEntity = getSerieEntity(position);
            SerieHolder holder = null;
            // Holder reuse: a new row gets a SerieHolder, which also builds the three
            // CatalogHolders, stored as the tag; recycled rows reuse it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.frame_extra_item, parent, false);
                holder = new SerieHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SerieHolder) convertView.getTag();
            }
            holder.titleText.setText(serieEntity.series_name);
            holder.titleIcon.setImageURI(ImageLoader.toUri(serieEntity.serirs_icon_url));
            // Shown whenever course_info exists, even if empty. It carries the series as its tag
            // for onClick.
            holder.moreButton.setVisibility(serieEntity.course_info != null ? View.VISIBLE : View.GONE);
            holder.moreButton.setOnClickListener(this);
            holder.moreButton.setTag(serieEntity);

            // All three cells are hidden first because a recycled row may still show a previous
            // series' catalogs. INVISIBLE rather than GONE keeps the three-slot layout.
            for (int i = 0; i < holder.itemLayouts.size(); i++) {
                holder.itemLayouts.get(i).setVisibility(View.INVISIBLE);
            }
            // Checks that the random index falls inside course_info and that the chosen course has
            // a catalog list.
            if (serieEntity.course_info != null && serieEntity.course_info.size() > serieEntity.randomPosition
                    && serieEntity.course_info.get(serieEntity.randomPosition).course_catalog_list != null) {
                // Fills at most three cells. With 5 catalogs the first 3 are shown; with 2, cells
                // 1 and 2 are shown and cell 3 stays hidden.
                for (int i = 0; i < Math.min(holder.itemLayouts.size(), serieEntity.course_info.get(serieEntity.randomPosition).course_catalog_list.size()); i++) {
                    final CourseCatalogEntity catalogEntity = serieEntity.course_info.get(serieEntity.randomPosition).course_catalog_list.get(i);
                    holder.itemLayouts.get(i).setVisibility(View.VISIBLE);
                    holder.itemLayouts.get(i).setOnClickListener(this);
                    CatalogHolder catalogHolder = (CatalogHolder) holder.itemLayouts.get(i).getTag();
                    // Stores the entity so a tap on the cell opens the catalog currently
                    // displayed.
                    catalogHolder.catalogEntity = catalogEntity;
                    catalogHolder.itemImage.setImageURI(ImageLoader.toUri(catalogEntity.image_url));
                    catalogHolder.englishText.setText(catalogEntity.catalog_en_text);
                    catalogHolder.chineseText.setText(catalogEntity.catalog_zh_text);

                    // lock 1 hides the badge; 2 shows the vip badge, and any other value shows
                    // super_vip.
                    catalogHolder.permissionIcon.setVisibility(catalogEntity.lock == 1 ? View.GONE : View.VISIBLE);
                    if (catalogEntity.lock != 1) {
                        catalogHolder.permissionIcon.setBackgroundResource(catalogEntity.lock == 2 ? R.drawable.vip : R.drawable.super_vip);
                    }

                    // study_status 0 hides the progress icon; 1 shows studying, and any other
                    // value shows finished.
                    catalogHolder.processIcon.setVisibility(catalogEntity.study_status == 0 ? View.GONE : View.VISIBLE);
                    catalogHolder.processIcon.setImageResource(catalogEntity.study_status == 1 ? R.drawable.study_process_studying : R.drawable.study_process_finish);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Both kinds of listener are set in getView, so the tags hold what the row shows now:
            // a series on the more button and a CatalogHolder on each cell.
            switch (v.getId()) {
                case R.id.tv_more:
                    CourseSerieEntity serieEntity = (CourseSerieEntity) v.getTag();
                    PracticeListActivity.startForSeries(getContext(), serieEntity);
                    break;
                case R.id.rl_item1:
                case R.id.rl_item2:
                case R.id.rl_item3:
                    CatalogHolder catalogHolder = (CatalogHolder) v.getTag();
                    CourseCatalogEntity catalogEntity = catalogHolder.catalogEntity;
                    StudyGuideActivity.launchFromCatalog(getContext(), catalogEntity);
                    break;
                default:
                    break;
            }
        }

        /**
         * Binds a row's views once. itemLayouts keeps the cells in order 1 to 3, so catalog index
         * i maps to cell i.
         */
        class SerieHolder {
            @ViewInject(R.id.tv_title)
            TextView titleText;
            @ViewInject(R.id.sdv_title_icon)
            SimpleDraweeView titleIcon;
            @ViewInject(R.id.tv_more)
            TextView moreButton;
            @ViewInject(R.id.rl_item1)
            RelativeLayout itemLayout1;
            @ViewInject(R.id.rl_item2)
            RelativeLayout itemLayout2;
            @ViewInject(R.id.rl_item3)
            RelativeLayout itemLayout3;

            List<RelativeLayout> itemLayouts = new ArrayList<>();

            SerieHolder(View holderView) {
                ViewUtils.inject(this, holderView);

                // Each cell gets its own CatalogHolder as a tag, which getView and onClick read
                // back.
                CatalogHolder catalogHolder1 = new CatalogHolder(itemLayout1);
                itemLayout1.setTag(catalogHolder1);
                CatalogHolder catalogHolder2 = new CatalogHolder(itemLayout2);
                itemLayout2.setTag(catalogHolder2);
                CatalogHolder catalogHolder3 = new CatalogHolder(itemLayout3);
                itemLayout3.setTag(catalogHolder3);

                itemLayouts.add(itemLayout1);
                itemLayouts.add(itemLayout2);
                itemLayouts.add(itemLayout3);
            }
        }

        /**
         * Binds one catalog cell's views; getView rewrites catalogEntity on each bind.
         */
        public class CatalogHolder {
            CatalogHolder(View holderView) {
                ViewUtils.inject(this, holderView);
            }

            public CourseCatalogEntity catalogEntity;

            @ViewInject(R.id.sdv_item_img)
            SimpleDraweeView itemImage;
            @ViewInject(R.id.iv_process)
            ImageView processIcon;
            @ViewInject(R.id.iv_permission)
            ImageView permissionIcon;
            @ViewInject(R.id.tv_item_eng)
            TextView englishText;
            @ViewInject(R.id.tv_item_ch)
            TextView chineseText;
        }
    }
}
