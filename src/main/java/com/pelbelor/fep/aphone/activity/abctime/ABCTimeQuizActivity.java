/*
 * Runs a landscape, full-screen quiz over a book's questions, with one ViewPager page per question
 * and a row of numbered page buttons. Answers arrive as AbcTimeQuizEvent posts on the EventBus.
 * Each answer is stored on the matching entry of book.quiz. The screen then jumps to the first
 * unanswered question, or, once every question has an answer, builds a result, logs a submit event
 * and sends the result to the server. A successful response opens ABCTimeQuizResultActivity with
 * the same book and result and closes this screen. Time is measured twice: wall-clock time between
 * onResume and onPause feeds the duration event, and HomeworkTimerController seconds feed the
 * submitted result.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.SpacingItemDecoration;
import com.pelbelor.fep.aphone.dialog.AbcSimpleDialog;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookZipFileEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizAnswerEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizResultEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.event.AbcTimeQuizEvent;
import com.pelbelor.fep.aphone.event.ShareEvent;
import com.pelbelor.fep.aphone.fragment.abctime.ABCTimeQuizFragment;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.fep.aphone.util.abctime.ABCTimeBookWrapper;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 随堂测试
 *
 */
public class ABCTimeQuizActivity extends BaseActivity implements ViewPager.OnPageChangeListener, PlaybackController.PlayCompleteListener, RequestCallback {
    /**
     * Intent extra key under which start() stores the serialized book and initComponentValue()
     * reads it back.
     */
    public static final String BOOK_EXTRA = "BOOK";

    @ViewInject(R.id.title_bar)
    ABCTimeTitleBar titleBar;
    @ViewInject(R.id.tv_quiz_stem)
    TextView stemText;
    @ViewInject(R.id.iv_quiz_player)
    ImageView playerButton;
    @ViewInject(R.id.vp_option)
    ViewPager optionPager;
    @ViewInject(R.id.iv_left)
    ImageView leftArrow;
    @ViewInject(R.id.iv_right)
    ImageView rightArrow;
    @ViewInject(R.id.rv_page)
    RecyclerView pageList;

    private QuizPagerAdapter pagerAdapter;
    private PageNumberAdapter pageNumberAdapter;
    private ABCTimeBookEntity book;
    private ABCTimeQuizResultEntity resultEntity;
    /**
     * Instance from getInstance(); onPause stops it and onDestroy releases it.
     */
    private MediaPlayerController audioPlayer = MediaPlayerController.getInstance();
    private ABCTimeBookZipFileEntity zipFile;
    private HomeworkTimerController timer;
    /**
     * startTime is reset on every onResume, and usedTime adds each resumed span in milliseconds,
     * so two visits of 30 s and 20 s report "50000".
     */
    private long startTime, usedTime;
    /**
     * currentPage mirrors the ViewPager position and selects the stem, the audio file name and the
     * highlighted page number; correctCount is filled only by buildResult().
     */
    private int currentPage = 0, correctCount;
    private AbcSimpleDialog exitDialog;
    /**
     * Main-thread handler for the delayed auto-play and the one-second jump to the next question;
     * stopPlayback() and onDestroy() clear all of its pending callbacks.
     */
    private Handler handler = new Handler();

    /**
     * The timer exists before onCreate; initComponentValue() starts it, onResume resumes it, and
     * onPause and buildResult() stop it.
     */
    public ABCTimeQuizActivity() {
        timer = new HomeworkTimerController();
    }

    /**
     * The book must carry its quiz list, because the page count, stems and stored answers all come
     * from it.
     */
    public static void start(Context context, ABCTimeBookEntity data) {
        Intent intent = new Intent(context, ABCTimeQuizActivity.class);
        intent.putExtra(BOOK_EXTRA, data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_abctime_quiz);
        ViewUtils.inject(this);
        // Registration lets onEventMainThread receive answer events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        timer.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Adds the time since the last onResume to the running total before it is logged below.
        usedTime += (System.currentTimeMillis() - startTime);
        timer.stop();
        // The event below sends "0" when the book belongs to homework (homework_id above zero) and
        // "1" otherwise, with the total milliseconds as its value.
        audioPlayer.stop();
        // 课件学习时长
        OssUploadHelper.saveEvent(new OssEventEntity(
                OssEvent.QUIZ_DURATION
                , book.homework_id > 0 ? "0" : "1"
                , String.valueOf(book.id)
                , book.book_name
                , String.valueOf(usedTime)
                , null
                , String.valueOf(book.cid)
                , book.cat_name
                , book.scene));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        titleBar.releaseSound();
        timer.release();
        audioPlayer.release();
        // Drops queued auto-play and page-jump runnables so none of them touch views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void initComponentEvent() {
        playerButton.setOnClickListener(this);
        optionPager.addOnPageChangeListener(this);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Must run first, because every later setup step reads book; updateStem() indexes
        // book.quiz at 0, so the quiz list must not be empty.
        book = (ABCTimeBookEntity) getIntent().getSerializableExtra(BOOK_EXTRA);
        // zipFile lists the unpacked audio files that onClick searches by name.
        zipFile = new ABCTimeBookWrapper(book).getZipFile();
        setupTitleBar();
        // Only builds the exit dialog; the title bar's back button shows it later.
        showExitDialog();
        updateStem();
        setupPager();
        setupPageList();
        timer.start();
    }

    private void showExitDialog() {
        exitDialog = new AbcSimpleDialog.Builder()
                    .setContent("啊哦，退出后需要重新答题呦~")
                    .setLeft("取消")
                    .setRight("确认")
                    .setCallback(new AbcSimpleDialog.ClickCallback() {
                        @Override
                        public void onResult(int result) {
                            // Only result 1 finishes the activity, leaving without submitting; any
                            // other result keeps the quiz running.
                            if (result == 1) {
                                finish();
                            }
                        }
                    }).build();
    }

    private void updateStem() {
        // Reads the question at currentPage, so this call must follow any change to currentPage,
        // as it does in onPageSelected.
        ABCTimeQuizEntity quiz = book.quiz.get(currentPage);
        stemText.setText(quiz.title);
    }

    private void setupPageList() {
        pageNumberAdapter = new PageNumberAdapter(book.quiz);
        pageList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Adds an 18 dp gap, converted to pixels, between page-number items.
        pageList.addItemDecoration(new SpacingItemDecoration(context, DisplayUtils.dip2px(context, 18.0F)));
        pageList.setAdapter(pageNumberAdapter);
    }

    private void setupPager() {
        pagerAdapter = new QuizPagerAdapter(getSupportFragmentManager());
        optionPager.setAdapter(pagerAdapter);
        // Queues audio for the first question so that it plays without a page change.
        scheduleAutoPlay();
    }

    private void setupTitleBar() {
        titleBar.setBook(book);
        titleBar.setOnBackClickListener(new ABCTimeTitleBar.OnBackClickListener() {
            @Override
            public void onBackClick(View view) {
                exitDialog.showDialog(ABCTimeQuizActivity.this);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_quiz_player:
                // Audio files are matched by "q" plus the zero-based page, so page 0 plays
                // "q0.mp3"; when nothing matches, or the zip has no quiz list, the empty path is
                // still passed to playFile.
                String path = "";
                if (zipFile != null && zipFile.quiz != null) {
                    for (ABCTimeBookZipFileEntity.FileEntity entity : zipFile.quiz) {
                        if (entity.name.equals("q" + currentPage + ".mp3")) {
                            path = entity.path;
                            break;
                        }
                    }
                }
                audioPlayer.playFile(path, this);
                break;
            case R.id.iv_left:
                // Moves back one page; at page 0 nothing happens.
                if (optionPager.getCurrentItem() > 0) {
                    optionPager.setCurrentItem(optionPager.getCurrentItem() - 1);
                }
                break;
            case R.id.iv_right:
                if (optionPager.getCurrentItem() < optionPager.getAdapter().getCount()) {
                    optionPager.setCurrentItem(optionPager.getCurrentItem() + 1);
                }
                break;
        }
    }

    /**
     * Runs on the main thread; events without a quiz are ignored, otherwise the answer is stored
     * and navigation continues.
     */
    public void onEventMainThread(AbcTimeQuizEvent event) {
        if (event == null || event.quiz == null) {
            return;
        }
        recordAnswer(event.quiz);
        moveToUnanswered();
    }

    private void recordAnswer(ABCTimeQuizEntity quiz) {
        // Matches by id and writes into the book's own entry, which the page buttons and the
        // result screen later read.
        for (ABCTimeQuizEntity entity : book.quiz) {
            if (entity.id == quiz.id) {
                entity.result_arrow_id = quiz.result_arrow_id;
                // A fresh answer object replaces any earlier one for this question; its fields
                // keep their defaults unless an arrow id equals the chosen result_arrow_id.
                entity.user_answer = new ABCTimeQuizAnswerEntity();

                for (ABCTimeQuizEntity.ArrowEntity arrow : entity.arrows) {
                    if (arrow.id == entity.result_arrow_id) {
                        // The chosen arrow's is_answer becomes is_right, which buildResult()
                        // counts when it is 1.
                        entity.user_answer.is_right = arrow.is_answer;
                        entity.user_answer.quiz_id = quiz.id;
                        entity.user_answer.user_answer = entity.result_arrow_id;
                        entity.user_answer.use_time = quiz.use_time;
                    }
                }
                break;
            }
        }
        // Rebinds the page numbers so the answered question shows its correct or wrong background.
        pageNumberAdapter.setNewData(book.quiz);

    }

    private void moveToUnanswered() {
        // hasQuizLeft stays true only when no entry has a null user_answer, and that is the case
        // that submits.
        boolean hasQuizLeft = true;
        int nextUnansweredIndex = 0;

        // 寻找下一题
        for (int index = 0; index < book.quiz.size(); index++) {
            if (book.quiz.get(index).user_answer == null) {
                nextUnansweredIndex = index;
                hasQuizLeft = false;
                break;
            }
        }
        if (hasQuizLeft) {
            submitQuiz();
        } else {
            final int target = nextUnansweredIndex;
            // Waits one second before paging; onPageSelected then updates the stem and plays the
            // new audio.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    optionPager.setCurrentItem(target);
                }
            }, 1000);
        }
    }

    private void submitQuiz() {
        // Must come before the event below, because buildResult() sets the correctCount used for
        // the ratio.
        resultEntity = buildResult();
        // Logs correct answers over the total as a float string, so 3 of 4 gives "0.75", with the
        // same homework flag as the duration event.
        OssUploadHelper.saveEvent(new OssEventEntity(
                OssEvent.QUIZ_SUBMIT
                , book.homework_id > 0 ? "0" : "1"
                , String.valueOf(book.id)
                , book.book_name
                , String.valueOf((float)correctCount / (float)book.quiz.size())
                , null
                , String.valueOf(book.cid)
                , book.cat_name
                , book.scene));
        // homework_id 0 selects the standalone quiz result request, and any other value submits as
        // homework; onSuccess handles both the same way.
        if (book.homework_id == 0) {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.ABC_TIME_QUIZ_RESULT_REQUEST, resultEntity), this);
        } else {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.ABC_QUIZ_HOMEWORK_REQUEST, resultEntity), this);
        }
    }

    private ABCTimeQuizResultEntity buildResult() {
        correctCount = 0;
        ABCTimeQuizResultEntity result = new ABCTimeQuizResultEntity();
        result.book_id = book.id;
        result.homework_id = book.homework_id;
        result.homework_item_type = book.homework_item_type;
        // Stops the timer so that spend_time is fixed at submission.
        timer.stop();
        result.spend_time = timer.getElapsedSeconds();
        result.user_answer = new ArrayList<>();
        int score = 0;

        // Reads user_answer from every entry; moveToUnanswered() calls submitQuiz() only after all
        // of them are set.
        for (ABCTimeQuizEntity quiz : book.quiz) {
            if (quiz.user_answer.is_right == 1) {
                score += 100;
                correctCount++;
            }
            result.user_answer.add(quiz.user_answer);
        }
        result.score = score * 100 / book.quiz.size();
        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes from swipes, arrows, page buttons and the delayed jump all arrive here,
        // which keeps currentPage, the stem and the highlighted number in step.
        currentPage = position;
        updateStem();
        pageNumberAdapter.notifyDataSetChanged();
        // Stops the previous page's audio and cancels pending runnables before queuing the new
        // auto-play.
        stopPlayback();
        scheduleAutoPlay();
    }

    // 延迟自动播放当前题目的音频
    private void scheduleAutoPlay() {
        // After half a second, clicks the player button so that onClick finds and plays this
        // page's audio.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playerButton.performClick();
            }
        }, 500);
    }

    private void stopPlayback() {
        // Removes every pending runnable on the handler, including a queued jump to the next
        // question, not only auto-play.
        handler.removeCallbacksAndMessages(null);
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Hides the loading dialog shown by executeLoadingCanStop in submitQuiz().
        hideLoadingDialog();
        if (response.isSuccess()){
            switch (request.getType()) {
                case ApiRegistry.ABC_TIME_QUIZ_RESULT_REQUEST:
                case ApiRegistry.ABC_QUIZ_HOMEWORK_REQUEST:
                    // Both submit requests lead to the result screen with the book, whose quiz
                    // entries now hold the user answers, and the built result.
                    ABCTimeQuizResultActivity.start(this, book, resultEntity);
                    EventBus.getDefault().post(new ShareEvent());
                    finish();
                    break;
            }
        } else {
            // A server-side error shows its message and keeps this screen open.
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }

    /**
     * One fragment per question; each fragment receives its quiz entry and the book.
     */
    private class QuizPagerAdapter extends FragmentPagerAdapter {
        public QuizPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return book.quiz.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ABCTimeQuizFragment.newInstance(book.quiz.get(position), book);
        }
    }

    /**
     * Numbered buttons, one per question, each showing its position plus one.
     */
    private class PageNumberAdapter extends BaseQuickAdapter<ABCTimeQuizEntity, BaseViewHolder> {

        public PageNumberAdapter(@Nullable List<ABCTimeQuizEntity> data) {
            super(R.layout.item_quiz_page_number, data);
        }

        @Override
        protected void convert(final BaseViewHolder helper, ABCTimeQuizEntity item) {
            helper.setText(R.id.tv_page_num, String.valueOf(helper.getLayoutPosition() + 1));
            helper.getView(R.id.tv_page_num).setBackgroundResource(getPageBackground(item));
            // Highlights the button for currentPage; onPageSelected refreshes all items to move
            // the highlight.
            helper.getView(R.id.tv_page_num).setSelected(helper.getLayoutPosition() == currentPage);
            helper.getView(R.id.tv_page_num).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time, so a recycled holder jumps to the question
                    // it currently shows.
                    optionPager.setCurrentItem(helper.getLayoutPosition());
                }
            });
        }

        /**
         * Keeps the normal background until an arrow is chosen (result_arrow_id non-zero); the
         * chosen arrow's is_answer then picks wrong (0) or correct, and normal remains if no arrow
         * id matches.
         */
        private int getPageBackground(ABCTimeQuizEntity item) {
            int id = R.drawable.selector_quiz_page_number_normal;
            if (item.result_arrow_id != 0) {
                for (ABCTimeQuizEntity.ArrowEntity arrow : item.arrows) {
                    id = arrow.id == item.result_arrow_id
                            ? (arrow.is_answer == 0 ? R.drawable.selector_quiz_page_number_wrong : R.drawable.selector_quiz_page_number_correct)
                            : id;
                }
            }
            return id;
        }
    }
}
