/*
 * Shows the score of a finished dictation passed in through the intent: a coloured right and wrong
 * count, a score that counts up on a round progress bar, a sound cue, and a list marking each word
 * correct or wrong. The entity's homework_id decides the mode. Zero means a free dictation with a
 * single retry button and sounds; any other value means homework, with submit and redo buttons
 * that the canSubmit flag enables or disables. The buttons post NavigateEvent, or CloseEvent after
 * a successful submit request, through EventBus before the screen finishes.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.event.NavigateEvent;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.entity.HandwritingResultEntity;
import com.pelbelor.fep.aphone.entity.HandwritingScoreEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 听写结果
 */
public class HandwritingResultActivity extends BaseActivity implements RequestCallback {

    /**
     * Intent keys that start fills and initComponentValue reads back.
     */
    public static final String EXTRA_CAN_SUBMIT = "KEY_CAN_SUBMIT";
    public static final String EXTRA_SCORE_ENTITY = "KEY_SCORE_ENTITY";

    @ViewInject(R.id.iv_back)
    private ImageView iv_back_view;
    @ViewInject(R.id.rpb_score)
    private RoundProgressBar scoreProgressBar;
    @ViewInject(R.id.tv_score_num)
    private TextView scoreText;
    @ViewInject(R.id.tv_result)
    private TextView resultText;
    @ViewInject(R.id.btn_dictate_again)
    private Button dictateAgainButton;
    @ViewInject(R.id.btn_submit)
    private Button submitButton;
    @ViewInject(R.id.ll_submit)
    private LinearLayout submitLayout;
    @ViewInject(R.id.btn_do_again)
    private Button doAgainButton;
    @ViewInject(R.id.lv_words)
    private ListView wordsList;

    private Context context;
    /**
     * Null when the intent carries no entity; then showResult never runs and none of the views
     * below are filled.
     */
    private HandwritingScoreEntity scoreEntity;

    // 播放音频相关
    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load; they are valid only after initSoundPool has run.
     */
    private int successSoundId;
    private int failSoundId;

    public static void start(BaseActivity context, HandwritingScoreEntity scoreEntity, boolean canSubmit) {
        Intent intent = new Intent(context, HandwritingResultActivity.class);
        intent.putExtra(EXTRA_SCORE_ENTITY, scoreEntity);
        intent.putExtra(EXTRA_CAN_SUBMIT, canSubmit);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_handwriting_result);
        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        dictateAgainButton.setOnClickListener(this);
        iv_back_view.setOnClickListener(this);
        doAgainButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * Defaults to false when the extra is missing, which leaves the homework submit and redo
     * buttons disabled.
     */
    private boolean canSubmit;

    @Override
    public void initComponentValue() {
        context = this;
        scoreEntity = (HandwritingScoreEntity) getIntent().getSerializableExtra(EXTRA_SCORE_ENTITY);
        canSubmit = getIntent().getBooleanExtra(EXTRA_CAN_SUBMIT, false);
        if(scoreEntity != null){
            showResult();
        }else{
            toast("分数还没计算出来，请再试一次");
        }
    }

    private void showResult() {
        resultText.setText(Html.fromHtml("<font color=\"#000000\">正确 </font>" +
                "<font color=\"#F35C3D\">" + String.valueOf(scoreEntity.right_count) + "</font>" +
                "<font color=\"#000000\"> 个，错误 </font>" +
                "<font color=\"#F35C3D\">" + String.valueOf(scoreEntity.wrong_count) + "</font>" +
                "<font color=\"#000000\"> 个</font>"));
        // initSoundPool must run before showScore, because showScore plays the loaded samples
        // through soundPool.
        setupSubmitButtons();
        initSoundPool();
        showScore();
        setupWordList();
    }

    private void setupSubmitButtons() {
        // Zero marks a free dictation rather than homework, so only the retry button is shown.
        if (scoreEntity.homework_id == 0) {
            //不是作业
            submitLayout.setVisibility(View.GONE);
            dictateAgainButton.setVisibility(View.VISIBLE);
        } else {
            submitLayout.setVisibility(View.VISIBLE);
            dictateAgainButton.setVisibility(View.GONE);
            submitButton.setEnabled(canSubmit);
            doAgainButton.setEnabled(canSubmit);
        }
    }

    /**
     * Value currently shown by the count-up animation; it starts at 0 and rises by one per
     * message.
     */
    private int displayScore;
    /**
     * Each message raises displayScore by one. While it has not passed the score, the handler
     * shows it and schedules the next message 10 ms later. For a score of 85, the first message
     * shows 1 and the 85th shows 85; the 86th raises displayScore to 86 and ends the chain.
     */
    Handler scoreHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            displayScore++;
            if(displayScore <= scoreEntity.score){
                scoreText.setText(displayScore+"");
                scoreProgressBar.setProgress(displayScore);
                sendEmptyMessageDelayed(0, 10);
            }
        }
    };

    private void showScore() {
        // A zero or negative score skips the animation and shows 0 directly; only free dictations
        // get the fail sound here.
        if (scoreEntity.score <= 0) {
            //没分数
            scoreText.setText("0");
            scoreProgressBar.setProgress(0);
            if (scoreEntity.homework_id == 0) {
                playSound(failSoundId);
            }
        } else {
            if(scoreEntity.homework_id == 0){
                //是普通听写
                if (scoreEntity.score < 60) {
                    //不及格，低落音乐
                    playSound(failSoundId);
                } else {
                    //清脆音乐
                    playSound(successSoundId);
                }
            }

            // Scores are shown against a full mark of 100, and the first count-up tick is delayed
            // by 400 ms.
            scoreProgressBar.setMax(100);
            scoreHandler.sendEmptyMessageDelayed(0, 400);
        }
    }

    private void initSoundPool() {
        // Allows up to 10 simultaneous streams on the system stream type; load returns at once and
        // decodes in the background.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        successSoundId = soundPool.load(this, R.raw.ow_result_success, 1);
        failSoundId = soundPool.load(this, R.raw.ow_result_fail, 1);
    }

    private void playSound(final int soundId) {
        // SoundPool plays nothing for a sample that has not finished loading, so the 500 ms delay
        // gives the loads started in initSoundPool time to complete. The sample plays at full
        // volume on both channels, without looping, at normal rate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }, 500);
    }

    private void setupWordList() {
        ResultAdapter adapter = new ResultAdapter();
        wordsList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both retry buttons post the same NavigateEvent(1) for the screen underneath and then
            // close this one.
            case R.id.btn_do_again:
            case R.id.btn_dictate_again:
                EventBus.getDefault().post(new NavigateEvent(1));
                finish();
                break;
            case R.id.btn_submit:
                // The whole score entity goes into the request; the result arrives in onSuccess or
                // onFailure, and both hide this loading dialog.
                showLoadingDialog();
                execute(RequestFactory.create(ApiRegistry.SUBMIT_HANDWRITING_WORD_RESULT_REQUEST, scoreEntity), this);
                break;
            case R.id.iv_back:
                EventBus.getDefault().post(new NavigateEvent(2));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the back icon, so it posts the same
        // NavigateEvent(2) before finishing.
        iv_back_view.performClick();
    }

    private void showSubmitSuccessDialog() {

        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，听写单词作业已提交成功！");
        // The dialog cannot be cancelled, so its button is the only way out; the button posts
        // CloseEvent, which makes HomeworkDetailActivity reload, and then closes this screen.
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseEvent());
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (!response.isSuccess()) {
            // Response code 2 also posts SyncEvent, on which HomeworkDetailActivity reloads its
            // homework info, before the message is shown.
            if (response.getCode() == 2) {
                EventBus.getDefault().post(new SyncEvent());
            }
            toast(response.getMessage());
            return;
        }

        switch (request.getType()) {
            case ApiRegistry.SUBMIT_HANDWRITING_WORD_RESULT_REQUEST:
                // Posts NavigateEvent(4) first, then waits on the success dialog before finishing.
                EventBus.getDefault().post(new NavigateEvent(4));
                showSubmitSuccessDialog();
                break;
        }
    }

    @Override
    public void onFailure(Request request, String msg) {
        hideLoadingDialog();
        toast(msg);
    }

    /**
     * Binds scoreEntity.resultList to the word list, one row per word result, and reuses rows
     * through ItemHolder tags.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            // A null result list shows an empty list instead of failing; getEntity relies on this
            // count to stay in range.
            return scoreEntity.resultList == null ? 0 : scoreEntity.resultList.size();
        }

        public HandwritingResultEntity getEntity(int position) {
            return scoreEntity.resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HandwritingResultEntity entity = getEntity(position);
            ItemHolder holder;
            // New rows are inflated and given a holder through setTag; recycled rows get their
            // holder back from the tag, which skips the view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.word_handwriting_result_lv_item, parent, false);
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            if (entity != null) {
                // Loads the handwriting font from the app's assets each time a row is bound and
                // shows the written result in it.
                holder.wordText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ENGLISHLING-REGULAR.ttf"));
                holder.wordText.setText(entity.result);

                // Correct rows hide the answer line but keep its space (INVISIBLE); wrong rows
                // show the expected answer when there is one.
                if (entity.isCorrect) {
                    holder.markImage.setImageResource(R.drawable.handwriting_mark_correct);
                    holder.answerText.setVisibility(View.INVISIBLE);
                } else {
                    holder.markImage.setImageResource(R.drawable.handwriting_mark_wrong);
                    setAnswerText(holder.answerText, entity.answer);
                }
            }

            return convertView;
        }

        private void setAnswerText(TextView textView, String text) {
            // A null or empty answer leaves the text view unchanged; otherwise the text is the
            // answer_is string resource followed by the answer.
            if (!TextUtils.isEmpty(text)) {
                String correctAnswer = getResources().getText(R.string.answer_is) + text;
                textView.setText(correctAnswer);
                textView.setVisibility(View.VISIBLE);
            }
        }

        private class ItemHolder {

            @ViewInject(R.id.tv_word)
            private TextView wordText;

            @ViewInject(R.id.tv_answer)
            private TextView answerText;

            @ViewInject(R.id.iv_mark)
            private ImageView markImage;

            /**
             * Fills the three annotated fields from the row view by their ids.
             */
            public ItemHolder(View view) {
                ViewUtils.inject(this, view);
            }
        }
    }
}
