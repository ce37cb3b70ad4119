/*
 * Searches study-tool materials as the user types and lists the matches; tapping a match plays its
 * audio while the row's sound icon animates. afterTextChanged posts a delayed message to
 * searchHandler and removes any message still pending, so only the latest text is sent. onSuccess
 * fills the adapter and switches the loading view between results and the empty message. Playback
 * uses the shared MediaPlayerController, and playListener animates the icon of the last tapped
 * row.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.BaseRecyclerAdapter;
import com.pelbelor.fep.aphone.adapter.SearchWordAdapter;
import com.pelbelor.fep.aphone.entity.SearchWordEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * Description :  [ 学习工具搜索页面]
 */
public class StudyToolsSearchActivity extends BaseActivity implements TextWatcher, BaseRecyclerAdapter.OnItemClickListener<RecyclerView.ViewHolder>, RequestCallback {

    /**
     * The what value of the delayed search message.
     */
    private static final int MSG_SEARCH = 100;
    /**
     * Extra key for a picked word; StudyToolsActivity.onActivityResult reads the same string.
     */
    public static final String KEY_ENTITY = "key_entity";
    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.et_search)
    EditText searchEdit;
    @ViewInject(R.id.tv_cancel)
    TextView cancelView;
    @ViewInject(R.id.recyclerView)
    RecyclerView recyclerView;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;

    private SearchWordAdapter adapter;
    private LinearLayoutManager layoutManager;
    private InputMethodManager inputMethodManager;

    private MediaPlayerController audioPlayer;
    private AnimationDrawable playingDrawable;
    private Animation scaleAnimation;

    /**
     * Request code 100 is separate from MSG_SEARCH, which is only a handler message code. Both
     * start methods slide the screen in, and finish plays the reverse slide.
     */
    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, StudyToolsSearchActivity.class);
        activity.startActivityForResult(intent, 100);
        activity.overridePendingTransition(R.anim.move_left_in, R.anim.move_left_out);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, StudyToolsSearchActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.move_left_in, R.anim.move_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_tools_search);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        backView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Returning true for the keyboard's search action marks it as handled; the search itself
        // is triggered by text changes, not by this key.
        searchEdit.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
        searchEdit.addTextChangedListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                //点击重试
            }
        });
        loadingView.setBackgroundColor(ContextCompat.getColor(this, R.color.question_gray_bg));

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SearchWordAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        // Starts the adapter with an empty list, so it has items to work with before any search
        // result arrives.
        List<SearchWordEntity> emptyDatas = new ArrayList<>();
        adapter.setItems(emptyDatas);

        audioPlayer = MediaPlayerController.getInstance();
        audioPlayer.setListener(playListener);

        scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_cancel:
                // 取消
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                searchEdit.setText("");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the closing slide replaces the default exit transition,
        // whichever path calls finish.
        overridePendingTransition(R.anim.move_right_in, R.anim.move_right_out);
    }

    /**
     * Current audio is always stopped first; a null uri therefore only stops playback.
     */
    public void playAudio(String uri) {
        audioPlayer.stop();
        if (uri != null) {
            audioPlayer.setListener(playListener);
            audioPlayer.playStream(uri, null, 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Created without a looper argument, so it runs on the thread that built the activity; the
     * request shows a loading dialog that can be stopped.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SEARCH) {
                String key = (String) msg.obj;
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.STUDY_TOOL_MATERIAL_REQUEST, key), StudyToolsSearchActivity.this);
            }
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
        // Debounce: typing c, ca, cat with less than 800 ms between keys sends only "cat", 800 ms
        // after the last key. Empty text cancels the pending search and calls appendItems(null,
        // true) instead of sending a request.
        searchHandler.removeMessages(MSG_SEARCH);
        if (!TextUtils.isEmpty(s)) {
            Message msg = Message.obtain();
            msg.obj = s.toString();
            msg.what = MSG_SEARCH;
            searchHandler.sendMessageDelayed(msg, 800);
        } else {
            adapter.appendItems(null, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued search so no request is sent after the screen is gone.
        searchHandler.removeCallbacksAndMessages(null);
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.setListener(null);
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.STUDY_TOOL_MATERIAL_REQUEST: {
                    List<SearchWordEntity> dataList = (List<SearchWordEntity>) response.getData();
                    // A null or empty list shows the empty message. Otherwise the items are
                    // replaced (true, as in the empty-text path) and the loading view is updated
                    // with the list.
                    if (dataList == null || dataList.size() == 0) {
                        showEmptyState();
                    } else {
                        adapter.appendItems(dataList, true);
                        showResults(dataList);
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            showEmptyState();
        }
        // The loading dialog is hidden after every outcome, including a failed response here and
        // in onFailure.
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        showEmptyState();
        hideLoadingDialog();
    }

    private void showEmptyState() {
        loadingView.updateEmptyState(null, "抱歉，没有找到");
    }

    /**
     * Both helpers share the same message; showEmptyState passes null while this one passes the
     * real list to updateEmptyState.
     */
    private void showResults(List<SearchWordEntity> dataList) {
        loadingView.updateEmptyState(dataList, "抱歉，没有找到");
    }

    /**
     * Unlike StudyToolsActivity, the drawable reference is kept, and the icon is reset only when
     * it is running.
     */
    private void stopPlaying() {
        if (playingDrawable != null && playingDrawable.isRunning()) {
            playingDrawable.stop();
            playingDrawable.selectDrawable(0);
        }
    }

    @Override
    public void onItemClick(int position, RecyclerView.ViewHolder holder) {
        // The previous row's icon is reset before the new row's drawable is taken; the row then
        // plays the scale animation and audio starts, and playListener.onStart begins the icon
        // animation.
        stopPlaying();
        SearchWordAdapter.SearchWordViewHolder searchHolder = (SearchWordAdapter.SearchWordViewHolder) holder;
        searchHolder.itemView.startAnimation(scaleAnimation);
        playingDrawable = (AnimationDrawable) searchHolder.soundIcon.getDrawable();
        SearchWordEntity item = adapter.getItem(position);
        playAudio(item.audio_url);
    }

    /**
     * Stop, pause and complete all reset the icon to its first frame; only start animates it.
     */
    private PlaybackController.PlaybackListener playListener = new PlaybackController.PlaybackListener() {

        @Override
        public void onStop() {
            stopPlaying();
        }

        @Override
        public void onStart() {
            if (playingDrawable != null) {
                playingDrawable.start();
            }
        }

        @Override
        public void onPause() {
            stopPlaying();
        }

        @Override
        public void onComplete() {
            stopPlaying();
        }
    };
}
