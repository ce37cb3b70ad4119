/*
 * Shows the score for a completed paper. The score counts up on a round progress bar, any coin
 * reward is shown, and for unit word or unit paper types the past scores are fetched and listed.
 * start passes in the PaperEntity and an optional question list through the Intent. One button
 * restarts the paper through QuestionPaperHelper after clearing its progress fields. The other
 * opens the answer review, either from the passed list or by fetching results and handing them to
 * QuestionPaperHelper. Network replies come back through onSuccess and onFailure, and both hide
 * the loading dialog.
 */
package com.pelbelor.fep.aphone.activity.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.PaperScoreHistory;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * 闯关通过后的得分界面
 */
public class QuestionScoreActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.tv_back)
    private ImageButton backButton;

    @ViewInject(R.id.tv_score)
    private TextView scoreView;

    @ViewInject(R.id.progress)
    private RoundProgressBar progressBar;

    @ViewInject(R.id.tv_reward)
    private TextView rewardView;

    @ViewInject(R.id.ll_history)
    private LinearLayout historyLayout;

    @ViewInject(R.id.lv_history_score)
    private ListView historyList;

    @ViewInject(R.id.btn_show_result)
    private Button showResultButton;

    @ViewInject(R.id.btn_do_again)
    private Button doAgainButton;

    private PaperEntity paperEntity;

    /**
     * Points to count up to, i.e. the paper score divided by 100; zero or less means no animation.
     */
    private int targetScore;

    /**
     * Value currently shown by the count-up; starts at 0.
     */
    private int currentScore;

    /**
     * Created with the activity on the main thread, so messages run on the UI thread. Each message
     * adds one point, shows it and schedules the next in 10 ms until currentScore passes
     * targetScore. Example: a target of 85 gives 85 visible steps after the first 400 ms delay,
     * and the final message only raises currentScore to 86.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            currentScore++;

            if (currentScore <= targetScore) {
                scoreView.setText("" + currentScore);
                progressBar.setProgress(currentScore);
                sendEmptyMessageDelayed(0, 10);
            }
        }
    };


    /**
     * 历史
     */
    private List<PaperScoreHistory> scoreHistories = null;

    /**
     * Questions passed in by the caller; when null, viewing results needs a network request.
     */
    private List<QInfoEntity> qInfoList = null;

    /**
     * The cast requires the runtime list to be Serializable; a null list yields a null extra on
     * the receiving side.
     */
    public static void start(Context context, PaperEntity paperEntity, List<QInfoEntity> qInfoEntities) {
        Intent intent = new Intent(context, QuestionScoreActivity.class);
        intent.putExtra("paper", paperEntity);
        intent.putExtra("qInfoEntities", (Serializable) qInfoEntities);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_score_activity);
        // Injection must precede the init methods, which use the annotated fields.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        showResultButton.setOnClickListener(this);
        doAgainButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        qInfoList = (List<QInfoEntity>) getIntent().getSerializableExtra("qInfoEntities");
        paperEntity = (PaperEntity) getIntent().getSerializableExtra("paper");

        /** 目前科目分数单位是以100为换算的 		 */
        targetScore = paperEntity.score / 100;

        // targetScore was derived just above, e.g. a stored score of 8500 gives 85. scoreHistories
        // is still null here, so this call only hides the history block; it runs again when the
        // history reply arrives.
        showScoreHistory();

        // Only unit word and unit paper types send a request; for other types the history stays
        // hidden.
        requestPaperData();

        // With a zero target this just shows 0; showScoreHistory may later take the target from
        // the first history entry and start counting.
        startScoreAnimation();

        // Gold is scaled by 100 like the score, so 1000 is shown as 10 in the reward text; zero
        // hides the reward line.
        if(paperEntity.gold == 0) {
            rewardView.setVisibility(View.GONE);
        }else {
            rewardView.setText("恭喜你获得了" + (paperEntity.gold / 100) + "智慧币");
        }
        
        /** 作业的试卷不用“重新挑战” */
        if (paperEntity.paper_type == ExerciseType.Homework_Exercise || paperEntity.paper_type == ExerciseType.Homework_Words
            || paperEntity.paper_type == ExerciseType.Homework_Exam) {
            // Homework papers get no retry: the retry button becomes invisible but keeps its
            // space, and the result button's top margin is set to 80 dp.
            doAgainButton.setVisibility(View.INVISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)showResultButton.getLayoutParams();
            params.topMargin = DisplayUtils.dip2px(this, 80f);
        }else {
            doAgainButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Called twice: from initComponentValue before any data exists, and after a history reply. A
     * missing or empty list hides the block.
     */
    private void showScoreHistory() {
        if (null == scoreHistories || scoreHistories.size() <= 0) {
            historyLayout.setVisibility(View.GONE);
            return;
        }

        historyLayout.setVisibility(View.VISIBLE);
        historyList.setAdapter(new ScoreHistoryAdapter());

        // When the paper carries no score, the first history entry's score divided by 100 becomes
        // the target and the count-up starts.
        if (targetScore <= 0) {
            targetScore = scoreHistories.get(0).score / 100;
            startScoreAnimation();
        }

        // 历史列表过长时限制其高度，底部留出空间
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (historyLayout.getBottom() > DisplayUtils.getScreenHeight(QuestionScoreActivity.this) - DisplayUtils.dip2px(QuestionScoreActivity.this, 150f)) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) historyLayout.getLayoutParams();
                    params.height = DisplayUtils.getScreenHeight(QuestionScoreActivity.this) - DisplayUtils.dip2px(QuestionScoreActivity.this, 150f) - historyLayout.getTop();

                    historyLayout.setLayoutParams(params);
                }

            }
        }, 50);

    }

    /**
     * A non-positive target shows 0 at once; otherwise the bar's maximum is set to 100 and the
     * handler loop starts after 400 ms.
     */
    private void startScoreAnimation() {
        if (targetScore <= 0) {
            scoreView.setText("0");
            progressBar.setProgress(0);
        } else {
            progressBar.setMax(100);

            handler.sendEmptyMessageDelayed(0, 400);
        }
    }

    private void requestPaperData() {
        // Case labels are ExerciseType constants; any other type sends nothing.
        switch (paperEntity.paper_type){
            case Unit_Words:
                // This activity is the callback, so the reply arrives in onSuccess or onFailure.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.UNIT_WORD_HISTORY_REQUEST, paperEntity.business_id), this);
                break;
            case Unit_Paper:
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.PAPER_SCORE_HISTORY_REQUEST, paperEntity.business_id), this);
                break;
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Request request = null;
        switch (id){
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_do_again:
                // Resets the score, gold, time taken and question position fields to zero or empty
                // before QuestionPaperHelper reloads the paper's questions.
                paperEntity.score = 0;
                paperEntity.gold = 0;
                paperEntity.take_time = 0;
                paperEntity.last_question_index = 0;
                paperEntity.setSub_question_index_string("");

                QuestionPaperHelper.loadQuestionsByType(this, paperEntity, new String[]{}, null);
                break;
            case R.id.btn_show_result:
                // A passed-in list opens the review directly and this screen closes. Otherwise the
                // answers are fetched by paper type; a type with no case leaves request null, so
                // nothing is sent.
                if(null != qInfoList) {
                    QuestionResultActivity.start(context, qInfoList, paperEntity);
                    finish();
                }else {
                    switch (paperEntity.paper_type){
                        case Unit_Words:
                            request = RequestFactory.create(ApiRegistry.UNIT_WORD_RESULT_REQUEST, paperEntity.business_id);
                            break;
                        case Unit_Paper:
                            request = RequestFactory.create(ApiRegistry.PAPER_RESULT_REQUEST, paperEntity.business_id);
                            break;
                        case Homework_Exercise:
                        case Homework_Exam:
                        case Homework_Words:
                            // Homework reports pass 0 and homework_item_type in addition to the
                            // business id.
                            request = RequestFactory.create(ApiRegistry.HOMEWORK_QUESTION_REPORT_REQUEST, paperEntity.business_id, 0, paperEntity.homework_item_type);
                            break;
                    }
                    if(null != request) {
                        executeLoadingCanStop(request, this);
                    }
                }

                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        // A reply that reports failure only shows its message as a toast.
        if(response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.UNIT_WORD_HISTORY_REQUEST:
                case ApiRegistry.PAPER_SCORE_HISTORY_REQUEST:
                    // Re-running showScoreHistory shows the list and, if the paper had no score,
                    // starts the count-up from the first entry.
                    scoreHistories = (List<PaperScoreHistory>) response.getData();
                    showScoreHistory();
                    break;
                case ApiRegistry.HOMEWORK_ANSWER_REQUEST:
                case ApiRegistry.HOMEWORK_ANSWER_REQUEST_77:
                case ApiRegistry.UNIT_WORD_RESULT_REQUEST:
                case ApiRegistry.PAPER_RESULT_REQUEST:
                    // Four answer request types share this handling: a null or empty list shows a
                    // toast, and anything else goes to loadResultQuestions with the paper.
                    List<QUserAnswerEntity> qInfoEntities = (List<QUserAnswerEntity>) response.getData();
                    if(null == qInfoEntities || qInfoEntities.size() == 0) {
                        toast("获取题目失败");
                    }else {
                        QuestionPaperHelper.loadResultQuestions(this, paperEntity, qInfoEntities);
                    }
                    break;

                case ApiRegistry.HOMEWORK_QUESTION_REPORT_REQUEST:       // 作业的查看解析
                    List<QUserAnswerEntity> homeworkQInfoEntities = (List<QUserAnswerEntity>) response.getData();
                    // Same checks as the other answer types, kept as a separate case.
                    if (homeworkQInfoEntities == null || homeworkQInfoEntities.isEmpty()) {
                        toast("获取题目失败");
                    } else {
                        QuestionPaperHelper.loadResultQuestions(this, paperEntity, homeworkQInfoEntities);
                    }
                    break;
            }
        }else {
           toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorInfo) {
        // The dialog is hidden on failure as well, and the error text is shown as a toast.
        hideLoadingDialog();
        toast(errorInfo);
    }


    /**
     * Reads scoreHistories directly; the adapter is set only once showScoreHistory has found that
     * list non-empty.
     */
    public class ScoreHistoryAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getHistory(position);
        }

        @Override
        public int getCount() {
            return scoreHistories.size();
        }

        public PaperScoreHistory getHistory(int position){
            return scoreHistories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScoreItemHolder holder = null;
            // A new row is inflated and its holder injected only when no recycled view is offered;
            // otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.question_score_activity_item,
                        parent, false);
                holder = new ScoreItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }else {
                holder = (ScoreItemHolder)convertView.getTag();
            }
            PaperScoreHistory scoreHistory = getHistory(position);
            // History scores are scaled by 100, e.g. 9000 shows as 90 followed by the points unit.
            holder.scoreText.setText(scoreHistory.score / 100 + "分");
            holder.timeText.setText(scoreHistory.add_time);
            return convertView;
        }

        public class ScoreItemHolder {
            @ViewInject(R.id.tv_score)
            TextView scoreText;
            @ViewInject(R.id.tv_time)
            TextView timeText;
        }
    }
}
