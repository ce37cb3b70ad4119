/*
 * Shows one user's spoken PK records as a paged, pull-to-refresh list under a header with win,
 * loss and draw counts, plays each record's audio segments in sequence with a progress arc, and
 * starts a PK lesson from a course id fetched from the server. onAttach stores the context,
 * onCreateView injects views and then binds listeners before sending the first page request, and
 * onSuccess merges each page into records for RecordAdapter. Playback state is shared through
 * currentArc, playingRecord, segmentBaseTime, totalDuration and resumeSegment. The playback
 * listener, the polling progress thread, the segment chain in playSegments and bindView all read
 * or change these fields.
 */
package com.pelbelor.fep.aphone.fragment.me;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.mclass.PkCourseIdEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.util.LessonLauncher;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlayCompleteListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackState;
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

public class StudentPkRecordFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener, PullableListView.OnLoadListener, RequestCallback {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_USER_ID = "UID";
    private static final String ARG_ENTITY = "key_entity";

    @ViewInject(R.id.tv_record)
    TextView recordSummaryView;
    @ViewInject(R.id.tv_record_more)
    TextView recordMoreView;
    @ViewInject(R.id.ll_record_tip)
    LinearLayout recordTipLayout;
    @ViewInject(R.id.ib_pk)
    ImageButton pkButton;
    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;
    @ViewInject(R.id.pullable_list_view)
    private PullableListView listView;

    private Context context;
    /**
     * Set once initComponentEvent has run, so onInvisible does not touch the player before the
     * view exists.
     */
    private boolean eventsBound;
    private boolean valuesBound;
    private long userId;
    private MediaPlayerController audioPlayer;
    private PlaybackListener playbackListener;
    private RecordAdapter adapter;
    /**
     * Arc of the row now playing; the listener, the progress thread and bindView draw on it, and
     * completion sets it to null.
     */
    private ProgressArc currentArc;
    private StudentInfoEntity studentInfo;
    private Thread progressThread;
    /**
     * True between onStop and onResume; a finishing segment checks it so the chain does not go on
     * to the next segment in the background.
     */
    private boolean stopped = false;
    private StudentRecordEntity playingRecord;
    /**
     * Sum of the spans before the current segment; (segmentBaseTime + position) / totalDuration
     * gives overall progress, e.g. spans 3000, 2000, 5000 at segment 1, position 1000 give (3000 +
     * 1000) / 10000 = 0.4.
     */
    private int segmentBaseTime = 0;
    private int totalDuration = 0;
    /**
     * Index of the next segment to play after the chain halted while paused or stopped;
     * togglePlayback restarts from here.
     */
    private int resumeSegment = 0;
    private int playIconRes = R.drawable.mclass_gray_play;
    private int pauseIconRes = R.drawable.mclass_gray_pause;
    /**
     * Next page to request: reset to 0 by refresh and raised by one after each successful list
     * response.
     */
    private int pageIndex = 0;
    public LessonLauncher pkLessonLauncher;
    private ArrayList<StudentRecordEntity> records = new ArrayList<>();
    private String ownerLabel = "我";
    private View headView;

    /**
     * Packs the user id and student info into the arguments so they survive re-creation of the
     * fragment.
     */
    public static StudentPkRecordFragment newInstance(long userId, StudentInfoEntity info) {
        StudentPkRecordFragment fragment = new StudentPkRecordFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_USER_ID, userId);
        args.putSerializable(ARG_ENTITY, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays 0 and studentInfo null, so no summary is shown.
        if (getArguments() != null) {
            userId = getArguments().getLong(ARG_USER_ID);
            studentInfo = (StudentInfoEntity) getArguments().getSerializable(ARG_ENTITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_student_pk_record, container, false);
        ViewUtils.inject(this, contentView);
        // The header is inflated with listView only for layout params and is attached later
        // through addHeaderView; a second inject pass binds the annotated fields found in the
        // header layout.
        headView = inflater.inflate(R.layout.student_record_head, listView, false);
        ViewUtils.inject(this, headView);
        initComponentEvent();
        initComponentValue();
        return contentView;
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        if (eventsBound && audioPlayer != null && audioPlayer.isActive()) {
            audioPlayer.pause();
        }
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        eventsBound = true;
        pkButton.setOnClickListener(this);
        recordTipLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
        // Gives the load-more footer and the refresh head the same gray background.
        int color = ContextCompat.getColor(context, R.color.question_gray_bg);
        listView.getFooterView().setBackgroundColor(color);
        refreshLayout.findViewById(R.id.head_view).setBackgroundColor(color);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        valuesBound = true;
        // Requires the host activity to be StudentInfoFragmentActivity; any other host throws
        // ClassCastException here.
        pkLessonLauncher = new LessonLauncher((StudentInfoFragmentActivity) context);
        // Asks for page 0 while pageIndex is still 0, so onSuccess treats the reply as a fresh
        // list.
        execute(RequestFactory.create(ApiRegistry.SPOKEN_RECORD_LIST_REQUEST, userId, 0), this);
        if (studentInfo != null) {
            showPkSummary();
        }
        // Switches the owner label from "我" to "TA" when viewing someone other than the logged-in
        // user.
        if (userId != OwnApplicationLike.getUserId()) {
            ownerLabel = "TA";
        }
        initPlayback();
        adapter = new RecordAdapter();
        // The header is added before setAdapter so it shows above the records.
        listView.addHeaderView(headView);
        listView.setAdapter(adapter);
        refreshLayout.setRefreshEnabled(true);
    }

    private void showPkSummary() {
        // Each count is followed by a small gray label in HTML: win, loss, then draw.
        recordSummaryView.setText(Html.fromHtml(
                studentInfo.pk_win_count + "<font color='#3C3C3C'><small>胜</small> </font>" +
                        studentInfo.pk_lost_count + "<font color='#3C3C3C'><small>负</small> </font>" +
                        studentInfo.pk_draw_count + "<font color='#3C3C3C'><small>平</small></font>"));
        // Only the logged-in user's own summary keeps the "more" link; the tip click likewise
        // opens the record screen only for the own user.
        if (OwnApplicationLike.getUserId() != userId) {
            recordMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The tag is the record set in bindView; clicking the record already playing toggles
            // pause or resume, while any other record starts from its first segment.
            case R.id.ib_record_icon:
                StudentRecordEntity record = (StudentRecordEntity) view.getTag();
                if (playingRecord != null && playingRecord.equals(record)) {
                    togglePlayback((ProgressArc) view);
                } else {
                    playRecord((ProgressArc) view);
                }
                break;
            case R.id.ll_record_tip:
                // The tip and the PK button both need the ZHL_ORALTEST purview; without it a
                // membership dialog shows and nothing else runs.
                if (!CoursePurview.hasPurview("ZHL_ORALTEST")) {
                    AppDialogs.showMemberRequiredDialog(context, false, null);
                    return;
                }
                if (userId == OwnApplicationLike.getUserId()) {
                    SpokenPkRecordActivity.start(context);
                }
                break;
            case R.id.ib_pk:
                if (!CoursePurview.hasPurview("ZHL_ORALTEST")) {
                    AppDialogs.showMemberRequiredDialog(context, false, null);
                    return;
                }
                // Stops playback before the PK request; onSuccess or onFailure hides the loading
                // dialog.
                audioPlayer.stop();
                showLoadingDialog();
                execute(RequestFactory.create(ApiRegistry.PK_COURSE_ID_REQUEST, userId), this);
                com.umeng.f.a_2.a(context, "class_operate", "type", "PK一下");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        audioPlayer.stop();
        // Clearing the playing record makes a later click on the same row start over instead of
        // toggling.
        playingRecord = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroyView() {
        // Releases the player and the lesson launcher together with the view; the launcher is
        // recreated in initComponentValue.
        audioPlayer.release();
        pkLessonLauncher.release();
        pkLessonLauncher = null;
        super.onDestroyView();
    }

    private void initPlayback() {
        // One listener for all plays; playSegments attaches it to the player before each segment.
        playbackListener = new PlaybackListener() {
            @Override
            public void onComplete() {
                // Returns the arc to idle: default style, zero progress, play icon.
                if (currentArc != null) {
                    currentArc.setStyle(-1);
                    currentArc.setProgress(0.0F, false);
                    currentArc.setForegroundResource(playIconRes);
                    currentArc = null;
                }
                playingRecord = null;
            }

            @Override
            public void onStart() {
                // Rows are recycled, so the arc's tag may already hold another record; only a
                // matching arc switches to the pause icon.
                if (currentArc != null && currentArc.getTag().equals(playingRecord)) {
                    currentArc.setForegroundResource(pauseIconRes);
                    currentArc.setStyle(0);
                }
                // Polls every 50 ms while the player is active and ends when the player goes
                // inactive or onStop interrupts it.
                progressThread = new Thread() {
                    @Override
                    public void run() {
                        while (audioPlayer.isActive()) {
                            if (currentArc != null) {
                                currentArc.setProgress((segmentBaseTime + audioPlayer.getCurrentPosition()) * 1f / totalDuration, false);
                            }
                            try {
                                sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                };
                progressThread.start();
            }

            @Override
            public void onPause() {
                // Pausing only swaps the icon; the arc keeps its progress.
                if (currentArc != null) {
                    currentArc.setForegroundResource(playIconRes);
                }
            }

            @Override
            public void onStop() {
                if (progressThread != null) {
                    progressThread.interrupt();
                }
            }
        };
        audioPlayer = MediaPlayerController.getInstance();
    }

    private void playRecord(ProgressArc arc) {
        // Any current playback is stopped before the new record is read.
        stopPlayback();
        StudentRecordEntity record = (StudentRecordEntity) arc.getTag();
        // Records without audio URLs or span times are ignored.
        if (record == null || record.audio_url == null || record.audio_span_times == null) {
            return;
        }
        playingRecord = record;
        // Total of all spans, e.g. 3000 + 2000 + 5000 = 10000; used as the progress denominator.
        totalDuration = 0;
        List<Integer> times = record.audio_span_times;
        for (int i = 0; i < times.size(); i++) {
            totalDuration += times.get(i);
        }
        playSegments(arc, record.audio_url, times, 0);
    }

    public void stopPlayback() {
        audioPlayer.stop();
    }

    private void togglePlayback(ProgressArc arc) {
        // Pauses when active; otherwise restarts at resumeSegment if the chain halted after a
        // finished segment, or resumes within the current segment.
        if (audioPlayer.isActive()) {
            audioPlayer.pause();
        } else {
            StudentRecordEntity record = (StudentRecordEntity) arc.getTag();
            if (audioPlayer.getState().equals(PlaybackState.MEDIA_FINISHED)) {
                playSegments(currentArc, record.audio_url, record.audio_span_times, resumeSegment);
            } else {
                audioPlayer.resume();
            }
        }
    }

    /**
     * Plays segment index for spanTimes.get(index), so spanTimes needs at least as many entries as
     * audioUrls; every segment but the last chains to the next one on completion.
     */
    private void playSegments(ProgressArc arc, final List<String> audioUrls, final List<Integer> spanTimes, final int index) {
        audioPlayer.setListener(playbackListener);
        currentArc = arc;
        if (currentArc.getTag().equals(playingRecord)) {
            currentArc.setForegroundResource(pauseIconRes);
        }
        // Recomputed for each segment from the spans before index, e.g. index 2 with spans 3000,
        // 2000 gives 5000.
        segmentBaseTime = 0;
        if (index > 0) {
            for (int i = 0; i < index; i++) {
                segmentBaseTime += spanTimes.get(i);
            }
        }
        if (index < audioUrls.size() - 1) {
            audioPlayer.playStream(audioUrls.get(index), new PlayCompleteListener() {
                @Override
                public void onComplete() {
                    // If the player is paused or the fragment stopped when a segment ends, the
                    // chain halts and keeps index + 1 for togglePlayback.
                    if (audioPlayer.getState().equals(PlaybackState.MEDIA_PAUSED) || stopped) {
                        resumeSegment = index + 1;
                    } else {
                        playSegments(currentArc, audioUrls, spanTimes, index + 1);
                    }
                }
            }, spanTimes.get(index));
        } else {
            audioPlayer.playStream(audioUrls.get(index), new PlayCompleteListener() {
                @Override
                public void onComplete() {
                    // The last segment resets the arc and clears playingRecord, as the listener's
                    // onComplete does.
                    if (currentArc != null) {
                        currentArc.setStyle(-1);
                        currentArc.setForegroundResource(playIconRes);
                        currentArc.setProgress(0, false);
                    }
                    playingRecord = null;
                }
            }, spanTimes.get(index));
        }
    }


    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SPOKEN_RECORD_LIST_REQUEST:
                    ArrayList<StudentRecordEntity> list = (ArrayList<StudentRecordEntity>) response.getData();
                    // A null page ends load-more; on the first page it also empties the list and
                    // ends the refresh.
                    if (list == null) {
                        listView.setCanLoadMore(false);
                        if (pageIndex == 0) {
                            records.clear();
                            refreshLayout.refreshFinish(0);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Only a full page of 20 or more allows another load, e.g. 20 items
                        // enables it, 7 ends paging.
                        listView.setCanLoadMore(list.size() >= 20);
                        if (pageIndex == 0) {
                            records.clear();
                            refreshLayout.refreshFinish(0);
                        }
                        records.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                    // Both branches end the load indicator and move to the next page.
                    listView.finishLoading(0);
                    pageIndex++;
                    break;
                case ApiRegistry.PK_COURSE_ID_REQUEST:
                    hideLoadingDialog();
                    PkCourseIdEntity result = (PkCourseIdEntity) response.getData();
                    // A course id of 0 means no lesson fits, so only a message is shown.
                    if (result.course_id == 0) {
                        toast("没有找到合适的关卡，暂时不能PK。叫上他一起练口语完成闯关吧！");
                    } else {
                        LessonEntity lesson = new LessonEntity();
                        lesson.lesson_id = result.course_id;
                        lesson.star = 1;
                        // The own user and a classmate use different launcher calls; the classmate
                        // call also passes their userId.
                        if (userId == OwnApplicationLike.getUserId()) {
                            pkLessonLauncher.loadLesson(lesson, 4);
                        } else {
                            // 针对同学pk
                            pkLessonLauncher.loadLessonFrom(lesson, 3, userId);
                        }
                    }
                    break;
            }
        } else {
            switch (request.getType()) {
                // A failed list reply ends both refresh and load-more with status 1; a failed
                // praise reply only shows its message.
                case ApiRegistry.SPOKEN_RECORD_LIST_REQUEST:
                    toast(response.getMessage());
                    refreshLayout.refreshFinish(1);
                    listView.finishLoading(1);
                    break;
                case ApiRegistry.USER_PRAISE_REQUEST:
                    toast(response.getMessage());
                    break;
            }
        }
        // The loading dialog is hidden whatever the response was.
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String failMsg) {
        // A failure ends both indicators and hides the dialog, whatever the request type.
        toast(failMsg);
        refreshLayout.refreshFinish(1);
        listView.finishLoading(1);
        hideLoadingDialog();
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Resetting to 0 makes onSuccess clear the old records before adding the new page.
        pageIndex = 0;
        execute(RequestFactory.create(ApiRegistry.SPOKEN_RECORD_LIST_REQUEST, userId, pageIndex), this);
    }

    @Override
    public void onLoad(PullableListView pullableListView) {
        // Uses pageIndex as already raised by the last successful page.
        execute(RequestFactory.create(ApiRegistry.SPOKEN_RECORD_LIST_REQUEST, userId, pageIndex), this);
    }

    /**
     * Adapter over the fragment's records list; header rows are added by the list view, not
     * counted here.
     */
    private class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public StudentRecordEntity getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates and injects a holder only for new rows; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.mclass_student_record_item, parent, false);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(holder, records.get(position));
            return convertView;
        }

        private void bindView(ViewHolder holder, StudentRecordEntity item) {
            holder.titleView.setText(item.name);
            // Joins grade, volume and unit name, trimming the ends in case parts are empty.
            holder.remarkView.setText((item.grade_name + item.volumn + " " + item.unit_name).trim());
            // The score is divided by 100 before display.
            holder.scoreView.setText(String.valueOf(item.total_score / 100) + "分");
            holder.timeView.setText(item.add_time_str);
            // Every bind resets the arc to idle defaults, then tags it with the record so onClick
            // can find it.
            holder.iconView.setForegroundResource(playIconRes);
            holder.iconView.setIntervalDP(0);
            holder.iconView.setLineWidthDP(2);
            holder.iconView.setOnClickListener(StudentPkRecordFragment.this);
            holder.iconView.setTag(item);
            // A recycled row now showing the playing record becomes currentArc, so the progress
            // thread and listener update the visible row.
            if (item.equals(playingRecord)) {
                currentArc = holder.iconView;
                holder.iconView.setStyle(0);
                currentArc.setProgress((segmentBaseTime + audioPlayer.getCurrentPosition()) * 1f / totalDuration, false);
                if (audioPlayer.isActive()) {
                    holder.iconView.setForegroundResource(pauseIconRes);
                }
            } else {
                holder.iconView.setStyle(-1);
                holder.iconView.setForegroundResource(playIconRes);
            }
        }

        public StudentRecordEntity getRecord(int position) {
            return records.get(position);
        }
    }

    /**
     * Holder fields injected from the item layout; iconView is the clickable progress arc.
     */
    private class ViewHolder {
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
