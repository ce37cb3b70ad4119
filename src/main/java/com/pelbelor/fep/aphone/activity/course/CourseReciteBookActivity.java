/*
 * Runs a landscape, fullscreen textbook reader in which the learner recites the sentences of one
 * lesson, page by page, and has each one scored. Startup sends a lesson-book request and adopts
 * the book identifiers it returns. Page data then comes either straight from the local DAOs or,
 * after BookDataLoader reports through ResultEvent, from those DAOs once loading ends. The pages
 * are cut down to those holding click entries for the lesson and fed to a ViewPager, whose pages
 * download missing image and audio files through DownloadManager and LoadStateEvent before
 * binding. Each recording joins recitedEntities when it starts and scoredEntities once scored or
 * skipped; when nothing is left and both sets match, per-lesson results are built and submitted.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.EvalException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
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
import com.pelbelor.fep.aphone.event.ExitEvent;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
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
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookImageClickManager;
import com.pelbelor.fep.aphone.ui.book.ClickState;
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
 * Passes itself as the RequestCallback for every request it issues, so onSuccess and onFailure
 * below dispatch on the request type to continue each flow.
 */
public class CourseReciteBookActivity extends ForegroundStatActivity implements RequestCallback {
    /**
     * Grade, volume and book type start from the logged-in user but are replaced by the
     * lesson-book response before any page data is read.
     */
    private int gradeId = OwnApplicationLike.getUserInfo().grade_id;
    private int volume = OwnApplicationLike.getUserInfo().volume;
    private int bookType = OwnApplicationLike.getUserInfo().book_type;
    /**
     * Never reassigned, so every DAO and loader lookup here uses section 0.
     */
    private int sectionId = 0;
    /**
     * Taken from the first content item of the resource; the value -1 makes initComponentValue
     * finish the activity and stops initPageView from setting an exam lesson.
     */
    private int lessonId;
    /**
     * Read only by the preparing dialog's button, which falls back to the generic loading dialog
     * while this is false.
     */
    private boolean dataLoaded = false;
    private ArrayList<BookPageEntity> pageEntities;
    /**
     * Holds a single entry, the score of this activity's lesson, which onLessonResultsReady builds
     * fresh each time.
     */
    private ArrayList<Integer> scores = new ArrayList<>();
    /**
     * Lets onPagesLoaded build the header and start guide once, even though later load events can
     * call it again.
     */
    private boolean guideShown = false;
    /**
     * Started once the lesson-book request is sent, paused in onPause and resumed in onResume;
     * submitHomework stops it and reports its elapsed seconds as spend_time.
     */
    private HomeworkTimerController studyTimer = new HomeworkTimerController();
    private int currentPageId;
    /**
     * Cleared after the first swipe hint so it appears at most once, and only when more than one
     * page is loaded.
     */
    private boolean showPageHint = true;
    /**
     * Replaced by DefaultBookClickStrategy in initMediaAndDialogs, restored when recitation ends,
     * and compared by identity in the header start button to tell whether recitation is running.
     */
    private ClickState defaultClickState = HiddenClickState.getInstance();

    private CourseResourceEntity resource;

    /**
     * Keyed by pager position and holding only pages the pager has instantiated: createPageView
     * adds them and destroyItem removes them, so lookups for distant pages return null.
     */
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<>();
    private BookPagerAdapter pagerAdapter;
    private MediaPlayerController mediaController;
    private VoiceRecordController recordController;
    private MissingResourceHandler homeworkLoader;
    private SeekBarDialog speedDialog;
    private DownProgressDialog downloadDialog;
    private ConfirmDialog dialog;

    @ViewInject(R.id.vp_container)
    private HackyViewPager viewPager;
    @ViewInject(R.id.iv_back)
    private ImageView backButton;
    @ViewInject(R.id.ll_header)
    private LinearLayout headerLayout;
    @ViewInject(R.id.header_bar)
    private LessonHeaderBar headerBar;
    @ViewInject(R.id.tv_right_exam)
    private TextView examButton;
    @ViewInject(R.id.tv_right_retry)
    private TextView retryButton;
    @ViewInject(R.id.tv_guide)
    private TextView guideView;
    @ViewInject(R.id.rv_micphone)
    private RecorderVisulizerView recorderView;
    @ViewInject(R.id.tv_right_read)
    private TextView readButton;
    @ViewInject(R.id.tv_change_speed)
    private TextView changeSpeedButton;

    private BookImageClickView currentPageView;
    private boolean recitationFinished;
    /**
     * Insertion order is kept so submitHomework sends recordings in the order they were made; an
     * entity joins as soon as its recording starts, before any score exists.
     */
    private Set<BookPageDataEntity> recitedEntities = new LinkedHashSet<>();
    /**
     * Written from recorder callbacks and the failure dialog; recitation can complete only when
     * this set is as large as recitedEntities.
     */
    private Set<BookPageDataEntity> scoredEntities = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());
    /**
     * Per-lesson results keyed by lesson id; the oral-test and resource-record submissions read
     * this activity's lesson from it.
     */
    private SparseArray<LessonResultEntity> lessonResults;
    private int starLevel;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void onRecordFailed(Object object) {
        showRecordFailDialog(object);
    }

    /**
     * Gson parses the score JSON; if parsing throws, the fresh empty PCResult is kept, leaving
     * lines null so the score stays 0.
     */
    private void saveRecordResult(String last_score_json, String last_score_url, Object object) {
        PCResult result = new PCResult();
        try {
            result = Response.getGson().fromJson(last_score_json, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callback object is the entity handed to startRecord in scoreCurrentPage, so the
        // result is stored on that sentence.
        final BookPageDataEntity entity = (BookPageDataEntity) object;
        entity.last_result_json = last_score_json;
        entity.last_audio_path = last_score_url;
        entity.last_audio_score = 0;
        // The score is each line's score times 100, averaged over the lines; for lines scoring 0.8
        // and 0.6 that gives (80 + 60) / 2 = 70.
        if (result.lines != null && !result.lines.isEmpty()) {
            for (int i = 0; i < result.lines.size(); i++) {
                entity.last_audio_score += result.lines.get(i).score * 100.0;
            }
            entity.last_audio_score /= result.lines.size();
        }
        // Joining scoredEntities is what finishIfAllScored counts, so it must happen for every
        // recording that should close the session.
        scoredEntities.add(entity);
        // The recorder display receives the average divided by 100 again.
        recordController.showScore(entity.last_audio_score / 100);
    }


    /**
     * Retry only dismisses, leaving the entity recorded but unscored so the same sentence can be
     * recorded again; Continue stores an empty result with score 0 and moves on as if it had been
     * scored.
     */
    private void showRecordFailDialog(final Object object) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("录音失败，是否重试？");
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setNegativeButton("继续", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BookPageDataEntity entity = (BookPageDataEntity) object;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;
                scoredEntities.add(entity);

                // Advancing first lets checkRecitationEnd set recitationFinished on the last
                // sentence, so finishIfAllScored can then complete the session.
                checkRecitationEnd();
                finishIfAllScored();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * The resource travels as a serializable extra under the key that initComponentValue reads
     * back.
     */
    public static void start(BaseActivity activity, CourseResourceEntity courseResourceEntity) {
        Intent intent = new Intent(activity, CourseReciteBookActivity.class);
        intent.putExtra("RESOURCE", courseResourceEntity);
        activity.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and fullscreen flags are set before the layout is inflated so the page
        // images are laid out for the landscape window.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Registration enables the onEventMainThread handlers for load, result, index and exit
        // events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        setContentView(R.layout.course_recite_book_activity);
        // Views must be injected before initComponentEvent and initComponentValue, which touch
        // them immediately; the value step also starts the first request, so it runs last.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the recorder whenever the activity leaves the screen.
        recordController.reset();
    }

    @Override
    public void initComponentEvent() {
        guideView.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        resetHeaderViews();
        // The adapter reports zero pages until pageEntities is filled, so binding it this early
        // creates no pages.
        pagerAdapter = new BookPagerAdapter();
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

    @Override
    public void initComponentValue() {
        // The recorder is wired to recorderView, and its callbacks drive the whole
        // recite-score-advance loop.
        recordController = new VoiceRecordController(this, recorderView);
        recordController.setPassed(true);
        recordController.setNormalBackground(R.drawable.recorder_green_normal);
        recordController.setPressedBackground(R.drawable.recorder_green_press);
        recordController.setListener(new VoiceRecordController.RecordCallback() {
            @Override
            public void onPressDown() {
                // Pressing with no highlighted sentence aborts at once, so scoreCurrentPage never
                // runs with a null entity.
                if (currentPageView.getCurrentBoookEntity() == null) {
                    String tip = getResources().getString(R.string.record_fail_check_retry);
                    toast(tip);
                    recordController.abort();
                }
            }

            @Override
            public void onLongPressTip() {
                // Recording of the highlighted sentence starts here, through scoreCurrentPage.
                scoreCurrentPage();
            }

            @Override
            public void onRecordStart() {

            }

            @Override
            public void onCancelled(int spendTime) {
                // A cancelled recording still stores its duration on the highlighted entity.
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = spendTime;
                }
            }

            @Override
            public void onEvaluated(SpeechEvaluator evaluator, EvalException e, SpeechEvaluator.EvalMode evalMode, SpeechEvaluator.ErrorType errorType, Object o, int spanTime) {
                if (e != null) {
                    // These two error codes lead to the record-permission dialog; any other error
                    // leads to the retry-or-continue dialog.
                    if (e.errorCode == -1001 || e.errorCode == -1002) {
                        AppDialogs.showRecordPermissionDialog(CourseReciteBookActivity.this);
                    } else {
                        onRecordFailed(o);
                    }
                } else {
                    if (currentPageView.getCurrentBoookEntity() != null) {
                        currentPageView.getCurrentBoookEntity().audio_span_time = spanTime;
                    }
                    onRecordFailed(o);
                }
            }

            @Override
            public void onResult(String score_json, String audio_url, SpeechEvaluator.ErrorType errorType, Object o, int time) {
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = time;
                }
                saveRecordResult(score_json, audio_url, o);
                checkRecitationEnd();
            }

            @Override
            public void onDialogDismissed() {
                // Fires when the recorder's dialog closes; this is where the last score lets the
                // session complete.
                finishIfAllScored();
            }
        });

        // The delay flag is raised for this activity's lifetime and lowered again in onDestroy.
        AppStateHelper.getInstance().setDelayFlag(true);
        initMediaAndDialogs();

        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        if (resource != null) {
            // Assumes the resource carries at least one content item; the handler built here is
            // shown when a homework has no usable pages.
            lessonId = resource.content.get(0).lesson_id;
            homeworkLoader = new MissingResourceHandler(this, resource, true);
        }
        if (lessonId == -1) {
            finish();
        } else {
            // The response arrives in onSuccess under LESSON_BOOK_REQUEST, which loads the pages.
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.LESSON_BOOK_REQUEST, lessonId), this);
            studyTimer.start();
        }
    }

    /**
     * Completes only after recitation has reached its end and every started recording is scored or
     * skipped, for example 5 recited and 5 scored. It deletes the recording directory, builds and
     * submits per-lesson results, then shows the score or submits homework.
     */
    private void finishIfAllScored() {
        if (recitationFinished && scoredEntities.size() == recitedEntities.size()) {
            headerBar.resetButtonAt(0);
            FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            onLessonResultsReady(buildLessonResults());
        }
    }

    private void checkRecitationEnd() {
        // Finds the pager index of the current page by id; the loop keeps the index of the last
        // matching page.
        int pagePosition = -1;
        for (BookPageEntity entity : pageEntities) {
            pagePosition = entity.id == currentPageView.getmBookPageEntity().id ? pageEntities.indexOf(entity) : pagePosition;
        }
        // A return of -1 means the current page has no sentence left, so the search moves on to
        // later pages.
        if (currentPageView.selectNextRecitation() == -1) {
            boolean findNext = goToNextClickPage(pagePosition);
            if (!findNext) {
                recitationFinished = true;
                recorderView.setVisibility(View.GONE);
                guideView.setVisibility(View.GONE);
                // The scoring dialog appears only while some started recordings still await a
                // score; otherwise finishIfAllScored completes the session directly.
                if (recitedEntities.size() > scoredEntities.size()) {
                    showLoadingDialog("正在打分");
                }
            }
        }
    }

    /**
     * Scans forward recursively from the page after pagePosition for the first page with click
     * entries, moves the pager there and starts that page's recitation. For five pages with the
     * current at 2, an empty page 3 and a filled page 4, it lands on 4. On the last page it
     * returns false.
     */
    private boolean goToNextClickPage(int pagePosition) {
        boolean findNext = false;
        if (pagePosition < pageEntities.size() - 1) {
            if (pageEntities.get(pagePosition + 1).click_data != null && !pageEntities.get(pagePosition + 1).click_data.isEmpty()) {
                viewPager.setCurrentItem(pagePosition + 1);
                pageViews.get(pagePosition + 1).scheduleInit();
                findNext = true;
            } else {
                findNext = goToNextClickPage(pagePosition + 1);
            }
        } else {
            return false;
        }
        return findNext;
    }

    private void initMediaAndDialogs() {
        // The default strategy is swapped in before it is handed to BookImageClickManager, so
        // exitRecitation restores this one.
        defaultClickState = DefaultBookClickStrategy.getInstance();
        // The shared media player is passed to every page view and to the speed dialog, which
        // changes its playback speed.
        mediaController = MediaPlayerController.getInstance();
        speedDialog = SeekBarDialog.newInstance();
        speedDialog.setPlayer(mediaController);
        changeSpeedButton.setVisibility(View.VISIBLE);

        ClickState clickState = defaultClickState;
        BookImageClickManager.getInstance().setStrategy(clickState);
    }

    private void loadBookPages() {
        // Without a stored book version the pages are loaded in the background; progress and the
        // outcome arrive as ResultEvent, and the preparing dialog shows the percentage.
        if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, sectionId, 12) == null) {
            dataLoaded = false;
            showPreparingDialog();
            BookDataLoader.getInstance(gradeId, volume, bookType, sectionId, 12).load();
        } else {
            // With a stored version, the loader is still run when its cache exists or for a
            // homework, while the stored pages are read and shown at once.
            if (BookDataLoader.isCached(gradeId, volume, bookType, sectionId, 12) || resource.homework_id != 0) {
                BookDataLoader.getInstance(gradeId, volume, bookType, sectionId, 12).load();
            }
            pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sectionId, 12);
            // No pages lead to the missing-resource handler for a homework, or to a toast and
            // finish otherwise.
            if (pageEntities == null || pageEntities.size() == 0) {
                if (resource.homework_id != 0) {
                    homeworkLoader.show();
                } else {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            } else {
                onPagesLoaded();
            }
        }
    }

    private void showPreparingDialog() {
        // Built once and reused while it exists, so updateLoadProgress can rewrite the message of
        // the visible dialog; the first text shows 0 percent.
        if (dialog == null) {
            dialog = new ConfirmDialog(this);
            dialog.setPositiveButton("知道了", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPreparingDialog();
                    // Closing the dialog while loading is still under way swaps it for the generic
                    // loading dialog.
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
            Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据");
            dialog.setMessage(spanned);
        }
        dialog.show();
    }

    private void dismissPreparingDialog() {
        if (dialog != null) {
            // Clearing the reference makes later progress updates no-ops and makes the next
            // showPreparingDialog build a new dialog.
            dialog.dismiss();
            dialog = null;
        }
    }

    private void updateLoadProgress(int schedule) {
        if (dialog != null) {
            // The percent comes from the load event; for 45 the highlighted part reads 45%.
            Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + schedule + "%</font>的数据");
            dialog.setMessage(spanned);
        }
    }


    private void resetHeaderViews() {
        // Restores grade and volume from the user and shows only the recite button among the
        // right-hand buttons.
        gradeId = OwnApplicationLike.getUserInfo().grade_id;
        volume = OwnApplicationLike.getUserInfo().volume;

        examButton.setVisibility(View.VISIBLE);
        readButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_change_speed:
                if (speedDialog != null)
                    speedDialog.showDialog(this);
                break;
            case R.id.tv_right_exam:
                // Recitation can be toggled only when the current page holds a sentence for this
                // activity's lesson; otherwise a toast is shown.
                if (currentPageView.hasMatchingLesson()) {
                    // The selected state of this button is the recitation flag read by
                    // updateRecitationMode, retry, the download dialog and exitRecitation.
                    examButton.setSelected(!examButton.isSelected());
                    if (examButton.isSelected()) {
                        enterRecitation();
                        updateRecitationMode();
                        examButton.setText("退出\n背诵");
                        headerBar.hideButtonAt(0);
                    } else {
                        exitRecitation();
                    }
                } else {
                    DisplayUtils.showToast(this, "本页面没有背诵的课文哦！");
                }
                break;
            case R.id.tv_right_retry:
                // Retry restarts recitation from the first page, and only while recitation is
                // running.
                if (examButton.isSelected()) {
                    guideView.setVisibility(View.GONE);
                    recorderView.setVisibility(View.GONE);
                    enterRecitation();
                    updateRecitationMode();
                }
                break;
        }
    }

    private void exitRecitation() {
        guideView.setVisibility(View.GONE);
        recorderView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        examButton.setText("背诵\n课文");
        examButton.setSelected(false);
        // With the button deselected, updateRecitationMode restores the default strategy, paging
        // and the speed button.
        headerBar.resetButtonAt(0);

        updateRecitationMode();
    }

    private void scoreCurrentPage() {
        BookPageDataEntity bookPageDataEntity = currentPageView.getCurrentBoookEntity();
        // The entity joins recitedEntities before recording, so the count of pending scores
        // includes it even if evaluation later fails.
        recitedEntities.add(bookPageDataEntity);

        // The oral coefficient is a percentage scaled to a fraction, for example 80 becomes 0.8.
        recordController.startRecord(bookPageDataEntity, bookPageDataEntity.english_text, "", resource.oral_coefficient * 1.0f / 100.0f);
    }

    private void enterRecitation() {
        retryButton.setVisibility(View.VISIBLE);
        guideView.setVisibility(View.VISIBLE);
        recorderView.setVisibility(View.VISIBLE);
        // Each attempt starts from an empty recording directory and an empty recited set;
        // scoredEntities is not cleared here.
        FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
        recitedEntities.clear();
        recitationFinished = false;
        GuideHelper.showRecorderRecitBookGuide(this, (ViewGroup) getWindow().getDecorView(), "COURSE_RECITE_GUIDE");
    }

    private void updateRecitationMode() {
        // Both entering and leaving recitation return to the first page.
        boolean movedToFirst = viewPager.getCurrentItem() != 0;
        if (movedToFirst) {
            viewPager.setCurrentItem(0);
        }
        if (examButton.isSelected()) {
            BookImageClickManager.getInstance().setStrategy(ExamClickState.getInstance());
            // In recitation the exam strategy handles taps and swiping is disabled, so only
            // checkRecitationEnd and the events move between pages.
            viewPager.pagingEnabled = false;

            changeSpeedButton.setVisibility(View.GONE);
            if (movedToFirst) {
                // The first page's recitation is started explicitly only after a jump back to it.
                pageViews.get(0).scheduleInit();
            }
        } else {
            viewPager.pagingEnabled = true;

            BookImageClickManager.getInstance().setStrategy(defaultClickState);
            changeSpeedButton.setVisibility(View.VISIBLE);
        }
    }

    private void releasePageViews() {
        // Stops audio playback on every page the pager currently holds.
        for (Integer key : pageViews.keySet()) {
            BookImageClickView clickView = pageViews.get(key);
            if (clickView != null) {
                clickView.stopPlayback();
            }
        }
    }

    @Override
    protected void onResume() {
        studyTimer.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Playback is stopped on pause only while the exam strategy is active.
        if (BookImageClickManager.getInstance().getStrategy() instanceof ExamClickState) {
            releasePageViews();
        }
        studyTimer.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared media player and the recorder, clears pending handler messages and
        // releases the timer before unregistering from EventBus.
        AppStateHelper.getInstance().setDelayFlag(false);
        releasePageViews();
        if (mediaController != null) {
            mediaController.release();
        }
        if (recordController != null) {
            recordController.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        studyTimer.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Each page view is its own key object, which is why isViewFromObject compares the view with
     * the object directly.
     */
    private class BookPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Acts only when the primary page changes: the new page becomes currentPageView and
            // the manager's active view.
            if (currentPageView == null || !currentPageView.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPageView = (BookImageClickView) object;
                    BookImageClickManager.getInstance().setActiveView((BookImageClickView) object);
                    // A null tag means initPageView has not run, because createPageView found
                    // missing resources, so loadPage downloads them first.
                    if (currentPageView.getTag() == null) {//未初始化
                        loadPage(currentPageView, position);
                    }
                }
            }

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Zero until page data is loaded, which keeps the pager empty before then.
            return pageEntities != null ? pageEntities.size() : 0;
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
            return super.getItemPosition(object);
        }

        public View createPageView(final ViewGroup container, final int position) {
            // Pages with all resources on disk are bound right away; others stay untagged until
            // they become the primary item.
            BookImageClickView page = (BookImageClickView) View.inflate(CourseReciteBookActivity.this, R.layout.read_book_pager_item, null);

            container.addView(page);
            ArrayList<ResourceFileEn> pending = collectMissingResources(position);
            if (pending.size() == 0) {
                initPageView(page, position);
            }
            pageViews.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

            if (object instanceof BookImageClickView) {
                // Removing the entry and unregistering the view keeps pageViews and the click
                // manager in step with the pager.
                pageViews.remove(position);
                BookImageClickManager.getInstance().unregister((BookImageClickView) object);
            }
        }
    }

    /*****收集页面所需的资源，缺失时先下载*******/
    public void loadPage(final BookImageClickView page, final int position) {
        // With nothing missing the page is bound at once; otherwise the page id keys the download
        // so the LoadStateEvent handler can find its task and bind the current page when it
        // succeeds.
        final ArrayList<ResourceFileEn> pending = collectMissingResources(position);
        if (pending.size() == 0) {
            initPageView(page, position);
        } else {
            //下载所有缺失的资源
            showDownloadProgress();
            currentPageId = pageEntities.get(position).id;
            DownloadManager.getInstance(currentPageId).startDownload(pending, this);
        }
    }

    /**
     * Binds the page entity and player, registers the view with the manager and tags it as
     * initialized so setPrimaryItem will not load it again.
     */
    private void initPageView(BookImageClickView page, int position) {
        BookPageEntity entity = pageEntities.get(position);
        //初始化PageView，绑定数据
        page.setBookPage(entity);
        if (mediaController != null) {
            page.setMediaPlayerController(mediaController);
        }
        BookImageClickManager.getInstance().register(page);
        page.setTag("init");
        if (lessonId != -1) {
            page.setExamLession(lessonId);
        }
    }

    private ArrayList<ResourceFileEn> collectMissingResources(int position) {
        ArrayList<ResourceFileEn> pending = new ArrayList<>();
        BookPageEntity entity = pageEntities.get(position);

        // The page image is queued only if its file is absent and a type-1 resource record exists;
        // a missing file without a record does not block binding.
        String path = AppConfig.getImagePath(entity.image);
        File file = new File(path);
        if (!file.exists()) {
            ResourceFileEn resource = ResourceFileDao.getInstance().findByIdAndType(entity.image, 1);
            if (resource != null) {
                pending.add(resource);
            }
        }
        // Audio ids of every click entry without a local file are gathered and looked up in one
        // type-2 query; with 3 of 5 files missing, one query covers those 3 ids.
        ArrayList<Long> audio_ids = new ArrayList<>();
        for (int j = 0; j < entity.click_data.size(); j++) {
            BookPageDataEntity dataEntity = entity.click_data.get(j);
            File audio = new File(AppConfig.getAudioPath(dataEntity.audio_id));
            if (!audio.exists()) {
                audio_ids.add(dataEntity.audio_id);
            }
        }
        if (audio_ids.size() != 0) {
            ArrayList<ResourceFileEn> resources = ResourceFileDao.getInstance().findByIdsAndType(audio_ids, 2);
            if (resources != null) {
                pending.addAll(resources);
            }
        }
        return pending;
    }

    private void showDownloadProgress() {
        // An existing dialog is dismissed and shown again instead of being rebuilt; swiping is off
        // while files download.
        if (downloadDialog == null) {
            downloadDialog = new DownProgressDialog();
        } else {
            downloadDialog.dismiss();
        }
        downloadDialog.showDialog(this);
        viewPager.setPagingScroll(false);
    }

    private void dismissDownloadProgress() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        // Swiping returns only when recitation is not running.
        viewPager.setPagingScroll(!examButton.isSelected());
    }

    private void showSubmitSuccessDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，" + resource.title + "作业已提交成功！");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming copies the lesson score into the resource and posts it as a
                // CourseResourceEvent before closing the activity.
                resource.score = scores.get(0);
                EventBus.getDefault().post(new CourseResourceEvent(resource));
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Successful responses continue the flow that sent each request; any failed response
        // toasts its message and closes the loading and preparing dialogs.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.LESSON_HOMEWORK_REQUEST:
                    hideLoadingDialog();
                    showSubmitSuccessDialog();
                    break;

                case ApiRegistry.LESSON_BOOK_REQUEST: {
                    // A null book leads to the missing-resource handler; otherwise its grade,
                    // volume, lesson and book type replace the current values before the pages are
                    // loaded.
                    LessonBookEntity book = (LessonBookEntity) response.getData();
                    if (book == null) {
                        homeworkLoader.show();
                    } else {
                        gradeId = book.grade_id;
                        volume = book.volum;
                        lessonId = book.lesson_id;
                        bookType = book.book_type;
                        hideLoadingDialog();
                        loadBookPages();
                    }
                    break;
                }

                case ApiRegistry.SUBMIT_ORAL_TEST_REQUEST: {
                    // After the oral test is accepted, recitation mode is closed and the lesson's
                    // score and star are sent as a resource record.
                    exitRecitation();
                    execute(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD, resource.module_id, lessonResults.get(lessonId).last_score, lessonResults.get(lessonId).star, resource.index), this);
                    break;
                }
                case ApiRegistry.SUBMIT_RESOURCES_RECORD:
                    hideLoadingDialog();
                    CourseGoldEntity goldEntity = (CourseGoldEntity) response.getData();
                    // The stored gold keeps the larger of the old and new values; for 5 stored and
                    // 3 returned it stays 5.
                    resource.get_gold = Math.max(goldEntity.gold, resource.get_gold);

                    StudyGuideActivity.launchFromResource(CourseReciteBookActivity.this, resource, false);
                    finish();
                    break;
            }
        } else {
            // A homework failure with code 2 posts a SyncEvent and closes the activity.
            if (request.getType() == ApiRegistry.LESSON_HOMEWORK_REQUEST && response.getCode() == 2) {
                EventBus.getDefault().post(new SyncEvent());
                finish();
            }
            toast(response.getMessage());
            hideLoadingDialog();
            dismissPreparingDialog();
        }
    }

    private void onPagesLoaded() {
        // Only pages with a click entry for this activity's lesson remain.
        pageEntities = filterPagesByLesson(pageEntities);
        if (pageEntities.size() == 0) {
            if (resource.homework_id == 0) {
                toast("没有找到课文哦！");
                finish();
            } else {
                homeworkLoader.show();
            }
        }
        if (pageEntities.size() > 1 && showPageHint) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            GuideHelper.showImageTipsGuide(this, (ViewGroup) getWindow().getDecorView(), params);
            showPageHint = false;
        }
        // Refreshing the adapter makes the pager create the page views for the new list.
        pagerAdapter.notifyDataSetChanged();

        if (!guideShown) {
            initGuideAndHeader();
        }
    }

    private void initGuideAndHeader() {
        // The header is built from an empty list and a placeholder score of -1.
        ReadTextEntity readTextEntity = createPlaceholderEntity();
        headerBar.setData(new ArrayList<ReadTextEntity>(), readTextEntity);
        headerBar.buildButtons();
        headerLayout.setVisibility(View.VISIBLE);
        headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {
            @Override
            public void onStartButtonClick(int i) {
                //启动背诵模式
                if (BookImageClickManager.getInstance().getStrategy() == defaultClickState) {
                    // Starting from the header is allowed only while the default strategy is
                    // active; during recitation a toast asks to finish first.
                    examButton.setSelected(true);
                    enterRecitation();
                    updateRecitationMode();
                    examButton.setText("退出\n背诵");
                    headerBar.hideButtonAt(0);
                } else {
                    toast("请先完成当前背诵");
                }
            }
        });
        // Posting waits until the header has been laid out, so the first button's position is
        // real; the guide is placed 46dp left of it.
        headerBar.post(new Runnable() {
            @Override
            public void run() {
                int[] location = headerBar.getFirstButtonLocation();
                int left = location[0] - DisplayUtils.dip2px(CourseReciteBookActivity.this, 46.0F);
                GuideHelper.showReciteStartGuide(CourseReciteBookActivity.this, (ViewGroup) getWindow().getDecorView(), left);
            }
        });
        guideShown = true;
    }

    private ReadTextEntity createPlaceholderEntity() {
        ReadTextEntity badScore = new ReadTextEntity();
        badScore.score = -1;
        return badScore;
    }

    private ArrayList<BookPageEntity> filterPagesByLesson(ArrayList<BookPageEntity> pageEntities) {
        ArrayList<BookPageEntity> pages = new ArrayList<>();
        // Keeps page order and adds each page at most once; a page with entries for lessons 3, 5
        // and 5 is added once when the lesson is 5.
        for (int i = 0; i < pageEntities.size(); i++) {
            if (pageEntities.get(i).click_data != null && !pageEntities.get(i).click_data.isEmpty()) {
                for (BookPageDataEntity entity : pageEntities.get(i).click_data) {
                    if (entity.lesson_id == lessonId) {
                        pages.add(pageEntities.get(i));
                        break;
                    }
                }
            }
        }
        return pages;
    }

    @Override
    public void onFailure(Request request, String errMsg) {
        // A failed per-lesson result submission only toasts; other failures close the loading
        // dialog, and request type 194 also toasts and finishes.
        if (request.getType() == ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST) {
            toast(errMsg);
        } else {
            if (194 == request.getType()) {
                toast("没有找到课程信息哦！请检查网络重试");
                finish();
            }
            hideLoadingDialog();
        }
    }

    private void showDownloadFailedDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reruns the loader, whose outcome arrives again as a ResultEvent; cancel
                // closes the activity.
                dialog.dismiss();
                BookDataLoader.getInstance(gradeId, volume, bookType, sectionId, 12).refresh();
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

    private void showUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCancelable(false);
        // Confirming reloads the book data behind the loading dialog; cancelling only dismisses
        // the dialog.
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.getInstance(gradeId, volume, bookType, sectionId, 12).refresh();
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

    public void onEventMainThread(LoadStateEvent event) {
        // The state comes from the download task of currentPageId rather than from the event
        // itself; states other than loading, failure and success are ignored.
        final DownloadTask downloadTask = DownloadTask.find((long) currentPageId);
        if (downloadTask.getState().equals(LoadStateEvent.LoadState.LOADING)) {
            Logger.log("loading", "loading" + downloadTask.getPercent());
            downloadDialog.setProgress(downloadTask.getPercent());
        } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
            dismissDownloadProgress();
            DisplayUtils.showToast(CourseReciteBookActivity.this, "下载资源失败，请检查您的网络设置");
        } else if (!downloadTask.getState().equals(LoadStateEvent.LoadState.PAUSE)
                && downloadTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            DownloadTask.remove(currentPageId);
            downloadDialog.setProgress(100);
            dismissDownloadProgress();
            // A finished download binds whichever page is current, the one loadPage started
            // downloading for.
            initPageView(currentPageView, viewPager.getCurrentItem());
        }
    }

    public void onEventMainThread(ResultEvent event) {
        // Events for any other grade, volume, book type or section are ignored.
        if (event.first != gradeId || event.second != volume || event.third != bookType || event.fourth != sectionId)
            return;
        if (event.status.equals(ResultEvent.ResultStatus.LOADING)) {
            updateLoadProgress(event.fifth);
        } else if (event.status.equals(ResultEvent.ResultStatus.FAILURE)) {
            dismissPreparingDialog();
            hideLoadingDialog();
            //上次是否初始化成功
            if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, sectionId, 12) != null) {
                // A failed load falls back to the stored pages when an earlier load succeeded;
                // without one, the failure dialog offers a retry.
                pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sectionId, 12);
                onPagesLoaded();
            } else {
                showDownloadFailedDialog();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.NO_DATA)) {
            dismissPreparingDialog();
            hideLoadingDialog();
            //上次是否初始化成功
            if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, sectionId, 12) != null) {
                // With no data, stored pages are used when an earlier load succeeded; otherwise a
                // dialog announces the course and closes the activity on confirm.
                pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sectionId, 12);
                onPagesLoaded();
            } else {
                showDevelopingDialog();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.UPDATE)) {
            dismissPreparingDialog();
            hideLoadingDialog();
            showUpdateDialog();
        } else if (event.status.equals(ResultEvent.ResultStatus.SUCCESS)) {
            hideLoadingDialog();
            dismissPreparingDialog();
            // A successful load reads the pages from the DAO; a null list finishes the activity
            // only when this is not a homework.
            pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, sectionId, 12);
            if (pageEntities != null) {
                onPagesLoaded();
            } else if (resource.homework_id == 0) {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
            }
        }
    }

    private void showDevelopingDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("课程开发中，敬请期待");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialog.show();
    }

    public void onEventMainThread(IndexEvent event) {
        int index = event.index;
        // Jumps to the requested page without animation.
        viewPager.setCurrentItem(index, false);
    }

    public void onEventMainThread(ExitEvent event) {
        // Moves one page forward and starts its recitation when a later page exists.
        int index = viewPager.getCurrentItem();
        if ((index + 1) < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(index + 1);
            pageViews.get(index + 1).scheduleInit();
        }
    }

    /**
     * Groups recited entities by lesson, joining results, audio paths and durations with a
     * trailing separator and summing scores. The second loop strips the last separator and divides
     * by the number of durations: scores 80 and 60 with durations 3000 and 2500 give "3000￥2500"
     * and a score of 140 / 2 = 70. The star comes from the score as a fraction, and a result
     * request is sent for each lesson.
     */
    private SparseArray<LessonResultEntity> buildLessonResults() {
        SparseArray<LessonResultEntity> lessonResults = new SparseArray<>();
        LessonResultEntity lesson = null;
        for (BookPageDataEntity entity : recitedEntities) {
            lesson = lessonResults.get(entity.lesson_id);
            if (lesson == null) {
                lesson = new LessonResultEntity();
                lesson.lesson_id = entity.lesson_id;
                lesson.last_score_jsons = "";
                lesson.last_score_urls = "";
                lesson.audio_span_times = "";
                lesson.last_score = 0;
                lessonResults.put(entity.lesson_id, lesson);
            }
            lesson.last_score_jsons += entity.last_result_json + "￥";
            lesson.last_score_urls += entity.last_audio_path + "￥";
            lesson.audio_span_times += entity.audio_span_time + "￥";
            lesson.last_score += entity.last_audio_score;
        }
        for (int i = 0; i < lessonResults.size(); i++) {
            lesson = lessonResults.get(lessonResults.keyAt(i));
            if (lesson != null) {
                lesson.audio_span_times = lesson.audio_span_times.substring(0, lesson.audio_span_times.length() - 1);
                lesson.last_score_jsons = lesson.last_score_jsons.substring(0, lesson.last_score_jsons.length() - 1);
                lesson.last_score_urls = lesson.last_score_urls.substring(0, lesson.last_score_urls.length() - 1);
                lesson.last_score = lesson.last_score / lesson.audio_span_times.split("￥").length;
                lesson.star = ScoreLevelHelper.levelFor(lesson.last_score / 100f, ScoreLevelHelper.ExerciseType.Recite);

                execute(RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST, lesson, PracticeMode.Recite, resource.oral_coefficient), this);
            }
        }
        return lessonResults;
    }

    private void onLessonResultsReady(SparseArray<LessonResultEntity> results) {
        lessonResults = results;
        scores = new ArrayList<>();
        // Requires a result for this activity's lesson; its score drives the star level and the
        // next step.
        scores.add(results.get(lessonId).last_score);
        starLevel = ScoreLevelHelper.levelFor(scores.get(0) / 100f, ScoreLevelHelper.ExerciseType.Recite);
        //非作业时显示得分，作业则提交结果
        if (resource.homework_id == 0) {
            // Outside homework the star dialog is shown; for a homework the recordings are
            // submitted directly.
            showScoreStarDialog();
        } else {
            submitHomework();
        }
    }

    private void submitHomework() {
        LessonHomeworkResultEntity entity = new LessonHomeworkResultEntity();
        // Arrays follow the order of the recordings, with duration, audio path and result JSON at
        // the same index for each sentence.
        List<BookPageDataEntity> results = new ArrayList<>(recitedEntities);
        entity.audio_span_times = new String[results.size()];
        entity.audio_urls = new String[results.size()];
        entity.result_jsons = new String[results.size()];
        for (int i = 0; i < results.size(); i++) {
            entity.audio_span_times[i] = String.valueOf(results.get(i).audio_span_time);
            entity.audio_urls[i] = results.get(i).last_audio_path;
            entity.result_jsons[i] = results.get(i).last_result_json;
        }
        entity.score = scores.get(0);
        entity.star = starLevel;
        entity.lesson_id = lessonId;

        entity.homework_id = resource.homework_id;
        entity.course_catalog_id = resource.catalog_id;
        entity.course_module_id = resource.module_id;
        entity.course_module_type = resource.source;
        entity.homework_item_type = resource.homework_item_type;

        // The timer is stopped before its seconds are read, so the time spent in the submission
        // dialogs is not counted.
        studyTimer.stop();
        entity.spend_time = studyTimer.getElapsedSeconds();
        showLoadingDialog();
        // The success response opens the submit-success dialog from onSuccess.
        execute(RequestFactory.create(ApiRegistry.LESSON_HOMEWORK_REQUEST, entity), this);
    }


    private void showScoreStarDialog() {
        ScoreStarFragment dialog = ScoreStarFragment.newInstance(starLevel, true, true);

        // Continue sends the oral test, which chains to the resource record in onSuccess; Recite
        // Again restarts recitation exactly as the recite button does.
        dialog.setPositiveText("继续学习");
        dialog.setNegativeText("再背一遍");
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_ORAL_TEST_REQUEST, lessonResults.get(lessonId), resource.oral_coefficient, resource.module_id), CourseReciteBookActivity.this);
            }
        });

        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                examButton.setSelected(true);
                enterRecitation();
                updateRecitationMode();
                examButton.setText("退出\n背诵");
                headerBar.hideButtonAt(0);
            }
        });
        dialog.showDialog(this);
    }
}
