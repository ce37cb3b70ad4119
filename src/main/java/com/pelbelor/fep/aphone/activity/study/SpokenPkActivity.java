/*
 * Runs a two-round spoken PK over a lesson's sentences against a rival's downloaded recordings.
 * The static startPk checks a cached coin cost, requests a match and launches the screen, which
 * pre-deducts the cost, shows finding and ready screens, downloads rival audio, then animates
 * avatars and starts a countdown. Each scrollToNextSentence bumps currentIndex and scrolls that
 * row to the top; on scroll idle talkHandler plays the rival clip or shows the recorder, and each
 * resulting score leads to the next scroll. The closing spacer row swaps sides once, then ends the
 * match, and finishPk submits the totals cached by saveResult.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nineoldandroids.animation.ObjectAnimator;
import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dao.LessonPkResultDao;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.PkEvent;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKInfoEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.fragment.home.OralTaskDialogFragment;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

public class SpokenPkActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.ll_find_rival)
    private LinearLayout findRivalLayout;//pk对手

    @ViewInject(R.id.iv_close)
    private ImageView closeView;//跳过加载

    @ViewInject(R.id.sdv_user_header)
    private SimpleDraweeView userHeaderView;//左侧头像
    @ViewInject(R.id.sdv_rival_header)
    private SimpleDraweeView rivalHeaderView;//右侧头像

    @ViewInject(R.id.iv_pk_icon)
    private ImageView pkIconView;

    @ViewInject(R.id.tv_user_name)
    private TextView userNameView;
    @ViewInject(R.id.tv_rival_name)
    private TextView rivalNameView;

    @ViewInject(R.id.tv_user_record)
    private TextView userRecordView;//左侧内容
    @ViewInject(R.id.tv_rival_record)
    private TextView rivalRecordView;//右侧内容

    @ViewInject(R.id.tv_prepare_tip)
    private TextView prepareTipView;//准备中提示

    @ViewInject(R.id.lv_talk_item_container)
    private ListView talkListView;//pk的聊天记录列表

    @ViewInject(R.id.sdv_user_top_header)
    private SimpleDraweeView userTopHeaderView;
    @ViewInject(R.id.sdv_rival_top_header)
    private SimpleDraweeView rivalTopHeaderView;

    @ViewInject(R.id.iv_pk_top_icon)
    private ImageView pkTopIconView;

    @ViewInject(R.id.tv_prepare_title)
    private TextView prepareTitleView;

    @ViewInject(R.id.tv_top_rival_score)
    private TextView topRivalScoreView;

    @ViewInject(R.id.pb_user_score)
    private ProgressBar userScoreBar;//左侧分数进度条
    @ViewInject(R.id.pb_rival_score)
    private ProgressBar rivalScoreBar;//右侧分数进度条

    @ViewInject(R.id.iv_find_loading)
    private ImageView findLoadingView;

    @ViewInject(R.id.tv_top_user_score)
    private TextView topUserScoreView;

    @ViewInject(R.id.tv_special_time)
    private TextView specialTimeView;//额外加成

    /**
     * Extra keys shared by requestPkMatch, which writes the lesson, the match info and whether a
     * specific rival was chosen, and initComponentValue, which reads them back.
     */
    private static final String LEVEL_ENTITY_KEY = "levelEntity";
    private static final String PK_INFO_KEY = "pkInfo";
    private static final String IS_SPECIFIED_KEY = "is_specified";

    private LessonEntity lesson;
    /**
     * Adapter position of the row at the top of the list, not a sentence index: position 0 is the
     * leading spacer, position k shows sentences.get(k - 1), and sentences.size() + 1 is the
     * closing spacer, so sentence checks use 1..sentences.size() and subtract one.
     */
    private int currentIndex; //当前句子的index

    private LessonPKInfoEntity pkInfo;
    /**
     * Built fresh in initComponentValue; saveResult recomputes its score and joined fields from
     * the sentence list each time, so it reflects every recording made so far.
     */
    private LessonPKResultEntity pkResult;

    private VoiceRecordController recorder;
    /**
     * The last_* fields on these entities are cleared when the screen opens and then hold this
     * match's per-sentence results; saveResult reads them all.
     */
    private ArrayList<LessonSentenceEntity> sentences;


    private MediaPlayerController player;//音频播放器
    /**
     * Shared by every rival clip; its completion adds the rival's stored score for the current
     * row, which in turn schedules the next scroll.
     */
    private PlaybackController.PlayCompleteListener playCallback;
    private TalkAdapter talkAdapter;

    private SoundPool soundPool;//音效播放器
    private int rightSoundId;//回答正确音效
    private int completeSoundId;//完成音效
    private ConfirmDialog exitDialog;

    @ViewInject(R.id.rl_button_container)
    private RelativeLayout buttonWrapView;

    private CountDownDialog countDownDialog;

    /**
     * Moves FINDING, PREPARE, PK, FINISH in that order; the download event, the close dialog and
     * onStop each check it to avoid acting twice or in the wrong phase.
     */
    private PkStage stage;//pk阶段

    private ObjectAnimator alphaAnimator;

    @ViewInject(R.id.rv_talk_recorder)
    private RecorderVisulizerView recorderView;//录音显示view

    /**
     * Milliseconds for both the list scroll and the row fades in scrollToNextSentence; the fade
     * thread subtracts its elapsed wait from it so late fades end with the scroll.
     */
    private int scrollDuration = 1500;
    /**
     * Once GuideHelper reports the guide shown, later turns skip calling it for the rest of this
     * screen.
     */
    private boolean guideShown;//录音引导是否显示

    @ViewInject(R.id.sdv_change_left)
    private SimpleDraweeView changeLeftAvatar;
    @ViewInject(R.id.sdv_change_right)
    private SimpleDraweeView changeRightAvatar;
    @ViewInject(R.id.rl_change_role)
    private RelativeLayout changeRoleLayout;

    /**
     * Counts consecutive own scores above EXCELLENT_SCORE; shown as "× n" and reset to zero by a
     * lower own score or by a new countdown.
     */
    private int streak = 0;//连续高分次数

    /**
     * Static cache of the match cost in hundredths of a coin, the same unit as gold: -1 means not
     * fetched yet, so startPk fetches it once per process and reuses it for later matches and for
     * the pre-deduction in initComponentValue.
     */
    public static int pkCost = -1;

    /**
     * The comparison is strict, so 85 and up extend the streak; the extra animation on
     * specialTimeView uses a separate threshold of above 90.
     */
    private static final int EXCELLENT_SCORE = 84;//超过这个分数会有额外加成

    /**
     * senNum is the tag given to recorder.startRecord, the zero-based sentence index.
     */
    private void onRecordFailed(Object senNum) {
        showRecordFailDialog(senNum);
    }

    private void showRecordFailDialog(final Object senNum) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCanceledOnTouchOutside(false);
        // Retry only closes the dialog: currentIndex is untouched and no scroll happens, so the
        // same sentence stays current and can be recorded again.
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Continue stores the sentence as unscored and moves on, taking the same path as a
        // successful result but with zero points.
        dialog.setNegativeButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recorderView.setVisibility(View.GONE);
                sentences.get((int) senNum).last_yun_json = "";
                sentences.get((int) senNum).last_audio_url = "";
                sentences.get((int) senNum).last_score = 0;
                // Adding zero still plays the score animation and, being an own score, resets the
                // streak.
                addScore(0, true);
                scrollToNextSentence();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Turns the evaluator's JSON into the sentence's stored score, caches the whole match, then
     * adds the points and hands them to the recorder, whose score dialog dismissal triggers the
     * next scroll through onDialogDismissed.
     */
    private void saveRecordResult(String json, String audioUrl, Object senNum) {
        recorderView.setVisibility(View.GONE);
        PCResult result = new PCResult();
        // If parsing throws, the empty PCResult made above is kept, so the lines check below
        // leaves the score at zero.
        try {
            result = Response.getGson().fromJson(json, PCResult.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
        LessonSentenceEntity entity = sentences.get((Integer) senNum);
        entity.last_yun_json = json;
        entity.last_audio_url = audioUrl;
        entity.last_score = 0;

        // The stored score is the mean of line scores times 100: line scores 80 and 90 give 8000 +
        // 9000 = 17000, divided by 2 lines is 8500, and the shown score below is 8500 / 100 = 85.
        if(result.lines != null && !result.lines.isEmpty()) {
            for(int i = 0; i < result.lines.size(); i++) {
                entity.last_score += result.lines.get(i).score * 100.0;
            }
            entity.last_score /= result.lines.size();
        }
        // Must run after the sentence fields are set so the cached totals include this recording.
        saveResult();
        // Whole points, on the same per-sentence scale of 100 that sets the score bar maximum.
        int score = entity.last_score / 100;
        addScore(score, true);
        recorder.showScore(score);
    }

    /**
     * pk入口
     *
     * @param act
     * @param rivalUid  pk对象的uid  0=随机pk  非0指定pk
     * @param lesson
     * @param pkType    为2时直接匹配对手，不确认智慧币
     */
    public static void startPk(final BaseActivity act, final long rivalUid, final LessonEntity lesson, final int pkType) {
        // pkType 2 skips both the cost lookup and the confirmation dialog and asks for a match at
        // once.
        if(pkType == 2) {
            requestPkMatch(act, rivalUid, lesson, pkType);
        } else {
            // -1 marks the cost as not yet fetched; after the first successful config response the
            // value stays cached for the process.
            if(pkCost == -1) {//请求pk花费的智慧币
                act.showLoadingDialog();
                act.execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST, "pk_count"), new RequestCallback() {
                    @Override
                    public void onSuccess(Request request, Response response) {
                        act.hideLoadingDialog();
                        if(response.isSuccess()) {
                            SpokenConfigEntity entity = (SpokenConfigEntity) response.getData();
                            // A missing entity or an empty value is treated as a free match, cost
                            // 0.
                            if(entity == null || DisplayUtils.isEmpty(entity.value)) {
                                pkCost = 0;
                            } else {
                                pkCost = Integer.valueOf(entity.value);
                            }
                            showPkConfirm(act, rivalUid, lesson, pkType);
                        } else {
                            DisplayUtils.showToast(act, response.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Request request, String msg) {
                        act.hideLoadingDialog();
                        DisplayUtils.showToast(act, msg);
                    }
                });
            } else {
                showPkConfirm(act, rivalUid, lesson, pkType);
            }
        }
    }

    private static void showPkConfirm(final BaseActivity act, final long rivalUid, final LessonEntity lesson, final int pkType) {
        // Both gold and pkCost are in hundredths, so dividing by 100 gives whole coins for
        // display: a cost of 500 is shown as 5.
        if(OwnApplicationLike.getUserInfo().memberInfo.gold >= pkCost) {
            final ConfirmDialog dialog = new ConfirmDialog(act);
            dialog.setMessage("PK胜利方将赢得对方的" + pkCost / 100 + "个智慧币");
            dialog.setCancelable(true);
            dialog.setPositiveButton("我要PK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    requestPkMatch(act, rivalUid, lesson, pkType);
                }
            });
            dialog.setNegativeButton("再等等", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // Not enough coins: instead of matching, a task dialog states the current and required
            // coin counts, both divided by 100.
            String content = "您只有" + OwnApplicationLike.getUserInfo().memberInfo.gold / 100 + "个智慧币，PK需要" + pkCost / 100 + "个智慧币，完成下列任务赚取智慧币吧！";
            OralTaskDialogFragment fragment = new OralTaskDialogFragment();
            fragment.showWithTitle(act, content);
        }
    }

    /**
     * 匹配pk对手
     *
     * @param act
     * @param rivalUid
     * @param lesson
     * @param pkType
     */
    private static void requestPkMatch(final BaseActivity act, final long rivalUid, final LessonEntity lesson, final int pkType) {
        // Asks the server for a match for this lesson and rival uid, 0 for a random rival; a
        // successful response with match data opens the PK screen, anything else only shows a
        // toast.
        act.showLoadingDialog();
        RequestSender.send(RequestFactory.create(ApiRegistry.LESSON_PK_REQUEST, lesson.lesson_id, rivalUid, pkType), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                act.hideLoadingDialog();
                if(response.isSuccess()) {
                    LessonPKInfoEntity pkInfo = (LessonPKInfoEntity) response.getData();
                    if(pkInfo == null) {
                        DisplayUtils.showToast(act, "未匹配到对手,请重试！");
                    } else {
                        Intent i = new Intent(act, SpokenPkActivity.class);
                        i.putExtra(LEVEL_ENTITY_KEY, lesson);
                        i.putExtra(PK_INFO_KEY, pkInfo);
                        // Any non-zero rival uid counts as a chosen rival, which only changes the
                        // titles shown while loading.
                        i.putExtra(IS_SPECIFIED_KEY, rivalUid == 0 ? false : true);
                        act.startActivity(i);
                        // When started from the result or robot screen, that screen is finished so
                        // the new match replaces it in the back stack.
                        if(act instanceof SpokenPkResultActivity || act instanceof PKRobotActivity) {
                            //从结果页或机器人页进入pk时关闭来源页
                            act.finish();
                        }
                    }
                } else {
                    DisplayUtils.showToast(act, response.getMessage());
                    act.hideLoadingDialog();
                }
            }

            @Override
            public void onFailure(Request request, String msg) {
                DisplayUtils.showToast(act, "网络连接失败，请重试");
                act.hideLoadingDialog();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spoken_pk_activity);
        ViewUtils.inject(this);
        // Needed for onEventMainThread to receive download state events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        // Disabling the list keeps the user from scrolling it; rows move only through
        // smoothScrollBy and setSelection in this class.
        talkListView.setEnabled(false);
        closeView.setOnClickListener(this);

        // If loading has not reached the PK stage after 10 seconds, the close button appears so
        // the user can skip loading through the exit dialog.
        talkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(stage.equals(PkStage.PREPARE) || stage.equals(PkStage.FINDING)) {
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        }, 10000);

        talkListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state 0 is SCROLL_STATE_IDLE: each time a smooth scroll from
                // scrollToNextSentence ends, the top row position is sent to talkHandler, which
                // starts that row's turn; the closing spacer at getCount() - 1 still passes this
                // check.
                if(scrollState == 0 && currentIndex < talkAdapter.getCount()) {
                    talkHandler.sendEmptyMessage(currentIndex);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void initComponentValue() {
        recorder = new VoiceRecordController(this, recorderView, true);
        recorder.setListener(new VoiceRecordController.RecordCallback() {

            @Override
            public void onPressDown() {
                // Pressing record stops any rival clip still playing.
                if(player != null) {
                    player.stop();
                }
                // Recording needs a sentence row at the top, with currentIndex in
                // 1..sentences.size(); otherwise the press is aborted with a toast, for example
                // while a spacer is current.
                if(sentences == null || sentences.size() <= 0 || currentIndex <= 0 || currentIndex > sentences.size() || sentences.get(currentIndex - 1) == null) {
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    recorder.abort();
                }
            }

            @Override
            public void onLongPressTip() {
                // Recording begins on the long-press tip, not on press down, and always targets
                // the current row's sentence.
                recordCurrent();
            }

            @Override
            public void onRecordStart() {

            }

            @Override
            public void onCancelled(int recordSpanTime) {
                // Cancelled recordings still store their length on the current sentence, which
                // saveResult joins into audio_span_timeStr.
                if(currentIndex > 0 && currentIndex <= sentences.size()) {
                    sentences.get(currentIndex - 1).last_audio_span_time = recordSpanTime;
                }
            }

            @Override
            public void onEvaluated(SpeechEvaluator evaluator2, EvalException se, SpeechEvaluator.EvalMode evalMode, SpeechEvaluator.ErrorType errorType, Object senNum, int recordSpanTime) {
                if(se != null) {
                    // Error codes -1001 and -1002 go to
                    // AppDialogs.showRecordPermissionDialogAndFinish; any other error, and an
                    // evaluation that returns without an exception, both go to the retry dialog.
                    if(se.errorCode == -1001 || se.errorCode == -1002) {
                        AppDialogs.showRecordPermissionDialogAndFinish(SpokenPkActivity.this, true);
                    } else {
                        onRecordFailed(senNum);
                    }
                } else {
                    if(currentIndex > 0 && currentIndex <= sentences.size()) {
                        sentences.get(currentIndex - 1).last_audio_span_time = recordSpanTime;
                    }
                    onRecordFailed(senNum);
                }
            }

            @Override
            public void onResult(String json, String audioUrl, SpeechEvaluator.ErrorType errorType, Object senNum, int recordSpanTime) {
                // The length is stored first so the saveResult call inside saveRecordResult
                // includes it.
                if(currentIndex > 0 && currentIndex <= sentences.size()) {
                    sentences.get(currentIndex - 1).last_audio_span_time = recordSpanTime;
                }
                saveRecordResult(json, audioUrl, senNum);
            }

            @Override
            public void onDialogDismissed() {
                // The recorder's score dialog closing is the step that moves the user's turn on to
                // the next row.
                scrollToNextSentence();
            }
        });

        // Paired with setDelayFlag(false) in onDestroy.
        AppStateHelper.getInstance().setDelayFlag(true);
        // Up to 10 simultaneous streams on the system stream; the loaded ids are later passed to
        // playSound.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
        completeSoundId = soundPool.load(this, R.raw.lesson_complete, 1);
        // Without a lesson nothing can be loaded, so the screen closes before any other setup.
        lesson = (LessonEntity) getIntent().getSerializableExtra(LEVEL_ENTITY_KEY);
        if(lesson == null) {
            finish();
            return;
        }
        pkResult = new LessonPKResultEntity();
        pkResult.lesson_id = lesson.lesson_id;

        Logger.log("pkcourse", "" + lesson.lesson_id);

        // Sentences come from the local store for this lesson; their result fields are cleared so
        // nothing from an earlier session reaches this match's totals.
        sentences = (ArrayList<LessonSentenceEntity>) LessonSentenceDao.getInstance().findByLessonId(lesson.lesson_id);
        for(int i = 0; i < sentences.size(); i++) {
            sentences.get(i).last_audio_path = "";
            sentences.get(i).last_audio_span_time = 0;
            sentences.get(i).last_audio_url = "";
            sentences.get(i).last_yun_json = "";
            sentences.get(i).last_score = 0;
        }
        // Each sentence can add up to 100 points, so both bars run 0..sentences.size() * 100:
        // three sentences give a maximum of 300.
        rivalScoreBar.setMax(sentences.size() * 100);
        userScoreBar.setMax(sentences.size() * 100);

        rivalScoreBar.setProgress(0);
        userScoreBar.setProgress(0);

        initPlayer();

        initCountDownDialog();

        talkAdapter = new TalkAdapter();
        talkListView.setAdapter(talkAdapter);

        initRecorderView();

        // The same own avatar goes to the top bar, the loading screen and the role change overlay,
        // with a bundled default when no URL is set.
        if(DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
            userTopHeaderView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            userHeaderView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            changeLeftAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
        } else {
            userTopHeaderView.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
            userHeaderView.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
            changeLeftAvatar.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
        }

        pkInfo = (LessonPKInfoEntity) getIntent().getSerializableExtra(PK_INFO_KEY);
        isSpecified = getIntent().getBooleanExtra(IS_SPECIFIED_KEY, false);

        // The cost is taken from the cached user balance as soon as the screen opens; addGold
        // writes the change back through loginUser.
        addGold(-pkCost);//智慧币预扣

        // Starts the loading sequence: finding screen now, then the ready screen and the rival
        // audio download 1.5 seconds later.
        showFindingRival();

        // For a chosen rival the finding title is replaced; showRivalReady later sets its own
        // title.
        if(isSpecified) {
            prepareTitleView.setText("正在读取对手信息");//指定别人pk
        }
    }

    private void initPlayer() {
        player = MediaPlayerController.getInstance();
        playCallback = new PlaybackController.PlayCompleteListener() {

            @Override
            public void onComplete() {
                SpokenPkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After each scroll the current row is the list's first child, so that
                        // row's progress arc is the one reset.
                        TalkAdapter.ViewHolder holder = (TalkAdapter.ViewHolder) talkListView.getChildAt(0).getTag();
                        holder.progressArc.setProgress(0, false);
                        // Completion runs on the player's thread, hence runOnUiThread; the rival's
                        // stored score for this row is added, which schedules the next scroll
                        // after its animation.
                        addScore(pkInfo.sentence_score.get(currentIndex - 1).intValue(), false);
                    }
                });
            }
        };
    }

    /**
     * 加分
     *
     * @param currentScore
     * @param self         是否自己加分
     */
    private void addScore(final int currentScore, final boolean self) {
        // Own scores go to the left bar and score text, rival scores to the right ones; each bar
        // adds to its current progress, so totals build up across the whole match.
        final ProgressBar scoreBar = self ? userScoreBar : rivalScoreBar;
        final TextView scoreView = self ? topUserScoreView : topRivalScoreView;
        scoreBar.setProgress(scoreBar.getProgress() + currentScore);
        scoreView.setText("+" + currentScore + "分");
        // Streak example: own scores 86, 92, 70 give a streak of 1, 2, then 0; rival scores never
        // change it.
        if(currentScore > EXCELLENT_SCORE) {
            if(self) {
                streak++;
                specialTimeView.setText("× " + streak);
            }
        } else {
            if(self) {
                streak = 0;
            }
        }

        // The score text slides up from two of its own heights below while fading in from 0.7 to
        // full over 300 ms.
        TranslateAnimation anim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2, Animation.RELATIVE_TO_SELF, 0.0f);
        AlphaAnimation anim2 = new AlphaAnimation(0.7f, 1.0f);
        AnimationSet animationSet1 = new AnimationSet(true);
        animationSet1.setDuration(300);
        animationSet1.addAnimation(anim1);
        animationSet1.addAnimation(anim2);
        animationSet1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(currentScore > EXCELLENT_SCORE && self) {
                    specialTimeView.setVisibility(View.VISIBLE);
                } else {
                    specialTimeView.setVisibility(View.INVISIBLE);
                }
                scoreView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only rival scores advance the match here; own scores advance through the
                // recorder's score dialog or the continue button.
                if(!self) {
                    //对手得分之后延迟0.5秒切换轮次
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The 500 ms pause lets the score be seen before the next row scrolls
                            // in, then the text fades out.
                            scrollToNextSentence();
                            fadeOutScore(scoreView, currentScore > 90 && self ? true : false);
                        }
                    }, 500);

                }
            }
        });
        scoreView.startAnimation(animationSet1);
        // Above 90, the bonus text gets the same animation set.
        if(currentScore > 90 && self) {
            specialTimeView.startAnimation(animationSet1);
        }
    }

    /**
     * 动画让本轮得分淡出
     *
     * @param scoreView
     */
    private void fadeOutScore(final TextView scoreView, boolean special) {
        // Slides the text up by two of its heights while fading to 0.3 over 200 ms, then hides it
        // and the bonus text.
        TranslateAnimation anim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -2);
        AlphaAnimation anim2 = new AlphaAnimation(1f, 0.3f);
        AnimationSet animationSet2 = new AnimationSet(true);
        animationSet2.setDuration(200);
        animationSet2.addAnimation(anim1);
        animationSet2.addAnimation(anim2);
        animationSet2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scoreView.setVisibility(View.INVISIBLE);
                specialTimeView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scoreView.startAnimation(animationSet2);
        if(special) {
            specialTimeView.startAnimation(animationSet2);
        }

    }

    private void initRecorderView() {
        recorderView.setBackground(getResources().getDrawable(R.drawable.recorder_orange_normal_small));
        recorderView.setVisibility(View.GONE);
    }

    private boolean isSpecified;
    private boolean skipRetry;

    /**
     * 加载界面
     */
    private void showFindingRival() {
        // resetPkViews clears the role change overlay; hideScoreViews then hides the top score
        // area it had shown, which stays hidden until startPkAnimation reveals it.
        resetPkViews();//重置界面
        hideScoreViews();
        buttonWrapView.setVisibility(View.INVISIBLE);
        talkListView.setVisibility(View.INVISIBLE);
        findRivalLayout.setVisibility(View.VISIBLE);
        pkIconView.setVisibility(View.GONE);
        rivalHeaderView.setVisibility(View.GONE);
        userNameView.setVisibility(View.GONE);
        rivalNameView.setVisibility(View.GONE);
        userRecordView.setVisibility(View.GONE);
        rivalRecordView.setVisibility(View.GONE);
        prepareTipView.setVisibility(View.GONE);

        // The loading image must be an AnimationDrawable for this cast.
        AnimationDrawable drawable = (AnimationDrawable) findLoadingView.getDrawable();
        drawable.start();

        prepareTitleView.setText("寻找对手中");
        stage = PkStage.FINDING;

        // After 1.5 seconds the ready screen is shown and the download begins; onPause removes
        // this callback if the screen is paused first.
        talkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRivalReady();
                downloadPkAudio();
            }
        }, 1500);
    }

    private void hideScoreViews() {
        userTopHeaderView.setVisibility(View.INVISIBLE);
        rivalTopHeaderView.setVisibility(View.INVISIBLE);
        specialTimeView.setVisibility(View.INVISIBLE);
        userScoreBar.setVisibility(View.INVISIBLE);
        pkTopIconView.setVisibility(View.INVISIBLE);
        rivalScoreBar.setVisibility(View.INVISIBLE);
        topUserScoreView.setVisibility(View.INVISIBLE);
        topRivalScoreView.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示对手信息，准备对战
     */
    private void showRivalReady() {
        resetPkViews();
        hideScoreViews();
        buttonWrapView.setVisibility(View.INVISIBLE);
        talkListView.setVisibility(View.INVISIBLE);
        findRivalLayout.setVisibility(View.VISIBLE);
        pkIconView.setVisibility(View.VISIBLE);
        rivalHeaderView.setVisibility(View.VISIBLE);
        userNameView.setVisibility(View.VISIBLE);
        rivalNameView.setVisibility(View.VISIBLE);
        userRecordView.setVisibility(View.VISIBLE);
        rivalRecordView.setVisibility(View.VISIBLE);
        prepareTipView.setVisibility(View.VISIBLE);
        if(isSpecified) {
            prepareTitleView.setText("已匹配到对手，准备迎战");
        } else {
            prepareTitleView.setText("准备迎战");
        }
        if(DisplayUtils.isEmpty(pkInfo.be_pk_avatar_url)) {
            rivalHeaderView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            rivalTopHeaderView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            changeRightAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
        } else {
            rivalHeaderView.setImageURI(ImageLoader.toUri(pkInfo.be_pk_avatar_url));
            rivalTopHeaderView.setImageURI(ImageLoader.toUri(pkInfo.be_pk_avatar_url));
            changeRightAvatar.setImageURI(ImageLoader.toUri(pkInfo.be_pk_avatar_url));
        }
        if(!DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name)) {
            userNameView.setText(OwnApplicationLike.getUserInfo().real_name);
        } else {
            userNameView.setText(String.valueOf(OwnApplicationLike.getUserId()));
        }
        // The rival's name falls back to the rival uid, as the user's name falls back to the user
        // id above.
        rivalNameView.setText(DisplayUtils.isEmpty(pkInfo.be_pk_user_name) ? String.valueOf(pkInfo.be_pk_uid) : pkInfo.be_pk_user_name);

        userRecordView.setText(pkInfo.pk_content);
        rivalRecordView.setText(pkInfo.be_pk_content);

        // PREPARE is one of the two stages in which download events and the close button are
        // handled.
        stage = PkStage.PREPARE;
    }

    /**
     * 进入pk，头像动画效果
     */
    private void startPkAnimation() {
        // Reached from the download success delay, the exit dialog or the failure dialog's skip.
        findRivalLayout.setVisibility(View.GONE);
        closeView.setVisibility(View.GONE);
        if(exitDialog != null) {
            exitDialog.dismiss();
        }

        int[] topSelf = new int[2], topRival = new int[2];
        int[] centerSelf = new int[2], centerRival = new int[2];
        userTopHeaderView.getLocationInWindow(topSelf);
        rivalTopHeaderView.getLocationInWindow(topRival);
        userHeaderView.getLocationInWindow(centerSelf);
        rivalHeaderView.getLocationInWindow(centerRival);
        // Each top avatar starts at the window position of its center avatar and slides to zero
        // offset, its own place: if the center one sits 300 px lower, fromYDelta is 300.
        TranslateAnimation selfTranslate = new TranslateAnimation(centerSelf[0] - topSelf[0], 0, centerSelf[1] - topSelf[1], 0);
        ScaleAnimation selfScale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f);
        TranslateAnimation rivalTranslate = new TranslateAnimation(centerRival[0] - topRival[0], 0, centerRival[1] - topRival[1], 0);

        AnimationSet leftSet = new AnimationSet(true);
        leftSet.setDuration(500);
        leftSet.addAnimation(selfTranslate);
        leftSet.addAnimation(selfScale);

        AnimationSet rightSet = new AnimationSet(true);
        rightSet.addAnimation(rivalTranslate);
        // Both sets use the same scale, 1.1 down to 1.0.
        rightSet.addAnimation(selfScale);
        rightSet.setDuration(500);

        // Only the left set has a listener; its end reveals the bars and list and starts the
        // countdown.
        leftSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                userTopHeaderView.setVisibility(View.VISIBLE);
                rivalTopHeaderView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                userScoreBar.setVisibility(View.VISIBLE);
                pkTopIconView.setVisibility(View.VISIBLE);
                rivalScoreBar.setVisibility(View.VISIBLE);
                talkListView.setVisibility(View.VISIBLE);
                // The countdown finishing calls scrollToNextSentence for the first time.
                countDownDialog.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        userTopHeaderView.startAnimation(leftSet);
        rivalTopHeaderView.startAnimation(rightSet);
        // Set before the animation ends, so a later download event or skip is ignored.
        stage = PkStage.PK;

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.iv_close:
                onCloseClick();
                break;
            default:
                break;
        }
    }

    private void onCloseClick() {
        if(exitDialog == null) {
            initExitDialog();
        }
        exitDialog.show();
    }

    private void initExitDialog() {
        exitDialog = new ConfirmDialog(this);
        exitDialog.setMessage("PK数据可能加载失败，是否跳过加载？");
        exitDialog.setPositiveButton("跳过加载", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
                if(!stage.equals(PkStage.PK)) {
                    talkHandler.removeCallbacks(startPkRunnable);
                    startPkAnimation();
                }
            }
        });
        exitDialog.setNegativeButton("我再等等", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the match cannot be left with the back key; leaving the screen
        // otherwise goes through onStop, which submits.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initCountDownDialog() {
        countDownDialog = new CountDownDialog(this, R.style.FullScreenTimeCountDownDialog);
        countDownDialog.setOnFinishListener(new CountDownDialog.OnFinishListener() {
            @Override
            public void onFinish() {
                // Starting point of the first round: streak and position reset, userSpeaking true,
                // record button shown, then the first scroll brings row 1 to the top.
                streak = 0;
                currentIndex = 0;
                userSpeaking = true;
                buttonWrapView.setVisibility(View.VISIBLE);
                scrollToNextSentence();
            }

        });
    }

    private void scrollToNextSentence() {
        currentIndex++;

        // The first child is the row being left; scrolling by its bottom plus one pixel moves the
        // next row to the top. At position 0 it is the spacer as tall as the list, so the scroll
        // brings row 1 in.
        int listHeight = talkListView.getChildAt(0).getBottom();
        talkListView.getChildAt(0).setVisibility(View.INVISIBLE);
        talkListView.smoothScrollBy(listHeight + 1, scrollDuration);

        alphaAnimator = ObjectAnimator.ofFloat(talkListView.getChildAt(0), "alpha", new float[]{1f, 0f});
        alphaAnimator.setDuration(scrollDuration);
        alphaAnimator.start();

        // Children 1 and 2 may not exist yet while scrolling, so a background thread polls every
        // 50 ms for about a second and starts their fades on the UI thread as they appear: the new
        // top row fades from 0.4 to 1, the one below from 0 to 0.4.
        new Thread() {
            private boolean isRunning = true;
            private boolean l2IsStarted = false;
            private boolean l3IsStarted = false;
            private int i = 0;

            @Override
            public void run() {
                while(isRunning) {
                    if(talkListView.getChildAt(1) != null && (!l2IsStarted)) {
                        final View child = talkListView.getChildAt(1);
                        SpokenPkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alphaAnimator = ObjectAnimator.ofFloat(child, "alpha", new float[]{0.4f, 1f});
                                // A child that appears after 300 ms gets a fade of 1500 - 300 =
                                // 1200 ms, ending with the scroll.
                                alphaAnimator.setDuration(scrollDuration - i);
                                alphaAnimator.start();
                                l2IsStarted = true;
                            }
                        });
                        l2IsStarted = true;
                    }
                    if(talkListView.getChildAt(2) != null && (!l3IsStarted)) {
                        final View child = talkListView.getChildAt(2);
                        SpokenPkActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alphaAnimator = ObjectAnimator.ofFloat(child, "alpha", new float[]{0f, 0.4f});
                                alphaAnimator.setDuration(scrollDuration - i);
                                alphaAnimator.start();
                                l2IsStarted = true;
                            }
                        });
                        l3IsStarted = true;
                        // Once the third child has started the loop ends; otherwise it gives up
                        // when i exceeds 1000.
                        break;
                    }

                    if(i > 1000) {
                        i = 0;
                        isRunning = false;
                        break;
                    }

                    SystemClock.sleep(50);
                    i += 50;

                }
            }
        }.start();
    }

    /**
     * 切换轮次时的换人动画，淡出
     */
    private void changeRoleAnimation() {
        // Shows the avatar swap overlay and fades it out over 2 seconds with the score area
        // hidden; resetPkViews later restores both.
        changeRoleLayout.setVisibility(View.VISIBLE);
        hideScoreViews();
        Animation anim = new AlphaAnimation(1.0f, 0f);
        anim.setDuration(2000);
        changeRoleLayout.startAnimation(anim);
    }

    private void resetPkViews() {
        changeRoleLayout.setVisibility(View.GONE);
        changeRoleLayout.clearAnimation();
        rivalTopHeaderView.setVisibility(View.VISIBLE);
        userTopHeaderView.setVisibility(View.VISIBLE);
        userScoreBar.setVisibility(View.VISIBLE);
        pkTopIconView.setVisibility(View.VISIBLE);
        rivalScoreBar.setVisibility(View.VISIBLE);
    }

    /**
     * num is the adapter position, so the sentence is num - 1; playback length comes from
     * audio_span_times when it has that many entries, else 0.
     */
    private void playSentence(final int num) {
        recorderView.setVisibility(View.GONE);
        int duration = 0;
        if(pkInfo.audio_span_times != null && pkInfo.audio_span_times.size() > num - 1) {
            duration = pkInfo.audio_span_times.get(num - 1).intValue();
        }
        // Order of sources: the downloaded rival file for this sentence, then the lesson's
        // standard audio with a toast; if neither exists, the rival score is added after one
        // second with no playback, keeping the turn flow going.
        if(FileUtils.exists(AppConfig.getPkRecordPath(sentences.get(num - 1).sentence_id))) {
            player.playFileWithDuration(AppConfig.getPkRecordPath(sentences.get(num - 1).sentence_id), duration, playCallback);//播放PK文件
        } else if(FileUtils.exists(AppConfig.getAudioPath(sentences.get(num - 1).standard_audio_id))) {
            player.playFile(AppConfig.getAudioPath(sentences.get(num - 1).standard_audio_id), playCallback);//播放标准文件
            toast("对手音频不存在，为您播放标准音频");
        } else {
            talkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addScore(pkInfo.sentence_score.get(currentIndex - 1).intValue(), false);
                }
            }, 1000);
        }


        // The top row's progress arc is updated every 100 ms from a background thread while the
        // player is active: at 1500 of 3000 ms it shows 0.5.
        new Thread() {
            @Override
            public void run() {
                TalkAdapter.ViewHolder holder = (TalkAdapter.ViewHolder) talkListView.getChildAt(0).getTag();
                while(player.isActive() && holder != null) {
                    holder.progressArc.setProgress(player.getCurrentPosition() * 1.0f / player.getDuration(), true);
                    SystemClock.sleep(100);
                }
            }
        }.start();
    }

    private void recordCurrent() {
        LessonSentenceEntity entity = sentences.get(currentIndex - 1);
        // The zero-based sentence index is passed as the recording tag and comes back as senNum in
        // the callbacks.
        recorder.startRecord(currentIndex - 1, entity.english_text, entity.remark_text, ScoreUtil.getOralTestRatio());
    }

    /**
     * 保存录音结果到缓存表中
     */
    private void saveResult() {
        // The score and joined fields are rebuilt from zero, so calling this after each recording
        // and again at finish gives consistent totals.
        pkResult.pk_score = 0;
        pkResult.audio_span_timeStr = "";
        pkResult.audio_urls = "";
        pkResult.result_jsons = "";
        pkResult.be_pk_perfect_gold = 0;
        pkResult.pk_perfect_gold = 0;
        // Per-sentence values each get a "￥" after them, then the trailing one is cut: lengths
        // 1200 and 0 give "1200￥0". This needs at least one sentence, as does the division below.
        for(int j = 0; j < sentences.size(); j++) {
            pkResult.audio_span_timeStr += sentences.get(j).last_audio_span_time + "￥";
            pkResult.audio_urls += sentences.get(j).last_audio_url + "￥";
            pkResult.result_jsons += sentences.get(j).last_yun_json + "￥";
            pkResult.pk_score += sentences.get(j).last_score;
        }

        pkResult.audio_span_timeStr = pkResult.audio_span_timeStr.substring(0, pkResult.audio_span_timeStr.length() - 1);
        pkResult.audio_urls = pkResult.audio_urls.substring(0, pkResult.audio_urls.length() - 1);
        pkResult.result_jsons = pkResult.result_jsons.substring(0, pkResult.result_jsons.length() - 1);

        // Mean over all sentences, unrecorded ones counting 0: 8500, 9000 and 0 give 17500 / 3 =
        // 5833, so the star level is computed from 58.
        pkResult.pk_score /= sentences.size();

        pkResult.star = ScoreUtil.getScoreLevel(pkResult.pk_score / 100, ScoreUtil.ScoreType.Emigrated);

        // The winner is decided in whole points: 58 against a rival total of 5850, also 58, gives
        // delta 0, a draw stored as -1; a win is 1 and a loss 0.
        int delta = pkResult.pk_score / 100 - pkInfo.total_score / 100;
        if(delta > 0) {
            pkResult.if_win = 1;
        } else if(delta == 0) {
            pkResult.if_win = -1;
        } else {
            pkResult.if_win = 0;
        }
        pkResult.pk_id = pkInfo.pk_id;
        // Cached locally so the result is kept until a submit succeeds, when onSuccess deletes it.
        LessonPkResultDao.getInstance().saveOrUpdate(pkResult);
    }

    /**
     * skipRetry decides what a failed submit does: true shows the retry dialog, false goes
     * straight to the result screen.
     */
    private void finishPk(boolean skipRetry) {
        this.skipRetry = skipRetry;
        if(pkInfo == null) {
            finish();
            return;
        }
        saveResult();
        // FINISH makes onStop skip a second submission.
        stage = PkStage.FINISH;
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_PK_RESULT_REQUEST, pkResult), this);
    }

    /**
     * The result screen starts at once; this one closes two seconds later.
     */
    private void goToResult() {
        SpokenPkResultActivity.start(this, pkInfo.pk_id, OwnApplicationLike.getUserId(), true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private boolean userSpeaking = true;//用户是否说话

    /**
     * 用户/对手发言中
     */
    private Handler talkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the adapter position of the top row, sent from the scroll listener.
            int currentId = msg.what;
            // Left rows belong to the rival in the first round and to the user in the second,
            // right rows the opposite; userSpeaking is true in the first round. A rival row plays
            // its clip, a user row shows the recorder, after the guide on its first showing.
            if(talkAdapter.getItemViewType(currentId) == 0) {
                ((TalkAdapter.ViewHolder) talkListView.getChildAt(0).getTag()).talkTextView.setTextColor(getResources().getColor(R.color.common_txt_orange));
                if(userSpeaking) {
                    playSentence(currentId);
                } else {
                    if(!guideShown) {
                        guideShown = GuideHelper.showRecorderOrangeGuide(SpokenPkActivity.this, (ViewGroup) getWindow().getDecorView(), "SPOKEN_PK_GUIDE", Gravity.CENTER);
                    }
                    recorderView.setVisibility(View.VISIBLE);
                }
            } else if(talkAdapter.getItemViewType(currentId) == 1) {
                ((TalkAdapter.ViewHolder) talkListView.getChildAt(0).getTag()).talkTextView.setTextColor(getResources().getColor(R.color.common_txt_orange));
                if(userSpeaking) {
                    if(!guideShown) {
                        guideShown = GuideHelper.showRecorderOrangeGuide(SpokenPkActivity.this, (ViewGroup) getWindow().getDecorView(), "SPOKEN_PK_GUIDE", Gravity.CENTER);
                    }
                    recorderView.setVisibility(View.VISIBLE);
                } else {
                    playSentence(currentId);
                }
            } else if(talkAdapter.getItemViewType(currentId) == 2) {
                // Closing spacer: in the first round the swap animation runs, userSpeaking turns
                // false, the list jumps back to the top and after 2 seconds the second round
                // starts with row 1; in the second round the match is submitted.
                if(userSpeaking) {
                    if(currentId == talkAdapter.getCount() - 1) {
                        changeRoleAnimation();
                        userSpeaking = false;
                    }
                    currentIndex = 0;
                    talkListView.setSelection(0);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetPkViews();
                            scrollToNextSentence();
                        }
                    }, 2000);
                } else {
                    // End of the second round: submit with skipRetry true, so a failed submit
                    // offers a retry.
                    finishPk(true);
                }
            }
        }
    };

    /**
     * Kept in a field so the exit dialog can cancel the pending start with removeCallbacks before
     * starting directly.
     */
    Runnable startPkRunnable = new Runnable() {
        @Override
        public void run() {
            startPkAnimation();
        }
    };

    @Override
    public void onPause() {
        // Clears every pending talkHandler task: delayed stage changes, the 3-second start and
        // queued row turns.
        talkHandler.removeCallbacksAndMessages(null);//需要移除Handler的操作
        player.stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        // With a bare Handler in place, later scroll idle messages reach a handler with no turn
        // logic, so no more turns start.
        talkHandler = new Handler();
        // Leaving mid-match submits what has been recorded, with skipRetry false so a failed
        // submit goes straight to results.
        if(!stage.equals(PkStage.FINISH)) {
            finishPk(false);
        }
        recorder.reset();
        super.onStop();
    }

    /**
     * 播放音效
     */
    private void playSound(int id) {
        soundPool.play(
                id, //声音资源 
                1, //左声道 
                1, //右声道 
                0, //优先级，0为最低 
                0, //循环次数，0无不循环，-1无永远循环 
                1); //回放速度 ，该值在0.5-2.0之间，1为正常速度 
    }

    /**
     * 用户/对手发言适配器
     */
    public class TalkAdapter extends BaseAdapter {

        private final int typeSpacer = 2;
        private final int typeLeft = 0;
        private final int typeRight = 1;

        @Override
        public Object getItem(int i) {
            return getSentence(i);
        }

        @Override
        public int getCount() {
            // Two spacer rows, one before and one after the sentences; with no sentences loaded
            // the list is empty.
            return sentences == null ? 0 : sentences.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0 || position == getCount() - 1) {
                return typeSpacer;
            } else if(position == 1) {
                return typeLeft;
            } else {
                // The side of a sentence row is found by walking sentences 0..position - 1 and
                // flipping between left (0) and right (1) whenever the avatar URL differs from the
                // last one seen: URLs A, A, B, A give sides 0, 0, 1, 0 for positions 1 to 4. The
                // two fields are scratch state for this walk.
                lastAvatarUrl = sentences.get(0).avatar_url;
                sideToggle = 0;
                for(int i = 2; i <= position; i++) {
                    if(!sentences.get(i - 1).avatar_url.equals(lastAvatarUrl)) {
                        lastAvatarUrl = sentences.get(i - 1).avatar_url;
                        sideToggle = (sideToggle + 1) % 2;
                    }
                }
                return sideToggle;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        public LessonSentenceEntity getSentence(int i) {
            return sentences.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private ObjectAnimator alphaAnimator;

        private int sideToggle = 0;
        private String lastAvatarUrl;

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int viewType = getItemViewType(i);
            if(viewType == typeSpacer) {
                if(view == null) {
                    view = new View(SpokenPkActivity.this);
                    // A spacer is as tall as the list, so the first sentence starts below the
                    // visible area and the last one can scroll to the top.
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, viewGroup.getHeight()));
                }
                view.setId(i);
            } else if(viewType == typeLeft) {
                if(view == null) {
                    view = getLayoutInflater().inflate(R.layout.spoken_emigrated_left_item, viewGroup, false);
                    view.setTag(new ViewHolder(view));
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.talkTextView.setTextColor(getResources().getColor(R.color.common_txt_black));
                holder.progressArc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
                holder.progressArc.setLineWidthDP(2);
                if(holder != null) {
                    holder.talkTextView.setText(sentences.get(i - 1).english_text);
                    // Row binding mirrors talkHandler's turn logic: left rows get the rival in the
                    // first round and the user in the second.
                    if(userSpeaking) {
                        bindRival(holder, i);
                    } else {
                        bindSelf(holder);
                    }
                }
                view.setId(i);
            } else if(viewType == typeRight) {
                if(view == null) {
                    view = getLayoutInflater().inflate(R.layout.spoken_emigrated_right_item, viewGroup, false);
                    view.setTag(new ViewHolder(view));
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.talkTextView.setTextColor(getResources().getColor(R.color.common_txt_black));
                holder.progressArc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
                holder.progressArc.setLineWidthDP(2);
                if(holder != null) {
                    holder.talkTextView.setText(sentences.get(i - 1).english_text);
                    if(userSpeaking) {
                        bindSelf(holder);
                    } else {
                        bindRival(holder, i);
                    }
                }
                view.setId(i);
            }
            // Every row starts fully transparent; only the fades in scrollToNextSentence make rows
            // visible.
            alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", new float[]{0f, 0f});
            alphaAnimator.setDuration(1);
            alphaAnimator.start();
            view.setVisibility(View.VISIBLE);
            return view;
        }

        /**
         * Clears the arc and shows the rival's avatar, or a bundled default when the rival has
         * none.
         */
        private void bindRival(ViewHolder holder, int i) {
            holder.progressArc.setStyle(0);
            holder.progressArc.setProgress(0, false);
            if(!DisplayUtils.isEmpty(pkInfo.be_pk_avatar_url)) {
                holder.avatarView.setImageURI(ImageLoader.toUri(pkInfo.be_pk_avatar_url));
            } else {
                holder.avatarView.setImageURI(Uri.parse("res:///2130837888"));
            }
        }

        private void bindSelf(ViewHolder holder) {
            holder.progressArc.setStyle(0);
            holder.progressArc.setProgress(0, false);
            if(!DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
                holder.avatarView.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
            } else {
                holder.avatarView.setImageURI(Uri.parse("res:///2130837888"));
            }
        }


        /**
         * Holds the three views found in a row so reused rows skip the lookups.
         */
        public class ViewHolder {
            ProgressArc progressArc;
            TextView talkTextView;
            SimpleDraweeView avatarView;

            public ViewHolder(View v) {
                progressArc = (ProgressArc) v.findViewById(R.id.pa_icon);
                talkTextView = (TextView) v.findViewById(R.id.tv_talk);
                avatarView = (SimpleDraweeView) v.findViewById(R.id.sv_user_icon);
            }
        }

    }

    private enum PkStage {
        FINDING,
        PREPARE,
        PK,
        FINISH
    }

    @Override
    protected void onDestroy() {
        // Releases what initComponentValue set up and unregisters from EventBus.
        soundPool.release();
        AppStateHelper.getInstance().setDelayFlag(false);
        EventBus.getDefault().unregister(this);
        player.release();
        if(countDownDialog != null) {
            countDownDialog.dismiss();
        }
        if(recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if(response.isSuccess()) {
            switch(request.getType()) {
                case ApiRegistry.SUBMIT_PK_RESULT_REQUEST:
                    // A win (1) or draw (-1) plays the completion sound; only a win grants the
                    // award.
                    if(pkResult.if_win == 1 || pkResult.if_win == -1) {
                        playSound(completeSoundId);
                        if(pkResult.if_win == 1) {
                            AwardUtil.grantAward(AwardUtil.AwardType.PK_WIN, 0, 0);
                        }
                    }
                    // The submitted result is removed from the cache and a PK event is posted on
                    // EventBus before moving to the result screen.
                    LessonPkResultDao.getInstance().delete(pkResult);
                    EventBus.getDefault().post(new PkEvent(PkEvent.PkEventType.PK));
                    goToResult();
                    break;
                default:
                    break;
            }
        } else {
            toast(response.getMessage());
            switch(request.getType()) {
                case ApiRegistry.SUBMIT_PK_RESULT_REQUEST:
                    if(!skipRetry) {
                        goToResult();
                    } else {
                        if(submitRetryDialog == null) {
                            showSubmitRetryDialog();
                        }
                        submitRetryDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * gold is in hundredths; negative values deduct.
     */
    private void addGold(int gold) {
        UserEntity entity = OwnApplicationLike.getUserInfo();
        entity.memberInfo.gold += gold;
        OwnApplicationLike.loginUser(entity);
    }

    @Override
    public void onFailure(Request request, String msg) {
        // A failed request is handled the same way as an unsuccessful response, minus the toast.
        hideLoadingDialog();
        switch(request.getType()) {
            case ApiRegistry.SUBMIT_PK_RESULT_REQUEST:
                if(!skipRetry) {
                    goToResult();
                } else {
                    if(submitRetryDialog == null) {
                        showSubmitRetryDialog();
                    }
                    submitRetryDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created on the first failed submit and reused for later failures.
     */
    private ConfirmDialog submitRetryDialog;

    private void showSubmitRetryDialog() {
        submitRetryDialog = new ConfirmDialog(this);
        submitRetryDialog.setTitle("提交PK结果失败，是否重试？");
        submitRetryDialog.setMessage("取消提交不会获取对应的智慧币奖励哦！");
        // Confirm resubmits the same cached pkResult; cancel skips submission and goes to results.
        submitRetryDialog.setPositiveButton(getString(R.string.sys_dialog_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_PK_RESULT_REQUEST, pkResult), SpokenPkActivity.this);
                submitRetryDialog.dismiss();
            }
        });
        submitRetryDialog.setNegativeButton(getString(R.string.sys_dialog_cancle), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToResult();
                submitRetryDialog.dismiss();
            }
        });
    }


    /**
     * 下载pk录音文件
     */
    private void downloadPkAudio() {
        // Without rival audio URLs there is nothing to play, so the screen closes after a toast.
        if(pkInfo.audio_url == null || pkInfo.audio_url.size() == 0) {
            toast("未获取到Pk音频");
            finish();
        } else {
            // The whole PK record folder is cleared first, so playSentence only finds this rival's
            // files.
            FileUtils.deletePath(AppConfig.getPkRecordDir());//下载之前先删除之前的pk音频文件
            ArrayList<ResourceFileEn> resourceFileEns = new ArrayList<>();
            for(int i = 0; i < pkInfo.audio_url.size(); i++) {
                // URLs are paired with sentences by index and each file is keyed by that
                // sentence's id so playSentence can find it; URLs beyond the sentence count are
                // dropped.
                if(sentences.size() > i) {
                    ResourceFileEn en = new ResourceFileEn();
                    en.id = sentences.get(i).sentence_id;
                    en.type = -10001;
                    en.url = pkInfo.audio_url.get(i);
                    resourceFileEns.add(en);
                }
            }
            // The download is keyed by the rival uid cast to int, the same key onEventMainThread
            // uses to look up the task.
            DownloadManager.getInstance((int) pkInfo.be_pk_uid).startDownload(resourceFileEns, this);
        }
    }


    /**
     * EventBus calls this on the main thread for every LoadStateEvent; it reads the task's state
     * rather than the event's.
     */
    public void onEventMainThread(LoadStateEvent e) {
        DownloadTask task = DownloadTask.find((int) pkInfo.be_pk_uid);//根据be_pk_uid查找任务
        // Only FINDING and PREPARE matter, so events after the match starts or ends are ignored.
        if(task != null && (stage.equals(PkStage.PREPARE) || stage.equals(PkStage.FINDING))) {//必须是准备阶段与寻找对手阶段
            if(!task.getState().equals(LoadStateEvent.LoadState.LOADING)) {//获取下载的状态
                if(task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {//失败
                    final ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.setMessage("对手音频加载失败，是否跳过加载？");
                    dialog.setNegativeButton("跳过加载", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Skipping drops the task and starts the match; rows without a
                            // downloaded file fall back to other sources in playSentence.
                            DownloadTask.remove((int) pkInfo.be_pk_uid);//删除下载的任务
                            startPkAnimation();
                        }
                    });
                    dialog.setPositiveButton("重新加载", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            downloadPkAudio();//重新下载
                        }
                    });
                    dialog.show();
                } else if(task.getState().equals(LoadStateEvent.LoadState.PAUSE)) {//暂停
                } else if(task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {//成功
                    // On success the task is dropped and the match starts after 3 seconds; onPause
                    // or the exit dialog can cancel this.
                    DownloadTask.remove((int) pkInfo.be_pk_uid);
                    talkHandler.postDelayed(startPkRunnable, 3000);
                }
            }
        }
    }
}
