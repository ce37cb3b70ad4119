/*
 * Shows a textbook as swipeable landscape pages and runs three study modes on them: tap-to-play
 * reading, continuous read-all playback, and recitation with a scored exam. Book data comes either
 * from the local database or through BookDataLoader, which reports back as EventBus events. Each
 * page's image and audio are fetched by DownloadManager before the page view is marked "init" and
 * registered with BookImageClickManager. The selected tabs and toggles are the mode state;
 * refreshPageMode turns them into the click strategy held by the shared BookImageClickManager,
 * which the media listener and other handlers consult. In an exam each recorded entity joins
 * recordedEntities and is scored into scoredEntities by the evaluator callbacks; when both sets
 * match, results are grouped per lesson, submitted and shown in a dialog.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.PracticeMode;
import com.pelbelor.fep.aphone.dao.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.dao.BookPageDao;
import com.pelbelor.fep.aphone.dao.BookVersionDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.BookDownLoadFmDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.event.DownloadCompleteEvent;
import com.pelbelor.fep.aphone.event.ExitEvent;
import com.pelbelor.fep.aphone.event.IndexEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.ResultEvent;
import com.pelbelor.fep.aphone.fragment.study.ReadContentDFragment;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisualizer;
import com.pelbelor.fep.aphone.ui.book.BookImageClickManager;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.ContinuousClickState;
import com.pelbelor.fep.aphone.ui.book.DefaultBookClickStrategy;
import com.pelbelor.fep.aphone.ui.book.ExamClickState;
import com.pelbelor.fep.aphone.ui.book.RecitationClickState;
import com.pelbelor.fep.aphone.ui.book.ReviewClickState;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.IdCodec;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * Holds all state for one open book. gradeId, volumeId, bookType and exerciseType, with the
 * constant 12 passed as business id, identify the book in every DAO, loader and event check below,
 * so they must be final before any of those calls.
 */
public class ReadBookActivity extends ForegroundStatActivity implements RequestCallback {
    /**
     * Intent extra keys read in initComponentEvent; a missing or invalid value falls back to the
     * logged-in user's settings.
     */
    public static final String KEY_GRADE_ID = "KEY_GRADE_ID";
    public static final String KEY_VOLUME = "KEY_VOLUME";

    /**
     * Private key for the book type extra, so only launchWithIds can supply it.
     */
    private static final String BOOK_TYPE_KEY = "book_type";


    /**
     * Page container. refreshPageMode switches its pagingEnabled flag, and its scrolling is locked
     * while a page download dialog is open.
     */
    @ViewInject(R.id.vp_container)
    private HackyViewPager pager;

    // top bar
    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_directory)
    private TextView tvDirectory;
    @ViewInject(R.id.tv_read)
    private TextView tvRead;
    @ViewInject(R.id.tv_change_book)
    private TextView tvChangeBook;
    @ViewInject(R.id.tv_recitation)
    private TextView tvRecitation;
    /**
     * Play/pause control for read-all mode. Its tag holds the playback state string written by the
     * media listener and read by onMediaProgressClick; a null tag means nothing has played on this
     * page since the last reset.
     */
    @ViewInject(R.id.pb_media_progress)
    private ProgressArc progressArc;
    // right panels
    @ViewInject(R.id.ll_right_read)
    private LinearLayout llRightRead;
    @ViewInject(R.id.ll_right_recitation)
    private LinearLayout llRightRecitation;
    // read right panel
    @ViewInject(R.id.tv_right_translate)
    private TextView tvRightTranslate;
    @ViewInject(R.id.tv_right_read_all)
    private TextView tvRightReadAll;
    // recitation right panel
    @ViewInject(R.id.tv_right_exam)
    private TextView tvRightExam;
    @ViewInject(R.id.tv_right_retry)
    private TextView tvRightRetry;
    // bottom book cycles control
    @ViewInject(R.id.ll_cycles)
    private LinearLayout llCycles;
    @ViewInject(R.id.tv_cycle_page)
    private TextView tvCyclePage;
    @ViewInject(R.id.tv_cycle_book)
    private TextView tvCycleBook;
    // right bottom guide and record visualizer
    @ViewInject(R.id.tv_guide)
    private TextView tvGuide;
    @ViewInject(R.id.rv_micphone)
    private RecorderVisualizer recorderVisualizer;
    @ViewInject(R.id.iv_download)
    private ImageView ivDownload;
    @ViewInject(R.id.tv_change_speed)
    private TextView tvChangeSpeed;
    private Dialog examResultDialog;
    // media play control
    private int playIconRes = R.drawable.media_start_orange;
    private int pauseIconRes = R.drawable.media_pause_orange;
    /**
     * Loop flag for the progress polling thread started in onStart; once it is false, that thread
     * exits within one 100 ms sleep.
     */
    private boolean playing = false;
    // all page views
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<>();
    /**
     * Page the pager currently shows, set only in setPrimaryItem. Most handlers use it without a
     * null check, so they assume a page has already been made primary.
     */
    private BookImageClickView currentPageView;
    private ReadBookPageAdapter pagerAdapter;
    private MediaPlayerController mediaController;
    private Thread playThread;
    // media listener
    private MediaPlayerController.PlaybackListener mediaListener;
    // book infomations
    private int gradeId;
    private int volumeId;
    private ArrayList<BookPageEntity> pageList;
    /**
     * Download flags for the whole book. if_download and if_update choose the download button
     * icon, and the DownloadCompleteEvent handler sets both to 1 in memory.
     */
    private BookDownloadInfoEntity downloadInfo;
    // 当前页下载id
    private int downloadPageId;
    // 当前页下载进度
    private DownProgressDialog downloadProgressDialog;
    // 本次播放页cycle状态
    private boolean cycleBarHidden = false;
    // 上个播放的页码
    private int savedPageId = 0;
    /**
     * Set once selectNextRecitation reports no remaining item; together with equal set sizes it
     * gates showResultIfAllScored.
     */
    private boolean recordingDone;
    private ConfirmDialog networkErrorDialog;
    /**
     * Keeps repeated FAILURE events from stacking network error dialogs; either dialog button
     * clears it.
     */
    private boolean networkErrorShown;
    private ConfirmDialog firstLoadDialog;
    private ObjectAnimator slideOutAnimator;
    private ObjectAnimator slideInAnimator;
    private BookDownLoadFmDialog bookDownloadDialog;
    private SeekBarDialog seekBarDialog;
    private VoiceRecordController recorderHelper;
    private Button btRestart;
    private ImageView ivClose;
    private TextView tvExamResult;
    private RatingBar rbExamStars;
    private Button btCommit;
    /**
     * Initial value from the user profile; initComponentEvent overwrites it from the intent.
     */
    private int bookType = OwnApplicationLike.getUserInfo().book_type;
    /**
     * Never reassigned in this class, yet it is part of every book key, including the saved-page
     * preference key.
     */
    private int exerciseType = 0;
    /**
     * Last value returned by selectNextRecitation. resetReading restores 1, and -1 means the
     * recitation list is exhausted.
     */
    private int recordState = 1;
    /**
     * Entities recorded in the current exam, in recording order. The set ignores a second
     * recording of the same entity, and submitLessonResults walks it in this order.
     */
    private Set<BookPageDataEntity> recordedEntities = new LinkedHashSet<>();

    /**
     * Read by the first-load hint's button, which shows a loading dialog while this is false.
     */
    private boolean dataLoaded = false;
    /**
     * Set by the first initPageView call.
     */
    private boolean viewsInitialized = false;
    /**
     * Handles no messages of its own; onDestroy clears its queue and drops it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Shown after a failed evaluation and not cancelable, so one of its two buttons must be used.
     * The retry button only closes the dialog and leaves the entity out of scoredEntities. The
     * continue button stores an empty result with score 0, counts the entity as scored, moves to
     * the next recitation item and checks whether the exam can finish.
     */
    private void showRecordRetryDialog(final Object data) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The evaluator hands back the entity given to startRecord in submitRecord, so the
                // cast matches that call.
                BookPageDataEntity entity = (BookPageDataEntity) data;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;
                // Counting the failed entity as scored lets the two set sizes meet, so the exam
                // can still end.
                scoredEntities.add(entity);
                updateRecordingState();
                showResultIfAllScored();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Finishes the exam only when recitation has run out and every recorded entity has a score.
     * Example: with three recordings and two scores it waits; a later call from onDialogDismissed
     * or from the retry dialog's continue button then deletes the recording directory, hides the
     * scoring dialog, submits per-lesson results and shows the result dialog.
     */
    private void showResultIfAllScored() {
        if (recordingDone && scoredEntities.size() == recordedEntities.size()) {
            FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            showExamResult(submitLessonResults());
        }
    }

    /**
     * Moves the current page to its next recitation item. A result of -1 ends recording: the
     * recorder and guide are hidden. If some recordings still wait for scores, a scoring dialog
     * stays up until showResultIfAllScored closes it.
     */
    private void updateRecordingState() {
        recordState = currentPageView.selectNextRecitation();
        if (recordState == -1) {
            recordingDone = true;
            recorderVisualizer.setVisibility(View.GONE);
            tvGuide.setVisibility(View.GONE);
            // 还有录音未打分时等待打分
            if (recordedEntities.size() > scoredEntities.size()) {
                showLoadingDialog("正在打分");
            }
        }
    }

    /**
     * Wrapped with Collections.synchronizedSet, so each add, clear and size call is synchronized;
     * its size is compared with recordedEntities.
     */
    private Set<BookPageDataEntity> scoredEntities = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());

    private void saveRecordResult(String last_result_json, String last_audio_path, Object data) {
        PCResult result = new PCResult();
        try {
            result = Response.getGson().fromJson(last_result_json, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BookPageDataEntity entity = (BookPageDataEntity) data;
        entity.last_result_json = last_result_json;
        entity.last_audio_path = last_audio_path;
        entity.last_audio_score = 0;

        if (result.lines != null && !result.lines.isEmpty()) {
            for (int i = 0; i < result.lines.size(); i++) {
                entity.last_audio_score = (int) (entity.last_audio_score + result.lines.get(i).score * 100.0);
            }
            entity.last_audio_score /= result.lines.size();
        }
        scoredEntities.add(entity);
        recorderHelper.showScore(entity.last_audio_score / 100);
    }

    /**
     * Every evaluation failure except the two permission codes ends here.
     */
    private void handleRecordFailure(Object data) {
        showRecordRetryDialog(data);
    }

    /**
     * Starts the reader with no extras, so grade, volume and book type all come from the user
     * profile.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ReadBookActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starts the reader for a given book. FLAG_ACTIVITY_NEW_TASK is added when the context is not
     * a BaseActivity, because Android requires it to start an activity from a non-activity
     * context. A 0 or -1 in any of the three ids makes initComponentEvent take all three from the
     * user's profile.
     */
    public static void launchWithIds(Context context, int gradeId, int volumeId, int bookType) {
        Intent intent = new Intent(context, ReadBookActivity.class);
        intent.putExtra(KEY_GRADE_ID, gradeId);
        intent.putExtra(KEY_VOLUME, volumeId);
        intent.putExtra(BOOK_TYPE_KEY, bookType);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // fullscreen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        EventBus.getDefault().register(this);
        setContentView(R.layout.read_book_activity);
        // Raised for the life of this activity and lowered again in onDestroy.
        AppStateHelper.getInstance().setDelayFlag(true);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        // Only screens 480 px tall or less get the smaller 20 dp top margin on both right panels.
        if (DisplayUtils.getScreenHeight(this) <= 480) {
            // 小屏幕上减小右侧面板的上边距
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llRightRead
                    .getLayoutParams();
            layoutParams.topMargin = DisplayUtils.dip2px(this, 20.0F);
            llRightRead.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) llRightRecitation.getLayoutParams();
            layoutParams.topMargin = DisplayUtils.dip2px(this, 20.0F);
            llRightRecitation.setLayoutParams(layoutParams);
        }

        // Each id defaults to the user's profile when the extra is absent.
        gradeId = getIntent().getIntExtra(KEY_GRADE_ID, OwnApplicationLike.getUserInfo().grade_id);
        volumeId = getIntent().getIntExtra(KEY_VOLUME, OwnApplicationLike.getUserInfo().volume);
        bookType = getIntent().getIntExtra(BOOK_TYPE_KEY, OwnApplicationLike.getUserInfo().book_type); // 初始化
        // 参数无效时使用用户信息
        if (gradeId == -1 || gradeId == 0 || volumeId == -1 || volumeId == 0 || bookType == -1 || bookType == 0) {
            // If any one id is 0 or -1, all three are replaced, so a book is never keyed by a mix
            // of intent and profile values. Example: launchWithIds(ctx, 3, 0, 2) has volume 0 and
            // opens the user's own grade, volume and book type.
            gradeId = OwnApplicationLike.getUserInfo().grade_id;
            volumeId = OwnApplicationLike.getUserInfo().volume;
            bookType = OwnApplicationLike.getUserInfo().book_type;
        }
        // Read only after the ids are final, because the preference key is built from them.
        savedPageId = readSavedPageId();
        tvGuide.setVisibility(View.GONE);
        initProgressArc();
        hideRecorder();
        initTabState();
        // Attached while pageList may still be null; getCount then returns 0 until refreshPages
        // notifies the adapter.
        pagerAdapter = new ReadBookPageAdapter();
        pager.setAdapter(pagerAdapter);
        bindClickListeners();
        // Every callback acts only under ContinuousClickState, so playback in other modes leaves
        // progressArc alone. The tag strings set here are the state that onMediaProgressClick
        // reads.
        mediaListener = new MediaPlayerController.PlaybackListener() {
            @Override
            public void onComplete() {
                if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                    Logger.log("mediaPlayer", "finish");
                    progressArc.setTag("finished");
                    progressArc.setForegroundResource(playIconRes);
                    progressArc.setStyle(-1);
                    progressArc.setProgress(0.0F, false);
                    playing = false;
                }
            }

            @Override
            public void onStart() {
                if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                    Logger.log("mediaPlayer", "start");
                    progressArc.setTag("started");
                    progressArc.setForegroundResource(pauseIconRes);
                    progressArc.setStyle(0);
                    // for updating progress
                    playing = true;
                    // Polls every 100 ms and sets progress to position / duration; for example,
                    // 1500 of 6000 ms gives 0.25. A tick is skipped while the player is inactive
                    // or the duration is -1. The thread exits once onComplete or onStop sets
                    // playing to false; onPause leaves playing true, so polling continues while
                    // paused.
                    playThread = new Thread() {
                        @Override
                        public void run() {
                            while (playing) {
                                if (mediaController.isActive() && mediaController.getDuration() != -1) {
                                    progressArc.setProgress(mediaController.getCurrentPosition() * 1.0F
                                            / mediaController.getDuration(), true);
                                }
                                SystemClock.sleep(100L);
                            }
                        }
                    };
                    playThread.start();
                }
            }

            @Override
            public void onPause() {
                if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                    Logger.log("mediaPlayer", "pause");
                    progressArc.setTag("paused");
                    progressArc.setForegroundResource(playIconRes);
                    progressArc.setStyle(1);
                }
            }

            @Override
            public void onStop() {
                if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                    progressArc.setTag("stoped");
                    Logger.log("mediaPlayer", "stop");
                    progressArc.setForegroundResource(playIconRes);
                    progressArc.setStyle(-1);
                    progressArc.setProgress(0.0F, false);
                    playing = false;
                }
            }
        };
        mediaController = MediaPlayerController.getInstance();
        mediaController.setListener(mediaListener);
    }

    /**
     * All these views route to the onClick switch below.
     */
    private void bindClickListeners() {
        tvBack.setOnClickListener(this);
        tvRead.setOnClickListener(this);
        tvChangeBook.setOnClickListener(this);
        tvRightTranslate.setOnClickListener(this);
        tvCycleBook.setOnClickListener(this);
        tvCyclePage.setOnClickListener(this);
        tvDirectory.setOnClickListener(this);
        tvRightReadAll.setOnClickListener(this);
        tvRecitation.setOnClickListener(this);
        tvRightExam.setOnClickListener(this);
        tvRightRetry.setOnClickListener(this);
        progressArc.setOnClickListener(this);
        ivDownload.setOnClickListener(this);
        tvChangeSpeed.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // The recorder callbacks below drive the exam. A long press records the current entity,
        // onResult scores it and advances, evaluation errors open the retry or permission dialog,
        // and onDialogDismissed tries to finish the exam.
        recorderHelper = new VoiceRecordController(this, recorderVisualizer);
        recorderHelper.setPassed(true);
        recorderHelper.setNormalBackground(R.drawable.recorder_green_normal);
        recorderHelper.setPressedBackground(R.drawable.recorder_green_press);
        recorderHelper.setListener(new VoiceRecordController.RecordCallback() {
            @Override
            public void onPressDown() {
                // With no current recitation entity there is nothing to record, so the press is
                // aborted before recording starts.
                if (currentPageView.getCurrentBoookEntity() == null) {
                    ReadBookActivity.this.toast(getResources().getString(R.string.record_fail_check_retry));
                    recorderHelper.abort();
                }
            }

            @Override
            public void onRecordStart() {
            }

            @Override
            public void onLongPressTip() {
                // click empty
                submitRecord();
            }

            @Override
            public void onCancelled(int audio_span_time) {
                // Span time is kept on the entity even when recording is cancelled;
                // submitLessonResults later joins these values per lesson.
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                }
            }

            @Override
            public void onEvaluated(com.e.oraleval.core.SpeechEvaluator evaluator, com.e.oraleval.core.EvalException exception,
                    com.e.oraleval.core.SpeechEvaluator.EvalMode mode, com.e.oraleval.core.SpeechEvaluator.ErrorType type, Object data, int audio_span_time) {
                if (exception != null) {
                    // Error codes -1001 and -1002 open the record permission dialog instead of the
                    // retry dialog.
                    if (exception.errorCode == -1001 || exception.errorCode == -1002) {
                        AppDialogs.showRecordPermissionDialog(ReadBookActivity.this);
                    } else {
                        handleRecordFailure(data);
                    }
                } else {
                    // Without an exception, the span time is stored and the retry dialog is still
                    // shown for the entity.
                    if (currentPageView.getCurrentBoookEntity() != null) {
                        currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                    }
                    handleRecordFailure(data);
                }

            }

            @Override
            public void onResult(String last_result_json, String last_audio_path, com.e.oraleval.core.SpeechEvaluator.ErrorType type, Object data, int audio_span_time) {
                // saveRecordResult must run before updateRecordingState, so the count check there
                // already sees this entity as scored.
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                }
                ReadBookActivity.this.saveRecordResult(last_result_json, last_audio_path, data);
                updateRecordingState();
            }

            @Override
            public void onDialogDismissed() {
                showResultIfAllScored();
            }
        });
        // 校验
        if (BookVersionDao.getInstance().findVersion(gradeId, volumeId, bookType, exerciseType, 12) == null) {
            dataLoaded = false;
            showFirstLoadHint();
            BookDataLoader.getInstance(gradeId, volumeId, bookType, exerciseType, 12).load();
        } else {
            // When BookDataLoader.isCached returns true for this book, its loader is started
            // again; either way the pages already in the database are shown at once.
            if (BookDataLoader.isCached(gradeId, volumeId, bookType, exerciseType, 12)) {
                BookDataLoader.getInstance(gradeId, volumeId, bookType, exerciseType, 12).load();
            }
            pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volumeId, bookType, exerciseType, 12);
            // An empty page list closes the activity, and the return stops loadBookInfo and the
            // rest from running.
            if (pageList == null || pageList.size() == 0) {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
                return;
            }
            refreshPages();
        }
        loadBookInfo();
        // The strategy comes from the shared BookImageClickManager, which this activity has not
        // set during creation. The download button shows only under the default or review
        // strategy.
        if (BookImageClickManager.getInstance().getStrategy() instanceof DefaultBookClickStrategy
                || BookImageClickManager.getInstance().getStrategy() instanceof ReviewClickState) {
            updateDownloadButton(true);
        } else {
            updateDownloadButton(false);
        }

        // The speed dialog drives the same shared player as the pages.
        seekBarDialog = SeekBarDialog.newInstance();
        seekBarDialog.setPlayer(mediaController);
    }

    /**
     * Resets the recorder each time the activity stops; onDestroy releases it.
     */
    @Override
    public void onStop() {
        super.onStop();
        recorderHelper.reset();
    }

    /**
     * Loads the stored download flags for this book, or builds an entity carrying only the key
     * fields when none is stored, so downloadInfo is never null afterwards.
     */
    private void loadBookInfo() {
        downloadInfo = BookDownloadInfoDao.getInstance().findDownloadInfo(gradeId, volumeId, bookType, exerciseType, 12);
        if (downloadInfo == null) {
            downloadInfo = new BookDownloadInfoEntity();
            downloadInfo.grade_id = gradeId;
            downloadInfo.volume = volumeId;
            downloadInfo.book_type = bookType;
            downloadInfo.exercise_type = exerciseType;
            downloadInfo.business_id = 12;
        }
    }

    /**
     * Builds the hint on first use. dismissFirstLoadHint drops it, so a later call builds a fresh
     * one starting at 0%.
     */
    private void showFirstLoadHint() {
        if (firstLoadDialog == null) {
            createFirstLoadHint();
        }
        firstLoadDialog.show();
    }

    private void createFirstLoadHint() {
        firstLoadDialog = new ConfirmDialog(this);
        firstLoadDialog.setCancelable(false);
        firstLoadDialog.setPositiveButton("知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFirstLoadHint();
                // Closing the hint while loading continues swaps it for the generic loading
                // dialog, which the ResultEvent handlers hide.
                if (!dataLoaded) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDialog();
                        }
                    });
                }
            }
        });
        firstLoadDialog.setMessage(
                Html.fromHtml("第一次加载比较慢哦, 耐心等待一下" + "<br/>" + "已经加载了" + "<font color='#FF6C00'>" + "0%" + "</font>" + "的数据")
        );

    }

    private void dismissFirstLoadHint() {
        if (firstLoadDialog != null) {
            firstLoadDialog.dismiss();
            firstLoadDialog = null;
        }
    }

    /**
     * Updates the percent shown in the hint from ResultEvent LOADING events; once the hint is
     * dismissed these updates are ignored.
     */
    private void updateFirstLoadPercent(int percent) {
        if (firstLoadDialog != null) {
            Spanned message = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下" + "<br/>"
                    + "已经加载了" + "<font color='#FF6C00'>" + percent + "%"
                    + "</font>" + "的数据");
            firstLoadDialog.setMessage(message);
        }
    }

    /**
     * A saved page id of 0 means none was saved, so the id of the first page with click data is
     * used instead. Example: if pages 1 and 2 have no click data and page 3 does, page 3's id is
     * chosen. If no page has click data, savedPageId stays 0 and refreshPages does not scroll.
     */
    private void findFirstClickPage() {
        if (savedPageId == 0) {
            for (BookPageEntity page : pageList) {
                if (page.click_data != null && page.click_data.size() != 0) {
                    savedPageId = page.id;
                    break;
                }
            }
        }
    }

    /**
     * Start state: page loop chosen, read tab active with its panel slid in, cycle bar and
     * recitation panel hidden. toggleCycleBar(false) runs while cycleBarHidden is still false, so
     * it slides the bar out.
     */
    private void initTabState() {
        tvCyclePage.setSelected(true);
        toggleCycleBar(false);
        cycleBarHidden = true;
        tvRead.setSelected(true);
        slideInView(llRightRead);
        llRightRecitation.setVisibility(View.GONE);
    }

    private void hideRecorder() {
        recorderVisualizer.setVisibility(View.GONE);
    }

    /**
     * Built once on first use and reused. The restart and close buttons go through onClick, and
     * showExamResult hides the commit button.
     */
    private void createExamDialog() {
        examResultDialog = new Dialog(this, R.style.TalkPauseDialog);
        examResultDialog.setContentView(R.layout.read_exam_result_dialog);
        examResultDialog.setCanceledOnTouchOutside(false);
        examResultDialog.setCancelable(false);
        btCommit = (Button) examResultDialog.findViewById(R.id.bt_commit);
        btRestart = (Button) examResultDialog.findViewById(R.id.bt_restart);
        ivClose = (ImageView) examResultDialog.findViewById(R.id.iv_close);
        tvExamResult = (TextView) examResultDialog.findViewById(R.id.tv_exam_result);
        rbExamStars = (RatingBar) examResultDialog.findViewById(R.id.rb_exam_stars);
        btRestart.setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }

    /**
     * Hidden at start; refreshPageMode and setPrimaryItem show it only in read-all mode on pages
     * with click data.
     */
    private void initProgressArc() {
        progressArc.setStyle(-1);
        progressArc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
        progressArc.setIntervalDP(3);
        progressArc.setLineWidthDP(2);
        progressArc.setForegroundResource(playIconRes);
        progressArc.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_change_speed:
                seekBarDialog.showDialog(this);
                break;
            case R.id.tv_read:
                switchToRead(v);
                break;
            case R.id.tv_recitation:
                switchToRecitation(v);
                break;
            case R.id.tv_right_translate:
                GuideHelper.showBookTranslateGuide(this, (ViewGroup) getWindow().getDecorView());
                // Toggling translate switches between the default and review strategies, or
                // changes autoPlay when read-all is on.
                tvRightTranslate.setSelected(!tvRightTranslate.isSelected());
                refreshPageMode();
                break;
            case R.id.tv_right_read_all:
                onReadAllClick();
                break;
            // The page and book cycle buttons act as a radio pair; refreshPageMode rebuilds the
            // continuous strategy with loop taken from the page button.
            case R.id.tv_cycle_page:
                if (!v.isSelected()) {
                    if (tvCycleBook.isSelected()) {
                        tvCycleBook.setSelected(false);
                    }
                    tvCyclePage.setSelected(true);
                }
                refreshPageMode();
                break;
            case R.id.tv_cycle_book:
                if (!v.isSelected()) {
                    if (tvCyclePage.isSelected()) {
                        tvCyclePage.setSelected(false);
                    }
                    tvCycleBook.setSelected(true);
                }
                refreshPageMode();
                break;
            // Restart clears both recording sets through resetReading, which also refreshes the
            // mode, and a new exam round begins.
            case R.id.bt_restart:
                examResultDialog.dismiss();
                resetReading();
                refreshPageMode();
                break;
            case R.id.tv_right_exam:
                onExamClick();
                break;
            case R.id.tv_right_retry:
                // Retry restarts the round only while the exam toggle is on.
                if (tvRightExam.isSelected()) {
                    resetReading();
                }
                break;
            case R.id.pb_media_progress:
                onMediaProgressClick();
                break;
            case R.id.tv_directory:
                ReadContentDFragment.newInstance(gradeId, volumeId, bookType, exerciseType).show(this, pager.getCurrentItem());
                break;
            case R.id.iv_download:
                // Any earlier download dialog is released before a new one is built with the
                // book's current downloaded flag.
                if (bookDownloadDialog != null) {
                    bookDownloadDialog.releaseDialog();
                    bookDownloadDialog = null;
                }
                bookDownloadDialog = BookDownLoadFmDialog.newInstance(gradeId, volumeId, bookType, exerciseType, (downloadInfo.if_download == 1));
                bookDownloadDialog.showDialog(this);
                break;
            // Closing the result dialog leaves the exam: retry is hidden, the exam button returns
            // to its idle text and state, navigation comes back, and the recitation strategy is
            // restored.
            case R.id.iv_close:
                examResultDialog.dismiss();
                tvRightRetry.setVisibility(View.GONE);
                tvRightExam.setText("考一考");
                tvRightExam.setSelected(false);
                setNavVisibility(View.VISIBLE);
                refreshPageMode();
                break;
            default:
                break;
        }
    }

    /**
     * An exam needs a page marked "init" by initPageView and a lesson to recite. Entering sets
     * ExamClickState with paging off, then resetReading clears earlier recordings and shows the
     * recorder. Leaving hides the recorder controls and returns to RecitationClickState.
     */
    private void onExamClick() {
        // 如果页面内容未加载成功, 无法进行背诵操作
        if (currentPageView.getTag() == null || !currentPageView.getTag().equals("init")) {
            return;
        }
        // 如果页面没有可选的背诵控件, 提示信息
        if (!currentPageHasClickData() || !currentPageView.hasMatchingLesson()) {
            DisplayUtils.showToast(this, "本页没有背诵的课文哦！");
            return;
        }
        tvRightExam.setSelected(!tvRightExam.isSelected());
        if (tvRightExam.isSelected()) {
            refreshPageMode();
            resetReading();
            tvRightExam.setText("退出");
            setNavVisibility(View.GONE);
        } else {
            tvGuide.setVisibility(View.GONE);
            recorderVisualizer.setVisibility(View.GONE);
            tvRightRetry.setVisibility(View.GONE);
            tvRightExam.setText("考一考");
            setNavVisibility(View.VISIBLE);
            refreshPageMode();
        }

    }

    /**
     * Toggles read-all. The guide and progress reset run even when the page is not ready, but the
     * toggle itself waits until initPageView has marked the page "init".
     */
    private void onReadAllClick() {
        GuideHelper.showBookCycleGuide(this, (ViewGroup) getWindow().getDecorView());
        resetProgressArc();
        // 如果初始化未完成, 不进行操作
        if (currentPageView.getTag() == null || !currentPageView.getTag().equals("init")) {
            return;
        }
        tvRightReadAll.setSelected(!tvRightReadAll.isSelected());
        if (tvRightReadAll.isSelected()) {
            tvRightReadAll.setText("退出\n播放");
        } else {
            tvRightReadAll.setText("全文\n朗读");
        }
        refreshPageMode();
    }

    /**
     * Switching to recitation swaps the right panels, hides the speed control and recorder, and
     * clears the exam toggle so the plain recitation strategy is chosen.
     */
    private void switchToRecitation(View v) {
        if (!v.isSelected()) {
            tvRead.setSelected(false);
            tvRecitation.setSelected(true);
            tvRightRetry.setVisibility(View.GONE);
            tvGuide.setVisibility(View.GONE);
            recorderVisualizer.setVisibility(View.GONE);
            // 隐藏改变播放速度
            tvChangeSpeed.setVisibility(View.GONE);
            // 切换右侧面板
            slideOutView(llRightRead);
            slideInView(llRightRecitation);
            llRightRecitation.setVisibility(View.VISIBLE);
            // 标记成未选中
            tvRightExam.setSelected(false);
            refreshPageMode();
        }
    }

    /**
     * The read panel slides back only on pages with click data, matching setPrimaryItem, which
     * slides it out on pages without.
     */
    private void switchToRead(View v) {
        if (!v.isSelected()) {
            tvRecitation.setSelected(false);
            tvRead.setSelected(true);
            if (currentPageHasClickData()) {
                // 有点读内容时显示点读面板
                slideInView(llRightRead);
                slideOutView(llRightRecitation);
            }
            tvGuide.setVisibility(View.GONE);
            recorderVisualizer.setVisibility(View.GONE);
            llRightRecitation.setVisibility(View.GONE);
            tvChangeSpeed.setVisibility(View.VISIBLE);
            refreshPageMode();
        }
    }

    /**
     * Hidden when not requested, or when the book is both downloaded and up to date (both flags
     * non-zero). Otherwise a missing download shows the download icon, and failing that a pending
     * update shows the update icon. Example: if_download 1 and if_update 0 shows the update icon.
     */
    private void updateDownloadButton(boolean isVisible) {
        if (!isVisible || (downloadInfo.if_download != 0 && downloadInfo.if_update != 0)) {
            ivDownload.setVisibility(View.GONE);
        } else {
            if (downloadInfo.if_download == 0) {
                ivDownload.setImageResource(R.drawable.read_book_download_selector);
            } else if (downloadInfo.if_update == 0) {
                ivDownload.setImageResource(R.drawable.read_book_update_selector);
            }
            ivDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the back, directory and read buttons; the exam hides them for its whole
     * duration.
     */
    private void setNavVisibility(int visible) {
        tvBack.setVisibility(visible);
        tvDirectory.setVisibility(visible);
        tvRead.setVisibility(visible);
    }

    /**
     * Looks up the page by the pager's current item, so pageList must be loaded and in step with
     * the adapter.
     */
    private boolean currentPageHasClickData() {
        return pageList.get(pager.getCurrentItem()).click_data != null
                && pageList.get(pager.getCurrentItem()).click_data.size() != 0;
    }

    /**
     * The entity joins recordedEntities before recording starts, so the sizes compared later
     * already include it when its score arrives. Recording the same entity again does not grow the
     * set.
     */
    private void submitRecord() {
        final BookPageDataEntity entity = currentPageView.getCurrentBoookEntity();
        recordedEntities.add(entity);
        recorderHelper.startRecord(entity, entity.english_text, "", ScoreUtil.getOralTestRatio());
    }

    /**
     * Starts a fresh exam round. It deletes earlier recordings, empties both sets, clears
     * recordingDone, sets recordState back to 1, and shows the recorder and retry controls before
     * refreshing the strategy.
     */
    private void resetReading() {
        FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
        tvRightRetry.setVisibility(View.VISIBLE);
        tvGuide.setVisibility(View.VISIBLE);
        recorderVisualizer.setVisibility(View.VISIBLE);
        scoredEntities.clear();
        recordedEntities.clear();
        recordingDone = false;
        recordState = 1;
        refreshPageMode();
        GuideHelper.showRecorderRecitBookGuide(this, (ViewGroup) getWindow().getDecorView(), "READ_BOOK_GUIDE");
    }

    /**
     * Turns the selected views into the click strategy. Read with read-all gives a new
     * ContinuousClickState (loop from page cycle, autoPlay from translate); read with translate
     * gives ReviewClickState; plain read gives DefaultBookClickStrategy. Recitation gives
     * ExamClickState with paging locked when the exam toggle is on, otherwise
     * RecitationClickState. The download button and cycle bar follow the same choice.
     */
    private void refreshPageMode() {
        if (tvRead.isSelected()) {
            // 点读模式可以快速翻页
            pager.pagingEnabled = true;
            if (tvRightReadAll.isSelected()) {
                updateDownloadButton(false);
                toggleCycleBar(true);
                // Built anew on each refresh, so loop and autoPlay always match the current
                // toggles.
                ContinuousClickState continuousState = new ContinuousClickState();
                if (currentPageHasClickData()) {
                    progressArc.setVisibility(View.VISIBLE);
                }
                continuousState.setLoop(tvCyclePage.isSelected());
                continuousState.setAutoPlay(tvRightTranslate.isSelected());
                BookImageClickManager.getInstance().setStrategy(continuousState);
            } else {
                if (tvRightTranslate.isSelected()) {
                    // 显示下载
                    progressArc.setVisibility(View.GONE);
                    toggleCycleBar(false);
                    updateDownloadButton(true);
                    BookImageClickManager.getInstance().setStrategy(ReviewClickState.getInstance());
                } else {
                    // 显示下载
                    updateDownloadButton(true);
                    toggleCycleBar(false);
                    progressArc.setVisibility(View.GONE);
                    BookImageClickManager.getInstance().setStrategy(DefaultBookClickStrategy.getInstance());
                }
            }
        } else if (tvRecitation.isSelected()) {
            progressArc.setVisibility(View.GONE);
            updateDownloadButton(false);
            if (tvRightExam.isSelected()) {
                // 考一考禁止翻页
                pager.pagingEnabled = false;
                BookImageClickManager.getInstance().setStrategy(ExamClickState.getInstance());
            } else {
                // 背诵模式可以快速翻页
                pager.pagingEnabled = true;
                BookImageClickManager.getInstance().setStrategy(RecitationClickState.getInstance());
            }
        }
    }

    /**
     * Reads the tag written by the media listener: "started" pauses and "paused" resumes. A null
     * tag, left by resetProgressArc, starts playback from the page's first region; "stoped" and
     * "finished" do nothing here.
     */
    private void onMediaProgressClick() {
        if (progressArc.getTag() != null) {
            if (progressArc.getTag().equals("started")) {
                mediaController.pause();
            } else if (progressArc.getTag().equals("paused")) {
                mediaController.resume();
            }
        } else {
            currentPageView.showRegion(currentPageView.getFristRegion());
        }
    }

    /**
     * cycleBarHidden keeps the bar from animating twice: it slides in only when hidden and slides
     * out only when shown.
     */
    private void toggleCycleBar(boolean b) {
        if (b && cycleBarHidden) {
            slideInView(llCycles);
            cycleBarHidden = false;
        } else if (!b && !cycleBarHidden) {
            slideOutView(llCycles);
            cycleBarHidden = true;
        }
    }

    /**
     * The null tag makes the next progress tap start from the first region instead of pausing or
     * resuming.
     */
    private void resetProgressArc() {
        progressArc.setTag(null);
        progressArc.setStyle(-1);
        progressArc.setForegroundResource(playIconRes);
        progressArc.setProgress(0.0F, false);
    }

    /**
     * Slides a visible view 60 dp to the right over 300 ms, then makes it INVISIBLE so it keeps
     * its layout space. Only the latest slide-out is kept in slideOutAnimator.
     */
    private void slideOutView(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            slideOutAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    new float[]{0.0F, DisplayUtils.dip2px(this, 60.0F)});
            slideOutAnimator.setDuration(300L);
            slideOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    view.setVisibility(View.INVISIBLE);
                    slideOutAnimator = null;
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            });
            slideOutAnimator.start();
        }
    }

    private void slideInView(final View view) {
        // Ending a pending slide-out runs its end handler now; otherwise it could finish after
        // this slide-in and hide the view again.
        if (slideOutAnimator != null) {
            slideOutAnimator.end();
        }
        // Only GONE or INVISIBLE views animate in; the view becomes VISIBLE when the animation
        // starts so the slide can be seen.
        if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
            slideInAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    new float[]{DisplayUtils.dip2px(this, 60.0F), 0.0F});
            slideInAnimator.setDuration(300L);
            slideInAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                    slideInAnimator = null;
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            });
            slideInAnimator.start();
        }
    }

    /**
     * Saves the current page entity's id, which refreshPages later matches back to a position.
     * Audio stops and the page resets unless an exam is running.
     */
    @Override
    public void onPause() {
        if (pageList != null && pageList.size() != 0) {
            // 保存最后播放的页码
            saveReadPage(pageList.get(pager.getCurrentItem()).id);
            if (!(BookImageClickManager.getInstance().getStrategy() instanceof ExamClickState)) {
                mediaController.stop();
                currentPageView.reset();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The click manager and shared player are torn down and the recorder released. EventBus is
        // unregistered before super.onDestroy so no further events are delivered to this activity.
        BookImageClickManager.getInstance().destroy();
        mediaController.stop();
        mediaController.release();
        AppStateHelper.getInstance().setDelayFlag(false);
        if (currentPageView != null) {
            currentPageView.reset();
        }
        if (recorderHelper != null) {
            recorderHelper.release();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Jumps without animation; used for restored pages and IndexEvent targets.
     */
    public void scrollToPage(int dest) {
        pager.setCurrentItem(dest, false);
    }

    /**
     * A page whose files are all on disk is initialized at once. Otherwise a download keyed by the
     * page's id starts, and its progress and completion come back through LoadStateEvent.
     */
    private void loadPageResources(final BookImageClickView pageView, int index) {
        final ArrayList<ResourceFileEn> resources = getPageResources(index);
        if (resources.size() == 0) {
            initPageView(pageView, index);
        } else {
            showDownloadProgress();
            downloadPageId = pageList.get(index).id;
            DownloadManager.getInstance(downloadPageId).startDownload(resources, this);
        }
    }

    /**
     * Replaces any open progress dialog and locks pager scrolling until hideDownloadProgress runs.
     * Back pauses this page's download and closes the reader.
     */
    private void showDownloadProgress() {
        if (downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();
        }
        downloadProgressDialog = DownProgressDialog.newInstance();
        pager.setPagingScroll(false);
        downloadProgressDialog.showDialog(this);
        downloadProgressDialog
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog,
                                         int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // 关闭当前
                            DownloadManager.getInstance(downloadPageId).pause();
                            finish();
                            handled = true;
                        }
                        return handled;
                    }
                });

    }

    /**
     * Re-enables paging only when a progress dialog exists.
     */
    private void hideDownloadProgress() {
        if (downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();
            pager.setPagingScroll(true);
        }
    }

    /**
     * The "init" tag marks a page whose book data and player are attached and which is registered
     * for clicks. The tag check keeps a second call from registering the page twice, and exam and
     * read-all refuse to start until the tag is set.
     */
    private void initPageView(final BookImageClickView pageView, int index) {
        // 如果没有初始化过, 初始化页面
        if (pageView.getTag() == null) {
            pageView.setBookPage(pageList.get(index));
            pageView.setMediaPlayerController(mediaController);
            pageView.setTag("init");
            BookImageClickManager.getInstance().register(pageView);
        }
        if (!viewsInitialized) {
            viewsInitialized = true;
        }
    }

    /**
     * Lists the files the page still needs: its image if missing on disk (looked up with type 1),
     * and the audio of every click region whose file is missing (looked up in one query with type
     * 2). An empty list means the page can be shown now.
     */
    private ArrayList<ResourceFileEn> getPageResources(int currentPosition) {
        ArrayList<ResourceFileEn> resources = new ArrayList<>();
        BookPageEntity page = pageList.get(currentPosition);
        if (!new File(AppConfig.getImagePath(page.image)).exists()) {
            ResourceFileEn image = ResourceFileDao.getInstance().findByIdAndType(page.image, 1);
            if (image != null) {
                resources.add(image);
            }
        }
        ArrayList<Long> audioPaths = new ArrayList<>();
        for (int i = 0; i < page.click_data.size(); i++) {
            BookPageDataEntity pageData = page.click_data.get(i);
            if (!new File(AppConfig.getAudioPath(pageData.audio_id)).exists()) {
                audioPaths.add(Long.valueOf(pageData.audio_id));
            }
        }
        if (audioPaths.size() != 0) {
            ArrayList<ResourceFileEn> audios = ResourceFileDao.getInstance().findByIdsAndType(audioPaths, 2);
            if (audios != null) {
                resources.addAll(audios);
            }
        }
        return resources;
    }

    /**
     * Groups recorded entities by lesson_id, joining result JSON, audio path and span time with a
     * ￥ separator and summing scores. It then trims the last separator, averages the score over
     * the joined span count, and posts one submit request per lesson. Example: scores 72 and 90 in
     * lesson 5 with spans 3000 and 2500 give "3000￥2500" and 162 / 2 = 81. Entries with lesson_id
     * 0 are returned untrimmed and not posted.
     */
    private SparseArray<LessonResultEntity> submitLessonResults() {
        SparseArray<LessonResultEntity> lessonArrays = new SparseArray<>();
        for (BookPageDataEntity entity : recordedEntities) {
            int lesson_id = entity.lesson_id;
            LessonResultEntity lesson = lessonArrays.get(lesson_id);
            if (lesson == null) {
                lesson = new LessonResultEntity();
                lesson.lesson_id = lesson_id;
                lesson.last_score_jsons = "";
                lesson.last_score_urls = "";
                lesson.audio_span_times = "";
                lesson.last_score = 0;
                lessonArrays.put(lesson_id, lesson);
            }
            lesson.last_score_jsons += entity.last_result_json + "￥";
            lesson.last_score_urls += entity.last_audio_path + "￥";
            lesson.audio_span_times += entity.audio_span_time + "￥";
            lesson.last_score += entity.last_audio_score;
        }

        for (int i = 0; i < lessonArrays.size(); i++) {
            LessonResultEntity lessonResultEntity = lessonArrays.get(lessonArrays.keyAt(i));
            if (lessonResultEntity != null && lessonResultEntity.lesson_id != 0) {
                lessonResultEntity.audio_span_times = lessonResultEntity.audio_span_times.substring(0, lessonResultEntity.audio_span_times.length() - 1);
                lessonResultEntity.last_score_jsons = lessonResultEntity.last_score_jsons.substring(0, lessonResultEntity.last_score_jsons.length() - 1);
                lessonResultEntity.last_score_urls = lessonResultEntity.last_score_urls.substring(0, lessonResultEntity.last_score_urls.length() - 1);
                // The item count comes from splitting the trimmed span list, so there must be one
                // span value per entity.
                lessonResultEntity.last_score = lessonResultEntity.last_score / lessonResultEntity.audio_span_times.split("￥").length;
                // The star level is taken from the score scaled to 0..1; for example, 81 gives
                // 0.81.
                lessonResultEntity.star = ScoreUtil.getScoreLevel(lessonResultEntity.last_score / 100.0F, ScoreUtil.ScoreType.Recite);
                // The oral test ratio is sent as a whole-number percentage; for example, 0.6
                // becomes 60.
                execute(RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST,
                        lessonResultEntity, PracticeMode.Recite, Integer.valueOf((int) (ScoreUtil.getOralTestRatio() * 100.0F))), this);
            }
        }

        return lessonArrays;
    }

    /**
     * Averages lesson scores over the lesson count, scaled to 0..1, before asking ScoreUtil for
     * stars. Example: lessons scoring 81 and 60 give 141 / 200 = 0.705. A star count of 1 or more
     * shows the pass text.
     */
    private void showExamResult(SparseArray<LessonResultEntity> resultArray) {
        int total = 0;
        for (int i = 0; i < resultArray.size(); i++) {
            total += resultArray.get(resultArray.keyAt(i)).last_score;
        }
        int star = ScoreUtil.getScoreLevel(total / (100.0F * resultArray.size()), ScoreUtil.ScoreType.Recite);
        if (examResultDialog == null) {
            createExamDialog();
        }
        examResultDialog.show();
        rbExamStars.setRating(star);
        if (star >= 1) {
            tvExamResult.setText("合格");
        } else {
            tvExamResult.setText("不合格");
        }
        btCommit.setVisibility(View.GONE);
    }

    /**
     * Only the lesson-result submission type is handled: it closes the progress dialog and the
     * reader. An unsuccessful response shows its message and closes the loading dialogs.
     */
    @Override
    public void onSuccess(Request request, Response response) {
        if (response != null && response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST_111:
                    hideDownloadProgress();
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            toast(response.getMessage());
            hideLoadingDialog();
            dismissFirstLoadHint();
        }
    }

    /**
     * Confirming asks BookDataLoader to refresh this book behind a loading dialog, and the outcome
     * comes back as a ResultEvent. Cancel keeps the current pages.
     */
    private void showUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.getInstance(gradeId, volumeId, bookType, exerciseType, 12).refresh();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Failed lesson submissions are only logged, so the result dialog stays open. For a failed
     * version check, stored pages are shown when a version exists; any other failure offers a
     * retry.
     */
    @Override
    public void onFailure(Request request, String msg) {
        if (request.getType() == ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST) {
            Logger.log("msg", msg);
        } else {
            hideLoadingDialog();
            toast(msg);
            dismissFirstLoadHint();
            if (request.getType() == ApiRegistry.BOOK_VERSION_REQUEST && BookVersionDao.getInstance().findVersion(gradeId, volumeId, bookType, exerciseType, 12) != null) {
                pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volumeId, bookType, exerciseType, 12);
                refreshPages();
            } else {
                showRetryDialog();
            }
        }
    }

    /**
     * Not cancelable. Confirm asks the loader to check for updates again; cancel closes the
     * reader.
     */
    private void showRetryDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("请求数据失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                BookDataLoader.getInstance(gradeId, volumeId, bookType, exerciseType, 12).checkUpdate();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Receives download progress for any task on the main thread. Each SUCCESS first rechecks
     * whole-book downloads; after that, only the task for downloadPageId is followed. LOADING
     * updates the percent, FAILURE closes the progress dialog and offers retry or exit once, and
     * SUCCESS completes the bar, initializes the current page view and removes the task.
     */
    public void onEventMainThread(LoadStateEvent event) {
        if (event.state == LoadStateEvent.LoadState.SUCCESS) {
            // 辅助同步资源下载状态
            syncDownloadState(event);
        }
        // 查找当前页的任务
        DownloadTask task = DownloadTask.find((long) downloadPageId);
        if (task != null && task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
            // 显示进度
            downloadProgressDialog.setProgress(task.getPercent());
        } else if (task != null && task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
            hideDownloadProgress();
            if (!networkErrorShown) {
                networkErrorDialog = new ConfirmDialog(this);
                networkErrorDialog.setCanceledOnTouchOutside(false);
                networkErrorDialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
                networkErrorDialog.setPositiveButton("重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        networkErrorDialog.dismiss();
                        networkErrorShown = false;
                        showDownloadProgress();
                        // Retry targets the page now shown, which can differ from the page whose
                        // download failed.
                        downloadPageId = pageList.get(pager.getCurrentItem()).id;
                        DownloadManager.getInstance(downloadPageId).retry();
                    }
                });

                networkErrorDialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        networkErrorDialog.dismiss();
                        networkErrorShown = false;
                        finish();
                    }
                });
                networkErrorDialog.show();
                networkErrorShown = true;
            }
        } else if (task != null && task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            // on complete
            downloadProgressDialog.setProgress(100);
            hideDownloadProgress();
            // Initializes currentPageView, which stays the downloading page because paging is
            // locked while the progress dialog is open.
            initPageView(currentPageView, pager.getCurrentItem());
            DownloadTask.remove(downloadPageId);
        }
    }

    /**
     * Checks the whole-book download tasks found under IdCodec.composeNegativeId for type 1 and
     * for the user's exercise type. If either has succeeded, the DownloadCompleteEvent handler is
     * called directly.
     */
    private void syncDownloadState(LoadStateEvent event) {
        DownloadTask downloadTask = DownloadTask.find(IdCodec.composeNegativeId(gradeId, volumeId, 1));
        DownloadTask exerciseTask = DownloadTask.find(IdCodec.composeNegativeId(gradeId, volumeId, OwnApplicationLike.getUserInfo().exercise_type));
        if (downloadTask != null && downloadTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            onEventMainThread(new DownloadCompleteEvent(gradeId, volumeId, bookType, exerciseType));
        } else if (exerciseTask != null && exerciseTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            onEventMainThread(new DownloadCompleteEvent(gradeId, volumeId, bookType, exerciseType));
        }
    }

    // 响应点击自然页码
    public void onEventMainThread(IndexEvent event) {
        // An index past the end is clamped to the last page; for example, index 12 in a 10-page
        // book goes to 9.
        int index = event.index;
        if (index >= pageList.size()) {
            // out of index scale to last page
            index = pageList.size() - 1;
        }
        scrollToPage(index);
    }

    // 全文朗读时翻到下一页继续朗读
    public void onEventMainThread(ExitEvent event) {
        // Advances read-all to the next page, and does nothing on the last page. If the next page
        // has click data, its view is scheduled to init; that view is looked up in pageViews,
        // which holds it once the adapter has instantiated that position. Otherwise a toast
        // appears and performClick on the read-all button turns read-all off.
        int nextPage = pager.getCurrentItem();
        if (nextPage + 1 >= pagerAdapter.getCount()) {
            return;
        }
        pager.setCurrentItem(nextPage + 1);
        if (pageList.get(nextPage + 1).click_data != null
                && !pageList.get(nextPage + 1).click_data.isEmpty()) {
            pageViews.get(nextPage + 1).scheduleInit();
        } else {
            toast("本页没有可朗读内容，停止全文朗读");
            tvRightReadAll.performClick();
        }
    }

    // 资源下载完成事件
    public void onEventMainThread(DownloadCompleteEvent event) {
        // Only an event for this book changes state: the download button is hidden, both flags are
        // set to 1 in memory, and the download dialog is released. The completion toast is shown
        // for every event.
        if (gradeId == event.gradeId
                && volumeId == event.volumeId
                && bookType == event.bookType
                && exerciseType == event.exerciseType) {
            updateDownloadButton(false);
            // 同步更改状态
            downloadInfo.if_download = 1;
            downloadInfo.if_update = 1;
            if (bookDownloadDialog != null) {
                bookDownloadDialog.dismiss();
                bookDownloadDialog.releaseDialog();
                bookDownloadDialog = null;
            }
        }
        toast("资源已下载完成");
    }

    // 更新结果事件
    public void onEventMainThread(ResultEvent event) {
        // Events for other books are ignored. first to fourth must equal grade, volume, book type
        // and exercise type, and fifth carries the load percent.
        if (event.first != gradeId
                || event.second != volumeId
                || event.third != bookType
                || event.fourth != exerciseType) {
            return;
        }
        if (event.status.equals(ResultEvent.ResultStatus.LOADING)) {
            // 显示进度
            updateFirstLoadPercent(event.fifth);
        } else if (event.status.equals(ResultEvent.ResultStatus.FAILURE)) {
            // Failure and no-data both fall back to earlier stored pages when a version exists.
            // Otherwise failure offers a retry and no-data reports the course as closed.
            dismissFirstLoadHint();
            hideLoadingDialog();
            if (BookVersionDao.getInstance().findVersion(gradeId, volumeId, bookType, exerciseType, 12) != null) {
                // 本地有更早的数据, 直接加载显示
                pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volumeId, bookType, exerciseType, 12);
                refreshPages();
            } else {
                // 没有加载过任何数据, 请重试
                showRetryDialog();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.NO_DATA)) {
            dismissFirstLoadHint();
            hideLoadingDialog();
            if (BookVersionDao.getInstance().findVersion(gradeId, volumeId, bookType, exerciseType, 12) != null) {
                // 本地有更早的数据, 直接加载显示
                pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volumeId, bookType, exerciseType, 12);
                refreshPages();
            } else {
                // 没有加载过任何数据, 课程未开放
                showCourseClosed();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.UPDATE)) {
            dismissFirstLoadHint();
            hideLoadingDialog();
            showUpdateDialog();
        } else if (event.status.equals(ResultEvent.ResultStatus.SUCCESS)) {
            // Success rereads the download flags and pages written by the loader; the download
            // button follows the current strategy, as in initComponentValue.
            loadBookInfo();
            if (BookImageClickManager.getInstance().getStrategy() instanceof DefaultBookClickStrategy
                    || BookImageClickManager.getInstance().getStrategy() instanceof ReviewClickState) {
                updateDownloadButton(true);
            } else {
                updateDownloadButton(false);
            }
            hideLoadingDialog();
            dismissFirstLoadHint();
            pageList = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volumeId, bookType, exerciseType, 12);
            if (pageList != null) {
                refreshPages();
            } else {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
            }
        }
    }

    /**
     * Not cancelable; its only button closes the reader.
     */
    private void showCourseClosed() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("课程开发中，敬请期待");
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmDialog.show();
    }

    /**
     * Rebuilds every page, because getItemPosition returns POSITION_NONE, and moves to the
     * remembered page. The saved id is matched to a page, and natural_code minus one becomes the
     * position: natural_code 3 opens item 2. With no match the pager stays where it is.
     */
    private void refreshPages() {
        pagerAdapter.notifyDataSetChanged();
        if (pageList != null) {
            findFirstClickPage();
            for (int i = 0; i < pageList.size(); i++) {
                if (pageList.get(i).id == savedPageId) {
                    scrollToPage(pageList.get(i).natural_code - 1);
                    break;
                }
            }
        }
    }

    /**
     * The key combines user id, grade, volume, book type and exercise type, so each user and book
     * keeps its own page. Example: user 42, grade 3, volume 1, type 2, exercise 0 gives
     * KEY_READ_PAGE_42_3_1_2_0.
     */
    public void saveReadPage(int pageid) {
        String key = "KEY_READ_PAGE" + "_" + OwnApplicationLike.getUserId() + "_" + gradeId
                + "_"
                + volumeId
                + "_"
                + bookType
                + "_"
                + exerciseType;
        AppPrefKeys.putInt(OwnApplicationLike.getOauthApplicationContext(), key, pageid);
    }

    /**
     * Uses the same key as saveReadPage; 0 means nothing is saved and lets findFirstClickPage
     * choose a page.
     */
    public int readSavedPageId() {
        String key = "KEY_READ_PAGE" + "_" + OwnApplicationLike.getUserId() + "_" + gradeId
                + "_"
                + volumeId
                + "_"
                + bookType
                + "_"
                + exerciseType;
        return AppPrefKeys.getInt(OwnApplicationLike.getOauthApplicationContext(), key, 0);
    }

    /**
     * Creates one BookImageClickView per page entry and tracks the primary one. Pages missing
     * files start uninitialized and are downloaded only when they become primary in
     * setPrimaryItem.
     */
    private class ReadBookPageAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return inflatePageView(container, position);
        }

        /**
         * ViewPager calls this on every layout pass; the equality check lets the body run only
         * when a different page becomes primary. It then updates the current view and the click
         * manager's active view, shows or hides the read panel and progress arc by the page's
         * click data, starts loading a page not yet marked, and clears the progress arc.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // 页面改变回调
            // 如果当前页不是目标页, 将该页设置为当前页
            if (currentPageView == null || !currentPageView.equals(object)) {
                // 当前页改变
                if (object instanceof BookImageClickView) {
                    currentPageView = (BookImageClickView) object;
                    BookImageClickManager.getInstance().setActiveView((BookImageClickView) object);
                    if (!currentPageHasClickData()) {
                        slideOutView(llRightRead);
                        progressArc.setVisibility(View.INVISIBLE);
                    } else {
                        if (tvRead.isSelected()) {
                            slideInView(llRightRead);
                        }
                        // 只有连续点读时才显示
                        if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                            progressArc.setVisibility(View.VISIBLE);
                        }
                    }
                    // 没有加载过资源, 开始加载资源
                    if (currentPageView.getTag() == null) {
                        // A null tag means inflatePageView found missing files; once the download
                        // ends, the LoadStateEvent handler calls initPageView.
                        loadPageResources(currentPageView, position);
                    }
                    // 清空进度条显示
                    resetProgressArc();
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Zero while pageList is null, before any book data is loaded.
            return pageList != null ? pageList.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "页头信息";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, which
            // refreshPages needs after pageList is replaced.
            return POSITION_NONE;
        }

        /**
         * Checks the page's files again on every instantiation; complete pages are initialized
         * here, and the others keep a null tag.
         */
        public View inflatePageView(ViewGroup container, int position) {
            BookImageClickView pageView = (BookImageClickView) View.inflate(
                    ReadBookActivity.this, R.layout.read_book_pager_item, null);
            container.addView(pageView);
            // 资源齐全时直接初始化页面
            if (getPageResources(position).size() == 0) {
                initPageView(pageView, position);
            }
            pageViews.put(position, pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
            // 移除同时销毁对应的view
            if (object instanceof BookImageClickView) {
                // Removes the view from pageViews and from the click manager, so neither keeps a
                // destroyed page.
                pageViews.remove(position);
                BookImageClickManager.getInstance().unregister((BookImageClickView) object);
            }
        }
    }
}
