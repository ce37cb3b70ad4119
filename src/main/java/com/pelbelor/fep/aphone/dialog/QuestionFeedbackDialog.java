/*
 * Collects feedback on one question: the user picks one of four error categories, optionally types
 * a note, and submits both as a SUBMIT_FEEDBACK_REQUEST through execute, with the dialog itself as
 * the RequestCallback. The question id travels through the fragment arguments. The chosen category
 * lives in errorType, which onClick sets right after selectErrorType highlights the button. Commit
 * starts disabled and is enabled by the first category pick, so a request is only built after
 * errorType has a value. Success shows a toast and closes the dialog, while failure shows a toast
 * and leaves it open with the input intact.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class QuestionFeedbackDialog extends BaseDialogFragment implements RequestCallback {

    private Dialog dialog;

    @ViewInject(R.id.bt_trunk_error)
    private Button trunkErrorButton;
    @ViewInject(R.id.bt_audio_error)
    private Button audioErrorButton;
    @ViewInject(R.id.bt_answer_error)
    private Button answerErrorButton;
    @ViewInject(R.id.bt_analysis_error)
    private Button analysisErrorButton;
    @ViewInject(R.id.et_user_text)
    private EditText feedbackText;
    @ViewInject(R.id.bt_commit)
    private Button commitButton;

    private String questionId;
    /**
     * Null until a category button is clicked, and read only in the commit branch of onClick.
     */
    private ErrorType errorType;

    /**
     * Each category carries the integer sent with the request, 1 to 4 in declaration order.
     */
    enum ErrorType {
        TRUNK_ERROR(1), AUDIO_ERROR(2), ANSWER_ERROR(3), ANALYSIS_ERROR(4);
        public int value;

        ErrorType(int value) {
            this.value = value;
        }
    }


    public static QuestionFeedbackDialog newInstance(String questionId) {
        QuestionFeedbackDialog dialog = new QuestionFeedbackDialog();
        Bundle bundle = new Bundle();
        bundle.putString("argument_0", questionId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument yields an empty question id, which is still sent unchanged on commit.
        questionId = getArguments().getString("argument_0", "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.TalkPauseDialog);
            dialog.setContentView(R.layout.question_feedback_dialog);
            dialog.getWindow().setGravity(Gravity.CENTER);
            ViewUtils.inject(this, dialog.getWindow().getDecorView());

            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        trunkErrorButton.setOnClickListener(this);
        audioErrorButton.setOnClickListener(this);
        answerErrorButton.setOnClickListener(this);
        analysisErrorButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        // Disabled here so that commit cannot fire before a category exists; selectErrorType turns
        // it back on.
        commitButton.setEnabled(false);
    }

    @Override
    public void initComponentValue() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_trunk_error:
                selectErrorType(v);
                errorType = ErrorType.TRUNK_ERROR;
                break;
            case R.id.bt_audio_error:
                selectErrorType(v);
                errorType = ErrorType.AUDIO_ERROR;
                break;
            case R.id.bt_answer_error:
                selectErrorType(v);
                errorType = ErrorType.ANSWER_ERROR;
                break;
            case R.id.bt_analysis_error:
                selectErrorType(v);
                errorType = ErrorType.ANALYSIS_ERROR;
                break;
            case R.id.bt_commit:
                // Leading and trailing whitespace is trimmed, and an empty note is still
                // submitted.
                String text = feedbackText.getText().toString().trim();
                execute(RequestFactory.create(ApiRegistry.SUBMIT_FEEDBACK_REQUEST, questionId, errorType.value, text), this);
                break;
            default:
                break;
        }
    }

    /**
     * Gives the four category buttons single-choice behaviour: every one is cleared, then only the
     * clicked view is marked selected, and commit becomes usable.
     */
    private void selectErrorType(View view) {
        clearSelection();
        view.setSelected(true);
        commitButton.setEnabled(true);
    }

    private void clearSelection() {
        trunkErrorButton.setSelected(false);
        audioErrorButton.setSelected(false);
        answerErrorButton.setSelected(false);
        analysisErrorButton.setSelected(false);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Both callbacks call hideLoadingDialog before showing their toast.
        hideLoadingDialog();
        toast("提交反馈成功");
        dismiss();
    }

    @Override
    public void onFailure(Request request, String msg) {
        // Unlike onSuccess, the dialog stays open here, so the user can press commit again with
        // the same category and text.
        hideLoadingDialog();
        toast("反馈失败 ,请检查您的网络设置");
    }
}
