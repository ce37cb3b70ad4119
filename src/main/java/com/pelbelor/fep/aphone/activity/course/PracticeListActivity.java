/*
 * Shows a list of courses, each as a row with a header and up to two rows of catalog tiles. The
 * courses are either fetched for a numeric course type or taken from a series passed in the
 * launching intent. The static starters put an int type or a serialized series into the intent,
 * and initComponentValue reads them back. In type mode it shows a loading view and sends a cached
 * request, and onSuccess swaps in the result and refreshes the adapter. The adapter reads the
 * shared courseList field on every call, and a PointEvent either refetches without cache or
 * updates one catalog's study_status in place.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;
import com.pelbelor.fep.aphone.event.PointEvent;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

public class PracticeListActivity extends BaseActivity implements RequestCallback{
    
    /**
     * Intent extra keys; the starters and initComponentValue must use the same constants or the
     * extras are never found.
     */
    private static final String SERIES_COURSE_KEY="SERISE_COURSE";
    private static final String COURSE_TYPE_KEY="COURSE_TYPE";
    
    @ViewInject(R.id.tv_back)
    TextView backButton;
    
    @ViewInject(R.id.rl_title)
    RelativeLayout titleBar;
    
    @ViewInject(R.id.tv_title)
    TextView titleView;
    
    @ViewInject(R.id.lv_practice)
    ListView practiceList;
    

    /**
     * Replaced wholesale by the series' course_info or by each successful response, and may become
     * null after a response; the adapter reads whatever this field holds at the time.
     */
    private List<CourseEntity> courseList = new ArrayList<>();
    
    /**
     * Stays -1 when no type extra was given, which marks series mode and stops any course request
     * from being sent.
     */
    private int courseType;
    
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;
    
    /**
     * A context that is not a BaseActivity gets FLAG_ACTIVITY_NEW_TASK, because Android requires
     * it when starting an activity from a non-activity context.
     */
    public static void startForType(Context context,int type){
        Intent intent=new Intent(context,PracticeListActivity.class);
        intent.putExtra(COURSE_TYPE_KEY, type);
        if(!(context instanceof BaseActivity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
    
    /**
     * No NEW_TASK flag is added here, so the caller must pass a context that can start activities
     * without it.
     */
    public static void startForSeries(Context context,CourseSerieEntity serieEntity){
        Intent intent=new Intent(context, PracticeListActivity.class);
        intent.putExtra(SERIES_COURSE_KEY, serieEntity);
        context.startActivity(intent);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_list_activity);
        // Injection must run before the init methods, since they use the injected views and those
        // fields are null until then.
        ViewUtils.inject(this);
        
        // Lets onEventMainThread receive PointEvents; the registration lasts until onDestroy
        // unregisters it.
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
        courseType=getIntent().getIntExtra(COURSE_TYPE_KEY, -1);
        if(courseType!=-1){
            setTitleForType();
            loadCourseList();
        }
        
        // Both extras are read independently; if both were present, the series list set here would
        // later be overwritten by the fetched courses in onSuccess.
        CourseSerieEntity serieEntity=(CourseSerieEntity) getIntent().getSerializableExtra(SERIES_COURSE_KEY);
        if(serieEntity!=null){
            courseList=serieEntity.course_info;
            titleView.setText(serieEntity.series_name);
        }
        
        // In type mode courseList is still empty here, so the list stays blank until onSuccess
        // replaces it and calls notifyDataSetChanged.
        adapter=new PracticeAdapter();
        practiceList.setAdapter(adapter);
    }
    
    private void loadCourseList(){
        // The same config object is used by the retry listener, so retries may also be served from
        // cache; only the event-driven refetch uses NO_CACHE.
        com.android.network.CacheConfig cacheConfig=new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.CACHE, 3600);
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        // On retry the loading state is shown again and the same type request is repeated, with
        // this activity as the callback.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载课程信息，请稍候");
                execute(RequestFactory.create(ApiRegistry.COURSES_BY_TYPE_REQUEST,courseType), PracticeListActivity.this, cacheConfig);
            }
        });
        loadingView.showLoading("正在加载课程信息，请稍候");
        execute(RequestFactory.create(ApiRegistry.COURSES_BY_TYPE_REQUEST,courseType), this, cacheConfig);
    }
    
    private void setTitleForType(){
        if(courseType==-1)
            finish();
        // Types 4, 5 and 6 each set a fixed title; any other type keeps the title from the layout.
        switch (courseType) {
        case 4:
            titleView.setText("阅读训练");
            break;
        case 5:
            titleView.setText("语法训练");
            break;
        case 6:
            titleView.setText("听力训练");
            break;
        default:
            break;
        }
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
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // A non-success response leaves courseList untouched and shows the server's message
        // through the loading view.
        if (response.isSuccess()) {
            switch (request.getType()) {
            case ApiRegistry.COURSES_BY_TYPE_REQUEST:
                // The cast is unchecked, and the data may be null; getCount treats a null list as
                // zero rows.
                courseList = (List<CourseEntity>) response.getData();
                loadingView.updateEmptyState(courseList, "暂无课程信息,敬请期待");
                if (courseList != null) {
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
            }
        } else {
            loadingView.showTip(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String message) {
        // Transport failures show the message; the retry listener set in loadCourseList can send
        // the request again.
        loadingView.showTip(message);
    }
    
    /**
     * EventBus delivers this on the main thread because of the method name. In type mode the whole
     * list is refetched with NO_CACHE, so fresh statuses come back through onSuccess. In series
     * mode the first catalog whose catalog_id equals pointEvent.x gets its study_status raised to
     * the larger of the two values. For example, a status of 2 and y of 1 stays 2, so the status
     * never drops. The search returns after the first match, so a repeated catalog id in a later
     * course is left unchanged.
     */
    public void onEventMainThread(PointEvent pointEvent) {
        Logger.log("onEventMainThread", "request");
        if(courseType!=-1){
            execute(RequestFactory.create(ApiRegistry.COURSES_BY_TYPE_REQUEST,courseType), PracticeListActivity.this,
            new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.NO_CACHE, com.android.network.CacheConfig.CacheMode.DEFAULT, 3600));
        }else if(courseList!=null){
            for(CourseEntity courseEntity:courseList){
                if(courseEntity.course_catalog_list!=null){
                    for(CourseCatalogEntity catalog:courseEntity.course_catalog_list){
                        if(catalog.catalog_id==pointEvent.x){
                            catalog.study_status=Math.max(pointEvent.y, catalog.study_status);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        }
    }
    
    
    private  PracticeAdapter adapter;
    /**
     * One list row per course; the row binds up to two tile rows and a "more" link that opens the
     * full catalog list.
     */
    private  class PracticeAdapter extends BaseAdapter implements View.OnClickListener{
        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            return courseList == null ? 0 : courseList.size();
        }
        
        public CourseEntity getEntity(int position){
            return courseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since courses carry no id used here.
            return position;
        }

        /**
         * Recycled row views keep a ListHeaderHolder in their tag, so views are only looked up
         * once, when a row is inflated.
         */
        @Override
        public View getView(int position, View cView, ViewGroup parent) {
            CourseEntity entity=getEntity(position);
            ListHeaderHolder holder=null;
            if(cView==null){
                cView = getLayoutInflater().inflate(R.layout.practice_list_item, parent, false);
                holder=new ListHeaderHolder(cView);
                cView.setTag(holder);
            }else{
                holder=(ListHeaderHolder) cView.getTag();
            }
            holder.tipView.setText(entity.title);
            holder.moreView.setTag(entity);
            // The course is stored in the tag on every bind, so a recycled "more" link always
            // opens the course now shown in that row.
            holder.moreView.setOnClickListener(this);
            // "More" appears only when there are more than six catalogs, for example seven, since
            // the row holds six tiles in total.
            holder.moreView.setVisibility((entity.course_catalog_list!=null&&entity.course_catalog_list.size()>6)?View.VISIBLE:View.GONE);
            bindHeader(holder, entity);
            return cView;
        }
        
        /**
         * The first tile row shows catalogs from index 0 and the second from index 3. If each row
         * has three children, five catalogs fill the first row with 0-2, and the second row shows
         * 3-4 with its third slot left blank.
         */
        private void bindHeader(ListHeaderHolder holder,CourseEntity entity){
            holder.items1Layout.setVisibility(View.GONE);
            holder.items2Layout.setVisibility(View.GONE);
            if(entity.course_catalog_list!=null&&entity.course_catalog_list.size()>0){
                holder.items1Layout.setVisibility(View.VISIBLE);
                // Every tile is first made INVISIBLE so a recycled row shows no leftovers from a
                // longer course; INVISIBLE, unlike GONE, keeps each slot's width.
                for(int i=0;i<holder.items1Layout.getChildCount();i++){
                    holder.items1Layout.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                for(int j=0;j<Math.min(holder.items1Layout.getChildCount(), entity.course_catalog_list.size());j++){
                    holder.items1Layout.getChildAt(j).setVisibility(View.VISIBLE);
                    // The cast relies on every row child being one of the rl_item views, which
                    // ListHeaderHolder has already tagged with a CatalogItemHolder.
                    bindCatalogItem(entity.course_catalog_list.get(j), (CatalogItemHolder) holder.items1Layout.getChildAt(j).getTag());
                    holder.items1Layout.getChildAt(j).setOnClickListener(this);
                }
            }else{
                holder.items2Layout.setVisibility(View.GONE);
            }
            
            // the second row shows the catalogs after the first three
            if(entity.course_catalog_list!=null&&entity.course_catalog_list.size()>3){
                holder.items2Layout.setVisibility(View.VISIBLE);
                 for(int i=0;i<holder.items2Layout.getChildCount();i++){
                     holder.items2Layout.getChildAt(i).setVisibility(View.INVISIBLE);
                 }
                 // Counts the catalogs left after the first three and offsets the index by 3, so
                 // no catalog appears in both rows.
                 for(int j=0;j<Math.min(holder.items2Layout.getChildCount(), entity.course_catalog_list.size()-3);j++){
                     holder.items2Layout.getChildAt(j).setVisibility(View.VISIBLE);
                     bindCatalogItem(entity.course_catalog_list.get(j+3), (CatalogItemHolder)holder.items2Layout.getChildAt(j).getTag());
                     holder.items2Layout.getChildAt(j).setOnClickListener(this);
                 }
            }else{
                holder.items2Layout.setVisibility(View.GONE);
            }
        }
        
        /**
         * Storing the catalog in the holder lets onClick find it later. A lock of 1 hides the
         * permission icon, 2 shows the vip drawable and any other value shows super_vip. A
         * study_status of 0 hides the progress icon, 1 shows the studying image and any other
         * value shows the finished one.
         */
        private void bindCatalogItem(CourseCatalogEntity catalog,CatalogItemHolder itemHolder){
                itemHolder.setEntity(catalog);
                itemHolder.image.setImageURI(ImageLoader.toUri(catalog.image_url));
                itemHolder.englishText.setText(catalog.catalog_en_text);
                itemHolder.chineseText.setText(catalog.catalog_zh_text);
                itemHolder.permissionIcon.setVisibility(catalog.lock==1?View.GONE:View.VISIBLE);
                if(catalog.lock!=1){
                    itemHolder.permissionIcon.setBackgroundResource(catalog.lock==2?R.drawable.vip:R.drawable.super_vip);
                }
                itemHolder.processIcon.setVisibility(catalog.study_status!=0?View.VISIBLE:View.GONE);
                itemHolder.processIcon.setImageResource(catalog.study_status==1?R.drawable.study_process_studying:R.drawable.study_process_finish);
            
        }

        @Override
        public void onClick(View v) {
            // Each tile id resolves its catalog through the CatalogItemHolder tag; the "more" link
            // resolves its course through the tag set in getView.
            switch (v.getId()) {
            case R.id.rl_item1:
            case R.id.rl_item2:
            case R.id.rl_item3:
            case R.id.rl_item4:
            case R.id.rl_item5:
            case R.id.rl_item6:
                CatalogItemHolder itemHolder=(CatalogItemHolder) v.getTag();
                CourseCatalogEntity catalog=itemHolder.catalogEntity;
                StudyGuideActivity.launchFromCatalog(PracticeListActivity.this, catalog);
                break;
            case R.id.tv_practice_more:
                CourseEntity entity=(CourseEntity) v.getTag();
                CourseCatalogListActivity.start(PracticeListActivity.this, entity);
                break;
            default:
                break;
            }
        }
        
        
        /**
         * Holds the views of one tile; catalogEntity is overwritten on each bind, so after
         * recycling a click always refers to the catalog now shown.
         */
        class CatalogItemHolder {
            @ViewInject(R.id.sdv_item_img)
            SimpleDraweeView image;
            @ViewInject(R.id.tv_item_eng)
            TextView englishText;
            @ViewInject(R.id.tv_item_ch)
            TextView chineseText;
            @ViewInject(R.id.iv_permission)
            ImageView permissionIcon;
            @ViewInject(R.id.iv_process)
            ImageView processIcon;
            
            public CourseCatalogEntity catalogEntity;

            CatalogItemHolder(View convertView) {
                ViewUtils.inject(this, convertView);
            }
            
            public void setEntity(CourseCatalogEntity entity){
                this.catalogEntity=entity;
            }
        }
        
        /**
         * Injects the row's views and gives each of the six tiles its own CatalogItemHolder tag
         * once, when the row is inflated; bindHeader and onClick read those tags back with getTag.
         */
        public class ListHeaderHolder{
            @ViewInject(R.id.tv_practice_tip)
            TextView tipView;
            @ViewInject(R.id.tv_practice_more)
            TextView moreView;
            @ViewInject(R.id.ll_practice_header)
            LinearLayout headerLayout;
            @ViewInject(R.id.ll_items1)
            LinearLayout items1Layout;
            @ViewInject(R.id.ll_items2)
            LinearLayout items2Layout;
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
            
            ListHeaderHolder(View convertView){
                ViewUtils.inject(this, convertView);
                bindItemTag(item1Layout);
                bindItemTag(item2Layout);
                bindItemTag(item3Layout);
                bindItemTag(item4Layout);
                bindItemTag(item5Layout);
                bindItemTag(item6Layout);
            }
            
            private void bindItemTag(View view){
                view.setTag(new CatalogItemHolder(view));
            }
        }
    }
}
