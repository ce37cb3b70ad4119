/*
 * A feedback hub with three entries: collected questions, wrong questions, and a report web page.
 * Each time the activity comes to the front it requests the collection and wrong-question counts.
 * The success callback writes them into the two tab labels, so the numbers refresh after the user
 * returns from either list. Both callbacks end by hiding the loading dialog.
 */
package com.pelbelor.fep.aphone.activity.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.config.PageType;
import com.pelbelor.fep.aphone.entity.question.QCollectionCountEntity;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * <p>Description: 反馈主页面</p>
 */
public class FeedbackMainActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.tv_collected_question)
    private TextView collectedQuestionTab;
    @ViewInject(R.id.tv_error_question)
    private TextView errorQuestionTab;
    @ViewInject(R.id.tv_report)
    private TextView reportTab;

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackMainActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.study_feedback_main);

        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();

    }

    @Override public void initComponentEvent() {
        backButton.setOnClickListener(this);
        collectedQuestionTab.setOnClickListener(this);
        errorQuestionTab.setOnClickListener(this);
        reportTab.setOnClickListener(this);
    }

    @Override public void initComponentValue() {

    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_collected_question:
                CollectionQuestionListActivity.start(this);
                break;
            case R.id.tv_error_question:
                WrongQuestionListActivity.start(this);

                break;
            case R.id.tv_report:
                // Opens the shared WebViewActivity with the REPORT page type rather than a
                // dedicated activity.
                WebViewActivity.startWithType(this, PageType.REPORT);
                break;
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override protected void onResume() {
        // Runs on every resume, not just on creation, so counts changed in the list screens show
        // up when the user comes back. This activity is passed as the callback.
        execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_COUNT_REQUEST), this);
        super.onResume();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // A response that is not a success leaves the labels as they were, but the loading dialog
        // is still hidden below.
        if (response.isSuccess()) {
            switch (request.getType()) {
                //收藏+错题数量
                case ApiRegistry.FEEDBACK_QUESTION_COUNT_REQUEST:
                    // The data is cast to QCollectionCountEntity only for this request type. For
                    // example, collection_count 3 and error_count 7 give labels ending in （3） and
                    // （7）.
                    QCollectionCountEntity countEntity = (QCollectionCountEntity) response.getData();
                    collectedQuestionTab.setText("收藏（" + countEntity.collection_count + "）");
                    errorQuestionTab.setText("错题（" + countEntity.error_count + "）");
                    break;
            }
        }

        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String error_msg) {
        // Failure changes no labels and only hides the loading dialog, so the previous counts stay
        // on screen.
        hideLoadingDialog();
    }

}
