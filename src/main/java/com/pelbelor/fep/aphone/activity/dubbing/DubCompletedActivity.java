/*
 * Shows a finished dub video, starts it playing, and runs a multi-step publish flow from the
 * send/share button: upload the audio, submit the dub result, then either submit it as homework or
 * share it. The flags audioUploaded, dubSubmitted and homeworkSubmitted record how far that chain
 * got, so each tap resumes at the first step that has not yet succeeded. Request results come back
 * through onSuccess, which starts the next request in the chain; recording the study result may
 * also open the study guide. EventBus posts tell other screens to close, refresh or sync, and the
 * local video file is deleted in onDestroy.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.course.StudyGuideActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.FlagEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.dubbing.DubEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UploadRespEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubResultEntity;
import com.pelbelor.fep.aphone.fragment.dubbing.MembersDubCompletedFragment;
import com.pelbelor.fep.aphone.fragment.dubbing.UnMembersCompletedFragment;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import fm.jiecao.jcvideoplayer_lib.JCUtils;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.HashUtils;

/**
 * 文件描述：发布并分享
 */
public class DubCompletedActivity extends BaseActivity implements RequestCallback {
    /**
     * Intent extra keys written by launch and read back in initComponentValue, so both sides must
     * use the same constants.
     */
    private static final String COURSE_RESOURCE_KEY = "KEY_COURSE_RESOURCE";
    private static final String DUB_RESULT_KEY = "DUB_RESULT";
    private static final String DUB_ENTITY_KEY = "KEY_DUB_ENTITY";

    /**
     * Copies the SparseArray values in key order into an ArrayList so they can travel as a
     * Serializable extra; the SparseArray keys are dropped, and an empty array gives an empty
     * list.
     */
    public static void launch(Context context, CourseResourceEntity courseResource, UserDubResultEntity dubResult, SparseArray<DubEntity> dubEntity) {
        Intent intent = new Intent(context, DubCompletedActivity.class);

        intent.putExtra(COURSE_RESOURCE_KEY, courseResource);
        intent.putExtra(DUB_RESULT_KEY, dubResult);
        List<DubEntity> dubs= new ArrayList<>();
        for (int i=0;i< dubEntity.size();i++){
            dubs.add(dubEntity.valueAt(i));
        }
        // The cast holds because the list is an ArrayList; initComponentValue hands this value
        // unchanged to the members fragment.
        intent.putExtra(DUB_ENTITY_KEY, (Serializable) dubs);

        context.startActivity(intent);
    }

    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.jc_video_player)
    private JCVideoPlayerStandard videoPlayer;
    @ViewInject(R.id.fl_refresh)
    FrameLayout refreshLayout;
    @ViewInject(R.id.fl_send_share)
    FrameLayout sendShareLayout;
    @ViewInject(R.id.tv_share)
    private TextView shareButton;

    private CourseResourceEntity courseResource;
    private UserDubResultEntity dubResult;

    private BaseFragment currentFragment;
    private List<BaseFragment> fragments;

    /**
     * Progress flags for the send/share chain; each is set only in onSuccess after its request
     * succeeds, and onClick checks them in this order.
     */
    private boolean audioUploaded = false;
    private boolean dubSubmitted = false;
    private boolean homeworkSubmitted= false;
    /**
     * Set from the SUBMIT_DUB_RESULT response and used for the homework requests and the share
     * link; it stays 0 until then.
     */
    private int dubId;   // 配音结果id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_completed);

        // Injection must run before initComponentEvent and initComponentValue, because both use
        // the injected views.
        ViewUtils.inject(this);
        initComponentEvent();
        // This also builds the fragments list, which onResume indexes on every resume.
        initComponentValue();
    }

    @Override
    public void initComponentValue() {
        Intent intent = getIntent();
        courseResource = (CourseResourceEntity) intent.getSerializableExtra(COURSE_RESOURCE_KEY);
        dubResult = (UserDubResultEntity) intent.getSerializableExtra(DUB_RESULT_KEY);
        Serializable dubEntity = intent.getSerializableExtra(DUB_ENTITY_KEY);

        // Needs content to hold at least one item; get(0) throws on an empty list.
        titleView.setText(courseResource.content.get(0).material_title);
        // 布置作业
        if (courseResource.homework_id!=0) {
            shareButton.setText("提交作业");
        } else {
            if(courseResource.is_course_dub){
                shareButton.setText("完成");
            }else{
                shareButton.setText("发布并分享");
            }
        }

        videoPlayer.setUp(dubResult.user_video_path, 0, "");
        videoPlayer.thumbImageView.setImageURI(ImageLoader.toUri(courseResource.content.get(0).image_url));

        // Clicks the player's start button after one second so the video plays without user
        // action.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPlayer.startButton.performClick();
            }
        }, 1000);

        initFragments(dubEntity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Homework and class dubbing always use fragment 0. Otherwise fragment 0 is used only with
        // the ZHL_DUB_EVALUATION purview, and fragment 1 without it. This runs on every resume, so
        // a purview change while away switches the fragment.
        if (courseResource.homework_id != 0 || courseResource.is_course_dub) {
            switchFragment(fragments.get(0));
        } else if (!CoursePurview.hasPurview("ZHL_DUB_EVALUATION")) {
            switchFragment(fragments.get(1));
        } else {
            switchFragment(fragments.get(0));
        }
    }

    /**
     * onResume depends on this order: index 0 is the members fragment, index 1 the non-members
     * one.
     */
    private void initFragments(Serializable dubEntity) {
        fragments = new ArrayList<>();
        fragments.add(MembersDubCompletedFragment.newInstance(dubResult, dubEntity));
        fragments.add(UnMembersCompletedFragment.newInstance(dubResult));
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        sendShareLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.fl_refresh:
                // FlagEvent(true) is posted before the dubbing screen restarts and this one
                // closes.
                EventBus.getDefault().post(new FlagEvent(true));
                DubbingActivity.start(this, courseResource);
                finish();
                break;
            case R.id.fl_send_share:
                // Example: the first tap uploads the audio. If the upload succeeded but the
                // submission failed, the next tap goes straight to SUBMIT_DUB_RESULT.
                if (!audioUploaded) {
                    executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPLOAD_FILE_REQUEST, dubResult.user_audio_path, "m4a"), this);
                } else {
                    if (!dubSubmitted) {
                        execute(RequestFactory.create(ApiRegistry.SUBMIT_DUB_RESULT, dubResult), this);
                    } else {
                        //提交作业
                        if((courseResource.homework_id!=0)&&!homeworkSubmitted){
                            if(courseResource.is_course_dub){
                                executeLoadingCanStop(RequestFactory.create(ApiRegistry.COURSE_DUB_HOMEWORK_REQUEST, courseResource,dubId ), this);
                            }else{
                                executeLoadingCanStop(RequestFactory.create(ApiRegistry.DUB_RESULT_REQUEST, courseResource,dubId), this);
                            }
                        }else{
                            shareDubResult(dubId);
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When the player consumes the back press, such as leaving full screen, the activity stays
        // open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and releases all player instances whenever the screen leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * Hides the current fragment and then adds the target, or shows it if it was already added; it
     * does nothing when the target is already current.
     */
    private void switchFragment(BaseFragment fragment) {
        if (currentFragment != fragment) {
            if (!fragment.isAdded()) { // 先判断是否被add过
                if (currentFragment != null) {
                    getSupportFragmentManager().beginTransaction().hide(currentFragment).add(R.id.frameLayout, fragment).commit(); // 隐藏当前的fragment，add下一个到Activity中
                } else {
                    getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, fragment).commit(); // add到Activity中
                }
            } else {
                getSupportFragmentManager().beginTransaction().hide(currentFragment).show(fragment).commit(); // 隐藏当前的fragment，显示下一个
            }
            currentFragment = fragment;
        }
    }

    /**
     * 提交作业结果提示
     */
    private void showSubmitSuccessDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，乐配音作业已提交成功！");
        // Not cancelable, so the confirm tap is the only way out; that tap posts the
        // close/resource events and finishes the activity.
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(courseResource.is_course_dub){
                    notifyDubCompleted();
                }else{
                    notifyCourseRefresh();
                }

                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 发送关闭事件，并回传带配音id的课程资源
     */
    private void notifyDubCompleted(){
        EventBus.getDefault().post(new CloseEvent());

        //提交成功后这里要手动修改courseResource的 dub_id字段
        courseResource.dub_id=dubId;

        CourseResourceEvent event = new CourseResourceEvent(courseResource);
        EventBus.getDefault().post(event);
    }

    /**
     * 发送关闭事件
     */
    private void notifyCourseRefresh(){
        EventBus.getDefault().post(new CloseEvent());
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SUBMIT_DUB_RESULT: { // 提交配音结果
                    hideLoadingDialog();

                    EventBus.getDefault().post(new FlagEvent(true));
                    // The study record is requested at once. The same score*100 value is also
                    // stored in courseResource.score below.
                    execute(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD, dubResult.module_id, dubResult.score * 100, dubResult.star, courseResource.index), this);
                    try {
                        // dubSubmitted is set before parsing. If dub_id is missing or not a
                        // Double, the cast throws into the catch, and dubId keeps its previous
                        // value.
                        dubSubmitted = true;
                        Map map = (Map) response.getData();
                        dubId= ((Double)map.get("dub_id")).intValue();
                        courseResource.score = dubResult.score * 100;

                        //布置作业
                        if (courseResource.homework_id!=0) {
                            // A loading dialog is shown again because it was hidden above, and the
                            // homework request is about to run.
                            showLoadingDialog();
                            if(courseResource.is_course_dub){    // 课堂作业
                                execute(RequestFactory.create(ApiRegistry.COURSE_DUB_HOMEWORK_REQUEST, courseResource,dubId ), this);
                            }else{
                                execute(RequestFactory.create(ApiRegistry.DUB_RESULT_REQUEST, courseResource,dubId), this);
                            }
                        } else {
                            //非课堂配音时分享
                            if(!courseResource.is_course_dub){
                                shareDubResult(dubId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case ApiRegistry.UPLOAD_FILE_REQUEST: // 上传音频
                    UploadRespEntity uploadRespEntity = (UploadRespEntity) response.getData();
                    // A null response or empty URL leaves audioUploaded false, so the next tap
                    // uploads again; on success the URL is stored in dubResult before the
                    // submission that carries it.
                    if (uploadRespEntity != null && !TextUtils.isEmpty(uploadRespEntity.url)) {
                        audioUploaded = true;
                        dubResult.user_audio_url = uploadRespEntity.url;
                        execute(RequestFactory.create(ApiRegistry.SUBMIT_DUB_RESULT, dubResult), this);
                    } else {
                        hideLoadingDialog();
                        toast("提交失败，请重试");
                    }
                    break;
                case ApiRegistry.SUBMIT_RESOURCES_RECORD: // 提交学习结果
                    hideLoadingDialog();
                    CourseGoldEntity entity = (CourseGoldEntity) response.getData();
                    if (entity != null) {
                        // Sends the oral test result only when the gold record came back non-null.
                        execute(RequestFactory.create(ApiRegistry.ORAL_TEST_RESULT_REQUEST_216, dubResult.module_id, 0, dubResult.user_yun_url, dubResult.result_time, courseResource.oral_coefficient, dubResult.result_jsons, dubResult.score * 100, dubResult.star), this);

                        //课堂配音：记录金币后进入学习指引页面
                        if(courseResource.is_course_dub&&(courseResource.homework_id==0)){
                            courseResource.get_gold = entity.gold;
                            StudyGuideActivity.launchFromResource(DubCompletedActivity.this, courseResource, false);
                            finish();
                        }
                    }
                    break;
                // Both homework kinds share one success path, which marks the homework submitted
                // so a later tap shares instead.
                case ApiRegistry.DUB_RESULT_REQUEST: // 普通作业
                case ApiRegistry.COURSE_DUB_HOMEWORK_REQUEST: // 课堂配音作业
                    hideLoadingDialog();
                    homeworkSubmitted = true;
                    showSubmitSuccessDialog();
                    break;
            }
        } else {
            // Response code 2 from either homework request posts a SyncEvent. Every failed
            // response then hides the dialog and shows the server message.
            if ((request.getType() == ApiRegistry.DUB_RESULT_REQUEST && response.getCode() == 2) || (request.getType() == ApiRegistry.COURSE_DUB_HOMEWORK_REQUEST && response.getCode() == 2)) {
                EventBus.getDefault().post(new SyncEvent());
            }
            hideLoadingDialog();
            toast(response.getMessage());
        }
    }


    @Override
    public void onFailure(Request request, String message) {
        hideLoadingDialog();
        toast(message);
    }

    /**
     * 分享配音结果
     *
     * @param id 用户配音记录id
     */
    private void shareDubResult(int id) {
        // The link carries the dub id and client_sign, the hash of "id_userId"; for id 42 and user
        // 7 the hashed text is "42_7". The title uses the real name, or the user id when the name
        // is empty.
        try {
            SocializeShareEntity entity = new SocializeShareEntity();
            entity.share_url = "https://student.example/dubshare/dub-info.html" + "?dub_id=" + id + "&client_sign=" + HashUtils.hash(id + "_" + OwnApplicationLike.getUserId());
            entity.title = (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name) ? String.valueOf(OwnApplicationLike.getUserId()) : OwnApplicationLike.getUserInfo().real_name) + "配音的《" + courseResource.content.get(0).material_title + "》已出炉，速来围观";
            entity.content = dubResult.star + "星英语口语水准，【" + getResources().getString(com.daasuu.ei.R.string.app_name) + "乐配音】让口语学习更有趣！";
            entity.image_url = courseResource.content.get(0).image_url;

            ShareHelper.shareEntityWithListener(entity, this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share SDK so that share callbacks can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Clears the player's saved progress for this path, then deletes the local video file once
        // the screen is gone.
        JCUtils.clearSavedProgress(videoPlayer.getContext(), dubResult.user_video_path);

        if (dubResult != null && !TextUtils.isEmpty(dubResult.user_video_path)) {
            File file = new File(dubResult.user_video_path);
            if (file.exists()) {
                file.delete();
            }
        }

        super.onDestroy();
    }
}
