/*
 * Presents the outcome of a just-finished ABC practice and, when it is homework, lets the learner
 * retry it or submit it once. The book and a SubmitEntity holding the overall and per-sentence
 * scores arrive as extras from start. initComponentValue shows the retry and submit buttons and
 * prepares the success dialog only when the book has a positive homework_id, then fills the score
 * bar and the per-page rows. Submitting goes through a confirmation dialog that sends the sentence
 * homework request and logs an upload event. On success, sync and share events are broadcast and
 * the success dialog is shown, and dismissing that dialog closes the activity.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.abc.PracticeResultAdapter;
import com.pelbelor.fep.aphone.dialog.AbcSimpleDialog;
import com.pelbelor.fep.aphone.dialog.SuccessDialog;
import com.pelbelor.fep.aphone.event.ShareEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcListEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.ui.abctime.ColorArcProgressBar;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class AbcPracticeResultActivity extends BaseActivity implements RequestCallback {

    private static final String BOOK_EXTRA_KEY = "ABCTimeBookEntity";
    private static final String SUBMIT_EXTRA_KEY = "melist";
    @ViewInject(R.id.title_bar) ABCTimeTitleBar titleBar;
    @ViewInject(R.id.rv_result_list) RecyclerView resultList;
    @ViewInject(R.id.progress_bar_pracitce) ColorArcProgressBar progressBar;
    @ViewInject(R.id.practice_again) ABCTimeTextView practiceAgainButton;
    @ViewInject(R.id.submit_practice) ABCTimeTextView submitButton;

    private PracticeResultAdapter adapter;
    private ABCTimeBookEntity bookEntity;
    private SubmitEntity submitEntity;
    private AbcHomeworkResultEntity resultEntity;
    private AbcSimpleDialog confirmDialog;
    private SuccessDialog successDialog;
    private List<AbcListEntity> items = new ArrayList<>();

    /**
     * The submit data is stored under SUBMIT_EXTRA_KEY and read back in initComponentValue with
     * the same constant.
     */
    public static void start(Context context, SubmitEntity melist, ABCTimeBookEntity entity) {
        Intent intent = new Intent(context, AbcPracticeResultActivity.class);
        intent.putExtra(BOOK_EXTRA_KEY, entity);
        intent.putExtra(SUBMIT_EXTRA_KEY, melist);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_abc_practice_result);
        ViewUtils.inject(this);

        // Both init calls use the @ViewInject fields that ViewUtils.inject fills in, so they must
        // run after it.
        initComponentEvent();
        initComponentValue();
    }

    @Override protected void onResume() {
        super.onResume();
        MediaPlayerController.getInstance().resume();
    }

    @Override public void onPause() {
        super.onPause();
        MediaPlayerController.getInstance().pause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        MediaPlayerController.getInstance().release();
        titleBar.releaseSound();
    }

    @Override public void initComponentEvent() {
        // Both buttons route to this activity's onClick, which tells them apart by view id.
        practiceAgainButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override public void initComponentValue() {
        bookEntity = (ABCTimeBookEntity)getIntent().getSerializableExtra(BOOK_EXTRA_KEY);
        submitEntity = (SubmitEntity)getIntent().getSerializableExtra(SUBMIT_EXTRA_KEY);
        if (bookEntity != null) {
            showBookTitle();
        }

        // A positive homework_id marks the book as homework. Only then are the retry and submit
        // buttons shown and the success dialog built, so for plain practice onSuccess finds
        // successDialog null.
        if (bookEntity.homework_id > 0) {
            practiceAgainButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);

            setupSuccessDialog();
        } else {
            practiceAgainButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
        populateResults();

        // The score is divided by 100 against a maximum of 100, so a score of 9000 shows as 90 on
        // the arc.
        progressBar.setMaxValues(100f);
        progressBar.setCurrentValues(submitEntity.score / 100);
    }

    private void populateResults() {
        // Unlike the report screen, this loop is driven by the page count alone and reads
        // sentence_result at the same index, so sentence_result needs at least as many entries as
        // there are pages. Row scores are divided by 100 like the overall score.
        for (int i = 0; i < bookEntity.book_pages.size(); i++) {
            AbcListEntity listEntity = new AbcListEntity();
            listEntity.comment = bookEntity.book_pages.get(i).page_content;
            listEntity.audio_url = submitEntity.sentence_result.get(i).audio_url;
            listEntity.score = submitEntity.sentence_result.get(i).score / 100;
            items.add(listEntity);
        }

        adapter = new PracticeResultAdapter(this, items);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
                // Resetting every row's is_play and notifying clears the highlight from any
                // previously tapped row before the new one is selected.
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).is_play = 0;
                }
                adapter.notifyDataSetChanged();

                items.get(position).is_play = 1;
                View stateView = adapter.getViewByPosition(resultList, position, R.id.iv_state);
                stateView.setSelected(true);
                MediaPlayerController.getInstance()
                        .playStream(items.get(position).audio_url, new PlaybackController.PlayCompleteListener() {
                            // On completion the row's flag is cleared. Its view may have scrolled
                            // off and come back null, hence the check before deselecting.
                            @Override public void onComplete() {
                                items.get(position).is_play = 0;
                                View stateView = adapter.getViewByPosition(resultList, position, R.id.iv_state);
                                if (stateView != null) {
                                    stateView.setSelected(false);
                                }
                            }
                        }, 0);
            }
        });
    }

    private void showBookTitle() {
        titleBar.setBook(bookEntity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.practice_again:
                // Retrying starts a fresh practice for the same book and finishes this screen, so
                // it does not stay in the back stack.
                AbcPracticeActivity.start(this, bookEntity);
                finish();
                break;
            case R.id.submit_practice:
                // The confirmation dialog is built on the first tap and reused on later taps,
                // keeping the same callback.
                if (confirmDialog != null) {
                    confirmDialog.showDialog(this);
                } else {
                    confirmDialog = new AbcSimpleDialog.Builder()
                            .setContent("作业只能提交一次，提交之后无法进行更改？")
                            .setLeft("再想想")
                            .setRight("确认提交")
                            .setCallback(new AbcSimpleDialog.ClickCallback() {
                                @Override
                                public void onResult(int result) {
                                    // Only a result of 1 submits; any other result does nothing
                                    // here.
                                    if (result == 1) {
                                        // The loading dialog shown here is hidden in onSuccess or
                                        // onFailure, whichever way the request ends.
                                        showLoadingDialog();
                                        // A new result entity is built on each confirmation. It
                                        // takes the homework ids and spend time from the book and
                                        // the sentence results, score and book id from the submit
                                        // data, and is sent with this activity as the
                                        // RequestCallback.
                                        resultEntity = new AbcHomeworkResultEntity();
                                        resultEntity.homework_id = bookEntity.homework_id;
                                        resultEntity.homework_item_type = bookEntity.homework_item_type;
                                        resultEntity.sentence_result = submitEntity.sentence_result;
                                        resultEntity.score = submitEntity.score;
                                        resultEntity.book_id = submitEntity.book_id;
                                        resultEntity.spend_time = bookEntity.spend_time;
                                        resultEntity.type = 2;
                                        execute(RequestFactory.create(ApiRegistry.ABC_SENTENCE_HOMEWORK_REQUEST, resultEntity), AbcPracticeResultActivity.this);

                                        // Log the submission as an event
                                        OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.PRACTICE_SUBMIT,
                                                bookEntity.homework_id > 0 ? "0" : "1",
                                                bookEntity.id + "",
                                                bookEntity.book_name,
                                                resultEntity.score + "",
                                                null,
                                                bookEntity.id + "",
                                                bookEntity.cat_name,
                                                bookEntity.scene
                                        ));
                                    }
                                }
                            })
                            .build();

                    confirmDialog.showDialog(this);
                }
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            // Only the sentence homework request is handled here; a successful response for any
            // other request type is ignored.
            switch (request.getType()) {
                case ApiRegistry.ABC_SENTENCE_HOMEWORK_REQUEST:
                    // SyncEvent and ShareEvent are posted on the default EventBus so subscribers
                    // elsewhere can react to the submission.
                    de.greenrobot.event.EventBus.getDefault()
                            .post(new SyncEvent());
                    de.greenrobot.event.EventBus.getDefault()
                            .post(new ShareEvent());
                    // successDialog is null when the book is not homework, so in that case nothing
                    // is shown after success.
                    if (successDialog != null) {
                        successDialog.showDialog(this);
                    }
                    break;
            }

        } else {
            // A response that arrives but is not marked successful shows its message and leaves
            // the screen open.
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request r, String msg) {
        // Request failures also close the loading dialog before showing the message.
        hideLoadingDialog();
        toast(msg);
    }

    private void setupSuccessDialog() {
        successDialog = new SuccessDialog();
        successDialog.setMessage("提交成功");
        // The dialog is made non-cancelable so the learner leaves only through the dismiss
        // listener, which finishes this activity after a successful submit.
        successDialog.setCancelable(false);
        successDialog.setOnSuccessDismissListener(new SuccessDialog.OnSuccessDismissListener() {
            @Override
            public void onSuccessDismiss() {
                finish();
            }
        });
    }
}
