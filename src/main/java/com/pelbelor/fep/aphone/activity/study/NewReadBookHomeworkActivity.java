/*
 * Runs a textbook read-aloud homework session: the student records each clickable sentence of a
 * lesson's pages, a speech evaluator scores each recording, and the session and then the homework
 * are reported to the server. onCreate builds the recorder and sends the lesson report request.
 * The first successful report makes BookDataLoader load the book, and its ResultEvent fills
 * bookPages, which are filtered to the lesson and shown through BookPagerAdapter. Starting a
 * reading installs recordState in the shared BookImageClickManager, disables paging and clears
 * recordedPages and scoredPages. When the last page is finished and every recording is scored,
 * finishReadingSession averages the scores and posts READ_TEXT_REQUEST, whose success re-requests
 * the report and returns to normal mode. currentPageView, set by the adapter, is the page the
 * recorder callbacks read and update.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.pelbelor.fep.aphone.dao.BookPageDao;
import com.pelbelor.fep.aphone.dao.BookVersionDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.ResultEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.LessonHeaderBar;
import com.pelbelor.fep.aphone.ui.RecorderVisualizer;
import com.pelbelor.fep.aphone.ui.book.BookImageClickManager;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.ClickState;
import com.pelbelor.fep.aphone.ui.book.CommonClickState;
import com.pelbelor.fep.aphone.ui.book.DefaultBookClickStrategy;
import com.pelbelor.fep.aphone.ui.book.HiddenClickState;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 新的熟读课文作业
 */
public class NewReadBookHomeworkActivity extends BaseActivity implements RequestCallback {
    /**
     * Stores the lesson under EXTRA_CATALOG; loadCatalogData reads it back with
     * getSerializableExtra and dereferences it at once, so callers must pass a non-null entity.
     */
    public static void openActivity(Context context, ReadTextEntity lessonEn) {
        Intent intent = new Intent(context, NewReadBookHomeworkActivity.class);
        intent.putExtra(EXTRA_CATALOG, lessonEn);
        context.startActivity(intent);
    }

    private static final String EXTRA_CATALOG = "catalog";

    /**
     * Replaced by DefaultBookClickStrategy in initStates. Its identity against the manager's
     * current strategy tells onClick and the header listener whether the screen is in normal mode.
     */
    private ClickState normalState = HiddenClickState.getInstance();// 默认状态

    @ViewInject(R.id.vp_container)
    private HackyViewPager viewPager;

    @ViewInject(R.id.tv_guide)
    private TextView guideText;// 说明

    @ViewInject(R.id.tv_right_retry)
    private TextView retryText;// 操作按钮

    @ViewInject(R.id.tv_quit)
    private TextView quitText;// 操作按钮

    @ViewInject(R.id.header_bar)
    private LessonHeaderBar headerBar;
    @ViewInject(R.id.ll_header)
    private LinearLayout headerLayout;

    @ViewInject(R.id.tv_submit)
    private TextView submitText;// 提交
    @ViewInject(R.id.iv_back)
    private ImageView backImage;// 返回

    /**
     * 录音操作
     */
    @ViewInject(R.id.rv_micphone)
    private RecorderVisualizer recorderVisualizer;

    /**
     * Created in initComponentValue during onCreate; onStop and the recorder callbacks use it
     * without a null check.
     */
    private VoiceRecordController recorderController;

    @ViewInject(R.id.tv_change_speed)
    private TextView changeSpeedText;// 变速

    /**
     * Assigned only in BookPagerAdapter.setPrimaryItem. The recorder callbacks take the selected
     * sentence from it, so it must be set before recording.
     */
    private BookImageClickView currentPageView;// 当前书页

    private int homeworkId;

    private ClickState activeState;// 活动状态

    private MediaPlayerController mediaController;

    /**
     * Created in initRecordState. Identity checks against BookImageClickManager's strategy use it
     * to detect recording mode, and the recorder callbacks disable or re-enable it.
     */
    private CommonClickState recordState;// 录音模式

    private BookPagerAdapter pagerAdapter;

    private SeekBarDialog speedDialog;

    private int gradeId;
    private int term;
    /**
     * Starts from the logged-in user's book type, then loadCatalogData overwrites it with the
     * lesson's value before any book loading.
     */
    private int bookType = OwnApplicationLike.getUserInfo().book_type;
    /**
     * Stays 0 in this class. Together with gradeId, term and bookType it forms the key passed to
     * BookVersionDao, BookPageDao and BookDataLoader, and the key a ResultEvent must match.
     */
    private int versionId = 0;

    /**
     * 当前书本所有页
     */
    private ArrayList<BookPageEntity> bookPages;

    /**
     * Takes the value returned by selectNextRecitation; -1 means the current page has no further
     * sentence. Reset to 1 whenever a reading session starts or restarts.
     */
    private int pageStatus = 1;// 当前页的录音引导状态

    private ConfirmDialog loadingDialog;
    private DownProgressDialog downloadDialog;

    /**
     * recordedPages receives a sentence when its recording starts; scoredPages receives it when a
     * score arrives or the student chooses to continue after a failure. A session can end only
     * when both sets have the same size. Insertion order is kept, so submitted sentences follow
     * recording order, and adding an element a set already holds does not grow it.
     */
    private LinkedHashSet<BookPageDataEntity> recordedPages = new LinkedHashSet<BookPageDataEntity>();
    private LinkedHashSet<BookPageDataEntity> scoredPages = new LinkedHashSet<BookPageDataEntity>();

    /**
     * Maps adapter position to its inflated page view. Entries are added in createPageView and
     * removed in destroyItem, so only pages the pager currently holds are present; scheduleInit is
     * called through this map.
     */
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<Integer, BookImageClickView>();

    private int totalScore;

    /**
     * Set to false each time the preparing dialog is shown; its button handler opens the plain
     * loading dialog only while the flag is false.
     */
    private boolean dialogDismissed = false;

    /**
     * Id of the page whose missing files are downloading. It keys DownloadManager when the
     * download starts and DownloadTask when progress events arrive.
     */
    private int currentPageId;

    /**
     * Records of earlier readings from the lesson report. Its size is the number of readings
     * already done; it picks the next reading slot, hides the start button when full and blocks
     * submission while empty.
     */
    private List<ReadTextEntity> readTexts = new ArrayList<ReadTextEntity>();
    /**
     * Header button index of the reading in progress; sent as current_read_count when the session
     * is reported.
     */
    private int currentReadCount;// 当前熟读次数

    /**
     * Started in startReading, stopped in onPause, resumed in onResume, and stopped for good in
     * buildReadTextEntity before the elapsed seconds are read.
     */
    private HomeworkTimerController readTimer = new HomeworkTimerController();// 计时器

    public ReadTextEntity catalogEntity;

    /**
     * The first report response starts loading the book; later ones, which follow a reported
     * session, only refresh the header and leave recording mode.
     */
    private boolean firstLoad = true;

    private ReadTextEntity submitEntity;

    /**
     * Set once the final sentence of the final clickable page has been recorded;
     * finishScoringIfDone ends the session only after this.
     */
    private boolean waitingForScore;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private int unusedCounter;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and full-screen flags are applied before setContentView so the layout is
        // inflated for the landscape, full-screen window.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // 全屏模式
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_new_lesson_homework);

        // Subscribes to ResultEvent and LoadStateEvent through the onEventMainThread methods;
        // onDestroy unregisters it.
        de.greenrobot.event.EventBus.getDefault().register(this);

        // Fills the @ViewInject fields; initComponentEvent and initComponentValue dereference
        // those views, so this call must come first.
        ViewUtils.inject(this);

        initComponentEvent();

        initComponentValue();

    }

    @Override
    public void onStop() {
        super.onStop();
        recorderController.reset();
    }

    /**
     * 初始化事件监听器
     */
    @Override
    public void initComponentEvent() {
        // 初始隐藏的控件
        guideText.setVisibility(View.GONE);
        // The guide text and recorder stay hidden until prepareReading or enterRecordState shows
        // them.
        recorderVisualizer.setVisibility(View.GONE);

        // 单击事件监听
        changeSpeedText.setOnClickListener(this);
        // The activity is the listener for all five controls; onClick dispatches on the view id.
        backImage.setOnClickListener(this);
        submitText.setOnClickListener(this);
        retryText.setOnClickListener(this);
        quitText.setOnClickListener(this);

    }

    /**
     * 初始化变量
     */
    @Override
    public void initComponentValue() {


        // 录音控制器
        recorderController = new VoiceRecordController(NewReadBookHomeworkActivity.this, recorderVisualizer);
        recorderController.setPassed(true);
        recorderController.setNormalBackground(R.drawable.recorder_green_normal);
        recorderController.setPressedBackground(R.drawable.recorder_green_press);
        recorderController.setListener(new VoiceRecordController.RecordCallback() {

            @Override
            public void onPressDown() {
                // Pausing stops any page audio that is playing before the recording begins.
                if (mediaController != null) {
                    mediaController.pause();
                }

                /**
                 * 当前录音没有对应数据
                 */
                if (currentPageView.getCurrentBoookEntity() == null) {
                    recordState.setDisabled(false);

                    toast(getResources().getString(R.string.record_fail_check_retry));
                    recorderController.abort();
                }
            }

            @Override
            public void onLongPressTip() {
                // The long press is where recording really starts; startRecording adds the
                // sentence to recordedPages.
                startRecording();
            }

            @Override
            public void onRecordStart() {

            }

            // Cancelling re-enables the book and keeps the recorded duration, but does not add the
            // sentence to scoredPages.
            @Override
            public void onCancelled(int audio_span_time) {

                // 设置可继续点击播放
                recordState.setDisabled(false);

                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                }

            }

            @Override
            public void onEvaluated(com.e.oraleval.core.SpeechEvaluator result, com.e.oraleval.core.EvalException error,
                    com.e.oraleval.core.SpeechEvaluator.EvalMode evalMode, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object tag, int audio_span_time) {
                // 设置可继续点击播放
                recordState.setDisabled(false);

                if (error != null) {
                    // These two error codes get the record-permission dialog; every other error
                    // gets the retry dialog.
                    if (error.errorCode == -1001 || error.errorCode == -1002) {
                        AppDialogs.showRecordPermissionDialog(NewReadBookHomeworkActivity.this);
                    } else {
                        handleRecordFailure(tag);
                    }

                } else {
                    // 保存录音时长
                    if (currentPageView.getCurrentBoookEntity() != null) {
                        currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                    }
                    // 出现了录音失败的错误
                    handleRecordFailure(tag);
                }

            }

            @Override
            public void onResult(String last_result_json, String audio_path, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object tag, int audio_span_time) {
                // 设置可继续点击播放
                recordState.setDisabled(false);

                // 保存录音时长
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                }
                // The result is stored and counted before updateScoringState moves the selection
                // on, so the completion check sees the new count.
                saveRecordResult(last_result_json, audio_path, tag);

                // 引导录音
                updateScoringState();

            }

            @Override
            public void onDialogDismissed() {
                // Closing the score dialog is where a finished session gets submitted, once every
                // recording has been scored.
                finishScoringIfDone();
            }
        });

        AppStateHelper.getInstance().setDelayFlag(true);

        loadCatalogData();

        initPagerAdapter();

        initStates();

        initRecordState();

    }

    /**
     * Parses the evaluator JSON into PCResult; if parsing throws, the blank PCResult stays and the
     * score remains 0. The score is the mean of the per-line scores times 100; lines scoring 0.8
     * and 0.6 give (80 + 60) / 2 = 70. The duration comes from the first line's begin and end
     * seconds, so begin 0.5 and end 2.25 give 1750 ms.
     */
    private void saveRecordResult(String last_result_json, String audio_path, Object tag) {
        PCResult result = new PCResult();
        try {
            result = Response.getGson().fromJson(last_result_json, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tag is the BookPageDataEntity that startRecording passed to startRecord, so this
        // cast matches it.
        BookPageDataEntity entity = (BookPageDataEntity) tag;
        entity.last_result_json = last_result_json;
        entity.last_audio_path = audio_path;
        entity.last_audio_score = 0;

        if (result != null && result.lines != null && !result.lines.isEmpty()) {
            entity.audio_span_time = (int) (result.lines.get(0).end * 1000.0 - result.lines.get(0).begin * 1000.0);

            for (int i = 0; i < result.lines.size(); i++) {
                entity.last_audio_score += result.lines.get(i).score * 100.0;
            }
            entity.last_audio_score /= result.lines.size();
        }


        // Counting the sentence as scored is what lets finishScoringIfDone reach its size match.
        scoredPages.add(entity);

        // The recorder is given the stored score divided by 100.
        recorderController.showScore(entity.last_audio_score / 100);

    }

    /**
     * 处理打分错误
     */
    private void handleRecordFailure(Object tag) {
        showRecordFailDialog(tag);
    }

    /**
     * 出现了录音失败的错误
     */
    private void showRecordFailDialog(final Object tag) {
        // "Retry" only closes the dialog, leaving the sentence recorded but unscored and still
        // selected, so it can be recorded again. "Continue" blanks its result, gives it score 0,
        // counts it as scored, advances the selection and checks whether the session is complete.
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
                BookPageDataEntity entity = (BookPageDataEntity) tag;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;

                scoredPages.add(entity);

                updateScoringState();
                finishScoringIfDone();

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Finds the current page's index in bookPages by identity or id; if several pages match, the
     * last one wins. It then asks the page to select its next sentence. When the page is done and
     * moveToNextClickablePage finds no later page, the session enters the waiting state, hides the
     * recorder, and shows a "scoring" dialog if any recording is still unscored;
     * finishScoringIfDone hides it later.
     */
    private void updateScoringState() {
        int index = 0;
        for (int i = 0; i < bookPages.size(); i++) {
            if (bookPages.get(i) == currentPageView.getmBookPageEntity() || bookPages.get(i).id == currentPageView.getmBookPageEntity().id) {
                index = i;
            }
        }

        pageStatus = currentPageView.selectNextRecitation();

        // 当前页已读完且后面没有可读的页
        if (pageStatus == -1 && !moveToNextClickablePage(index)) {
            waitingForScore = true;

            recorderVisualizer.setVisibility(View.GONE);
            guideText.setVisibility(View.GONE);

            if (recordedPages.size() > scoredPages.size()) {
                showLoadingDialog("正在打分");
            }
        }
    }

    /**
     * Runs only after the last sentence has been reached and every recorded sentence has been
     * scored. It then deletes the files in the recording directory and reports the session.
     */
    private void finishScoringIfDone() {
        if (waitingForScore && scoredPages.size() == recordedPages.size()) {
            hideLoadingDialog();

            FileUtils.deleteFiles(AppConfig.getRecordDir());

            // all scored
            finishReadingSession();
        }
    }

    /**
     * 初始化信息
     */
    private void loadCatalogData() {
        // The lesson passed by openActivity supplies the homework id and the book key used by
        // every later load.
        catalogEntity = (ReadTextEntity) getIntent().getSerializableExtra(EXTRA_CATALOG);

        homeworkId = catalogEntity.homework_id;

        gradeId = catalogEntity.grade_id;
        term = catalogEntity.term;
        bookType = catalogEntity.book_type;


        // Asks for this lesson's reading records (homework id, lesson id, 0, item type); onSuccess
        // handles the reply and, on the first load, starts loading the book.
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST, Integer.valueOf(homeworkId), Integer.valueOf(catalogEntity.lesson_id), Integer.valueOf(0), Integer.valueOf(catalogEntity.homework_item_type)), this);
    }

    /**
     * 初始化数据
     */
    private void setupHeader() {
        // Hands the header the reading records and lesson, then builds one button per reading
        // slot. A button click starts that reading only in normal mode; in recording mode it
        // toasts and ignores the click.
        headerBar.setData(readTexts, catalogEntity);
        headerBar.buildButtons();
        headerLayout.setVisibility(View.VISIBLE);

        // 开始熟读单击事件
        headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {

            @Override
            public void onStartButtonClick(int num) {
                // 普通状态
                if (BookImageClickManager.getInstance().getStrategy() == normalState) {
                    startReading(num);
                }
                //录音状态
                else if (BookImageClickManager.getInstance().getStrategy() == recordState) {
                    toast("请先完成当前熟读");
                }
            }
        });

        headerBar.post(new Runnable() {
            @Override
            public void run() {
                if (readTexts.isEmpty()) {
                    // Posted so the header has been laid out and getFirstButtonLocation returns
                    // real screen coordinates; the start guide appears only before the first
                    // reading and sits 46 dp left of the first button.
                    int left = headerBar.getFirstButtonLocation()[0] - DisplayUtils.dip2px(NewReadBookHomeworkActivity.this, 46.0F);
                    GuideHelper.showReadStartGuide(NewReadBookHomeworkActivity.this, (ViewGroup) getWindow().getDecorView(), left);
                }
            }
        });
    }

    /**
     * 开始熟读
     */
    private void startReading(int num) {
        // Slots at or beyond read_count are ignored. A slot past the next unread one is pulled
        // back to it: with read_count 3 and one reading done, num 2 becomes 1, while num 0 stays
        // 0.
        if (num >= catalogEntity.read_count) {
            return;
        }

        if (num > readTexts.size() && readTexts.size() < catalogEntity.read_count) {
            currentReadCount = readTexts.size();
        } else {
            currentReadCount = num;
        }

        // 隐藏单击按钮
        headerBar.hideButtonAt(currentReadCount);

        prepareReading();

        // 开始计时
        readTimer.start();
    }

    /**
     * 初始化各种状态
     */
    private void initStates() {
        // Installs the default strategy as normal mode, ties the speed dialog to the shared media
        // player and sets normal mode on the shared click manager.
        normalState = DefaultBookClickStrategy.getInstance();
        mediaController = MediaPlayerController.getInstance();
        speedDialog = SeekBarDialog.newInstance();
        speedDialog.setPlayer(mediaController);

        changeSpeedText.setVisibility(View.VISIBLE);

        activeState = normalState;
        BookImageClickManager.getInstance().setStrategy(activeState);
    }

    /**
     * 初始化适配器
     */
    private void initPagerAdapter() {
        pagerAdapter = new BookPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * 加载页码数据
     */
    private void loadBookResources() {
        /**
         * 检查是否是第一次加载；
         *
         * 第一次加载比较慢，弹出提示框提示
         */

        if (BookVersionDao.getInstance().findVersion(gradeId, term, bookType, versionId, 12) == null) {
            // No stored version for this book means a first download, which gets the dialog with a
            // percentage; otherwise the plain loading dialog is shown. The same five-part key,
            // including the constant 12, is used for every DAO and loader call in this class.
            showPreparingDialog();
        } else {
            showLoadingDialog();
        }

        // 初始化加载数据的逻辑处理
        BookDataLoader dataLoader = BookDataLoader.getInstance(gradeId, term, bookType, versionId, 12);
        // The outcome arrives as a ResultEvent handled on the main thread.
        dataLoader.load();
    }

    /**
     * Builds the dialog only when none exists; dismissPreparingDialog nulls it, so the next show
     * builds a fresh one starting at 0%.
     */
    private void showPreparingDialog() {
        if (loadingDialog == null) {
            createPreparingDialog();
        }
        dialogDismissed = false;
        loadingDialog.show();
    }

    private void createPreparingDialog() {
        loadingDialog = new ConfirmDialog(this);
        loadingDialog.setPositiveButton("知道了", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing nulls loadingDialog, which stops updatePreparingProgress; the plain
                // loading dialog then takes its place while loading continues.
                dismissPreparingDialog();

                if (!dialogDismissed) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showLoadingDialog();
                        }
                    });
                }
            }
        });
        Spanned msg = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>" + "已经加载了<font color='#FF6C00'>" + 0 + "%</font>的数据");
        loadingDialog.setMessage(msg);
    }

    private void dismissPreparingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Called with each LOADING ResultEvent's percentage; does nothing once the dialog has been
     * dismissed.
     */
    private void updatePreparingProgress(int progress) {
        if (loadingDialog != null) {
            Spanned msg = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>" + "已经加载了<font color='#FF6C00'>" + progress + "%</font>的数据");
            loadingDialog.setMessage(msg);
        }
    }

    /**
     * 单击事件管理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;

            case R.id.tv_submit:
                // Submission needs at least one finished reading on record.
                if (readTexts.size() == 0) {
                    toast("请至少熟读一遍");
                    return;
                }

                submitHomework();
                break;

            // 改变播放速度
            case R.id.tv_change_speed:
                if (speedDialog != null) {
                    speedDialog.showDialog(this);
                }
                break;

            // 重试
            case R.id.tv_right_retry:
                // In normal mode this button reads "开始熟读" and starts the next unread slot; in
                // recording mode it reads "重读" and restarts the current session from the first
                // page.
                if ((BookImageClickManager.getInstance().getStrategy() == normalState)) {
                    startReading(readTexts.size());
                } else if (BookImageClickManager.getInstance().getStrategy() == recordState) {
                    enterRecordState();
                }
                break;
            // 退出熟读模式
            case R.id.tv_quit:
                // Leaving mid-session restores the header button and normal mode without reporting
                // anything; the next start clears the unsent recordings.
                headerBar.resetButtonAt(currentReadCount);
                showNormalState();
                break;
            default:
                break;
        }
    }

    /**
     * 提交熟读课文作业
     */
    private void showSubmitConfirm(final Request request) {
        // Confirming sends LESSON_SCORE_REPORT_REQUEST; onSuccess shows the success dialog, or on
        // response code 2 posts a SyncEvent and closes.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("作业只能提交一次，提交之后无法进行更改，确认提交？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确认提交", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoadingDialog();
                execute(request, NewReadBookHomeworkActivity.this);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("再想想", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void submitHomework() {
        // The final submission carries the homework id, lesson id and item type.
        Request request = RequestFactory.create(ApiRegistry.LESSON_SCORE_REPORT_REQUEST, Integer.valueOf(catalogEntity.homework_id), Integer.valueOf(catalogEntity.lesson_id), Integer.valueOf(catalogEntity.homework_item_type));
        showSubmitConfirm(request);
    }

    /**
     * The sentence is counted as recorded before recording starts, and the book is disabled until
     * a recorder callback re-enables it. The sentence's English text is the reference the
     * recording is scored against.
     */
    private void startRecording() {
        BookPageDataEntity entity = currentPageView.getCurrentBoookEntity();

        recordedPages.add(entity);

        recordState.setDisabled(true);
        recorderController.startRecord(entity, entity.english_text, "", ScoreUtil.getOralTestRatio());
    }

    /**
     * Returns to the first page, shows the recorder guide, deletes earlier recordings, switches
     * the click manager to recording mode and turns paging off, so pages advance only through
     * moveToNextClickablePage. The counters are cleared last, so a new session starts with empty
     * sets.
     */
    private void prepareReading() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
            pageViews.get(0).scheduleInit();
        }

        GuideHelper.showRecorderRecitBookGuide(NewReadBookHomeworkActivity.this, (ViewGroup) getWindow().getDecorView(), "NEW_HOMEWORK_READ_GUIDE");

        FileUtils.deleteFiles(AppConfig.getRecordDir());

        BookImageClickManager.getInstance().setStrategy(recordState);

        viewPager.pagingEnabled = false;

        guideText.setVisibility(View.VISIBLE);
        recorderVisualizer.setVisibility(View.VISIBLE);
        changeSpeedText.setVisibility(View.GONE);

        updateActionButtons(true);

        scoredPages.clear();
        recordedPages.clear();
        waitingForScore = false;
        pageStatus = 1;
    }

    /**
     * @param recording 是否是录音状态
     */
    private void updateActionButtons(boolean recording) {
        if (recording) {
            retryText.setVisibility(View.VISIBLE);
            retryText.setText("重读");
            quitText.setVisibility(View.VISIBLE);
            quitText.setText("退出熟读");
        } else {
            // Once readTexts holds read_count entries, the start button is hidden.
            retryText.setVisibility(readTexts.size() == catalogEntity.read_count ? View.GONE : View.VISIBLE);
            retryText.setText("开始熟读");
            quitText.setVisibility(View.GONE);
        }
    }

    private void initRecordState() {
        recordState = new CommonClickState();
    }

    /**
     * Restores normal mode: default strategy, paging on, recorder hidden, speed control shown and
     * the first page selected.
     */
    private void showNormalState() {
        BookImageClickManager.getInstance().setStrategy(normalState);

        viewPager.pagingEnabled = true;

        guideText.setVisibility(View.GONE);
        recorderVisualizer.setVisibility(View.GONE);
        changeSpeedText.setVisibility(View.VISIBLE);

        viewPager.setCurrentItem(0);

        updateActionButtons(false);
    }

    /**
     * Restarts the session in place; unlike prepareReading it keeps the timer running and does not
     * delete files or show the guide. The selection is cleared so recording starts again from the
     * page's first sentence.
     */
    private void enterRecordState() {
        BookImageClickManager.getInstance().setStrategy(recordState);

        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
            pageViews.get(0).scheduleInit();
        }

        guideText.setVisibility(View.VISIBLE);
        recorderVisualizer.setVisibility(View.VISIBLE);
        updateActionButtons(true);

        recordedPages.clear();
        scoredPages.clear();
        waitingForScore = false;
        pageStatus = 1;

        currentPageView.clearSelection();
    }

    @Override
    protected void onResume() {
        // 继续计时
        readTimer.resume();

        super.onResume();

        if (catalogEntity != null) {
        }
    }

    @Override
    public void onPause() {
        // When the installed strategy is a CommonClickState, as recordState is, playback is
        // paused; otherwise the current page view is reset.
        if (BookImageClickManager.getInstance().getStrategy() instanceof CommonClickState) {
            if (mediaController != null) {
                mediaController.pause();
            }
        } else {
            if (currentPageView != null) {
                currentPageView.reset();
            }
        }
        // 停止计时
        readTimer.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the delay flag set in initComponentValue and tears down the shared click manager,
        // player and recorder.
        AppStateHelper.getInstance().setDelayFlag(false);

        BookImageClickManager.getInstance().destroy();

        if (mediaController != null) {
            mediaController.release();
        }

        if (recorderController != null) {
            recorderController.release();
        }

        // Pending messages are removed before the handler is dropped, so none runs after the
        // activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // 计时器移除回调
        readTimer.release();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 收集不存在的资源
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int pagePosition) {
        // Returns what this page still needs: the image record (type 1) if its file is missing,
        // plus the audio records (type 2) for every click item whose audio file is missing, looked
        // up in one batch. An empty list means the page can be bound now.
        ArrayList<ResourceFileEn> arrayList = new ArrayList<ResourceFileEn>();
        BookPageEntity pageEntity = bookPages.get(pagePosition);
        File file = new File(AppConfig.getImagePath(pageEntity.image));
        if (!file.exists()) {
            ResourceFileEn resource = ResourceFileDao.getInstance().findByIdAndType(pageEntity.image, 1);
            arrayList.add(resource);
        }

        ArrayList<Long> audioIds = new ArrayList<Long>();

        for (int i = 0; i < pageEntity.click_data.size(); i++) {
            BookPageDataEntity clickData = pageEntity.click_data.get(i);
            file = new File(AppConfig.getAudioPath(clickData.audio_id));
            if (!file.exists()) {
                audioIds.add(Long.valueOf(clickData.audio_id));
            }
        }

        if (audioIds.size() != 0) {
            ArrayList<ResourceFileEn> audioResources = ResourceFileDao.getInstance().findByIdsAndType(audioIds, 2);
            if (audioResources != null)
                arrayList.addAll(audioResources);
        }

        return arrayList;
    }

    /**
     * 绑定本地数据；若缺失，则先下载
     */
    public void bindOrDownloadPage(BookImageClickView bookImageClickView, int pagePosition) {
        // With every file present the page is bound at once; otherwise the download is keyed by
        // this page's id, and the LoadStateEvent handler binds whatever page is current when the
        // download succeeds.
        ArrayList<ResourceFileEn> resourcesToDownload = collectMissingResources(pagePosition);
        if (resourcesToDownload.size() == 0) {
            bindPageView(bookImageClickView, pagePosition);
        } else {
            showDownloadDialog();

            BookPageEntity pageEntity = bookPages.get(pagePosition);
            currentPageId = pageEntity.id;
            DownloadManager.getInstance(currentPageId).startDownload(resourcesToDownload, this);
        }
    }

    /**
     * 绑定本地数据
     */
    private void bindPageView(BookImageClickView bookImageClickView, int pagePosition) {
        // Renders the page, registers it with the click manager and gives it the shared player.
        // The "init" tag marks it as bound, so setPrimaryItem will not load it again.
        BookPageEntity pageEntity = bookPages.get(pagePosition);
        bookImageClickView.setBookPage(pageEntity);// 渲染页码

        BookImageClickManager.getInstance().register(bookImageClickView);

        // 设置媒体播放器
        if (mediaController != null) {
            bookImageClickView.setMediaPlayerController(mediaController);
        }

        bookImageClickView.setTag("init");

        if (catalogEntity != null) {
            bookImageClickView.setExamLession(catalogEntity.lesson_id);
        }

    }

    /**
     * Reuses a single progress dialog, closing a previous showing before reopening it, and turns
     * pager scrolling off while files download.
     */
    private void showDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new DownProgressDialog();
        } else {
            downloadDialog.dismiss();
        }
        downloadDialog.showDialog(this);
        viewPager.setPagingScroll(false);
    }

    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    // 页码加载完成
    private void onPagesLoaded() {
        // Keeps only the pages for this lesson and closes the activity when none remain; the
        // header, action buttons and pager are then filled from the filtered list.
        hideLoadingDialog();

        // 需要过滤相应的课本内容
        bookPages = filterPagesByLesson(bookPages);

        if (bookPages.size() == 0) {
            toast("没有找到课文哦！");
            finish();
        }

        // The page-turn guide is shown only when the lesson spans more than one page.
        if (bookPages.size() > 1) {
            RelativeLayout.LayoutParams leftBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            leftBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            GuideHelper.showImageTipsGuide(NewReadBookHomeworkActivity.this, (ViewGroup) getWindow().getDecorView(), leftBtnParams);
        }

        setupHeader();

        updateActionButtons(false);

        // Makes the pager create its pages now that bookPages is set; getCount returns 0 while it
        // is null.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 需要过滤相应的课本内容
     */
    private ArrayList<BookPageEntity> filterPagesByLesson(ArrayList<BookPageEntity> list) {
        // Keeps a page when at least one click item belongs to this lesson. Pages whose items are
        // for lessons {3, 4} and {5} leave only the first when the lesson is 4; pages with no
        // click items are dropped.
        ArrayList<BookPageEntity> filteredPages = new ArrayList<BookPageEntity>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).click_data == null || list.get(i).click_data.isEmpty())
                continue;
            boolean found = false;
            for (BookPageDataEntity clickData : list.get(i).click_data) {
                if (clickData.lesson_id == catalogEntity.lesson_id) {
                    found = true;
                    break;
                }
            }
            if (found) {
                filteredPages.add(list.get(i));
            }
        }
        return filteredPages;
    }

    /**
     * "Retry" refreshes the same book through the loader, which reports back through ResultEvent;
     * "Cancel" closes the activity.
     */
    private void showNetworkErrorDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BookDataLoader dataLoader = BookDataLoader.getInstance(gradeId, term, bookType, versionId, 12);
                dataLoader.refresh();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Confirming shows the loading dialog and refreshes the book; cancelling only closes the
     * dialog, and nothing in this branch loads pages.
     */
    private void showResourceUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showLoadingDialog();
                BookDataLoader dataLoader = BookDataLoader.getInstance(gradeId, term, bookType, versionId, 12);
                dataLoader.refresh();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The event's contents are not read: the task for currentPageId is looked up, and its state
     * decides the step. Progress updates the dialog, failure closes it with a toast, pause does
     * nothing, and success removes the task and binds the current page.
     */
    public void onEventMainThread(LoadStateEvent event) {
        final DownloadTask task = DownloadTask.find((long) currentPageId);
        if (task != null) {

            if (task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
                downloadDialog.setProgress(task.getPercent());
            } else if (task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
                dismissDownloadDialog();

                DisplayUtils.showToast(NewReadBookHomeworkActivity.this, "下载资源失败，请检查您的网络设置");
            } else if (task.getState().equals(LoadStateEvent.LoadState.PAUSE)) {

            } else if (task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
                DownloadTask.remove(currentPageId);

                downloadDialog.setProgress(100);
                dismissDownloadDialog();

                bindPageView(currentPageView, viewPager.getCurrentItem());
            }
        }
    }

    /**
     * Events for any other book key are ignored. FAILURE and NO_DATA fall back to an already
     * stored copy of the book when there is one, else show the network-error or in-development
     * dialog.
     */
    public void onEventMainThread(ResultEvent event) {
        if (event.first == gradeId && event.second == term && event.third == bookType && event.fourth == versionId) {
            if (event.status.equals(ResultEvent.ResultStatus.LOADING)) {
                updatePreparingProgress(event.fifth);
            } else if (event.status.equals(ResultEvent.ResultStatus.FAILURE)) {
                dismissPreparingDialog();
                hideLoadingDialog();

                if (BookVersionDao.getInstance().findVersion(gradeId, term, bookType, versionId, 12) != null) {
                    bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, term, bookType, versionId, 12);
                    onPagesLoaded();
                } else {
                    showNetworkErrorDialog();
                }
            } else if (event.status.equals(ResultEvent.ResultStatus.NO_DATA)) {
                dismissPreparingDialog();
                hideLoadingDialog();

                if (BookVersionDao.getInstance().findVersion(gradeId, term, bookType, versionId, 12) != null) {
                    bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, term, bookType, versionId, 12);
                    onPagesLoaded();
                } else {
                    showCourseInDevelopment();
                }
            } else if (event.status.equals(ResultEvent.ResultStatus.UPDATE)) {
                dismissPreparingDialog();
                hideLoadingDialog();

                showResourceUpdateDialog();
            } else if (event.status.equals(ResultEvent.ResultStatus.SUCCESS)) {
                hideLoadingDialog();
                dismissPreparingDialog();

                // A null page list closes the activity only when the lesson is not homework; for
                // homework nothing further happens here.
                bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, term, bookType, versionId, 12);
                if (bookPages != null) {
                    onPagesLoaded();
                } else if (catalogEntity.homework_id == 0) {
                    // 不是作业
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            }
        }
    }

    private void showCourseInDevelopment() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("课程开发中，敬请期待");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * The loading dialog is hidden before any branch runs. A report reply replaces readTexts and
     * either starts loading the book or leaves recording mode; a successful session report
     * triggers a fresh report request, which leads back to that second branch.
     */
    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST:
                    List<ReadTextEntity> lessonEns = (List<ReadTextEntity>) response.getData();

                    // readTexts is built at declaration; this guard recreates it only if it has
                    // become null.
                    if (readTexts == null) {
                        readTexts = new ArrayList<ReadTextEntity>();
                    }

                    readTexts.clear();
                    readTexts.addAll(lessonEns);

                    if (firstLoad) {
                        loadBookResources();
                    } else {
                        headerBar.updateButtons();
                        headerBar.showButtonAt(currentReadCount);
                        // 退出录音状态
                        showNormalState();
                    }

                    firstLoad = false;
                    break;

                case ApiRegistry.READ_TEXT_REQUEST:
                    executeLoadingCanStop(RequestFactory.create(ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST, Integer.valueOf(homeworkId), Integer.valueOf(catalogEntity.lesson_id), Integer.valueOf(0), Integer.valueOf(catalogEntity.homework_item_type)), this);
                    break;
                case ApiRegistry.LESSON_SCORE_REPORT_REQUEST:
                    showSubmitSuccessDialog();
                    break;
                default:
                    break;
            }
        } else {
            switch (request.getType()) {
                case ApiRegistry.READ_TEXT_REQUEST:
                    // 退出录音状态
                    showNormalState();
                    break;

                case ApiRegistry.LESSON_SCORE_REPORT_REQUEST:
                    // 提交跟读作业 已提交过
                    if (response.getCode() == 2) {
                        de.greenrobot.event.EventBus.getDefault().post(new SyncEvent());
                        finish();
                    }
                    break;
                default:
                    break;
            }
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String msg) {
        // A failed session report still leaves recording mode, so the student is not stuck with
        // paging off.
        if (request.getType() == ApiRegistry.READ_TEXT_REQUEST) {
            // 退出录音状态
            showNormalState();
        }
        toast(msg);

        hideLoadingDialog();
    }

    /**
     * Moves the pager to the first page after idx that has click items, skipping empty ones
     * recursively, and starts that page. With pages [A, B without items, C] and idx 0 it moves to
     * 2; from the last page it returns false.
     */
    private boolean moveToNextClickablePage(int idx) {
        boolean moved = false;
        if (idx < bookPages.size() - 1) {
            if (bookPages.get(idx + 1).click_data == null || bookPages.get(idx + 1).click_data.isEmpty()) {
                moved = moveToNextClickablePage(idx + 1);
            } else {
                viewPager.setCurrentItem(idx + 1);
                pageViews.get(idx + 1).scheduleInit();

                moved = true;
            }
        }
        return moved;
    }

    /**
     * The session score is the integer mean of every recorded sentence's score; 80, 60 and 70 give
     * 210 / 3 = 70. The entity is built with it and reported.
     */
    private void finishReadingSession() {
        headerBar.resetButtonAt(currentReadCount);

        totalScore = 0;
        for (BookPageDataEntity record : recordedPages) {
            totalScore += record.last_audio_score;
        }

        totalScore /= recordedPages.size();

        submitEntity = buildReadTextEntity();

        submitReadText(submitEntity);
    }

    private ReadTextEntity buildReadTextEntity() {
        ReadTextEntity readTextEntity = new ReadTextEntity();
        readTextEntity.score = totalScore;
        readTextEntity.lesson_id = catalogEntity.lesson_id;
        readTextEntity.homework_id = catalogEntity.homework_id;
        readTextEntity.read_type = catalogEntity.read_type;
        readTextEntity.user_sentence_data = buildSentenceList();
        // The star level is computed from the score as a fraction, so 70 becomes 0.7.
        readTextEntity.star = ScoreUtil.getScoreLevel(totalScore / 100.0f, ScoreUtil.ScoreType.Recite);
        readTextEntity.current_read_count = currentReadCount;
        readTextEntity.homework_item_type = catalogEntity.homework_item_type;

        // 结束计时分析数据
        readTimer.stop();
        readTextEntity.spend_time = readTimer.getElapsedSeconds();

        return readTextEntity;
    }

    private void submitReadText(ReadTextEntity readTextEntity) {
        // Its success makes onSuccess re-request the lesson report.
        Request request = RequestFactory.create(ApiRegistry.READ_TEXT_REQUEST, readTextEntity);
        executeLoadingCanStop(request, this);
    }

    /**
     * One entry per recorded sentence, in the order recorded, with its latest audio path, score,
     * duration and raw evaluator JSON.
     */
    private List<LessonSentenceEntity> buildSentenceList() {
        List<LessonSentenceEntity> sentences = new ArrayList<LessonSentenceEntity>();
        for (BookPageDataEntity pageDataEntity : recordedPages) {
            LessonSentenceEntity sentenceEntity = new LessonSentenceEntity();
            sentenceEntity.english_text = pageDataEntity.english_text;
            sentenceEntity.chinese_text = pageDataEntity.chinese_text;
            sentenceEntity.last_audio_url = pageDataEntity.last_audio_path;
            sentenceEntity.last_score = pageDataEntity.last_audio_score;
            sentenceEntity.last_audio_span_time = pageDataEntity.audio_span_time;
            sentenceEntity.last_yun_json = pageDataEntity.last_result_json;
            sentences.add(sentenceEntity);
        }

        return sentences;
    }

    private void showSubmitSuccessDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，熟读课文作业已提交成功！");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CloseEvent is posted before closing, so other screens subscribed to it are
                // notified.
                de.greenrobot.event.EventBus.getDefault().post(new CloseEvent());
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * One page view per entry in bookPages; views are tracked in pageViews and registered with the
     * shared click manager.
     */
    private class BookPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly; work happens only when the primary view changes.
            // The new view becomes currentPageView and the click manager's active view, and a view
            // without the "init" tag is bound, or its missing files are downloaded first.
            if ((currentPageView == null || (currentPageView != null && !currentPageView.equals(object))) && object instanceof BookImageClickView) {
                currentPageView = (BookImageClickView) object;
                // 切换页面绑定,响应图片的点击事件
                BookImageClickManager.getInstance().setActiveView((BookImageClickView) object);

                // 数据未绑定
                if (currentPageView.getTag() == null) {
                    bindOrDownloadPage(currentPageView, position);
                }
            }

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Returns 0 until the book pages have loaded.
            return bookPages != null ? bookPages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Binds the page at once when all its files are present; otherwise it stays untagged, and
         * setPrimaryItem starts the download when the page becomes current.
         */
        public View createPageView(ViewGroup container, int position) {
            BookImageClickView imageClickView = (BookImageClickView) View.inflate(NewReadBookHomeworkActivity.this, R.layout.read_book_pager_item, null);

            ArrayList<ResourceFileEn> resourcesToDownload = collectMissingResources(position);
            if (resourcesToDownload.size() == 0) {
                bindPageView(imageClickView, position);
            }

            container.addView(imageClickView);

            pageViews.put(position, imageClickView);

            return imageClickView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (object instanceof BookImageClickView) {
                // The map is keyed by position, so this drops the entry createPageView stored for
                // the same position.
                pageViews.remove(position);

                BookImageClickManager.getInstance().unregister((BookImageClickView) object);
            }
        }
    }
}
