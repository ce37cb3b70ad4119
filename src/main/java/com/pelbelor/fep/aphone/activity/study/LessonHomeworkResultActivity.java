/*
 * Shows a student's read-aloud homework results in landscape, laid over the textbook pages of the
 * lesson. After the ReadTextEntity is read from the intent, two requests go out: book info, whose
 * reply fills grade, term and book type and starts loadBookData, and the homework report, whose
 * list drives the score bar or a single total score. Page data comes from local DAOs; when no
 * version is stored, BookDataLoader fetches the book and reports back through ResultEvent on the
 * EventBus. Missing image and audio files for a page are fetched by DownloadManager and tracked
 * through LoadStateEvent, keyed by pendingPageId. Tapping a score opens the per-sentence result
 * dialog.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.dao.BookPageDao;
import com.pelbelor.fep.aphone.dao.BookVersionDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.dialog.LessonResultDialog;
import com.pelbelor.fep.aphone.dialog.SeekBarDialog;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.LessonBookEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.ResultEvent;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.ui.book.BookImageClickManager;
import com.pelbelor.fep.aphone.ui.book.CommonClickState;
import com.pelbelor.fep.aphone.ui.LessonMenuItemView;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 朗读作业结果
 */
public class LessonHomeworkResultActivity extends BaseActivity implements RequestCallback {
    /**
     * Extra key under which start() stores the entity and initComponentValue reads it back with
     * getSerializableExtra.
     */
    public static final String KEY_ENTITY_EXTRA = "KEY_ENTITY";

    @ViewInject(R.id.iv_back) private ImageView backButton;
    @ViewInject(R.id.vp_container) private HackyViewPager viewPager;
    @ViewInject(R.id.tv_change_speed) private TextView changeSpeedView;
    @ViewInject(R.id.ll_menu_more) private LinearLayout menuMoreLayout;
    @ViewInject(R.id.ll_score) private LinearLayout scoreLayout;
    @ViewInject(R.id.tv_score) private TextView scoreText;

    /**
     * Shared player from MediaPlayerController.getInstance(). It is handed to every shown page and
     * to speedDialog, paused in onPause and released in onDestroy.
     */
    private MediaPlayerController mediaPlayer;
    private SeekBarDialog speedDialog;

    // 页面数据
    private ArrayList<BookPageEntity> bookPages;
    /**
     * Page view the pager last made primary. A finished download renders into it, and onPause
     * stops its playback.
     */
    private BookImageClickView currentPageView;
    private ReadTextEntity readTextEntity; // 作业实体
    /**
     * Starts empty and is replaced by the report response. It is set back to an empty list when
     * the response carries no data.
     */
    private List<ReadTextEntity> resultList = new ArrayList<>(); // 作业结果列表
    /**
     * Attempt count taken from readTextEntity.read_count. Above 1 it switches to the per-attempt
     * score bar, and ScoreClickListener uses it to decide how to index resultList.
     */
    private int readCount; // 朗读次数

    private DownProgressDialog downloadDialog;
    /**
     * Id of the page whose resources are downloading. It keys both the DownloadManager instance
     * and the DownloadTask lookup in the LoadStateEvent handler, so only one pending page is
     * tracked at a time.
     */
    private int pendingPageId;

    /**
     * First-load tip dialog. It is built lazily and nulled on dismiss, so the next showDownloadTip
     * builds a fresh one and updateDownloadProgress stops writing to it.
     */
    private ConfirmDialog messageDialog;
    // 适配器
    private ResultPagerAdapter pagerAdapter;

    /**
     * 启动界面
     * 
     * @param entity 做题界面实体
     */
    public static void start(Context context, ReadTextEntity entity) {
        Intent intent = new Intent(context, LessonHomeworkResultActivity.class);
        intent.putExtra(KEY_ENTITY_EXTRA, entity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape and fullscreen are forced for the book page display before the layout is
        // inflated.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lession_homework_result);
        ViewUtils.inject(this);
        // Registering before initComponentValue means no LoadStateEvent or ResultEvent posted once
        // loading starts is missed. onDestroy unregisters.
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        changeSpeedView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // 获取数据
        readTextEntity = (ReadTextEntity)getIntent().getSerializableExtra(KEY_ENTITY_EXTRA);
        // 实体为空，提示错误，直接返回
        if (readTextEntity == null) {
            // Returning here leaves mediaPlayer and speedDialog null, which is why onClick,
            // onPause and onDestroy check them before use.
            toast("数据错误，请重试");
            finish();
            return;
        }
        // 获取播放器
        mediaPlayer = MediaPlayerController.getInstance();
        // 初始化bar
        speedDialog = SeekBarDialog.newInstance();
        // The speed dialog controls the same shared player that the pages play through.
        speedDialog.setPlayer(mediaPlayer);
        // 初始化viewpager
        initPager();

        // 获取书类型
        requestLessonData();
    }

    /**
     * Sets the common click strategy on the shared BookImageClickManager before any page registers
     * with it. It then sends the book-info request with a stoppable loading dialog, followed by
     * the report request; onSuccess tells the two replies apart by request type.
     */
    private void requestLessonData() {
        // 设置当前状态
        BookImageClickManager.getInstance().setStrategy(new CommonClickState());
        
        // 获取书籍类型
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.LESSON_BOOK_REQUEST, readTextEntity.lesson_id), this);
        
        requestHomeworkResult();
    }
    
    /**
     * The report is keyed by homework, lesson, module and item type. Its data is read in onSuccess
     * as a list of ReadTextEntity that the score views index by attempt.
     */
    private void requestHomeworkResult(){
        // 获取作业结果
        execute(          
                RequestFactory.create(ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST, 
                                readTextEntity.homework_id,
                                readTextEntity.lesson_id, 
                                readTextEntity.module_id,
                                readTextEntity.homework_item_type),
                                this);  
    }


    private void initPager() {
        // 处理page
        createPagerAdapter();
    }

    /**
     * The adapter exists before any page data. getCount returns 0 until bookPages is set and
     * showBookPages calls notifyDataSetChanged.
     */
    private void createPagerAdapter() {
        pagerAdapter = new ResultPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * With more than one attempt, builds the score bar and hides the single-score layout.
     * Otherwise, if at least one result exists, it hides the bar and shows the first result's
     * total, tagged 0 so ScoreClickListener opens result 0. With one or zero attempts and no
     * results, nothing changes.
     */
    private void showScoreView() {
        // 获取分数条数
        readCount = resultList == null ? 0 : readTextEntity.read_count;
        // 处理多条分数
        if (readCount > 1) {
            showScoreBar();
            scoreLayout.setVisibility(View.GONE);
        }else if (!resultList.isEmpty()) {
            // 单条隐藏
            menuMoreLayout.setVisibility(View.GONE);
            scoreLayout.setVisibility(View.VISIBLE);
            scoreText.setText(buildScoreText());
            scoreLayout.setTag(0);
            scoreLayout.setOnClickListener(new ScoreClickListener());

        }
    }
    
    /**
     * The score is divided by 100 before display. The span runs from index 2 to length-1, which
     * covers exactly the number between the two-character prefix 总分 and the trailing 分, and sizes
     * it to 20dp.
     */
    private CharSequence buildScoreText(){
        String s = "总分" + String.valueOf((resultList.get(0).score / 100)) + "分";
        
        SpannableString spanStr = new SpannableString(s);
        spanStr.setSpan(new AbsoluteSizeSpan(20, true), 2, s.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * Adds one LessonMenuItemView per attempt up to readCount. Attempts that have a result get
     * their score divided by 100 and a click listener; later attempts show -1 with no score
     * drawables and stay unclickable. Each item is tagged i and labelled i+1, so readCount 3 with
     * 2 results gives items 1 and 2 clickable and item 3 blank.
     */
    private void showScoreBar(){
        menuMoreLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < readCount; i++) {
            LessonMenuItemView scoreItem = new LessonMenuItemView(this);
            if (i < resultList.size()) {
                scoreItem.setScore(resultList.get(i).score / 100);
                scoreItem.setOnClickListener(new ScoreClickListener());
            }else {
                scoreItem.setScore(-1);
                scoreItem.clearScoreDrawables();
            }
            scoreItem.setTimeCount(i + 1);
            scoreItem.setTag(i);
            menuMoreLayout.addView(scoreItem);
        }
    }
    
    /**
     * 初始化前点读
     * 
     * @param bookImageClickView
     * @param position
     */
    public void prepareBookPage(BookImageClickView bookImageClickView, int position) {
        // 获取当前页面需要下载的文件列表
        ArrayList<ResourceFileEn> missing = collectMissingResources(position);
        // 没有需要下载的资源
        if (missing.size() == 0) {
            // 显示书本数据
            showBookPage(bookImageClickView, position);
            // Nothing is missing, so the page renders at once and no download dialog appears.
            return;
        }
        // 显示下载框
        showDownloadProgress();

        // The id is stored before the download starts so the LoadStateEvent handler can look up
        // the same DownloadTask. A later call replaces it.
        pendingPageId = bookPages.get(position).id;
        DownloadManager.getInstance(pendingPageId).startDownload(missing, this);
    }

    /**
     * 显示书页面
     * 
     * @param position 当前页位置
     */
    private void showBookPage(BookImageClickView bookImageClickView, int position) {
        //设置数据
        bookImageClickView.setBookPage(bookPages.get(position));

        // 管理点读view
        BookImageClickManager.getInstance().register(bookImageClickView);
        // 设置播放器
        if (mediaPlayer != null){
            // A view prepared before the player exists (for example after an early finish) simply
            // gets no player.
            bookImageClickView.setMediaPlayerController(mediaPlayer);    
        }        
        // The "init" tag marks the view as prepared, so setPrimaryItem won't prepare it again.
        // Views left untagged because resources were missing are prepared when they become
        // primary.
        bookImageClickView.setTag("init");
    }

    /**
     * 加载本地课本信息
     */
    private void loadBookData() {
        // 判断是否存在文件
        if (BookVersionDao.getInstance()
                .findVersion(readTextEntity.grade_id,
                        readTextEntity.term,
                        readTextEntity.book_type,
                        0,
                        12) == null) {
            // No stored version for this book key, so the tip is shown and a full load starts. Its
            // outcome arrives as a ResultEvent, which reads the pages and calls showBookPages.
            showDownloadTip();
            BookDataLoader.getInstance(readTextEntity.grade_id,
                            readTextEntity.term,
                            readTextEntity.book_type,
                            0,
                            12).load();
        }
        else {
            // 判断是否更新
            startBookDownloadIfNeeded();
            // 获取书本页面
            bookPages = (ArrayList<BookPageEntity>)BookPageDao.getInstance()
                    .findPagesWithClickData(readTextEntity.grade_id,
                            readTextEntity.term,
                            readTextEntity.book_type,
                            0,
                            12);
            // 如果为空，显示错误
            if (bookPages == null || bookPages.size() == 0) {
                // A missing or empty page list ends the activity before the pager is given any
                // data.
                toast("没有资源信息！课程暂未开放哦！");
                finish();
                return;
            }
            showBookPages();
        }
        // 显示调速按钮
        changeSpeedView.setVisibility(View.VISIBLE);
    }

    /**
     * Narrows the pages to those with click data for this lesson and shows a swipe guide when more
     * than one remains. It then notifies the adapter so getCount reflects the filtered list.
     */
    private void showBookPages(){
        // 按照lessonId筛选页面
        bookPages = filterPagesByLesson(bookPages == null ? new ArrayList<BookPageEntity>() : bookPages);
        if (bookPages.size() == 0) {
            toast("没有找到课文哦！");
            finish();
        }
        // The guide only appears when there is more than one page to swipe between.
        if (bookPages.size() > 1) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            GuideHelper.showImageTipsGuide(this, (ViewGroup)getWindow().getDecorView(), params);
        }
        pagerAdapter.notifyDataSetChanged();
    }
    
    /**
     * 过滤lessonId相同的页面
     */
    private ArrayList<BookPageEntity> filterPagesByLesson(ArrayList<BookPageEntity> pages) {
        // Keeps pages in input order, each added once at its first click item whose lesson_id
        // matches; pages without click data are skipped. For example, with lesson 5 and pages
        // whose click items carry lessons [5], [] and [4,5], pages one and three are kept.
        ArrayList<BookPageEntity> newPages = new ArrayList<BookPageEntity>();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).click_data == null || pages.get(i).click_data.isEmpty()) {
                continue;
            }
            for (BookPageDataEntity bpd : pages.get(i).click_data) {
                if (bpd.lesson_id == readTextEntity.lesson_id) {
                    newPages.add(pages.get(i));
                    break;
                }
            }
        }
        return newPages;
    }
    
    /**
     * 启动书本下载
     */
    private void startBookDownloadIfNeeded() {
        // Loads again only when BookDataLoader.isCached reports true for this book key. The
        // outcome comes back as a ResultEvent, the same way as the first-time load.
        if (BookDataLoader.isCached(readTextEntity.grade_id,
                readTextEntity.term, readTextEntity.book_type,
                0,
                12)) {
            BookDataLoader.getInstance(readTextEntity.grade_id,
                    readTextEntity.term, readTextEntity.book_type,
                    0,
                    12).load();
        }
    }
    
    /**
     * An existing tip dialog is reused, so progress updates keep going to the one on screen.
     */
    private void showDownloadTip() {
        if (messageDialog == null) {
            createDownloadTip();
        }
        messageDialog.show();
    }

    private void createDownloadTip() {
        messageDialog = new ConfirmDialog(this);
        // 添加确定按钮
        messageDialog.setPositiveButton("知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing nulls messageDialog, so later progress updates are dropped. The
                // generic loading dialog then stays up until a ResultEvent hides it.
                dismissDownloadTip();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                });
            }
        });
        // 设置提示
        Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>"
            + 0 + "%</font>的数据");
        // Starts at 0%. updateDownloadProgress rewrites the same HTML with each percent it
        // receives.
        messageDialog.setMessage(spanned);

    }

    private void dismissDownloadTip() {
        // 删除对话框
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * 根据页面编号获取需要的资源文件
     * 
     * @param position 页面位置
     * @return 需要下载的资源文件
     */
    private ArrayList<ResourceFileEn> collectMissingResources(int position) {
        // Checks the page image and each click item's audio file on disk. A missing image is
        // looked up in ResourceFileDao with type 1, and missing audio ids are looked up in one
        // batch with type 2. An empty result means the page can render at once.
        ArrayList<ResourceFileEn> files = new ArrayList<ResourceFileEn>();
        BookPageEntity pageEn = bookPages.get(position);

        // 当前页面的大图是否不存在
        File image = new File(AppConfig.getImagePath(pageEn.image));
        if (!image.exists()) {
            files.add(ResourceFileDao.getInstance().findByIdAndType(pageEn.image, 1));
        }
        // 获取音频列表
        ArrayList<Long> audios = new ArrayList<Long>();
        // Pages reaching the adapter have passed filterPagesByLesson, so their click_data is
        // non-empty.
        for (int j = 0; j < pageEn.click_data.size(); j++) {
            BookPageDataEntity click = pageEn.click_data.get(j);
            File audio = new File(AppConfig.getAudioPath(click.audio_id));
            if (!audio.exists()) {
                audios.add(click.audio_id);
            }
        }
        // 筛选缺失资源
        if (audios.size() != 0) {
            ArrayList<ResourceFileEn> audioFiles = ResourceFileDao.getInstance().findByIdsAndType(audios, 2);
            // A null batch result adds nothing, so the page may still render if only audio lookups
            // came back empty.
            if (audioFiles != null) {
                files.addAll(audioFiles);
            }
        }
        // 返回本页面需要下载的资源文件
        return files;
    }

    /**
     * 显示下载进度框
     */
    private void showDownloadProgress() {
        // 开启下载进度框
        if (downloadDialog == null) {
            // The dialog is reused; an open one is dismissed first so showDialog doesn't stack a
            // second copy.
            downloadDialog = new DownProgressDialog();
        }else{
            downloadDialog.dismiss();
        }
        // Paging is turned off while the download runs, so the pending page stays the current
        // item. dismissDownloadProgress turns paging back on.
        downloadDialog.showDialog(this);
        // 屏蔽翻页
        viewPager.setPagingScroll(false);
    }

    /**
     * 隐藏下载进度框
     */
    private void dismissDownloadProgress() {
        // 关闭下载进度框
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        // Paging is re-enabled even when no dialog was ever created.
        viewPager.setPagingScroll(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_change_speed:
                if (speedDialog != null) {
                    speedDialog.showDialog(this);
                }
                break;

        }
    }

    /**
     * 事件总线监听
     * 
     * @param event
     */
    public void onEventMainThread(LoadStateEvent event) {
        if (event == null) {
            return;
        }
        // The event's contents are ignored; state is read from the DownloadTask of the pending
        // page instead. An event for some other download therefore just refreshes this page's
        // state.
        DownloadTask task = DownloadTask.find(pendingPageId);
        if (task == null) {
            return;
        }
        // LOADING updates the percent. FAILURE closes the dialog and leaves the page untagged, so
        // setPrimaryItem prepares it again when it next becomes primary.
        if (task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
            downloadDialog.setProgress(task.getPercent());
        }else if (task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
            dismissDownloadProgress();
            DisplayUtils.showToast(this, "下载资源失败，请检查您的网络设置");
        }else if (task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
            // 下载成功，删除任务
            DownloadTask.remove(pendingPageId);
            // 更新进度
            downloadDialog.setProgress(100);
            dismissDownloadProgress();

            // Paging was locked during the download, so the current item is still the pending page
            // and renders into the current primary view.
            showBookPage(currentPageView, viewPager.getCurrentItem());
        }
    }

    /**
     * Only events whose first four fields match this book key (grade, term, book type, 0) are
     * handled. FAILURE and NO_DATA both fall back to locally stored pages when a version exists;
     * otherwise they show the retry dialog or the in-development dialog.
     */
    public void onEventMainThread(ResultEvent event) {
        // 判断数据是否一致
        if (event.first == readTextEntity.grade_id &&
                event.second == readTextEntity.term &&
                event.third == readTextEntity.book_type &&
                event.fourth == 0 ) {
            
            // 更新进度
            if (event.status.equals(ResultEvent.ResultStatus.LOADING)) {
                // For LOADING events, fifth carries the percent shown in the tip dialog.
                updateDownloadProgress(event.fifth);
            }
            // 更新失败
            else if (event.status.equals(ResultEvent.ResultStatus.FAILURE)) {
                // 取消进度框
                dismissDownloadTip();
                // Both dialogs are closed before deciding whether local data can still be shown.
                hideLoadingDialog();
                
                // A stored version means an earlier load succeeded, so its pages are shown even
                // though this refresh failed.
                if (BookVersionDao.getInstance()
                        .findVersion(readTextEntity.grade_id,
                                readTextEntity.term,
                                readTextEntity.book_type,
                                0,
                                12)  != null) {
                    // 重新获取数据
                    bookPages = (ArrayList<BookPageEntity>)BookPageDao.getInstance()
                            .findPagesWithClickData(readTextEntity.grade_id,
                                    readTextEntity.term,
                                    readTextEntity.book_type,
                                    0,
                                    12);
                    showBookPages();
                }else{
                    // With nothing stored locally, the only choices are retrying the load or
                    // leaving the screen.
                    showRetryDialog();
                }
                
            }

            else if (event.status.equals(ResultEvent.ResultStatus.NO_DATA)) {
                dismissDownloadTip();
                hideLoadingDialog();

                if (BookVersionDao.getInstance()
                        .findVersion(readTextEntity.grade_id,
                                readTextEntity.term,
                                readTextEntity.book_type,
                                0,
                                12) != null) {
                    // 重新获取数据
                    bookPages = (ArrayList<BookPageEntity>)BookPageDao.getInstance()
                            .findPagesWithClickData(readTextEntity.grade_id,
                                    readTextEntity.term,
                                    readTextEntity.book_type,
                                    0,
                                    12);
                    showBookPages();
                } else {
                    showDevelopingDialog();
                }
            }
            else if (event.status.equals(ResultEvent.ResultStatus.UPDATE)) {
                dismissDownloadTip();
                hideLoadingDialog();
                // The update prompt lets the user refresh the book or keep what is shown.
                showUpdateDialog();
            }
            //最终展现页面
            else if (event.status.equals(ResultEvent.ResultStatus.SUCCESS)) {
                hideLoadingDialog();
                dismissDownloadTip();
                // 获取页面
                bookPages = (ArrayList<BookPageEntity>)BookPageDao.getInstance()
                        .findPagesWithClickData(readTextEntity.grade_id,
                                readTextEntity.term, readTextEntity.book_type,
                                0,
                                12);
                // A null page list ends the activity. A non-null list goes through the lesson
                // filter, which handles an empty list itself.
                if (bookPages != null) {
                    showBookPages();
                }
                else {
                    toast("没有资源信息！课程暂未开放哦！");
                    finish();
                }
            }
        }
    }

    /**
     * Progress is shown only while the tip dialog exists; after the user taps 知道了 it is null and
     * updates are skipped.
     */
    private void updateDownloadProgress(int event) {
        // 显示进度
        if (messageDialog != null) {
            Spanned spanned = Html.fromHtml("第一次加载比较慢哦, 耐心等待一下<br/>已经加载了<font color='#FF6C00'>"
                + event + "%</font>的数据");
            messageDialog.setMessage(spanned);
        }
    }

  //下载失败提示框,提示确定重试，取消完成重试。
    private void showRetryDialog() {
        // The dialog can't be cancelled, so the user must either retry, which refreshes and
        // answers through another ResultEvent, or cancel, which finishes the activity.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("您的网络可能不稳定，资源下载失败。请尝试使用数据流量或者另一个运营商的网络重新下载");
        dialog.setCancelable(false);
        // 重试按钮，重新下载书本资源
        dialog.setPositiveButton("重试", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BookDataLoader.getInstance(readTextEntity.grade_id,
                        readTextEntity.term, readTextEntity.book_type,
                        0,12).refresh();
            }
        });
        // 取消按钮，关闭界面。
        dialog.setNegativeButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    //资料开发中提示框
    private void showDevelopingDialog() {
        // The dialog can't be cancelled, and its only button finishes the activity.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("课程开发中，敬请期待");
        dialog.setCancelable(false);
        // 确定按钮，关闭界面
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    // 显示版本更新提醒对话框
    private void showUpdateDialog() {
        // Confirming shows the loading dialog and refreshes the book; the SUCCESS or FAILURE
        // ResultEvent then hides it. Cancelling only closes the dialog.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("检测到书本资源有更新，是否更新？");
        dialog.setCanceledOnTouchOutside(false);
        // 确定按钮，关闭对话框
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 显示加载进度框
                showLoadingDialog();

                // 更新书籍
                BookDataLoader.getInstance(readTextEntity.grade_id,
                                readTextEntity.term,
                                readTextEntity.book_type,
                                0,
                                12).refresh();
            }
        });
        // 取消按钮，取消对话框。
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    private void showSentenceResult(ArrayList<LessonSentenceEntity> sentences) {
        LessonResultDialog.newInstance(sentences).showDialog(this);
    }

    @Override
    public void onPause() {
        // Pauses the shared player and stops the current page's playback, so no audio runs while
        // the screen is hidden.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (currentPageView != null) {
            currentPageView.stopPlayback();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 清除点读view
        BookImageClickManager.getInstance().destroy();
        
        //释放媒体播放器
        if (mediaPlayer != null) {
            // Page views are cleared from the manager before the shared player they hold is
            // released.
            mediaPlayer.release();
        }
        // 反注册
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Error responses show the server message. Every path then hides the loading dialog
        // started for the book-info request.
        if (response.isSuccess()) {
            //成功
            switch (request.getType()) {
                //获取书信息
                case ApiRegistry.LESSON_BOOK_REQUEST:
                    //获取返回数据
                    LessonBookEntity bookInfo = (LessonBookEntity)response.getData();
                    //设置当前信息
                    readTextEntity.book_type = bookInfo.book_type;
                    // The book's volum is stored as term. Together with grade_id and book_type it
                    // forms the key for every DAO and loader call, so it must be set before
                    // loadBookData.
                    readTextEntity.term = bookInfo.volum;
                    readTextEntity.grade_id = bookInfo.grade_id;
                    loadBookData();
                break;
                case ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST:
                    // 显示结果
                    resultList = (List<ReadTextEntity>) response.getData();
                    // A null list is replaced with an empty one so later reads of resultList have
                    // a list to work on.
                    if (resultList != null) {
                        showScoreView();                        
                    }else{
                        resultList = new ArrayList<>();
                        toast("暂无用户答案");
                    }
                    break;
            }
        }else{
            
            toast(response.getMessage());
            
        }
        hideLoadingDialog();
    }
    @Override
    public void onFailure(Request request, String errorInfo) {
        hideLoadingDialog();
        toast(errorInfo);
    }
    
    /**
     * Uses the clicked view's tag as an index into resultList. With more than one attempt, tags 0
     * to 5 index directly and any other tag falls back to result 0; with one attempt, result 0 is
     * used. For example, tapping the second bar item (tag 1) opens resultList.get(1)'s sentence
     * data.
     */
    private class ScoreClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            ArrayList<LessonSentenceEntity> levelSentenceEntities = null;
            // 查看成绩
            int tag = (int)v.getTag();
            // 处理次数
            if (readCount > 1) {
                switch (tag) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        levelSentenceEntities = (ArrayList<LessonSentenceEntity>)resultList.get(tag).user_sentence_data;
                        break;
                    default:
                        levelSentenceEntities = (ArrayList<LessonSentenceEntity>)resultList.get(0).user_sentence_data;
                }
            }else{
                levelSentenceEntities = (ArrayList<LessonSentenceEntity>)resultList.get(0).user_sentence_data;
            }
            // 显示页面
            showSentenceResult(levelSentenceEntities);
        }
        
    }
    
    /**
     * Page views double as their own page keys, so isViewFromObject compares them by equality. A
     * page renders at creation only when its resources are present; otherwise it is prepared,
     * downloading first, once it becomes primary. destroyItem pairs with the register call in
     * showBookPage.
     */
    private class ResultPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // setPrimaryItem is called repeatedly, so work happens only when the primary object
            // changes.
            if (currentPageView == null || !currentPageView.equals(object)) {
                if (object instanceof BookImageClickView) {
                    currentPageView = (BookImageClickView)object;
                    // The manager is told which registered view is active, so click handling
                    // follows the page the user is on.
                    BookImageClickManager.getInstance().setActiveView(currentPageView);
                    // 没有初始化前点读，重新初始化
                    if (currentPageView.getTag() == null) {
                        // A null tag means createPageView skipped rendering because resources were
                        // missing, or an earlier download failed.
                        prepareBookPage(currentPageView, position);
                    }
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Before book data arrives, the pager reports no pages.
            if (bookPages != null) {
                return bookPages.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        /**
         * 创建页面
         */
        public View createPageView(ViewGroup container, int position) {
            BookImageClickView view = (BookImageClickView)LayoutInflater.from(LessonHomeworkResultActivity.this)
                    .inflate(R.layout.read_book_pager_item, container, false);
            // 资源齐全时直接显示点读页面
            if (collectMissingResources(position).size() == 0) {
                showBookPage(view, position);
            }

            // The view is added to the container before it is returned, as PagerAdapter requires.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
            if (object instanceof BookImageClickView) {
                // Removes the view from the manager, so a destroyed page no longer receives click
                // or playback handling.
                BookImageClickManager.getInstance().unregister((BookImageClickView)object);
            }
        }
    }
}
