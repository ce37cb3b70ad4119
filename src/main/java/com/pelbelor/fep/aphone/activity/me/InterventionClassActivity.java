/*
 * Loads the student's tutoring classes from the server and shows them in a list. A
 * RequestLoadingView covers the list while the request runs and handles retries and empty or error
 * states. The retry listener reissues the same request, and results come back through the
 * RequestCallback methods.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.intervention.InterventionClassAdapter;
import com.pelbelor.fep.aphone.entity.StudentTutoringEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class InterventionClassActivity extends BaseActivity implements RequestCallback {

    private static final String EXTRA_TITLE = "title";

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.lv_content)
    ListView listView;

    @ViewInject(R.id.tv_back)
    TextView backView;

    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;

    private String title;

    private List<StudentTutoringEntity> tutoringList;

    public static void start(Context context, String title) {
        Intent starter = new Intent(context, InterventionClassActivity.class);
        starter.putExtra(EXTRA_TITLE, title);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intervention_class);
        ViewUtils.inject(this);
        // The title comes from the launcher via start(); it is shown as-is and may be null if the
        // extra was not set.
        title = getIntent().getStringExtra(EXTRA_TITLE);
        titleView.setText(title);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        backView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // The retry callback repeats exactly the initial load: show the loading message, then send
        // the same request type with this activity as callback.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载作业信息，请稍候...");
                execute(RequestFactory.create(ApiRegistry.TUTORING_CLASS_REQUEST), InterventionClassActivity.this);
            }
        });
        loadingView.showLoading("正在加载作业信息，请稍候...");
        execute(RequestFactory.create(ApiRegistry.TUTORING_CLASS_REQUEST), this);
    }

    @Override
    public void onClick(View v) {
        // Only the back view registers this listener, so any click here closes the screen.
        super.onClick(v);
        finish();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            tutoringList = (List<StudentTutoringEntity>) response.getData();
            // A new adapter is built on each successful response. When the data is null, no
            // adapter is set.
            if (tutoringList != null) {
                InterventionClassAdapter adapter = new InterventionClassAdapter(this);
                adapter.setItems(tutoringList);
                listView.setAdapter(adapter);
            }
            // Called for both a null and a non-null list, so the loading view decides whether to
            // show the empty-data tip.
            loadingView.updateEmptyState(tutoringList, "暂时没有数据");
        } else {
            loadingView.showTip(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        loadingView.showTip(error);
    }
}
