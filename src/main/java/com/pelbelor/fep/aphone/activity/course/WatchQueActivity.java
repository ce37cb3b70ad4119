/*
 * Shows a resource's content items as swipeable pages, each with text, an optional image and an
 * optional audio row, and plays the selected page's audio through the shared MediaPlayerController
 * singleton. The pager adapter builds a holder per page and stores it in itemHolders only for
 * items with audio. Page selection and the adapter's first-page auto-play set currentHolder, and
 * every player callback and the 300 ms progress timer update only that holder's button, seek bar
 * and time label. The next button, shown on the last page, submits a gold record, submits the
 * homework result, or opens the study guide, and the request callbacks then finish or move on. A
 * HomeworkTimerController measures study time: it is paused and resumed with the activity and
 * stopped before a homework submission.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.viewpagerindicator.CirclePageIndicator;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

/**
 * 看题听音
 */
public class WatchQueActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, RequestCallback {
    @ViewInject(R.id.tv_back) TextView backButton;
    @ViewInject(R.id.tv_title) TextView titleView;
    @ViewInject(R.id.vp_ques) ViewPager questionPager;
    @ViewInject(R.id.indicator) CirclePageIndicator pageIndicator;
    @ViewInject(R.id.btn_next) Button nextButton;
    /**
     * Read from the "RESOURCE" extra; its content list sets the page count, and its gold,
     * get_gold, homework_id and score fields choose the next-button branch.
     */
    private CourseResourceEntity resource;

    /**
     * Indexed by page position; entries stay null for items without audio. instantiateItem writes
     * into it, so it must be allocated before the pager builds its first page.
     */
    private QuestionItemHolder[] itemHolders;
    /**
     * Holder of the page whose audio was last started; player callbacks and the timer touch only
     * this one.
     */
    private QuestionItemHolder currentHolder;
    private MediaPlayerController audioPlayer;
    private PlaybackController.PlaybackListener playerListener;
    private PlaybackController.PlayCompleteListener progressListener;
    private Timer progressTimer;
    /**
     * Page whose audio the play button replays when playback is finished or idle.
     */
    private int currentIndex;
    /**
     * True while the user drags the seek bar, so timer ticks don't move the thumb under the
     * finger; cleared 200 ms after release.
     */
    private boolean seeking = false;
    /**
     * Page 0 is shown at start without a page change, so its audio is started from instantiateItem
     * instead; this flag makes that happen once.
     */
    private boolean autoStartPending = true;

    /**
     * Started only when there is content; elapsed seconds are copied into spend_time before a
     * homework submission.
     */
    private HomeworkTimerController studyTimer = new HomeworkTimerController();


    // 暂停，播放图标资源
    private int pauseIconRes = R.drawable.media_pause_green2;
    private int playIconRes = R.drawable.media_start_green2;

    /**
     * 跳转到这里
     */
    public static void start(Activity activity, CourseResourceEntity resource) {
        // The resource travels as a serializable extra under "RESOURCE", the same key
        // initComponentValue reads back.
        Intent intent = new Intent(activity, WatchQueActivity.class);
        intent.putExtra("RESOURCE", resource);
        activity.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_ques_activity);
        ViewUtils.inject(this);
        // Listeners are wired before initComponentValue, which may call finish() on empty content.
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        // With no content the activity closes before initPlayer, so audioPlayer stays null;
        // onResume, onPause and onDestroy check for that.
        if (resource.content == null || resource.content.size() == 0) {
            finish();
        } else {
            titleView.setText(resource.title);

            questionPager.setAdapter(new QuestionPagerAdapter());
            questionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Once shown on the last page, the button is never hidden again by this
                    // listener.
                    if (position == resource.content.size() - 1) {
                        nextButton.setVisibility(View.VISIBLE);
                    }

                    // Selecting a page without audio leaves currentHolder, currentIndex and
                    // playback as they were.
                    if (!TextUtils.isEmpty(resource.content.get(position).audio_url)) {
                        // Expected non-null: instantiateItem stores a holder for every item with
                        // audio, and the offscreen limit below keeps all pages instantiated.
                        currentHolder = itemHolders[position];
                        // Only the current page's seek bar reports drags to this activity.
                        currentHolder.seekBar.setOnSeekBarChangeListener(WatchQueActivity.this);
                        currentIndex = position;
                        playItemAudio(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            pageIndicator.setViewPager(questionPager);
            questionPager.setCurrentItem(0);
            // A limit equal to the item count keeps every page alive, so stored holders keep
            // pointing at attached views.
            questionPager.setOffscreenPageLimit(resource.content.size());
            // With one item, onPageSelected never fires for the last page, so the button is shown
            // here.
            if (resource.content.size() == 1) {
                nextButton.setVisibility(View.VISIBLE);
            }


            itemHolders = new QuestionItemHolder[resource.content.size()];

            initPlayer();

            studyTimer.start();
        }
    }

    /**
     * 初始化播放器
     */
    private void initPlayer() {
        // Shared player; setListener replaces any listener set elsewhere, which is why
        // playItemAudio sets it again before each play.
        audioPlayer = MediaPlayerController.getInstance();
        playerListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onComplete() {
                if (currentHolder != null) {
                    currentHolder.playButton.setImageResource(playIconRes);
                    currentHolder.timeText.setText("0:00/0:00");
                    currentHolder.seekBar.setProgress(0);
                    audioPlayer.reset();
                }
            }

            @Override
            public void onStop() {
                if (currentHolder != null) {
                    currentHolder.playButton.setImageResource(playIconRes);
                }
            }

            @Override
            public void onStart() {
                if (currentHolder != null) {
                    Logger.debug("total:"+audioPlayer.getDuration());
                    currentHolder.seekBar.setMax(audioPlayer.getDuration());
                    currentHolder.playButton.setImageResource(pauseIconRes);
                    startProgressTimer();
                }
            }

            @Override
            public void onPause() {
                if (currentHolder != null) {
                    currentHolder.playButton.setImageResource(playIconRes);
                }
            }
        };

        // Passed into each playStream call; it resets the row and player when that stream
        // completes.
        progressListener = new PlaybackController.PlayCompleteListener() {
            @Override
            public void onComplete() {
                currentHolder.timeText.setText("0:00/0:00");
                currentHolder.seekBar.setProgress(0);
                audioPlayer.reset();
            }
        };
        audioPlayer.setListener(playerListener);
    }

    private void playItemAudio(int position) {
        // Re-register in case another user of the singleton replaced the listener.
        audioPlayer.setListener(playerListener);
        // Start offset 0, so every call plays the item from its beginning.
        audioPlayer.playStream(resource.content.get(position).audio_url, progressListener, 0);
        // Routes the button to the iv_playerState case in onClick.
        currentHolder.playButton.setOnClickListener(this);
    }

    /**
     * 启动进度条的timer
     */
    private void startProgressTimer() {
        // Cancels any earlier timer so only one ticks at a time.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // The task cancels this local timer, not progressTimer, so a task whose timer was replaced
        // still stops the right one.
        final Timer timer = new Timer();
        progressTimer = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once playback is not active; onStart schedules a fresh timer when
                // playback starts again.
                if(!audioPlayer.isActive()){
                    timer.cancel();
                    return;
                }
                // Ticks run on the Timer's background thread, so the view update is posted through
                // handler instead of touching views here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentHolder != null) {
                            String currentTime = formatTime(audioPlayer.getCurrentPosition()) + "/" + formatTime(audioPlayer.getDuration());
                            // The time label also waits while dragging, so label and thumb change
                            // together.
                            if(!seeking) {
                                currentHolder.seekBar.setProgress(audioPlayer.getCurrentPosition());
                                currentHolder.timeText.setText(currentTime);
                            }
                        }
                    }
                });
            }
        };
        // First tick at once, then every 300 ms.
        progressTimer.schedule(task, 0, 300);
    }

    /**
     * 格式化显示时间
     */
    public static String formatTime(int time) {
        // Milliseconds to m:ss; seconds get a leading zero below 10. For 65000 ms: 65 s gives
        // "1:05"; for 75400 ms: 75 s gives "1:15". Minutes are not capped, so 3600000 ms gives
        // "60:00".
        if (time / 1000 % 60 < 10) {
            return time / 1000 / 60 + ":" + "0" + time / 1000 % 60;
        } else {
            return time / 1000 / 60 + ":" + time / 1000 % 60;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_next:
                // The gold check comes first, so a homework resource whose get_gold differs from
                // gold still takes this path. It sends module_id, 10000, 4 and index; onSuccess
                // then opens the study guide with the returned gold.
                if(nextButton.getVisibility() == View.VISIBLE && resource.get_gold != resource.gold){
                    executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD, resource.module_id, 10000, 4, resource.index),this);
                }else if (resource.homework_id != 0) {
                    // A score of -1 sends the result to the server; any other score skips the
                    // request and marks the resource done locally.
                    if(resource.score == -1){
                        // 作业要求交结果
                        // 先停止计时
                        studyTimer.stop();
                        // Elapsed time is taken after stopping, so it excludes time spent waiting
                        // on the request.
                        resource.spend_time = studyTimer.getElapsedSeconds();
                        showLoadingDialog();
                        execute(RequestFactory.create(ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST,resource),this);
                    }else {
                        resource.score = 10000;
                        EventBus.getDefault().post(new CourseResourceEvent(resource));
                        finish();
                    }
                } else {
                    // goToStudyGuide keeps the stored get_gold unless given a value other than -1.
                    goToStudyGuide(resource.get_gold);
                }
                break;
            case R.id.iv_playerState:
                // Toggle: active pauses; paused resumes where it stopped; finished or any other
                // state replays the current item from 0.
                if (audioPlayer.isActive()) {
                    //暂停
                    audioPlayer.pause();
                } else {
                    if(audioPlayer.getState() == PlaybackController.PlaybackState.MEDIA_FINISHED)
                        playItemAudio(currentIndex);
                    else if(audioPlayer.getState() == PlaybackController.PlaybackState.MEDIA_PAUSED)
                        audioPlayer.resume();
                    else
                        playItemAudio(currentIndex);
                }
                break;
        }
    }

    /**
     * 跳到学习指导
     */
    private void goToStudyGuide(int get_gold) {
        // -1 means no new value, so the stored get_gold is kept.
        if(get_gold != -1)
            resource.get_gold = get_gold;
        // This activity closes after the guide is launched.
        StudyGuideActivity.launchFromResource(this, resource, false);
        finish();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        switch (request.getType()){
            case ApiRegistry.SUBMIT_RESOURCES_RECORD:
                if(response.isSuccess()){
                    CourseGoldEntity entity = (CourseGoldEntity) response.getData();
                    // The server's gold becomes get_gold before the guide opens; an unsuccessful
                    // response leaves the user on this screen with no message.
                    goToStudyGuide(entity.gold);
                }
                break;
            case ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST:
                if(response.isSuccess()){
                    resource.score = 10000;
                    EventBus.getDefault().post(new CourseResourceEvent(resource));
                    finish();
                }else {
                    // Code 2 also posts a SyncEvent. The message is shown either way and the
                    // activity stays open, so the user can tap next again.
                    if(response.getCode() == 2)//需要同步
                        EventBus.getDefault().post(new SyncEvent());
                    toast(response.getMessage());
                }
                break;
        }
    }

    @Override
    public void onFailure(Request request, String message) {
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.SUBMIT_RESOURCES_RECORD:
            case ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST:
                toast("提交结果失败，请重试");
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds because the max was set to the duration in onStart.
        audioPlayer.seekTo(seekBar.getProgress());
        // Keeps timer updates suppressed for 200 ms after the seek before the timer may move the
        // thumb again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                seeking = false;
            }
        },200);
    }

    private class QuestionPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return resource.content.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int i) {
            // Inflated without attaching; the view is added to the container below and returned as
            // the page key.
            View view = LayoutInflater.from(WatchQueActivity.this.getBaseContext()).inflate(R.layout.watch_ques_item, viewGroup,false);
            QuestionItemHolder itemHolder = new QuestionItemHolder(view);
            itemHolder.contentText.setText(resource.content.get(i).material_content);
            if (!TextUtils.isEmpty(resource.content.get(i).image_url)) {
                ImageLoader.display(itemHolder.questionImage, ImageLoader.toUri(resource.content.get(i).image_url));
                itemHolder.questionImage.setVisibility(View.VISIBLE);
            } else
                itemHolder.questionImage.setVisibility(View.GONE);

            if (TextUtils.isEmpty(resource.content.get(i).audio_url)) {
                itemHolder.seekBarLayout.setVisibility(View.GONE);
            } else {
                itemHolder.seekBarLayout.setVisibility(View.VISIBLE);
                // Only audio items are stored, matching the audio_url check in onPageSelected.
                itemHolders[i] = itemHolder;

                //第一题进来自动播放
                if(autoStartPending && i == 0) {
                    autoStartPending = false;
                    currentHolder = itemHolder;
                    currentHolder.seekBar.setOnSeekBarChangeListener(WatchQueActivity.this);
                    currentIndex = 0;
                    playItemAudio(0);
                }
            }

            viewGroup.addView(itemHolder.itemView);
            return itemHolder.itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Page keys are the item views themselves, per isViewFromObject.
            if (object instanceof View)
                container.removeView((View) object);
        }
    }

    /**
     * Fields are injected from one inflated item view; itemView keeps that view for adding and
     * removing.
     */
    static class QuestionItemHolder {
        @ViewInject(R.id.tv_ques_content)TextView contentText;
        @ViewInject(R.id.sdv_question_img)SimpleDraweeView questionImage;
        @ViewInject(R.id.tv_playerTime)TextView timeText;
        @ViewInject(R.id.iv_playerState)ImageView playButton;
        @ViewInject(R.id.seekBar)SeekBar seekBar;
        @ViewInject(R.id.ll_seekBar)LinearLayout seekBarLayout;
        View itemView;

        public QuestionItemHolder(View view) {
            ViewUtils.inject(this, view);
            this.itemView = view;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes any paused audio on return, including audio the user paused with the play
        // button, since the player state does not tell the two apart.
        if (audioPlayer != null && audioPlayer.getState() == PlaybackController.PlaybackState.MEDIA_PAUSED)
            audioPlayer.resume();

        studyTimer.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioPlayer != null) {
            // Audio stops while the screen is not in the foreground; onResume picks it up from the
            // paused state.
            audioPlayer.pause();
        }
        studyTimer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player when the screen is destroyed.
        if (audioPlayer != null)
            audioPlayer.release();

        studyTimer.release();
    }
}
