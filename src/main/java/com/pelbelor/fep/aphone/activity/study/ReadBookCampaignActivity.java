/*
 * Shows a textbook's pages in a full-screen landscape pager and lets the user either read them
 * (tap to play, translation, whole-text playback with page or book looping) or recite them (free
 * recitation, or a recorded exam that is scored and submitted). Grade, volume and exercise type
 * come from the intent or the user profile. Page data is then read from the local database, or
 * requested through BookDataLoader, whose progress and outcome come back as EventBus events. Each
 * pager page becomes interactive only after its image and audio files exist locally; missing files
 * are fetched through DownloadManager and tracked through LoadStateEvent. The selected state of
 * the mode buttons is turned into a click strategy on the shared BookImageClickManager by
 * refreshPageMode, and the current page id is saved on pause so the next launch reopens it.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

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
import com.pelbelor.fep.aphone.dialog.BookDownLoadFmDialog;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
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
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookImageClickManager;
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
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

public class ReadBookCampaignActivity extends ForegroundStatActivity implements RequestCallback {

    /**
     * Intent extra keys written by launchWithIds and read back in initComponentEvent, with the
     * user's profile values as defaults.
     */
    private static final String GRADE_ID_KEY = "KEY_GRADE_ID";
    private static final String VOLUME_KEY = "KEY_VOLUME";
    /**
     * Despite its text, the value stored under this key is read into exerciseType, not bookType.
     */
    private static final String BOOK_TYPE_KEY = "book_type";

    @ViewInject(R.id.vp_container)
    private HackyViewPager viewPager;
    /**
     * Created in initComponentEvent before any page data exists, so getCount reports 0 until
     * pageEntities is filled and refreshPages notifies it.
     */
    private BookPagerAdapter pagerAdapter;
    @ViewInject(R.id.tv_back)
    private TextView backText;
    @ViewInject(R.id.tv_directory)
    private TextView directoryText;
    @ViewInject(R.id.tv_read)
    private TextView readText;
    @ViewInject(R.id.tv_change_book)
    private TextView changeBookText;
    @ViewInject(R.id.tv_recitation)
    private TextView recitationText;
    @ViewInject(R.id.pb_media_progress)
    private ProgressArc mediaProgress;
    @ViewInject(R.id.ll_right_read)
    private LinearLayout readLayout;
    @ViewInject(R.id.ll_right_recitation)
    private LinearLayout recitationLayout;
    @ViewInject(R.id.tv_right_translate)
    private TextView translateText;
    @ViewInject(R.id.tv_right_read_all)
    private TextView readAllText;
    @ViewInject(R.id.tv_right_exam)
    private TextView examText;
    @ViewInject(R.id.tv_right_retry)
    private TextView retryText;
    @ViewInject(R.id.ll_cycles)
    private LinearLayout cyclesLayout;
    @ViewInject(R.id.tv_cycle_page)
    private TextView cyclePageText;
    @ViewInject(R.id.tv_cycle_book)
    private TextView cycleBookText;
    @ViewInject(R.id.tv_guide)
    private TextView guideText;
    @ViewInject(R.id.rv_micphone)
    private RecorderVisualizer recorderView;
    @ViewInject(R.id.iv_download)
    private ImageView downloadImage;
    @ViewInject(R.id.tv_change_speed)
    private TextView changeSpeedText;

    private Dialog examDialog;
    private ImageView closeImage;
    private TextView examResultText;
    private RatingBar examStarsBar;
    private Button commitButton;
    private Button restartButton;

    /**
     * Play and pause icons swapped onto mediaProgress by the playback listener and by
     * resetProgress.
     */
    private int startIconRes = R.drawable.media_start_orange;
    private int pauseIconRes = R.drawable.media_pause_orange;
    /**
     * Polling thread started on each ContinuousClickState playback start; it keeps running while
     * isPlaying stays true.
     */
    private Thread playThread;
    /**
     * Loop condition of playThread: set true in onStart, and set false in onComplete and onStop,
     * which ends the polling loop.
     */
    private boolean isPlaying = false;
    /**
     * View the pager last reported as primary in setPrimaryItem; it is null until the first page
     * is laid out.
     */
    private BookImageClickView currentPageView;
    /**
     * Live page views keyed by pager position, added in createPageView and removed in destroyItem;
     * ExitEvent uses it to reach the next page's view.
     */
    private HashMap<Integer, BookImageClickView> pageViewMap = new HashMap<>();
    /**
     * Records whether cyclesLayout is slid out, so setCyclesVisible animates only when the
     * requested state differs from the current one.
     */
    private boolean cyclesHidden = false;
    private CountDownDialog countDownDialog;
    private ObjectAnimator slideInAnimator;
    private ObjectAnimator slideOutAnimator;

    private int gradeId;
    private int volume;
    private int exerciseType;
    /**
     * Stays 0 in the shown code; it is still part of every database, loader and preference key
     * below.
     */
    private int bookType = 0;

    /**
     * Pages in pager order: pager position i shows pageEntities.get(i), so every position-based
     * lookup here indexes this list directly.
     */
    private ArrayList<BookPageEntity> pageEntities;
    private int lastPageId = 0; // 上次阅读结束时打开的页面id
    private SeekBarDialog speedDialog;
    private DownProgressDialog downProgressDialog;
    /**
     * Page id whose DownloadTask the LoadStateEvent handler polls; set just before a page download
     * starts or is retried.
     */
    private int currentPageId;
    /**
     * Download and update flags for this book; loadDownloadInfo always leaves it non-null, and
     * DownloadCompleteEvent sets both flags to 1.
     */
    private BookDownloadInfoEntity downloadInfo;
    private BookDownLoadFmDialog downloadDialog;
    private FileOutputStream logStream;
    private MediaPlayerController mediaController;
    private MediaPlayerController.PlaybackListener mediaListener;
    /**
     * Starts at 1, goes back to 1 whenever the exam countdown finishes, and is put into the guide
     * text again on resume while in exam mode.
     */
    private int recordIndex = 1; // 记录当前正在背诵的是那一句

    /**
     * Insertion order is kept, so buildLessonResults joins each lesson's sentences in the order
     * they were added; adding the same entity twice keeps only one entry.
     */
    private Set<BookPageDataEntity> recordedDataSet = new LinkedHashSet<BookPageDataEntity>();

    private boolean dataLoaded = false;
    private ConfirmDialog loadingDialog;
    private boolean firstPageLoaded = false;
    private boolean autoPlayEnabled = true;
    /**
     * Cleared on each exam start; tryFinishExam does nothing while it is false.
     */
    private boolean dataReady;

    /**
     * Cleared together with recordedDataSet when an exam starts; tryFinishExam only proceeds once
     * both sets have the same size.
     */
    private Set<BookPageDataEntity> finishedDataSet = Collections.synchronizedSet(new HashSet<BookPageDataEntity>());

    private int scoreThreshold = 50;
    private ConfirmDialog failDialog;
    private boolean failDialogShown;
    private long lastActionTime;
    private int pendingPageIndex;

    /**
     * Passes no extras, so initComponentEvent falls back to the grade, volume and exercise type in
     * the user's profile.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ReadBookCampaignActivity.class);
        context.startActivity(intent);
    }

    public static void launchWithIds(Context context, int gradeId, int volume, int bookType) {
        Intent intent = new Intent(context, ReadBookCampaignActivity.class);
        intent.putExtra(GRADE_ID_KEY, gradeId);
        intent.putExtra(VOLUME_KEY, volume);
        intent.putExtra(BOOK_TYPE_KEY, bookType);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
        // outside an activity task; a BaseActivity context does not need it.
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the EventBus registration comes before loading so no ResultEvent from
        // BookDataLoader is missed, inject fills the @ViewInject fields that initComponentEvent
        // uses, and initComponentValue needs the adapter and media controller built there.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventBus.getDefault().register(this);
        setContentView(R.layout.read_book_campaign_activity);
        // Set true for the lifetime of this screen; onDestroy sets it back to false.
        AppStateHelper.getInstance().setDelayFlag(true);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {

        // On screens 480 px high or less, both right-side panels get a 20 dp top margin; the cast
        // requires their parent to be a RelativeLayout.
        if (DisplayUtils.getScreenHeight(this) <= 480) {
            LayoutParams lp1 = (LayoutParams) readLayout.getLayoutParams();
            lp1.topMargin = DisplayUtils.dip2px(this, 20.0F);
            readLayout.setLayoutParams(lp1);

            LayoutParams lp2 = (LayoutParams) recitationLayout.getLayoutParams();
            lp2.topMargin = DisplayUtils.dip2px(this, 20.0F);
            recitationLayout.setLayoutParams(lp2);
        }

        // Each value falls back to the user's profile when the extra is missing; an explicit -1 or
        // 0 is caught by the check below.
        gradeId = getIntent().getIntExtra(GRADE_ID_KEY, OwnApplicationLike.getUserInfo().grade_id);
        volume = getIntent().getIntExtra(VOLUME_KEY, OwnApplicationLike.getUserInfo().volume);
        exerciseType = getIntent().getIntExtra(BOOK_TYPE_KEY, OwnApplicationLike.getUserInfo().exercise_type);

        // 参数无效时使用用户当前的信息
        if (gradeId == -1 || gradeId == 0 || volume == -1 || volume == 0 || exerciseType == -1 || exerciseType == 0) {
            gradeId = OwnApplicationLike.getUserInfo().grade_id;
            volume = OwnApplicationLike.getUserInfo().volume;
            exerciseType = OwnApplicationLike.getUserInfo().exercise_type;
        }

        // The preference key is built from gradeId, volume, bookType and exerciseType, so this
        // must run after they are resolved.
        lastPageId = readSavedPageId();
        guideText.setVisibility(View.GONE);

        initMediaProgress();
        initRecorderView();
        initCountDownDialog();
        // Leaves read mode and page looping selected with the loop panel hidden, which is the
        // state refreshPageMode first acts on.
        initReadView();

        pagerAdapter = new BookPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        bindClickListeners();

        // Every callback acts only while the strategy is ContinuousClickState (whole-text
        // playback). The tag strings it sets are what onMediaProgressClick reads to choose between
        // pause and resume.
        mediaListener = new MediaPlayerController.PlaybackListener() {
            @Override
            public void onComplete() {
                if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                    Logger.log("mediaPlayer", "finish");
                    mediaProgress.setTag("finished");
                    mediaProgress.setForegroundResource(startIconRes);
                    mediaProgress.setStyle(-1);
                    mediaProgress.setProgress(0.0F, false);
                    isPlaying = false;
                }
            }

            @Override
            public void onStart() {
                if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                    Logger.log("mediaPlayer", "start");
                    mediaProgress.setTag("started");
                    mediaProgress.setForegroundResource(pauseIconRes);
                    mediaProgress.setStyle(0);
                    isPlaying = true;
                    // Polls every 100 ms and sets the arc to position / duration, e.g. 1500 ms of
                    // 6000 ms gives 0.25; it skips the update while the controller is inactive or
                    // reports duration -1.
                    playThread = new Thread() {
                        public void run() {
                            while (isPlaying) {
                                if (mediaController.isActive() && mediaController.getDuration() != -1) {
                                    float progress = mediaController.getCurrentPosition() * 1.0F / mediaController.getDuration();
                                    mediaProgress.setProgress(progress, true);
                                }
                                SystemClock.sleep(100);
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
                    mediaProgress.setTag("paused");
                    mediaProgress.setForegroundResource(startIconRes);
                    mediaProgress.setStyle(1);
                }
            }

            @Override
            public void onStop() {
                if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                    mediaProgress.setTag("stoped");
                    Logger.log("mediaPlayer", "stop");
                    mediaProgress.setForegroundResource(startIconRes);
                    mediaProgress.setStyle(-1);
                    mediaProgress.setProgress(0.0F, false);
                    isPlaying = false;
                }
            }
        };

        // The controller is a shared instance, and setListener points its callbacks at this
        // screen; the same instance is handed to every page view and to the speed dialog.
        mediaController = MediaPlayerController.getInstance();
        mediaController.setListener(mediaListener);
    }

    private void bindClickListeners() {
        backText.setOnClickListener(this);
        readText.setOnClickListener(this);
        recitationText.setOnClickListener(this);
        translateText.setOnClickListener(this);
        cycleBookText.setOnClickListener(this);
        cyclePageText.setOnClickListener(this);
        directoryText.setOnClickListener(this);
        readAllText.setOnClickListener(this);
        examText.setOnClickListener(this);
        retryText.setOnClickListener(this);
        recorderView.setOnClickListener(this);
        mediaProgress.setOnClickListener(this);
        downloadImage.setOnClickListener(this);
        changeSpeedText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // With no stored version for this book (business value 12), the tip dialog is shown and
        // loading starts; pages arrive later through the ResultEvent SUCCESS branch.
        if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, exerciseType, 12) == null) {
            dataLoaded = false;
            showLoadingTip();
            // 加载数据
            BookDataLoader.getInstance(gradeId, volume, bookType, exerciseType, 12).load();
        } else {
            // With a stored version, load is called again only when a loader for this key is
            // already cached, while the pages are still read from the database immediately below.
            if (BookDataLoader.isCached(gradeId, volume, bookType, exerciseType, 12)) {
                BookDataLoader.getInstance(gradeId, volume, bookType, exerciseType, 12).load();
            }
            pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, exerciseType, 12);
            // An empty or missing page list ends the screen here; the return skips the download
            // and speed-dialog setup.
            if (pageEntities == null || pageEntities.size() == 0) {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
                return;
            } else {
                refreshPages();
            }
        }

        loadDownloadInfo();
        // The download icon is offered only in the plain tap and translation strategies; every
        // other strategy hides it.
        if (BookImageClickManager.getInstance().getStrategy() instanceof DefaultBookClickStrategy || BookImageClickManager.getInstance().getStrategy() instanceof ReviewClickState) {
            updateDownloadIcon(true);
        } else {
            updateDownloadIcon(false);
        }

        // The speed dialog changes the rate of the shared controller, so the new speed applies to
        // whichever page plays next.
        speedDialog = SeekBarDialog.newInstance();
        speedDialog.setPlayer(mediaController);
    }

    /**
     * Loads this book's download row, or builds an unsaved entity with only the key fields set
     * when none exists.
     */
    private void loadDownloadInfo() {
        downloadInfo = BookDownloadInfoDao.getInstance().findDownloadInfo(gradeId, volume, bookType, exerciseType, 12);
        if (downloadInfo == null) {
            downloadInfo = new BookDownloadInfoEntity();
            downloadInfo.grade_id = gradeId;
            downloadInfo.volume = volume;
            downloadInfo.book_type = bookType;
            downloadInfo.exercise_type = exerciseType;
            downloadInfo.business_id = 12;
        }
    }

    /**
     * The dialog is built lazily and thrown away on dismiss, so each call after a dismiss builds a
     * new one.
     */
    private void showLoadingTip() {
        if (loadingDialog == null) {
            createLoadingDialog();
        }

        loadingDialog.show();
    }

    private void createLoadingDialog() {
        loadingDialog = new ConfirmDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Dismissing the tip while data is still loading replaces it with the base class's loading
        // dialog instead of leaving the screen unblocked.
        loadingDialog.setPositiveButton("知道了", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissLoadingTip();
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
        // Always starts at 0 percent; updateLoadingPercent rewrites the same text with the figure
        // from each LOADING event.
        Spanned loadingInfo = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据");
        loadingDialog.setMessage(loadingInfo);
    }

    private void dismissLoadingTip() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Nulling the field makes updateLoadingPercent a no-op afterwards and forces
            // showLoadingTip to build a new dialog.
            loadingDialog = null;
        }
    }

    /**
     * The percent comes from ResultEvent.fifth; for example 42 puts 42% into the highlighted span.
     */
    private void updateLoadingPercent(int percent) {
        if (loadingDialog != null) {
            Spanned loadingInfo = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + percent + "%</font>的数据");
            loadingDialog.setMessage(loadingInfo);
        }
    }

    /**
     * Runs only when nothing was saved (0): the first page with click data becomes the start page.
     * If no page has click data, lastPageId stays 0 and refreshPages scrolls nowhere.
     */
    private void resolveStartPageId() {
        // 上次没有阅读记录时，自动定位到第一个有数据的页面
        if (lastPageId == 0) {
            for (BookPageEntity entity : pageEntities) {
                if (entity.click_data != null && entity.click_data.size() != 0) {
                    lastPageId = entity.id;
                    break;
                }
            }
        }
    }

    /**
     * Default state: read mode and page looping selected, loop panel hidden, read panel slid in,
     * recitation panel gone.
     */
    private void initReadView() {
        cyclePageText.setSelected(true);
        setCyclesVisible(false);
        cyclesHidden = true;
        readText.setSelected(true);
        showWithSlide(readLayout);
        recitationLayout.setVisibility(View.GONE);
    }

    /**
     * The recorder stays hidden until the exam countdown finishes.
     */
    private void initRecorderView() {
        recorderView.setBackgroudnResource(R.drawable.bg_mic_orange2);
        recorderView.setmProgressLineWidthSP(2);
        recorderView.setIntervalDP(3);
        recorderView.setProgressClockwise(true);
        recorderView.setmProgressColor(getResources().getColor(R.color.common_txt_orange));
        recorderView.setVisibility(View.GONE);
    }

    private void initCountDownDialog() {
        countDownDialog = new CountDownDialog(this, R.style.FullScreenTimeCountDownDialog, R.drawable.bg_time_count_green_shape);
        CountDownDialog.OnFinishListener listener = new CountDownDialog.OnFinishListener() {

            // After the countdown, the previous recordings are deleted and the exam progress is
            // reset to sentence 1 with empty sets. The strategy is then reapplied, which is
            // ExamClickState because the exam button is selected.
            @Override
            public void onFinish() {
                FileUtils.deleteFiles(AppConfig.getAudioRecordDir());
                retryText.setVisibility(View.VISIBLE);
                guideText.setVisibility(View.VISIBLE);
                recorderView.setProgress(0.0F);
                recorderView.setVisibility(View.VISIBLE);
                guideText.setText("点击开始第 1句录音");
                finishedDataSet.clear();
                recordedDataSet.clear();
                dataReady = false;
                recordIndex = 1;
                refreshPageMode();

                GuideHelper.showBookReciteGuide(ReadBookCampaignActivity.this, (ViewGroup) getWindow().getDecorView());
            }
        };
        countDownDialog.setOnFinishListener(listener);
    }

    /**
     * Built lazily on the first result; only restart and close are wired to this screen, and the
     * commit button is hidden every time the result is shown.
     */
    private void initExamDialog() {
        examDialog = new Dialog(this, R.style.TalkPauseDialog);
        examDialog.setContentView(R.layout.read_exam_result_dialog);
        examDialog.setCanceledOnTouchOutside(false);
        examDialog.setCancelable(false);
        commitButton = (Button) examDialog.findViewById(R.id.bt_commit);
        restartButton = (Button) examDialog.findViewById(R.id.bt_restart);
        closeImage = (ImageView) examDialog.findViewById(R.id.iv_close);
        examResultText = (TextView) examDialog.findViewById(R.id.tv_exam_result);
        examStarsBar = (RatingBar) examDialog.findViewById(R.id.rb_exam_stars);

        restartButton.setOnClickListener(this);
        closeImage.setOnClickListener(this);
    }

    private void initMediaProgress() {
        // Style -1 together with progress 0 is the idle look that onComplete, onStop and
        // resetProgress return the arc to.
        mediaProgress.setStyle(-1);
        mediaProgress.setProgressColor(getResources().getColor(R.color.common_txt_orange));
        mediaProgress.setIntervalDP(3);
        mediaProgress.setLineWidthDP(2);
        mediaProgress.setForegroundResource(startIconRes);
        mediaProgress.setVisibility(View.GONE);
    }

    /**
     * One handler serves every view bound in bindClickListeners plus the exam dialog's buttons,
     * dispatching on view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_change_speed:
                speedDialog.showDialog(ReadBookCampaignActivity.this);
                break;
            case R.id.tv_right_exam:
                // 课文背诵考试
                toggleExam();
                break;
            case R.id.tv_right_retry:
                // Retry does anything only during an exam: it hides the guide and recorder and
                // runs the countdown again, whose finish resets the exam state.
                if (examText.isSelected()) {
                    guideText.setVisibility(View.GONE);
                    recorderView.setVisibility(View.GONE);
                    startCountDown();
                }
                break;
            case R.id.tv_directory:
                // Opens the page directory at the current pager position.
                ReadContentDFragment.newInstance(gradeId, volume, bookType, exerciseType).show(this, viewPager.getCurrentItem());
                break;
            // Leaving through the dialog clears the exam selection before refreshPageMode, so the
            // strategy returns to RecitationClickState and paging is allowed again.
            case R.id.iv_close:
                examDialog.dismiss();
                retryText.setVisibility(View.GONE);
                examText.setText("考一考");
                examText.setSelected(false);
                setTopBarVisibility(View.VISIBLE);
                refreshPageMode();
                break;
            case R.id.tv_read:
                switchToRead(v);
                break;
            case R.id.tv_recitation:
                switchToRecitation(v);
                break;
            case R.id.pb_media_progress:
                onMediaProgressClick();
                break;
            // Any earlier dialog is released before a new one is made; the last argument is true
            // only when this book's if_download flag is 1.
            case R.id.iv_download:
                if (downloadDialog != null) {
                    downloadDialog.releaseDialog();
                    downloadDialog = null;
                }
                downloadDialog = BookDownLoadFmDialog.newInstance(gradeId, volume, bookType, exerciseType, downloadInfo.if_download == 1 ? true : false);
                downloadDialog.showDialog(ReadBookCampaignActivity.this);
                break;
            case R.id.tv_right_translate:
                GuideHelper.showBookTranslateGuide(this, (ViewGroup) getWindow().getDecorView());
                // The selection is flipped before refreshPageMode, which reads it to pick
                // ReviewClickState or, in whole-text playback, the auto-play flag.
                translateText.setSelected(!translateText.isSelected());
                refreshPageMode();
                break;
            case R.id.tv_right_read_all: {
                onReadAllClick();
                break;
            }
            case R.id.tv_cycle_page:
                // Page loop and book loop act as a radio pair: clicking the selected one leaves it
                // selected. refreshPageMode passes the page loop's selection as the loop flag.
                if (!v.isSelected()) {
                    if (cycleBookText.isSelected()) {
                        cycleBookText.setSelected(false);
                    }
                    cyclePageText.setSelected(true);
                }
                refreshPageMode();
                break;
            case R.id.tv_cycle_book:
                if (!v.isSelected()) {
                    if (cyclePageText.isSelected()) {
                        cyclePageText.setSelected(false);
                    }
                    cycleBookText.setSelected(true);
                }
                refreshPageMode();
                break;
            // Restart closes the result dialog and runs the countdown again; its finish callback
            // clears the recorded sets.
            case R.id.bt_restart:
                examDialog.dismiss();
                startCountDown();
                refreshPageMode();
                break;
            default:
                break;
        }
    }

    /**
     * 是否开启背诵考一考功能
     */
    private void toggleExam() {
        // Acts only on a page tagged "init" by initPageView, meaning its files are present and it
        // is registered with the click manager.
        if (currentPageView.getTag() == null || !currentPageView.getTag().equals("init")) {
            return;
        }

        if (!hasClickData() || !currentPageView.hasMatchingLesson()) {
            DisplayUtils.showToast(this, "本页没有背诵的课文哦！");
            return;
        }

        // The selection flips before refreshPageMode, so entering picks ExamClickState and stops
        // paging, and leaving picks RecitationClickState.
        examText.setSelected(!examText.isSelected());

        if (examText.isSelected()) {
            // 考试开始
            refreshPageMode();
            startCountDown();
            examText.setText("退出");
            setTopBarVisibility(View.GONE);
        } else {
            // 考试结束
            countDownDialog.stop();
            guideText.setVisibility(View.GONE);
            recorderView.setVisibility(View.GONE);
            retryText.setVisibility(View.GONE);
            examText.setText("考一考");
            setTopBarVisibility(View.VISIBLE);
            refreshPageMode();
        }
    }

    /**
     * 是否打开全文朗读
     */
    private void onReadAllClick() {
        // The guide and the progress reset happen even when the page is not ready; only the toggle
        // below depends on the "init" tag.
        GuideHelper.showBookCycleGuide(this, (ViewGroup) getWindow().getDecorView());
        resetProgress();

        if (currentPageView.getTag() == null || !currentPageView.getTag().equals("init")) {
            return;
        }

        // The label toggles between exit-playback and whole-text-reading text to match the
        // selection that refreshPageMode reads.
        readAllText.setSelected(!readAllText.isSelected());

        if (readAllText.isSelected()) {
            readAllText.setText("退出\n播放");
        } else {
            readAllText.setText("全文\n朗读");
        }

        refreshPageMode();
    }

    /**
     * 切换到背诵页面显示
     */
    private void switchToRecitation(View v) {
        // Clicking the already selected tab does nothing; switching clears any exam selection, so
        // recitation always starts in the free-recitation strategy.
        if (!v.isSelected()) {
            readText.setSelected(false);
            recitationText.setSelected(true);
            retryText.setVisibility(View.GONE);
            guideText.setVisibility(View.GONE);
            recorderView.setVisibility(View.GONE);
            hideWithSlide(readLayout);
            showWithSlide(recitationLayout);
            recitationLayout.setVisibility(View.VISIBLE);
            examText.setSelected(false);
            refreshPageMode();
        }
    }

    /**
     * 切换到阅读页面显示
     */
    private void switchToRead(View v) {
        // The read panel slides back only when the current page has click data, matching how
        // setPrimaryItem hides it on empty pages.
        if (!v.isSelected()) {
            recitationText.setSelected(false);
            readText.setSelected(true);
            if (hasClickData()) {
                showWithSlide(readLayout);
                hideWithSlide(recitationLayout);
            }
            guideText.setVisibility(View.GONE);
            recorderView.setVisibility(View.GONE);
            recitationLayout.setVisibility(View.GONE);
            refreshPageMode();
        }
    }

    /**
     * With show true: if_download 0 shows the download icon; if_download non-zero with if_update 0
     * shows the update icon; both non-zero hides it. With show false it is always hidden.
     */
    private void updateDownloadIcon(boolean show) {
        if (show) {
            if (downloadInfo.if_download == 0 || downloadInfo.if_update == 0) {
                if (downloadInfo.if_download == 0) {
                    downloadImage.setImageResource(R.drawable.read_book_download_selector);
                } else if (downloadInfo.if_update == 0) {
                    downloadImage.setImageResource(R.drawable.read_book_update_selector);
                }
                downloadImage.setVisibility(View.VISIBLE);
            } else {
                downloadImage.setVisibility(View.GONE);
            }
        } else {
            downloadImage.setVisibility(View.GONE);
        }
    }

    private void setTopBarVisibility(int visibility) {
        backText.setVisibility(visibility);
        directoryText.setVisibility(visibility);
        readText.setVisibility(visibility);
        changeBookText.setVisibility(visibility);
    }

    /**
     * 本页是否有数据
     */
    private boolean hasClickData() {
        // Indexes pageEntities by the current pager item, so pageEntities must be non-null and
        // hold that position; a null or empty click_data list gives false.
        return pageEntities.get(viewPager.getCurrentItem()).click_data != null && pageEntities.get(viewPager.getCurrentItem()).click_data.size() != 0 ? true : false;
    }

    private void startCountDown() {
        countDownDialog.start();
    }

    /**
     * 根据是否是背诵课文动作进而改变页面显示
     */
    private void refreshPageMode() {
        if (readText.isSelected()) {
            // 阅读模式
            viewPager.pagingEnabled = true;
            if (readAllText.isSelected()) {
                // 全文朗读
                updateDownloadIcon(false);
                setCyclesVisible(true);
                // A new instance on every call, configured with loop from the page-loop button and
                // auto-play from the translation button.
                ContinuousClickState state = new ContinuousClickState();
                if (hasClickData()) {
                    mediaProgress.setVisibility(View.VISIBLE);
                }
                state.setLoop(cyclePageText.isSelected());
                state.setAutoPlay(translateText.isSelected());
                BookImageClickManager.getInstance().setStrategy(state);
            } else if (translateText.isSelected()) {
                // 翻译模式
                mediaProgress.setVisibility(View.GONE);
                setCyclesVisible(false);
                updateDownloadIcon(true);
                BookImageClickManager.getInstance().setStrategy(ReviewClickState.getInstance());
            } else {
                updateDownloadIcon(true);
                setCyclesVisible(false);
                mediaProgress.setVisibility(View.GONE);
                BookImageClickManager.getInstance().setStrategy(DefaultBookClickStrategy.getInstance());
            }
        } else if (recitationText.isSelected()) {
            // 背诵模式
            mediaProgress.setVisibility(View.GONE);
            updateDownloadIcon(false);
            if (examText.isSelected()) {
                // 考一考模式
                viewPager.pagingEnabled = false;
                BookImageClickManager.getInstance().setStrategy(ExamClickState.getInstance());
            } else {
                viewPager.pagingEnabled = true;
                BookImageClickManager.getInstance().setStrategy(RecitationClickState.getInstance());
            }
        }
    }

    /**
     * A null tag means playback has not started since the last reset, so the click starts at the
     * page's first region. "started" pauses and "paused" resumes; "finished" and "stoped" do
     * nothing.
     */
    private void onMediaProgressClick() {
        if (mediaProgress.getTag() != null) {
            if (mediaProgress.getTag().equals("started")) {
                mediaController.pause();
            } else if (mediaProgress.getTag().equals("paused")) {
                mediaController.resume();
            }
        } else {
            // 全文朗读功能
            currentPageView.showRegion(currentPageView.getFristRegion());
        }
    }

    private void setCyclesVisible(boolean visible) {
        if (visible && cyclesHidden) {
            showWithSlide(cyclesLayout);
            cyclesHidden = false;
        } else if (!visible && !cyclesHidden) {
            hideWithSlide(cyclesLayout);
            cyclesHidden = true;
        }
    }

    /**
     * Clearing the tag makes the next arc click start playback from the first region instead of
     * resuming.
     */
    private void resetProgress() {
        mediaProgress.setTag(null);
        mediaProgress.setStyle(-1);
        mediaProgress.setForegroundResource(startIconRes);
        mediaProgress.setProgress(0.0F, false);
    }

    private class BookPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly for the same page, so the identity check limits the
            // work to real page changes.
            if (currentPageView == null || !currentPageView.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPageView = (BookImageClickView) object;

                    // 设置当前活动的View
                    BookImageClickManager.getInstance().setActiveView((BookImageClickView) object);

                    // Pages without click data hide the read panel and make the arc invisible
                    // (space kept); pages with data restore them by mode.
                    if (!hasClickData()) {
                        hideWithSlide(readLayout);
                        mediaProgress.setVisibility(View.INVISIBLE);
                    } else {
                        if (readText.isSelected()) {
                            showWithSlide(readLayout);
                        }
                        if (BookImageClickManager.getInstance().getStrategy() instanceof ContinuousClickState) {
                            mediaProgress.setVisibility(View.VISIBLE);
                        }
                    }

                    // An untagged view has not been initialised, so its files are fetched or, if
                    // present, it is initialised now.
                    if (currentPageView.getTag() == null) {
                        loadPageResources(currentPageView, position);
                    }

                    // Each page change drops the previous page's playback tag and arc progress.
                    resetProgress();
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return pageEntities != null ? pageEntities.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "页头信息";
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v.equals(obj);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which
            // refreshPages relies on after pageEntities is replaced.
            return POSITION_NONE;
        }

        /**
         * Pages whose files are all present are initialised at once; others, including neighbours
         * created off screen, stay untagged until they become primary and loadPageResources
         * fetches their files.
         */
        public View createPageView(ViewGroup parent, final int position) {
            BookImageClickView pageView = (BookImageClickView) View.inflate(ReadBookCampaignActivity.this, R.layout.read_book_pager_item, null);
            parent.addView(pageView);

            // 资源已全部下载时直接显示数据
            ArrayList<ResourceFileEn> resources = getPageResources(position);
            if (resources.size() == 0) {
                initPageView(pageView, position);
            }

            pageViewMap.put(position, pageView);

            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

            // Unregistering keeps the click manager from driving a view the pager has removed.
            if (object instanceof BookImageClickView) {
                pageViewMap.remove(position);
                BookImageClickManager.getInstance().unregister((BookImageClickView) object);
            }
        }

    }

    /**
     * An empty list means every needed file exists (or has no database record), so the page is
     * initialised without a download.
     */
    private void loadPageResources(BookImageClickView pageView, int position) {
        /// 如果已经下载过资源则不再下载该页的资源
        ArrayList<ResourceFileEn> resources = getPageResources(position);
        if (resources.size() == 0) {
            initPageView(pageView, position);
        } else {
            showDownloadProgress();
            // currentPageId must be set before the download starts, because the LoadStateEvent
            // handler looks up the task by this id.
            currentPageId = pageEntities.get(position).id;
            DownloadManager.getInstance(currentPageId).startDownload(resources, this);
        }
    }

    /**
     * Replaces any open progress dialog and blocks pager scrolling until hideDownloadProgress.
     * Back during a download pauses it and closes the screen.
     */
    private void showDownloadProgress() {
        if (downProgressDialog != null) {
            downProgressDialog.dismiss();
        }
        downProgressDialog = DownProgressDialog.newInstance();
        viewPager.setPagingScroll(false);
        downProgressDialog.showDialog(this);
        downProgressDialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    DownloadManager.getInstance(currentPageId).pause();
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    private void hideDownloadProgress() {
        if (downProgressDialog != null) {
            downProgressDialog.dismiss();
            viewPager.setPagingScroll(true);
        }
    }

    /**
     * The tag check means a page is configured and registered once; "init" is the ready marker
     * read by toggleExam, onReadAllClick and setPrimaryItem.
     */
    private void initPageView(BookImageClickView pageView, int position) {
        if (pageView.getTag() == null) {
            pageView.setBookPage(pageEntities.get(position));
            pageView.setMediaPlayerController(mediaController);
            pageView.setTag("init");
            BookImageClickManager.getInstance().register(pageView);
        }
        if (!firstPageLoaded) {
            firstPageLoaded = true;
        }
    }

    /**
     * Collects records for missing files: the page image by id with type 1, and all missing
     * sentence audio in one lookup with type 2. click_data must be non-null here because its size
     * is read directly.
     */
    private ArrayList<ResourceFileEn> getPageResources(int position) {
        BookPageEntity bookpage = pageEntities.get(position);
        ArrayList<ResourceFileEn> resources = new ArrayList<ResourceFileEn>();
        if (!new File(AppConfig.getImagePath(bookpage.image)).exists()) {
            ResourceFileEn resource = ResourceFileDao.getInstance().findByIdAndType(bookpage.image, 1);
            if (resource != null) {
                resources.add(resource);
            }
        }
        ArrayList<Long> audioIds = new ArrayList<Long>();
        for (int i = 0; i < bookpage.click_data.size(); i++) {
            BookPageDataEntity pageData = bookpage.click_data.get(i);
            if (!new File(AppConfig.getAudioPath(pageData.audio_id)).exists()) {
                audioIds.add(pageData.audio_id);
            }
        }

        if (audioIds.size() != 0) {
            ArrayList<ResourceFileEn> audios = ResourceFileDao.getInstance().findByIdsAndType(audioIds, 2);
            if (audios != null) {
                resources.addAll(audios);
            }
        }
        return resources;
    }

    /**
     * 创建并上传考试结果
     */
    private SparseArray<LessonResultEntity> buildLessonResults() {
        SparseArray<LessonResultEntity> results = new SparseArray<LessonResultEntity>();
        for (BookPageDataEntity data : recordedDataSet) {
            int lessonId = data.lesson_id;
            LessonResultEntity r = results.get(lessonId);
            if (r == null) {
                r = new LessonResultEntity();
                r.lesson_id = lessonId;
                r.last_score_jsons = "";
                r.last_score_urls = "";
                r.audio_span_times = "";
                r.last_score = 0;
                results.put(lessonId, r);
            }
            r.last_score_jsons += data.last_result_json + "\uffe5";
            r.last_score_urls += data.last_audio_path + "\uffe5";
            r.audio_span_times += data.audio_span_time + "\uffe5";
            r.last_score += data.last_audio_score;
        }

        for (int i = 0; i < results.size(); i++) {
            LessonResultEntity r = results.get(results.keyAt(i));
            if (r == null || r.lesson_id == 0) {
                continue;
            }
            r.audio_span_times = r.audio_span_times.substring(0, r.audio_span_times.length() - 1);
            r.last_score_jsons = r.last_score_jsons.substring(0, r.last_score_jsons.length() - 1);
            r.last_score_urls = r.last_score_urls.substring(0, r.last_score_urls.length() - 1);
            r.last_score = r.last_score / r.audio_span_times.split("\uffe5").length;
            // 计算最终得星数
            r.star = ScoreUtil.getScoreLevel(r.last_score / 100.0f, ScoreUtil.ScoreType.Recite);

            // 上传本次结果
            execute(RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST, r, PracticeMode.Recite, (int) (ScoreUtil.getOralTestRatio() * 100.0F)), this);
        }

        return results;
    }

    private void showExamResult(SparseArray<LessonResultEntity> results) {
        // Averages lesson scores on a 0–1 scale: lessons at 70 and 90 give 160 / 200 = 0.8. With
        // no results the float division is 0 / 0.0f, which is NaN in Java.
        int score = 0;
        for (int i = 0; i < results.size(); i++) {
            score += results.get(results.keyAt(i)).last_score;
        }
        float avgScore = score / (results.size() * 100.0f);
        final int rating = ScoreUtil.getScoreLevel(avgScore, ScoreUtil.ScoreType.Recite);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (examDialog == null) {
                    initExamDialog();
                }
                examDialog.show();
                examStarsBar.setRating(rating);
                // Any rating of one star or more shows the pass text; zero shows the fail text.
                if (rating >= 1) {
                    examResultText.setText("合格");
                } else {
                    examResultText.setText("不合格");
                }
                commitButton.setVisibility(View.GONE); // 去掉最后的提交按钮
            }
        });
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // A null or unsuccessful response closes both loading dialogs, with the server message
        // shown when there is one.
        if (response == null || !response.isSuccess()) {
            if (response != null) {
                toast(response.getMessage());
            }
            hideLoadingDialog();
            dismissLoadingTip();
            return;
        }

        switch (request.getType()) {

            // A success of this request type closes any download progress and ends the screen.
            case ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST_111:
                hideDownloadProgress();
                finish();
                break;
        }
    }

    /**
     * 显示更新提示
     */
    private void showUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming shows the loading dialog and asks the loader to check for updates;
                // the outcome comes back as a ResultEvent.
                showLoadingDialog();
                BookDataLoader.getInstance(gradeId, volume, bookType, exerciseType, 12).checkUpdate();
            }
        });
        dialog.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onFailure(Request request, String error) {
        // Failures of result submission are only logged. Other failures close the dialogs, show
        // the error, and fall back to stored pages when a version-request failure leaves a local
        // version in place.
        if (request.getType() == ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST) {
            Logger.log("msg", error);
        } else {
            hideLoadingDialog();
            toast(error);
            dismissLoadingTip();
            if (request.getType() == ApiRegistry.BOOK_VERSION_REQUEST && BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, exerciseType, 12) != null) {
                // 已经有数据了
                pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, exerciseType, 12);
                refreshPages();
            } else {
                showRetryDialog();
            }
        }
    }

    /**
     * 请求数据失败时显示重试提示框
     */
    private void showRetryDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("请求数据失败，是否重试？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Retry reloads through the same loader key, so the result arrives again as
                // ResultEvent.
                BookDataLoader.getInstance(gradeId, volume, bookType, exerciseType, 12).refresh();
            }
        });
        dialog.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 显示可能只是资源在开发中的提示
     */
    private void showDevelopingDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("课程开发中，敬请期待");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only button closes the screen.
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Delivered on the main thread. A SUCCESS first checks whole-book packages, then the task for
     * currentPageId drives the page's progress dialog, failure prompt or initialisation.
     */
    public void onEventMainThread(LoadStateEvent event) {
        if (event.state == LoadStateEvent.LoadState.SUCCESS) {
            onResourceEvent(event);
        }
        DownloadTask task = DownloadTask.find(currentPageId);
        if (task != null && task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
            downProgressDialog.setProgress(task.getPercent());
        } else if (task != null && task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
            hideDownloadProgress();
            // failDialogShown keeps repeated failure events from stacking prompts; both buttons
            // clear it again.
            if (!failDialogShown) {
                failDialog = new ConfirmDialog(this);
                failDialog.setCancelable(false);
                failDialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
                failDialog.setPositiveButton("重试", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        failDialog.dismiss();
                        failDialogShown = false;
                        showDownloadProgress();
                        // The task id is taken again from the page on screen before retrying, so
                        // the retried task is the one this handler polls.
                        currentPageId = pageEntities.get(viewPager.getCurrentItem()).id;
                        DownloadManager.getInstance(currentPageId).retry();
                    }
                });
                failDialog.setNegativeButton("取消", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        failDialog.dismiss();
                        failDialogShown = false;
                        finish();
                    }

                });
                failDialog.show();
                failDialogShown = true;
            }
        } else if (task != null && task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            int percent = 100;
            downProgressDialog.setProgress(percent);
            hideDownloadProgress();
            // Success initialises the page on screen and removes the finished task, so later
            // events find no task for this id.
            initPageView(currentPageView, viewPager.getCurrentItem());
            // 移除已完成的任务
            DownloadTask.remove(currentPageId);
        }
    }

    /**
     * Looks up two whole-book tasks by ids built with IdCodec, one with 1 and one with the
     * profile's exercise type; a success of either is handled like a completed book download.
     */
    private void onResourceEvent(LoadStateEvent event) {
        long resourceId = IdCodec.composeNegativeId(gradeId, volume, 1);
        DownloadTask resourceTask = DownloadTask.find(resourceId);
        long bookId = IdCodec.composeNegativeId(gradeId, volume, OwnApplicationLike.getUserInfo().exercise_type);
        DownloadTask bookTask = DownloadTask.find(bookId);
        if (resourceTask != null && resourceTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            // 整本书的资源包已下载完成
            onEventMainThread(new DownloadCompleteEvent(gradeId, volume, bookType, exerciseType));
        } else if (bookTask != null && bookTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            onEventMainThread(new DownloadCompleteEvent(gradeId, volume, bookType, exerciseType));
        }
    }

    /**
     * Indexes past the end are clamped to the last page, e.g. 40 with 30 pages gives 29.
     */
    public void onEventMainThread(IndexEvent event) {
        int position = event.index;
        if (position >= pageEntities.size()) {
            position = pageEntities.size() - 1;
        }
        scrollToPage(position);
    }

    /**
     * Advances one page during whole-text playback. A next page without click data toggles
     * playback off through the button; otherwise the next view, held in pageViewMap because the
     * pager keeps neighbours alive, is scheduled to start. On the last page nothing happens.
     */
    public void onEventMainThread(ExitEvent event) {
        int page = viewPager.getCurrentItem();
        if (page + 1 < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(page + 1);
            if (pageEntities.get(page + 1).click_data == null || pageEntities.get(page + 1).click_data.isEmpty()) {
                toast("本页没有可朗读内容，停止全文朗读");
                readAllText.performClick();
            } else {
                pageViewMap.get(page + 1).scheduleInit();
            }
        }
    }

    /**
     * Only an event for this exact book updates the flags and closes the download dialog; the
     * toast is shown for any book.
     */
    public void onEventMainThread(DownloadCompleteEvent event) {
        if (gradeId == event.gradeId && volume == event.volumeId && bookType == event.bookType && exerciseType == event.exerciseType) {
            // 资源下载完毕，隐藏下载按钮
            updateDownloadIcon(false);
            downloadInfo.if_download = 1;
            downloadInfo.if_update = 1;
            if (downloadDialog != null) {
                downloadDialog.dismiss();
                downloadDialog.releaseDialog();
                downloadDialog = null;
            }
        }
        toast("资源已下载完成");
    }

    public void onEventMainThread(ResultEvent event) {

        // Events for other books are ignored; first to fourth must match grade, volume, book type
        // and exercise type.
        if (event.first != gradeId || event.second != volume || bookType != event.third || exerciseType != event.fourth) {
            return;
        }

        if (event.status.equals(ResultEvent.ResultStatus.LOADING)) {
            updateLoadingPercent(event.fifth);
        } else if (event.status.equals(ResultEvent.ResultStatus.FAILURE)) {
            dismissLoadingTip();
            hideLoadingDialog();
            // On failure or no data, pages already in the database are still shown; without them
            // the retry prompt or the not-yet-available prompt is shown.
            if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, exerciseType, 12) != null) {
                // 已经有数据了
                pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, exerciseType, 12);
                refreshPages();
            } else {
                showRetryDialog();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.NO_DATA)) {
            dismissLoadingTip();
            hideLoadingDialog();
            if (BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, exerciseType, 12) != null) {
                // 已经有数据了
                pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, exerciseType, 12);
                refreshPages();
            } else {
                showDevelopingDialog();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.UPDATE)) {
            dismissLoadingTip();
            hideLoadingDialog();
            showUpdateDialog();
        } else if (event.status.equals(ResultEvent.ResultStatus.SUCCESS)) {
            // Download info is reloaded because loading may have created the book's row, then the
            // icon is set for the current strategy.
            loadDownloadInfo();
            if (BookImageClickManager.getInstance().getStrategy() instanceof DefaultBookClickStrategy
                    || BookImageClickManager.getInstance().getStrategy() instanceof ReviewClickState) {
                updateDownloadIcon(true);
            } else {
                updateDownloadIcon(false);
            }
            hideLoadingDialog();
            dismissLoadingTip();
            pageEntities = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, volume, bookType, exerciseType, 12);
            // A null page list ends the screen; an empty one goes on to refreshPages with nothing
            // to show.
            if (pageEntities != null) {
                refreshPages();
            } else {
                toast("没有资源信息！课程暂未开放哦！");
                finish();
            }
        }
    }

    private void refreshPages() {
        // Notifying first makes the adapter count match the new list before any scroll.
        pagerAdapter.notifyDataSetChanged();
        if (pageEntities != null) {
            resolveStartPageId();
            // 跳转到上次阅读结束时打开的页面
            for (int i = 0; i < pageEntities.size(); i++) {
                if (pageEntities.get(i).id == lastPageId) {
                    // The target index is natural_code - 1, so natural codes are taken as 1-based
                    // pager order: code 7 opens position 6. The loop does not stop at a match, so
                    // the last matching page wins.
                    scrollToPage(pageEntities.get(i).natural_code - 1);
                }
            }
        }
    }

    /**
     * Jumps without animation; setPrimaryItem then loads or initialises the target page.
     */
    public void scrollToPage(int index) {
        viewPager.setCurrentItem(index, false);
    }

    /**
     * 读取上次阅读结束时打开的页面id
     */
    public int readSavedPageId() {
        // The key joins user id, grade, volume, book type and exercise type; for example user
        // 1001, grade 3, volume 1, book type 0, type 2 gives KEY_READ_PAGE_1001_3_1_0_2. A missing
        // key reads as 0, meaning no saved page.
        return AppPrefKeys.getInt(OwnApplicationLike.getOauthApplicationContext(), "KEY_READ_PAGE_" + OwnApplicationLike.getUserId() + "_" + gradeId + "_"
                + volume + "_" + bookType + "_" + exerciseType, 0);
    }

    public void saveLastPageId(int pageId) {
        AppPrefKeys.putInt(OwnApplicationLike.getOauthApplicationContext(), "KEY_READ_PAGE_" + OwnApplicationLike.getUserId() + "_" + gradeId + "_"
                + volume + "_" + bookType + "_" + exerciseType, pageId);
    }

    /**
     * Only a visible view is animated: it slides 60 dp right over 300 ms and then becomes
     * INVISIBLE, keeping its offset.
     */
    private void hideWithSlide(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        slideOutAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{0.0f,
                DisplayUtils.dip2px(this, 60.0F)});
        slideOutAnimator.setDuration(300L);
        slideOutAnimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                view.setVisibility(View.INVISIBLE);
                slideOutAnimator = null;
            }

            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
            }
        });
        slideOutAnimator.start();
    }

    private void showWithSlide(final View view) {
        // Ending a pending slide-out runs its end callback now, so its INVISIBLE cannot land after
        // this slide-in. The check below then sees the view hidden and animates it back.
        if (slideOutAnimator != null) {
            slideOutAnimator.end();
        }
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        // Slides from 60 dp back to 0 over 300 ms, and makes the view visible as soon as the
        // animation starts.
        slideInAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{DisplayUtils.dip2px(this, 60.0F),
                0.0f});
        slideInAnimator.setDuration(300L);
        slideInAnimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                view.setVisibility(View.VISIBLE);
                slideInAnimator = null;
            }

            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                view.setVisibility(View.VISIBLE);
            }
        });
        slideInAnimator.start();
    }

    @Override
    protected void onResume() {
        // In exam mode the guide text is written again with the current sentence number before the
        // screen returns.
        if (BookImageClickManager.getInstance().getStrategy() instanceof ExamClickState) {
            guideText.setText("点击开始第" + recordIndex + "句录音");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Without pages there is no current page id to save and no playback to stop.
        if (pageEntities == null || pageEntities.size() == 0) {
            super.onPause();
            return;
        }

        // 保存当前的阅读记录
        saveLastPageId(pageEntities.get(viewPager.getCurrentItem()).id);
        // In exam mode only the recorder is reset; otherwise playback stops and the current page
        // view is reset.
        if (BookImageClickManager.getInstance().getStrategy() instanceof ExamClickState) {
            recorderView.reset();
        } else {
            mediaController.stop();
            currentPageView.reset();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Click manager and shared player are torn down before the EventBus unregister, which
        // comes last before the base class's teardown.
        BookImageClickManager.getInstance().destroy();
        mediaController.stop();
        mediaController.release();
        AppStateHelper.getInstance().setDelayFlag(false);
        if (currentPageView != null) {
            currentPageView.reset();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void tryFinishExam() {
        // 考试结果校验
        if (!dataReady || finishedDataSet.size() != recordedDataSet.size()) {
            return;
        }
        // 清除录音
        FileUtils.deleteFiles(AppConfig.getAudioRecordDir());

        // 结果展示
        hideLoadingDialog();
        // Recordings are deleted and the dialog is hidden before results are built, submitted and
        // shown.
        showExamResult(buildLessonResults());
    }
}
