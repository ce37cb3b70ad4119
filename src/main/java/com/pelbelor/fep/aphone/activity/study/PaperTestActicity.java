/*
 * Lists the unit test papers of the user's grade and term, fetched by one course request, and
 * opens a paper's questions when a row is tapped. The field catalogList is shared: the adapter
 * reads it on every call, onSuccess replaces it, and onEventMainThread edits entries in place. The
 * adapter is built in initComponentEvent before initComponentValue sends the request, because the
 * request callback calls adapter.notifyDataSetChanged. The activity is registered on EventBus from
 * onCreate to onDestroy, so a finished paper's PaperEvent updates that row's score and completion
 * count.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.config.GradeLevel;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.event.PaperEvent;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * Description: 课本同步测试
 */

public class PaperTestActicity extends ForegroundStatActivity implements RequestCallback {
    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_test_title)
    private TextView titleText;

    @ViewInject(R.id.lv_paper_test)
    private ListView listView;
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;
    private TestPaperAdapter adapter;
    /**
     * Starts empty so getCount is 0 before the response arrives; the adapter holds no copy, so
     * replacing this reference and notifying is enough to refresh the list.
     */
    private List<CourseCatalogEntity> catalogList = new ArrayList<>();

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK for any context that is not a BaseActivity, such as an
     * application context, because Android requires that flag to start an activity from outside an
     * activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PaperTestActicity.class);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paper_test_acticity);
        ViewUtils.inject(this);
        // Must be matched by the unregister in onDestroy; while registered, onEventMainThread
        // receives PaperEvent posts.
        EventBus.getDefault().register(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        // Clicks go to onClick below, which only handles the back view.
        backButton.setOnClickListener(this);
        adapter = new TestPaperAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getEntity calls List.get, which throws for an out-of-range position rather than
                // returning null, so the check only skips null list elements.
                CourseCatalogEntity courseCatalogEntity = adapter.getEntity(position);
                if (courseCatalogEntity != null) {
                    PaperEntity paper = new PaperEntity(ExerciseType.Unit_Paper, courseCatalogEntity.catalog_id,
                            courseCatalogEntity.score);
                    // Every paper opened here gets the same expire_time of 60 * 60 = 3600.
                    paper.expire_time = 60 * 60;
                    QuestionPaperHelper.loadPaperQuestions(PaperTestActicity.this, paper, null, null);
                }

            }
        });
    }

    @Override
    public void initComponentValue() {
        // Title is the grade label plus a term suffix: volume 1 appends 上学期, and any other value,
        // including 0, appends 下学期.
        String title = GradeLevel.fromCode(OwnApplicationLike.getUserInfo().grade_id).getLabel();
        title += (OwnApplicationLike.getUserInfo().volume == 1 ? "上学期" : "下学期");
        titleText.setText(title);
        // Retry repeats exactly the initial load: the same loading message and the same request
        // with the same argument.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载试卷信息，请稍候...");
                execute(RequestFactory.create(ApiRegistry.COURSES_BY_TYPE_REQUEST, Integer.valueOf(20)), PaperTestActicity.this);
            }
        });
        loadingView.showLoading("正在加载试卷信息，请稍候...");
        execute(RequestFactory.create(ApiRegistry.COURSES_BY_TYPE_REQUEST, Integer.valueOf(20)),
                this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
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
    public void onSuccess(Request request, Response response) {
        // A failed response shows the server message; among successful responses, only
        // COURSES_BY_TYPE_REQUEST is handled.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.COURSES_BY_TYPE_REQUEST:
                    List<CourseEntity> courseEntities = (List<CourseEntity>) response.getData();
                    // Only the first course's catalog is used; a null or empty course list leaves
                    // the previous catalogList in place.
                    if (courseEntities != null && courseEntities.size() > 0) {
                        catalogList = courseEntities.get(0).course_catalog_list;
                    }
                    // course_catalog_list can be null, and the adapter's getCount and the event
                    // loop both dereference catalogList, so it becomes an empty list.
                    if (catalogList == null) {
                        catalogList = new ArrayList<>();
                    }
                    adapter.notifyDataSetChanged();
                    // The empty-state check runs 500 ms after the adapter is notified and reads
                    // catalogList at that moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.updateEmptyState(catalogList, "暂无考试信息\n 尽请期待");
                        }
                    }, 500);
                    break;
            }
        } else {
            loadingView.showTip(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String error_message) {
        loadingView.showTip(error_message);
    }

    /**
     * Finds the first catalog whose catalog_id equals the paper's business_id, copies its score
     * and adds one to play_count; with no match nothing changes, but the list is still redrawn.
     */
    public void onEventMainThread(PaperEvent event) {
        for (CourseCatalogEntity catalogEntity : catalogList) {
            if (catalogEntity.catalog_id == event.paper.business_id) {
                catalogEntity.score = event.paper.score;
                catalogEntity.play_count++;
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer catalogList field directly on each call, so it always reflects the latest
     * replacement.
     */
    private class TestPaperAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            return catalogList.size();
        }

        public CourseCatalogEntity getEntity(int position) {
            return catalogList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is just the position; no stable ids are used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder = null;
            // A new row is inflated only when there is no recycled view; the holder stored in the
            // tag lets recycled rows skip the view injection.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.paper_test_item, parent, false);
                itemViewHolder = new ItemViewHolder();
                ViewUtils.inject(itemViewHolder, convertView);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            itemViewHolder.nameText.setText(getEntity(position).catalog_zh_text);
            int score = getEntity(position).score;
            int playCount = getEntity(position).play_count;
            // Shows play_count followed by "人已完成", e.g. 12 gives "12人已完成".
            itemViewHolder.typeText.setText(playCount + "人已完成");
            // A score of -1 marks an unattempted paper and shows 未做 in orange; any other score is
            // divided by 100 with integer division, so 8550 shows "85" in yellow.
            if (score == -1) {
                itemViewHolder.scoreText.setText("未做");
                itemViewHolder.scoreText.setBackgroundResource(R.drawable.paper_test_score);
                itemViewHolder.scoreText.setTextColor(getResources().getColor(R.color.common_txt_orange));
            } else {
                itemViewHolder.scoreText.setText(String.valueOf(score / 100));
                itemViewHolder.scoreText.setBackgroundResource(R.drawable.paper_test_score_s);
                itemViewHolder.scoreText.setTextColor(getResources().getColor(R.color.common_txt_yellow));
            }

            return convertView;
        }


        private class ItemViewHolder {
            @ViewInject(R.id.tv_test_name)
            private TextView nameText;

            @ViewInject(R.id.tv_test_type)
            private TextView typeText;

            @ViewInject(R.id.tv_test_score)
            private TextView scoreText;

        }
    }
}
