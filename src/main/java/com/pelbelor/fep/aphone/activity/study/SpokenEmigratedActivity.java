/*
 * Runs a scripted dialogue drill for one lesson: sentences from the local lesson table fill a list
 * the user cannot scroll, and the activity moves it one row at a time, either playing the row's
 * model audio or waiting for the user to record it. Control loops: advanceSentence scrolls and
 * fades rows, the scroll listener posts the reached list position to messageHandler, and the
 * handler either plays audio, whose completion calls advanceSentence, or shows the recorder, whose
 * score display calls advanceSentence when dismissed. With more than one speaker the script runs
 * twice with roles swapped through demoMode; with one speaker the user records every line in a
 * single pass. Reaching the closing spacer row in the recording pass builds a LessonResultEntity
 * from the per-sentence scores, submits it, and opens the result screen. currentIndex, demoMode
 * and the sentence list are shared by all of these steps, and the countdown dialog must finish
 * before the first advance.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dao.LessonDao;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.PracticeMode;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.event.PkEvent;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.spoken.LessonEmSentenceEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisualizer;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * Implements RequestCallback so the submit request reports to onSuccess and onFailure; the pause
 * button and the three pause-dialog items are routed to this activity's onClick.
 */
public class SpokenEmigratedActivity extends ForegroundStatActivity implements RequestCallback
{
    /**
     * Touch is disabled on this list, so only advanceSentence and setSelection move it; the code
     * treats its top visible child as the current sentence row.
     */
    @ViewInject(R.id.lv_talk_item_container)
    private ListView                    talkListView;
    @ViewInject(R.id.rv_talk_recorder)
    private RecorderVisualizer          recorderVisualizer;
    @ViewInject(R.id.ib_pause)
    private ImageButton                 pauseButton;             //暂停按钮

    @ViewInject(R.id.tv_change_role)
    private TextView                    changeRoleView;          //切换角色的提示View
    /**
     * Whether it is showing also decides what onResume and the scroll listener do.
     */
    private Dialog                      pauseDialog;             //暂停弹窗
    private CountDownDialog             countDownDialog;         //倒计时弹窗
    private MediaPlayerController       audioPlayer;
    private ObjectAnimator            alphaAnimator;
    /**
     * One listener shared by every sentence playback; each completion advances the drill.
     */
    private PlaybackController.PlayCompleteListener playCallback;
    private SentenceAdapter             adapter;
    /**
     * Created in initComponentValue and left null when no lessonId or no sentences were found;
     * computeResult fills it and the submit request sends it.
     */
    private LessonResultEntity          result;
    private int                         lessonId;
    /**
     * The recorder guide is requested on each recording turn until the helper returns true.
     */
    private boolean                     guideShown;
    private VoiceRecordController       recordController;
    /**
     * 只是放课文的音频
     */
    private boolean                     demoMode   = true;
    /**
     * 当前需要使用音频的句子
     */
    private int                         currentIndex        = 0;
    private int                         scrollDuration      = 1500;            //滚动动画的时间
    private Boolean                     shareChecked        = false;
    private double                      totalScore          = 0;               //总分
    /**
     * Cleared before deliberate exits so the onPause that follows does not pop the pause dialog
     * while the activity closes.
     */
    private boolean                     shouldSaveOnPause   = true;
    private ArrayList<LessonSentenceEntity> sentences           = new ArrayList<>();             //闯关模式使用的句子
    /**
     * Sentences that received a score or were skipped through the failure dialog; submitResult
     * sends only once its size equals sentences.size(). Cleared when a countdown finishes.
     */
    private Set<LessonSentenceEntity>       scoredSentences     = Collections.synchronizedSet(new HashSet<LessonSentenceEntity>());
    /**
     * Created during activity construction, so it runs on the main thread; msg.what is the list
     * position the scroll just reached, and that row's view type picks the action.
     */
    private Handler                     messageHandler  = new Handler()
                                                        {
                                                            @Override
                                                            public void handleMessage(Message msg)
                                                            {
                                                                int item = msg.what;
                                                                // Left row: in the first pass the app plays it, in
                                                                // the second pass the user records it.
                                                                if (adapter.getItemViewType(item) == 0)
                                                                {
                                                                    // After a finished scroll the current row sits at
                                                                    // the top, so child 0 is the row to highlight.
                                                                    SentenceAdapter.ViewHolder currentViewHolder = (SentenceAdapter.ViewHolder) talkListView.getChildAt(0).getTag();
                                                                    if (currentViewHolder != null && currentViewHolder.textView != null)
                                                                    {
                                                                        currentViewHolder.textView.setTextColor(getResources().getColor(
                                                                                R.color.common_txt_orange));
                                                                    }
                                                                    if (demoMode)
                                                                    {
                                                                        playSentenceAudio(item);
                                                                    }
                                                                    else
                                                                    {
                                                                        if (!guideShown)
                                                                        {
                                                                            guideShown = GuideHelper.showRecorderOrangeGuide(SpokenEmigratedActivity.this,
                                                                                    (ViewGroup) getWindow().getDecorView(), "SPOKEN_EMIGRATE_GUIDE", 17);
                                                                        }
                                                                        recorderVisualizer.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                                else if (adapter.getItemViewType(item) == 1)
                                                                {
                                                                    // Right row mirrors the left: recorded by the user
                                                                    // in the first pass, played by the app in the
                                                                    // second.
                                                                    SentenceAdapter.ViewHolder currentViewHolder = (SentenceAdapter.ViewHolder) talkListView.getChildAt(0).getTag();
                                                                    currentViewHolder.textView.setTextColor(getResources().getColor(R.color.common_txt_orange));
                                                                    if (demoMode)
                                                                    {
                                                                        if (!guideShown)
                                                                        {
                                                                            guideShown = GuideHelper.showRecorderOrangeGuide(SpokenEmigratedActivity.this,
                                                                                    (ViewGroup) getWindow().getDecorView(), "SPOKEN_EMIGRATE_GUIDE", 17);
                                                                        }
                                                                        recorderVisualizer.setVisibility(View.VISIBLE);
                                                                    }
                                                                    else
                                                                    {
                                                                        playSentenceAudio(item);
                                                                    }
                                                                }
                                                                else if (adapter.getItemViewType(item) == 2)
                                                                {
                                                                    // Spacer row: in the first pass it resets to the top
                                                                    // and starts the swapped pass after two seconds; in
                                                                    // the recording pass it submits.
                                                                    if (demoMode)
                                                                    {
                                                                        // Only the trailing spacer equals getCount() - 1, so
                                                                        // the role-change hint is shown only at the end of
                                                                        // the script.
                                                                        if (item == adapter.getCount() - 1)
                                                                        {
                                                                            showFinishHint();
                                                                        }
                                                                        // Back to 0 so the delayed advanceSentence lands on
                                                                        // position 1 again.
                                                                        currentIndex = 0;
                                                                        talkListView.setSelection(0);
                                                                        postDelayed(new Runnable()
                                                                        {
                                                                            @Override
                                                                            public void run()
                                                                            {
                                                                                hideFinishHint();
                                                                                advanceSentence();
                                                                                // Flipped after advanceSentence starts; the scroll
                                                                                // lasts scrollDuration, so the idle message for
                                                                                // position 1 is handled with false.
                                                                                demoMode = false;
                                                                            }
                                                                        }, 2000);
                                                                    }
                                                                    else
                                                                    {
                                                                        submitResult();
                                                                    }

                                                                }
                                                            }
                                                        };
    /**
     * extend is the boxed 0-based sentence index that recordCurrentSentence passed to the
     * controller.
     */
    private void onRecordError(final Object currentIndex)
    {
        showRecordFailDialog(currentIndex);
    }

    /**
     * Retry only closes the dialog, leaving currentIndex and the recorder as they are so the same
     * line can be recorded again; Continue stores an empty, zero-scored attempt, counts the
     * sentence as scored so submission is not blocked, and moves on.
     */
    private void showRecordFailDialog(final Object currentIndex)
    {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("继续", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recorderVisualizer.setVisibility(View.GONE);
                // Here currentIndex is the Integer parameter, a 0-based sentence index, not the
                // list-position field it shadows.
                sentences.get((Integer) currentIndex).last_yun_json = "";
                sentences.get((Integer) currentIndex).last_audio_url = "";
                sentences.get((Integer) currentIndex).last_score = 0;
                scoredSentences.add(sentences.get((Integer) currentIndex));
                advanceSentence();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Saves the evaluator JSON, the local audio path and an averaged score on the sentence, then
     * shows the score; dismissing that display reaches onDialogDismissed, which advances.
     */
    private void saveSentenceScore(final String yun_json, String audioFilePath, final Object currentIndex)
    {
        recorderVisualizer.setVisibility(View.GONE);
        PCResult result = new PCResult();

        // If parsing throws, the empty PCResult created above is kept and the score stays 0.
        try
        {
            result = Response.getGson().fromJson(yun_json, PCResult.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SpokenEmigratedActivity.this.sentences.get((Integer) currentIndex).last_yun_json = yun_json;
        SpokenEmigratedActivity.this.sentences.get((Integer) currentIndex).last_audio_url = audioFilePath;
        SpokenEmigratedActivity.this.sentences.get((Integer) currentIndex).last_score = 0;
        if (result.lines != null && !result.lines.isEmpty())
        {
            for (int i = 0; i < result.lines.size(); i++)
            {
                sentences.get((Integer) currentIndex).last_score += result.lines.get(i).score * 100.0;
            }

            sentences.get((Integer) currentIndex).last_score /= result.lines.size();
        }

        // Added before showScore so the count checked by submitResult already includes this
        // sentence.
        scoredSentences.add(sentences.get((Integer) currentIndex));
        recordController.showScore(SpokenEmigratedActivity.this.sentences.get(((Integer) currentIndex)).last_score / 100);
    }
    /**
     * The id travels as the lessonId extra, which initComponentValue reads with -1 meaning absent.
     */
    public static void launch(Context context, int lessonId)
    {
        Intent intent = new Intent(context, SpokenEmigratedActivity.class);
        intent.putExtra("lessonId", lessonId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Views must be injected before initComponentEvent dereferences them, and that method
        // builds the dialogs that onResume reads right after onCreate.
        setContentView(R.layout.spoken_emigrated_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Resets any recording in progress once the screen is no longer visible.
        recordController.reset();
    }
    @Override
    public void initComponentEvent()
    {
        // The listener below ties every recording callback back to the sentence under
        // currentIndex.
        recordController = new VoiceRecordController(this, recorderVisualizer, true);
        recordController.setListener(new VoiceRecordController.RecordCallback()
        {
            @Override
            public void onPressDown()
            {
                // Pressing the recorder cuts off any playback first.
                if(audioPlayer!=null){
                    audioPlayer.stop();
                }
                // currentIndex must point at a sentence row (1..size) whose entry is non-null; at
                // a spacer position such as 0 or size + 1 the press is aborted with a toast.
                if(sentences==null||sentences.size()<=0||currentIndex<=0||currentIndex>sentences.size()
                        ||sentences.get(currentIndex-1)==null){
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    recordController.abort();
                }
            }

            @Override
            public void onLongPressTip()
            {
                // Recording is started from the long-press callback, not from onRecordStart.
                recordCurrentSentence();
            }

            @Override
            public void onRecordStart()
            {
            }
            @Override
            public void onCancelled(int audioLength)
            {
                // The duration is kept on the sentence even for a cancelled attempt, guarded to a
                // valid sentence position.
                if (currentIndex > 0 && currentIndex <= sentences.size())
                {
                    sentences.get(currentIndex - 1).last_audio_span_time = audioLength;
                }
            }

            @Override
            public void onEvaluated(SpeechEvaluator speechEvaluator, EvalException exception, SpeechEvaluator.EvalMode evalMode, SpeechEvaluator.ErrorType errorType,
                            Object extend, int audioLength)
            {
                if (exception != null)
                {
                    // These two codes lead to the permission dialog and the activity finishes;
                    // every other exception goes to the retry dialog.
                    if (exception.errorCode == -1001 || exception.errorCode == -1002)
                    {
                        AppDialogs.showRecordPermissionDialogAndFinish(SpokenEmigratedActivity.this, true);
                    }
                    else
                    {
                        onRecordError(extend);
                    }
                }
                else
                {
                    // An evaluation callback without an exception also goes to the retry dialog
                    // after the duration is saved; scores arrive through onResult.
                    if (currentIndex > 0 && currentIndex <= sentences.size())
                    {
                        sentences.get(currentIndex - 1).last_audio_span_time = audioLength;
                    }

                    onRecordError(extend);
                }
            }

            @Override
            public void onResult(String yun_json, String audioFilePath, SpeechEvaluator.ErrorType errorMessage, Object extend, int audioLength)
            {
                if (currentIndex > 0 && currentIndex <= sentences.size())
                {
                    sentences.get(currentIndex - 1).last_audio_span_time = audioLength;
                }
                // extend identifies the sentence the attempt belongs to, as set in
                // recordCurrentSentence.
                saveSentenceScore(yun_json,audioFilePath,extend);
            }

            @Override
            public void onDialogDismissed()
            {
                // Closing the score display is what moves the drill past a recorded line.
                advanceSentence();
            }
        });

        // The dialogs are built before initTalkList, whose scroll listener reads pauseDialog.
        initRecorderView();
        initPauseDialog();
        initCountDownDialog();
        initPlayer();
        initTalkList();
        changeRoleView.setVisibility(View.GONE);
        pauseButton.setOnClickListener(this);
    }

    private void initTalkList()
    {
        adapter = new SentenceAdapter();
        talkListView.setAdapter(adapter);
        // Disabled so the user cannot scroll; positions change only through advanceSentence and
        // setSelection.
        talkListView.setEnabled(false);
        talkListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Only the end of a scroll starts the next step, so playback or recording waits
                // until the new row has settled at the top.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    // A scroll that ends under the pause dialog must not start playback or
                    // recording.
                    if (pauseDialog.isShowing())
                    {
                        // 暂停时停留在当前句的位置
                        talkListView.setSelection(currentIndex);
                    }
                    else
                    {
                        // Keeps msg.what within adapter positions, e.g. 0..4 for three sentences.
                        if (currentIndex < adapter.getCount())
                        {
                            messageHandler.sendEmptyMessage(currentIndex);
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
            }
        });
    }

    private void initPlayer()
    {
        audioPlayer = MediaPlayerController.getInstance();
        // Wrapped in runOnUiThread because advanceSentence touches views and starts animators.
        playCallback = new PlaybackController.PlayCompleteListener()
        {
            @Override
            public void onComplete()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        advanceSentence();
                    }
                });
            }
        };
    }
    @Override
    public void initComponentValue()
    {
        // Clears recordings left by an earlier run and recreates the folder before any recording
        // happens.
        FileUtils.deleteFiles(AppConfig.getRecordPath());
        new File(AppConfig.getRecordPath()).mkdirs();

        // -1 means the extra was missing; then nothing loads, result stays null and the list holds
        // only the two spacers.
        lessonId = getIntent().getIntExtra("lessonId", -1);

        if (lessonId != -1)
        {
            ArrayList<LessonSentenceEntity> msentences = (ArrayList<LessonSentenceEntity>) LessonSentenceDao
                    .getInstance().findByLessonId(lessonId);

            // An empty lesson also returns early with result left null.
            if (msentences == null || msentences.size() == 0)
            {
                return;
            }
            sentences.addAll(msentences);
            // A lone speaker has no roles to swap, so demoMode is false and the single pass is the
            // recording pass.
            demoMode = !isSingleSpeaker();
            result = new LessonResultEntity();
            result.lesson_id = lessonId;
            result.uid = OwnApplicationLike.getUserId();
            ArrayList<LessonEmSentenceEntity> em_sentence_results = new ArrayList<LessonEmSentenceEntity>();
            
            for(int i=0;i<msentences.size();i++){
                LessonEmSentenceEntity temp = new LessonEmSentenceEntity();
                temp.lesson_id = lessonId;
                temp.uid = OwnApplicationLike.getUserId();
                temp.sentence_id = msentences.get(i).sentence_id;
            }
            result.em_sentence_results = em_sentence_results;
        }
    }
    /**
     * True when there are no sentences or every avatar_url equals the first one's; speakers are
     * told apart only by avatar_url, as in getItemViewType.
     */
    private boolean isSingleSpeaker()
    {
        if (sentences.size() == 0)
        {
            return true;
        }

        String avatarUrl = sentences.get(0).avatar_url;
        for (int i = 0; i < sentences.size(); i++)
        {
            if (!sentences.get(i).avatar_url.equals(avatarUrl))
            {
                return false;
            }
        }
        return true;
    }
    @Override
    protected void onResume()
    {
        // On first start the pause dialog is hidden, so the countdown runs; after returning from
        // the background onPause has shown the pause dialog, so the countdown is dismissed and the
        // user picks Continue or Restart.
        if (!pauseDialog.isShowing())
        {
            countDownDialog.start();
        }
        else
        {
            countDownDialog.dismiss();
        }
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Unless the activity is closing on purpose, going to the background pauses the drill and
        // shows the pause dialog.
        if (shouldSaveOnPause)
        {
            if(countDownDialog.isShowing()){
                countDownDialog.dismiss();
            }
            pausePractice();
        }
        audioPlayer.stop();
        // Drops queued step messages and the delayed role-swap runnable so nothing fires while
        // paused.
        messageHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Logger.log("onDestory", "onDestory");
        // Pending messages are removed before the player is released so no handler step can call
        // into it afterwards.
        messageHandler.removeCallbacksAndMessages(null);
        audioPlayer.release();
        pauseDialog.dismiss();
        countDownDialog.dismiss();
        if(recordController!=null){
            recordController.release();
        }
        super.onDestroy();
    }

    private void initRecorderView()
    {
        // The recorder stays hidden until the handler reaches a line the user must record.
        recorderVisualizer.setBackground(getResources().getDrawable(R.drawable.recorder_orange_normal_small));
        recorderVisualizer.setVisibility(View.GONE);
    }
    private void initCountDownDialog()
    {
        countDownDialog = new CountDownDialog(this, R.style.FullScreenTimeCountDownDialog);
        // Each countdown finish starts a fresh attempt: the evaluation cache, total and scored set
        // are cleared and the list moves from the leading spacer to the first sentence.
        countDownDialog.setOnFinishListener(new CountDownDialog.OnFinishListener()
        {
            @Override
            public void onFinish()
            {
                // 清除评测缓存
                FileUtils.deleteFiles(AppConfig.getEvalCachePath());
                totalScore = 0;
                scoredSentences.clear();
                advanceSentence();
            }
        });
    }
    private void initPauseDialog()
    {
        // The three items route to onClick; the dialog cannot be cancelled, so one of them has to
        // be chosen.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.spoken_dialog_emigrated_pause,
                null);
        layout.findViewById(R.id.tv_dialog_back).setOnClickListener(this);
        layout.findViewById(R.id.tv_dialog_continue).setOnClickListener(this);
        layout.findViewById(R.id.tv_dialog_restart).setOnClickListener(this);
        pauseDialog = new Dialog(this, R.style.TalkPauseDialog);
        pauseDialog.setCancelable(false);
        pauseDialog.setContentView(layout);
    }
    /**
     * 暂停练习并显示暂停弹窗
     */
    private void pausePractice()
    {
        // Stops playback, snaps the current row back to the top, shows the pause dialog and hides
        // the recorder; onResume and the scroll listener check this dialog to stay paused.
        audioPlayer.stop();
        talkListView.setSelection(currentIndex);
        pauseDialog.show();
        recorderVisualizer.setVisibility(View.GONE);
    }
    @Override
    public void onClick(View v)
    {
        // Back leaves, Continue re-runs the current step, Restart begins again from the countdown,
        // and the pause button opens the pause dialog.
        switch (v.getId())
        {
        case R.id.tv_dialog_back:
        {
            // Cleared so the onPause run by finish does not show the pause dialog again.
            shouldSaveOnPause = false;
            finish();
        }
            break;
        case R.id.tv_dialog_continue:
        {
            // Clears anything queued before resumePractice re-sends the current step.
            messageHandler.removeCallbacksAndMessages(null);
            resumePractice();
        }
            break;
        case R.id.tv_dialog_restart:
        {
            restartPractice();
        }
            break;
        case R.id.ib_pause:
            pausePractice();
            break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the activity through the default handling; clearing the flag keeps onPause
        // from showing the pause dialog on the way out.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            shouldSaveOnPause = false;
            recorderVisualizer.setVisibility(View.GONE);
            messageHandler.removeCallbacksAndMessages(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * currentIndex 0 means the pause came before the first sentence or during the two-second
     * role-swap delay, so the hint is hidden and the list advances to position 1; otherwise the
     * current step runs again, replaying audio or reopening the recorder.
     */
    private void resumePractice()
    {
        pauseDialog.dismiss();
        if(currentIndex==0){
            hideFinishHint();
            advanceSentence();
        }else{
            messageHandler.sendEmptyMessage(currentIndex);
        }
    }
    /**
     * Returns to the top with the first-pass role setting; the countdown's onFinish then clears
     * scores and advances.
     */
    private void restartPractice()
    {
        talkListView.setSelection(0);
        audioPlayer.stop();
        currentIndex = 0;
        recorderVisualizer.setVisibility(View.GONE);
        demoMode = !isSingleSpeaker();
        pauseDialog.dismiss();
        countDownDialog.start();
    }

    /**
     *推进到下一个句子
     */
    private void advanceSentence()
    {
        // Moves to the next list position: the scroll ends idle, and the scroll listener turns
        // that into the handler message for the new currentIndex.
        currentIndex++;
        // Scrolls by the top row's bottom plus one pixel so the next row becomes the top child: a
        // 200 px row flush with the top gives a 201 px scroll.
        int itemHeight=talkListView.getChildAt(0).getBottom();
        talkListView.smoothScrollBy(itemHeight + 1, scrollDuration);
        // The row leaving the top fades out over the same time as the scroll.
        alphaAnimator = ObjectAnimator.ofFloat(talkListView.getChildAt(0), "alpha", 1.0f, 0.0f);
        alphaAnimator.setDuration(scrollDuration);
        alphaAnimator.start();

        // Polls every 50 ms for up to about a second, since the rows below may not exist as
        // children until the scroll brings them in.
        new Thread()
        {
            private boolean running     = true;
            private boolean flashLeft   = false;
            private boolean flashRight  = false;
            private int     threadTimer = 0;

            public void run()
            {
                while (running)
                {
                    if (talkListView.getChildAt(1) != null && !flashLeft)
                    {
                        final View nextView = talkListView.getChildAt(1);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The row becoming current fades from 0.4 to full over the rest of
                                // the scroll time: found after 200 ms it fades over 1500 - 200 =
                                // 1300 ms.
                                alphaAnimator = ObjectAnimator.ofFloat(nextView, "alpha", 0.4f, 1.0f);
                                alphaAnimator.setDuration(scrollDuration - threadTimer);
                                alphaAnimator.start();
                                flashLeft = true;
                            }
                        });
                        flashLeft = true;
                    }
                    // The row after that is brought up to 0.4 as a preview, and the loop stops
                    // once it is found.
                    if (talkListView.getChildAt(2) != null && !flashRight)
                    {
                        final View nextView = talkListView.getChildAt(2);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                alphaAnimator = ObjectAnimator.ofFloat(nextView, "alpha", 0.0f, 0.4f);
                                alphaAnimator.setDuration(scrollDuration - threadTimer);
                                alphaAnimator.start();
                                flashLeft = true;
                            }
                        });
                        flashRight = true;
                        break;
                    }
                    // Stops after just over a second when no third row appears, e.g. near the end
                    // of the list.
                    if (threadTimer > 1000)
                    {
                        threadTimer = 0;
                        running = false;
                        break;
                    }
                    SystemClock.sleep(50);
                    threadTimer += 50;
                }
            }
        }.start();
    }
    /**
     * 播放句子音频
     */
    private void playSentenceAudio(int index)
    {
        // index is a list position, so the audio of sentences.get(index - 1) plays; completion
        // runs playCallback, which advances.
        recorderVisualizer.setVisibility(View.GONE);
        audioPlayer.playFile(AppConfig.getAudioPath(sentences.get(index - 1).standard_audio_id), playCallback);

        // Updates the top row's progress arc every 100 ms with position over duration while the
        // player is active: 3000 of 6000 ms gives 0.5.
        new Thread()
        {
            @Override
            public void run()
            {
                SentenceAdapter.ViewHolder currentViewHolder = (SentenceAdapter.ViewHolder) talkListView.getChildAt(0).getTag();
                while (audioPlayer.isActive() && currentViewHolder != null)
                {
                    currentViewHolder.progressArc.setProgress(
                            audioPlayer.getCurrentPosition() * 1.0f / audioPlayer.getDuration(), true);
                    SystemClock.sleep(100);
                }
            }
        }.start();
    }
    /**
     * 播放完毕显示切换角色提示的View
     */
    private void showFinishHint()
    {
        // Shown with a two-second fade-out, matching the delay before the second pass starts.
        changeRoleView.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(2000);
        changeRoleView.startAnimation(alphaAnimation);
    }
    private void hideFinishHint()
    {
        // Also used before restarting from position 0, so the hint never stays over the first
        // sentence.
        changeRoleView.setVisibility(View.GONE);
        changeRoleView.clearAnimation();
    }
    /**
     * 提交评测结果到服务器
     */
    private void submitResult()
    {
        // computeResult runs every time, but the request is sent only when the scored set covers
        // all sentences; the ratio is sent as an int, e.g. 0.6 becomes 60.
        computeResult();
        if (scoredSentences.size() == sentences.size())
        {
            showLoadingDialog("正在打分");
            execute(RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST, result,
                    PracticeMode.Emigrated, (int) (ScoreUtil.getOralTestRatio() * 100)), this);
        }
    }
    /**
     * 录制
     */
    private void recordCurrentSentence()
    {
        // currentIndex - 1 is the sentence index; it is boxed and passed as extend, and returns in
        // onResult or onEvaluated to name the sentence the attempt belongs to.
        LessonSentenceEntity sentence = sentences.get(currentIndex - 1);
        recordController.startRecord(Integer.valueOf(currentIndex - 1),
                sentence.english_text, sentence.remark_text, ScoreUtil.getOralTestRatio());
    }
    /**
     * On a successful submit, an EventBus event announces the finished run, the id in the response
     * data goes into result.share_id, and the result screen opens.
     */
    @Override
    public void onSuccess(Request request, Response res)
    {
        if (res != null && res.isSuccess())
        {
            switch (request.getType())
            {
            case ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST:
            {
                EventBus.getDefault().post(new PkEvent(PkEvent.PkEventType.EMIGRATED));
                Integer shareId = (Integer) res.getData();
                Logger.log("getShareId", shareId + "   " + shareChecked);
                if (shareChecked)
                {
                    result.share_id = shareId;
                }
                result.share_id = shareId;
                hideLoadingDialog();
                finishWithResult();
            }
                break;
            default:
                break;
            }
        }
        else
        {
            // A response that is not successful keeps the user here and shows its message.
            toast(res.getMessage());
            hideLoadingDialog();
        }
    }
    /**
     * On failure the user may resend the same result; declining opens the result screen with
     * share_id 0.
     */
    @Override
    public void onFailure(Request request, String errorObject)
    {
        hideLoadingDialog();
        switch (request.getType())
        {
        case ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST:
        {
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setCancelable(false);

            dialog.setMessage("闯关分数提交失败，是否重试？");
            dialog.setPositiveButton("确定", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showLoadingDialog();
                    execute(
                            RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST, result,
                                    PracticeMode.Emigrated, (int) (ScoreUtil.getOralTestRatio() * 100)),
                            SpokenEmigratedActivity.this);
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("取消", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    result.share_id = 0;
                    finishWithResult();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
            break;
        default:
            break;
        }
    }
    /**
     * Exposes n sentences as n + 2 rows: a spacer as tall as the list at each end, so the first
     * sentence can scroll to the top and the last can leave it. Rows switch between the left and
     * right layouts each time the speaker changes.
     */
    public class SentenceAdapter extends BaseAdapter
    {
        private final int    endType    = 2;
        private final int    leftType   = 0;
        private final int    rightType  = 1;
        /**
         * speakerToggle and currentAvatarUrl are scratch values recomputed on every
         * getItemViewType call.
         */
        private int          speakerToggle   = 0;
        private String       currentAvatarUrl;

        @Override
        public Object getItem(int position)
        {
            return getSentence(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public int getCount()
        {
            // Three sentences give positions 0..4, with 0 and 4 as spacers.
            return sentences == null ? 0 : sentences.size() + 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position == 0 || position == getCount() - 1)
            {
                return endType;
            }
            if (position == 1)
            {
                return leftType;
            }

            // Walks the sentences up to position - 1 and flips side on each avatar_url change:
            // avatars A, A, B, A give types 0, 0, 1, 0 for positions 1..4. Each call costs time
            // proportional to position.
            currentAvatarUrl = sentences.get(0).avatar_url;
            speakerToggle = 0;
            // index +1 = position, position之前的句子是否属于同一个讲话者
            for (int i = 2; i <= position; i++)
            {
                if (!sentences.get(i - 1).avatar_url.equals(currentAvatarUrl))
                {
                    currentAvatarUrl = sentences.get(i - 1).avatar_url;
                    speakerToggle = (speakerToggle + 1) % 2;
                }
            }
            return speakerToggle;
        }

        @Override
        public int getViewTypeCount()
        {
            // Three types so the ListView recycles spacers, left rows and right rows separately,
            // which keeps the ViewHolder tag cast matched to its layout.
            return 3;
        }

        public LessonSentenceEntity getSentence(int position)
        {
            // Valid only for sentence positions 1..n; position 1 maps to sentences.get(0).
            return sentences.get(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            int type = getItemViewType(position);

            if (type == endType)
            {
                // A spacer takes the list's height when first created, so it fills the screen at
                // either end.
                if (convertView == null)
                {
                    convertView = new View(SpokenEmigratedActivity.this);
                    convertView
                            .setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, parent.getHeight()));
                }
                // Every row's view id is set to its list position.
                convertView.setId(position);
            }
            else if (type == leftType)
            {
                if (convertView == null)
                {
                    convertView = getLayoutInflater().inflate(R.layout.spoken_emigrated_left_item, parent, false);
                    convertView.setTag(new ViewHolder(convertView));
                }
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                // Recycled rows go back to black text because the handler turns the current row
                // orange.
                viewHolder.textView.setTextColor(getResources().getColor(R.color.common_txt_black));
                viewHolder.progressArc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
                viewHolder.progressArc.setLineWidthDP(2);
                if (viewHolder != null)
                {
                    viewHolder.textView.setText(sentences.get(position - 1).english_text);
                    // In the first pass left rows carry the script avatar and right rows the
                    // user's; the second pass swaps them, so the user's avatar marks the lines the
                    // user records.
                    if (demoMode)
                    {
                        bindSentenceAvatar(viewHolder, position);
                    }
                    else
                    {
                        bindUserAvatar(viewHolder);
                    }
                }
                convertView.setId(position);
            }
            else if (type == rightType)
            {
                if (convertView == null)
                {
                    convertView = getLayoutInflater().inflate(R.layout.spoken_emigrated_right_item, parent, false);
                    convertView.setTag(new ViewHolder(convertView));
                }
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.textView.setTextColor(getResources().getColor(R.color.common_txt_black));
                viewHolder.progressArc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
                viewHolder.progressArc.setLineWidthDP(2);
                if (viewHolder != null)
                {
                    viewHolder.textView.setText(sentences.get(position - 1).english_text);
                    if (demoMode)
                    {
                        bindUserAvatar(viewHolder);
                    }
                    else
                    {
                        bindSentenceAvatar(viewHolder, position);
                    }
                }
                convertView.setId(position);
            }

            // Every row starts invisible through a 1 ms animation to alpha 0; advanceSentence
            // fades rows in as they move up.
            alphaAnimator = ObjectAnimator.ofFloat(convertView, "alpha", 0.0f, 0.0f);
            alphaAnimator.setDuration(1);
            alphaAnimator.start();

            return convertView;
        }
        /**
         * 给句子的头像设置资源图片
         */
        private void bindSentenceAvatar(ViewHolder viewHolder, int position)
        {
            // Resets the arc to an empty, unanimated state and shows the sentence's avatar_url, or
            // a fixed resource URI when it is empty.
            viewHolder.progressArc.setStyle(0);
            viewHolder.progressArc.setProgress(0, false);

            if(!DisplayUtils.isEmpty(getSentence(position).avatar_url)){
                viewHolder.avatarView.setImageURI(ImageLoader
                        .toUri(getSentence(position).avatar_url));
            }else{
                viewHolder.avatarView.setImageURI(Uri.parse("res:///2130837888"));
            }
        }
        /**
         * 给用户的头像设置资源图片
         */
        private void bindUserAvatar(ViewHolder viewHolder)
        {
            // Same as bindSentenceAvatar, but the image comes from the logged-in user's info, with
            // the same fixed resource URI when that avatar is empty.
            viewHolder.progressArc.setStyle(0);
            viewHolder.progressArc.setProgress(0, false);
            if( !DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)){
                viewHolder.avatarView.setImageURI(ImageLoader
                        .toUri(OwnApplicationLike.getUserInfo().avatar_url));
            }else{
                viewHolder.avatarView.setImageURI(Uri.parse("res:///2130837888"));
            }
        }
        /**
         * Holds the arc, text and avatar views of a sentence row; spacer rows carry no tag, so no
         * holder.
         */
        public class ViewHolder
        {
            ProgressArc progressArc;
            TextView    textView;
            SimpleDraweeView avatarView;
            public ViewHolder(View view)
            {
                progressArc = (ProgressArc) view.findViewById(R.id.pa_icon);
                textView = (TextView) view.findViewById(R.id.tv_talk);
                avatarView = (SimpleDraweeView) view.findViewById(R.id.sv_user_icon);
            }
        }
    }
    /**
     * 此方法用来将评测数据保存至result中
      */
    private void mergeSentenceResult(LessonSentenceEntity sentenceEntity)
    {
        // Updates the em_sentence_results entry with the same sentence_id, resetting its _id to 0,
        // or appends a new entry copied from the sentence when none matches, so each sentence has
        // at most one entry after repeated runs.
        if (result.em_sentence_results == null)
        {
            result.em_sentence_results = new ArrayList<LessonEmSentenceEntity>();
        }

        boolean found = false;
        for (int i = 0; i < result.em_sentence_results.size(); i++)
        {
            if (result.em_sentence_results.get(i).sentence_id == sentenceEntity.sentence_id)
            {
                LessonEmSentenceEntity sentenceResult = result.em_sentence_results.get(i);
                sentenceResult.last_audio_span_time = sentenceEntity.last_audio_span_time;
                sentenceResult.last_score_json = sentenceEntity.last_yun_json;
                sentenceResult.last_score_url = sentenceEntity.last_audio_url;
                sentenceResult._id = 0;
                found = true;
                break;
            }
        }

        if (!found)
        {

            LessonEmSentenceEntity sentenceResult = new LessonEmSentenceEntity();
            sentenceResult.last_audio_span_time = sentenceEntity.last_audio_span_time;
            sentenceResult.last_score_json = sentenceEntity.last_yun_json;
            sentenceResult.last_score_url = sentenceEntity.last_audio_url;
            sentenceResult.lesson_id = sentenceEntity.lesson_id;
            sentenceResult.sentence_id = sentenceEntity.sentence_id;
            sentenceResult.uid = sentenceEntity.uid;

            result.em_sentence_results.add(sentenceResult);

        }
    }
    private void finishWithResult()
    {
        // Cleared first so the onPause triggered by finish does not show the pause dialog.
        shouldSaveOnPause = false;
        SpokenEmResultActicity.start(this, result, true);
        finish();
    }
    private void computeResult()
    {
        // Joins each sentence's JSON, audio path and duration into three strings separated by ￥
        // with no trailing separator, e.g. three sentences give j1￥j2￥j3, and merges each sentence
        // into em_sentence_results.
        int index = 0;
        totalScore = 0;
        String last_score_jsons = new String();
        String last_score_urls = new String();
        String last_audio_span_times = new String();
        while (index < sentences.size())
        {
            LessonSentenceEntity sentenceResult = sentences.get(index);
            if (index < sentences.size() - 1)
            {
                last_score_jsons += sentenceResult.last_yun_json + "￥";
                last_score_urls += sentenceResult.last_audio_url + "￥";
                last_audio_span_times += sentenceResult.last_audio_span_time + "￥";
            }
            else
            {
                last_score_jsons += sentenceResult.last_yun_json;
                last_score_urls += sentenceResult.last_audio_url;
                last_audio_span_times += sentenceResult.last_audio_span_time;
            }
            totalScore += sentenceResult.last_score;
            index++;
            mergeSentenceResult(sentenceResult);
        }
        // Integer average of per-sentence scores: 70, 80 and 90 give 80, and the star level is
        // then looked up with 0.8.
        result.last_score = (int) (totalScore / sentences.size());
        result.last_score_jsons = last_score_jsons;
        result.last_score_urls = last_score_urls;
        result.audio_span_times = last_audio_span_times;
        result.star = ScoreUtil.getScoreLevel(result.last_score / 100.0f, ScoreUtil.ScoreType.Emigrated);
        
        // The locally stored lesson star is raised, never lowered: a saved 2 with a new 3 is
        // updated, a saved 3 with a new 2 is kept.
        LessonEntity localinfo = LessonDao.getInstance().getLesson(lessonId);
        if (localinfo != null)
        {
            if (localinfo.star < result.star)
            {
                localinfo.star = result.star;
                LessonDao.getInstance().update(localinfo);
            }
        }
    }
}
