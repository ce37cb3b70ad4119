/*
 * Lists the courses of one series, passed in through the intent. Each row shows the course title
 * and up to six catalog tiles, and a more button opens the full course detail screen. SeriesHolder
 * creates one CatalogItemHolder per tile and stores it as that tile's tag. getView writes the
 * bound catalog into that holder and sets the course as the more button's tag. The adapter's click
 * handler reads those tags back to pick the screen to open.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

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
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CountFormatter;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;

/**
 * 文件描述：系列课程列表页面
 */
public class DubSeriesDetailActivity extends BaseActivity {
    private static final String COURSE_SERIES_KEY = "KEY_COURSE_SERIES";

    public static void start(Context context, CourseSerieEntity entity) {
        Intent intent = new Intent(context, DubSeriesDetailActivity.class);

        intent.putExtra(COURSE_SERIES_KEY, entity);
        context.startActivity(intent);
    }

    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.lv_series)
    private ListView seriesList;

    /**
     * The empty starting list is replaced by the series' course_info, which may be null; getCount
     * and getCourse handle that case.
     */
    private List<CourseEntity> courses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_series_detail);

        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentValue() {
        Intent intent = getIntent();
        CourseSerieEntity entity = (CourseSerieEntity) intent.getSerializableExtra(COURSE_SERIES_KEY);

        titleView.setText(entity.series_name);
        courses = entity.course_info;
        seriesList.setAdapter(new SeriesAdapter());
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * The adapter is also the click listener for every row's more button and tiles, and it gets
     * each click's data from the clicked view's tag.
     */
    private class SeriesAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public Object getItem(int position) {
            return getCourse(position);
        }

        @Override
        public int getCount() {
            return (courses == null) ? 0 : courses.size();
        }

        public CourseEntity getCourse(int position) {
            return (courses == null) ? null : courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CourseEntity entity = getCourse(position);
            SeriesHolder holder;

            if (null == convertView) {
                convertView = LayoutInflater.from(DubSeriesDetailActivity.this).inflate(R.layout.dub_series_lv_item, parent, false);
                holder = new SeriesHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SeriesHolder) convertView.getTag();
            }

            if (null != entity) {
                holder.seriesTitle.setText(entity.title);
                // A course without catalogs hides the more button and all six tiles, then returns
                // early, because nothing below applies.
                if (entity.course_catalog_list == null || entity.course_catalog_list.size() <= 0) {
                    holder.moreButton.setVisibility(View.GONE);
                    for (RelativeLayout itemLayout : holder.itemLayouts) {
                        itemLayout.setVisibility(View.GONE);
                    }
                    return convertView;
                }
                int moreButtonVisibility=View.VISIBLE;
                // The more button appears only when a course has at least six catalogs: five hides
                // it, and six shows it.
                if (entity.course_catalog_list.size() < 6) {
                    moreButtonVisibility=View.GONE;
                }
                holder.moreButton.setVisibility(moreButtonVisibility);
                holder.moreButton.setOnClickListener(this);
                // Stores the row's course on the button, so onClick knows which course to open.
                holder.moreButton.setTag(entity);
                // Binds at most six tiles. Each bound tile is made visible again because a
                // recycled row may have hidden it for a shorter course.
                for (int i = 0; i < Math.min(holder.itemLayouts.size(), entity.course_catalog_list.size()); i++) {
                    CourseCatalogEntity catalog = entity.course_catalog_list.get(i);
                    RelativeLayout relativeLayout = holder.itemLayouts.get(i);
                    relativeLayout.setVisibility(View.VISIBLE);
                    relativeLayout.setOnClickListener(this);
                    // This tag was set to the tile's holder in the SeriesHolder constructor.
                    // Storing the catalog in it is what lets a tile click find its catalog.
                    CatalogItemHolder cH = (CatalogItemHolder) relativeLayout.getTag();
                    cH.catalog = catalog;
                    cH.coverImage.setImageURI(ImageLoader.toUri(catalog.image_url));
                    cH.titleView.setText(catalog.catalog_en_text);
                    cH.hintView.setText(catalog.catalog_zh_text);
                    cH.playCountView.setText(CountFormatter.format(catalog.play_count));
                    // A lock value of 1 hides the badge. A value of 2 shows the vip drawable, and
                    // any other value shows the super_vip drawable.
                    cH.permissionIcon.setVisibility(catalog.lock == 1 ? View.GONE : View.VISIBLE);
                    if (catalog.lock != 1) {
                        cH.permissionIcon.setBackgroundResource(catalog.lock == 2 ? R.drawable.vip : R.drawable.super_vip);
                    }
                }
                // Hides the tiles left over after binding. With an odd count, the tile just after
                // the last one is set to INVISIBLE instead, so it keeps its place in the layout
                // while showing nothing. For three catalogs, indices 3 to 5 are set to GONE, then
                // index 3 becomes INVISIBLE. That index is valid because this branch runs only
                // when there are fewer than six catalogs.
                if (holder.itemLayouts.size() > entity.course_catalog_list.size()) {
                    for (int i = entity.course_catalog_list.size()  ; i < holder.itemLayouts.size(); i++) {
                        holder.itemLayouts.get(i).setVisibility(View.GONE);
                    }
                    if(entity.course_catalog_list.size() % 2 == 1){
                        holder.itemLayouts.get(entity.course_catalog_list.size() ).setVisibility(View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_more:
                     // The tag is the course set on the button during binding.
                     CourseEntity course = (CourseEntity)v.getTag();
                     DubCourseDetailActivity.start(DubSeriesDetailActivity.this, course);
                    break;
                case R.id.rl_item1:
                case R.id.rl_item2:
                case R.id.rl_item3:
                case R.id.rl_item4:
                case R.id.rl_item5:
                case R.id.rl_item6:
                    // Reads the catalog that getView last bound into this tile's holder.
                    CatalogItemHolder CatalogHolder = (CatalogItemHolder) v.getTag();
                    CourseCatalogEntity entity = CatalogHolder.catalog;
                    DubActivity.startFromCatalog(DubSeriesDetailActivity.this, entity);
                    break;
            }
        }

        class SeriesHolder {
            @ViewInject(R.id.tv_series_title)
            TextView seriesTitle;
            @ViewInject(R.id.tv_more)
            TextView moreButton;
            @ViewInject(R.id.rl_item1)
            RelativeLayout item1Layout;
            @ViewInject(R.id.rl_item2)
            RelativeLayout item2Layout;
            @ViewInject(R.id.rl_item3)
            RelativeLayout item3Layout;
            @ViewInject(R.id.rl_item4)
            RelativeLayout item4Layout;
            @ViewInject(R.id.rl_item5)
            RelativeLayout item5Layout;
            @ViewInject(R.id.rl_item6)
            RelativeLayout item6Layout;

            List<RelativeLayout> itemLayouts;

            /**
             * The six holders are created in tile order, so list index i always matches tile i+1,
             * which getView relies on. Each holder is injected from its own tile, so it finds that
             * tile's views.
             */
            SeriesHolder(View convertView) {
                ViewUtils.inject(this, convertView);
                itemLayouts = new ArrayList<>();
                CatalogItemHolder cH;
                cH = new CatalogItemHolder(item1Layout);
                item1Layout.setTag(cH);
                itemLayouts.add(item1Layout);
                cH = new CatalogItemHolder(item2Layout);
                item2Layout.setTag(cH);
                itemLayouts.add(item2Layout);
                cH = new CatalogItemHolder(item3Layout);
                item3Layout.setTag(cH);
                itemLayouts.add(item3Layout);
                cH = new CatalogItemHolder(item4Layout);
                item4Layout.setTag(cH);
                itemLayouts.add(item4Layout);
                cH = new CatalogItemHolder(item5Layout);
                item5Layout.setTag(cH);
                itemLayouts.add(item5Layout);
                cH = new CatalogItemHolder(item6Layout);
                item6Layout.setTag(cH);
                itemLayouts.add(item6Layout);
            }
        }

        class CatalogItemHolder {
            @ViewInject(R.id.sdv_item_img)
            SimpleDraweeView coverImage;
            @ViewInject(R.id.tv_item_title)
            TextView titleView;
            @ViewInject(R.id.tv_item_hint)
            TextView hintView;
            @ViewInject(R.id.tv_play_num)
            TextView playCountView;
            @ViewInject(R.id.iv_permission)
            ImageView permissionIcon;

            /**
             * The catalog currently bound to this tile; it is rewritten on each getView and read
             * by the click handler.
             */
            CourseCatalogEntity catalog;

            CatalogItemHolder(View convertView) {
                ViewUtils.inject(this, convertView);
            }
        }
    }
}
