/*
 * Shows the system-message list: it fills the list from the MessageDao cache first, then requests
 * the newest page, and appends older pages as the user scrolls to the bottom. Refresh and
 * load-more requests both come back through onSuccess and onFailure, which tell them apart by
 * request type. Rows whose remark holds audio JSON get a voice bar; clicking it drives the shared
 * MediaPlayerController, and playerListener starts or stops the clicked row's icon animation. Read
 * state changes in two ways: a row click marks one message read, and a MessageReadEvent marks
 * every message of one type read. Both are written back through the DAO.
 */
package com.pelbelor.fep.aphone.fragment.me;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.me.MessageMainActivity;
import com.pelbelor.fep.aphone.dao.MessageDao;
import com.pelbelor.fep.aphone.event.MessageReadEvent;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.me.AudioRemarkEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

public class MessageSysFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener,
        PullableListView.OnLoadListener, RequestCallback {

    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;

    @ViewInject(R.id.pullable_list_view)
    private PullableListView pullableListView;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    private View rootView;

    /**
     * Backs the adapter, which reads this field on every call, so a reassignment shows after the
     * next notifyDataSetChanged. A refresh replaces it and a load-more appends to it.
     */
    private List<MessageEn> messages = new ArrayList<MessageEn>();

    private MessageAdapter adapter;

    private MessageDao messageManager;
    /**
     * Shared player; playback callbacks reach this fragment through playerListener, which is set
     * again before each new stream.
     */
    private MediaPlayerController audioPlayer;
    /**
     * Animation drawable of the voice icon in the row clicked last; playerListener starts and
     * stops it as playback changes.
     */
    private AnimationDrawable audioAnimation;
    /**
     * Message whose audio was clicked last, compared by id to decide between toggling and starting
     * a new stream.
     */
    private MessageEn playingMessage;

    public static MessageSysFragment newInstance() {
        return new MessageSysFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onEventMainThread to receive MessageReadEvent; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        refreshLayout.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so injection and list setup run only
        // once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.me_message_sys_ft, null);
            ViewUtils.inject(this, rootView);
            initComponentEvent();
            initComponentValue();

        } else {
            // A view can have only one parent, so the kept view must be detached from its old
            // container before it is returned again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * 初始化事件
     */
    @Override
    public void initComponentEvent() {
        refreshLayout.setOnRefreshListener(this);
        pullableListView.setOnLoadListener(this);
    }

    @Override
    public void initComponentValue() {
        messageManager = MessageDao.getInstance();

        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                refreshLayout.setRefreshEnabled(false);
                loadingView.showLoading("消息获取中，请稍候...");
                // Sends the same first-page request as a refresh, with Integer.MAX_VALUE as the
                // cursor where load-more passes the last item's add_time.
                execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, 1), MessageSysFragment.this);
            }
        });

        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        pullableListView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        refreshLayout.findViewById(R.id.head_view).setBackgroundColor(
                getResources().getColor(R.color.question_gray_bg));

        adapter = new MessageAdapter();
        pullableListView.setAdapter(adapter);

        loadCachedMessages();
        audioPlayer = MediaPlayerController.getInstance();
        audioPlayer.setListener(playerListener);
    }

    /**
     * 加载缓存消息，并请求最新消息
     */
    private void loadCachedMessages() {
        messages = messageManager.getCachedMessages();
        if (messages != null && messages.size() > 0) {
            adapter.notifyDataSetChanged();
        } else {
            // 无缓存时显示加载中
            refreshLayout.setRefreshEnabled(false);
            loadingView.showLoading("消息获取中，请稍候...");
            messages = new ArrayList<MessageEn>();
        }
        execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, 1), MessageSysFragment.this);
    }

    @Override
    public void onLoad(PullableListView listView) {
        // With no items there is no add_time cursor, so a first-page request is sent instead.
        // Otherwise the last, oldest-loaded item's add_time becomes the cursor for the next page.
        if (messages == null || messages.size() == 0) {
            execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, 1), this);
        } else {
            execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST_11, messages.get(messages.size() - 1).add_time, 1), this);
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        execute(RequestFactory.create(ApiRegistry.MESSAGE_LIST_REQUEST, Integer.MAX_VALUE, 1), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_audio://处理音频资源
                //停止其他播放
                stopAudio();
                LinearLayout audioLayout = (LinearLayout) v;
                ImageView audoiIcon = (ImageView) audioLayout.getChildAt(0);
                audioAnimation = (AnimationDrawable) audoiIcon.getDrawable();
                MessageEn message = (MessageEn) audoiIcon.getTag();
                // Clicking the same message again pauses or resumes it; a different message starts
                // a fresh stream.
                if (playingMessage != null && message.id == playingMessage.id) {
                    toggleAudio(message.getAudioRemarkEntity().audio_url);
                } else {
                    playAudio(message.getAudioRemarkEntity().audio_url);
                }
                playingMessage = message;
                break;

        }
    }

    /**
     * 暂停或继续当前播放
     */
    private void toggleAudio(String audioUrl) {
        if (audioPlayer.isActive()) {
            audioPlayer.pause();
        } else if (audioPlayer.getState() == PlaybackController.PlaybackState.MEDIA_PAUSED) {
            audioPlayer.resume();
        } else {
            playAudio(audioUrl);
        }
    }

    /**
     * 处理新语音播放
     */
    private void playAudio(String audioUrl) {
        // Stopping first ends any earlier stream. An empty URL leaves the player stopped and the
        // icon still.
        audioPlayer.stop();
        if (!TextUtils.isEmpty(audioUrl)) {
            audioPlayer.setListener(playerListener);
            audioPlayer.playStream(audioUrl, null, 0);
        }
    }

    private void stopAudio() {
        if (audioAnimation != null && audioAnimation.isRunning()) {
            audioAnimation.stop();
            // Leaves the drawable on frame index 2, the same frame getView shows on rows that are
            // not playing.
            audioAnimation.selectDrawable(2);
        }
    }

    private PlaybackController.PlaybackListener playerListener = new PlaybackController.PlaybackListener() {
        @Override
        public void onStop() {
            stopAudio();
        }

        @Override
        public void onStart() {
            // Animates only the icon saved by the last click; onStop, onPause and onComplete all
            // freeze it again.
            if (audioAnimation != null) {
                audioAnimation.start();
            }
        }

        @Override
        public void onPause() {
            stopAudio();
        }

        @Override
        public void onComplete() {
            stopAudio();
        }
    };

    /**
     * 消息adapter
     */
    public class MessageAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        public MessageEn getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.me_message_sys_ft_item,
                        null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final MessageEn msg = getMessage(position);

            // An is_read of 0 means unread and shows the red dot; any other value hides it.
            if (msg.is_read == 0) {
                holder.redDot.setVisibility(View.VISIBLE);
            } else {
                holder.redDot.setVisibility(View.GONE);
            }

            holder.titleView.setText(msg.title);
            holder.timeView.setText(msg.add_time_str);
            holder.contentView.setText(msg.content);

            if (!CommonUtils.isBlank(msg.image_url)) {
                holder.imageView.setVisibility(View.VISIBLE);
                ImageLoader.display(holder.imageView, ImageLoader.toUri(msg.image_url));
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
            // Content shows in full when the message has a redirect URL or needGoPage() is true;
            // otherwise it is cut to two lines.
            if (!CommonUtils.isBlank(msg.redirect_url)) {
                holder.contentView.setMaxLines(Integer.MAX_VALUE);
            } else {
                holder.contentView.setMaxLines(msg.needGoPage() ? Integer.MAX_VALUE : 2);
            }

            AudioRemarkEntity audioRemark;
            // Only type 11 messages whose remark parses as AudioRemarkEntity JSON get the voice
            // bar. The parsed entity is cached on the message, so later binds skip the second
            // parse.
            if (msg.type == 11 && !TextUtils.isEmpty(msg.remark) && isAudioRemark(msg.remark)) {
                audioRemark = msg.getAudioRemarkEntity();
                if (audioRemark == null) {
                    audioRemark = JsonHp.getGson().fromJson(msg.remark, AudioRemarkEntity.class);
                    msg.setAudioRemarkEntity(audioRemark);
                }
                holder.audioLayout.setVisibility(View.VISIBLE);
                if (audioRemark.audio_duration > 0) {
                    // Duration gets a trailing ” mark, so 12 is shown as "12”"; zero or a negative
                    // value shows nothing.
                    holder.audioTimeView.setText(audioRemark.audio_duration + "”");
                } else {
                    holder.audioTimeView.setText("");
                }
                AnimationDrawable noteAudioAnim = (AnimationDrawable) holder.audioIcon.getDrawable();
                // Recycled row views keep the drawable they last showed, so every row except the
                // playing message is reset to its still frame.
                if (playingMessage == null || playingMessage.id != msg.id) {
                    noteAudioAnim.stop();
                    noteAudioAnim.selectDrawable(2);
                }
                // onClick reads this tag to find which message's audio to play.
                holder.audioIcon.setTag(msg);//用以标记播放
                holder.audioLayout.setOnClickListener(MessageSysFragment.this);
            } else {
                holder.audioLayout.setVisibility(View.GONE);
            }

            //设置提示语
            if (!CommonUtils.isBlank(msg.tip_title)) {
                holder.tipTitleView.setText(msg.tip_title);
            } else {
                holder.tipTitleView.setText("");
            }
            final ViewHolder finalHolder = holder;
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The DAO is updated and the dot hidden at once, without a full list redraw.
                    // The host activity must be a MessageMainActivity or the cast throws.
                    if (msg.is_read == 0) {
                        // 更新红点状态
                        messageManager.markAsRead(msg);
                        finalHolder.redDot.setVisibility(View.GONE);
                    }
                    ((MessageMainActivity) getActivity()).openMessage(getActivity(), msg);
                }
            });

            return convertView;
        }

        @SuppressWarnings("all")
        public class ViewHolder {

            @ViewInject(R.id.txt_msg_title)
            TextView titleView;

            @ViewInject(R.id.txt_msg_time)
            TextView timeView;
            @ViewInject(R.id.tv_tip_title)
            TextView tipTitleView;
            @ViewInject(R.id.red_dot)
            ImageView redDot;

            @ViewInject(R.id.iv_image)
            SimpleDraweeView imageView;

            @ViewInject(com.airbnb.lottie.R.id.message)
            TextView contentView;

            @ViewInject(R.id.linear)
            View linearLayout;

            @ViewInject(R.id.ll_audio)
            LinearLayout audioLayout;//音频

            @ViewInject(R.id.iv_audio)
            ImageView audioIcon;

            @ViewInject(R.id.tv_audio_time)
            TextView audioTimeView;//时长

        }
    }

    /**
     * 更新消息列表已读状态
     */
    public void onEventMainThread(MessageReadEvent event) {
        switch (event.type) {
            case Read_All_Type_Msg:
                if (messages != null) {
                    for (MessageEn message : messages) {
                        if (message.type == event.messageId) {
                            message.is_read = 1;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    try {
                        MessageDao.getInstance().saveOrUpdateAll(messages);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        final int type = request.getType();
        // A response that is not successful is sent to onFailure with the server message, so both
        // failure paths share one cleanup.
        if (response.isSuccess()) {
            switch (type) {
                case 10:
                case 11:
                    ArrayList<MessageEn> list = (ArrayList<MessageEn>) response.getData();
                    if (type == 10) {// 刷新
                        // A null list keeps the current messages and cache; a non-null list, even
                        // an empty one, replaces both.
                        if (list != null) {
                            messageManager.saveMessages(list);
                            messages = list;
                        }

                        // A refresh turns load-more back on, since an earlier empty page may have
                        // turned it off, and restores pull-to-refresh after the first-load lock.
                        pullableListView.setCanLoadMore(true);
                        refreshLayout.refreshFinish(0);
                        refreshLayout.setRefreshEnabled(true);
                        loadingView.updateEmptyState(messages, "暂无消息");
                        adapter.notifyDataSetChanged();
                    } else {//加载更多
                        // An empty or null page means no older messages remain, so load-more is
                        // turned off until the next refresh.
                        if (list != null && list.size() != 0) {
                            messages.addAll(list);
                            adapter.notifyDataSetChanged();
                        } else {
                            pullableListView.setCanLoadMore(false);
                        }
                        pullableListView.finishLoading(0);
                    }
                    break;

            }
        } else {
            onFailure(request, response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String failedMsg) {
        // Any loading view or dialog is cleared first, so the screen never stays stuck on the
        // spinner after an error.
        hideLoadingDialog();
        loadingView.hideAll();
        switch (request.getType()) {
            case ApiRegistry.MESSAGE_LIST_REQUEST:
                refreshLayout.setRefreshEnabled(true);
                refreshLayout.refreshFinish(1);
                // The failure tip shows only when nothing is listed, so cached or loaded messages
                // stay on screen after a failed refresh.
                if (messages == null || messages.size() == 0) {

                    loadingView.showTip("消息列表加载失败");

                }
                break;
            case ApiRegistry.MESSAGE_LIST_REQUEST_11:
                // Load-more failures end with status 1, while the success path passes 0.
                pullableListView.finishLoading(1);
                break;
            default:
                toast(failedMsg);
        }
    }

    /**
     * 判断是否为音频资源文件
     */
    private boolean isAudioRemark(String json) {
        try {
            JsonHp.getGson().fromJson(json, AudioRemarkEntity.class);
            return true;
        } catch (JsonSyntaxException e) {
            return false;

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the shared player when the view is torn down, even though rootView itself is
        // kept for reuse.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        refreshLayout.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback pauses when the fragment is no longer visible, and onPause in playerListener
        // then freezes the icon.
        if (audioPlayer != null && audioPlayer.isActive()) {
            audioPlayer.pause();
        }
    }
}
