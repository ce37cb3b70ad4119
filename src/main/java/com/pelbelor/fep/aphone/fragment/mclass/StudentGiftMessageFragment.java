/*
 * Shows a paged list of gift messages, lets the user accept, refuse or preview each gift, and
 * feeds download and request results back into the list. The page-zero list request fills the
 * shared entities list, load-more pages are appended to it, and the adapter draws rows straight
 * from that list. A click stores the row's entity in selectedEntity and records whether a status
 * change should follow. Any gift image or audio not yet on disk is downloaded first, and the
 * EventBus handler carries the flow on once that download task leaves the loading state. Every
 * request reports back through onSuccess or onFailure, which branch on the request type.
 */
package com.pelbelor.fep.aphone.fragment.mclass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.mclass.ClassMessageActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.mclass.StudentMessageEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * Serves as the click listener for every row control, as the refresh and load-more listener, and
 * as the callback for each request it executes.
 */
public class StudentGiftMessageFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener,
        PullableListView.OnLoadListener, RequestCallback{

    /**
     * Inflated once and kept, so the list and its state survive the view being destroyed and
     * rebuilt.
     */
    private View rootView;

    @ViewInject(R.id.pullable_list_view)
    private PullableListView listView;

    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    private GiftMessageAdapter adapter;
    /**
     * Entity of the row clicked last. The download handler and the handle response both act on it,
     * so only one row's action is tracked at a time.
     */
    private StudentMessageEntity selectedEntity;
    /**
     * Status sent with the handle request: 1 from the accept button, 2 from refuse. It is copied
     * into the entity only after the server accepts it.
     */
    private int doWithStatus;

    /**
     * Page to request next. It starts at 0, each successful list response adds one and a refresh
     * resets it, so after the first page loads a load-more asks for page 1.
     */
    private int pageIndex = 0;
    /**
     * The adapter reads this field directly. A first-page response replaces the whole list and a
     * load-more response appends to it.
     */
    private ArrayList<StudentMessageEntity> entities = new ArrayList<>();

    // whether the status change is submitted once the resource download has finished
    private boolean isAccepting = false;

    public static StudentGiftMessageFragment newInstance(){
        StudentGiftMessageFragment fragment = new StudentGiftMessageFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps download events arriving while
        // only the view is torn down and rebuilt.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates, injects the annotated views, wires listeners and starts
        // loading; later calls reuse the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mclass_message_ft, null);
            ViewUtils.inject(this, rootView);
            initComponentEvent();
            initComponentValue();
        } else {
            // The cached view may still sit in its previous container, and adding a view that
            // already has a parent throws, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void initComponentEvent() {
        refreshLayout.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
    }

    @Override
    public void initComponentValue() {
        // Retrying repeats the first-page request with the current pageIndex.
        loadingView.init(new RequestLoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载礼物动态，请稍候...");
                execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_LIST_REQUEST_152, 0, pageIndex),
                        StudentGiftMessageFragment.this);
            }
        });

        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        refreshLayout.findViewById(R.id.head_view).setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        loadingView.showLoading("正在加载礼物动态，请稍候...");

        // Requests the first page under the page-zero request type, which onSuccess handles by
        // replacing the list.
        execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_LIST_REQUEST_152, 0, pageIndex), StudentGiftMessageFragment.this);

        adapter = new GiftMessageAdapter();
        listView.setAdapter(adapter);
        // Load-more and pull-to-refresh start off; onSuccess switches them on according to what
        // the first page returns.
        listView.setCanLoadMore(false);
        refreshLayout.setRefreshEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Accepting first downloads any missing gift media. The status change is then sent by
            // the download handler when the task ends, or sent at once if nothing is missing.
            case R.id.bt_accept:
                isAccepting = true;
                doWithStatus = 1;
                selectedEntity = (StudentMessageEntity) v.getTag();

                ArrayList<ResourceFileEn> resources = collectResources(selectedEntity);
                if (resources.size() != 0){
                    downloadResources(resources);
                }else {
                    showLoadingDialog();
                    execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_HANDLE_REQUEST, selectedEntity.id,
                            doWithStatus, ""), this);
                }
                break;
            // Refusing needs no media, so the status change is sent at once.
            case R.id.bt_refuse:
                doWithStatus = 2;
                isAccepting = true;
                selectedEntity = (StudentMessageEntity) v.getTag();
                showLoadingDialog();
                execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_HANDLE_REQUEST, selectedEntity.id,
                        doWithStatus, ""), this);
                break;
            // Tapping the gift only previews it. Missing media is downloaded first and the dialog
            // is opened by the download handler; otherwise the dialog opens at once with the flag
            // false.
            case R.id.ll_gift:
                isAccepting = false;
                selectedEntity = (StudentMessageEntity) v.getTag();
                ArrayList<ResourceFileEn> resources1 = collectResources(selectedEntity);
                if (resources1.size() != 0){
                    downloadResources(resources1);
                }else {
                    MclassGetGiftDialogFt.newInstance(((StudentMessageEntity) v.getTag()).dynamic_image_id,
                            ((StudentMessageEntity) v.getTag()).dynamic_audio_id, false).showDialog(getActivity());
                }
                break;
        }
    }

    /**
     * The download is keyed by the entity id, which is how onEventMainThread finds the task again.
     */
    private void downloadResources(ArrayList<ResourceFileEn> resources) {
        showLoadingDialog();
        DownloadManager.getInstance(selectedEntity.id).startDownload(resources, getActivity());
    }

    @NonNull
    private ArrayList<ResourceFileEn> collectResources(StudentMessageEntity selectedEntity) {
        ArrayList<ResourceFileEn> result = new ArrayList<>();
        if (selectedEntity.dynamic_audio_id != 0 && !FileUtils.exists(AppConfig.getAudioPath(selectedEntity.dynamic_audio_id))){
            ResourceFileEn file = new ResourceFileEn();
            file.id = selectedEntity.dynamic_audio_id;
            file.url = selectedEntity.dynamic_audio_url;
            file.size = 0;
            file.type = 2;
            result.add(file);
        }
        if (selectedEntity.dynamic_image_id != 0 && !FileUtils.exists(AppConfig.getImagePath(selectedEntity.dynamic_image_id))){
            ResourceFileEn file = new ResourceFileEn();
            file.id = selectedEntity.dynamic_image_id;
            file.url = selectedEntity.dynamic_image_url;
            file.size = 0;
            file.type = 1;
            result.add(file);
        }
        return result;
    }

    @Override
    public void onLoad(PullableListView view) {
        execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_LIST_REQUEST, 0, pageIndex), this);
    }

    @Override
    public void onRefresh(PullToRefreshLayout refreshView) {
        // Goes back to the first page and re-enables load-more; onSuccess turns it off again if
        // that page is short.
        pageIndex = 0;
        listView.setCanLoadMore(true);
        execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_LIST_REQUEST_152, 0, pageIndex), this);
    }

    @Override
    public void onSuccess(Request rq, Response rp) {
        if (rp.isSuccess()) {
            switch (rq.getType()) {
                case ApiRegistry.GIFT_MESSAGE_LIST_REQUEST_152:
                    // Advancing the counter makes the next load-more ask for the following page.
                    pageIndex ++;
                    entities = (ArrayList<StudentMessageEntity>) rp.getData();
                    loadingView.updateEmptyState(entities, "暂无礼物消息");
                    // A page of fewer than 20 items counts as the last one: 20 items keep
                    // load-more on, while 19 items or no data turn it off.
                    if (entities == null || entities.size() < 20){
                        listView.setCanLoadMore(false);
                    }else {
                        listView.setCanLoadMore(true);
                    }
                    // Pull-to-refresh is enabled only when the first page has rows.
                    if (entities == null || entities.size() == 0){
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshEnabled(false);
                    }else {
                        refreshLayout.setRefreshEnabled(true);
                        adapter.notifyDataSetChanged();
                    }
                    refreshLayout.refreshFinish(0);
                    break;
                case ApiRegistry.GIFT_MESSAGE_LIST_REQUEST:
                    pageIndex ++;
                    ArrayList<StudentMessageEntity> loadMoreEntities = (ArrayList<StudentMessageEntity>) rp.getData();
                    if (loadMoreEntities == null || loadMoreEntities.size() < 20){
                        listView.setCanLoadMore(false);
                    }else {
                        listView.setCanLoadMore(true);
                    }
                    // A load-more response without data leaves the list as it was; only real pages
                    // are appended.
                    if (loadMoreEntities != null){
                        entities.addAll(loadMoreEntities);
                        adapter.notifyDataSetChanged();
                    }

                    listView.finishLoading(0);
                    break;
                case ApiRegistry.GIFT_MESSAGE_HANDLE_REQUEST:
                    // The row is updated locally from doWithStatus rather than reloaded, and
                    // notifyDataSetChanged redraws it in its new state.
                    selectedEntity.do_with_status = doWithStatus;
                    hideLoadingDialog();
                    adapter.notifyDataSetChanged();
                    // Only type 1 messages open the gift dialog after handling, with the flag
                    // true, unlike the preview path, which passes false.
                    if (selectedEntity.type == 1){
                        MclassGetGiftDialogFt.newInstance(selectedEntity.dynamic_image_id, selectedEntity.dynamic_audio_id, true).showDialog(
                                getActivity());
                    }
                    ((ClassMessageActivity)getActivity()).consumeMessage(2);
                    // Runs after the hosting activity, cast to ClassMessageActivity, is told a
                    // message was consumed; user info is reloaded after each successful status
                    // change.
                    UserSessionManager.refreshUserInfo();
                    break;
            }
        } else {
            toast(rp.getMessage());
            hideLoadingDialog();
            switch (rq.getType()) {
                // A failed first page turns off pull-to-refresh and shows the message in the
                // loading view, whose retry listener repeats the request.
                case ApiRegistry.GIFT_MESSAGE_LIST_REQUEST_152:
                    refreshLayout.setRefreshEnabled(false);
                    refreshLayout.refreshFinish(1);
                    loadingView.showTip(rp.getMessage());
                    break;
                case ApiRegistry.GIFT_MESSAGE_LIST_REQUEST:
                    listView.finishLoading(1);
                    break;
                case ApiRegistry.GIFT_MESSAGE_HANDLE_REQUEST:
                    hideLoadingDialog();
                    break;

            }
        }
    }

    @Override
    public void onFailure(Request rq, String error) {
        hideLoadingDialog();
        switch (rq.getType()) {
            case ApiRegistry.GIFT_MESSAGE_LIST_REQUEST_152:
                refreshLayout.setRefreshEnabled(false);
                refreshLayout.refreshFinish(1);
                loadingView.showTip(error);
                break;
            case ApiRegistry.GIFT_MESSAGE_LIST_REQUEST:
                listView.finishLoading(1);
                break;
            case ApiRegistry.GIFT_MESSAGE_HANDLE_REQUEST:
                hideLoadingDialog();
                break;

        }
        toast(error);
    }

    /**
     * The event's own content is not read. The task is looked up by selectedEntity's id, and
     * nothing happens while that task is missing or still loading.
     */
    public void onEventMainThread(LoadStateEvent event) {
        DownloadTask task = DownloadTask.find(selectedEntity.id);
        if (task != null && !task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
            // After a failed download, an accept still sends the status change without the media,
            // while a preview only closes the loading dialog.
            if (task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
                DisplayUtils.showToast(getActivity(), "下载资源失败，请检查您的网络");
                DownloadTask.remove(selectedEntity.id);
                if (isAccepting){
                    execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_HANDLE_REQUEST, selectedEntity.id,
                            doWithStatus, ""), this);
                }else {
                    hideLoadingDialog();
                }
            } else if (task.getState().equals(LoadStateEvent.LoadState.PAUSE)) {
                // A paused task is treated as cancelled: the dialog closes, the task is dropped
                // and no request is sent.
                DisplayUtils.showToast(getActivity(), "下载已取消");
                hideLoadingDialog();
                DownloadTask.remove(selectedEntity.id);
            } else if (task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
                // The finished task is removed before continuing, for an accept and for a preview
                // alike.
                DownloadTask.remove(selectedEntity.id);
                if (isAccepting){
                    execute(RequestFactory.create(ApiRegistry.GIFT_MESSAGE_HANDLE_REQUEST, selectedEntity.id,
                            doWithStatus, ""), this);
                }else {
                    hideLoadingDialog();
                    // The preview dialog opens only once the media is on disk, with the flag
                    // false.
                    MclassGetGiftDialogFt.newInstance(selectedEntity.dynamic_image_id, selectedEntity.dynamic_audio_id, false).showDialog(
                            getActivity());
                }
            }
        }
    }

    /**
     * Holds one row's views, bound by ViewUtils.inject from the annotated ids; each inflated row
     * keeps its holder as its tag.
     */
    private class GiftViewHolder {
        @ViewInject(R.id.sdv_icon)
        private SimpleDraweeView avatarView;
        @ViewInject(R.id.sdv_gift_icon)
        private SimpleDraweeView giftIconView;
        @ViewInject(R.id.tv_name)
        private TextView nameView;
        @ViewInject(R.id.tv_dynamic)
        private TextView dynamicView;
        @ViewInject(R.id.tv_gift_coin)
        private TextView coinView;
        @ViewInject(R.id.tv_time)
        private TextView timeView;
        @ViewInject(R.id.tv_state)
        private TextView stateView;
        @ViewInject(R.id.bt_accept)
        private Button acceptButton;
        @ViewInject(R.id.bt_refuse)
        private Button refuseButton;
        @ViewInject(R.id.ll_gift)
        private LinearLayout giftLayout;
    }

    private class GiftMessageAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            // A null list, which can follow a first-page response with no data, shows zero rows.
            return entities != null ? entities.size():0;
        }

        public StudentMessageEntity getEntity(int position){
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GiftViewHolder holder;
            // Rows are recycled: a row is inflated and injected only when none is passed in;
            // otherwise its holder is read back from the tag.
            if (convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mclass_gift_message_item, parent, false);
                holder = new GiftViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }else {
                holder = (GiftViewHolder) convertView.getTag();
            }

            StudentMessageEntity entity = getEntity(position);
            if (TextUtils.isEmpty(entity.avatar_url)){
                holder.avatarView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            }else {
                holder.avatarView.setImageURI(ImageLoader.toUri(entity.avatar_url));
            }
            ImageLoader.display(holder.giftIconView, ImageLoader.toUri(entity.image_url));
            // Shows gold divided by 100 with integer division, so 250 shows as 2 and 99 as 0.
            holder.coinView.setText(String.valueOf(entity.gold / 100));
            holder.nameView.setText(entity.request_user_name);
            holder.timeView.setText(entity.add_time_str);
            holder.dynamicView.setText(entity.message_content);

            // 0: not handled, 1: accepted, 2: refused, 3: expired
            switch (entity.do_with_status){
                // Unhandled: an expired message shows only the expired label. Otherwise type 1
                // gets a single receive button and other types get both reward and decline
                // buttons.
                case 0:
                    if (entity.if_expire == 1){
                        holder.acceptButton.setVisibility(View.GONE);
                        holder.refuseButton.setVisibility(View.GONE);
                        holder.stateView.setVisibility(View.VISIBLE);
                        holder.stateView.setText("已过期");
                    }else {
                        holder.acceptButton.setVisibility(View.VISIBLE);
                        holder.stateView.setVisibility(View.GONE);
                        if (entity.type == 1){
                            holder.acceptButton.setText("收入囊中");
                            holder.refuseButton.setVisibility(View.GONE);
                        }else {
                            holder.acceptButton.setText("赏 TA");
                            holder.refuseButton.setVisibility(View.VISIBLE);
                            holder.refuseButton.setText("不 赏");
                            if (entity.do_with_status != 0){
                                holder.refuseButton.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                // Accepted: both buttons are hidden, and the label wording depends on whether the
                // message is type 1.
                case 1:
                    holder.stateView.setVisibility(View.VISIBLE);
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.refuseButton.setVisibility(View.GONE);
                    if (entity.type == 1){
                        holder.stateView.setText("已接收");
                    }else {
                        holder.stateView.setText("已赏赐");
                    }
                    break;
                case 2:
                    holder.stateView.setVisibility(View.VISIBLE);
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.refuseButton.setVisibility(View.GONE);
                    holder.stateView.setText("已拒绝");
                    break;
                // Status 3 shows the expired label only when if_expire is 1; otherwise the row
                // shows neither state nor buttons.
                case 3:
                    if (entity.if_expire == 1){
                        holder.stateView.setVisibility(View.VISIBLE);
                        holder.stateView.setText("已过期");
                    }else {
                        holder.stateView.setVisibility(View.GONE);
                    }
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.refuseButton.setVisibility(View.GONE);
                    break;
            }
            // Every bind re-tags the buttons and gift area with this row's entity, because a
            // recycled row would otherwise pass an earlier row's entity to onClick.
            holder.acceptButton.setTag(entity);
            holder.acceptButton.setOnClickListener(StudentGiftMessageFragment.this);
            holder.giftLayout.setTag(entity);
            holder.giftLayout.setOnClickListener(StudentGiftMessageFragment.this);
            holder.refuseButton.setTag(entity);
            holder.refuseButton.setOnClickListener(StudentGiftMessageFragment.this);
            return convertView;
        }
    }
}
