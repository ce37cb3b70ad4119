/*
 * Requests the word entries for the resource's material and catalog ids, then shows one
 * WordFragment per word in a pager with swipe paging turned off, so the next button is the only
 * way forward. Each page change stops the shared MediaPlayerController and posts a ValueEvent with
 * the word's id, and the first word's event is posted when the list arrives. On the last word, the
 * next button submits the homework result, submits a gold record, or opens the study guide.
 * Loading, empty and error states go through RequestLoadingView, whose retry sends the same
 * word-list request again. A HomeworkTimerController starts once words arrive and is stopped and
 * resumed with the activity.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.event.ValueEvent;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.fragment.study.WordFragment;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.MissingResourceHandler;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 单词
 */
public class WordsActivity extends BaseActivity implements RequestCallback {

    @ViewInject(R.id.tv_back) TextView backButton;
    @ViewInject(R.id.vp_words) HackyViewPager wordPager;
    @ViewInject(R.id.bt_next) Button nextButton;
    /**
     * Covers the pager while words load; shows the tip on failure or empty result and offers
     * retry.
     */
    @ViewInject(R.id.rl_loading) RequestLoadingView loadingView;
    @ViewInject(R.id.tv_title) TextView titleView;
    @ViewInject(R.id.sdv_guide) SimpleDraweeView guideImage;

    private CourseResourceEntity resource;

    private WordPagerAdapter pagerAdapter;
    /**
     * Shown when a homework resource yields no words.
     */
    private MissingResourceHandler homeworkHelper;

    /**
     * Replaced wholesale by the load response; the adapter and the page listener both read it by
     * index.
     */
    List<ReciteWordEntity> words = new ArrayList<>();
    private int currentPosition = -1;

    private HomeworkTimerController studyTimer = new HomeworkTimerController();

    /** 启动页面 */
    public static void start(Activity act, CourseResourceEntity resource) {
        Intent intent = new Intent(act, WordsActivity.class);
        intent.putExtra("RESOURCE", resource);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.words_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        guideImage.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        // The return keeps the rest of setup from running on a closing activity.
        if(resource == null || resource.content.size() == 0) {
            finish();
            return;
        }
        homeworkHelper = new MissingResourceHandler(this,resource,true);

        // The asset font is applied to the title and the next button only.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AndikaBasic.ttf");
        if (typeface != null) {
            titleView.setTypeface(typeface);
            nextButton.setTypeface(typeface);
        }
        titleView.setText(resource.title);

        // onSuccess calls notifyDataSetChanged on pagerAdapter, so the adapter initPager creates
        // must exist by the time the word-list response is handled.
        loadWords();
        initPager();
    }

    private void initPager() {
        // Both switches turn off swiping; pages advance only through setCurrentItem in onClick.
        wordPager.pagingEnabled = false;
        wordPager.setPagingScroll(false);
        pagerAdapter = new WordPagerAdapter(getSupportFragmentManager());
        wordPager.setAdapter(pagerAdapter);

        wordPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stops the previous word's audio before the new page's event goes out.
                MediaPlayerController.getInstance().stop();
                // Event type 1 carries the newly shown word's id.
                EventBus.getDefault().post(new ValueEvent(1, words.get(position).id));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void loadWords() {

        // One material_id per content item, in order; for three items this gives three ids. The
        // catalog list holds the single catalog_id, and the last request argument is true for
        // homework.
        int s = 0;
        final List<Integer> materialIds = new ArrayList<Integer>();
        for (; s < resource.content.size(); s++) {
            materialIds.add(resource.content.get(s).material_id);
        }
        final List<Integer> catalogIds = new ArrayList<Integer>();
        catalogIds.add(resource.catalog_id);

        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        // The lists are final and captured, so a retry sends exactly the first request again.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载单词信息，请稍候");
                execute(RequestFactory.create(ApiRegistry.BOOK_WORD_LIST_REQUEST2, materialIds, catalogIds, resource.homework_id != 0), WordsActivity.this);
            }
        });

        loadingView.showLoading("正在加载单词信息，请稍候");
        execute(RequestFactory.create(ApiRegistry.BOOK_WORD_LIST_REQUEST2, materialIds, catalogIds, resource.homework_id != 0), WordsActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.bt_next:
                // Advances while not on the last word; with 5 words, item 3 moves to 4, and a tap
                // on item 4 goes to submission.
                if (wordPager.getCurrentItem() < words.size() - 1)
                    wordPager.setCurrentItem(wordPager.getCurrentItem() + 1);
                else {
                    // Here homework is checked before gold: homework with score -1 submits the
                    // result with elapsed seconds, while other scores are marked 10000 and closed
                    // locally.
                    if (resource.homework_id != 0) {
                        if(resource.score == -1){
                            // 作业要求交结果
                            // 先停止计时
                            studyTimer.stop();
                            resource.spend_time = studyTimer.getElapsedSeconds();
                            showLoadingDialog();
                            execute(RequestFactory.create(ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST,resource),this);
                        }else {
                            resource.score = 10000;
                            EventBus.getDefault().post(new CourseResourceEvent(resource));
                            finish();
                        }
                    } else {
                        // Outside homework, a gold record is sent only while get_gold differs from
                        // gold; otherwise the guide opens directly.
                        if(resource.get_gold != resource.gold)
                            executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD, resource.module_id, 10000, 4, resource.index), this);
                        else
                            goToStudyGuide(resource.get_gold);
                    }
                }
                break;
            case R.id.sdv_guide:
                // A tap hides the guide image before its 2-second timeout.
                v.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onPause() {
        studyTimer.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        studyTimer.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops pending posts, including the delayed guide-image hide, so none run after destroy.
        handler.removeCallbacksAndMessages(null);
        studyTimer.release();
        MediaPlayerController.getInstance().release();
        // Clears the static animation reference so it does not outlive this screen.
        WordFragment.currentAnimation = null;
        super.onDestroy();
    }

    /**
     * 跳转到指导信息
     *
     * @param get_gold 获得的金币，-1 时不更新
     */
    private void goToStudyGuide(int get_gold) {
        if(get_gold != -1)
            resource.get_gold = get_gold;

        // Unlike the submit paths, this activity stays open after the guide is launched.
        StudyGuideActivity.launchFromResource(this, resource, false);
    }


    private class WordPagerAdapter extends FragmentStatePagerAdapter {
        WordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment per position, built from the word at that index.
            return WordFragment.newInstance(words.get(i), true);
        }

        @Override
        public int getCount() {
            // Zero until the word list arrives, so the pager starts empty.
            return words.size();
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        switch (request.getType()){
            case ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST:
                if(response.isSuccess()){
                    resource.score = 10000;
                    EventBus.getDefault().post(new CourseResourceEvent(resource));
                    finish();
                }
                else {
                    if(response.getCode() == 2)//需要同步
                        EventBus.getDefault().post(new SyncEvent());
                    toast(response.getMessage());
                }
                break;
            case ApiRegistry.BOOK_WORD_LIST_REQUEST2:
                if (response.isSuccess()) {
                    // A null result is replaced by an empty list so the size checks and later
                    // indexing don't fail.
                    words = (List<ReciteWordEntity>) response.getData();
                    if (words == null)
                        words = new ArrayList<>();
                    loadingView.updateEmptyState(words, "暂时没有单词信息哦");
                    if (words != null && words.size() > 0) {
                        pagerAdapter.notifyDataSetChanged();

                        // The study timer starts only after words exist, so load time and empty
                        // results are not counted.
                        studyTimer.start();

                        showGuideImage();

                        // Page 0 is shown without a page change, so its event is posted here.
                        if (currentPosition == -1)
                            EventBus.getDefault().post(new ValueEvent(1, words.get(0).id));
                        break;
                    }else {
                        if(resource.homework_id != 0){
                            // Non-homework resources with no words just show the empty tip.
                            homeworkHelper.show();
                        }
                    }
                } else
                    loadingView.showTip(response.getMessage());
                // 没有取到单词时不进入下一个分支
                break;
            case ApiRegistry.SUBMIT_RESOURCES_RECORD:
                if (response.isSuccess()) {
                    CourseGoldEntity entity = (CourseGoldEntity) response.getData();
                    // A missing entity leaves the user on this screen.
                    if(entity!=null) {
                        goToStudyGuide(entity.gold);
                    }
                }
                break;
        }
    }


    /**
     * 显示引导信息
     */
    private void showGuideImage() {
        ImageLoader.display(guideImage, ImageLoader.getResourceUri(R.drawable.scratch_guide));
        // The guide hides itself after 2000 ms unless tapped away first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                guideImage.setVisibility(View.GONE);
            }
        }, 2000);
    }


    @Override
    public void onFailure(Request request, String message) {
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.SUBMIT_RESOURCES_RECORD:
            case ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST:
                toast("提交结果失败，请重试");
                break;
            case ApiRegistry.BOOK_WORD_LIST_REQUEST2:
                // The tip appears in loadingView, whose retry listener resends the word-list
                // request.
                loadingView.showTip(message);
                break;
        }
    }

}
