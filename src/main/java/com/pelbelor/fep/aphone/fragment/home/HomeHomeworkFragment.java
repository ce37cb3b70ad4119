/*
 * Shows the user's homework list with pull-to-refresh and paged load-more, or, when the user has
 * no class, an inflated stub with a join-class button. initComponentValue chooses between these
 * two states from the user's class_id, and onResume calls it again whenever the shown state no
 * longer matches that id. Every list request goes through execute with this fragment as the
 * callback. onSuccess then replaces or appends to homeworkList depending on pageIndex, which
 * refresh and reload reset to 0 and which a full page advances. A ProgressEvent posted on the
 * EventBus reloads the list from the first page.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.adapter.HomeworkAdapter;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkDetailActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkFillActivity;
import com.pelbelor.fep.aphone.event.ScrollEvent;
import com.pelbelor.fep.aphone.event.ProgressEvent;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.util.DragTouchHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class HomeHomeworkFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, RequestCallback {
    @ViewInject(R.id.vs_no_class)
    ViewStub noClassStub;
    @ViewInject(R.id.btn_join_class)
    Button joinClassButton;

    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;

    @ViewInject(R.id.pullable_list_view)
    ListView listView;
    @ViewInject(R.id.refreshLayout)
    SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.fill_homework)
    ImageView fillHomeworkButton;
    /**
     * Backing list shared with the adapter: onSuccess clears and refills it on page 0 and appends
     * to it on later pages, and onItemClick reads it by position.
     */
    private List<HomeworkEntity> homeworkList = new ArrayList<>();
    private HomeworkAdapter homeworkAdapter;
    private View rootView, noClassView;

    /**
     * Page to request next. It is 0 after a refresh or reload and is incremented only after a
     * response holding at least 20 items, so load-more asks for the page after the last full one.
     */
    private int pageIndex;

    public HomeHomeworkFragment() {
        pageIndex = 0;
    }

    public static HomeHomeworkFragment newInstance() {
        Bundle args = new Bundle();

        HomeHomeworkFragment fragment = new HomeHomeworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.home_homework_ft_new, container, false);
        ViewUtils.inject(this, rootView);

        initComponentEvent();
        initComponentValue();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void initComponentEvent() {
        // Pull-to-refresh restarts from page 0, which makes onSuccess replace the list rather than
        // append to it.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                pageIndex = 0;
                HomeHomeworkFragment.this.execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 1), HomeHomeworkFragment.this);
            }
        });
        // Load-more sends the current pageIndex unchanged, because onSuccess already advanced it
        // after the previous full page; for example, after page 0 returns 20 items, this requests
        // page 1.
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                HomeHomeworkFragment.this.execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 1), HomeHomeworkFragment.this);
            }
        });
    }

    @Override
    public void initComponentValue() {
        // A class_id of zero or below means no class: the list, the fill button and both refresh
        // gestures are switched off, so no homework request can start from this screen.
        if (OwnApplicationLike.getUserInfo().class_id <= 0) {
            showNoClassView();
            listView.setVisibility(View.GONE);
            fillHomeworkButton.setVisibility(View.GONE);
            refreshLayout.setEnableLoadmore(false);
            refreshLayout.setEnableRefresh(false);
        } else {
            // The list is GONE only after the no-class state was shown, so this branch undoes that
            // state once the user has joined a class.
            if(listView.getVisibility()==View.GONE){
                if (noClassView != null) noClassView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                fillHomeworkButton.setVisibility(View.VISIBLE);
            }
            refreshLayout.setEnableLoadmore(true);
            refreshLayout.setEnableRefresh(true);
            DragTouchHelper dragHelper = new DragTouchHelper(fillHomeworkButton);
            dragHelper.setDragEnabled(true);
            dragHelper.setOnClickListener(new View.OnClickListener() {  // 将点击事件传入帮助类
                @Override
                public void onClick(View v) {
                    HomeworkFillActivity.start(getActivity());
                }
            });
            loadHomeworkList();
        }
    }

    /**
     * Builds a fresh adapter over the shared homeworkList on every call, wires item clicks and the
     * retry action, then requests the current pageIndex while the loading view shows its message;
     * retry requests the same page again.
     */
    private void loadHomeworkList() {
        homeworkAdapter = new HomeworkAdapter(homeworkList, getActivity());
        listView.setAdapter(homeworkAdapter);
        listView.setOnItemClickListener(this);
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载作业信息，请稍候...");
                HomeHomeworkFragment.this.execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 1), HomeHomeworkFragment.this);
            }
        });
        loadingView.showLoading("正在加载作业信息，请稍候...");
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 1), HomeHomeworkFragment.this);
    }

    private void showNoClassView() {
        // A ViewStub can be inflated only once. The first call therefore inflates the stub and
        // injects its views, which binds joinClassButton; later calls only make the inflated view
        // visible again.
        if (noClassView == null) {
            noClassView = noClassStub.inflate();
            ViewUtils.inject(this, noClassView);
            joinClassButton.setOnClickListener(this);
        } else {
            noClassView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the state on return from another screen. The first test catches a user who
        // joined a class while the no-class view was up; the second catches a user who has no
        // class while that view is absent or hidden. Example: class_id goes from 0 to 5 with the
        // stub visible, so the first test passes and the list is loaded.
        if (noClassView != null && (noClassView.getVisibility() == View.VISIBLE) && OwnApplicationLike.getUserInfo().class_id > 0) {
            initComponentValue();
        }
        if (((noClassView != null)&&(noClassView.getVisibility() == View.GONE) || noClassView == null)&&OwnApplicationLike.getUserInfo().class_id <= 0){
            initComponentValue();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Restarts at page 0 so that onSuccess replaces the whole list instead of appending to it.
     */
    private void reloadHomework() {
        loadingView.showLoading("正在加载作业信息，请稍候...");
        pageIndex = 0;
        execute(RequestFactory.create(ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST, 0, pageIndex, 1), HomeHomeworkFragment.this);
    }

    /**
     * Delivered on the main thread by greenrobot EventBus while the fragment is attached, between
     * the register call in onAttach and the unregister call in onDetach; any non-null event
     * reloads the list and shows the completion toast.
     */
    public void onEventMainThread(ProgressEvent event) {
        Log.e("finish homework", "HomeworkFinishEvent received");
        if (event != null) {
            reloadHomework();
            Toast.makeText(getContext(), "本次作业已完成\n您可以到[我]->[已完成的作业] 中进行查看", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.STUDENT_INFO_REQUEST:
                    hideLoadingDialog();
                    // Reply to the join-class button's request: the returned user replaces the
                    // stored login user before the class chooser opens.
                    OwnApplicationLike.loginUser((UserEntity) response.getData());
                    ChooseClassActivity.start(getActivity());
                    break;
                case ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST:
                    List<HomeworkEntity> resultList = (List<HomeworkEntity>) response.getData();
                    // A null or empty page is treated as an empty list. The no-homework tip
                    // appears only on page 0, so an empty later page simply ends paging.
                    if (resultList == null || resultList.size() == 0) {
                        resultList = new ArrayList<>();
                        if (pageIndex == 0) {
                            loadingView.showTip("暂无作业信息");
                            loadingView.setRetryButtonText("点击刷新");
                        }
                    } else {
                        loadingView.hideAll();
                    }
                    // Page 0 replaces the list and later pages append. This check runs before
                    // pageIndex is advanced below, so it still reflects the page that was
                    // requested.
                    if (pageIndex == 0) {
                        homeworkList.clear();
                        homeworkList.addAll(resultList);
                    } else {
                        homeworkList.addAll(resultList);
                    }
                    homeworkAdapter.notifyDataSetChanged();
                    // Fewer than 20 items marks the last page and turns load-more off; 20 or more
                    // advances pageIndex and keeps load-more and auto load-more on. Example: 20
                    // items on page 0 set pageIndex to 1, then 7 items on page 1 stop paging.
                    if (resultList.size() < 20) {
                        refreshLayout.finishLoadmore(1000, true,false);
                        refreshLayout.setEnableLoadmore(false);
                        refreshLayout.setEnableAutoLoadmore(false);
                    } else {
                        pageIndex++;
                        refreshLayout.finishLoadmore(1000, true,true);
                        refreshLayout.setEnableLoadmore(true);
                        refreshLayout.setEnableAutoLoadmore(true);
                    }
                    // Posts a ScrollEvent after every successful list update, then ends the
                    // refresh indicator as successful after 1000 ms.
                    de.greenrobot.event.EventBus.getDefault().post(new ScrollEvent());
                    refreshLayout.finishRefresh(1000,true);
                    break;
                default:
                    break;
            }
        } else if (request.getType() == ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST) {
            toast(response.getMessage());
            refreshLayout.finishRefresh(1000,false);
            refreshLayout.finishLoadmore(1000,false,false);
            loadingView.showTip(response.getMessage());
        } else {
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        hideLoadingDialog();
        if (request.getType() == ApiRegistry.SIMPLE_HOMEWORK_LIST_REQUEST) {
            refreshLayout.finishRefresh(1000,false);
            refreshLayout.finishLoadmore(1000,false,false);
            loadingView.showTip(error);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_join_class:
                // Fetches the student's info behind a loading dialog that can be stopped;
                // onSuccess stores the result and opens the class chooser.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST), this);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes homeworkList directly, because the adapter is built over that same
        // list.
        HomeworkDetailActivity.start(getContext(), homeworkList.get(position).homework_id);
    }
}
