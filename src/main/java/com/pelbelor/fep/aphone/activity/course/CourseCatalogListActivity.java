/*
 * Shows the catalogs of one course as a grid and opens the study guide for the catalog the user
 * taps. The course arrives as a serializable extra written by start, and the adapter reads its
 * catalog list directly on every call. Each cell's tag holds a view holder that remembers its
 * bound catalog, so the click listener can recover the entity from the tapped view. The screen is
 * registered on the default EventBus from onCreate until onDestroy. A PointEvent rewrites one
 * catalog's study status in that same list and redraws the grid.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.event.PointEvent;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.ui.ScaleDraweeView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.utils.JsonHp;
import zhl.common.utils.Logger;

/**
 * 课程列表
 */
public class CourseCatalogListActivity extends BaseActivity {

    /**
     * Key under which start stores the course and initComponentValue reads it back.
     */
    private static final String EXTRA_COURSE = "COURSE";

    @ViewInject(R.id.tv_back)
    TextView backButton;

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.gv_items)
    GridView itemGrid;

    private CatalogAdapter adapter;

    private CourseEntity course = null;

    public static void start(Context context, CourseEntity course) {
        Intent intent = new Intent(context, CourseCatalogListActivity.class);
        intent.putExtra(EXTRA_COURSE, course);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_catalog_list_activity);
        ViewUtils.inject(this);
        // Registration happens before initComponentValue, which may finish the screen early;
        // onDestroy still runs and unregisters, so the pairing holds on that path too.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        course = (CourseEntity) getIntent().getSerializableExtra(EXTRA_COURSE);
        // A null course, null list or empty list all take this exit: the user sees a toast, the
        // course is printed as JSON, and the screen closes. This guard is what keeps the adapter's
        // getCount and getCatalog off a missing list.
        if (course == null || course.course_catalog_list == null || course.course_catalog_list.size() == 0) {
            toast("没有课程信息");
            System.out.println(JsonHp.getGson().toJson(course));
            finish();
            return;
        }
        titleView.setText(course.title);
        adapter = new CatalogAdapter();
        itemGrid.setAdapter(adapter);
        itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every cell gets its holder attached as a tag in getView, so the tag always
                // carries the catalog shown in that cell and no lookup by position is needed.
                GridItemHolder holder = (GridItemHolder) view.getTag();
                CourseCatalogEntity entity = holder.entity;
                StudyGuideActivity.launchFromCatalog(CourseCatalogListActivity.this, entity);
            }

        });
    }

    /**
     * Nothing is copied; count and items come straight from course.course_catalog_list, so
     * in-place edits appear after notifyDataSetChanged.
     */
    private class CatalogAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getCatalog(position);
        }

        @Override
        public int getCount() {
            return course.course_catalog_list.size();
        }

        public CourseCatalogEntity getCatalog(int position) {
            return course.course_catalog_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CourseCatalogEntity entity = getCatalog(position);
            GridItemHolder holder;
            // A null view means a fresh cell is inflated and its holder is created; otherwise the
            // recycled cell's holder is reused.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.course_catalog_grid_item, parent, false);
                holder = new GridItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (GridItemHolder) view.getTag();
            }
            // Rebinding on recycled cells matters because the click listener reads holder.entity;
            // without it a tap would open whatever catalog the cell showed before.
            holder.bind(entity);
            holder.image.setImageURI(ImageLoader.toUri(entity.image_url));
            holder.englishText.setText(entity.catalog_en_text);
            holder.chineseText.setText(entity.catalog_zh_text);
            // lock 1 hides the badge. lock 2 shows the vip drawable. Any other value, for example
            // 0 or 3, shows super_vip.
            holder.permissionIcon.setVisibility(entity.lock == 1 ? View.GONE : View.VISIBLE);
            if (entity.lock != 1) {
                holder.permissionIcon.setBackgroundResource(entity.lock == 2 ? R.drawable.vip : R.drawable.super_vip);
            }
            // study_status 0 hides the icon. 1 shows the studying drawable. Any other value shows
            // the finished drawable. The image is set even while the icon is hidden.
            holder.processIcon.setVisibility(entity.study_status == 0 ? View.GONE : View.VISIBLE);
            holder.processIcon.setImageResource(entity.study_status == 1 ? R.drawable.study_process_studying : R.drawable.study_process_finish);
            return view;
        }
    }

    private class GridItemHolder {

        CourseCatalogEntity entity;

        @ViewInject(R.id.sdv_item_img)
        ScaleDraweeView image;
        @ViewInject(R.id.tv_item_eng)
        TextView englishText;
        @ViewInject(R.id.tv_item_ch)
        TextView chineseText;
        @ViewInject(R.id.iv_permission)
        ImageView permissionIcon;
        @ViewInject(R.id.iv_process)
        ImageView processIcon;

        GridItemHolder(View view) {
            ViewUtils.inject(this, view);
        }

        void bind(CourseCatalogEntity entity) {
            this.entity = entity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // 注销事件
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The event's x is matched against catalog_id and its y becomes that catalog's new
     * study_status. Only the first match is changed. If nothing matches, the grid is not redrawn.
     */
    public void onEventMainThread(PointEvent event) {
        Logger.log("onEventMainThread", "update");
        for (int i = 0; i < course.course_catalog_list.size(); i++) {
            if (event.x == (course.course_catalog_list.get(i).catalog_id)) {
                course.course_catalog_list.get(i).study_status = event.y;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
