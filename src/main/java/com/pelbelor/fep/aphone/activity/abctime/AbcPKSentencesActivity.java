/*
 * Runs a sentence PK on top of the sentence-reading screen: start() puts the opponent's PK result
 * and the book into the intent, and onCreate reads them back before filling the page list with the
 * opponent's avatar. For each page playPage plays the opponent's recording and falls back to the
 * original audio. submit compares the two totals and posts the PK result. A successful reply opens
 * the PK result screen with the same entities and closes this one.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.abc.AbcPracticeAdapter;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitPKResultEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * abc 句子pk：对手先读(没有录音时播放原音)，自己再读，读完比总分并提交，进入pk结果页
 */
public class AbcPKSentencesActivity extends AbcSentenceReadActivity {

    /**
     * start() writes the PK result under this key and initComponentEvent reads it back, so both
     * must use the same string.
     */
    private static final String PK_EXTRA_KEY = "SubmitPKResultEntity";

    @ViewInject(R.id.rv_pk_list)
    RecyclerView pkList;

    private SubmitPKResultEntity pkResult;
    private SubmitEntity submitEntity;

    public static void start(Context context, SubmitPKResultEntity pkResult, ABCTimeBookEntity bookEntity) {
        Intent intent = new Intent(context, AbcPKSentencesActivity.class);
        intent.putExtra(PK_EXTRA_KEY, pkResult);
        intent.putExtra(BOOK_EXTRA_KEY, bookEntity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_abc_pk_sentences);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveDuration(OssEvent.SENTENCE_DURATION);
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        // pkResult must be set here, before initComponentValue runs, because initComponentValue
        // reads its avatar; an intent without this extra leaves it null.
        pkResult = (SubmitPKResultEntity) getIntent().getSerializableExtra(PK_EXTRA_KEY);
    }

    @Override
    public void initComponentValue() {
        showPages(pkList, new AbcPracticeAdapter(this, items, pkResult.be_pk_user_avatar));
    }

    /**
     * 对手读当前页，读完后才可以录音
     */
    @Override
    void playPage(PlaybackController.PlayCompleteListener onPlayed) {
        // The opponent's list can be shorter than the pages, so the index is checked. With three
        // sentence results, page 3 (the fourth) plays the original, as does any page whose
        // audio_url is empty.
        String otherAudio = currentPage < pkResult.sentence_result.size() ? pkResult.sentence_result.get(currentPage).audio_url : null;
        if (!TextUtils.isEmpty(otherAudio)) {
            MediaPlayerController.getInstance().playStream(otherAudio, onPlayed, 0);
        } else {
            playOriginal(onPlayed);
        }
    }

    @Override
    void submit() {
        submitEntity = newSubmitEntity(2);
        submitEntity.pk_record_id = pkResult.record_id;
        // if_win compares the own total with the opponent's. For example, 85 against 80 gives 1,
        // 80 against 80 gives 2, and 75 against 80 gives 0.
        submitEntity.be_pk_score = pkResult.score;
        // 1-胜利 2-平局 0-失败
        submitEntity.if_win = submitEntity.score > pkResult.score ? 1 : (submitEntity.score == pkResult.score ? 2 : 0);
        // This activity is the callback, so the reply arrives in onSuccess below, which needs
        // submitEntity still set.
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_SENTENCE_PK_RESULT_REQUEST, submitEntity), this);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        // On success the result screen gets the submitted entity and the opponent's result, and
        // this screen finishes; otherwise the server's message is shown and the screen stays open.
        if (response.isSuccess()) {
            AbcPkResultActivity.start(this, submitEntity, pkResult, bookEntity);
            finish();
        } else {
            toast(response.getMessage());
        }
    }
}
