/*
 * Shows a home-screen list of dubbing series, optionally topped by an endlessly swiping ad banner.
 * Loading is chained: the series request goes first, a non-empty result triggers the ad request,
 * and that request's success or failure builds the list. adList and serieList are shared by the
 * banner, SeriesAdapter and the request callbacks, and each response replaces a list outright. A
 * Handler advances the banner every five seconds, while lifecycle and visibility callbacks start
 * and stop it. Each row shows up to four catalogs from a per-row group that its refresh button can
 * reshuffle.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.android.network.CacheConfig;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.course.PracticeListActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubSeriesDetailActivity;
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
import com.pelbelor.fep.aphone.util.CountFormatter;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.JsonHp;

/**
 * 首页乐配音列表界面
 *
 */
public class HomeDubFragment extends BaseFragment implements RequestCallback {

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;
    @ViewInject(R.id.list_view)
    private ListView listView;
    /**
     * This field and the two below get their views when createHeader injects this fragment against
     * the inflated banner header, so they are usable only after that call.
     */
    @ViewInject(R.id.vp_extra_header)
    private ScaleViewPager headerPager;
    @ViewInject(R.id.linear_with_viewpager)
    private TouchOutsideLinearView touchOutsideLayout;
    @ViewInject(R.id.ll_points)
    private LinearLayout pointsLayout;

    /**
     * Both lists are replaced wholesale by request responses; adList decides whether a banner
     * exists and serieList supplies one list row per series.
     */
    private List<CourseAdEntity> adList = new ArrayList<>();
    private List<CourseSerieEntity> serieList = new ArrayList<>();

    /**
     * Message 1 moves the banner one page forward and re-posts itself after 5000 ms, forming a
     * loop that stops once adList is empty or the queue is cleared by onPause or onInvisible.
     */
    private Handler autoScrollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Checking the size on every tick also stops the loop when there are no ads to
                    // show.
                    if (adList.size() > 0) {
                        int position = headerPager.getCurrentItem();
                        headerPager.setCurrentItem(position + 1);
                        sendEmptyMessageDelayed(1, 5000);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * The ad request in onSuccess is sent only while this flag is false.
     */
    private boolean seriesRequested;

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static HomeDubFragment newInstance() {
        Bundle args = new Bundle();
        HomeDubFragment fragment = new HomeDubFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection must run before initComponentValue, which uses loadingView right away.
        View view = inflater.inflate(R.layout.fragment_home_dub, container, false);
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void initComponentEvent() {
    }

    @Override
    public void initComponentValue() {
        // Retry repeats the same series request with the same cache settings, so a successful
        // retry continues the normal chain into the ad request.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载乐配音资源，请稍候...");
                execute(RequestFactory.create(ApiRegistry.COURSE_SERIES_REQUEST, 1), HomeDubFragment.this, new CacheConfig(CacheConfig.CachePolicy.DEFAULT, CacheConfig.CacheMode.DEFAULT, 3600));
            }
        });
        // serieList is null after onDestroyView, so a recreated view gets a fresh list and shows
        // the loading message; a list that still holds series skips the message while the request
        // is sent again.
        if (serieList == null || serieList.size() == 0) {
            serieList = new ArrayList<>();
            loadingView.showLoading("正在加载乐配音资源，请稍候...");
        }
        //请求配音系列，成功后再请求广告
        execute(RequestFactory.create(ApiRegistry.COURSE_SERIES_REQUEST, 1), this, new CacheConfig(CacheConfig.CachePolicy.DEFAULT, CacheConfig.CacheMode.DEFAULT, 3600));

    }

    /**
     * Builds the list once both requests have settled; without ads there is no header and rows
     * start at position 0.
     */
    private void setupList() {
        SeriesAdapter adapter = new SeriesAdapter();
        if (adList != null && adList.size() > 0) {
            View headerView = createHeader();
            // Added before setAdapter so the list is built with the header already in place;
            // passing false keeps the banner row from being selectable.
            listView.addHeaderView(headerView, null, false);
            // 从中间位置开始，便于左右循环滑动
            headerPager.setCurrentItem(1000 * 3);
            // Clears any pending scroll messages; the loop itself is restarted by onVisible or
            // onResume.
            autoScrollHandler.removeCallbacksAndMessages(null);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Cancelling before posting keeps only one delayed message queued, so repeated visibility
        // changes don't stack loops.
        if (adList != null && adList.size() > 0) {
            autoScrollHandler.removeCallbacksAndMessages(null);
            autoScrollHandler.sendEmptyMessageDelayed(1, 5000);
        }

    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        autoScrollHandler.removeCallbacksAndMessages(null);
    }

    private View createHeader() {
        // Inflated with listView as parent but not attached, so list layout params apply when it
        // is added as a header.
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.frame_extra_header, listView, false);
        // Injecting against the header view binds headerPager, pointsLayout and
        // touchOutsideLayout, which every step below depends on.
        ViewUtils.inject(this, headerView);
        // Dots are created before the pager is set up so onPageScrolled finds one dot per ad.
        updateIndicators();
        touchOutsideLayout.setView(headerPager);
        headerPager.setPageTransformer(true, new DepthPageTransformer());
        // Keeps two pages on each side alive, so the depth transform has neighbouring pages to
        // draw.
        headerPager.setOffscreenPageLimit(2);
        headerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Maps the raw pager position to an ad index and highlights only that dot; with 3
                // ads, position 3001 lights dot 1 and grays dots 0 and 2.
                for (int i = 0; i < pointsLayout.getChildCount(); i++) {
                    if (i == position % adList.size()) {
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
        headerPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // An effectively endless count lets the banner wrap; every position is reduced
                // modulo adList.size() to choose a real ad.
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.frame_extra_header_item, container, false);
                ScaleDraweeView imageView = (ScaleDraweeView) itemView.findViewById(R.id.sdv_img);
                // Position 3004 with 3 ads shows ad 1, so the same ad appears on many pages.
                imageView.setImageURI(ImageLoader.toUri(adList.get(position % adList.size()).image_url));
                // The ad is kept on the view's tag so the click logic below can read which ad was
                // tapped.
                imageView.setTag(adList.get(position % adList.size()));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CourseAdEntity ad = (CourseAdEntity) v.getTag();
                        // A non-empty jump_op JSON takes precedence over redirect_url; errors from
                        // parsing or jumping are caught and only printed.
                        if(!TextUtils.isEmpty(ad.jump_op)){
                            try{
                                JumpOpEntity jumpOpEntity = JsonHp.fromJson2(ad.jump_op, JumpOpEntity.class);
                                // For op_type 32 the loaded series are handed to JumpOpHandler
                                // before jumping.
                                if(jumpOpEntity.op_type == 32){
                                    JumpOpHandler.setCourseSeries(serieList);
                                }
                                JumpOpHandler.jump(getActivity(), jumpOpEntity, false);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else if (ad.redirect_url != null) {
                            // op_type 1 opens the URL in the in-app web view, 2 hands it to any
                            // app accepting a VIEW intent, 3 opens the practice list, and 4 reads
                            // remark as a numeric catalog id for DubActivity; other values do
                            // nothing.
                            if (ad.op_type==1) {
                                CommonWebViewActivity.start(getContext(), ad.redirect_url, true);
                            } else if(ad.op_type==2){
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(ad.redirect_url));
                                getContext().startActivity(intent);
                            }else if(ad.op_type==3){
                                PracticeListActivity.startForType(getContext(), ad.op_type);
                            }else if(ad.op_type==4){
                                int competitionId = Integer.parseInt(ad.remark);
                                DubActivity.startFromCatalogId(getContext(), competitionId);
                            }

                        }
                    }
                });
                // The pager expects instantiateItem to add the view itself; the same view is
                // returned as the key that isViewFromObject compares by identity.
                container.addView(itemView);
                return itemView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page view added in instantiateItem so off-screen pages don't pile up
                // in the container.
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

    private void updateIndicators() {
        // Rebuilds from scratch, so calling it again doesn't leave stale dots.
        pointsLayout.removeAllViews();
        int count = adList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View point = new View(getContext());
                point.setBackgroundResource(R.drawable.round_gray_point);
                // Each dot is a 6 dp square with 5 dp margins on both sides, converted to pixels
                // for the current screen; all start gray until a page scroll colours one.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dip2px(getContext(), 6.0F), DisplayUtils.dip2px(getContext(), 6.0F));
                layoutParams.leftMargin = DisplayUtils.dip2px(getContext(), 5.0F);
                layoutParams.rightMargin = DisplayUtils.dip2px(getContext(), 5.0F);
                point.setLayoutParams(layoutParams);
                pointsLayout.addView(point);
            }
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Requests report back by type, so one callback drives both steps of the chain.
        switch (request.getType()) {
            case ApiRegistry.COURSE_AD_REQUEST:
                // The banner is optional, so success of the ad step, like its failure below, hides
                // the loader and builds the list.
                adList = (List<CourseAdEntity>) response.getData();
                loadingView.hideAll();
                setupList();
                break;
            case ApiRegistry.COURSE_SERIES_REQUEST:
                serieList = (List<CourseSerieEntity>) response.getData();
                // An empty or missing series list ends the chain with a tip; no ad request is sent
                // and no list is built.
                if (serieList == null || serieList.size() == 0) {
                    loadingView.showTip("暂无乐配音资源");
                } else {
                    if (!seriesRequested) {
                        seriesRequested = false;
                        // Sent without a cache config, unlike the series request.
                        execute(RequestFactory.create(ApiRegistry.COURSE_AD_REQUEST, 2), this);
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(Request request, String errMsg) {
        switch (request.getType()) {
            case ApiRegistry.COURSE_AD_REQUEST:
                // A failed ad request still shows the series, just without a banner header.
                loadingView.hideAll();
                setupList();
                break;
            case ApiRegistry.COURSE_SERIES_REQUEST:
                // A failed series request shows the error text; the loading view's retry listener
                // can restart the chain.
                loadingView.showTip(errMsg);
                break;
        }
    }

    @Override
    public void onResume() {
        // Mirrors onVisible so returning to the screen resumes the banner loop.
        if (adList != null && adList.size() > 0) {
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
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the list makes the next initComponentValue treat the view as empty and show the
        // loading message again.
        serieList = null;
    }

    /**
     * Adapts serieList into rows, one per series, each with a title, see-more link, refresh link
     * and four catalog slots; it also serves as the click listener for the see-more link and the
     * slots.
     */
    private class SeriesAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * One catalog list per row, indexed by row position; fillRandomCatalogs reorders these
         * lists so the current picks sit at the front and survive rebinding.
         */
        List<List<CourseCatalogEntity>> catalogGroups = new ArrayList<>();

        @Override
        public Object getItem(int i) {
            return getSeries(i);
        }

        @Override
        public int getCount() {
            // Reads serieList on every call, so the adapter follows whichever list the callbacks
            // last stored.
            return serieList == null ? 0 : serieList.size();
        }

        public CourseSerieEntity getSeries(int i) {
            return serieList == null ? null : serieList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            CourseSerieEntity series = getSeries(i);
            View view = convertView;
            final SeriesHolder holder;
            // Recycled rows keep their SeriesHolder in the view tag, avoiding a new inflate and
            // injection per row.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.home_dub_item, viewGroup, false);
                holder = new SeriesHolder(view);
                view.setTag(holder);
            } else {
                holder = (SeriesHolder) view.getTag();
            }
            if (series != null) {
                holder.titleText.setText(series.series_name);
                if (series.serirs_icon_url != null && series.serirs_icon_url.length() > 0) {
                    holder.iconImage.setVisibility(View.VISIBLE);
                    holder.iconImage.setImageURI(ImageLoader.toUri(series.serirs_icon_url));
                } else {
                    holder.iconImage.setVisibility(View.GONE);
                }
                holder.seeMoreText.setTag(series);
                holder.seeMoreText.setOnClickListener(this);
                // A row's group is built only when exactly i groups exist, so groups are appended
                // in row order and later bindings reuse the stored group instead of rebuilding it.
                if (catalogGroups.size() < getCount() && catalogGroups.size() == i) {
                    catalogGroups.add(buildCatalogList(series));
                }
                if (series.course_info != null && series.course_info.size() > 0) {
                    // Fills at most four slots, fewer when the group is shorter, taking catalogs
                    // from the front of the group.
                    for (int j = 0; j < Math.min(holder.itemLayouts.size(), catalogGroups.get(i).size()); j++) {
                        CourseCatalogEntity catalog = catalogGroups.get(i).get(j);
                        holder.itemLayouts.get(j).setVisibility(View.VISIBLE);
                        holder.itemLayouts.get(j).setOnClickListener(this);
                        bindCatalogItem(catalog, holder, j);
                    }
                    // Unused slots are hidden; when the group size is odd, the slot right after
                    // the last shown one is made invisible instead, so it keeps its space. With 3
                    // catalogs slot 4 ends up invisible; with 2, slots 3 and 4 are gone.
                    if (holder.itemLayouts.size() > catalogGroups.get(i).size()) {
                        for (int j = catalogGroups.get(i).size(); j < holder.itemLayouts.size(); j++) {
                            holder.itemLayouts.get(j).setVisibility(View.GONE);
                        }
                        if (catalogGroups.get(i).size() % 2 == 1) {
                            holder.itemLayouts.get(catalogGroups.get(i).size()).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Refresh appears only when the group has at least 5 catalogs, more than the four
                // slots can show, so reshuffling can change what is visible.
                holder.refreshText.setVisibility(catalogGroups.get(i).size() < 5 ? View.GONE : View.VISIBLE);
                // The listener captures this row's index and holder and is replaced on each
                // binding, so a recycled view refreshes the row it currently shows.
                holder.refreshText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fillRandomCatalogs(i, holder);
                    }
                });
            }
            return view;
        }

        private void bindCatalogItem(CourseCatalogEntity catalog, SeriesHolder rootHolder, int i) {
            // The slot's CatalogItemHolder was stored on the slot layout by SeriesHolder; keeping
            // the catalog on it lets onClick find what was tapped.
            CatalogItemHolder holder = (CatalogItemHolder) rootHolder.itemLayouts.get(i).getTag();
            holder.catalog = catalog;
            holder.coverImage.setImageURI(ImageLoader.toUri(catalog.image_url));
            holder.titleEn.setText(catalog.catalog_en_text);
            holder.titleZh.setText(catalog.catalog_zh_text);
            holder.playCount.setText(CountFormatter.format(catalog.play_count));
            // lock 1 hides the badge; 2 shows the vip badge and any other value the super-vip
            // badge.
            holder.permissionIcon.setVisibility(catalog.lock == 1 ? View.GONE : View.VISIBLE);
            if (catalog.lock != 1) {
                holder.permissionIcon.setBackgroundResource(catalog.lock == 2 ? R.drawable.vip : R.drawable.super_vip);
            }
        }

        // 先取每个课程的第一个目录，再依次追加各课程其余的目录
        private List<CourseCatalogEntity> buildCatalogList(CourseSerieEntity seriesEntity) {
            // With courses A [a1, a2], B [b1] and C [c1, c2, c3] the result is a1, b1, c1, a2, c2,
            // c3; courses with a null or empty catalog list add nothing.
            List<CourseCatalogEntity> entities = new ArrayList<>();
            if (seriesEntity.course_info != null && seriesEntity.course_info.size() > 0) {
                for (int i = 0; i < seriesEntity.course_info.size(); i++) {
                    if (seriesEntity.course_info.get(i).course_catalog_list != null && seriesEntity.course_info.get(i).course_catalog_list.size() > 0) {
                        entities.add(seriesEntity.course_info.get(i).course_catalog_list.get(0));
                    }
                }
                for (int i = 0; i < seriesEntity.course_info.size(); i++) {
                    if (seriesEntity.course_info.get(i).course_catalog_list != null) {
                        for (int j = 1; j < seriesEntity.course_info.get(i).course_catalog_list.size(); j++) {
                            entities.add(seriesEntity.course_info.get(i).course_catalog_list.get(j));
                        }
                    }
                }
            }
            return entities;
        }

        // 随机挑出4个不重复的目录，展示并移到该组的最前面
        private void fillRandomCatalogs(int i, SeriesHolder holder) {
            // catalogs holds this round's picks in slot order; position is both the slot to bind
            // and the group index the pick is moved to.
            List<CourseCatalogEntity> catalogs = new ArrayList<>();
            int position = 0;
            while (true) {
                double percent = Math.random();
                // Math.random is below 1, so the index stays within 0 to size minus 1; with 6
                // catalogs and 0.5 it is 3.
                int index = (int) (catalogGroups.get(i).size() * percent);
                boolean used = false;
                for (int j = 0; j < catalogs.size(); j++) {
                    // Picks are compared by reference, so an entry already chosen this round is
                    // skipped even after it has been moved to the front.
                    if (catalogGroups.get(i).get(index) == catalogs.get(j)) {
                        used = true;
                        break;
                    }
                }
                if (!used) {
                    CourseCatalogEntity catalogEntity = catalogGroups.get(i).get(index);
                    bindCatalogItem(catalogEntity, holder, position);
                    catalogs.add(position, catalogEntity);
                    // Moving the pick to index position means that after four picks the group's
                    // first four entries are the shown ones, so later getView calls redraw the
                    // same set.
                    catalogGroups.get(i).remove(catalogEntity);
                    catalogGroups.get(i).add(position, catalogEntity);
                    position++;
                }
                // Stops after four distinct picks, one per slot.
                if (catalogs.size() >= 4) break;
            }
        }

        @Override
        public void onClick(View v) {
            // Dispatches by view id: the see-more link carries its series in the tag, while the
            // four slots carry a CatalogItemHolder.
            switch (v.getId()) {
                case R.id.tv_see_more:
                    CourseSerieEntity series = (CourseSerieEntity) v.getTag();
                    DubSeriesDetailActivity.start(getContext(), series);
                    break;
                case R.id.rl_item1:
                case R.id.rl_item2:
                case R.id.rl_item3:
                case R.id.rl_item4:
                    CatalogItemHolder catalogHolder = (CatalogItemHolder) v.getTag();
                    CourseCatalogEntity catalog = catalogHolder.catalog;
                    DubActivity.startFromCatalog(getContext(), catalog);
                    break;
            }
        }

        class SeriesHolder {
            @ViewInject(R.id.sdv_title_icon)
            SimpleDraweeView iconImage;
            @ViewInject(R.id.tv_title)
            TextView titleText;
            @ViewInject(R.id.tv_refresh)
            TextView refreshText;
            @ViewInject(R.id.tv_see_more)
            TextView seeMoreText;
            @ViewInject(R.id.rl_item1)
            RelativeLayout item1;
            @ViewInject(R.id.rl_item2)
            RelativeLayout item2;
            @ViewInject(R.id.rl_item3)
            RelativeLayout item3;
            @ViewInject(R.id.rl_item4)
            RelativeLayout item4;
            List<RelativeLayout> itemLayouts;

            /**
             * Each slot gets its own CatalogItemHolder in its tag, and itemLayouts keeps the slots
             * in order item1 to item4, which is the slot index used by bindCatalogItem.
             */
            SeriesHolder(View view) {
                ViewUtils.inject(this, view);
                itemLayouts = new ArrayList<>();
                CatalogItemHolder itemHolder = new CatalogItemHolder(item1);
                item1.setTag(itemHolder);
                itemLayouts.add(item1);
                itemHolder = new CatalogItemHolder(item2);
                item2.setTag(itemHolder);
                itemLayouts.add(item2);
                itemHolder = new CatalogItemHolder(item3);
                item3.setTag(itemHolder);
                itemLayouts.add(item3);
                itemHolder = new CatalogItemHolder(item4);
                item4.setTag(itemHolder);
                itemLayouts.add(item4);
            }
        }

        /**
         * Holds the views of one catalog slot plus the catalog last bound to it.
         */
        class CatalogItemHolder {
            @ViewInject(R.id.sdv_item_img)
            ScaleDraweeView coverImage;
            @ViewInject(R.id.tv_item_title)
            TextView titleEn;
            @ViewInject(R.id.tv_item_hint)
            TextView titleZh;
            @ViewInject(R.id.tv_play_num)
            TextView playCount;
            @ViewInject(R.id.iv_permission)
            ImageView permissionIcon;

            CourseCatalogEntity catalog;

            CatalogItemHolder(View view) {
                ViewUtils.inject(this, view);
            }
        }
    }

}
