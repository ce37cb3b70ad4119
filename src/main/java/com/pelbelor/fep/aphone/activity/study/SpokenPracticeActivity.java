/*
 * Runs a sentence-by-sentence speaking practice screen for one lesson. Sentences are loaded from
 * LessonSentenceDao by the "lesson_id" extra into a ListView, and tapping a row selects it and
 * plays its standard audio. The recorder view records the selected sentence for evaluation; the
 * result is parsed into a PCResult, averaged into last_score, saved through the DAO, submitted
 * with a request and redrawn as colored words and a score badge on the visible row. The record
 * button replays the user's own recording from a local file or the stored URL. selectedIndex,
 * playingIndex and recordingIndex (-1 when unset) and the isPlaying flags are shared by the list,
 * the player callbacks and the recorder callbacks, and play-all mode chains rows through the
 * completion listener and scrollToPosition.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.PCWord;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.ui.StressDrawableSpan;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.OralTextUtils;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlayCompleteListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.gjyy.aphone.R;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * Title: 情景口语
 * <p/>
 */
public class SpokenPracticeActivity extends ForegroundStatActivity implements RequestCallback {
    /**
     * True while a row's standard audio plays; playbackListener.onStart then keeps the record
     * button's arc empty instead of tracking progress. Cleared on completion and when the recorder
     * is pressed.
     */
    public boolean isPlayingSample = false;
    /**
     * True while the user's own recording plays from the record button; onRecordButtonClick uses
     * it to choose between pause/resume and starting playback again.
     */
    public boolean isPlayingUserAudio = false;

    @ViewInject(value = R.id.lv_practice_container)
    private ListView practiceList;
    @ViewInject(value = R.id.rl_bottom_buttons)
    private RelativeLayout bottomButtons;
    /**
     * Clicks on this arc replay the user's recording of the selected sentence; its foreground
     * switches between the play and pause icons and its progress is the playback fraction.
     */
    @ViewInject(value = R.id.pa_progress_record)
    private ProgressArc recordButton;                       //圆按钮
    /**
     * Shown by ItemHolder.select only when the selected sentence already has an evaluation result,
     * and by showScore after a new one; otherwise it is set INVISIBLE, so it keeps its space in
     * the layout.
     */
    @ViewInject(value = R.id.rl_progress_record)
    private RelativeLayout recordProgressLayout;                //圆按钮与分数父布局
    @ViewInject(value = R.id.sv_user_icon)
    private SimpleDraweeView userIcon;
    /**
     * Passed to VoiceRecordController, whose callbacks in initComponentValue drive recording and
     * scoring.
     */
    @ViewInject(value = R.id.rv_recorder)
    private RecorderVisulizerView recorderView;
    @ViewInject(value = R.id.tv_back)
    private TextView backText;
    @ViewInject(value = R.id.ib_play)
    private ImageButton playButton;
    @ViewInject(value = R.id.ib_setting)
    private ImageView settingButton;
    @ViewInject(value = R.id.tv_emigrated)
    private TextView emigratedText;
    @ViewInject(value = R.id.tv_cycle_state)
    private TextView cycleStateText;
    /**
     * Created on the first settings click and then reused; applyDisplayMode dismisses it and is
     * reached only from this dialog's radio buttons, so it is non-null there.
     */
    private Dialog settingDialog;
    /**
     * Backing list for the adapter, filled once from the DAO; positions here match ListView
     * positions and are also used as the recorder tag.
     */
    private ArrayList<LessonSentenceEntity> sentences = new ArrayList<LessonSentenceEntity>();
    /**
     * Shared player from MediaPlayerController.getInstance(); released in onDestroy.
     */
    private MediaPlayerController audioPlayer;
    private VoiceRecordController recorder;

    private PlaybackListener playbackListener;
    private PlayCompleteListener playCompleteListener;

    /**
     * Row last selected by a click or scrollToPosition, or -1 before any click. Recording, replay
     * and play-all all work on this index.
     */
    private int selectedIndex = -1;
    /**
     * Row whose audio was last started; reset to -1 when playback stops or completes.
     * onRecordButtonClick compares it with selectedIndex to decide between starting and toggling
     * playback.
     */
    private int playingIndex = -1;
    /**
     * Row being recorded or scored, or -1. Any other value makes a new press abort with a wait
     * message, so the result, cancel, dismiss, failure-dialog and onStop paths each set it back to
     * -1.
     */
    private int recordingIndex = -1;

    /**
     * When true, showWordColors tints each scored word by its score level; when false, scored text
     * is set without color spans.
     */
    private boolean colorWords = true;
    /**
     * Turns on StressDrawableSpan marking of [1] words in rows that have no result yet.
     */
    private boolean highlightStress = false;
    /**
     * When true, the character after each [2] word is shown as '~' and '~' in evaluated words is
     * kept; when false, those '~' become spaces before matching.
     */
    private boolean tildeMode = false;
    /**
     * Row text visibility, changed only through applyDisplayMode; showEnglish also decides whether
     * scored rows are recolored when bound.
     */
    private boolean showEnglish = true;
    private boolean showChinese = false;

    private boolean loopPlay = true;//值为true为单次播放，否则为循环播放
    /**
     * True while play-all runs; the list and record button are disabled, and each sample
     * completion moves on to the next row.
     */
    private boolean isAutoPlaying = false;

    private int lessonId;

    /**
     * Record button foregrounds: play when idle or paused, pause while the user's recording plays.
     */
    private int playIconRes = R.drawable.forum_btn_play;
    private int pauseIconRes = R.drawable.forum_btn_pause;

    /**
     * Background thread polling playback progress; it is interrupted before each new playback and
     * on recorder press-down, and the interrupt resets the record button.
     */
    private Thread progressThread;
    private PracticeAdapter adapter;
    /**
     * Set just before each showScore call: true for a fresh result, so the score is also passed to
     * recorder.showScore; false when bindItem redraws a stored result.
     */
    private boolean shouldReportScore;

    /**
     * Has no message handling; it is used only to delay sample playback after a row click and to
     * cancel that pending post when the recorder is pressed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    private void onRecordFailed(Object tag) {
        showRecordFailedDialog(tag);
    }

    /**
     * After a failed evaluation, "重试" only dismisses the dialog and frees recordingIndex so a new
     * press can start. "继续" clears the stored JSON, URL and score of the tagged sentence and
     * redraws its row with a null result, which shows the whole English text in red with the blank
     * face badge.
     */
    private void showRecordFailedDialog(final Object tag) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setNegativeButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                recordingIndex = -1;
            }
        });
        dialog.setPositiveButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tag is the position passed to recorder.startRecord in startRecording, so it
                // names the sentence that was recorded.
                sentences.get((Integer) tag).last_yun_json = "";
                sentences.get((Integer) tag).last_audio_url = "";
                sentences.get((Integer) tag).last_score = 0;
                View itemView = findVisibleItemView(recordingIndex);
                if (itemView != null && itemView.getTag() != null) {
                    ItemHolder holder = (ItemHolder) itemView.getTag();
                    if (holder != null) {
                        showWordColors(recordingIndex, null, holder);
                        shouldReportScore = true;
                        showScore(null, holder, true);
                    }
                }
                dialog.dismiss();
                recordingIndex = -1;
            }
        });
        dialog.show();
    }

    /**
     * 启动This.
     *
     * @param context   the context
     * @param lessonId  Lesson Id
     */
    public static void launch(Context context, int lessonId) {
        Intent intent = new Intent(context, SpokenPracticeActivity.class);
        intent.putExtra("lesson_id", lessonId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spoken_practice_activity);
        ViewUtils.inject(this);
        // initComponentEvent must run first: it creates the adapter that initComponentValue
        // notifies after loading sentences.
        this.initComponentEvent();
        this.initComponentValue();
        // Clicks row 0 once the list can show it, which selects the row and plays its standard
        // audio; with no sentences this returns at once.
        scrollToPosition(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen drops any recording in progress and frees recordingIndex so the next
        // press is not blocked.
        recordingIndex = -1;
        recorder.reset();
    }

    @Override
    public void initComponentEvent() {
        initPlayer();

        adapter = new PracticeAdapter();
        practiceList.setAdapter(adapter);

        // The arc starts with the play icon and no progress.
        recordButton.setForegroundResource(playIconRes);
        recordButton.setLineWidthDP(1);
        recordButton.setStyle(0);
        resetRecorderBackground();

        // The avatar is loaded only when the user has a URL; otherwise the layout's image stays.
        if (!DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
            userIcon.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
        }
        backText.setOnClickListener(this);
        playButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        emigratedText.setOnClickListener(this);

        practiceList.setOnItemClickListener(new ItemClickHandler());
        recordButton.setOnClickListener(this);
        cycleStateText.setOnClickListener(this);
        GuideHelper.showRecorderOrangeGuide(this,(ViewGroup)getWindow().getDecorView() ,"SPOKEN_PRACTICE_GUIDE", 6);
    }

    /**
     * Installs the shared player's state listener and builds the completion listener that is
     * passed with every playFile and playStream call in this class.
     */
    private void initPlayer() {
        audioPlayer = MediaPlayerController.getInstance();
        playbackListener = new PlaybackListener() {
            @Override
            public void onStop() {
                // Stopping clears playingIndex, which is why the delayed play tasks set it again
                // right before starting.
                recordButton.setProgress(0, false);
                recordButton.setForegroundResource(playIconRes);
                playingIndex = -1;
            }

            @Override
            public void onStart() {
                // Sample playback leaves the arc empty with the play icon; the user's recording
                // gets the pause icon and a progress thread.
                if (isPlayingSample) {
                    recordButton.setProgress(0, false);
                    recordButton.setForegroundResource(playIconRes);
                } else {
                    recordButton.setForegroundResource(pauseIconRes);
                    startProgressUpdates(recordButton);
                }
            }

            @Override
            public void onPause() {
                recordButton.setForegroundResource(playIconRes);
            }

            @Override
            public void onComplete() {
                recordButton.setProgress(0, false);
                recordButton.setForegroundResource(playIconRes);
            }
        };
        audioPlayer.setListener(playbackListener);

        // Runs when a playback finishes, and does its UI work through runOnUiThread. Outside
        // play-all mode it only clears the flags and playingIndex.
        playCompleteListener = () -> {
            playingIndex = -1;
            SpokenPracticeActivity.this.runOnUiThread(() -> {
                isPlayingSample = false;
                isPlayingUserAudio = false;

                if (isAutoPlaying) {
                    int position = (selectedIndex + 1);
                    // Past the last row: with 5 sentences and selectedIndex 4, position is 5. If
                    // loopPlay is true, play-all ends, the list is re-enabled and the bottom bar
                    // slides back from its width to 0; if false, the chain wraps to row 0.
                    if (position == adapter.getCount()) {

                        if (loopPlay) {
                            isAutoPlaying = false;
                            setListEnabled(true);
                            playButton.setBackgroundResource(R.drawable.media_start_orange2);
                            com.nineoldandroids.animation.Animator animator = ObjectAnimator.ofFloat(bottomButtons, "translationX", new float[]{bottomButtons.getWidth(), 0.0F});
                            animator.setDuration(300L);
                            animator.start();
                            return;
                        } else {
                            position = 0;
                        }
                    }
                    // Clicks the next row, which selects it and plays its sample; that sample's
                    // completion continues the chain.
                    scrollToPosition(position);
                }
            });
        };
    }

    private void resetRecorderBackground() {
        recorderView.setBackground(getResources().getDrawable(R.drawable.recorder_orange_normal_small));
    }

    @Override
    public void initComponentValue() {
        // The recorder reports press, long-press, evaluation, cancel and dismiss through the
        // callbacks below; each evaluation carries the tag given in startRecording.
        recorder = new VoiceRecordController(this, recorderView, true);
        recorder.setListener(new VoiceRecordController.RecordCallback() {
            @Override
            public void onRecordStart() {

            }

            @Override
            public void onLongPressTip() {
                // The recording target is fixed to the selected row at this moment; an empty list
                // or no selection (-1) aborts with a toast instead of recording.
                recordingIndex = selectedIndex;
                if (sentences == null || sentences.size() <= 0 || recordingIndex < 0 || recordingIndex >= sentences.size() || sentences.get(recordingIndex) == null) {
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    recorder.abort();
                } else {
                    startRecording();
                }
            }

            @Override
            public void onPressDown() {
                // A press stops any playback, cancels a pending delayed sample start and ends the
                // progress thread before recording can begin.
                if (audioPlayer != null)
                    audioPlayer.stop();
                mHandler.removeCallbacksAndMessages(null);
                if (progressThread != null)
                    progressThread.interrupt();
                isPlayingSample = false;
                isPlayingUserAudio = false;
                // recordingIndex still being set means an earlier recording is being scored, so
                // the new press is aborted.
                if (recordingIndex != -1) {
                    toast("当前正在打分，请稍等一下");
                    recorder.abort();
                }
            }

            @Override
            public void onEvaluated(com.e.oraleval.core.SpeechEvaluator evaluator, com.e.oraleval.core.EvalException e, com.e.oraleval.core.SpeechEvaluator.EvalMode evalMode, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object tag, int spanTime) {
                // A null exception still leads to the retry dialog; error codes -1001 and -1002
                // instead show the record permission dialog and finish, and any other code also
                // shows the retry dialog. The span time is stored first.
                if (e == null) {
                    if (recordingIndex > -1 && recordingIndex < sentences.size())
                        sentences.get(recordingIndex).last_audio_span_time = spanTime;
                    onRecordFailed(tag);
                } else if (e.errorCode == -1001 || e.errorCode == -1002) {
                    AppDialogs.showRecordPermissionDialogAndFinish(SpokenPracticeActivity.this, true);
                    recordingIndex = -1;
                } else {
                    onRecordFailed(tag);
                }
            }

            @Override
            public void onResult(String resultJson, String audioUrl, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object tag, int spanTime) {
                // The span time is kept because playRemoteAudio later passes last_audio_span_time
                // as the stream duration of last_audio_url.
                if (recordingIndex > -1 && recordingIndex < sentences.size())
                    sentences.get(recordingIndex).last_audio_span_time = spanTime;

                saveSentenceScore(resultJson, audioUrl, tag);
            }

            @Override
            public void onDialogDismissed() {
                recordingIndex = -1;
            }

            @Override
            public void onCancelled(int spanTime) {
                if (recordingIndex > -1 && recordingIndex < sentences.size())
                    sentences.get(recordingIndex).last_audio_span_time = spanTime;
                recordingIndex = -1;
            }

        });
        // Makes sure the recording directory exists before any recording starts.
        File file = new File(AppConfig.getRecordDir());
        if (!file.exists()) {
            file.mkdirs();
        }

        // -1 means no extra was given; the list then stays empty.
        lessonId = this.getIntent().getIntExtra("lesson_id", -1);
        if (lessonId != -1) {
            ArrayList<LessonSentenceEntity> lessonSentences = (ArrayList<LessonSentenceEntity>) LessonSentenceDao.getInstance().findByLessonId(lessonId);
            if (lessonSentences != null && lessonSentences.size() != 0){
                sentences.addAll(lessonSentences);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        // Clears the player's listener; each play method installs playbackListener again before
        // starting, so button updates come back with the next playback.
        audioPlayer.setListener(null);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops playback whenever the activity is paused.
        audioPlayer.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared player and the recorder.
        audioPlayer.release();
        EventBus.getDefault().unregister(this);
        if (recorder != null)
            recorder.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ib_play:
                togglePlayAll(v);
                break;
            case R.id.rb_show_ch:
                applyDisplayMode(true, false);
                break;
            case R.id.rb_show_en:
                applyDisplayMode(false, true);
                break;
            case R.id.rb_show_ch_en:
                applyDisplayMode(true, true);
                break;
            case R.id.pa_progress_record:
                onRecordButtonClick(v);
                break;
            case R.id.tv_emigrated:
                SpokenEmigratedActivity.launch(this, lessonId);
                break;
            // Toggles the repeat setting: selected sets loopPlay false, so play-all wraps to row
            // 0; unselected sets it true, so play-all stops after the last row.
            case R.id.tv_cycle_state:
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    loopPlay = false;
                    cycleStateText.setText("循环播放");
                } else {
                    loopPlay = true;
                    cycleStateText.setText("播放一次");
                }
                break;
            case R.id.ib_setting:
                // Built on first use; its radio buttons route their clicks back to this onClick.
                if (settingDialog == null) {
                    createSettingDialog();
                }
                settingDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Passes recordingIndex as the tag, the English text, remark_text and the score ratio from
     * ScoreUtil; the tag comes back in onResult and onEvaluated.
     */
    private void startRecording() {
        LessonSentenceEntity sentence = sentences.get(recordingIndex);

        recorder.startRecord(recordingIndex, sentence.english_text, sentence.remark_text, ScoreUtil.getOralTestRatio());
    }

    /**
     * Frees recordingIndex first, parses the JSON (a parse error is logged and leaves an empty
     * PCResult), stores result, URL and score on the tagged sentence, persists and submits it,
     * then redraws its row if it is attached.
     */
    private void saveSentenceScore(String result, String audio, Object tag) {
        recordingIndex = -1;

        PCResult pcResult = new PCResult();
        try {
            pcResult = Response.getGson().fromJson(result, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int position = (Integer) tag;
        LessonSentenceEntity sentence = sentences.get(position);
        sentence.last_yun_json = result;
        sentence.last_audio_url = audio;
        // Clearing the local path makes playCurrentSentence stream last_audio_url for the new
        // recording.
        sentence.last_audio_path = "";
        sentence.last_score= 0;

        // last_score is the mean of the line scores times 100: lines scoring 0.5 and 1.0 give (50
        // + 100) / 2 = 75. With no lines it stays 0.
        if(pcResult.lines != null && !pcResult.lines.isEmpty()){
            for(int i =0 ;i < pcResult.lines.size() ;i++){
                sentence.last_score += pcResult.lines.get(i).score * 100;
            }
            sentence.last_score = sentence.last_score/pcResult.lines.size();
        }
        LessonSentenceDao.getInstance().updateBySentenceId(sentence);

        // The ratio is sent as an integer percentage; the reply reaches onSuccess or onFailure of
        // this activity.
        execute(RequestFactory.create(ApiRegistry.SUBMIT_SENTENCE_RESULT_REQUEST, sentence, (int) (ScoreUtil.getOralTestRatio() * 100)), this);

        // Only a row attached to the list is redrawn here; a row off screen is drawn from the
        // stored JSON by bindItem when it scrolls in.
        View view = findVisibleItemView(position);
        if (view != null && view.getTag() != null) {
            ItemHolder holder = (ItemHolder) view.getTag();
            if (holder != null) {
                showWordColors(position, pcResult, holder);
                shouldReportScore = true;
                showScore(pcResult, holder, true);
            }
        }
    }

    /**
     * The first click on a newly selected row plays its recording; while that recording is the
     * current audio, clicks pause or resume it; in any other case, such as while the row's sample
     * plays, the recording starts again.
     */
    private void onRecordButtonClick(View v) {
        if (playingIndex != selectedIndex) {
            playingIndex = selectedIndex;
            playCurrentSentence(v);
        } else if (isPlayingUserAudio) {
            toggleRecordPlayback((ProgressArc) v);
        } else {
            playCurrentSentence(v);
        }
    }

    /**
     * A local file is used only when last_audio_path is set and the file exists; otherwise the
     * stored URL is streamed with the stored span time as its duration.
     */
    private void playCurrentSentence(View view) {
        String localFilePath = getLocalAudioPath(sentences.get(selectedIndex));
        if (localFilePath == null || localFilePath.isEmpty() || !new File(localFilePath).exists()) {
            playRemoteAudio((ProgressArc) view, sentences.get(selectedIndex).last_audio_url, sentences.get(selectedIndex).last_audio_span_time);
        } else {
            playLocalAudio((ProgressArc) view, localFilePath);
        }
    }

    /**
     * Interrupting the old progress thread resets the arc, and playbackListener is installed again
     * because onResume clears it. If the player is still active it is stopped and the file starts
     * 50 ms later, setting playingIndex again because playbackListener.onStop clears it.
     */
    private void playLocalAudio(ProgressArc view, String filePath) {
        if (progressThread != null)
            progressThread.interrupt();
        resetRecordButton();

        audioPlayer.setListener(playbackListener);
        // The flags change only when the record button is the target.
        if (view.equals(recordButton)) {
            isPlayingUserAudio = true;
            isPlayingSample = false;
        }
        playingIndex = selectedIndex;

        if (audioPlayer.isActive()) {
            audioPlayer.stop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playingIndex = selectedIndex;
                    audioPlayer.playFile(filePath, playCompleteListener);
                }
            }, 50);
        } else {
            audioPlayer.playFile(filePath, playCompleteListener);
        }
    }

    /**
     * Uses the same stop-then-delay sequence as playLocalAudio, but marks the playback as a sample
     * so the arc shows no progress.
     */
    private void playSampleAudio(String filePath) {
        if (progressThread != null)
            progressThread.interrupt();
        resetRecordButton();

        isPlayingSample = true;
        isPlayingUserAudio = false;
        audioPlayer.setListener(playbackListener);

        playingIndex = selectedIndex;
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playingIndex = selectedIndex;
                    audioPlayer.playFile(filePath, playCompleteListener);
                }
            }, 50);
        } else {
            audioPlayer.playFile(filePath, playCompleteListener);
        }
    }

    /**
     * Streaming counterpart of playLocalAudio; duration is the span time the recorder reported for
     * this sentence.
     */
    private void playRemoteAudio(final ProgressArc view, final String url, final int duration) {
        if (progressThread != null)
            progressThread.interrupt();
        resetRecordButton();

        audioPlayer.setListener(playbackListener);
        if (view.equals(recordButton)) {
            isPlayingUserAudio = true;
            isPlayingSample = false;
        }
        playingIndex = selectedIndex;
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playingIndex = selectedIndex;
                    audioPlayer.playStream(url, playCompleteListener, duration);
                }
            }, 50);
        } else {
            audioPlayer.playStream(url, playCompleteListener, duration);
        }
    }

    /**
     * With origin true, returns the standard audio file of row index from its standard_audio_id;
     * with false, returns the local recording path of the selected row.
     */
    private String getAudioPath(int index, boolean origin) {
        if (origin) {
            return AppConfig.getAudioPath(sentences.get(index).standard_audio_id);
        } else {
            return getLocalAudioPath(sentences.get(selectedIndex));
        }
    }

    private String getLocalAudioPath(LessonSentenceEntity sentence) {
        return sentence.last_audio_path;
    }

    /**
     * Pauses or resumes the user's recording. On pause the arc is frozen at position / duration,
     * so 1500 of 3000 ms gives 0.5; on resume a new progress thread takes over.
     */
    private void toggleRecordPlayback(ProgressArc view) {
        if (audioPlayer.isActive()) {
            audioPlayer.pause();
            if (view.equals(recordButton)) {
                view.setForegroundResource(playIconRes);
            }
            float percentage = audioPlayer.getCurrentPosition() * 1f / audioPlayer.getDuration();
            view.setProgress(percentage, false);
        } else {
            audioPlayer.resume();
            if (view.equals(recordButton)) {
                view.setForegroundResource(pauseIconRes);
            }
            startProgressUpdates(view);
        }
    }

    private void resetRecordButton() {
        recordButton.setProgress(0, false);
        recordButton.setForegroundResource(playIconRes);
    }

    /**
     * Polls every 50 ms while the player is active and posts position / duration to the arc on the
     * UI thread. The loop ends without a reset when playback stops; an interrupt resets the button
     * and ends the loop.
     */
    private void startProgressUpdates(final ProgressArc view) {
        progressThread = new Thread() {
            @Override
            public void run() {
                while (audioPlayer.isActive()) {
                    SpokenPracticeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            float percentage = audioPlayer.getCurrentPosition() * 1f / audioPlayer.getDuration();
                            view.setProgress(percentage, true);
                        }
                    });
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        SpokenPracticeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetRecordButton();
                            }
                        });
                        break;
                    }
                }
            }
        };
        progressThread.start();
    }


    /**
     * @param showChinese 是否显示中文
     * @param showEnglish 是否显示英文
     */
    private void applyDisplayMode(boolean showChinese, boolean showEnglish) {
        // Rebinding all rows applies the new visibility; scored rows are recolored only while
        // English is shown.
        this.showChinese = showChinese;
        this.showEnglish = showEnglish;
        adapter.notifyDataSetChanged();
        settingDialog.dismiss();
    }

    /**
     * 创建设置Dialog
     */
    private void createSettingDialog() {
        settingDialog = new Dialog(this, R.style.TalkSettingDialog);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_talk_setting, null);

        RadioButton showCh = (RadioButton) layout.findViewById(R.id.rb_show_ch);
        RadioButton showEn = (RadioButton) layout.findViewById(R.id.rb_show_en);
        RadioButton showChEn = (RadioButton) layout.findViewById(R.id.rb_show_ch_en);

        showCh.setOnClickListener(this);
        showEn.setOnClickListener(this);
        showChEn.setOnClickListener(this);

        // English-only is checked first, matching the initial showEnglish true and showChinese
        // false.
        showEn.setChecked(true);

        settingDialog.setContentView(layout);
        settingDialog.setCancelable(true);
        settingDialog.setCanceledOnTouchOutside(true);
        Window window = settingDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchors the dialog at the bottom right, 2 dp from the side edge and 68 dp from the
        // bottom.
        window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        params.x = DisplayUtils.dip2px(this, 2);
        params.y = DisplayUtils.dip2px(this, 68);
        window.setAttributes(params);
    }

    /**
     * Adapter over sentences; each row keeps its ItemHolder as the view tag, which the click
     * handler and findVisibleItemView read back.
     */
    public class PracticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sentences.size();
        }

        @Override
        public Object getItem(int i) {
            return getSentence(i);
        }

        public LessonSentenceEntity getSentence(int i) {
            return sentences.get(i);
        }

        @Override
        public long getItemId(int i) {
            // sentence_id is the item id that scrollToPosition passes to performItemClick.
            return sentences.get(i).sentence_id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Logger.log("listVIew", "new VIew");
            ItemHolder itemHolder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.spoken_practice_item, viewGroup, false);
                itemHolder = new ItemHolder();
                ViewUtils.inject(itemHolder, view);
                view.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) view.getTag();
            }
            // The last row gets 40 px of bottom padding; recycled rows must lose it again, hence
            // the else branch.
            if (i == getCount() - 1) {
                itemHolder.container.setPadding(0, 0, 0, 40);
            } else {
                itemHolder.container.setPadding(0, 0, 0, 0);
            }
            bindItem(i, itemHolder);

            return view;
        }

        /**
         * Rows with no result show plain or marked-up text with the badge hidden; scored rows
         * parse last_yun_json and show colored words and the stored score without animation.
         * Selection and language visibility are applied last in both cases.
         */
        private void bindItem(int i, ItemHolder holder) {
            holder.chineseText.setText(getSentence(i).chinese_text);
            holder.englishText.setText(getSentence(i).english_text);
            if (!DisplayUtils.isEmpty(getSentence(i).avatar_url)) {
                holder.iconView.setImageURI(ImageLoader.toUri(getSentence(i).avatar_url));
            } else {
                holder.iconView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            }
            if (getSentence(i).last_yun_json == null || getSentence(i).last_yun_json.isEmpty()) {

                holder.chineseText.setText(getSentence(i).chinese_text.trim());

                String remarkText = getSentence(i).remark_text;
                String englishText = getSentence(i).english_text;
                // remark_text carries the [1] and [2] markers used for tilde and stress marking;
                // without it the English text is shown unchanged.
                if(remarkText != null && !remarkText.isEmpty()){

                    ArrayList<String> redWords = new ArrayList<>();
                    ArrayList<String> blackWords = new ArrayList<>();
                    splitMarkedWords(remarkText, redWords, blackWords);

                    int offset = -1;
                    StringBuilder stringBuilder = new StringBuilder(englishText);
                    // Each [2] word is searched from just after the previous match and the
                    // character after it becomes '~': "get up now" with [2]get becomes "get~up
                    // now". One character replaces one, so offsets in the builder stay valid for
                    // the span.
                    if(tildeMode){
                        if (blackWords.size() != 0) {
                            for (int i1 = 0; i1 < blackWords.size(); i1++) {
                                offset = offset + 1;
                                offset = stringBuilder.indexOf(blackWords.get(i1), offset);
                                stringBuilder.replace(offset + blackWords.get(i1).length(), offset + blackWords.get(i1).length() + 1, "~");
                            }
                        }
                    }

                    SpannableString span = new SpannableString(stringBuilder.toString());

                    // Each [1] word is stressed at its next occurrence; a word that is not found
                    // is skipped.
                    if (highlightStress) {
                        if (redWords.size() != 0) {
                            offset = -1;
                            for (int i1 = 0; i1 < redWords.size(); i1++) {
                                offset = offset + 1;
                                offset = stringBuilder.indexOf(redWords.get(i1), offset);
                                if (offset != -1) {
                                    span.setSpan(new StressDrawableSpan(Color.BLACK, getResources().getDrawable(R.drawable.black_stress)), offset, offset + redWords.get(i1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                    holder.englishText.setText(span);
                } else {
                    holder.englishText.setText(getSentence(i).english_text);
                }

                holder.resultText.setVisibility(View.GONE);
            } else {
                Logger.log("lastResultJson", getSentence(i).last_yun_json);
                PCResult result = new PCResult();
                try {
                    result = Response.getGson().fromJson(sentences.get(i).last_yun_json, PCResult.class);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                holder.resultText.setVisibility(View.VISIBLE);

                // Word coloring is skipped while English is hidden.
                if (showEnglish)
                    showWordColors(i, result, holder);
                // Cleared so that redrawing a stored score does not pass it to recorder.showScore.
                shouldReportScore = false;
                showScore(result, holder, false);
            }
            // Rows are recycled, so every bind resets the selection state; select also updates the
            // shared record button area for the selected row.
            if (i != selectedIndex) {
                holder.unselect();
                holder.container.setSelected(false);
            } else {
                holder.select(i);
                holder.container.setSelected(true);
            }

            if (showChinese) {
                holder.chineseText.setVisibility(View.VISIBLE);
            } else {
                holder.chineseText.setVisibility(View.GONE);
            }

            if (showEnglish) {
                holder.englishText.setVisibility(View.VISIBLE);
            } else {
                holder.englishText.setVisibility(View.GONE);
            }
        }


    }

    private void setListEnabled(boolean enabled) {
        // Disables row clicks and the record button during play-all.
        practiceList.setEnabled(enabled);
        recordButton.setEnabled(enabled);
    }

    /**
     * Starting slides the bottom bar right by its width, switches to the pause icon and clicks the
     * selected row to begin the chain; with no selection (-1) scrollToPosition does nothing.
     * Stopping reverses the slide, stops the player and clears playingIndex.
     */
    private void togglePlayAll(View view) {
        if (!isAutoPlaying) {
            isAutoPlaying = true;
            setListEnabled(false);
            com.nineoldandroids.animation.Animator animator = ObjectAnimator.ofFloat(bottomButtons, "translationX", new float[]{0.0F, bottomButtons.getWidth()});
            animator.setDuration(300L);
            animator.start();
            view.setBackgroundResource(R.drawable.media_pause_orange2);
            scrollToPosition(selectedIndex);
        } else {
            isAutoPlaying = false;
            playingIndex = -1;
            setListEnabled(true);
            final com.nineoldandroids.animation.Animator animator = ObjectAnimator.ofFloat(bottomButtons, "translationX", new float[]{bottomButtons.getWidth(), 0.0F});
            animator.setDuration(300L);
            animator.start();
            audioPlayer.stop();
            view.setBackgroundResource(R.drawable.media_start_orange2);
        }
    }


    private class ItemClickHandler implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Only attached rows are re-highlighted here; others pick up the selection from
            // selectedIndex when they are bound.
            int firstPosition = practiceList.getFirstVisiblePosition();
            for (int j = 0; j < adapterView.getChildCount(); j++) {
                View child = adapterView.getChildAt(j);
                if (i != (j + firstPosition)) {
                    ((ItemHolder) child.getTag()).unselect();
                    continue;
                }
                ((ItemHolder) child.getTag()).select(i);
            }

            practiceList.smoothScrollToPosition(i);
            selectedIndex = i;
            // If audio is active it is stopped and the sample starts 300 ms later; an earlier
            // pending start is removed first, and the delayed task reads selectedIndex when it
            // runs.
            if (audioPlayer.isActive()) {
                audioPlayer.stop();

                mHandler.removeCallbacksAndMessages(null);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playSampleAudio(getAudioPath(selectedIndex, true));
                    }
                }, 300);
            } else {
                playSampleAudio(getAudioPath(selectedIndex, true));
            }
            if (isAutoPlaying) {
            }
        }
    }

    /**
     * Clicks row position, scrolling first when needed; positions out of range, -1 included, do
     * nothing. An attached row is clicked at once; otherwise the list jumps to put it 300 px from
     * the top and the call repeats 10 ms later on the UI thread. With first visible 3 and 4
     * children, rows 3 to 6 are clicked directly and row 8 needs a jump.
     */
    private void scrollToPosition(final int position) {
        Logger.log("getPostion", position + "'");
        if (position < 0 || position >= adapter.getCount())
            return;
        final int firstPosition = practiceList.getFirstVisiblePosition();
        if (position <= firstPosition + practiceList.getChildCount() - 1 &&
                position >= firstPosition) {

            practiceList.smoothScrollToPosition(position);
            practiceList.performItemClick(practiceList.getChildAt(position - firstPosition), position, adapter.getItemId(position));
        } else {
            practiceList.setSelectionFromTop(position, 300);
            // 等列表定位后再重新尝试点击该项
            new Thread() {
                @Override
                public void run() {
                    SystemClock.sleep(10);
                    SpokenPracticeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scrollToPosition(position);
                        }
                    });
                }
            }.start();
        }
    }


    /**
     * Views of one row, injected by ViewUtils; select and unselect switch the highlight and bold
     * text, and select also shows or hides the shared record button area.
     */
    public class ItemHolder {
        @ViewInject(value = R.id.rl_container)
        LinearLayout container;
        @ViewInject(value = R.id.tv_english)
        TextView englishText;
        @ViewInject(value = R.id.tv_chinese)
        TextView chineseText;
        @ViewInject(value = R.id.tv_result)
        TextView resultText;
        @ViewInject(value = R.id.ll_left_container)
        LinearLayout leftContainer;
        @ViewInject(value = R.id.sdv_icon)
        SimpleDraweeView iconView;

        public void unselect() {
            leftContainer.setSelected(false);
            englishText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        /**
         * recordProgressLayout is shared by all rows, so the most recently selected row decides
         * whether the record button is shown.
         */
        public void select(int i) {
            if (sentences.get(i).last_yun_json != null && !sentences.get(i).last_yun_json.isEmpty())
                recordProgressLayout.setVisibility(View.VISIBLE);
            else
                recordProgressLayout.setVisibility(View.INVISIBLE);
            leftContainer.setSelected(true);
            englishText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    /**
     * Maps an adapter position to an attached child by subtracting the first visible position; a
     * position before it gives null, and callers also check the view and its tag for null.
     */
    private View findVisibleItemView(int i) {
        int firstPosition = practiceList.getFirstVisiblePosition();
        int childCount = practiceList.getChildCount();
        if (firstPosition <= i && (childCount + i - 1) >= i) {
            return practiceList.getChildAt(i - firstPosition);
        } else {
            return null;
        }
    }

    /**
     * Shows the mean line score of a result as a badge. No result, no lines, or a score level of 0
     * from ScoreUtil gives the empty face badge instead; with needanimator the record button area
     * is shown as well.
     */
    private void showScore(PCResult pcResult, final ItemHolder holder, boolean needanimator) {
        if (pcResult == null || pcResult.lines == null || pcResult.lines.size() == 0) {
            holder.resultText.setText("");
            holder.resultText.setBackgroundResource(R.drawable.practice_side_face);
            holder.resultText.setVisibility(View.VISIBLE);
            if(needanimator)
                recordProgressLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Line scores are averaged as stored: two lines scoring a and b give (a + b) / 2, and the
        // badge shows its integer part.
        float score = 0;
        for (int i = 0; i < pcResult.lines.size(); i++) {
            score = (float) (score + pcResult.lines.get(i).score);
        }
        // Kept final for the animation listener, which sets the text when the flip ends.
        final float summenScore = score / pcResult.lines.size();
        score = summenScore;
        if (shouldReportScore) {
            recorder.showScore((int) score);
        }
        if (ScoreUtil.getScoreLevel(score, ScoreUtil.ScoreType.PracticeSentence) > 0) {
            // The 300 ms flip on the Y axis runs only when a fresh result replaces a badge that
            // already shows a number; otherwise the number is set at once.
            if (!needanimator || holder.resultText.getText().toString().isEmpty()) {
                holder.resultText.setText(String.valueOf((int) score));
                holder.resultText.setBackgroundResource(R.drawable.practice_score_icon);
                holder.resultText.setVisibility(View.VISIBLE);
                if(needanimator)
                    recordProgressLayout.setVisibility(View.VISIBLE);
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.resultText, "rotationY", new float[]{0.0F, 360.0F}).setDuration(300L);
                animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator anim) {
                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator anim) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator anim) {
                        holder.resultText.setText(String.valueOf((int) summenScore));
                        holder.resultText.setBackgroundResource(R.drawable.practice_score_icon);
                        holder.resultText.setVisibility(View.VISIBLE);
                        recordProgressLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator anim) {
                    }
                });
                animator.start();
            }
        } else {
            holder.resultText.setText("");
            holder.resultText.setBackgroundResource(R.drawable.practice_side_face);
            holder.resultText.setVisibility(View.VISIBLE);
            if(needanimator)
                recordProgressLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Colors the English text of row i by the per-word scores in pcResult. Without a result or
     * words, the whole text is shown in red through an HTML font tag.
     */
    private void showWordColors(int i, PCResult pcResult, ItemHolder holder) {
        ArrayList<String> redWords = new ArrayList<String>();
        ArrayList<String> blackWords = new ArrayList<String>();
        if (sentences.get(i).remark_text != null)
            splitMarkedWords(sentences.get(i).remark_text, redWords, blackWords);

        String origText = sentences.get(i).english_text;

        int offset = -1;
        StringBuilder stringBuilder = new StringBuilder(origText);
        if(tildeMode){
            if (blackWords.size() != 0) {
                for (int j = 0; j < blackWords.size(); j++) {
                    offset = offset + 1;
                    offset = stringBuilder.indexOf(blackWords.get(j), offset);
                    stringBuilder.replace(offset + blackWords.get(j).length(), offset + blackWords.get(j).length() + 1, "~");
                }
            }
        }

        SpannableString span = new SpannableString(stringBuilder.toString());

        if (pcResult != null && pcResult.lines != null && !pcResult.lines.isEmpty() && pcResult.lines.get(0).words != null) {
            List<PCWord> wordList = new ArrayList<>();
            for (PCLine lines : pcResult.lines) {
                wordList.addAll(lines.words);
            }

            // Words of type 4 are dropped before matching against the text.
            Iterator<PCWord> it = wordList.iterator();
            while (it.hasNext()) {
                if (it.next().type == 4)
                    it.remove();
            }
            int startOffset = 0;
            for (int i1 = 0; i1 < wordList.size(); i1++) {
                PCWord word = wordList.get(i1);

                // The displayed text keeps its spaces in this mode, so '~' in an evaluated word
                // becomes a space before matching; this changes the PCWord's own text.
                if (!tildeMode) word.text = word.text.replace("~", " ");

                offset = stringBuilder.indexOf(word.text, startOffset);
                if (offset == -1) continue;

                startOffset = offset + word.text.length();

                if (startOffset + 1 <= stringBuilder.length())
                    startOffset = startOffset + 1;

                if (colorWords) {
                    // Level 2 is green, level 0 red, and any other level black.
                    if (ScoreUtil.getScoreLevel((float) word.score, ScoreUtil.ScoreType.PracticeWord) == 2) {
                        span.setSpan(new ForegroundColorSpan(OralTextUtils.TextColor.GREEN.argbValue), offset, startOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (ScoreUtil.getScoreLevel((float) word.score, ScoreUtil.ScoreType.PracticeWord) == 0) {
                        span.setSpan(new ForegroundColorSpan(OralTextUtils.TextColor.RED.argbValue), offset, startOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        span.setSpan(new ForegroundColorSpan(OralTextUtils.TextColor.BLACK.argbValue), offset, startOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            holder.englishText.setText(span);
        }else {
            holder.englishText.setText(Html.fromHtml("<font color='#E60013'>" + origText + "</font>"));
        }
    }

    // 带[1]标记的词放入redWords，带[2]标记的词放入blackWords
    private void splitMarkedWords(String remarkText, ArrayList<String> redWords, ArrayList<String> blackWords) {
        // Tokens are split on single spaces; a token containing '[' loses both markers and may
        // land in both lists. "I [1]really [2]want" gives red "really" and black "want"; a '['
        // token with neither marker is dropped.
        String[] words = remarkText.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (words[i].contains("[")) {
                String word = words[i].replace("[1]", "").replace("[2]", "");
                if (words[i].contains("[1]"))
                    redWords.add(word);
                if (words[i].contains("[2]"))
                    blackWords.add(word);
            }
        }
    }

    /**
     * Submission errors are only logged; the score has already been saved locally through the DAO.
     */
    @Override
    public void onFailure(Request request, String errMsg) {
        Logger.log("msg", errMsg);
    }

    /**
     * Nothing is done with a successful submission.
     */
    @Override
    public void onSuccess(Request request, Response response) {

    }
}
