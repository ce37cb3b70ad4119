/*
 * Shows the catalog entries of one course, passed in through the intent, as a grid of tiles.
 * Tapping a tile opens the dubbing screen for that catalog. The inner adapter reads the activity's
 * catalogs list directly, and the grid's positions map one-to-one onto that list.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.ui.ScaleDraweeView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CountFormatter;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.base.BaseActivity;

/**
 * 文件描述：课程Exercise列表页面
 */
public class DubCourseDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String CATALOG_ENTITY_KEY = "KEY_CATALOG_ENTITY";

    /**
     * The course travels as a Serializable extra, and initComponentValue reads it back with the
     * same key.
     */
    public static void start(Context context, CourseEntity courseEntity) {
        Intent intent = new Intent(context, DubCourseDetailActivity.class);

        intent.putExtra(CATALOG_ENTITY_KEY, courseEntity);
        context.startActivity(intent);
    }

    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;

    @ViewInject(R.id.gv_catalog)
    private GridView catalogGrid;

    private List<CourseCatalogEntity> catalogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_course_detail);

        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentValue() {
        Intent intent = getIntent();
        CourseEntity entity = (CourseEntity) intent.getSerializableExtra(CATALOG_ENTITY_KEY);
        // Keeps a reference to the course's own list, which may be null; the adapter then reports
        // zero items.
        catalogs = entity.course_catalog_list;

        titleView.setText(entity.title);
        catalogGrid.setAdapter(new CatalogAdapter());
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        catalogGrid.setOnItemClickListener(this);
    }

    /**
     * Only the back button is registered with this listener, so any click closes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions match list indices because the adapter's items come straight from
        // catalogs.
        DubActivity.startFromCatalog(this, catalogs.get(position));
    }

    private class CatalogAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getCatalog(position);
        }

        @Override
        public int getCount() {
            // A null list gives an empty grid instead of an exception.
            return (catalogs == null) ? 0 : catalogs.size();
        }

        public CourseCatalogEntity getCatalog(int position) {
            return (catalogs == null) ? null : catalogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The grid only asks for positions below getCount, so catalogs is non-null and the
            // index is in range here.
            CourseCatalogEntity entity = catalogs.get(position);
            CatalogViewHolder viewHolder;

            // A new row view is inflated once and keeps its holder as a tag, so a recycled view
            // skips the view lookups.
            if (null == convertView) {
                convertView = LayoutInflater.from(DubCourseDetailActivity.this).inflate(R.layout.dub_catalog_grid_item, parent, false);
                viewHolder = new CatalogViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CatalogViewHolder) convertView.getTag();
            }

            if (null != entity) {
                viewHolder.coverImage.setImageURI(ImageLoader.toUri(entity.image_url));
                viewHolder.titleView.setText(entity.catalog_en_text);
                viewHolder.hintView.setText(entity.catalog_zh_text);
                viewHolder.playCountView.setText(CountFormatter.format(entity.play_count));
                // A lock value of 1 hides the badge. A value of 2 shows the vip drawable, and any
                // other value shows the super_vip drawable; for example, 3 gives super_vip.
                viewHolder.permissionIcon.setVisibility(entity.lock == 1 ? View.GONE : View.VISIBLE);
                if (entity.lock != 1) {
                    viewHolder.permissionIcon.setBackgroundResource(entity.lock == 2 ? R.drawable.vip : R.drawable.super_vip);
                }
            }
            return convertView;
        }

        /**
         * Holds the tile's views, injected from the given item view, so getView can rebind a
         * recycled tile without looking them up again.
         */
        class CatalogViewHolder {
            @ViewInject(R.id.sdv_item_img)
            ScaleDraweeView coverImage;
            @ViewInject(R.id.tv_item_title)
            TextView titleView;
            @ViewInject(R.id.tv_item_hint)
            TextView hintView;
            @ViewInject(R.id.tv_play_num)
            TextView playCountView;
            @ViewInject(R.id.iv_permission)
            ImageView permissionIcon;

            CatalogViewHolder(View itemView) {
                ViewUtils.inject(this, itemView);
            }
        }
    }
}
