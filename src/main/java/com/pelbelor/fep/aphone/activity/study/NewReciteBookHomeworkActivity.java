/*
 * Runs a text-recitation homework screen. It reads the homework from the launch intent, fetches
 * the student's earlier reports, then loads book pages through BookDataLoader and shows only the
 * pages that have click data for the homework's lesson, in a view pager. Browse mode lets the
 * student page through and play audio. Recite mode locks paging, records and scores one sentence
 * after another, and moves on to later pages until none are left. Once every started sentence has
 * a score, the scores are averaged and saved, the report list is fetched again and the screen
 * returns to browse mode; Submit sends a separate final score report. EventBus events drive
 * loading progress, resource downloads and page jumps, and the shared state lives in the started
 * and scored sentence sets, bookPages and currentPageView.
 */
package com.pelbelor.fep.aphone.activity.study;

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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dao.BookPageDao;
import com.pelbelor.fep.aphone.dao.BookVersionDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.ExitEvent;
import com.pelbelor.fep.aphone.event.IndexEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.ResultEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.LessonHeaderBar;
import com.pelbelor.fep.aphone.ui.RecorderVisualizer;
import com.pelbelor.fep.aphone.ui.book.BookImageClickManager;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.ClickState;
import com.pelbelor.fep.aphone.ui.book.DefaultBookClickStrategy;
import com.pelbelor.fep.aphone.ui.book.ExamClickState;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * 背诵课文作业
 */
public class NewReciteBookHomeworkActivity extends BaseActivity implements zhl.common.request.RequestCallback {
    /**
     * Extra key that launch writes the homework under and that loadIntentData and loadHomeworkData
     * read back.
     */
    private static final String ENTITY_KEY = "entity";

    /**
     * Stays 0 here. It is passed with grade, term and book type to BookVersionDao, BookDataLoader
     * and BookPageDao, and a ResultEvent whose fourth field differs from it is ignored.
     */
    private int chapterId = 0;//章节id
    /**
     * Holds the value returned by selectNextRecitation. -1 means the current page has no further
     * sentence, which triggers the move to the next page with click data; resetForRecite sets it
     * back to 1.
     */
    private int recordState = 1;
    private int homeworkId;
    private int term;//学期
    private int gradeId;//年级
    private int bookType;
    private int currentPageId;
    /**
     * Only the first report-list response starts loading book pages. Later responses, after a
     * result is saved, refresh the header and return to browse mode instead.
     */
    private boolean isFirstLoad = true;
   ///作业完成
    private boolean recordFinished;
    private boolean submitting = false;
    ///已开启录音的句子
    private LinkedHashSet<BookPageDataEntity> startedPages = new LinkedHashSet<>();
    ///已录音打分的句子
    private LinkedHashSet<BookPageDataEntity> scoredPages = new LinkedHashSet<>();

    /**
     * Started in initComponentValue, stopped in onPause, resumed in onResume and stopped again
     * before its elapsed seconds are read for spend_time.
     */
    private HomeworkTimerController spendTimer = new HomeworkTimerController();///时间计算器
    /**
     * Keyed by pager position. Entries are added in createPageView and removed in destroyItem, so
     * only pages the pager currently holds are present and get returns null for any other
     * position.
     */
    private HashMap<Integer, BookImageClickView> pageViews = new HashMap<>();///页面与对应view的map
    /**
     * Set false when the first-time preparing dialog opens. When the user closes that dialog while
     * it is still false, the plain loading dialog is shown instead.
     */
    private boolean loadingStarted = false;
    /**
     * Cleared in resetForRecite; finishHomework submits only while it is false and otherwise
     * offers to recite again.
     */
    private boolean scoreFailed = false;
    /**
     * Replaced by DAO query results and then filtered by lesson in applyLoadedPages. The pager's
     * item count follows its size and is 0 while it is null.
     */
    private ArrayList<BookPageEntity> bookPages;
    private ReadTextEntity homeworkEntity;
    /**
     * Either the first entry of the report list or the entity built for saving. When it is null
     * and the list is empty, the start guide is shown.
     */
    private ReadTextEntity submitEntity;
    /**
     * Earlier reports for this homework. While it is empty, submitting is refused and browse mode
     * shows the start button.
     */
    private List<ReadTextEntity> homeworkList = new ArrayList<>();

    /**
     * The strategy currently set on BookImageClickManager tells which mode the screen is in, and
     * the checks compare it with these two fields by identity.
     */
    private ClickState browseMode;
    private ClickState reciteMode;
    /**
     * Set by the adapter's setPrimaryItem. The recorder callbacks and onRecordFinished take the
     * current sentence from it.
     */
    private BookImageClickView currentPageView;
    private VoiceRecordController recordController;
    private MediaPlayerController mediaController;
    private PageAdapter pageAdapter;
    private DownProgressDialog downloadDialog;
    private ConfirmDialog preparingDialog;
    private SeekBarDialog speedDialog;

    /**
     * Uses the default message handling; onDestroy removes its queued callbacks and messages and
     * drops it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * The annotated views are filled by ViewUtils.inject in onCreate, which must run before
     * initComponentEvent touches them.
     */
    @ViewInject(R.id.header_bar)
    private LessonHeaderBar headerBar;
    @ViewInject(R.id.ll_header)
    private LinearLayout headerLayout;
    @ViewInject(R.id.vp_container)
    private HackyViewPager pageViewPager;
    @ViewInject(R.id.iv_back)
    private ImageView backButton;
    @ViewInject(R.id.tv_submit)
    private TextView submitButton;
    @ViewInject(R.id.rv_micphone)
    private RecorderVisualizer recorderVisualizer;
    @ViewInject(R.id.tv_guide)
    private TextView guideText;
    @ViewInject(R.id.tv_right_retry)
    private TextView retryButton;
    @ViewInject(R.id.tv_change_speed)
    private TextView changeSpeedButton;
    @ViewInject(R.id.tv_quit)
    private TextView quitButton;

    /**
     * Recursively looks for the next page after currentIndex that has click data, turns the pager
     * to it and starts that page's sentence sequence. Example: with 4 pages, current 0, page 1
     * empty and page 2 filled, it moves to 2, calls scheduleInit on its stored view and returns
     * true. It returns false when no later page qualifies.
     */
    private boolean moveToNextClickPage(int currentIndex) {
        if (currentIndex < bookPages.size() - 1) {
            if (bookPages.get(currentIndex + 1).click_data != null && !bookPages.get(currentIndex + 1).click_data.isEmpty()) {
                pageViewPager.setCurrentItem(currentIndex + 1);
                pageViews.get(currentIndex + 1).scheduleInit();
                return true;
            } else {
                return moveToNextClickPage(currentIndex + 1);
            }
        } else {
            return false;
        }
    }

    /**
     * The homework must be supplied, because loadIntentData dereferences it straight away.
     */
    public static void launch(Context context, ReadTextEntity homework) {
        Intent intent = new Intent(context, NewReciteBookHomeworkActivity.class);
        intent.putExtra(ENTITY_KEY, homework);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is forced to landscape and fullscreen before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_new_lesson_homework);
        // Registered before any loading starts so that ResultEvent and LoadStateEvent are
        // received; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        ViewUtils.inject(this);
        // initComponentEvent must come first: it reads the intent fields and installs the adapter
        // before initComponentValue fires the first request.
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the recorder whenever the screen stops being visible.
        recordController.reset();
    }

    @Override
    public void initComponentEvent() {
        // The guide text and visualizer stay hidden until recite mode shows them.
        guideText.setVisibility(View.GONE);
        recorderVisualizer.setVisibility(View.GONE);
        loadIntentData();//加载意图数据
        // At this point bookPages is still null, so the pager shows no items until
        // applyLoadedPages calls notifyDataSetChanged.
        pageAdapter = new PageAdapter();
        pageViewPager.setAdapter(pageAdapter);
        bindClickListeners();
    }

    private void bindClickListeners() {
        // The activity itself is the click listener, and onClick dispatches by view id.
        retryButton.setOnClickListener(this);//作业重背
        changeSpeedButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);//作业提交
        backButton.setOnClickListener(this);//返回页面
        quitButton.setOnClickListener(this);//停止背作业
    }

    @Override
    public void initComponentValue() {
        initRecorder();//初始化录音控制器
        // Set true here and back to false in onDestroy.
        AppStateHelper.getInstance().setDelayFlag(true);//设置应用在前台开关
        browseMode = DefaultBookClickStrategy.getInstance();
        reciteMode = ExamClickState.getInstance();
        mediaController = MediaPlayerController.getInstance();//创建多媒体播放控制器
        speedDialog = SeekBarDialog.newInstance();//弹框：进度条
        speedDialog.setPlayer(mediaController);
        // The screen starts in browse mode; enterReciteMode later swaps in the exam strategy.
        ClickState curState = browseMode;
        BookImageClickManager.getInstance().setStrategy(curState);//绑定主状态设置
        // The response arrives in onSuccess as HOMEWORK_LESSON_REPORT_REQUEST and, because
        // isFirstLoad is still true, leads to loadBookPages.
        loadHomeworkData();//加载背写作业
        spendTimer.start();//开始计时器,用来计算背写花费时间
    }

    private void loadHomeworkData() {
        // Reads the same intent fields that loadIntentData already read.
        homeworkEntity = (ReadTextEntity) getIntent().getSerializableExtra(ENTITY_KEY);
        homeworkId = homeworkEntity.homework_id;
        gradeId = homeworkEntity.grade_id;//年级ID
        term = homeworkEntity.term;//学期
        bookType = homeworkEntity.book_type;//书本类型
        // Arguments are homework id, lesson id, 0 and item type, the same shape used for the
        // reload after a save in onSuccess.
        Request request = RequestFactory.create(
                ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST,//作业Action
                homeworkId,//作业ID
                homeworkEntity.lesson_id,//课程ID
                0,
                homeworkEntity.homework_item_type//进行哪一种类型的作业
        );
        executeLoadingCanStop(request, this);//加载请求
    }

    private void loadBookPages() {
        // With no locally stored version for this book, the first-time dialog with a percentage is
        // shown; otherwise only the plain loading dialog is. The outcome arrives later as a
        // ResultEvent.
        if (BookVersionDao.getInstance().findVersion(gradeId, term, bookType, chapterId, 12) == null) {
            loadingStarted = false;
            showPreparingDialog();
        } else {
            showLoadingDialog();
        }
        BookDataLoader.getInstance(gradeId, term, bookType, chapterId, 12).load();
    }

    /**
     * 初始化录音控制器
     */
    private void initRecorder() {
        // The recorder draws its state on the injected visualizer view.
        recordController = new VoiceRecordController(this, recorderVisualizer);
        recordController.setPassed(true);//录音测评成功之后气泡图标的颜色
        recordController.setNormalBackground(R.drawable.recorder_green_normal);
        recordController.setPressedBackground(R.drawable.recorder_green_press);

        recordController.setListener(new VoiceRecordController.RecordCallback() {
            @Override
            public void onPressDown() {
                // With no sentence selected on the current page, the press is aborted with a
                // toast.
                if (currentPageView.getCurrentBoookEntity() == null) {
                    toast(getResources().getString(R.string.record_fail_check_retry));
                    recordController.abort();
                }
            }

            @Override
            public void onLongPressTip() {
                // A long press starts recording the current sentence, which also marks it as
                // started.
                recordCurrentPage();
            }

            @Override
            public void onCancelled(int audioSpanTime) {//录音取消
                // The span time is kept on the sentence even when recording is cancelled.
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audioSpanTime;
                }
            }

            @Override
            public void onRecordStart() {
            }

            @Override
            public void onEvaluated(com.e.oraleval.core.SpeechEvaluator evaluator, com.e.oraleval.core.EvalException exception,
                    com.e.oraleval.core.SpeechEvaluator.EvalMode evalMode, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object extra,
                    int audio_span_time) {//录音完成回调
                // An evaluation that ends here carries no result for onResult. The two permission
                // codes open the permission dialog, and every other case, including one with no
                // exception after the span time is stored, opens the retry dialog.
                if (exception != null) {
                    // -1001 / -1002: 没有录音权限
                    if (exception.errorCode == -1001 || exception.errorCode == -1002) {
                        AppDialogs.showRecordPermissionDialog(NewReciteBookHomeworkActivity.this);
                    } else {
                        handleRecordError(extra);
                    }
                } else {
                    if (currentPageView.getCurrentBoookEntity() != null) {
                        currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                    }
                    handleRecordError(extra);
                }
            }

            @Override
            public void onResult(String categoryResultStr, String consCategoryStr,
                    com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object extra, int audio_span_time) {
                //录音完成之后回调
                if (currentPageView.getCurrentBoookEntity() != null) {
                    currentPageView.getCurrentBoookEntity().audio_span_time = audio_span_time;
                }
                // Scores the sentence first, then advances, so the completion checks already count
                // it.
                saveRecordResult(categoryResultStr, consCategoryStr, extra);//保存评测结果
                onRecordFinished();//录音完成
            }

            @Override
            public void onDialogDismissed() {
                // Each time the score dialog closes, completion is checked.
                checkAllScored();
            }
        });
    }

    /**
     * Parses the evaluation JSON and averages its line scores on a 0–100 scale. If parsing throws,
     * the freshly constructed result is kept. If there are no lines, the score stays 0. Example:
     * line scores 0.8 and 0.6 give 80 + 60 = 140, divided by 2 gives 70. The extra is the sentence
     * entity that recordCurrentPage passed to startRecord.
     */
    private void saveRecordResult(String categoryResultStr, String consCategoryStr, Object extra) {
        PCResult result = new PCResult();
        try {
            result = Response.getGson().fromJson(categoryResultStr, PCResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BookPageDataEntity entity = (BookPageDataEntity) extra;
        entity.last_result_json = categoryResultStr;//json串存放的地方
        entity.last_audio_path = consCategoryStr;//评测音频录音的地址
        entity.last_audio_score = 0;
        ///计算评测分数
        if (result.lines != null && !result.lines.isEmpty()) {
            for (int i = 0; i < result.lines.size(); i++) {
                entity.last_audio_score += result.lines.get(i).score * 100.0;
            }
            entity.last_audio_score /= result.lines.size();
        }
        // A set, so a sentence already present is not counted twice when it is scored again.
        scoredPages.add(entity);//保存已录音的

        recordController.showScore(entity.last_audio_score / 100);//显示分数

    }

    private void handleRecordError(final Object extra) {
        showRecordRetryDialog(extra);//录制错误,弹框显示
    }

    /**
     * Retry only closes the dialog and leaves the same sentence current for another attempt.
     * Continue stores an empty result with score 0, counts the sentence as scored, advances and
     * checks completion.
     */
    private void showRecordRetryDialog(final Object extra) {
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
                BookPageDataEntity entity = (BookPageDataEntity) extra;
                entity.last_result_json = "";
                entity.last_audio_path = "";
                entity.last_audio_score = 0;
                scoredPages.add(entity);
                onRecordFinished();
                checkAllScored();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Finds the current page's index by identity or id, and the last match wins. It then asks the
     * page for its next sentence; on -1 it tries later pages, and if none is left the recitation
     * is finished. If started sentences still outnumber scored ones, the scoring dialog stays
     * until checkAllScored hides it.
     */
    private void onRecordFinished() {
        int currentIndex = 0;
        for (int i = 0; i < bookPages.size(); i++) {
            if (bookPages.get(i) == currentPageView.getmBookPageEntity() || bookPages.get(i).id == currentPageView.getmBookPageEntity().id) {
                currentIndex = i;
            }
        }
        recordState = currentPageView.selectNextRecitation();
        if (recordState == -1) {
            if (!moveToNextClickPage(currentIndex)) {
                recordFinished = true;
                recorderVisualizer.setVisibility(View.GONE);
                if (startedPages.size() > scoredPages.size()) {//已开始录音的句子多于已打分的句子
                    showLoadingDialog("正在打分");
                }
            }
        }
    }

    /**
     * 检查是否完成所有打分
     */
    private void checkAllScored() {
        // Completes only after the last sentence and once every started sentence has a score. The
        // recordings folder is then deleted before the result is handled.
        headerBar.resetButtonAt(0);
        if (recordFinished && scoredPages.size() == startedPages.size()) {
            FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());
            hideLoadingDialog();
            finishHomework();
        }
    }

    //初始化学习页面的头
    private void initHeader() {
        // The header is built from the report list and the homework, and its start button enters
        // recite mode only while browse mode is active.
        headerBar.setData(homeworkList, homeworkEntity);
        headerBar.buildButtons();
        headerLayout.setVisibility(View.VISIBLE);

        headerBar.setOnStartButtonClickListener(new LessonHeaderBar.OnStartButtonClickListener() {

            @Override
            public void onStartButtonClick(int index) {
                if (BookImageClickManager.getInstance().getStrategy() == browseMode) {
                    enterReciteMode();
                    headerBar.hideButtonAt(0);
                } else {
                    toast("请先完成当前背诵");
                }
            }
        });
        // Posted so that it runs after layout, when the button position is known. The guide is
        // shown only when nothing has been submitted yet, offset 46dp to the left of the first
        // button.
        headerBar.post(new Runnable() {
            @Override
            public void run() {
                if (homeworkList.isEmpty() && submitEntity == null) {
                    int x = headerBar.getFirstButtonLocation()[0] - DisplayUtils.dip2px(NewReciteBookHomeworkActivity.this, 46.0F);
                    GuideHelper.showReciteStartGuide(NewReciteBookHomeworkActivity.this, (ViewGroup) getWindow().getDecorView(), x);
                }
            }
        });
    }

    /**
     * Created once and reused until dismissPreparingDialog clears the field. The initial message
     * shows 0%, which updatePreparingProgress rewrites.
     */
    private void showPreparingDialog() {//创建一个弹框
        if (preparingDialog == null) {
            preparingDialog = new ConfirmDialog(this);
            preparingDialog.setPositiveButton("知道了", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPreparingDialog();
                    // If loading is not marked as started, the plain loading dialog replaces this
                    // one so the wait stays visible.
                    if (!loadingStarted) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showLoadingDialog();
                            }
                        });

                    }
                }
            });
            Spanned message = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>0%</font>的数据");
            preparingDialog.setMessage(message);
        }
        preparingDialog.show();
    }

    private void dismissPreparingDialog() {
        if (preparingDialog != null) {
            preparingDialog.dismiss();
            preparingDialog = null;
        }
    }

    /**
     * Does nothing once the dialog has been dismissed, because the field is then null.
     */
    private void updatePreparingProgress(int percent) {
        if (preparingDialog != null) {
            Spanned message = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>" + percent + "%</font>的数据");
            preparingDialog.setMessage(message);
        }
    }

    private void loadIntentData() {///加载意图数据
        homeworkEntity = (ReadTextEntity) getIntent().getSerializableExtra(ENTITY_KEY);
        homeworkId = homeworkEntity.homework_id;//作业ID
        gradeId = homeworkEntity.grade_id;///哪个年级的
        term = homeworkEntity.term;///哪个学期的
        bookType = homeworkEntity.book_type;///哪个课本的
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                // Submitting is refused until at least one report exists.
                if (homeworkList.size() == 0) {
                    toast("请完成背诵作业");
                } else {
                    confirmSubmit();
                }
                break;
            case R.id.tv_change_speed:
                if (null != speedDialog) {
                    speedDialog.showDialog(this);
                }

                break;
            case R.id.tv_right_retry:
                // Coming from browse mode also hides the header start button. In recite mode the
                // same button restarts the recitation from the first page.
                if (BookImageClickManager.getInstance().getStrategy() != reciteMode) {
                    headerBar.hideButtonAt(0);
                }
                enterReciteMode();
                break;
            case R.id.tv_quit:
                // Stopping restores the header start button and returns to browse mode.
                headerBar.resetButtonAt(0);
                enterQuitMode();
                break;
        }
    }

    /**
     * Sends the final score report after confirmation. Success shows the success dialog, and a
     * failure with code 2 posts a SyncEvent in onSuccess.
     */
    private void confirmSubmit() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("作业只能提交一次，提交之后无法进行更改，确认提交？");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确认提交", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingDialog();
                        Request request = RequestFactory.create(
                                ApiRegistry.LESSON_SCORE_REPORT_REQUEST,
                                homeworkEntity.homework_id,
                                homeworkEntity.lesson_id,
                                homeworkEntity.homework_item_type
                        );
                        execute(request, NewReciteBookHomeworkActivity.this);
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

    /**
     * The sentence is marked as started before recording, so startedPages counts every attempt and
     * a larger startedPages means scores are still pending.
     */
    private void recordCurrentPage() {
        BookPageDataEntity entity;
        entity = currentPageView.getCurrentBoookEntity();
        startedPages.add(entity);
        recordController.startRecord(entity, entity.english_text, "", ScoreUtil.getOralTestRatio());
    }


    /**
     * Discards the previous attempt by deleting recordings, clearing both sentence sets and
     * resetting the flags, then shows the recite guide tied to the given key.
     */
    private void resetForRecite() {
        retryButton.setVisibility(View.VISIBLE);//当前重背作业的数据状态
        guideText.setVisibility(View.VISIBLE);//操作指南的状态
        recorderVisualizer.setVisibility(View.VISIBLE);//录音炫酷特技的状态
        FileUtils.deleteDirectory(AppConfig.getAudioRecordDir());//删除文件夹所有
        scoredPages.clear();//已经录音评测过的数据
        startedPages.clear();//已经开始录音的数据
        recordFinished = false;
        scoreFailed = false;
        recordState = 1;//记录的状态
        GuideHelper.showRecorderRecitBookGuide(this, (ViewGroup) getWindow().getDecorView(), "NEW_HOMEWORK_RECITE_GUIDE");
    }

    /**
     * Returns to page 0, re-enables paging and restores the browse strategy. The start button is
     * shown only while no report exists.
     */
    private void enterQuitMode() {
        if (pageViewPager.getCurrentItem() != 0) {
            pageViewPager.setCurrentItem(0);
        }
        pageViewPager.pagingEnabled = true;
        BookImageClickManager.getInstance().setStrategy(browseMode);
        changeSpeedButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(homeworkList.isEmpty() ? View.VISIBLE : View.GONE);
        retryButton.setText("开始背诵");
        quitButton.setVisibility(View.GONE);
        guideText.setVisibility(View.GONE);
        recorderVisualizer.setVisibility(View.GONE);
    }

    /**
     * Order matters here. The pager jumps to page 0 first, the state is reset, the exam strategy
     * is set and paging is locked. Only when the pager actually moved is page 0 told to start its
     * sentence sequence.
     */
    private void enterReciteMode() {
        boolean movedToFirst = pageViewPager.getCurrentItem() != 0;
        if (movedToFirst) {
            pageViewPager.setCurrentItem(0);
        }
        resetForRecite();
        BookImageClickManager.getInstance().setStrategy(reciteMode);
        pageViewPager.pagingEnabled = false;
        if (movedToFirst) {
            pageViews.get(0).scheduleInit();
        }
        changeSpeedButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setText("重背");
        quitButton.setVisibility(View.VISIBLE);
        quitButton.setText("停止背诵");
        guideText.setVisibility(View.VISIBLE);
        recorderVisualizer.setVisibility(View.VISIBLE);
    }

    /**
     * Resets every page view the pager currently holds.
     */
    private void pauseAllPageViews() {
        for (Integer index : pageViews.keySet()) {
            BookImageClickView pageView = pageViews.get(index);
            if (pageView != null) {
                pageView.reset();
            }
        }
    }

    @Override
    protected void onResume() {
        // The timer resumes before the superclass call.
        spendTimer.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Page views are reset only outside the exam strategy, so pausing during recitation leaves
        // the pages as they are.
        if (!(BookImageClickManager.getInstance().getStrategy() instanceof ExamClickState)) {
            pauseAllPageViews();
        }
        spendTimer.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the delay flag set at start, then releases the page views, media player,
        // recorder, handler and timer.
        AppStateHelper.getInstance().setDelayFlag(false);
        pauseAllPageViews();
        if (mediaController != null) {
            mediaController.release();
        }
        if (recordController != null) {
            recordController.release();
            recordController = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        spendTimer.release();

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Called for a page not yet bound. If all of its files are local it is bound at once.
     * Otherwise a download keyed by the page id starts, and the SUCCESS branch of the
     * LoadStateEvent handler binds it later.
     */
    public void prepareAndShowPage(BookImageClickView view, int pageIndex) {
        ArrayList<ResourceFileEn> list = collectMissingResources(pageIndex);
        if (list.size() == 0) {
            bindPageView(view, pageIndex);
        } else {
            showDownloadDialog();
            currentPageId = bookPages.get(pageIndex).id;
            DownloadManager.getInstance(currentPageId).startDownload(list, this);
        }
    }

    /**
     * The "init" tag marks the view as bound, so setPrimaryItem does not prepare it again.
     */
    private void bindPageView(BookImageClickView view, int pageIndex) {
        view.setBookPage(bookPages.get(pageIndex));
        if(mediaController !=null)
            view.setMediaPlayerController(mediaController);
        BookImageClickManager.getInstance().register(view);
        view.setTag("init");
        if (homeworkEntity != null) {
            view.setExamLession(homeworkEntity.lesson_id);
        }
    }

    /**
     * Lists the files a page still needs: its image, looked up with type 1 when the file is
     * absent, and the audio of each missing click entry, looked up in one batch with type 2.
     * Example: image present and 1 of 3 audios missing, so one id is queried. Pages reach here
     * only after filtering, so click_data is non-empty.
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int pageIndex) {
        ArrayList<ResourceFileEn> fileList = new ArrayList<>();

        BookPageEntity entity = bookPages.get(pageIndex);
        if (!new File(AppConfig.getImagePath(entity.image)).exists()) {
            fileList.add(ResourceFileDao.getInstance().findByIdAndType(entity.image, 1));
        }
        ArrayList<Long> audioIds = new ArrayList<>();
        for (int i = 0; i < entity.click_data.size(); i++) {
            BookPageDataEntity data = entity.click_data.get(i);
            if (!new File(AppConfig.getAudioPath(data.audio_id)).exists()) {
                audioIds.add(data.audio_id);
            }
        }
        if (audioIds.size() != 0) {
            List<ResourceFileEn> audioFiles = ResourceFileDao.getInstance().findByIdsAndType(audioIds, 2);
            if (audioFiles != null) {
                fileList.addAll(audioFiles);
            }
        }
        return fileList;
    }

    /**
     * The one dialog is reused and closed before being shown again. Pager scrolling is turned off
     * while it shows.
     */
    private void showDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new DownProgressDialog();
        } else {
            downloadDialog.dismiss();
        }
        downloadDialog.showDialog(this);
        pageViewPager.setPagingScroll(false);
    }

    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    private void showSubmitSuccessDialog() {
        final ConfirmDialog successDialog = new ConfirmDialog(this);
        successDialog.setMessage("恭喜你，背诵课文作业已提交成功！");
        successDialog.setCancelable(false);
        successDialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Posts CloseEvent before this screen closes.
                EventBus.getDefault().post(new CloseEvent());
                successDialog.dismiss();
                finish();
            }
        });
        successDialog.show();
    }

    @Override
    public void onSuccess(Request request, Response response) {///添加请求成功后可以做的响应
        // The loading dialog is hidden for every response type before the result is checked.
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {//请求类型
                case ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST://获取作业列表
                    // The report data is cast to a list of homework entities.
                    final List<ReadTextEntity> list = (List<ReadTextEntity>) response.getData();
                    if (homeworkList == null) {
                        homeworkList = new ArrayList<>();
                    }
                    homeworkList.clear();
                    homeworkList.addAll(list);
                    if (!homeworkList.isEmpty()) {
                        // The first report is taken as the submitted result.
                        submitEntity = homeworkList.get(0);
                    }
                    if (isFirstLoad) {
                        loadBookPages();
                    } else {
                        headerBar.updateButtons();
                        headerBar.showButtonAt(0);
                        enterQuitMode();
                    }
                    isFirstLoad = false;
                    break;
                case ApiRegistry.LESSON_SCORE_REPORT_REQUEST://提交作业
                    showSubmitSuccessDialog();
                    break;
                case ApiRegistry.READ_TEXT_REQUEST://保存背诵结果
                    // After a successful READ_TEXT_REQUEST, the report list is fetched again.
                    // Since isFirstLoad is false by then, the response refreshes the header and
                    // returns to browse mode.
                    Request retryRequest = RequestFactory.create(
                            ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST,
                            homeworkId, homeworkEntity.lesson_id, 0, homeworkEntity.homework_item_type);//保存之后进行数据的重载
                    executeLoadingCanStop(retryRequest, this);
                    break;
            }
        } else {
            // On failure, code 2 for the score report posts a SyncEvent and a failed
            // READ_TEXT_REQUEST returns to browse mode. The server message is toasted in every
            // failure case.
            if (response.getCode() == 2 && request.getType() == ApiRegistry.LESSON_SCORE_REPORT_REQUEST) {
                EventBus.getDefault().post(new SyncEvent());
            } else if (request.getType() == ApiRegistry.READ_TEXT_REQUEST) {
                enterQuitMode();
            }
            toast(response.getMessage());
        }

    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }

    /**
     * 按课程过滤加载后的页面并刷新显示
     */
    private void applyLoadedPages() {
        // finish only schedules closing, so the remaining statements still run on the filtered
        // list.
        bookPages = filterPagesByLesson(bookPages);
        if (bookPages.size() == 0) {
            toast("没有找到课文哦！");
            finish();
        }
        // The paging tip appears only when there is more than one page.
        if (bookPages.size() > 1) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            GuideHelper.showImageTipsGuide(this, (ViewGroup) getWindow().getDecorView(), layoutParams);
        }
        pageAdapter.notifyDataSetChanged();
        initHeader();
        enterQuitMode();
    }

    /**
     * Keeps a page only if at least one click entry belongs to the homework's lesson. Example:
     * entries for lessons 3 and 5 with homework lesson 5 keep the page, and an empty click list
     * drops it. This is what ensures every shown page has click data.
     */
    private ArrayList<BookPageEntity> filterPagesByLesson(ArrayList<BookPageEntity> books) {
        ArrayList<BookPageEntity> filterList = new ArrayList<>();
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).click_data == null || books.get(i).click_data.isEmpty()) {
                continue;
            }
            boolean exist = false;
            for (BookPageDataEntity e : books.get(i).click_data) {
                if (e.lesson_id == homeworkEntity.lesson_id) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                filterList.add(books.get(i));
            }
        }
        return filterList;
    }

    /**
     * Retry asks the loader to refresh, which produces a new ResultEvent; Cancel closes the
     * screen.
     */
    private void showNetworkErrorDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        dialog.setCancelable(false);
        dialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BookDataLoader.getInstance(gradeId, term, bookType, chapterId, 12).refresh();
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
     * Confirm shows the loading dialog and refreshes the book data; Cancel only closes the dialog.
     */
    private void showUpdateDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLoadingDialog();
                BookDataLoader.getInstance(gradeId, term, bookType, chapterId, 12).refresh();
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
     * Any load event looks up the task for the page being downloaded and reflects its state. On
     * success the task is removed and the pager's current position is bound into currentPageView.
     */
    public void onEventMainThread(LoadStateEvent event) {///资源下载完成后的开启
        if (event != null) {
            DownloadTask task = DownloadTask.find((long) currentPageId);
            if (task != null) {
                if (task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
                    Logger.log("loading", "loading" + task.getPercent());
                    downloadDialog.setProgress(task.getPercent());
                } else if (task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
                    dismissDownloadDialog();
                    DisplayUtils.showToast(this, "下载资源失败，请检查您的网络设置");
                } else if (task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
                    DownloadTask.remove(currentPageId);
                    downloadDialog.setProgress(100);
                    dismissDownloadDialog();
                    bindPageView(currentPageView, pageViewPager.getCurrentItem());
                }
            }
        }
    }

    /**
     * Events for another grade, term, book type or chapter are ignored. For LOADING, the fifth
     * field is the percentage. FAILURE and NO_DATA fall back to locally stored pages when a
     * version exists.
     */
    public void onEventMainThread(ResultEvent event) {
        if (event.first != gradeId || event.second != term || event.third != bookType || event.fourth != chapterId) {
            return;
        }
        if (event.status.equals(ResultEvent.ResultStatus.LOADING)) {
            updatePreparingProgress(event.fifth);
        } else if (event.status.equals(ResultEvent.ResultStatus.FAILURE)) {
            dismissPreparingDialog();
            hideLoadingDialog();
            if (BookVersionDao.getInstance().findVersion(gradeId, term, bookType, chapterId, 12) != null) {
                bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, term, bookType, chapterId, 12);
                applyLoadedPages();
            } else {
                showNetworkErrorDialog();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.NO_DATA)) {
            dismissPreparingDialog();
            hideLoadingDialog();
            if (BookVersionDao.getInstance().findVersion(gradeId, term, bookType, chapterId, 12) != null) {
                bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, term, bookType, chapterId, 12);
                applyLoadedPages();
            } else {
                showCourseNotOpenDialog();
            }
        } else if (event.status.equals(ResultEvent.ResultStatus.UPDATE)) {
            dismissPreparingDialog();
            hideLoadingDialog();
            showUpdateDialog();
        } else if (event.status.equals(ResultEvent.ResultStatus.SUCCESS)) {
            hideLoadingDialog();
            dismissPreparingDialog();
            // If the query returns null, the screen closes only when the homework id is 0.
            bookPages = (ArrayList<BookPageEntity>) BookPageDao.getInstance().findPagesWithClickData(gradeId, term, bookType, chapterId, 12);
            if (bookPages != null) {
                applyLoadedPages();
            } else {
                if (homeworkEntity.homework_id == 0) {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            }
        }

    }

    private void showCourseNotOpenDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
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

    public void onEventMainThread(IndexEvent event) {
        int pageIndex = event.index;
        // Jumps to the requested page without animation.
        pageViewPager.setCurrentItem(pageIndex, false);

    }

    public void onEventMainThread(ExitEvent event) {
        if (event != null) {
            int position = pageViewPager.getCurrentItem();//获取当前分页器的位置
            // Advances one page and starts its sentence sequence; the event is ignored on the last
            // page.
            if (position + 1 < pageAdapter.getCount()) {
                pageViewPager.setCurrentItem(position + 1);
                pageViews.get(position + 1).scheduleInit();
            }
        }
    }

    /**
     * Integer average over all started sentences, including those scored 0 through Continue.
     * Example: 80, 60 and 0 give 140 / 3 = 46.
     */
    private int averageScore() {
        int total = 0;
        for (BookPageDataEntity e : startedPages) {
            total += e.last_audio_score;
        }
        return total / startedPages.size();
    }

    /**
     * With no scoring failure, the result is saved and browse mode restored. Otherwise the user
     * chooses between leaving and reciting again.
     */
    private void finishHomework() {
        if (!scoreFailed) {
            submitHomeworkResult();
            enterQuitMode();
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage("打分失败,请检查您的网络，并重新背诵");
            dialog.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    enterQuitMode();
                }
            });
            dialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    enterReciteMode();
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds the result to save. Example: a score of 46 is passed as 0.46f to get the star level.
     * The timer is stopped before its seconds are read.
     */
    private void submitHomeworkResult() {
        submitEntity = new ReadTextEntity();
        submitEntity.homework_id = homeworkEntity.homework_id;
        submitEntity.lesson_id = homeworkEntity.lesson_id;
        submitEntity.score = averageScore();
        submitEntity.user_sentence_data = buildSentenceList();
        submitEntity.star = ScoreUtil.getScoreLevel(submitEntity.score / 100.0f, ScoreUtil.ScoreType.Recite);
        submitEntity.homework_item_type = homeworkEntity.homework_item_type;
        spendTimer.stop();
        submitEntity.spend_time = spendTimer.getElapsedSeconds();//花费时间;
        Request saveRequest = RequestFactory.create(//提交作业结果将数据上传到服务器
                249,
                submitEntity
        );
        executeLoadingCanStop(saveRequest, this);
    }

    /**
     * One entry per started sentence, in the order recording began, since startedPages keeps
     * insertion order.
     */
    private List<LessonSentenceEntity> buildSentenceList() {
        List<LessonSentenceEntity> list = new ArrayList<>();
        for (BookPageDataEntity data : startedPages) {
            LessonSentenceEntity entity = new LessonSentenceEntity();
            entity.last_audio_url = data.last_audio_path;
            entity.last_score = data.last_audio_score;
            entity.last_audio_span_time = data.audio_span_time;
            entity.last_yun_json = data.last_result_json;
            entity.english_text = data.english_text;
            entity.chinese_text = data.chinese_text;
            list.add(entity);
        }
        return list;
    }

    /**
     * Each page is a BookImageClickView that also serves as the pager's item object.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // When the primary page changes, it becomes the current and active view, and it is
            // prepared only if it has not been bound yet, meaning its tag is still null.
            if (currentPageView == null || !currentPageView.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPageView = (BookImageClickView) object;
                    BookImageClickManager.getInstance().setActiveView((BookImageClickView) object);
                    if (currentPageView.getTag() == null) {
                        prepareAndShowPage(currentPageView, position);
                    }
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Returns 0 until pages are loaded.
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

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * A page whose files are all local is bound immediately. Otherwise it stays untagged until
         * setPrimaryItem starts its download.
         */
        public View createPageView(ViewGroup container, int position) {
            BookImageClickView pageView = (BookImageClickView) View.inflate(NewReciteBookHomeworkActivity.this, R.layout.read_book_pager_item, null);
            container.addView(pageView);//放入容器之中

            ArrayList<ResourceFileEn> list = collectMissingResources(position);
            if (list.size() == 0) {
                bindPageView(pageView, position);//绑定页面对应view的关系
            }
            pageViews.put(position, pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view and drops it from both the position map and the click manager.
            container.removeView((View) object);
            if (object instanceof BookImageClickView) {
                pageViews.remove(position);
                BookImageClickManager.getInstance().unregister((BookImageClickView) object);
            }
        }
    }
}
