/*
 * Shows a lesson's book pages in a landscape pager where tapping regions plays audio, and runs a
 * recite mode in which each clickable passage is recorded and scored. A lesson book request fixes
 * the book identity. Pages then come from the local database or from a background loader that
 * reports through ResultEvent, and missing page files download per page, reported through
 * LoadStateEvent. In recite mode a record strategy replaces tap-to-play and each result advances
 * passage and page. Once every recorded passage is scored, the per-lesson averages are submitted
 * and a star dialog or a homework submission follows.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.PracticeMode;
import com.pelbelor.fep.aphone.dao.BookPageDao;
import com.pelbelor.fep.aphone.dao.BookVersionDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.ScoreStarFragment;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.ExitEvent;
import com.pelbelor.fep.aphone.event.IndexEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.ResultEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.LessonHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.LessonBookEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.LessonHeaderBar;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.ui.book.BookImageClickManager;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.ClickState;
import com.pelbelor.fep.aphone.ui.book.CommonClickState;
import com.pelbelor.fep.aphone.ui.book.DefaultBookClickStrategy;
import com.pelbelor.fep.aphone.ui.book.ExamClickState;
import com.pelbelor.fep.aphone.ui.book.HiddenClickState;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MissingResourceHandler;
import com.pelbelor.fep.aphone.util.ScoreLevelHelper;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * Acts as its own RequestCallback, so every reply to the lesson book, oral test, resource record
 * and homework requests is dispatched by request type in onSuccess and onFailure. It also receives
 * EventBus events through the onEventMainThread overloads while registered between onCreate and
 * onDestroy.
 */
public class CourseReadBookActivity extends BaseActivity implements RequestCallback {

    /**
     * Hosts one BookImageClickView per filtered book page. Its pagingEnabled flag and
     * setPagingScroll are switched off to hold the learner on a page during recite mode and during
     * downloads.
     */
    @ViewInject(R.id.vp_container) private HackyViewPager viewPager;

    // 初始头部信息栏
    @ViewInject(R.id.iv_back) private ImageView backButton;
    /**
     * Stays hidden until setupHeader fills the header bar and makes it visible.
     */
    @ViewInject(R.id.ll_header) private LinearLayout headerLayout;
    /**
     * The header's first button starts recite mode. hideButtonAt(0) hides it when recite mode
     * starts, and resetButtonAt(0) restores it on exit or completion.
     */
    @ViewInject(R.id.header_bar) private LessonHeaderBar headerBar;

    // 进入或退出熟读
    @ViewInject(R.id.tv_right_exam) private TextView examButton;
    //重做
    @ViewInject(R.id.tv_right_retry) private TextView retryButton;

    /**
     * The guide text and recorder visualizer are shown only while reciting. They are hidden on
     * exit, on retry and once every passage has been recorded.
     */
    @ViewInject(R.id.tv_guide) private TextView guideText;
    @ViewInject(R.id.rv_micphone) private RecorderVisulizerView recorderView;

    //文本跟读
    @ViewInject(R.id.tv_right_read) private TextView readButton;
    //变速
    @ViewInject(R.id.tv_change_speed) private TextView changeSpeedButton;

    // 正常模式下的点读策略
    private ClickState pageClickListener = HiddenClickState.getInstance();
    /**
     * Shared player singleton, handed to each initialised page and to the speed dialog, and
     * released in onDestroy.
     */
    private MediaPlayerController mediaController;
    /**
     * Speed dialog opened by the change-speed button and bound to the same player the pages use.
     */
    private SeekBarDialog seekBarDialog;

    // 当前显示的页面
    private BookImageClickView currentPage;
    /**
     * Maps adapter position to the live page view. Entries are added in createPageView and removed
     * in destroyItem, so only positions the pager currently holds are present.
     */
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<Integer, BookImageClickView>();

    private PageAdapter pagerAdapter;
    /**
     * Holds the lesson's pages after filterPagesByLesson. It is null until the first load, which
     * makes getCount return 0 and leaves the pager empty.
     */
    private ArrayList<BookPageEntity> bookPages;

    //管理着下载的视图
    private DownProgressDialog downloadDialog;

    private ConfirmDialog alertDialog;
    private MissingResourceHandler resourceLoader;

    /**
     * Together these form the book key used for the version lookup, the page query, the loader and
     * the ResultEvent filter. The user's profile seeds them, onSuccess overwrites grade, volume
     * and type with the lesson book's values, and sourceType stays 0 in this class.
     */
    private int gradeId = OwnApplicationLike.getUserInfo().grade_id;
    private int volume = OwnApplicationLike.getUserInfo().volume;
    private int bookType = OwnApplicationLike.getUserInfo().book_type;
    private int sourceType = 0;

    // 已经录音的生词或语句（已录语句为多个时，添加多个对象．）
    private Set<BookPageDataEntity> recordedEntities = new LinkedHashSet<BookPageDataEntity>();
    // 已经打过分的生词或语句
    private Set<BookPageDataEntity> scoredEntities = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());
    /**
     * Set once the last passage on the last clickable page has been recorded. checkAllScored
     * requires it, so a partly finished round never triggers scoring.
     */
    private boolean allRecorded;
    /**
     * Id of the page whose resources are downloading. onEventMainThread(LoadStateEvent) looks up
     * its DownloadTask by this id, so only one download is followed at a time.
     */
    private int currentPageId;
    /**
     * Stays 0 until initComponentValue reads it from the resource. filterPagesByLesson,
     * setExamLession and every lessonResults lookup key on it.
     */
    private int lessonId;
    /**
     * Holds a single entry: the current lesson's average score at index 0. submitHomework and the
     * homework-submitted dialog read it.
     */
    private ArrayList<Integer> scores = new ArrayList<Integer>();
    private int starLevel;
    private boolean loadingShown = false;

    // 记录用时
    private HomeworkTimerController stopwatch = new HomeworkTimerController();

    // 当前课程资源
    private CourseResourceEntity resource;

    /**
     * Guards setupHeader, so later setupPages calls, such as those after a loader refresh, neither
     * rebuild the header nor rebind its start listener.
     */
    private boolean headerInitialized = false;
    // 是否第一次加载
    private boolean firstLoad = true;

    // 状态模式，录音与非录音
    private VoiceRecordController voiceRecordController;
    /**
     * Click strategy installed while reciting. It is disabled in recordCurrentPage and re-enabled
     * by each recorder callback, so it stays disabled while a recording is in flight.
     */
    private CommonClickState recordState = new CommonClickState();

    /**
     * Passes the course resource under the RESOURCE key. initComponentValue reads it back and
     * takes the lesson id from its first content entry.
     */
    public static void start(BaseActivity activity, CourseResourceEntity itemEntity) {
        Intent intent = new Intent(activity, CourseReadBookActivity.class);
        intent.putExtra(RESOURCE, itemEntity);
        activity.startActivity(intent);

    }

    /**
     * Landscape and fullscreen are set before setContentView. ViewUtils.inject must run before
     * initComponentEvent and initComponentValue because both touch the injected views. EventBus
     * registration comes first, so loader and download events are received from the moment loading
     * starts.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        de.greenrobot.event.EventBus.getDefault().register(this);
        setContentView(R.layout.activity_course_read_book);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    /**
     * Resets the recorder each time the activity stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        voiceRecordController.reset();
    }

    @Override
    public void initComponentValue() {

        // Recorder and media are set up before the lesson request, because pages built later
        // receive the media controller and the recorder callbacks read currentPage.
        initRecorder();
        // 绘本常亮
        AppStateHelper.getInstance().setDelayFlag(true);
        initMedia();
        // The first content entry supplies the lesson id, and the missing-resource handler is
        // built for this resource so later empty results can hand over to it.
        resource = (CourseResourceEntity) getIntent().getSerializableExtra(RESOURCE);
        if (resource != null) {
            lessonId = resource.content.get(0).lesson_id;
            resourceLoader = new MissingResourceHandler(this, resource, true);
        }
        // A lesson id of -1 closes the screen. Otherwise the lesson book request runs and its
        // reply in onSuccess drives loadPages, while the stopwatch starts timing the session for
        // the homework spend time.
        if (lessonId == -1) {
            finish();
        } else {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.LESSON_BOOK_REQUEST, lessonId), this);
            stopwatch.start();
        }
    }

    /**
     * Configures the recorder with green backgrounds and passed state, then wires its callbacks. A
     * long press records the current passage, a result is scored and advances to the next passage,
     * an error opens the retry-or-continue dialog, and dismissing the score dialog checks whether
     * the round is complete.
     */
    private void initRecorder() {
        voiceRecordController = new VoiceRecordController(this, recorderView);
        voiceRecordController.setPassed(true);
        voiceRecordController.setNormalBackground(R.drawable.recorder_green_normal);
        voiceRecordController.setPressedBackground(R.drawable.recorder_green_press);

        voiceRecordController.setListener(new VoiceRecordController.RecordCallback() {

            @Override
            public void onRecordStart() {

            }

            //点击跟读问答,如果当前跟读的数据为空
            @Override
            public void onPressDown() {
                // With no selected passage there is nothing to read, so the press is aborted, the
                // click strategy is re-enabled and a retry hint is shown.
                if (currentPage.getCurrentBoookEntity() == null) {
                    recordState.setDisabled(false);
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    voiceRecordController.abort();
                }
            }

            @Override
            public void onLongPressTip() {
                // 长按直接开始录音
                recordCurrentPage();
            }

            // Even a cancelled recording stores its measured length on the passage. This recording
            // length, not the book audio length, is what buildLessonResults and submitHomework
            // send.
            @Override
            public void onCancelled(int audio_span_time) {
                recordState.setDisabled(false);
                // 录音是实际的录音时间，播放时间是播放书本的时间，不要混淆
                if (currentPage.getCurrentBoookEntity() != null) {
                    (currentPage.getCurrentBoookEntity()).audio_span_time = audio_span_time;
                }
            }

            @Override
            public void onEvaluated(com.e.oraleval.core.SpeechEvaluator speechEva, com.e.oraleval.core.EvalException e, com.e.oraleval.core.SpeechEvaluator.EvalMode evalMode,
                                    com.e.oraleval.core.SpeechEvaluator.ErrorType trueErrorTyp, Object object, int audio_span_time) {
                recordState.setDisabled(false);
                // Error codes -1001 and -1002 open the record-permission dialog. Any other error,
                // and an evaluation that reaches this callback without an error, both go to the
                // retry-or-continue dialog.
                if (e != null) {
                    if (e.errorCode != -1001 && e.errorCode != -1002) {
                        onRecordFailed(object);
                    } else {
                        AppDialogs.showRecordPermissionDialog(CourseReadBookActivity.this);
                    }
                } else {
                    // 录音是实际的录音时间，播放时间是播放书本的时间，不要混淆
                    if (currentPage.getCurrentBoookEntity() != null) {
                        (currentPage.getCurrentBoookEntity()).audio_span_time = audio_span_time;
                    }
                    onRecordFailed(object);
                }
            }

            @Override
            public void onResult(String audioJson, String audioUrl, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object object,
                                 int audio_span_time) {
                recordState.setDisabled(false);
                // 录音是实际的录音时间，播放时间是播放书本的时间，不要混淆
                if (currentPage.getCurrentBoookEntity() != null) {
                    (currentPage.getCurrentBoookEntity()).audio_span_time = audio_span_time;
                }
                // Scoring must come before checkPageRecorded, which compares recorded and scored
                // counts when it reaches the last passage. The current passage therefore has to be
                // in scoredEntities already.
                saveRecordResult(audioJson, audioUrl, object);
                checkPageRecorded();
            }

            @Override
            public void onDialogDismissed() {
                // Completion is checked when the score dialog closes, so the results dialog
                // follows the last score display rather than overlapping it.
                checkAllScored();
            }
        });
    }

    /**
     * Replaces the hidden strategy the field starts with by the default tap-to-play strategy. That
     * strategy becomes the normal-mode listener restored whenever recite mode ends.
     */
    private void initMedia() {
        pageClickListener = DefaultBookClickStrategy.getInstance();
        mediaController = MediaPlayerController.getInstance();
        seekBarDialog = SeekBarDialog.newInstance();
        seekBarDialog.setPlayer(mediaController);
        changeSpeedButton.setVisibility(View.VISIBLE);
        BookImageClickManager.getInstance().setStrategy(pageClickListener);
    }

    private void onRecordFailed(Object object) {
        // 录音失败, 提示用户是否重新录音
        showRecordFailDialog(object);
    }

    /**
     * Parses the evaluator JSON, averages its per-line scores on a 0 to 100 scale, and stores the
     * JSON, the audio URL and the score on the passage. Example: line scores 0.8 and 0.65
     * accumulate as 80 and then 145, truncated to int at each step, and 145 / 2 gives 72.
     */
    private void saveRecordResult(String audioJson, String audioUrl, Object object) {
        PCResult pcResult = new PCResult();
        try {
            pcResult = Response.getGson().fromJson(audioJson, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        BookPageDataEntity entity = (BookPageDataEntity) object;
        entity.last_result_json = audioJson;
        entity.last_audio_path = audioUrl;
        entity.last_audio_score = 0;
        // When lines is null or empty the loop is skipped and the score stays 0, which also covers
        // a parse exception that leaves the freshly created PCResult in place.
        if (pcResult.lines != null && !pcResult.lines.isEmpty()) {
            for (int i = 0; i < pcResult.lines.size(); i++) {
                entity.last_audio_score = (int) (entity.last_audio_score + pcResult.lines.get(i).score * 100.0);
            }
            entity.last_audio_score = entity.last_audio_score / pcResult.lines.size();
        }
        // Adding the passage here counts it toward checkAllScored. The set collapses repeats by
        // equals, so scoring the same passage again does not raise the count.
        scoredEntities.add(entity);
        voiceRecordController.showScore(entity.last_audio_score / 100);
    }

    /**
     * Retry only closes the dialog, so the learner can record the same passage again. Continue
     * stores an empty result with score 0, marks the passage scored, and advances and tests for
     * completion just as a successful result would.
     */
    private void showRecordFailDialog(final Object object) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("录音失败，是否重试？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("继续", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                BookPageDataEntity entity = (BookPageDataEntity) object;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;
                scoredEntities.add(entity);
                checkPageRecorded();
                checkAllScored();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 当有提示框出现时．
    private void checkAllScored() {
        // Completion needs both the last passage recorded and one score for each recorded passage.
        // Example: with five passages recorded and four scored it returns early, and the fifth
        // result or Continue makes five equal five. On completion the header button returns, the
        // recording folder is deleted, and the lesson results are built, submitted and shown.
        if (allRecorded && scoredEntities.size() == recordedEntities.size()) {
            headerBar.resetButtonAt(0);
            FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            onScoreResult(buildLessonResults());
        }
    }

    /**
     * Finds the current page's index in bookPages by id, then asks the page for its next passage.
     * A return of -1 from selectNextRecitation makes the pager move on. If no later page has click
     * data, recording is finished: allRecorded is set, the recorder is hidden, and a scoring
     * spinner appears while scores are still pending.
     */
    private void checkPageRecorded() {
        int pageIndex = -1;
        for (BookPageEntity pageEntity : bookPages) {
            if (pageEntity.id == currentPage.getmBookPageEntity().id)
                pageIndex = bookPages.indexOf(pageEntity);
        }

        if (currentPage.selectNextRecitation() == -1) {
            if (!moveToNextPage(pageIndex)) {
                allRecorded = true;
                recorderView.setVisibility(View.GONE);
                guideText.setVisibility(View.GONE);
                // 获取分数
                if (recordedEntities.size() > scoredEntities.size())
                    showLoadingDialog("正在打分");
            }
        }
    }

    /**
     * Recursively skips pages whose click data is null or empty. Example: from index 1 of four
     * pages where page 2 is empty, it recurses to 2, then moves to 3 and schedules that page's
     * init. It returns false when pageIndex is already the last page, which is how
     * checkPageRecorded detects the end.
     */
    private boolean moveToNextPage(int pageIndex) {
        boolean moved = false;
        if (pageIndex < bookPages.size() - 1) {
            if (bookPages.get(pageIndex + 1).click_data != null && !bookPages.get(pageIndex + 1).click_data.isEmpty()) {
                viewPager.setCurrentItem(pageIndex + 1);
                pageViews.get(pageIndex + 1).scheduleInit();
                moved = true;
            } else {
                moved = moveToNextPage(pageIndex + 1);
            }
        }
        return moved;
    }

    /**
     * With no stored version for this book key the data has never been loaded, so the progress
     * dialog opens and the loader runs, and its outcome arrives as a ResultEvent. With a stored
     * version, pages are read from the database at once, and the loader is still started when the
     * book is cached or this is homework.
     */
    private void loadPages() {
        if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, sourceType, 12) == null) {
            loadingShown = false;
            showFirstLoadDialog();
            BookDataLoader.getInstance(gradeId, volume, bookType, sourceType, 12).load();
        } else {
            if (BookDataLoader.isCached(gradeId, volume, bookType, sourceType, 12) || resource.homework_id != 0)
                BookDataLoader.getInstance(gradeId, volume, bookType, sourceType, 12).load();
            bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sourceType, 12);
            // An empty page list sends homework to the missing-resource handler. A normal course
            // instead shows a "course not open yet" toast and closes.
            if (bookPages != null && bookPages.size() != 0) {
                setupPages();
            } else {
                if (resource.homework_id != 0) {
                    resourceLoader.show();
                } else {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            }
        }
    }

    /**
     * Created once and kept in alertDialog so updateLoadProgress can rewrite its message, starting
     * at 0%. Pressing the button dismisses it and, unless loadingShown is set, shows the generic
     * loading dialog on the UI thread in its place.
     */
    private void showFirstLoadDialog() {
        if (alertDialog == null) {
            alertDialog = new ConfirmDialog(this);
            alertDialog.setPositiveButton("知道了", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissFirstLoadDialog();
                    if (!loadingShown)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingDialog();
                            }
                        });
                }
            });
            Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + "0%</font>的数据");
            alertDialog.setMessage(spanned);
        }
        alertDialog.show();
    }

    /**
     * Nulling the field keeps later progress events from writing into a dismissed dialog and lets
     * showFirstLoadDialog build a new one.
     */
    private void dismissFirstLoadDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * The progress value is the percent carried by ResultEvent, and it is applied only while the
     * first-load dialog exists.
     */
    private void updateLoadProgress(int progress) {
        if (alertDialog != null) {
            Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + progress + "%</font>的数据");
            alertDialog.setMessage(spanned);
        }
    }

    /**
     * Pairs with stopwatch.stop in onPause, so the homework spend time covers only the periods
     * when the screen is in front.
     */
    @Override
    protected void onResume() {
        stopwatch.resume();
        super.onResume();
    }

    /**
     * Runs before initComponentValue, so the adapter is attached while bookPages is still null and
     * shows no pages until setupPages calls notifyDataSetChanged.
     */
    @Override
    public void initComponentEvent() {
        guideText.setVisibility(View.GONE);
        hideRecorderView();
        initUserInfo();
        pagerAdapter = new PageAdapter();
        viewPager.setAdapter(pagerAdapter);
        bindClickListeners();
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        examButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        changeSpeedButton.setOnClickListener(this);
    }

    /**
     * Re-reads grade and volume from the user profile and shows only the recite button. The retry
     * and follow-read buttons stay hidden until needed.
     */
    private void initUserInfo() {
        gradeId = OwnApplicationLike.getUserInfo().grade_id;
        volume = OwnApplicationLike.getUserInfo().volume;

        examButton.setVisibility(View.VISIBLE);
        readButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    private void hideRecorderView() {
        recorderView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_change_speed:
                if (seekBarDialog != null)
                    seekBarDialog.showDialog(this);
                break;
            case R.id.tv_right_exam:
                // Recite mode is offered only when the current page reports a matching lesson. The
                // button's selected state is the recite-mode flag read by updateReciteMode,
                // dismissDownloadDialog and the retry branch.
                if (currentPage.hasMatchingLesson()) {
                    examButton.setSelected(!examButton.isSelected());
                    if (examButton.isSelected()) {
                        startRecite();
                        updateReciteMode();
                        examButton.setText("退出\n熟读");
                        headerBar.hideButtonAt(0);
                    } else {
                        exitRecite();
                    }
                } else {
                    DisplayUtils.showToast(this, "本页面没有熟读的课文哦！");
                }
                break;
            case R.id.tv_right_retry:
                // 重背
                if (examButton.isSelected()) {
                    guideText.setVisibility(View.GONE);
                    recorderView.setVisibility(View.GONE);
                    startRecite();
                    updateReciteMode();
                }
                break;
            default:
                break;
        }

    }

    // 退出熟读,恢复正常状态
    private void exitRecite() {
        guideText.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        examButton.setText("熟读\n课文");
        examButton.setSelected(false);
        headerBar.resetButtonAt(0);
        updateReciteMode();
    }

    /**
     * The passage is added to recordedEntities before recording starts, so the
     * recorded-versus-scored comparison counts it whenever its result arrives. The oral
     * coefficient is passed as a fraction, so 80 becomes 0.8.
     */
    private void recordCurrentPage() {
        BookPageDataEntity dataEntity = currentPage.getCurrentBoookEntity();
        recordedEntities.add(dataEntity);

        recordState.setDisabled(true);
        voiceRecordController.startRecord(dataEntity, dataEntity.english_text, "", (resource.oral_coefficient * 1.0f / 100.0f));
    }

    /**
     * Deletes earlier recordings and clears recordedEntities and allRecorded, so the counts for a
     * new round start from zero, then shows the recorder guide.
     */
    private void startRecite() {
        retryButton.setVisibility(View.VISIBLE);
        guideText.setVisibility(View.VISIBLE);
        recorderView.setVisibility(View.VISIBLE);
        // 删除以前的文件夹
        FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
        recordedEntities.clear();
        allRecorded = false;
        GuideHelper.showRecorderRecitBookGuide(this, (ViewGroup) getWindow().getDecorView(),"COURSE_RECITE_GUIDE");

    }

    // 点击背诵之后的操作
    private void updateReciteMode() {

        boolean movedToFirst = viewPager.getCurrentItem() != 0;
        if (movedToFirst) {
            viewPager.setCurrentItem(0);
        }
        if (examButton.isSelected()) {
            BookImageClickManager.getInstance().setStrategy(recordState);
            viewPager.pagingEnabled = false;
            changeSpeedButton.setVisibility(View.GONE);
            if (movedToFirst) {
                //初始化其他的点读资源
                pageViews.get(0).scheduleInit();
            }
        } else {
            resetToNormal();
            viewPager.pagingEnabled = true;
            BookImageClickManager.getInstance().setStrategy(pageClickListener);
            changeSpeedButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores tap-to-play, unlocks paging, hides the recite views and returns to the first page.
     */
    private void resetToNormal() {
        BookImageClickManager.getInstance().setStrategy(pageClickListener);
        viewPager.pagingEnabled = true;
        guideText.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        changeSpeedButton.setVisibility(View.VISIBLE);
        viewPager.setCurrentItem(0);
    }

    /**
     * The event's own fields are not read; the state comes from the DownloadTask of currentPageId.
     * On success the task is removed, the dialog completes, and the page shown now is initialised,
     * which is the downloading page because paging stayed locked.
     */
    public void onEventMainThread(LoadStateEvent event) {
        DownloadTask downloadTask = DownloadTask.find(currentPageId);
        if (downloadTask.getState().equals(LoadStateEvent.LoadState.LOADING)) {
            // 更新loading状态下载资源进度
            Logger.log("loading", "loading" + downloadTask.getPercent());
            downloadDialog.setProgress(downloadTask.getPercent());
        } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
            // 提示下载资源失败
            dismissDownloadDialog();
            DisplayUtils.showToast(this, "下载资源失败，请检查您的网络设置");
        } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.PAUSE)) {
            // 暂停，不进行任何操作
        } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            DownloadTask.remove(currentPageId);
            downloadDialog.setProgress(100);
            dismissDownloadDialog();
            initRegionView(currentPage, viewPager.getCurrentItem());
        }
    }

    /**
     * Events for other books are ignored by matching grade, volume, type and source against the
     * event's first to fourth fields, and fifth carries the load progress. On failure or no data,
     * stored pages are still shown if a version exists; otherwise a network error or an "in
     * development" dialog follows. UPDATE offers a refresh, and SUCCESS rereads the pages from the
     * database.
     */
    public void onEventMainThread(ResultEvent event) {
        if (event.first == gradeId && event.second == volume && event.third == bookType && event.fourth == sourceType) {
            if (event.status.equals(ResultEvent.ResultStatus.LOADING)) {
                updateLoadProgress(event.fifth);
            } else if (event.status.equals(ResultEvent.ResultStatus.FAILURE)) {
                dismissFirstLoadDialog();
                hideLoadingDialog();
                if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, sourceType, 12) != null) {
                    bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sourceType, 12);
                    setupPages();
                } else {
                    showNetworkError();
                }
            } else if (event.status.equals(ResultEvent.ResultStatus.NO_DATA)) {
                dismissFirstLoadDialog();
                hideLoadingDialog();
                if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, sourceType, 12) != null) {
                    bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sourceType, 12);
                    setupPages();
                } else {
                    showDevelopingDialog();
                }
            } else if (event.status.equals(ResultEvent.ResultStatus.UPDATE)) {
                dismissFirstLoadDialog();
                hideLoadingDialog();
                showUpdateDialog();
            } else if (event.status.equals(ResultEvent.ResultStatus.SUCCESS)) {
                hideLoadingDialog();
                dismissFirstLoadDialog();
                bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sourceType, 12);
                if (bookPages != null) {
                    setupPages();
                } else {
                    if (resource.homework_id == 0) {
                        toast("没有资源信息！课程暂未开放哦！");
                        finish();
                    }
                }
            }
        }
    }

    // 暂停的
    @Override
    public void onPause() {
        // Pages are reset only when the active strategy is an ExamClickState, while the stopwatch
        // stops on every pause.
        if (BookImageClickManager.getInstance().getStrategy() instanceof ExamClickState) {
            stopAllPages();
        }

        stopwatch.stop();

        super.onPause();
    }

    /**
     * Resets every page view the pager still holds, skipping null entries.
     */
    private void stopAllPages() {
        for (Entry<Integer, BookImageClickView> entry : pageViews.entrySet()) {
            BookImageClickView pageView = entry.getValue();
            if (pageView != null) {
                pageView.reset();
            }
        }
    }

    /**
     * Confirming shows the loading dialog and refreshes the loader, whose outcome returns as
     * another ResultEvent. Cancelling keeps the current pages.
     */
    private void showUpdateDialog() {
        final ConfirmDialog alertDialog = new ConfirmDialog(this);
        alertDialog.setMessage("检测到书本资源有更新，是否更新？");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                showLoadingDialog();
                BookDataLoader.getInstance(gradeId, volume, bookType, sourceType, 12).refresh();
            }
        });
        alertDialog.setNegativeButton("取消", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the only way out is confirming, which closes the screen.
     */
    private void showDevelopingDialog() {
        final ConfirmDialog alertDialog2 = new ConfirmDialog(this);
        alertDialog2.setMessage("课程开发中，敬请期待");
        alertDialog2.setCancelable(false);
        alertDialog2.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        alertDialog2.show();
    }

    /**
     * Retry refreshes the loader and waits for the next ResultEvent, and cancel closes the screen.
     * The dialog cannot be dismissed any other way.
     */
    private void showNetworkError() {
        final ConfirmDialog alertDialog = new ConfirmDialog(this);
        alertDialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("重试", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                BookDataLoader.getInstance(gradeId, volume, bookType, sourceType, 12).refresh();
            }
        });
        alertDialog.setNegativeButton("取消", new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Clears the keep-screen flag, resets the pages, releases the player and recorder, drops
     * pending handler messages and the stopwatch, and unregisters from EventBus before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        AppStateHelper.getInstance().setDelayFlag(false);
        stopAllPages();
        if (mediaController != null) {
            mediaController.release();
        }
        if (voiceRecordController != null) {
            voiceRecordController.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        stopwatch.release();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Pages are the view objects themselves, so isViewFromObject compares by equality. A page
     * whose resources are all local is initialised when it is created. Otherwise setPrimaryItem
     * finds its tag still null when the page becomes current and starts the download through
     * loadPage.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createPageView(container, position);
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // The pager calls setPrimaryItem repeatedly, and this guard makes it react only when
            // the primary page actually changes.
            if (currentPage == null || !currentPage.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPage = (BookImageClickView) object;
                    BookImageClickManager.getInstance().setActiveView((BookImageClickView) object);

                    // The "init" tag set in initRegionView marks a page as ready, so an untagged
                    // page still needs its resources.
                    if (currentPage.getTag() == null) {
                        loadPage(currentPage, position);
                    }
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return bookPages != null ? bookPages.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "页头信息";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * The default result keeps existing page views across notifyDataSetChanged, so only the
         * count is re-read.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Every created view is stored in pageViews even before it is initialised, so
         * moveToNextPage, updateReciteMode and ExitEvent can schedule its init.
         */
        public View createPageView(ViewGroup container, final int position) {
            BookImageClickView page = (BookImageClickView) View.inflate(CourseReadBookActivity.this, R.layout.read_book_pager_item, null);
            container.addView(page);

            ArrayList<ResourceFileEn> resources = collectResources(position);

            if (resources.size() == 0) {
                initRegionView(page, position);
            }
            pageViews.put(position, page);
            return page;
        }

        /**
         * Removes the page from pageViews and from the click manager, so neither keeps a view the
         * pager has dropped.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (object instanceof BookImageClickView) {
                pageViews.remove(position);
                BookImageClickManager.getInstance().unregister(((BookImageClickView) object));
            }
        }
    }

    /**
     * Either initialises the page at once or records its id in currentPageId and starts the
     * download. The download dialog locks paging until LoadStateEvent reports success or failure.
     */
    public void loadPage(BookImageClickView page, int position) {
        ArrayList<ResourceFileEn> resources = collectResources(position);

        if (resources.size() == 0) {
            initRegionView(page, position);
        } else {
            showDownloadDialog();
            currentPageId = bookPages.get(position).id;
            DownloadManager.getInstance(currentPageId).startDownload(resources, this);
        }
    }

    /**
     * Binds the page data and the shared player, registers the page with the click manager and
     * tags it "init". The exam lesson is set only when the lesson id is not -1.
     */
    private void initRegionView(BookImageClickView page, int position) {
        page.setBookPage(bookPages.get(position));

        if (mediaController != null) {
            page.setMediaPlayerController(mediaController);
        }

        BookImageClickManager.getInstance().register(page);
        page.setTag("init");

        if (lessonId != -1) {
            page.setExamLession(lessonId);
        }
    }

    /**
     * Lists the files this page still needs: the page image, looked up with type 1, when its file
     * is missing, and audio records for each click entry whose audio file is missing. Example:
     * with the image present and two of five audio files absent, it returns the records from one
     * type 2 query for those two ids. An empty list means the page can be shown at once.
     */
    private ArrayList<ResourceFileEn> collectResources(int position) {
        ArrayList<ResourceFileEn> resources = new ArrayList<ResourceFileEn>();
        BookPageEntity bookPageEntry = bookPages.get(position);
        if (!new File(AppConfig.getImagePath(bookPageEntry.image)).exists()) {
            ResourceFileEn resource = ResourceFileDao.getInstance().findByIdAndType(bookPageEntry.image, 1);
            if (resource != null) {
                resources.add(resource);
            }
        }

        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < bookPageEntry.click_data.size(); i++) {
            // 收集本地不存在的音频ID
            BookPageDataEntity bookPageDataEntry = bookPageEntry.click_data.get(i);
            if (!new File(AppConfig.getAudioPath(bookPageDataEntry.audio_id)).exists()) {
                ids.add(Long.valueOf(bookPageDataEntry.audio_id));
            }
        }

        if (ids.size() != 0) {
            ArrayList<ResourceFileEn> audioResources = ResourceFileDao.getInstance().findByIdsAndType(ids, 2);
            if (audioResources != null) {
                resources.addAll(audioResources);
            }
        }

        return resources;
    }


    /**
     * Reuses a single dialog, dismissing it first if it exists, and stops paging scroll so the
     * learner stays on the downloading page.
     */
    private void showDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new DownProgressDialog();
        } else
            downloadDialog.dismiss();
        downloadDialog.showDialog(this);
        viewPager.setPagingScroll(false);
    }

    /**
     * Paging scroll returns only outside recite mode, since recite mode keeps its own lock.
     */
    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        viewPager.setPagingScroll(!examButton.isSelected());
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.LESSON_BOOK_REQUEST:
                    // A null book means the server has no book for this lesson, so the
                    // missing-resource handler takes over.
                    LessonBookEntity bookEntity = (LessonBookEntity) response.getData();
                    if (bookEntity == null) {
                        // 资源不存在
                        resourceLoader.show();
                    } else {
                        // The server's book identity replaces the profile values, so loadPages and
                        // the ResultEvent filter use this lesson's book.
                        gradeId = bookEntity.grade_id;
                        volume = bookEntity.volum;
                        lessonId = bookEntity.lesson_id;
                        bookType = bookEntity.book_type;
                        hideLoadingDialog();
                        loadPages();
                    }
                    break;
                case ApiRegistry.SUBMIT_ORAL_TEST_REQUEST:
                    // 恢复正常状态
                    exitRecite();
                    execute(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD,
                            resource.module_id, lessonResults.get(lessonId).last_score,
                            lessonResults.get(lessonId).star, resource.index), this);
                    break;
                case ApiRegistry.SUBMIT_RESOURCES_RECORD:
                    hideLoadingDialog();

                    CourseGoldEntity goldEntity = (CourseGoldEntity) response.getData();
                    // 更新resource的金币数
                    resource.get_gold = Math.max(goldEntity.gold, resource.get_gold);
                    StudyGuideActivity.launchFromResource(CourseReadBookActivity.this, resource, false);
                    finish();
                    break;
                case ApiRegistry.LESSON_HOMEWORK_REQUEST:
                    hideLoadingDialog();
                    showHomeworkSubmitted();
                    break;
            }
        } else {
            // Code 2 on a homework submission posts a SyncEvent and closes the screen. Every
            // failed response still shows its message and closes any loading dialogs.
            if (request.getType() == ApiRegistry.LESSON_HOMEWORK_REQUEST && response.getCode() == 2) {
                de.greenrobot.event.EventBus.getDefault().post(new SyncEvent());
                finish();
            }
            toast(response.getMessage());
            hideLoadingDialog();
            dismissFirstLoadDialog();
        }
    }

    /**
     * Narrows the pages to the current lesson and shows the swipe hint once when there is more
     * than one page. It then refreshes the pager and builds the header on the first call.
     */
    private void setupPages() {
        bookPages = filterPagesByLesson(bookPages);
        if (bookPages.size() == 0) {
            if (resource.homework_id == 0) {
                toast("没有找到课文哦！");
                finish();
            } else {
                resourceLoader.show();
            }
        }
        // firstLoad keeps the swipe hint from reappearing after a refresh reloads the pages.
        if (bookPages.size() > 1 && firstLoad) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            GuideHelper.showImageTipsGuide(this, ((ViewGroup) getWindow().getDecorView()), params);
            firstLoad = false;
        }
        pagerAdapter.notifyDataSetChanged();
        if (!headerInitialized) {
            setupHeader();
        }

    }

    /**
     * The header gets an empty list and a placeholder entity. Its start button enters recite mode
     * only while the normal tap-to-play strategy is active; otherwise a toast asks the learner to
     * finish the current round. The recite guide is placed after layout through post, 46dp left of
     * the first button's x coordinate.
     */
    private void setupHeader() {
        ReadTextEntity entity = createReadTextEntity();
        headerBar.setData(new ArrayList(), entity);
        headerBar.buildButtons();
        headerLayout.setVisibility(View.VISIBLE);
        headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {

            @Override
            public void onStartButtonClick(int lessonId) {
                if (BookImageClickManager.getInstance().getStrategy() == pageClickListener) {
                    examButton.setSelected(true);
                    startRecite();
                    updateReciteMode();
                    examButton.setText("退出\n熟读");
                    headerBar.hideButtonAt(0);
                } else {
                    toast("请先完成当前熟读");
                }
            }
        });

        headerBar.post(new Runnable() {
            @Override
            public void run() {
                int location = headerBar.getFirstButtonLocation()[0] - DisplayUtils.dip2px(CourseReadBookActivity.this, 46f);
                GuideHelper.showReciteStartGuide(CourseReadBookActivity.this, ((ViewGroup) getWindow().getDecorView()), location);
            }
        });

        headerInitialized = true;
    }

    /**
     * Placeholder with score -1 and a read count of 1, used only to fill the header bar.
     */
    private ReadTextEntity createReadTextEntity() {
        ReadTextEntity entity = new ReadTextEntity();
        entity.score = -1;
        entity.read_count = 1;
        return entity;
    }

    /**
     * Keeps, in original order, each page with at least one click entry for lessonId. The inner
     * break stops a page with several matching entries from being added twice. Example: pages A
     * (lessons 3, 4), B (5) and C (4) with lessonId 4 give A and C.
     */
    private ArrayList<BookPageEntity> filterPagesByLesson(ArrayList<BookPageEntity> pages) {
        ArrayList<BookPageEntity> filteredPages = new ArrayList<BookPageEntity>();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).click_data != null && !pages.get(i).click_data.isEmpty()) {
                for (BookPageDataEntity entity : pages.get(i).click_data) {
                    if (entity.lesson_id == lessonId) {
                        filteredPages.add(pages.get(i));
                        break;
                    }
                }
            }
        }
        return filteredPages;
    }

    /**
     * A failed lesson-result submission only shows the error and leaves the loading dialogs alone.
     * Any other failure hides the loading dialog, and request type 194 also closes the screen with
     * a "course not found" toast.
     */
    @Override
    public void onFailure(Request request, String error) {
        if (request.getType() == ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST) {
            toast(error);
        } else {
            if (194 == request.getType()) {
                toast("没有找到课程信息哦！请检查网络重试");
                finish();
            }
            hideLoadingDialog();
        }
    }

    private SparseArray<LessonResultEntity> buildLessonResults() {
        SparseArray<LessonResultEntity> spans = new SparseArray<LessonResultEntity>();
        for (BookPageDataEntity entity : recordedEntities) {
            int lessonId = entity.lesson_id;
            LessonResultEntity lessonResultEntity = spans.get(lessonId);
            if (lessonResultEntity == null) {
                lessonResultEntity = new LessonResultEntity();
                lessonResultEntity.lesson_id = lessonId;
                lessonResultEntity.last_score_jsons = "";
                lessonResultEntity.last_score_urls = "";
                lessonResultEntity.audio_span_times = "";
                lessonResultEntity.last_score = 0;
                spans.put(lessonId, lessonResultEntity);
            }
            lessonResultEntity.last_score_jsons += entity.last_result_json + "\uffe5";
            lessonResultEntity.last_score_urls += entity.last_audio_path + "\uffe5";
            lessonResultEntity.audio_span_times += entity.audio_span_time + "\uffe5";
            lessonResultEntity.last_score += entity.last_audio_score;
        }

        for (int i = 0; i < spans.size(); i++) {
            LessonResultEntity entity = spans.get(spans.keyAt(i));
            if (entity != null) {
                entity.audio_span_times = entity.audio_span_times.substring(0, entity.audio_span_times.length() - 1);
                entity.last_score_jsons = entity.last_score_jsons.substring(0, entity.last_score_jsons.length() - 1);
                entity.last_score_urls = entity.last_score_urls.substring(0, entity.last_score_urls.length() - 1);
                entity.last_score = entity.last_score / entity.audio_span_times.split("\uffe5").length;
                entity.star = ScoreLevelHelper.levelFor(entity.last_score / 100f, ScoreLevelHelper.ExerciseType.Recite);

                execute(RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST, entity, PracticeMode.Recite, resource.oral_coefficient), this);
            }
        }

        return spans;
    }


    /**
     * Only the current lesson's entry feeds scores and starLevel. A normal course shows the star
     * dialog, while homework goes straight to submitHomework.
     */
    private void onScoreResult(SparseArray<LessonResultEntity> lessonResults) {
        this.lessonResults = lessonResults;
        scores = new ArrayList<Integer>();
        LessonResultEntity lessonResultEntity = lessonResults.get(lessonId);
        scores.add(lessonResultEntity.last_score);

        starLevel = ScoreLevelHelper.levelFor(scores.get(0) / 100f, ScoreLevelHelper.ExerciseType.Recite);
        if (resource.homework_id == 0) {
            showScoreStar();
        } else {
            submitHomework();
        }

    }

    /**
     * Copies the recording lengths, URLs and JSON in the insertion order of recordedEntities, so
     * index j in all three arrays refers to the same passage. The stopwatch stops before the
     * elapsed seconds are read, so the spend time is final.
     */
    private void submitHomework() {
        LessonHomeworkResultEntity lessonEntity = new LessonHomeworkResultEntity();

        List<BookPageDataEntity> array = new ArrayList<BookPageDataEntity>(recordedEntities);
        lessonEntity.audio_span_times = new String[array.size()];
        lessonEntity.audio_urls = new String[array.size()];
        lessonEntity.result_jsons = new String[array.size()];
        for (int j = 0; j < array.size(); j++) {
            lessonEntity.audio_span_times[j] = String.valueOf(array.get(j).audio_span_time);
            lessonEntity.audio_urls[j] = array.get(j).last_audio_path;
            lessonEntity.result_jsons[j] = array.get(j).last_result_json;
        }
        lessonEntity.score = scores.get(0);
        lessonEntity.star = starLevel;
        lessonEntity.lesson_id = lessonId;

        lessonEntity.homework_id = resource.homework_id;

        lessonEntity.course_catalog_id = resource.catalog_id;
        lessonEntity.course_module_id = resource.module_id;
        lessonEntity.course_module_type = resource.source;
        lessonEntity.homework_item_type = resource.homework_item_type;

        stopwatch.stop();
        lessonEntity.spend_time = stopwatch.getElapsedSeconds();

        showLoadingDialog();
        execute(RequestFactory.create(ApiRegistry.LESSON_HOMEWORK_REQUEST, lessonEntity), this);
    }

    /**
     * Confirming stores the score on the resource and posts it in a CourseResourceEvent before the
     * screen closes. The dialog cannot be cancelled, so this is the only exit.
     */
    private void showHomeworkSubmitted() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，" + resource.title + "作业已提交成功！");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(View view) {
                resource.score = scores.get(0);
                de.greenrobot.event.EventBus.getDefault().post(new CourseResourceEvent(resource));
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * The positive button ("read again") submits the current lesson result as an oral test. Its
     * success path in onSuccess leaves recite mode, submits the resource record, opens the study
     * guide and closes. The negative button ("continue learning") starts a fresh recite round at
     * page 0 without submitting.
     */
    private void showScoreStar() {
        ScoreStarFragment scoreStarFragment = ScoreStarFragment.newInstance(starLevel, true, true);
        scoreStarFragment.setNegativeText("继续学习");
        scoreStarFragment.setPositiveText("再读一遍");
        scoreStarFragment.setPositiveListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 再背一遍,上传当前的lessonResult,然后退出熟读模式到正常模式
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_ORAL_TEST_REQUEST, lessonResults.get(lessonId),
                        resource.oral_coefficient, resource.module_id), CourseReadBookActivity.this);

            }
        });
        scoreStarFragment.setNegativeListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 继续学习
                examButton.setSelected(true);
                startRecite();
                updateReciteMode();
                examButton.setText("退出\n熟读");
                headerBar.hideButtonAt(0);

            }
        });
        scoreStarFragment.showDialog(this);
    }

    /**
     * Jumps straight to the given page without animation, and setPrimaryItem then initialises or
     * downloads it.
     */
    public void onEventMainThread(IndexEvent event) {
        int position = event.index;
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Advances one page and schedules its init, and does nothing when already on the last page.
     */
    public void onEventMainThread(ExitEvent event) {
        int position = viewPager.getCurrentItem();
        if (position + 1 < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(position + 1);
            pageViews.get(position + 1).scheduleInit();
        }
    }

    // lesson_id -->LessonResultEntity　
    private SparseArray<LessonResultEntity> lessonResults;

    /**
     * Intent extra key shared by start and initComponentValue.
     */
    private static final String RESOURCE = "RESOURCE";

    /**
     * Posts nothing itself and only defers to the default handling. onDestroy clears its queue and
     * drops the reference.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

}
