/*
 * Shows a dialog when a course level's resource is missing. When the user skips, it submits the
 * entity's result with the score forced to 0, but only if the score is negative or an earlier
 * submit failed. This object is the request callback: on success it posts a CourseResourceEvent on
 * the default EventBus and finishes the activity when finishOnSkip is set. Any failed or rejected
 * submit sets resendSkip, so the next skip press resubmits. The score is changed on the caller's
 * entity itself.
 */
package com.pelbelor.fep.aphone.util;

import android.support.annotation.NonNull;
import android.view.View;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

/**
 * 处理关卡资源缺失
 */
public class MissingResourceHandler implements RequestCallback {

    private BaseActivity activity;
    private CourseResourceEntity entity;
    private boolean finishOnSkip;
    private boolean resendSkip;

    /**
     *
     * @param activity Activity
     * @param entity 关卡
     * @param finishOnSkip 跳过后finish
     */
    public MissingResourceHandler(@NonNull BaseActivity activity, @NonNull CourseResourceEntity entity, boolean finishOnSkip) {
        this.activity = activity;
        this.entity = entity;
        this.finishOnSkip = finishOnSkip;
    }

    public void show() {
        buildSkipDialog().show();
    }

    private ConfirmDialog buildSkipDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage("关卡资源不存在");
        dialog.setCancelable(true);
        dialog.setPositiveButton("跳过", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Otherwise, skipping finishes the activity only when finishOnSkip is set; if it
                // is not set, skipping just closes the dialog.
                if (entity.score < 0 || resendSkip) {
                    resendSkip = false;
                    entity.score = 0;
                    activity.showLoadingDialog();
                    RequestSender.send(RequestFactory.create(ApiRegistry.SUBMIT_COURSE_RESULT_REQUEST, entity), MissingResourceHandler.this);
                } else if (finishOnSkip) {
                    activity.finish();
                }
            }
        });
        return dialog;
    }

    @Override
    public void onSuccess(Request request, Response response) {
        activity.hideLoadingDialog();
        // A response that arrives but is not successful is handled like a network failure: its
        // message is shown in a toast, and the next skip resends.
        if (response.isSuccess()) {
            EventBus.getDefault().post(new CourseResourceEvent(entity));
            if(finishOnSkip){
                activity.finish();
            }
        } else {
            resendSkip = true;
            activity.toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        resendSkip = true;
        activity.hideLoadingDialog();
        activity.toast(errorMsg);
    }

}
