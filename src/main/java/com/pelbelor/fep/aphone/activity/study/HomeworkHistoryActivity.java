/*
 * Shows a paged list of homework fetched with SIMPLE_HOMEWORK_LIST_REQUEST and opens a detail
 * screen when an item is tapped. The first load, the retry button, pull-to-refresh and
 * scroll-to-bottom loading all send the same request with the current pageIndex, and every reply
 * arrives in onSuccess or onFailure. pageIndex is the shared state between them. Refreshing resets
 * it to 0 so the reply replaces the list, and a full page of 20 advances it so the next load
 * appends.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.adapter.HomeworkAdapter;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.event.ScrollEvent;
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

public class HomeworkHistoryActivity extends ForegroundStatActivity implements
        AdapterView.OnItemClickListener, PullToRefreshLayout.OnRefreshListener,
        PullableListView.OnLoadListener, RequestCallback
{

    @ViewInject(R.id.tv_back) private View backButton;

    @ViewInject(R.id.rl_loading) RequestLoadingView loadingView;

    @ViewInject(R.id.refresh_layout) PullToRefreshLayout refreshLayout;

    @ViewInject(R.id.pullable_list_view) PullableListView listView;

    /**
     * The adapter reads this same instance, so it is only changed in place with clear and addAll,
     * never reassigned.
     */
    private List<HomeworkEntity> homeworkList = new ArrayList<HomeworkEntity>();

    private HomeworkAdapter adapter;

    /**
     * The page the next request asks for. The reply handler treats 0 as "replace the list" and any
     * other value as "append".
     */
    private int pageIndex = 0;

    public static void start(Context context)
    {
        Intent intent = new Intent(context, HomeworkHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_history_activity);

        // Must run after setContentView so the @ViewInject fields resolve against the inflated
        // layout, because the two init calls below use them.
        ViewUtils.inject(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent()
    {
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initComponentValue()
    {
        adapter = new HomeworkAdapter(homeworkList, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadListener(this);

        // Retry asks for the current pageIndex again rather than resetting it to 0.
        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override public void onRetry()
            {
                loadingView.showLoading("正在加载作业信息，请稍候...");
                execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 1,
                                pageIndex, 0), HomeworkHistoryActivity.this);
            }
        });
        loadingView.showLoading("正在加载作业信息，请稍候...");
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 1, pageIndex, 0),
                this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response)
    {
        if (response.isSuccess())
        {
            switch (request.getType())
            {
                case ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST:

                    List<HomeworkEntity> newHomeworkList = (List<HomeworkEntity>) response.getData();

                    // A null or empty page is replaced by an empty list so the size check below
                    // still works. The "no homework" tip is shown only when the first page is
                    // empty. An empty later page leaves the loading view as it is.
                    if (newHomeworkList == null || newHomeworkList.size() == 0)
                    {
                        newHomeworkList = new ArrayList<HomeworkEntity>();
                        if (pageIndex == 0)
                        {
                            loadingView.showTip("暂无作业信息");
                            loadingView.setRetryButtonText("点击刷新");
                        }
                    } else
                        loadingView.hideAll();

                    // Example: after two full pages, pageIndex is 2 and the list holds 40 items. A
                    // third page of 5 items appends to make 45, turns off load-more and leaves
                    // pageIndex at 2.
                    if (pageIndex == 0)
                    {
                        homeworkList.clear();
                        homeworkList.addAll(newHomeworkList);
                    } else
                        homeworkList.addAll(newHomeworkList);

                    adapter.notifyDataSetChanged();

                    // a page shorter than 20 items means there is nothing more to load
                    if (newHomeworkList.size() < 20)
                        listView.setCanLoadMore(false);
                    else
                    {
                        // Advanced only after a full page, so after a short page pageIndex still
                        // points at that page.
                        pageIndex++;
                        listView.setCanLoadMore(true);
                    }
                    de.greenrobot.event.EventBus.getDefault().post(new ScrollEvent());
                    // Both the pull indicator and the load-more footer are finished, whichever one
                    // triggered the request.
                    completeRefresh(0);
                    listView.finishLoading(0);
                    break;
            }
        }
        else
        {
            // The server answered but reported failure. Its message goes to a toast and to the
            // loading view, and the pull finishes with state 1.
            toast(response.getMessage());
            hideLoadingDialog();
            completeRefresh(1);
            loadingView.showTip(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg)
    {
        hideLoadingDialog();
        // Only list requests update the refresh state and tip. Any other request type just hides
        // the loading view.
        if (request.getType() == ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST)
        {
            completeRefresh(1);
            loadingView.showTip(errorMsg);
        } else
            loadingView.hideAll();
        toast(errorMsg);
    }

    /**
     * Ends the pull animation with the given state (callers pass 0 on success and 1 on failure)
     * and re-enables pulling.
     */
    private void completeRefresh(int state)
    {
        refreshLayout.refreshFinish(state);
        refreshLayout.setRefreshEnabled(true);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
    {
        // Resetting to 0 makes the reply clear the list instead of appending to it.
        pageIndex = 0;
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 1, pageIndex, 0),
                this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The click position is used directly as an index into homeworkList, the list the adapter
        // displays.
        HomeworkEntity entity = homeworkList.get(position);
        HomeworkDetailActivity.start(context, entity.homework_id);
    }

    @Override
    public void onLoad(PullableListView pullableListView)
    {
        // Requests the page that the last full reply advanced pageIndex to.
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 1, pageIndex, 0),
                this);
    }
}
