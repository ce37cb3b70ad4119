/*
 * Runs the oral practice mode on top of the shared page-by-page read-aloud flow. The base class
 * drives pages, recording and scoring, while this subclass supplies the layout and plays each
 * page's original audio before recording is enabled. It also decides how the finished results are
 * submitted. Homework books go straight to the result page with the built entity; other books are
 * sent to the server first and reach the result page only when the response succeeds.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.abc.AbcDefaultHeadAdapter;
import com.pelbelor.fep.aphone.api.SubmitBookReadResultRequest;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * abc 口语练习：逐页听原音后跟读评测，读完提交并进入练习结果页
 */
public class AbcPracticeActivity extends AbcSentenceReadActivity {

    @ViewInject(R.id.rv_practice_list)
    RecyclerView practiceList;

    private SubmitEntity submitEntity;

    public static void start(Context context, ABCTimeBookEntity bookEntity) {
        Intent intent = new Intent(context, AbcPracticeActivity.class);
        intent.putExtra(BOOK_EXTRA_KEY, bookEntity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_abc_practice);
        // Injection must run after setContentView and before initComponentEvent, which uses the
        // injected title bar and record button. initComponentEvent also sets bookEntity, which
        // showPages needs inside initComponentValue.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logged after the base teardown. The duration runs from the moment showPages started the
        // first page.
        saveDuration(OssEvent.PRACTICE_DURATION);
    }

    @Override
    public void initComponentValue() {
        showPages(practiceList, new AbcDefaultHeadAdapter(this, items));
    }

    @Override
    void playPage(PlaybackController.PlayCompleteListener onPlayed) {
        playOriginal(onPlayed);
    }

    @Override
    void submit() {
        // Type 0 is passed for practice. The entity is kept in a field so showResult can hand it
        // to the result page once the request returns.
        submitEntity = newSubmitEntity(0);
        // 作业在结果页提交
        if (bookEntity.homework_id > 0) {
            showResult();
        } else {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_BOOK_READ_RESULT_REQUEST, submitEntity, SubmitBookReadResultRequest.TYPE_SECOND), this);
        }
    }

    private void showResult() {
        AbcPracticeResultActivity.start(this, submitEntity, bookEntity);
        finish();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            showResult();
        } else {
            toast(response.getMessage());
        }
    }
}
