/*
 * Shows spoken-audio recordings for a user id, each with a circular progress button that plays the
 * recording's audio segments one after another. The first page of records comes in the launching
 * intent, and later pages are fetched by load-more requests and appended in onSuccess. Playback
 * uses a controller got from MediaPlayerController.getInstance(). playSegments chains one stream
 * per segment through completion callbacks, and a PlaybackListener switches the current
 * ProgressArc's icon and style while a polling thread redraws its progress. The fields currentArc,
 * playingEntity, segmentBase, totalDuration and resumeIndex are playback state read and written by
 * the listener, the click handler and the adapter's bindView.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class StudentRecordActivity extends ForegroundStatActivity implements PullToRefreshLayout.OnRefreshListener, PullableListView.OnLoadListener, RequestCallback {

    /**
     * Intent extra keys written by startWithRecords and read back in initComponentValue.
     */
    private static final String EXTRA_RECORD_LIST = "record_list";
    private static final String EXTRA_UID = "uid";
    @ViewInject(R.id.ib_back)
    private TextView backButton;

    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;

    @ViewInject(R.id.pullable_list_view)
    private PullableListView listView;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    /**
     * Set in initPlayer; onStop stops it and onDestroy releases it.
     */
    private MediaPlayerController player;
    private PlaybackController.PlaybackListener playerListener;
    /**
     * Progress button of the row being played. It is set by playSegments, taken over by bindView
     * when a recycled row shows playingEntity, and cleared by the listener's onStop.
     */
    private ProgressArc currentArc;
    /**
     * Record whose audio is loaded, or null when nothing is; onClick compares the tapped record
     * with it to choose between pause/resume and a fresh play.
     */
    private StudentRecordEntity playingEntity;
    /**
     * Sum of the spans of all segments before the current one; added to the player position so
     * progress covers the whole recording, not just one segment.
     */
    private int segmentBase = 0;
    /**
     * Sum of every span of the playing record; the denominator of the progress fraction.
     */
    private int totalDuration = 0;
    private Thread playThread;
    private RecordAdapter adapter;
    /**
     * Index of the segment to play next when a segment ended while paused or while the activity
     * was stopped; pauseOrResume restarts from it.
     */
    private int resumeIndex = 0;
    /**
     * True between onStop and onStart; segment completion callbacks check it so playback does not
     * move on to the next segment while the screen is hidden.
     */
    private boolean stopped = false;
    private long uid;
    private ArrayList<StudentRecordEntity> records = new ArrayList<>();
    private int playIcon = R.drawable.mclass_gray_play;
    private int pauseIcon = R.drawable.mclass_gray_pause;
    /**
     * Page number sent by the next load-more request; starts at 1 and grows only on a successful
     * list response.
     */
    private int pageIndex = 1;

    public static void start(Context context) {
        context.startActivity(new Intent(context, StudentRecordActivity.class));
    }

    /**
     * Records travel as a serializable extra, so the entity list must be serializable for the
     * intent to carry it.
     */
    public static void startWithRecords (Context context, ArrayList<StudentRecordEntity> records, long uid) {
        Intent intent = new Intent(context, StudentRecordActivity.class);
        intent.putExtra(EXTRA_RECORD_LIST, records);
        intent.putExtra(EXTRA_UID, uid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mclass_student_record_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
        listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
    }

    @Override
    public void initComponentValue() {
        uid = getIntent().getLongExtra(EXTRA_UID, 0);
        // A launch through start() has no extra, so the null case falls back to an empty list.
        records = (ArrayList<StudentRecordEntity>) getIntent().getSerializableExtra(EXTRA_RECORD_LIST);
        if (records == null) records = new ArrayList<>();
        initPlayer();
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        // Pull-to-refresh is turned off; only load-more at the list bottom fetches data.
        refreshLayout.setRefreshEnabled(false);
        // Fewer than 20 initial records are treated as the complete list, the same threshold
        // onSuccess uses for later pages.
        if (records.size() < 20) {
            listView.setCanLoadMore(false);
        }
    }

    private void initPlayer() {
        playerListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onStop() {
                if (currentArc != null) {
                    currentArc.setStyle(-1);
                    currentArc.setProgress(0, false);
                    currentArc.setForegroundResource(playIcon);
                    currentArc = null;
                }
                playingEntity = null;
            }

            @Override
            public void onStart() {
                // Only shows the pause icon if the arc is still bound to the playing record,
                // because a recycled row may now show another record.
                if (currentArc != null && currentArc.getTag().equals(playingEntity)) {
                    currentArc.setForegroundResource(pauseIcon);
                    currentArc.setStyle(0);
                }
                // A new polling thread is started on each start. It ends when the player is no
                // longer active or when onComplete interrupts it during sleep.
                playThread = new Thread() {
                    @Override
                    public void run() {
                        // 播放期间每50毫秒刷新一次进度
                        while (player.isActive()) {
                            if (currentArc != null) {
                                // Example: spans [3000, 2000, 4000] give totalDuration 9000; in
                                // segment 2 segmentBase is 5000, so a position of 1000 draws
                                // (5000+1000)/9000, about 0.67.
                                currentArc.setProgress((segmentBase + player.getCurrentPosition()) * 1f / totalDuration, false);
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                };
                playThread.start();
            }

            @Override
            public void onPause() {
                // Only the icon changes; style and progress stay so the partial progress remains
                // visible while paused.
                if (currentArc != null) {
                    currentArc.setForegroundResource(playIcon);
                }
            }

            @Override
            public void onComplete() {
                // Interrupting makes Thread.sleep throw, and the catch breaks the polling loop.
                if (playThread != null) {
                    playThread.interrupt();
                }
            }
        };
        player = MediaPlayerController.getInstance();
    }

    @Override
    public void onLoad(PullableListView view) {
        // Requests page pageIndex for uid; the result is appended in onSuccess.
        execute(RequestFactory.create(
                ApiRegistry.SPOKEN_RECORD_LIST_REQUEST, uid, pageIndex
        ), this);
    }

    @Override
    public void onRefresh(PullToRefreshLayout layout) {
        // Ends the refresh at once; refreshing is disabled in initComponentValue anyway.
        refreshLayout.refreshFinish(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            // The tag is the record set by bindView. Tapping the playing record toggles pause;
            // tapping any other record stops the current one and starts the new one.
            case R.id.ib_record_icon:
                StudentRecordEntity entity = (StudentRecordEntity) v.getTag();
                if (playingEntity != null && playingEntity.equals(entity)) {
                    pauseOrResume((ProgressArc) v);
                } else {
                    playRecord((ProgressArc) v);
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set before stopping so a completion callback fired by the stop stores resumeIndex
        // instead of chaining to the next segment.
        stopped = true;
        player.stop();
        playingEntity = null;
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /**
     * Stops any current playback first. Records lacking an audio_url list or span list are
     * ignored; otherwise totalDuration is summed and segment 0 starts.
     */
    private void playRecord(ProgressArc v) {
        stopPlayback();
        StudentRecordEntity playEntity = (StudentRecordEntity) v.getTag();
        if (playEntity != null && playEntity.audio_url != null && playEntity.audio_span_times != null) {
            playingEntity = playEntity;
            totalDuration = 0;
            final List<Integer> spans = playEntity.audio_span_times;
            for (int i = 0; i < spans.size(); i++) {
                totalDuration += spans.get(i);
            }
            playSegments(v, playEntity.audio_url, spans, 0);
        }
    }

    public void stopPlayback() {
        player.stop();
    }

    /**
     * An active player is paused. Otherwise a player in MEDIA_FINISHED state restarts the chain at
     * resumeIndex, and any other state resumes inside the current segment.
     */
    private void pauseOrResume(ProgressArc v) {
        if (player.isActive()) {
            player.pause();
        } else {
            final StudentRecordEntity entity = (StudentRecordEntity) v.getTag();
            if (player.getState().equals(PlaybackController.PlaybackState.MEDIA_FINISHED)) {
                playSegments(currentArc, entity.audio_url, entity.audio_span_times, resumeIndex);
            } else {
                player.resume();
            }
        }
    }

    /**
     * Plays segment index, passing its span to playStream. For every segment but the last, the
     * completion callback chains to index+1. For the last one, it resets the arc. urls and spans
     * are indexed together, so both must hold at least index+1 items.
     */
    private void playSegments(ProgressArc v, final List<String> urls, final List<Integer> spans, final int index) {
        player.setListener(playerListener);
        currentArc = v;
        if (currentArc.getTag().equals(playingEntity)) {
            currentArc.setForegroundResource(pauseIcon);
        }
        // Recomputed on every call. For example, index 2 with spans [3000, 2000, 4000] gives
        // 3000+2000 = 5000.
        segmentBase = 0;
        if (index > 0) {
            for (int i = 0; i < index; i++) {
                segmentBase += spans.get(i);
            }
        }
        // True for every segment except the last.
        if (index < urls.size() -1) {
            player.playStream(urls.get(index), new PlaybackController.PlayCompleteListener() {
                @Override
                public void onComplete() {
                    // Paused or stopped: keep the next index rather than playing it, so
                    // pauseOrResume can continue from there.
                    if (player.getState().equals(PlaybackController.PlaybackState.MEDIA_PAUSED) || stopped) {
                        resumeIndex = index + 1;
                    } else {

                        // Passes currentArc rather than v, so a row rebound by the adapter during
                        // playback keeps getting the icon updates.
                        playSegments(currentArc, urls, spans, index+1);
                    }
                }
            }, spans.get(index));
        } else {
            player.playStream(urls.get(index), new PlaybackController.PlayCompleteListener() {
                @Override
                public void onComplete() {
                    // After the last segment, the arc goes back to idle and playingEntity is
                    // cleared, so the next tap plays from the start.
                    if (currentArc != null) {
                        currentArc.setStyle(-1);
                        currentArc.setForegroundResource(playIcon);
                        currentArc.setProgress(0, false);
                    }
                    playingEntity = null;
                }
            }, spans.get(index));
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SPOKEN_RECORD_LIST_REQUEST:
                    // Advances only on success, so a failed page is requested again by the next
                    // load-more.
                    pageIndex++;
                    ArrayList<StudentRecordEntity> recordList = (ArrayList<StudentRecordEntity>) response.getData();
                    if (recordList != null) {
                        records.addAll(recordList);
                        adapter.notifyDataSetChanged();
                    }
                    // A page of 20 or more leaves load-more enabled; a null or shorter page ends
                    // paging.
                    listView.setCanLoadMore(recordList != null && recordList.size() >= 20);
                    listView.finishLoading(0);
                    break;
            }
        } else {
            toast(response.getMessage());
            // Load-more is closed with code 1 here against 0 on success.
            listView.finishLoading(1);
        }
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        toast(errorMsg);
        listView.finishLoading(1);
        hideLoadingDialog();
    }

    /**
     * Reads records directly, so positions index straight into that list.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        public StudentRecordEntity getEntity(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(StudentRecordActivity.this)
                        .inflate(R.layout.mclass_student_record_item, parent, false);
                holder = new RecordViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (RecordViewHolder) convertView.getTag();
            }
            StudentRecordEntity entity = records.get(position);
            bindView(holder, entity);
            return convertView;
        }

        /**
         * Sets text, styles the arc and wires the click; the arc's tag carries the record to
         * onClick.
         */
        private void bindView(RecordViewHolder holder, StudentRecordEntity entity) {
            holder.titleView.setText(entity.name);
            holder.remarkView.setText((entity.grade_name + entity.volumn + " " + entity.unit_name).trim());
            // Integer division: a total_score of 8750 is shown as 87.
            holder.scoreView.setText(String.valueOf((entity.total_score / 100)) + "分");
            holder.timeView.setText(entity.add_time_str);
            holder.iconView.setForegroundResource(playIcon);
            holder.iconView.setIntervalDP(0);
            holder.iconView.setLineWidthDP(2);
            holder.iconView.setOnClickListener(StudentRecordActivity.this);
            holder.iconView.setTag(entity);
            // The row showing the playing record becomes currentArc, so the listener and polling
            // thread draw on the visible view. Other rows are reset to idle because recycled views
            // may carry an old playing style.
            if (entity.equals(playingEntity)) {
                currentArc = holder.iconView;
                holder.iconView.setStyle(0);
                currentArc.setProgress((segmentBase + player.getCurrentPosition()) * 1f / totalDuration, false);
                if (player.isActive()) {
                    holder.iconView.setForegroundResource(pauseIcon);
                }
            } else {
                holder.iconView.setStyle(-1);
                holder.iconView.setForegroundResource(playIcon);
            }
        }
    }

    /**
     * Fields filled from the item layout by ViewUtils.inject in getView.
     */
    private class RecordViewHolder {
        @ViewInject(R.id.tv_title)
        private TextView titleView;

        @ViewInject(R.id.tv_remark)
        private TextView remarkView;

        @ViewInject(R.id.tv_score)
        private TextView scoreView;

        @ViewInject(R.id.tv_time)
        private TextView timeView;

        @ViewInject(R.id.ib_record_icon)
        private ProgressArc iconView;
    }
}
