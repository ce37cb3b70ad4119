/*
 * Shows one paper homework passed in the launching Intent and lets the user mark it as done. start
 * puts the entity under CARD_ENTITY, and initComponentValue reads it back, closing the screen if
 * it is missing and disabling submit when the score is above 0. Confirming in the dialog sends
 * HANDWRITTEN_RESULT_REQUEST with the homework id. On success, a dialog posts CloseEvent on the
 * default EventBus and finishes the screen; a failure with code 2 posts SyncEvent before the
 * message toast.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.entity.HomeworkItemCommonEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

public class HandwritingHomeworkActivity extends BaseActivity implements RequestCallback {
    /**
     * Extra key used by both start and initComponentValue.
     */
    public static final String CARD_ENTITY = "CARD_ENTITY";
    @ViewInject(R.id.tv_back)
    private TextView backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.tv_content)
    private TextView contentView;
    @ViewInject(R.id.btn_submit)
    private Button submitButton;

    /**
     * Built on the first submit tap and reused on later taps.
     */
    private ConfirmDialog confirmDialog;
    private HomeworkItemCommonEntity homework;

    /**
     * Launches this screen with the entity stored under CARD_ENTITY.
     */
    public static void start(Context context, HomeworkItemCommonEntity homeworkEntity){
        Intent intent = new Intent(context, HandwritingHomeworkActivity.class);
        intent.putExtra(CARD_ENTITY,homeworkEntity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handwirting_homework);
        ViewUtils.inject(this);

        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        if (getIntent() != null) {
            homework = (HomeworkItemCommonEntity) getIntent().getSerializableExtra(CARD_ENTITY);
            // A missing entity shows an error toast and finishes the screen. onCreate still goes
            // on to set the click listeners.
            if (homework == null) {
                toast("数据错误，请重试");
                finish();
                return;
            }
            contentView.setText(homework.homeworkContent);

            // A score above 0 counts as done: the title changes and submit is disabled, so no
            // request can be sent. A score of 0 leaves the button enabled.
            if ( homework.score > 0) {
                titleView.setText("本次作业已完成");
                submitButton.setText("已完成");
                submitButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_submit:
                if (confirmDialog != null) {
                    confirmDialog.show();
                } else {
                    confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setCancelable(true);
                    confirmDialog.setMessage("此操作会把本次活动手册上的纸质作业标记为已完成，确认已经完成该作业了吗？");
                    confirmDialog.setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loading dialog shown here is closed in onSuccess or onFailure,
                            // and the request carries only the homework id.
                            showLoadingDialog();
                            execute(RequestFactory.create(ApiRegistry.HANDWRITTEN_RESULT_REQUEST, homework.homeworkId), HandwritingHomeworkActivity.this);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
                break;
            default:
                break;
        }
    }

    private void showSubmitSuccess() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，手写作业已提交成功！");
        // An outside touch cannot close this dialog. Its button posts CloseEvent on the default
        // EventBus and then finishes this screen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = new CloseEvent();
                de.greenrobot.event.EventBus.getDefault().post(obj);
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onSuccess(Request req, Response resp) {
        hideLoadingDialog();
        if (resp.isSuccess()) {
            // Both submit request types lead to the same success dialog, and other types are
            // ignored.
            switch (req.getType()) {
                case ApiRegistry.SUBMIT_HANDWRITTEN_WORK_REQUEST:
                case ApiRegistry.HANDWRITTEN_RESULT_REQUEST:
                    showSubmitSuccess();
                    break;
                default:
                    break;
            }
        } else {
            // Response code 2 also posts SyncEvent on the default EventBus before the server
            // message is shown.
            if (resp.getCode() == 2) {
                SyncEvent obj = new SyncEvent();
                de.greenrobot.event.EventBus.getDefault().post(obj);
            }
            toast(resp.getMessage());
        }
    }

    @Override
    public void onFailure(Request req, String errorMsg) {
        // A network failure closes the loading dialog and shows the error text.
        hideLoadingDialog();
        toast(errorMsg);
    }
}
