/*
 * Drives the VIP gift icon shown while a student's profile is incomplete. requestGiftStatus asks
 * the server for the profile progress, unless a per-user preference says the gift was already
 * claimed. The reply, or a StudentInfoEvent posted elsewhere, goes to handleProcessEntity, which
 * hides the gift, grants the VIP with a dialog, or shows the animated gift and the progress.
 * Requests carry this object's hashCode through RequestHandle, so cancel drops them, unregisters
 * from EventBus and releases the activity and callback. After that, the context null checks turn
 * the handlers into no-ops.
 */
package com.pelbelor.fep.aphone.support;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.dialog.GetVIPDialog;
import com.pelbelor.fep.aphone.entity.me.StudentInfoProcessEntity;
import com.pelbelor.fep.aphone.event.StudentInfoEvent;
import com.pelbelor.fep.aphone.studentinfo.callback.StudentInfoCallback;
import com.pelbelor.fep.aphone.ui.UserInfoSeekBar;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class VipGiftController extends RequestHandle implements View.OnClickListener, RequestCallback {

    /**
     * Cleared by cancel; the null checks on it then make handling, requests and clicks do nothing.
     */
    private BaseActivity context;
    private GetVIPDialog vipDialog;

    private SimpleDraweeView giftView;
    private UserInfoSeekBar progressBar;
    private boolean clickable = true;
    private LinearLayout container;
    private ImageView icon;
    private StudentInfoCallback callback;

    /**
     * Only this constructor registers for StudentInfoEvent; the constructor that takes the views
     * does not.
     */
    public VipGiftController(BaseActivity context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }

    /**
     * Takes all views at once; passing clickable as false stops the gift from opening the user
     * info screen.
     */
    public VipGiftController(BaseActivity context, SimpleDraweeView giftView, UserInfoSeekBar progressBar, LinearLayout container, ImageView icon, boolean clickable) {
        this.context = context;
        this.giftView = giftView;
        this.progressBar = progressBar;
        this.container = container;
        this.icon = icon;
        this.clickable = clickable;
    }

    public void setGiftView(SimpleDraweeView giftView) {
        this.giftView = giftView;
    }

    public void setCallback(StudentInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * process -1 means the gift is finished, and 100 means the profile has just been completed and
     * the VIP is granted. Any other value is the current progress, shown on the bar.
     */
    private void handleProcessEntity(final StudentInfoProcessEntity entity) {
        final int process = entity.update_info_process;
        if (context != null) {
            switch (process) {
                case -1:
                    if (giftView != null) {
                        giftView.setVisibility(View.GONE);
                    }
                    hideGift();
                    // The key is per user: user 42 stores "42_KEY_GET_VIP", and true stops
                    // requestGiftStatus from asking again.
                    AppPrefKeys.putBoolean(context, OwnApplicationLike.getUserId() + "_KEY_GET_VIP", true);
                    if (callback != null) {
                        callback.onInfoCompleted();
                    }
                    break;
                case 100:
                    // The dialog is created once and reused if 100 arrives again.
                    if (vipDialog == null) {
                        vipDialog = GetVIPDialog.newInstance();
                    }

                    vipDialog.showDialog(context);

                    // The entity is set to -1 before posting, so receivers of the event handle it
                    // through the -1 branch instead of showing the dialog again. This controller
                    // is one of them when it is registered.
                    entity.update_info_process = -1;
                    EventBus.getDefault().post(new StudentInfoEvent(entity));

                    if(giftView != null){
                        DraweeController controller =  giftView.getController();
                        if(controller != null) {
                            // 停止gift动画
                            if (controller.getAnimatable() != null && controller.getAnimatable().isRunning()) {
                                controller.getAnimatable().stop();
                            }
                        }
                        giftView.setVisibility(View.GONE);
                    }
                    hideGift();

                    if (callback != null) {
                        callback.onInfoCompleted();
                    }
                    // 如果领取vip动画展示过一次，就不再重复显示
                    AppPrefKeys.putBoolean(context, OwnApplicationLike.getUserId() + "_KEY_GET_VIP", true);
                    break;
                default:
                    // False keeps later requestGiftStatus calls asking the server until the
                    // profile is done.
                    AppPrefKeys.putBoolean(context, OwnApplicationLike.getUserId() + "_KEY_GET_VIP", false);
                    showGift();
                    if (giftView != null) {
                        giftView.setOnClickListener(this);
                        giftView.setVisibility(View.VISIBLE);
                        DraweeController controller = giftView.getController();
                        // 开始gift动画
                        if (controller == null || controller.getAnimatable() == null || !controller.getAnimatable().isRunning()) {
                            if (context instanceof FrameActivity) {

                            }

                            // A new auto-playing controller is set only when no animation is
                            // running, so repeated progress updates do not restart the animation.
                            AbstractDraweeController showAnim = Fresco.newDraweeControllerBuilder()
                                    .setUri(ImageLoader.getResourceUri(R.drawable.icon_gift))
                                    .setAutoPlayAnimations(true)
                                    .build();
                            giftView.setController(showAnim);
                        }
                    }
                    // Skipped when the bar already shows this value; otherwise progress 60, for
                    // example, is posted to the bar's queue and sets it to 60.
                    if (progressBar != null && progressBar.getProgress() != process) {
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(process);
                            }
                        });
                    }
                    if (callback != null) {
                        callback.onStudentInfo(entity);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the gift and its icon open the user info screen, unless clicks were disabled or
            // the controller was cancelled.
            case R.id.sdv_user_gift:
            case R.id.sdv_gift_icon:
                if (clickable && context != null) {
                    MeUserInfoActivity.start(context);
                }
                break;
        }
    }

    /**
     * Acts only when both the container and the icon were supplied; it then also stops the gift's
     * animation.
     */
    private void hideGift() {
        if (container != null && icon != null) {
            container.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            DraweeController controller = giftView.getController();
            if (controller != null && controller.getAnimatable() != null) {
                controller.getAnimatable().stop();
            }
        }
    }

    private void showGift() {
        if (container != null && icon != null) {
            container.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
        }
    }

    /*判断是否显示领取vip的图标*/
    public void requestGiftStatus() {
        // 如果领取vip动画展示过一次，就不再重复显示
        if (context != null && !AppPrefKeys.getBoolean(context, OwnApplicationLike.getUserId() + "_KEY_GET_VIP", false)) {
            // Request type 245 answers with a StudentInfoProcessEntity, which comes back through
            // onSuccess.
            execute(RequestFactory.create(245), this);
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Unsuccessful responses, null data and failures are ignored, so the gift stays as it was.
        if(response.isSuccess()){
            switch (request.getType()){
                case 245:
                    StudentInfoProcessEntity processEntity = (StudentInfoProcessEntity) response.getData();
                    if(processEntity != null){
                        handleProcessEntity(processEntity);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {

    }

    /**
     * Keeps this controller in step with progress posted elsewhere, including the -1 entity it
     * posts itself after granting the VIP.
     */
    public void onEventMainThread(StudentInfoEvent event) {
        handleProcessEntity(event.info);
    }

    @Override
    public void cancel() {
        // Cancels the requests tagged with this object's hashCode before the references are
        // released.
        super.cancel();

        EventBus.getDefault().unregister(this);
        if (callback != null) {
            callback = null;
        }
        if (context != null) {
            context = null;
        }
    }
}
