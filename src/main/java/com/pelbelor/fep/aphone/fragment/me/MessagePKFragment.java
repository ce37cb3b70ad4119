/*
 * Shows the cached messages of one type from MessageDao, then refreshes them from the server and
 * pages older ones by time. loadMessages reads the cache for type 5, or for type 6 for any other
 * value, and always sends a latest-messages request. onSuccess handles type 10 by caching the list
 * and replacing messages, and type 11 by appending the older messages. The adapter reads the
 * messages field directly. Unsuccessful responses are forwarded to onFailure, so both error paths
 * share one handling.
 */
package com.pelbelor.fep.aphone.fragment.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.me.MessageMainActivity;
import com.pelbelor.fep.aphone.dao.MessageDao;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.analytics.AnalyticsTracker;

/**
 * 我的消息(PK消息、评论消息)
 */
public class MessagePKFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener, PullableListView.OnLoadListener, RequestCallback {
    private View rootView;                                           //根View

    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;                    //刷新拉出菜单控件
    @ViewInject(R.id.pullable_list_view)
    private PullableListView listView;                               //列表控件
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;                        //加载中进度条

    /**
     * Singleton store that loadMessages reads and that the latest-messages response writes to.
     */
    private MessageDao messageStore;                                      //消息缓存
    private MessageAdapter adapter;
    private List<MessageEn> messages = new ArrayList<MessageEn>();   //消息列表
    /**
     * Defaults to 5 but is overwritten in onCreate from the arguments.
     */
    private int messageType = 5;                        //消息的类型

    public static MessagePKFragment newInstance(int messageType) {
        MessagePKFragment fragment = new MessagePKFragment();
        Bundle args = new Bundle();
        args.putInt("argument_0", messageType);            //传递进来消息类型
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments has no null check here, so the fragment must be created through
        // newInstance.
        messageType = getArguments().getInt("argument_0");      //获取参数
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built only once; on later calls the cached root is detached from its old
        // parent before it is returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.me_message_sys_ft, null);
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
        //设置监听
        refreshLayout.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
    }

    @Override
    public void initComponentValue() {
        messageStore = MessageDao.getInstance();                                //获取缓存管理
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                //点击重新加载
                refreshLayout.setRefreshEnabled(false);
                loadingView.showLoading("消息获取中，请稍候...");
                // Same request that loadMessages sends; pull-to-refresh is switched off until the
                // response turns it back on.
                execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, messageType), MessagePKFragment.this);
            }
        });
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        refreshLayout.findViewById(R.id.head_view).setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);                                           //设置列表适配器
        loadMessages();                                                         //加载消息列表
    }

    /**
     * 加载消息列表
     */
    private void loadMessages() {
        // Any value other than 5 uses the type-6 cache, both here and when onSuccess stores the
        // result.
        if (messageType == 5) {                        //获取相应 类型的消息
            messages = messageStore.findMessagesOfType5();
        } else {
            messages = messageStore.findMessagesOfType6();
        }

        // With an empty cache the loading view is shown and refresh is disabled. A null result is
        // replaced by an empty list so getCount never sees null.
        if (messages == null || messages.size() <= 0) {                     //没有消息，显示加载中画面
            refreshLayout.setRefreshEnabled(false);                               //禁用下拉刷新
            loadingView.showLoading("消息获取中，请稍候...");
            messages = new ArrayList<MessageEn>();
        } else {                                                            //有消息，更新适配器
            // Cached messages appear at once; the request below still goes out to refresh them.
            adapter.notifyDataSetChanged();
        }
        execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, messageType), this);          //请求该类型消息
    }

    /**
     * 上拉加载
     */
    @Override
    public void onLoad(PullableListView pullableView) {

        // An empty list has no last item to page from, so the latest messages are requested
        // instead.
        if (messages == null || messages.size() == 0) {
            //没数据时请求最新消息
            execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, messageType), this);
        } else {
            // The add_time of the last shown message is the cursor for fetching messages older
            // than it.
            execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST_11, messages.get(messages.size() - 1).add_time, messageType), this);    //请求更多
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, messageType), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void reportPageView() {
        super.reportPageView();
        //统计代码
        String pageName = "";
        // Types without a case are tracked with an empty page name.
        switch (messageType) {
            case 5:
                pageName = "我的消息-PK消息";
                break;
            case 6:
                pageName = "我的消息-评论";
                break;
            case 12:
                pageName = "我的消息-赞";
                break;

            default:
                break;
        }
        AnalyticsTracker.getInstance().track(new String[]{"pageName", pageName});
    }

    /**
     * 各请求回调
     */
    @Override
    public void onSuccess(Request request, Response response) {
        int requestType = request.getType();
        if (response.isSuccess()) {
            switch (requestType) {


                case 10:                    //请求最新消息
                    ArrayList<MessageEn> newMessages = (ArrayList<MessageEn>) response.getData();

                    // Null data keeps both the current list and the cache, but the refresh and
                    // loading state below are still reset.
                    if (newMessages != null) {
                        //缓存消息列表
                        if (messageType == 5) {
                            messageStore.replaceMessagesOfType5(newMessages);
                        } else {
                            messageStore.replaceMessagesOfType6(newMessages);
                        }
                        // The list now in memory is the same one that was just written to the
                        // cache.
                        messages = newMessages;
                    }

                    // Each successful latest request re-enables load-more, including after an
                    // earlier empty page turned it off.
                    listView.setCanLoadMore(true);                       //允许上拉加载更多
                    refreshLayout.refreshFinish(0);           //结束下拉刷新
                    refreshLayout.setRefreshEnabled(true);                  //重新允许下拉刷新
                    loadingView.updateEmptyState(messages, "暂无消息");
                    adapter.notifyDataSetChanged();
                    break;



                case 11:              //请求更多消息
                    ArrayList<MessageEn> moreMessages = (ArrayList<MessageEn>) response.getData();

                    // An empty or null page ends paging until the next latest-messages success.
                    if (moreMessages == null || moreMessages.size() == 0) {      //是否更多
                        listView.setCanLoadMore(false);                    //禁用上拉加载功能
                    } else {
                        // Older messages are appended in memory only; the cache still holds just
                        // the latest batch.
                        messages.addAll(moreMessages);
                        adapter.notifyDataSetChanged();
                    }

                    listView.finishLoading(0);
                    break;
            }
        } else {
            // Routes a server-side error through the same handling as a transport failure, passing
            // along the server's message.
            onFailure(request, response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        // The loading view is cleared first, then the tip below is shown again only when there is
        // nothing to show.
        hideLoadingDialog();
        loadingView.hideAll();      //隐藏加载状态
        switch (request.getType()) {
            case ApiRegistry.MESSAGE_LIST_REQUEST:                                    //请求最新消息出错

                refreshLayout.setRefreshEnabled(true);                  //下拉刷新错误，恢复下拉刷新状态
                refreshLayout.refreshFinish(1);

                if (messages == null || messages.size() == 0) {                       //拿不到消息列表就提示，有消息列表也没反应
                    loadingView.showTip("消息列表加载失败");
                }
                break;


            case ApiRegistry.MESSAGE_LIST_REQUEST_11:                                //请求更多消息出错
                listView.finishLoading(1);
                break;


            // Only request types other than the two list requests show a toast.
            default:
                toast(errorMsg);
                break;
        }
    }

    /**
     * 消息列表适配器
     */
    public class MessageAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            // No null guard: messages is never null because loadMessages replaces a null cache
            // result and onSuccess assigns only non-null lists.
            return messages.size();
        }

        public MessageEn getEntity(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //初始化viewHolder
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.me_message_pk_ft_item, null);
                viewHolder = new ViewHolder();
                ViewUtils.inject(viewHolder, convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final MessageEn message = getEntity(position);

            //设置相应参数
            viewHolder.timeView.setText(message.add_time_str);              //设置时间
            viewHolder.contentView.setText(message.content);               //设置消息内容

            //注册事件点击监听器
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MessageMainActivity) getActivity()).openMessage(getActivity(), message);
                }
            });

            return convertView;
        }

        public class ViewHolder {
            @ViewInject(R.id.txt_msg_time)
            TextView timeView;

            @ViewInject(com.airbnb.lottie.R.id.message)
            TextView contentView;
        }
    }
}
