/*
 * Runs a two-role spoken dialogue lesson: sentences loaded for the lesson are shown one row at a
 * time in a scrolling list, and each row either plays a sample recording or waits for the learner
 * to record and be scored. Control moves in a loop: scrollToNextSentence advances currentIndex and
 * scrolls, the scroll listener posts currentIndex to messageHandler once scrolling stops, and the
 * handler plays audio or shows the recorder; audio completion or dismissal of the score dialog
 * calls scrollToNextSentence again. When demoMode is on, a first pass has the learner voice the
 * right-hand role; then demoMode turns off and a second pass swaps the roles. Reaching the bottom
 * spacer row in that second pass aggregates all sentence scores and submits them as homework or as
 * an oral test. A success response leads to a score dialog, a gold request and finally
 * StudyGuideActivity.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.dialog.ScoreStarFragment;
import com.pelbelor.fep.aphone.entity.LessonHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEmSentenceEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreLevelHelper;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.JsonHp;
import zhl.common.utils.Logger;

/**
 * 移民课堂
 */
public class CourseSpokenEmigratedActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.lv_talk_item_container)
    private ListView talkListView;
    @ViewInject(R.id.rv_talk_recorder)
    private RecorderVisulizerView recorderView;
    @ViewInject(R.id.ib_pause)
    private ImageButton pauseButton;

    @ViewInject(R.id.tv_change_role)
    private android.widget.TextView changeRoleView;

    private Dialog pauseDialog;
    private CountDownDialog countDownDialog;

    private MediaPlayerController audioPlayer;

    private ObjectAnimator alphaAnimator;
    private PlaybackController.PlayCompleteListener playListener;
    private TalkAdapter adapter;

    private VoiceRecordController recordController;
    private LessonResultEntity lessonResult;

    /**
     * True while the learner voices the right-hand rows and the left-hand rows play sample audio;
     * false swaps the roles. initComponentValue and restartLesson recompute it, and the handler
     * clears it after the first pass.
     */
    private boolean demoMode = true;

    /**
     * List position of the current row, not a sentence index: position 0 is the top spacer, so
     * sentence i sits at position i + 1 and code reads sentences.get(currentIndex - 1).
     */
    private int currentIndex = 0;
    /**
     * Milliseconds used both for the smooth scroll and for the fades that run alongside it in
     * scrollToNextSentence.
     */
    private int animDuration = 1500;

    /**
     * Stays -1 when no resource extra arrives; initComponentValue finishes the activity for -1 or
     * 0.
     */
    private int lessonId = -1;


    private double totalScore = 0;
    private boolean isLoading = false;
    /**
     * Cleared before leaving through exit, back or the score dialog, so the onPause that follows
     * does not pop the pause dialog.
     */
    private boolean isActive = true;


    /**
     * Sentences of the lesson in list order; each entity also carries the learner's latest JSON
     * result, audio URL, span time and score for that sentence.
     */
    private ArrayList<LessonSentenceEntity> sentences = new ArrayList<>();
    /**
     * Sentences that have a result, either scored or given zero through the retry dialog;
     * submitScore compares its size with sentences to decide whether to send an oral test. A set,
     * so adding the same entity again does not grow it.
     */
    private LinkedHashSet<LessonSentenceEntity> completedSentences = new LinkedHashSet<>();
    /**
     * Set while the score dialog is up so onResume neither starts the countdown nor resumes the
     * timer behind it.
     */
    private boolean isShowingScore = false;

    // 退出按钮
    @ViewInject(R.id.iv_spoken_exit)
    ImageView exitButton;
    // 录音提示
    @ViewInject(R.id.tv_mic_tip)
    TextView micTipView;
    // 绿色麦克风的图标
    @ViewInject(R.id.iv_green_mic)
    ImageView greenMicView;
    // 按钮容器
    @ViewInject(R.id.rl_button_container)
    RelativeLayout buttonContainer;
    // 是否已显示引导
    private boolean guideShown;

    /**
     * Course resource from the launching Intent; supplies the lesson id, homework id, module
     * fields and the oral coefficient used for scoring and submission.
     */
    CourseResourceEntity resource;

    /**
     * Study time counter: started when sentences are loaded, stopped in onPause, resumed in
     * onResume, and read as elapsed seconds for homework submission.
     */
    private HomeworkTimerController studyTimer = new HomeworkTimerController();

    /**
     * Receives the list position of the row that has just scrolled to the top and decides, from
     * its view type and demoMode, whether to play sample audio, show the recorder, switch roles or
     * submit.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int index = msg.what;
            if (adapter.getItemViewType(index) == adapter.leftViewType) {
                // After scrollToNextSentence the current row is the first visible child, so child
                // 0 holds its view holder.
                TalkAdapter.TalkViewHolder holder = (TalkAdapter.TalkViewHolder) talkListView.getChildAt(0).getTag();
                if (holder != null) {
                    holder.contentText.setTextColor(getResources().getColor(R.color.black));
                    // 演示模式下播放示范音频
                    if (demoMode) {
                        playSentence(index);
                    } else {
                        // 否则由用户录音
                        if (!guideShown) {
                            guideShown = GuideHelper.showRecorderWhiteGuide(CourseSpokenEmigratedActivity.this,
                                    (ViewGroup) getWindow().getDecorView(),
                                    "COURSE_EMIGRATE_GUIDE", 44);
                        }
                        micTipView.setVisibility(View.VISIBLE);
                        recorderView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (adapter.getItemViewType(index) == adapter.rightViewType) {
                TalkAdapter.TalkViewHolder holder = (TalkAdapter.TalkViewHolder) talkListView.getChildAt(0).getTag();
                if (holder != null) {
                    holder.contentText.setTextColor(getResources().getColor(R.color.black));
                    if (demoMode) {
                        if (!guideShown) {
                            guideShown = GuideHelper.showRecorderWhiteGuide(CourseSpokenEmigratedActivity.this,
                                    (ViewGroup) getWindow().getDecorView(),
                                    "COURSE_EMIGRATE_GUIDE", 44);
                        }
                        micTipView.setVisibility(View.VISIBLE);
                        recorderView.setVisibility(View.VISIBLE);
                    } else {
                        playSentence(index);
                    }
                }
            } else if (adapter.getItemViewType(index) == adapter.endViewType) {

                // 演示模式之后，显示切换角色，然后，恢复为普通模式
                if (demoMode) {
                    // Only the bottom spacer shows the role-change hint.
                    if (index == adapter.getCount() - 1) {
                        showChangeRoleHint();
                    }
                    currentIndex = 0;
                    talkListView.setSelection(0);
                    // Posted on this handler itself, so removeCallbacksAndMessages(null) in
                    // onClick or onKeyDown cancels the role switch if it has not run yet.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideChangeRoleHint();
                            scrollToNextSentence();
                            demoMode = false;
                        }
                    }, 2000);
                } else {
                    // Non-demo pass reached the bottom spacer: every sentence row has been passed.
                    submitScore();
                }
            }
        }
    };

    private void onRecordFailed(final Object data) {
        showRetryDialog(data);
    }

    /**
     * Asks whether to retry a failed recording. "Retry" only closes the dialog, leaving the
     * recorder on the same row; "Continue" scores the row as zero and moves on. data is the
     * sentence index passed as Integer by startRecordingCurrent.
     */
    private void showRetryDialog(final Object data) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                micTipView.setVisibility(View.GONE);
                recorderView.setVisibility(View.GONE);
                // 清空该句的录音结果，按零分计入
                sentences.get((int) data).last_yun_json = "";
                sentences.get((int) data).last_audio_url = "";
                sentences.get((int) data).last_score = 0;
                // Counted as completed even with a zero score, so the oral test can still be
                // submitted at the end.
                completedSentences.add(sentences.get((int) data));
                scrollToNextSentence();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Stores one evaluation for sentence index data (currentIndex - 1 as boxed by
     * startRecordingCurrent), derives the sentence score and shows it through the record
     * controller; closing that score dialog fires onDialogDismissed, which advances.
     */
    private void saveRecordResult(String last_yun_json, String last_audio_url, Object data) {
        micTipView.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);

        PCResult pcResult = new PCResult();

        try {
            // If parsing throws, the empty PCResult created above is kept, so the score below
            // stays 0.
            pcResult = JsonHp.getGson().fromJson(last_yun_json, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sentences.get((int) data).last_yun_json = last_yun_json;
        sentences.get((int) data).last_audio_url = last_audio_url;

        // 各行得分的平均值作为该句分数
        sentences.get((int) data).last_score = 0;
        // Example: line scores 0.8 and 0.6 give 80 + 60 = 140, divided by 2 lines = 70; with no
        // lines the score stays 0.
        if (pcResult.lines != null && !pcResult.lines.isEmpty()) {
            for (int i = 0; i < pcResult.lines.size(); i++) {
                sentences.get((int) data).last_score += (pcResult.lines
                        .get(i).score * 100.0);
            }
            // 除以总共的行数
            sentences.get((int) data).last_score /= pcResult.lines.size();
        }

        completedSentences.add(sentences.get((int) data));
        // showScore receives a 0-to-1 fraction, so the 70 from the example is passed as 0.7.
        recordController.showScore(sentences.get((int) data).last_score / 100);
    }

    /**
     * Launch entry point; initComponentValue reads the resource back under the same "RESOURCE"
     * key.
     */
    public static void start(Activity callerActivity, CourseResourceEntity resource) {
        Intent intent = new Intent(callerActivity, CourseSpokenEmigratedActivity.class);
        intent.putExtra("RESOURCE", resource);
        callerActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newspoken_emigrated_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the recorder state whenever the activity leaves the screen.
        recordController.reset();
    }

    @Override
    public void initComponentEvent() {
        // Recorder and tip start hidden; the handler shows them only for rows the learner has to
        // voice.
        hideRecordViews();
        initPauseDialog();
        initCountDownDialog();
        initAudioPlayer();
        initTalkList();
        // 切换提示
        changeRoleView.setVisibility(View.GONE);
        pauseButton.setOnClickListener(this);

        exitButton.setOnClickListener(this);
    }

    // 初始化对话列表，滚动停止后处理当前句子
    private void initTalkList() {
        this.adapter = new TalkAdapter();
        this.talkListView.setAdapter(this.adapter);
        // Touch scrolling is disabled so only scrollToNextSentence, setSelection and the pause
        // logic move the list and currentIndex stays in step with the top row.
        this.talkListView.setEnabled(false);

        this.talkListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //如果pauseDialog显示就将talkListView的当前位置重定为currentIndex，恢复时使用
                    if (pauseDialog.isShowing()) {
                        talkListView.setSelection(currentIndex);
                    } else {
                        // 发送 currentIndex
                        if (currentIndex < adapter.getCount()) {
                            messageHandler.sendEmptyMessage(currentIndex);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initAudioPlayer() {
        audioPlayer = MediaPlayerController.getInstance();
        // Plays the next step when sample audio finishes; posted to the UI thread because the list
        // and animators must be touched there.
        playListener = new PlaybackController.PlayCompleteListener() {

            @Override
            public void onComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollToNextSentence();
                    }
                });
            }
        };
    }

    @Override
    public void initComponentValue() {
        this.recordController = new VoiceRecordController(this, recorderView);
        this.recordController.setNormalBackground(R.drawable.recorder_white_normal);
        this.recordController.setPressedBackground(R.drawable.recorder_white_press);
        this.recordController.setListener(new VoiceRecordController.RecordCallback() {
            @Override
            public void onPressDown() {
                //判断是否在播放声音
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }

                // Recording is refused unless currentIndex points at a real sentence (1 to size);
                // recordController.abort() then cancels the press.
                if (sentences == null || sentences.size() <= 0 || currentIndex <= 0 || currentIndex > sentences.size()
                        || sentences.get(currentIndex - 1) == null) {
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    recordController.abort();
                }
            }

            @Override
            public void onLongPressTip() {
                // Recording starts only after the long-press tip, using the sentence at
                // currentIndex - 1.
                startRecordingCurrent();
            }

            @Override
            public void onRecordStart() {

            }

            @Override
            public void onCancelled(int recorderTime) {
                // A cancelled recording still records its duration on the current sentence, in the
                // same 1-to-size range check.
                if (currentIndex > 0 && currentIndex <= sentences.size()) {
                    sentences.get(currentIndex - 1).last_audio_span_time = recorderTime;
                }
            }

            @Override
            public void onEvaluated(com.e.oraleval.core.SpeechEvaluator evaluator, com.e.oraleval.core.EvalException exception,
                                    com.e.oraleval.core.SpeechEvaluator.EvalMode evalMode, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object data, int recorderTime) {
                //录音异常：权限问题的处理
                if (exception != null) {
                    // These two error codes go to the permission dialog call instead of the retry
                    // dialog; every other exception, and an evaluation finishing without an
                    // exception, both go to the retry dialog.
                    if (exception.errorCode == -1001 || exception.errorCode == -1002) {
                        AppDialogs.showRecordPermissionDialogAndFinish(CourseSpokenEmigratedActivity.this, true);
                    } else {
                        onRecordFailed(data);
                    }
                } else {
                    if (currentIndex > 0 && currentIndex <= sentences.size()) {
                        sentences.get(currentIndex - 1).last_audio_span_time = recorderTime;
                    }
                    onRecordFailed(data);
                }
            }

            @Override
            public void onResult(String json, String audioUrl, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object data, int recorderTime) {
                if (currentIndex > 0 && currentIndex <= sentences.size()) {
                    sentences.get(currentIndex - 1).last_audio_span_time = recorderTime;
                }
                // 保存评测结果
                saveRecordResult(json, audioUrl, data);
            }

            @Override
            public void onDialogDismissed() {
                scrollToNextSentence();
            }
        });


        // 移民课堂
        FileUtils.deleteDirectory(AppConfig.getEmigratedRecordDir());
        // Recreates the emigrated recording directory just deleted, so a lesson run starts with no
        // earlier recordings in it.
        new File(AppConfig.getEmigratedRecordDir()).mkdirs();
        // The lesson id comes from the first item of the resource content list.
        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        if (resource != null) {
            // Only the first content item is read for the lesson id.
            lessonId = resource.content.get(0).lesson_id;
        }
        // Without a usable lesson id nothing can be loaded, so the activity closes at once.
        if (lessonId == -1 || lessonId == 0) {
            finish();
        } else {
            ArrayList<LessonSentenceEntity> dbSentences = (ArrayList<LessonSentenceEntity>) LessonSentenceDao
                    .getInstance().findByLessonId(lessonId);
            if (dbSentences != null && dbSentences.size() != 0) {
                sentences.addAll(dbSentences);
                // All rows sharing one avatar URL means there is no second role to swap to, so the
                // demo pass is skipped.
                demoMode = !isSingleSpeaker();

                lessonResult = new LessonResultEntity();
                lessonResult.lesson_id = lessonId;
                lessonResult.uid = OwnApplicationLike.getUserId();
                ArrayList<LessonEmSentenceEntity> em_sentence_results = new ArrayList<>();

                for(int index = 0; index < dbSentences.size(); index++){
                    LessonEmSentenceEntity result = new LessonEmSentenceEntity();
                    result.lesson_id = lessonId;
                    result.uid = OwnApplicationLike.getUserId();
                    result.sentence_id = dbSentences.get(index).sentence_id;
                }
                lessonResult.em_sentence_results = em_sentence_results;
            }

            // 开始计时
            studyTimer.start();
        }
    }

    /**
     * Returns true when every sentence has the same avatar_url as the first, and also when the
     * list is empty. Example: avatars A, A, B stop at the third row and return false.
     */
    private boolean isSingleSpeaker() {
        boolean status = true;
        if(sentences.size() != 0){
            String url = sentences.get(0).avatar_url;
            for(int index = 0; index < sentences.size(); index++){
                if(!sentences.get(index).avatar_url.equals(url)){
                    status = false;
                    break;
                }
            }
        }
        return status;
    }


    @Override
    protected void onResume() {
        // While the score dialog is up nothing restarts. Otherwise the countdown runs unless the
        // pause dialog is open, in which case the learner resumes from the dialog.
        if (!isShowingScore) {
            if (!pauseDialog.isShowing()) {
                countDownDialog.start();
            } else {
                countDownDialog.dismiss();
            }
            // 恢复timer
            studyTimer.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Hides the countdown and shows the pause dialog only for an ordinary pause; leaving
        // through exit, back or the score dialog clears isActive first.
        if (this.isActive) {
            if (countDownDialog.isShowing()) {
                countDownDialog.dismiss();
            }
            showPauseDialog();
        }
        // Audio and the timer stop on every pause, whether or not the dialog is shown.
        audioPlayer.stop();
        // 暂停计时
        studyTimer.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.log("onDestory", "onDestory");
        audioPlayer.release();
        pauseDialog.dismiss();
        countDownDialog.dismiss();
        // Drops any queued row message or role-switch runnable so none runs after destruction.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (recordController != null) {
            recordController.release();
        }
        studyTimer.release();
        super.onDestroy();
    }

    private void hideRecordViews() {
        recorderView.setVisibility(View.GONE);
        micTipView.setVisibility(View.GONE);
    }

    /**
     * When the countdown ends the run restarts from zero: recorded audio deleted, total score and
     * completed set cleared, then the first advance moves currentIndex from 0 to 1.
     */
    private void initCountDownDialog() {
        countDownDialog = new CountDownDialog(this, R.style.FullScreenTimeCountDownDialog);
        countDownDialog.setOnFinishListener(new CountDownDialog.OnFinishListener() {
            @Override
            public void onFinish() {
                FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
                totalScore = 0;
                completedSentences.clear();
                scrollToNextSentence();
            }
        });
    }

    /**
     * Pause dialog, not cancelable, so the learner must pick continue or restart; both route
     * through onClick.
     */
    private void initPauseDialog() {
        LinearLayout pauseLayout = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.newspoken_dialog_emigrated_pause, null);
        pauseLayout.findViewById(R.id.tv_dialog_continue).setOnClickListener(this);
        pauseLayout.findViewById(R.id.tv_dialog_restart).setOnClickListener(this);
        pauseDialog = new Dialog(this, R.style.TalkPauseDialog);
        pauseDialog.setCancelable(false);
        pauseDialog.setContentView(pauseLayout);
    }

    private void showPauseDialog() {
        audioPlayer.stop();

        //显示pauseDialog时将talkListView的当前位置重定为currentIndex，恢复时使用
        talkListView.setSelection(currentIndex);
        // Recorder and tip are hidden so the learner cannot record while paused; resumePlayback
        // resends the row message to bring them back if needed.
        pauseDialog.show();
        recorderView.setVisibility(View.GONE);
        micTipView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Dialog back button: isActive is cleared before finish so the onPause that follows
            // skips the pause dialog.
            case R.id.tv_dialog_back:
                this.isActive = false;
                finish();
                break;
            case R.id.tv_dialog_continue:
                // Clears pending row messages and a pending role switch before replaying, so the
                // same row is not handled twice.
                messageHandler.removeCallbacksAndMessages(null);
                resumePlayback();
                break;
            case R.id.tv_dialog_restart:
                restartLesson();
                break;
            case R.id.ib_pause:
                showPauseDialog();
                break;
            case R.id.iv_spoken_exit:
                if (messageHandler != null) {
                    messageHandler.removeCallbacksAndMessages(null);
                }
                //不显示 currentIndex 的录音，阻止currentIndex往后的播放
                isActive = false;
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            //不显示 currentIndex 的录音，阻止currentIndex往后的播放
            isActive = false;
            micTipView.setVisibility(View.GONE);
            recorderView.setVisibility(View.GONE);
            // 停止所有待处理的消息
            messageHandler.removeCallbacksAndMessages(null);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the pause dialog and carries on: at position 0 (before any sentence) it hides the
     * hint and advances, otherwise it resends the current position to the handler so that row is
     * played or recorded again.
     */
    private void resumePlayback() {
        pauseDialog.dismiss();

        //恢复播放时 判断是否是第一句 若是 就关闭切换角色的提示
        if (currentIndex == 0) {
            hideChangeRoleHint();
            scrollToNextSentence();
        } else {
            messageHandler.sendEmptyMessage(currentIndex);
        }
    }

    /**
     * Returns to the top spacer with demo mode recomputed; the countdown's finish listener clears
     * scores and starts the first sentence, so the restart takes effect after the countdown.
     */
    private void restartLesson() {
        talkListView.setSelection(0);
        audioPlayer.stop();
        currentIndex = 0;
        recorderView.setVisibility(View.GONE);
        micTipView.setVisibility(View.GONE);
        demoMode = !isSingleSpeaker();
        pauseDialog.dismiss();
        countDownDialog.start();
    }

    /**
     * Advances one row: increments currentIndex, scrolls by the height of the top child plus 1 px
     * so the next row becomes child 0, and fades the old top row out. The scroll listener then
     * sends the new currentIndex to the handler once scrolling stops.
     */
    private void scrollToNextSentence() {
        currentIndex++;
        // getBottom of the first child is its height when it starts at the top; the extra pixel
        // makes sure it scrolls fully off.
        int distance = talkListView.getChildAt(0).getBottom();
        talkListView.smoothScrollBy(distance + 1, animDuration);

        //原第一行淡出
        alphaAnimator = ObjectAnimator.ofFloat(talkListView.getChildAt(0), "alpha", 1, 0);
        alphaAnimator.setDuration(animDuration);
        alphaAnimator.start();
        // 等待滚动后的子View出现，再为后两行做渐变动画
        new Thread() {
            // Poll state for the background thread: tempDuration counts milliseconds waited, so
            // the fade still ends close to when the scroll ends.
            boolean threadFlag = true;
            boolean firstDone = false;
            boolean secondDone = false;
            int tempDuration = 0;

            @Override
            public void run() {
                // Waits in 50 ms steps for children 1 and 2 to exist after the scroll begins;
                // child 1 fades from 0.4 to full, child 2 from 0 to 0.4. The loop ends once child
                // 2 is handled, or once more than 1000 ms have passed.
                while (threadFlag) {
                    // ListView滚动的时候有一个延迟，在这里轮询直到子View出现
                    if (talkListView.getChildAt(1) != null && !firstDone) {
                        final View child = talkListView.getChildAt(1);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                alphaAnimator = ObjectAnimator.ofFloat(child, "alpha", 0.4f, 1);
                                // Example: child 1 appears after 300 ms of polling, so its fade
                                // lasts 1500 - 300 = 1200 ms.
                                alphaAnimator.setDuration(animDuration - tempDuration);
                                alphaAnimator.start();
                                firstDone = true;
                            }
                        });
                        firstDone = true;
                    }

                    if (talkListView.getChildAt(2) != null && !secondDone) {
                        final View child = talkListView.getChildAt(2);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                alphaAnimator = ObjectAnimator.ofFloat(child, "alpha", 0.0f, 0.4f);
                                alphaAnimator.setDuration(animDuration - tempDuration);
                                alphaAnimator.start();
                                firstDone = true;
                            }
                        });
                        secondDone = true;
                        threadFlag = false;
                    } else {
                        // Gives up after roughly 1000 ms so the thread cannot spin forever when a
                        // child never appears.
                        if (tempDuration > 1000) {
                            tempDuration = 0;
                            threadFlag = false;
                            break;
                        }
                        SystemClock.sleep(50);
                        tempDuration += 50;
                    }
                }
            }
        }.start();
    }

    /**
     * Plays the sample audio for list position index (sentence index - 1) and runs a background
     * thread that moves the top row's progress arc every 100 ms for as long as the player reports
     * active.
     */
    private void playSentence(int index) {
        micTipView.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);

        // Sample audio is looked up by the sentence's standard_audio_id through AppConfig.
        String filePath = AppConfig.getAudioPath(sentences.get(index - 1).standard_audio_id);
        // 播放对应的音频
        audioPlayer.playFile(filePath, playListener);
        new Thread() {
            @Override
            public void run() {
                TalkAdapter.TalkViewHolder holder = (TalkAdapter.TalkViewHolder) talkListView.getChildAt(0).getTag();
                // Progress is position divided by duration, so 3000 ms into a 6000 ms clip draws
                // 0.5.
                while (audioPlayer.isActive() && holder != null) {
                    holder.progressArc.setProgress(audioPlayer.getCurrentPosition() * (1.0f) / audioPlayer.getDuration(), true);
                    SystemClock.sleep(100);
                }
            }
        }.start();
    }


    /**
     * Shows the role-change hint and fades it from opaque to clear over 2000 ms, matching the 2000
     * ms delay before the role switch.
     */
    private void showChangeRoleHint() {
        changeRoleView.setVisibility(View.VISIBLE);
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(2000);
        changeRoleView.startAnimation(alphaAnimation);
    }

    private void hideChangeRoleHint() {
        changeRoleView.setVisibility(View.GONE);
        changeRoleView.clearAnimation();
    }

    /**
     * List adapter with count sentences + 2: a blank spacer one list-height tall at each end, so
     * the first sentence can scroll to the top and the last can leave it. Sentence rows use a left
     * or a right layout depending on speaker changes.
     */
    private class TalkAdapter extends BaseAdapter {
        // 首尾两行为空白行
        private final int endViewType = 2;
        /**
         * View type values double as toggle states: avatarToggle switches between 0 and 1, so it
         * can be returned directly.
         */
        private final int leftViewType = 0;
        private final int rightViewType = 1;
        // 头像变化时在左右两种样式之间切换
        private int avatarToggle = 0;
        private String lastAvatarUrl;

        @Override
        public Object getItem(int index) {
            return getSentence(index);
        }

        @Override
        public int getCount() {
            // Two extra positions for the spacers; position p shows sentences.get(p - 1).
            return sentences == null ? 0 : sentences.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Spacers at both ends; position 1 is always left. From position 2 on, the side flips
            // each time avatar_url differs from the one before.
            if (position == 0 || position == getCount() - 1) {
                return endViewType;
            } else if (position == 1) {
                return leftViewType;
            } else {
                // Replays the speaker changes from the first sentence on every call, so the result
                // depends only on position. Example: avatars A, A, B, A at positions 1 to 4 give
                // 0, 0, 1, 0.
                lastAvatarUrl = sentences.get(0)
                        .avatar_url;
                avatarToggle = 0;
                for (int i = 2; i <= position; i++) {
                    if (!sentences.get(i - 1)
                            .avatar_url
                            .equals(lastAvatarUrl)) {
                        lastAvatarUrl = sentences
                                .get(i - 1).avatar_url;
                        // 切换
                        avatarToggle = (++avatarToggle) % 2;
                    }
                }

                return avatarToggle;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Converts a list position to a sentence; valid only for sentence rows, not position 0 or
         * the last spacer.
         */
        public LessonSentenceEntity getSentence(int position) {
            return sentences.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // Spacer height equals the parent's current height, so one spacer fills the whole
            // visible list.
            if (viewType == endViewType) {
                if (convertView == null) {
                    convertView = new View(CourseSpokenEmigratedActivity.this);
                    // 高度为整个list的高度
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            parent.getHeight());
                    convertView.setLayoutParams(layoutParams);
                }
                // 设置View ID
                convertView.setId(position);
            } else if (viewType == leftViewType) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.newspoken_emigrated_left_item,
                            parent, false);
                    convertView.setTag(new TalkViewHolder(convertView));
                }

                //初始化布局
                TalkViewHolder holder = (TalkViewHolder) convertView.getTag();
                holder.contentText.setTextColor(getResources().getColor(R.color.common_txt_black));
                holder.progressArc.setProgressColor(getResources().getColor(R.color.common_title_bg_color));
                holder.progressArc.setLineWidthDP(2);
                // 内容填充。
                holder.contentText.setText(sentences.get(position - 1).english_text);
                // 填充头像（头像左右切换，需要注意）
                if (demoMode) {
                    bindSentenceAvatar(holder, position);
                } else {
                    bindUserAvatar(holder);
                }

                convertView.setId(position);
            } else if (viewType == rightViewType) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.newspoken_emigrated_right_item,
                            parent, false);
                    convertView.setTag(new TalkViewHolder(convertView));
                }

                TalkViewHolder holder = (TalkViewHolder) convertView.getTag();
                holder.contentText.setTextColor(getResources().getColor(R.color.common_txt_black));
                holder.progressArc.setProgressColor(getResources().getColor(R.color.common_title_bg_color));
                holder.progressArc.setLineWidthDP(2);

                holder.contentText.setText(sentences.get(position - 1).english_text);
                if (demoMode) {
                    bindUserAvatar(holder);
                } else {
                    bindSentenceAvatar(holder, position);
                }

                convertView.setId(position);
            }

            // Each row is made fully transparent on binding; scrollToNextSentence fades rows back
            // in as they scroll up, so only the current and next rows are visible.
            alphaAnimator = ObjectAnimator.ofFloat(convertView, "alpha", 0, 0);
            alphaAnimator.setDuration(1);
            alphaAnimator.start();
            return convertView;
        }

        /**
         * Caches the progress arc, text and avatar of a sentence row so getView and the handler
         * avoid repeated findViewById.
         */
        class TalkViewHolder {
            ProgressArc progressArc;
            android.widget.TextView contentText;
            SimpleDraweeView avatarView;


            TalkViewHolder(View parent) {
                progressArc = (ProgressArc) parent.findViewById(R.id.newpa_icon);
                contentText = (android.widget.TextView) parent.findViewById(R.id.newtv_talk);
                avatarView = (SimpleDraweeView) parent.findViewById(R.id.newsv_user_icon);
            }
        }

        // 显示句子对应角色的头像
        private void bindSentenceAvatar(TalkAdapter.TalkViewHolder holder, int position) {
            // Resets the arc to zero each time a row is bound, so reused rows do not show old
            // progress. A row with an empty avatar URL falls back to a fixed drawable resource.
            holder.progressArc.setStyle(0);
            holder.progressArc.setProgress(0, false);
            if (!DisplayUtils.isEmpty(getSentence(position).avatar_url)) {
                holder.avatarView.setImageURI(ImageLoader.toUri(getSentence(position).avatar_url));
            } else {
                holder.avatarView.setImageURI(Uri.parse("res:///2130837888"));
            }
        }

        // 显示当前用户的头像
        private void bindUserAvatar(TalkAdapter.TalkViewHolder holder) {
            // Same reset as bindSentenceAvatar, but with the signed-in user's avatar, marking the
            // role the learner voices.
            holder.progressArc.setStyle(0);
            holder.progressArc.setProgress(0, false);

            if (!DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
                holder.avatarView.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
            } else {
                holder.avatarView.setImageURI(Uri.parse("res:///2130837888"));
            }
        }
    }

    /**
     * Aggregates the run into lessonResult, copies the score to the resource, then submits:
     * homework when homework_id is non-zero, otherwise an oral test only when every sentence is in
     * completedSentences.
     */
    private void submitScore() {
        aggregateResults();
        resource.score = lessonResult.last_score;
        if (resource.homework_id != 0) {
            submitHomework();
        } else {
            if (completedSentences.size() == sentences.size()) {
                showLoadingDialog("正在打分");
                execute(RequestFactory.create(ApiRegistry.SUBMIT_ORAL_TEST_REQUEST, lessonResult, Integer.valueOf(resource.oral_coefficient), Integer.valueOf(resource.module_id)), this);
            }
        }
    }

    //请求金币
    private void requestGold() {
        // Reports module, score, star and resource index; onSuccess reads the gold awarded from
        // the response.
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD, Integer.valueOf(resource.module_id), Integer.valueOf(lessonResult.last_score), Integer.valueOf(lessonResult.star), Integer.valueOf(resource.index)), this);
    }


    /**
     * Sends the homework result with time spent; the timer is stopped first so the elapsed seconds
     * read here are final.
     */
    private void submitHomework() {
        LessonHomeworkResultEntity entity = buildHomeworkResult();
        studyTimer.stop();
        entity.spend_time = studyTimer.getElapsedSeconds();
        showLoadingDialog();
        execute(RequestFactory.create(ApiRegistry.LESSON_HOMEWORK_REQUEST, entity), this);
    }

    public LessonHomeworkResultEntity buildHomeworkResult() {
        LessonHomeworkResultEntity result = new LessonHomeworkResultEntity();
        result.audio_span_times = lessonResult.audio_span_times.split("\uffe5");
        result.audio_urls = lessonResult.last_score_urls.split("\uffe5");
        result.result_jsons = lessonResult.last_score_jsons.split("\uffe5");
        result.course_catalog_id = resource.catalog_id;
        result.course_module_id = resource.module_id;
        result.course_module_type = resource.source;
        result.homework_id = resource.homework_id;
        result.lesson_id = lessonResult.lesson_id;
        result.score = lessonResult.last_score;
        result.star = lessonResult.star;
        result.homework_item_type = resource.homework_item_type;
        return result;
    }

    /**
     * The recording is tagged with Integer currentIndex - 1, which comes back as data in
     * onEvaluated and onResult; the coefficient is scaled from a percentage, e.g. 80 becomes 0.8.
     */
    private void startRecordingCurrent() {
        LessonSentenceEntity sentence = sentences.get(currentIndex - 1);
        recordController.startRecord(Integer.valueOf(currentIndex - 1), sentence.english_text, sentence.remark_text, resource.oral_coefficient * 1.0f / 100);
    }

    /**
     * Confirmation after a homework upload: on OK it posts a CourseResourceEvent carrying the new
     * score for listeners, then closes the activity.
     */
    private void showHomeworkSubmittedDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，" + this.resource.title + "作业已提交成功！");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通知列表刷新一下
                resource.score = lessonResult.last_score;
                de.greenrobot.event.EventBus.getDefault().post(new CourseResourceEvent(resource));
                dialog.dismiss();
                CourseSpokenEmigratedActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Routes success by request type: oral test to the score dialog, homework to the confirmation
     * dialog, resource record to the gold reward.
     */
    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SUBMIT_ORAL_TEST_REQUEST:
                    hideLoadingDialog();
                    showScoreFragment();
                    break;
                case ApiRegistry.LESSON_HOMEWORK_REQUEST:
                    showHomeworkSubmittedDialog();
                    break;
                case ApiRegistry.SUBMIT_RESOURCES_RECORD:
                    hideLoadingDialog();
                    CourseGoldEntity ge = (CourseGoldEntity) response.getData();
                    showGoldReward(ge.gold);
                    break;
                default:
                    break;
            }
        } else {
            // A failed homework response with code 2 posts a SyncEvent and finishes; every failed
            // response shows its message and hides the loader.
            if (request.getType() == ApiRegistry.LESSON_HOMEWORK_REQUEST) {
                if (response.getCode() == 2) {
                    de.greenrobot.event.EventBus.getDefault().post(new SyncEvent());
                    finish();
                }
            }
            toast(response.getMessage());
            hideLoadingDialog();
        }
    }

    @Override
    public void onFailure(final Request request, String msg) {
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.SUBMIT_ORAL_TEST_REQUEST:
                // A network failure of the oral-test upload offers a resend of the same
                // lessonResult; cancelling skips the score upload and still requests gold.
                final ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setCancelable(false);
                dialog.setMessage("闯关分数提交失败，是否重试？");
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        execute(RequestFactory.create(ApiRegistry.SUBMIT_ORAL_TEST_REQUEST, lessonResult, Integer.valueOf(resource.oral_coefficient), Integer.valueOf(resource.module_id)), CourseSpokenEmigratedActivity.this);
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestGold();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            default:
                toast(msg);
                break;
        }
    }

    // 合并单个sentence 到 lesson的公有结果
    private void mergeSentenceResult(LessonSentenceEntity sentence) {
        // Updates the entry in lessonResult.em_sentence_results with the same sentence_id, or
        // appends a new entry when none exists, so calling it again per sentence does not
        // duplicate entries.
        boolean needsExists = false;

        if (lessonResult.em_sentence_results == null) {
            lessonResult.em_sentence_results = new ArrayList<>();
        }

        // 遍历，如果找到一样的，就替换，否则新增
        for (int i = 0; i < lessonResult.em_sentence_results.size(); i++) {
            if (lessonResult.em_sentence_results.get(i).sentence_id == sentence.sentence_id) {
                // 找到对应的结果
                LessonEmSentenceEntity soureceSentence = lessonResult.em_sentence_results.get(i);
                soureceSentence.last_audio_span_time = sentence.last_audio_span_time;
                soureceSentence.last_score_json = sentence.last_yun_json;
                soureceSentence.last_score_url = sentence.last_audio_url;
                // A replaced entry has its _id reset to 0.
                soureceSentence._id = 0;
                needsExists = true;
                break;
            }
        }

        LessonEmSentenceEntity emSentence;
        // 没有找到对应的，直接新增
        if (!needsExists) {
            emSentence = new LessonEmSentenceEntity();

            emSentence.last_audio_span_time = sentence.last_audio_span_time;
            emSentence.last_score_json = sentence.last_yun_json;
            emSentence.last_score_url = sentence.last_audio_url;
            emSentence.lesson_id = sentence.lesson_id;
            emSentence.sentence_id = sentence.sentence_id;
            emSentence.uid = sentence.uid;

            lessonResult.em_sentence_results.add(emSentence);
        }
    }

    /**
     * Shows the star result. isActive is cleared so a pause while the dialog is up does not show
     * the pause dialog; "again" restarts the lesson, "continue" requests gold.
     */
    private void showScoreFragment() {
        isActive = false;
        isShowingScore = true;
        ScoreStarFragment fragment = ScoreStarFragment.newInstance(lessonResult.star, true, false);
        fragment.showDialog(this);
        fragment.setNegativeText("再闯一遍");
        fragment.setPositiveText("继续学习");

        fragment.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingScore = false;
                isActive = true;
                restartLesson();
            }
        });

        fragment.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingScore = false;
                requestGold();
            }
        });
    }

    private void showGoldReward(int gold) {
        // Keeps the larger of the newly awarded gold and the amount already on the resource before
        // opening StudyGuideActivity.
        resource.get_gold = Math.max(gold, resource.get_gold);
        StudyGuideActivity.launchFromResource(this, resource, false);
    }

    //累加结果，方便发送
    private void aggregateResults() {
        // Rebuilds the totals from scratch on each call, so resubmitting does not double-count.
        totalScore = 0.0;
        String audioUrls = "";
        String yunJsons = "";
        String audioSpanTimes = "";

        for (int i = 0; i < sentences.size(); i++) {
            LessonSentenceEntity sentence = sentences.get(i);
            if (i < sentences.size() - 1) {
                yunJsons += sentence.last_yun_json + "\uffe5";
                audioUrls += sentence.last_audio_url + "\uffe5";
                audioSpanTimes += sentence.last_audio_span_time + "\uffe5";
            } else {
                yunJsons += sentence.last_yun_json;
                audioUrls += sentence.last_audio_url;
                audioSpanTimes += sentence.last_audio_span_time;
            }
            totalScore += sentence.last_score;

            // 单个句子的结果
            mergeSentenceResult(sentence);
        }

        // 总得分
        lessonResult.last_score = (int) (totalScore / sentences.size());
        // The average is truncated: scores 70, 80 and 95 total 245, and 245 / 3 = 81.67 is stored
        // as 81.
        lessonResult.last_score_jsons = yunJsons;
        lessonResult.last_score_urls = audioUrls;
        lessonResult.audio_span_times = audioSpanTimes;

        // The star level is derived from the average as a fraction, so 81 is passed as 0.81.
        lessonResult.star = ScoreLevelHelper.levelFor(lessonResult.last_score / 100.f, ScoreLevelHelper.ExerciseType.Emigrated);
    }
}
