/*
 * Shows a list of requests to join a class, lets the user accept or refuse each one, and pages the
 * list from the server. initComponentValue sends the first-page request, and onSuccess and
 * onFailure route each response by request type. The first-page response replaces entities, a
 * load-more response appends to it, and a handle response writes pendingStatus into
 * selectedEntity. The adapter reads the shared entities field directly, so each change to it is
 * followed by notifyDataSetChanged. Accept and refuse set selectedEntity and pendingStatus before
 * sending the handle request, because its success branch reads both back.
 */
package com.pelbelor.fep.aphone.fragment.mclass;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.mclass.ClassMessageActivity;
import com.pelbelor.fep.aphone.dialog.ClassRejectApplyDialog;
import com.pelbelor.fep.aphone.entity.mclass.StudentMessageEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 学生信息(申请加入班级列表）
 */
public class StudentMessageFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener, PullableListView.OnLoadListener, RequestCallback {
    /**
     * Kept across onCreateView calls so the inflated tree, its injected views and the loaded list
     * are reused rather than rebuilt.
     */
    private View rootView;                                           //根View

    @ViewInject(R.id.pullable_list_view)
    private PullableListView listView;
    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;                     //刷新拉出菜单控件

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;                      //加载中控件

    private StudentMessageAdapter adapter;
    /**
     * Taken from the clicked button's tag, so it is the same object held in entities; changing its
     * do_with_status changes the row the adapter draws.
     */
    private StudentMessageEntity selectedEntity;                   //当前选中&要处理的项
    /**
     * 1 for accept and 2 for refuse; copied into selectedEntity.do_with_status only when the
     * handle request succeeds.
     */
    private int pendingStatus;                                    //当前操作中状态值

    /**
     * Page number sent with list requests; reset to 0 on refresh and incremented on every
     * successful list response. For example, the first load sends 0 and leaves it at 1, so the
     * next load-more sends 1.
     */
    private int pageIndex = 0;
    /**
     * Replaced wholesale by each first-page response, which may be null; getCount guards against
     * that.
     */
    private ArrayList<StudentMessageEntity> entities = new ArrayList<StudentMessageEntity>();

    public static StudentMessageFragment newInstance() {
        StudentMessageFragment fragment = new StudentMessageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, injection and the first request happen only once. On later calls the cached
        // root is detached from its old parent, because Android throws when a view that already
        // has a parent is added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mclass_message_ft, null);
            ViewUtils.inject(this, rootView);
            initComponentEvent();
            initComponentValue();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void initComponentEvent() {
        refreshLayout.setOnRefreshListener(this);      //设置监听器
        listView.setOnLoadListener(this);              //设置监听器
    }

    @Override
    public void initComponentValue() {              //初始化组件的值
        loadingView.init(new RequestLoadingView.OnRetryListener() {     //设置加载的监听器
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载班级动态，请稍候...");
                // Retry always asks for page 0 and leaves pageIndex unchanged.
                execute(RequestFactory.create(ApiRegistry.CLASS_MESSAGE_LIST_REQUEST_154, 0, 0), StudentMessageFragment.this);   //请求班级列表
            }
        });
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        refreshLayout.findViewById(R.id.head_view).setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        loadingView.showLoading("正在加载班级动态，请稍候...");
        execute(RequestFactory.create(ApiRegistry.CLASS_MESSAGE_LIST_REQUEST_154, 0, pageIndex), this);
        adapter = new StudentMessageAdapter();
        listView.setAdapter(adapter);                                //设置适配器
        // Load-more and pull-to-refresh stay off until the first-page response decides whether
        // each applies.
        listView.setCanLoadMore(false);                                 //禁用上拉加载
        refreshLayout.setRefreshEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_accept:                         //点击同意
                // Accept needs no input, so the handle request goes out at once with status 1 and
                // an empty reason.
                showLoadingDialog();
                selectedEntity = (StudentMessageEntity) v.getTag();          //设置当前项
                pendingStatus = 1;
                execute(RequestFactory.create(ApiRegistry.GROUP_MESSAGE_HANDLE_REQUEST, selectedEntity.id, 1, ""), this);   //申请做出回应
                break;

            case R.id.bt_refuse:                         //点击拒绝
                // For refuse, nothing is sent and selectedEntity and pendingStatus stay unchanged
                // until the dialog calls submit with a reason.
                ClassRejectApplyDialog.newInstance(new ClassRejectApplyDialog.RejectReasonCallback() {
                    @Override
                    public void submit(String reason) {

                        showLoadingDialog();
                        selectedEntity = (StudentMessageEntity) v.getTag();          //设置当前项
                        pendingStatus = 2;
                        execute(RequestFactory.create(ApiRegistry.GROUP_MESSAGE_HANDLE_REQUEST, selectedEntity.id, 2, reason), StudentMessageFragment.this);   //申请做出回应
                    }
                }).showDialog(getActivity());
                break;
        }
    }

    /**
     * 在滑动到最底部时自动调用此方法
     *
     * @param pullableView 上拉加载的View
     */
    @Override
    public void onLoad(PullableListView pullableView) {
        // Uses the non-154 list type, so the response is handled by the append branch of
        // onSuccess.
        execute(RequestFactory.create(ApiRegistry.CLASS_MESSAGE_LIST_REQUEST, 0, pageIndex), this);   //申请更多班级列表
    }

    /**
     * 下拉刷新操作
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Paging restarts from 0. Load-more is re-enabled here and then set again from the size of
        // the page that comes back.
        pageIndex = 0;
        listView.setCanLoadMore(true);
        execute(RequestFactory.create(ApiRegistry.CLASS_MESSAGE_LIST_REQUEST_154, 0, pageIndex), this);
    }

    /**
     * 各请求回调
     */
    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.CLASS_MESSAGE_LIST_REQUEST_154:                 //班级请求列表
                    // After a refresh this moves pageIndex from 0 to 1, so the next load-more asks
                    // for page 1.
                    pageIndex++;
                    entities = (ArrayList<StudentMessageEntity>) response.getData();
                    //判断是否需要隐藏或显示
                    loadingView.updateEmptyState(entities, "暂无班级消息");
                    // 20 is taken as a full page: 20 or more items means more may exist and
                    // load-more is enabled, while 7 items turns it off.
                    if (entities != null && entities.size() >= 20) {
                        listView.setCanLoadMore(true);
                    } else {
                        listView.setCanLoadMore(false);
                    }
                    // Both branches redraw. Only pull-to-refresh differs: it is disabled when the
                    // list is empty or null.
                    if (entities == null || entities.size() == 0) {
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshEnabled(false);
                    } else {
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshEnabled(true);
                    }
                    // Ends the pull-to-refresh indicator with code 0; the failure paths pass 1.
                    refreshLayout.refreshFinish(0);
                    break;

                case ApiRegistry.CLASS_MESSAGE_LIST_REQUEST:                    //获取班级列表更多
                    pageIndex++;
                    ArrayList<StudentMessageEntity> result = (ArrayList<StudentMessageEntity>) response.getData();      //获取申请列表
                    // A short or null page is the last one. For example, 13 items turns load-more
                    // off, but they are still appended below.
                    if (result == null || result.size() < 20) {             //加载更多
                        listView.setCanLoadMore(false);
                    } else {
                        listView.setCanLoadMore(true);
                    }
                    if (result != null) {
                        entities.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
                    listView.finishLoading(0);   //加载完成
                    break;

                case ApiRegistry.GROUP_MESSAGE_HANDLE_REQUEST:              //申请做出回应
                    // Marks the shared entity as handled, so on redraw getView hides its buttons
                    // and shows the matching state label.
                    selectedEntity.do_with_status = pendingStatus;      //更新处理状态
                    adapter.notifyDataSetChanged();
                    hideLoadingDialog();
                    ((ClassMessageActivity) getActivity()).consumeMessage(1);
                    break;
            }

        } else {
            // The loading dialog is hidden for every failed response, whatever its type.
            hideLoadingDialog();
            switch (request.getType()) {
                case ApiRegistry.CLASS_MESSAGE_LIST_REQUEST_154:               //获取申请班级列表出错
                    refreshLayout.setRefreshEnabled(false);
                    refreshLayout.refreshFinish(1);
                    // A first-page failure shows the server message in the loading view and leaves
                    // pull-to-refresh disabled.
                    loadingView.showTip(response.getMessage());
                    break;

                case ApiRegistry.CLASS_MESSAGE_LIST_REQUEST:       //获取班级列表更多出错
                    listView.finishLoading(1);                //加载失败
                    toast(response.getMessage());
                    break;

                case ApiRegistry.GROUP_MESSAGE_HANDLE_REQUEST:            //申请做出回应出错
                    hideLoadingDialog();
                    break;
            }
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        // The per-type handling below only resets the UI state; every failure also gets a toast at
        // the end.
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.CLASS_MESSAGE_LIST_REQUEST_154:               //获取申请班级列表出错
                refreshLayout.setRefreshEnabled(false);
                refreshLayout.refreshFinish(1);
                loadingView.showTip(errorMsg);
                break;

            case ApiRegistry.CLASS_MESSAGE_LIST_REQUEST:           //班级列表更多错误
                listView.finishLoading(1);                //加载失败
                break;

            case ApiRegistry.GROUP_MESSAGE_HANDLE_REQUEST:         //申请做出回应错误
                hideLoadingDialog();
                break;
        }
        toast(errorMsg);
    }

    /**
     * 适配器
     */
    private class StudentMessageAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            // Null-guarded because a first-page response can set entities to null.
            return (null != entities ? entities.size() : 0);
        }

        public StudentMessageEntity getEntity(int position) {
            // No bounds check; valid only for positions 0 to getCount()-1.
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //初始化viewHolder
            ViewHolder viewHolder;
            // Rows are recycled: the ViewHolder is created once per inflated row and stored in its
            // tag, and every field is rebound below for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mclass_dynamic_add_item, parent, false);
                viewHolder = new ViewHolder();
                ViewUtils.inject(viewHolder, convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            StudentMessageEntity entity = getEntity(position);                //获取消息实体类

            // An empty avatar URL falls back to the default head drawable.
            if (TextUtils.isEmpty(entity.avatar_url)) {
                viewHolder.avatarView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            } else {
                viewHolder.avatarView.setImageURI(ImageLoader.toUri(entity.avatar_url));
            }
            viewHolder.nameView.setText(entity.request_user_name);              //设置名字
            viewHolder.timeView.setText(entity.add_time_str);                    //设置时间
            viewHolder.dynamicView.setText(entity.message_content);           //设置动态文本

            //设置留言信息
            if (CommonUtils.isBlank(entity.request_info)) {
                viewHolder.requestInfoView.setVisibility(View.GONE);
            } else {
                viewHolder.requestInfoView.setVisibility(View.VISIBLE);
                // Prefixes the request text with an orange label, then renders the combined string
                // as HTML.
                Spanned message = Html.fromHtml("<font color='#FF6C00'>留言信息：</font>" + entity.request_info);
                viewHolder.requestInfoView.setText(message);
            }

            //设置控件可视化状态
            if (entity.do_with_status == 0 && entity.if_expire == 0) {
                // Buttons show only for a request that is unhandled (status 0) and not expired
                // (if_expire 0). For example, status 0 with if_expire 1 hides them and shows the
                // expired label instead.
                viewHolder.acceptButton.setVisibility(View.VISIBLE);
                viewHolder.refuseButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.acceptButton.setVisibility(View.GONE);
                viewHolder.refuseButton.setVisibility(View.GONE);
            }

            //设置处理状态
            switch (entity.do_with_status) {
                // Statuses 0 and 3 show a label only when expired. Any value outside 0 to 4 leaves
                // stateView as a recycled row last set it.
                case 0:
                    if (entity.if_expire == 1) {
                        viewHolder.stateView.setVisibility(View.VISIBLE);
                        viewHolder.stateView.setText("已过期");
                    } else {
                        viewHolder.stateView.setVisibility(View.GONE);
                    }
                    break;

                case 1:
                    viewHolder.stateView.setVisibility(View.VISIBLE);
                    viewHolder.stateView.setText("已通过");
                    break;

                case 2:
                    viewHolder.stateView.setVisibility(View.VISIBLE);
                    viewHolder.stateView.setText("已拒绝");
                    break;

                case 3:
                    if (entity.if_expire == 1) {
                        viewHolder.stateView.setVisibility(View.VISIBLE);
                        viewHolder.stateView.setText("已过期");
                    } else {
                        viewHolder.stateView.setVisibility(View.GONE);
                    }
                    break;

                case 4:
                    viewHolder.stateView.setVisibility(View.VISIBLE);
                    viewHolder.stateView.setText("已撤销");
                    break;
            }

            // The tags carry the entity to onClick. The fragment itself is the listener and tells
            // the two buttons apart by view id.
            viewHolder.acceptButton.setTag(entity);                   //设置tag
            viewHolder.refuseButton.setTag(entity);
            viewHolder.acceptButton.setOnClickListener(StudentMessageFragment.this);     //设置点击监听器
            viewHolder.refuseButton.setOnClickListener(StudentMessageFragment.this);
            return convertView;
        }
    }

    /**
     * viewHolder
     */
    private class ViewHolder {

        /**
         * The fields are filled by ViewUtils.inject in getView from the row layout's ids.
         */
        @ViewInject(R.id.sdv_icon)
        private SimpleDraweeView avatarView;

        @ViewInject(R.id.tv_name)
        private TextView nameView;

        @ViewInject(R.id.tv_dynamic)
        private TextView dynamicView;

        @ViewInject(R.id.tv_request_info)
        private TextView requestInfoView;

        @ViewInject(R.id.tv_time)
        private TextView timeView;

        @ViewInject(R.id.tv_state)
        private TextView stateView;

        @ViewInject(R.id.bt_accept)
        private Button acceptButton;

        @ViewInject(R.id.bt_refuse)
        private Button refuseButton;
    }

}
