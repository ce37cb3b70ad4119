/*
 * Plays a locally stored video for a course resource passed as a serializable extra, and times how
 * long the screen stays in the foreground. The continue button stays hidden until playback
 * completes. Tapping it then either submits a resource record to collect gold, submits a homework
 * result, or reopens StudyGuideActivity with the resource. Pausing the activity releases the
 * player and stops the stopwatch, and resuming restarts the timing. Destroying it clears the
 * player's saved progress for the file.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.gjyy.aphone.R;

import fm.jiecao.jcvideoplayer_lib.JCUtils;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class VideoActivity extends BaseActivity implements JCVideoPlayer.OnMediaPlayerStatusChangedListener, RequestCallback {
    @ViewInject(R.id.tv_name)
    TextView nameView;
    @ViewInject(R.id.jc_video_player)
    JCVideoPlayerStandard player;

    @ViewInject(R.id.btn_continue)
    Button continueButton;
    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_remark)
    TextView remarkView;

    /**
     * Set from the intent in initComponentValue; it stays null if the extra is missing, which is
     * why onDestroy checks it.
     */
    private CourseResourceEntity resource = null;
    /**
     * Started once playback is set up, stopped in onPause, resumed in onResume and released in
     * onDestroy. Its elapsed seconds become spend_time when a homework result is submitted.
     */
    private HomeworkTimerController stopwatch = new HomeworkTimerController();

    public static void start(Activity ctx, CourseResourceEntity resource) {
        Intent intent = new Intent(ctx, VideoActivity.class);
        intent.putExtra("RESOURCE", resource);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        continueButton.setOnClickListener(this);
        // Hidden here and made visible only by onMediaComplete, so the continue actions need a
        // finished playback.
        continueButton.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        if (resource == null) {
            // The return skips playVideo and stopwatch.start; the listeners are still set, because
            // onCreate calls initComponentEvent afterwards.
            finish();
            toast("视频资源出现问题");
            return;
        }

        nameView.setText(resource.title);
        nameView.setVisibility(View.INVISIBLE);
        titleView.setText(resource.title);

        playVideo();

        stopwatch.start();
    }

    private void playVideo() {
        // The file path comes from the first content element's video_id. If the file is missing,
        // the activity closes, but the stopwatch is still started by the caller.
        if (!getVideoFile().exists()) {
            toast("视频资源出现问题");
            finish();
        } else {
            remarkView.setText(resource.content.get(0).remark);

            player.setUp(getVideoFile().getAbsolutePath(), 0, "");
            JCVideoPlayerManager.setIsSoundOff(false);
            player.setOnMediaPlayerStatusChangedListener(this);

            // Playback starts half a second later on the inherited handler rather than right after
            // setUp.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    player.startVideo();
                }
            }, 500L);
        }
    }

    private File getVideoFile() {
        return new File(AppConfig.getVideoPath(resource.content.get(0).video_id));
    }

    @Override
    public void onBackPressed() {
        // When JCVideoPlayer.backPress() reports that it handled the press, the activity stays
        // open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_continue:
                // Three cases, checked in order. If the button is visible and get_gold differs
                // from gold, a resource record is submitted. Otherwise, in homework mode
                // (homework_id != 0), a score of -1 triggers a result submission with the measured
                // time, while any other score is set to 10000 and posted as an event. In all
                // remaining cases the activity returns with the current get_gold.
                if (continueButton.getVisibility() == View.VISIBLE && resource.get_gold != resource.gold) {
                    executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD, Integer.valueOf(resource.module_id), Integer.valueOf(10000), Integer.valueOf(4), Integer.valueOf(resource.index)), this);
                }
                // 作业模式
                else if (resource.homework_id != 0) {
                    if (resource.score == -1) {
                        stopwatch.stop();
                        resource.spend_time = stopwatch.getElapsedSeconds();
                        showLoadingDialog();
                        execute(RequestFactory.create(ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST, resource), this);
                    } else {
                        resource.score = 10000;
                        de.greenrobot.event.EventBus.getDefault().post(new CourseResourceEvent(resource));
                        finish();
                    }
                } else {
                    finishWithGold(resource.get_gold);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the gold on the resource before handing it to StudyGuideActivity, so the next screen
     * sees the updated value.
     */
    private void finishWithGold(int get_gold) {
        resource.get_gold = get_gold;
        StudyGuideActivity.launchFromResource(this, resource, false);
        finish();
    }


    @Override
    public void onSuccess(Request request, Response response) {
        // Both submit paths show a loading dialog, so it is hidden before any branch runs.
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.SUBMIT_RESOURCES_RECORD:
                if (response.isSuccess()) {
                    // An unsuccessful record reply does nothing here, which leaves the activity
                    // open so the user can tap continue again.
                    finishWithGold(((CourseGoldEntity) response.getData()).gold);
                }
                break;
            case ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST:
                if (response.isSuccess()) {
                    resource.score = 10000;
                    de.greenrobot.event.EventBus.getDefault().post(new CourseResourceEvent(resource));
                    finish();
                } else {
                    // A failed result with code 2 also posts a SyncEvent before the server's
                    // message is toasted.
                    if (response.getCode() == 2)
                        de.greenrobot.event.EventBus.getDefault().post(new SyncEvent());
                    toast(response.getMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.SUBMIT_RESOURCES_RECORD:
            case ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST:
                // Both submit types show the same retry toast; the activity stays open.
                toast("提交结果失败，请重试");
                break;
            default:
                break;
        }
    }

    @Override
    public void onMediaStart() {

    }

    @Override
    public void onMediaPause() {

    }

    @Override
    public void onMediaResume() {

    }

    @Override
    public void onMediaComplete() {
        // The only media callback with an effect; the others are left empty.
        continueButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMediaProgressChanged(int progress) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the player and stopping the stopwatch here keeps background time out of
        // spend_time.
        JCVideoPlayer.releaseAllVideos();
        stopwatch.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopwatch.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resource != null) {
            // Guarded because getVideoFile dereferences resource, which is null when the intent
            // had no resource.
            JCUtils.clearSavedProgress(player.getContext(), getVideoFile().getAbsolutePath());
        }
        stopwatch.release();
    }
}
