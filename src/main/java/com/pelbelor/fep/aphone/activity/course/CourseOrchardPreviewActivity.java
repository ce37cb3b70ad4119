/*
 * Previews the question set for one activity: it fetches the question list by activity id, tells
 * the user how many questions must be answered, and passes the list with a paper to the practice
 * screen. start puts the id into the intent. onCreate wires the clicks, then reads the id, builds
 * the paper and sends the request. onSuccess stores the list and makes the do button visible; the
 * button's handler then passes that stored list on.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.question.QuestionPractiseActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class CourseOrchardPreviewActivity extends BaseActivity implements RequestCallback {

    /**
     * Key for the activity id shared by start and initComponentValue.
     */
    private static final String EXTRA_ACTIVITY_ID = "KEY_ACTIVITY_ID";

    public static void start(Context context, int activityId) {
        Intent intent = new Intent(context, CourseOrchardPreviewActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // check is against BaseActivity, so any other context, including activities that don't
        // extend it, also gets the flag.
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        context.startActivity(intent);
    }

    @ViewInject(R.id.tv_back)
    ImageButton backButton;
    @ViewInject(R.id.tv_paper_info)
    TextView paperInfo;
    @ViewInject(R.id.btn_do)
    Button doButton;

    private List<QInfoEntity> questions;
    private int activityId;
    private PaperEntity paper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_orchard_preview);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        backButton.setOnClickListener(this);
        doButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // A missing extra falls back to 1; only an explicit -1 produces the "no questions" toast
        // and finish.
        activityId = getIntent().getIntExtra(EXTRA_ACTIVITY_ID, 1);
        if (activityId == -1) {
            toast("暂时没有题目");
            finish();

        }
        // The paper is built from activityId, so this must come after the id has been read.
        createPaper();
        // The reply arrives through onSuccess or onFailure, and both of them hide the loading
        // dialog.
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.ACTIVITY_QUESTION_LIST_REQUEST, activityId), this);
    }

    private void createPaper() {
        paper = new PaperEntity(ExerciseType.Activity_orchard, activityId, 0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_do:
                // Hands over the list stored by onSuccess together with the paper, then closes
                // this preview so going back from practice skips it.
                QuestionPractiseActivity.start(context, questions, paper);
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.ACTIVITY_QUESTION_LIST_REQUEST:
                    // The response data is cast to the question list without a check. The count is
                    // wrapped in an orange font tag, so with 5 questions only the "5" is shown in
                    // orange.
                    questions = (List<QInfoEntity>) response.getData();
                    Spanned info = Html.fromHtml("本次收取果实共需要做<font color='#FF6C00'>" + questions.size() + "</font>题");
                    paperInfo.setText(info);
                    doButton.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // A reply the server marks as unsuccessful only shows its message; the question list
            // and the do button are left unchanged.
            toast(response.getMessage());
        }
        hideLoadingDialog();

    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        toast(errorMsg);
        hideLoadingDialog();
    }
}
