/*
 * Lists homework entries page by page in a pull-to-refresh list and opens HomeworkDetailActivity
 * for a tapped entry. Every load sends the same list request with the current pageIndex, whether
 * it is the first load, a retry, a pull-down refresh or a scroll-to-load. onSuccess replaces the
 * list for page 0 and appends to it otherwise. A full page of 20 advances pageIndex and keeps
 * load-more on, while a shorter page turns it off. The loading view covers the list until data
 * arrives and shows tips for empty results or errors.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.adapter.HomeworkAdapter;
import com.pelbelor.fep.aphone.event.ScrollEvent;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class HomeworkFillActivity extends ForegroundStatActivity implements AdapterView.OnItemClickListener,
        PullToRefreshLayout.OnRefreshListener, PullableListView.OnLoadListener, RequestCallback {
    @ViewInject(R.id.tv_back)
    private View backView;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout refreshLayout;
    @ViewInject(R.id.pullable_list_view)
    PullableListView listView;
    private HomeworkAdapter adapter;
    /**
     * Backing list shared with the adapter; it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<HomeworkEntity> homeworks = new ArrayList<>();
    /**
     * Index of the next page to request; 0 means the list is rebuilt from scratch.
     */
    private int pageIndex = 0;

    public static void start(Context context) {
        context.startActivity(new Intent(context, HomeworkFillActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_fill_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initComponentValue() {
        adapter = new HomeworkAdapter(homeworks, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadListener(this);
        // Retry repeats the request for the current pageIndex.
        loadingView.init(new RequestLoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载作业信息，请稍候...");
                execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 2), HomeworkFillActivity.this);
            }
        });
        loadingView.showLoading("正在加载作业信息，请稍候...");
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 2), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Request request, Response response) {
        // A failed response ends the refresh with state 1 and shows the message in the loading
        // view.
        if (!response.isSuccess()) {
            toast(response.getMessage());
            hideLoadingDialog();
            setRefreshState(1);
            loadingView.showTip(response.getMessage());
            return;
        }
        switch (request.getType()) {
            case ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST:
                List<HomeworkEntity> list = (List<HomeworkEntity>) response.getData();
                // A null or empty page is treated as an empty list; on page 0 the loading view
                // stays up with a no-homework tip and a refresh button.
                if (list == null || list.size() == 0) {
                    list = new ArrayList<HomeworkEntity>();
                    if (pageIndex == 0) {
                        loadingView.showTip("暂无作业信息");
                        loadingView.setRetryButtonText("点击刷新");
                    }
                } else {
                    loadingView.hideAll();
                }
                if (pageIndex == 0) {
                    /**第一页*/
                    homeworks.clear();
                    homeworks.addAll(list);
                } else {
                    /**其他页*/
                    homeworks.addAll(list);
                }
                adapter.notifyDataSetChanged();
                // Pages hold 20 entries. A first page of 20 moves pageIndex to 1 and keeps
                // load-more on; if page 1 then returns 7 entries, they are appended, load-more
                // stops, and pageIndex stays 1.
                if (list.size() < 20) {
                    listView.setCanLoadMore(false);
                } else {
                    pageIndex++;
                    listView.setCanLoadMore(true);
                }
                // Posted after every successful list load, for subscribers elsewhere.
                EventBus.getDefault().post(new ScrollEvent());
                setRefreshState(0);
                listView.finishLoading(0);
                break;
        }
    }

    @Override
    public void onFailure(Request request, String msg) {
        hideLoadingDialog();
        // Only a failed list request shows the error tip in the loading view; other request types
        // hide it.
        if (request.getType() == ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST) {
            setRefreshState(1);
            loadingView.showTip(msg);
        } else {
            loadingView.hideAll();
        }
        toast(msg);
    }

    /**
     * Finishes the pull-down with the given state (0 after success, 1 after failure) and always
     * re-enables pulling.
     */
    private void setRefreshState(int type) {
        refreshLayout.refreshFinish(type);
        refreshLayout.setRefreshEnabled(true);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Resets to page 0 so that onSuccess clears and replaces the list.
        pageIndex = 0;
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 2), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        HomeworkDetailActivity.start(context, homeworks.get(position).homework_id);
    }

    @Override
    public void onLoad(PullableListView pullableListView) {
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 2), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the refresh layout when the screen is destroyed.
        refreshLayout.setOnRefreshListener(null);
        refreshLayout.release();
    }
}
