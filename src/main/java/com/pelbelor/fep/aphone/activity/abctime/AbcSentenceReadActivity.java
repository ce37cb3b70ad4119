/*
 * Drives the page-by-page read-aloud flow shared by its subclasses. showPages adds the current
 * page's sentence to a list and runs the subclass's playPage with the record button disabled; the
 * button is enabled once playback completes. A long press records the page text through
 * AbcRecordController, and the evaluation callback turns the JSON into a score, stores a
 * SentenceResultEntity and appends the user's attempt to the list. When the score display ends,
 * onResultShown moves to the next page, or after the last page disables recording and calls
 * submit. Subclasses must call initComponentEvent before showPages, since showPages reads
 * bookEntity.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.SpeechEvaluator.ErrorType;
import com.e.oraleval.core.SpeechEvaluator.EvalMode;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcListEntity;
import com.pelbelor.fep.aphone.entity.abctime.SentenceResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.fep.aphone.util.abctime.ABCTimeBookWrapper;
import com.pelbelor.fep.aphone.util.abctime.AbcRecordController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.utils.JsonHp;

/**
 * abc 逐页跟读（口语练习、句子pk共用）：每页先放音，放完才可以录音，评测后记下本页得分，最后一页读完交给 submit()
 */
abstract class AbcSentenceReadActivity extends BaseActivity implements AbcRecordController.Listener, RequestCallback {

    static final String BOOK_EXTRA_KEY = "ABCTimeBookEntity";

    @ViewInject(R.id.title_bar)
    private ABCTimeTitleBar titleBar;
    @ViewInject(R.id.iv_record)
    private ImageView recordButton;

    ABCTimeBookEntity bookEntity;
    List<AbcListEntity> items = new ArrayList<>();
    /**
     * Index into bookEntity.book_pages, not the page_no value. It only moves forward, in
     * onResultShown.
     */
    int currentPage;
    /**
     * One entry per evaluated attempt, in order. newSubmitEntity hands this same list object to
     * the submission.
     */
    private ArrayList<SentenceResultEntity> sentenceResults = new ArrayList<>();
    private AbcRecordController recordController;
    private RecyclerView list;
    private RecyclerView.Adapter<?> adapter;
    private String audioDir;
    private long startTime;

    /**
     * 播放当前页，播完调用 onPlayed
     */
    abstract void playPage(PlaybackController.PlayCompleteListener onPlayed);

    /**
     * 最后一页读完：提交
     */
    abstract void submit();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaPlayerController.getInstance().release();
        recordController.release();
        titleBar.releaseSound();
    }

    void saveDuration(OssEvent event) {
        // The second field is "0" for homework books (homework_id > 0) and "1" otherwise. The
        // duration is the milliseconds since startTime, which showPages sets.
        OssUploadHelper.saveEvent(new OssEventEntity(event,
                bookEntity.homework_id > 0 ? "0" : "1",
                String.valueOf(bookEntity.id), bookEntity.book_name,
                String.valueOf(System.currentTimeMillis() - startTime), null, String.valueOf(bookEntity.cid),
                bookEntity.cat_name, bookEntity.scene));
    }

    @Override
    public void initComponentEvent() {
        bookEntity = (ABCTimeBookEntity) getIntent().getSerializableExtra(BOOK_EXTRA_KEY);
        titleBar.setBook(bookEntity);
        recordController = new AbcRecordController(this, recordButton);
        recordController.setListener(this);
    }

    /**
     * 在 list 里用 adapter（列出 items）显示读过的句子，从第一页开始
     */
    void showPages(RecyclerView list, RecyclerView.Adapter<?> adapter) {
        startTime = System.currentTimeMillis();
        // audioDir comes from the first mp3 path in the book's zip, passed through stripFromLast
        // with "/". playOriginal appends "/p", the page number and ".mp3" to it.
        audioDir = CommonUtils.stripFromLast(new ABCTimeBookWrapper(bookEntity).getZipFile().mp3.get(0).path, "/");
        this.list = list;
        this.adapter = adapter;
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        showPage();
    }

    /**
     * 显示当前页的句子并播放，播完后才可以录音
     */
    private void showPage() {
        titleBar.showProgress(currentPage + 1, bookEntity.book_pages.size());
        AbcListEntity item = new AbcListEntity();
        item.comment = bookEntity.book_pages.get(currentPage).page_content;
        addItem(item);
        // The record button stays disabled until playPage calls back, so each page is heard before
        // it can be recorded.
        recordButton.setEnabled(false);
        playPage(new PlaybackController.PlayCompleteListener() {
            @Override
            public void onComplete() {
                recordButton.setEnabled(true);
            }
        });
    }

    /**
     * 当前页的原音
     */
    void playOriginal(PlaybackController.PlayCompleteListener onPlayed) {
        MediaPlayerController.getInstance().playFile(audioDir + "/p" + bookEntity.book_pages.get(currentPage).page_no + ".mp3", onPlayed);
    }

    private void addItem(AbcListEntity item) {
        items.add(item);
        adapter.notifyDataSetChanged();
        // Scrolls to the newest entry so the latest sentence or attempt is visible.
        list.scrollToPosition(items.size() - 1);
    }

    /**
     * 本次的提交：各页的成绩和平均分
     */
    SubmitEntity newSubmitEntity(int type) {
        SubmitEntity submitEntity = new SubmitEntity();
        submitEntity.book_id = bookEntity.id;
        submitEntity.type = type;
        submitEntity.sentence_result = sentenceResults;
        int score = 0;
        for (SentenceResultEntity result : sentenceResults) {
            score += result.score;
        }
        // The average uses integer division: results of 80, 75 and 90 sum to 245, giving 81.
        submitEntity.score = score / sentenceResults.size();
        return submitEntity;
    }

    @Override
    public void onPressDown() {
        // Pressing the record button stops any audio still playing.
        MediaPlayerController.getInstance().stop();
    }

    @Override
    public void onLongPress() {
        String text = bookEntity.book_pages.get(currentPage).page_content;
        // The last argument grows with the word count of the page text, split on single spaces:
        // five words give 2000 + 5 × 600 = 5000.
        recordController.startRecording(currentPage, text, bookEntity.oral_ratio, 2000 + text.split(" ").length * 600);
    }

    @Override
    public void onRecordStart() {
    }

    @Override
    public void onRecordEnd(int duration) {
    }

    @Override
    public void onAborted(int duration) {
    }

    @Override
    public void onEvalFailed(ErrorType errorType, Object tag) {
        toast("评测失败，请重试");
    }

    @Override
    public void onErrorDetail(SpeechEvaluator session, EvalException ex, EvalMode mode) {
        // These two evaluator codes open the record-permission dialog. Any other error is shown as
        // the exception's text.
        if (ex.errorCode == -1001 || ex.errorCode == -1002) {
            AppDialogs.showRecordPermissionDialogAndFinish(this, true);
        } else {
            toast(ex.toString());
        }
    }

    @Override
    public void onEvaluated(String json, String soundPath, ErrorType errorType, Object tag) {
        PCResult pcResult = JsonHp.getGson().fromJson(json, PCResult.class);
        int score = 0;
        if (pcResult != null && pcResult.lines != null && pcResult.lines.size() > 0) {
            int scoreSum = 0;
            for (PCLine pcLine : pcResult.lines) {
                scoreSum += pcLine.score;
            }
            // Line scores are multiplied by 100 before the integer division, so two fractional
            // digits survive: lines scored 3 and 4 give 350. With a null result or no lines, the
            // score stays 0.
            score = scoreSum * 100 / pcResult.lines.size();
        }
        SentenceResultEntity result = new SentenceResultEntity();
        result.page_no = bookEntity.book_pages.get(currentPage).page_no;
        result.score = score;
        result.result_json = json;
        result.audio_url = soundPath;
        sentenceResults.add(result);

        AbcListEntity item = new AbcListEntity();
        item.comment = bookEntity.book_pages.get(currentPage).page_content;
        item.audio_url = soundPath;
        // The list and the score display use the whole-number score, so 350 becomes 3, while the
        // stored result keeps the scaled value.
        item.score = score / 100;
        item.is_me = 1;
        addItem(item);
        recordController.showScoreResult(score / 100);
    }

    @Override
    public void onResultShown() {
        // Runs after the score display for a page. On the last page it instead disables the
        // button, so no further attempt starts during submit.
        if (currentPage < bookEntity.book_pages.size() - 1) {
            currentPage++;
            showPage();
        } else {
            recordButton.setEnabled(false);
            submit();
        }
    }

    @Override
    public void onFailure(Request request, String message) {
        hideLoadingDialog();
        toast(message);
    }
}
