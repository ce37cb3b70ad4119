/*
 * Shows a summary screen for a paper before the user answers it. The paper and its question list
 * arrive as intent extras from start(). The summary text, title and buttons depend on whether the
 * paper is being resumed (score of -100) or started fresh, and on the paper type. The Do button
 * hands the same paper and question objects to an exam or practice screen and closes this one. The
 * Retry button first wipes the recorded progress on those objects.
 */
package com.pelbelor.fep.aphone.activity.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionPaperInfoActivity extends ForegroundStatActivity
{
    /**
     * The question list is cast to Serializable, so the runtime list passed in must implement it.
     * The paper is read back with getSerializableExtra, so it must travel as a Serializable too.
     */
    public static void start(Context context, PaperEntity paperEntity, List<QInfoEntity> qInfoEntities)
    {
        Intent intent = new Intent(context, QuestionPaperInfoActivity.class);
        intent.putExtra("qInfoEntities", (Serializable) qInfoEntities);
        intent.putExtra("paperEntity", paperEntity);
        context.startActivity(intent);
    }

    @ViewInject(R.id.tv_back)
    private ImageButton backButton;

    @ViewInject(R.id.tv_title)
    private TextView titleView;

    @ViewInject(R.id.tv_paper_info)
    private TextView paperInfoView;

    @ViewInject(R.id.btn_do)
    private Button doButton;

    @ViewInject(R.id.btn_retry)
    private Button retryButton;

    /**
     * Holds the questions read from the intent. The answering screen receives this same list, so
     * any answer resets made here reach it.
     */
    private List<QInfoEntity> questions = new ArrayList<QInfoEntity>();
    public PaperEntity paper;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_paper_info_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent(){
        backButton.setOnClickListener(this);
        doButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue()
    {
        // Copies the extra only while the list is empty, so a repeated call does not add the
        // questions twice. The qInfoEntities extra must be present, because addAll is given the
        // extra directly.
        if(questions.size() <= 0)
        {
            questions.addAll((List<QInfoEntity>) getIntent().getSerializableExtra("qInfoEntities"));
        }
        paper = (PaperEntity) getIntent().getSerializableExtra("paperEntity");
        // a score of -100 marks a paper that was started but not yet submitted
        if(paper.score == -100)
        {
            showResumeInfo();
        }
        else
        {
            showStartInfo();
        }
    }

    private void showResumeInfo()
    {
        int unfinishedQuestionCount = 0;
        // Counts top-level questions, not sub-questions. For example, three questions where the
        // first has sub-answers [submittable, not submittable], the second has a plain unanswered
        // answer and the third a submittable one give a count of 2.
        for(QInfoEntity question : questions)
        {
            // A question with a null or empty sub-question list is judged by its own answer.
            // Otherwise one unfinished sub-question marks the whole question unfinished.
            if(question.subQuestionList != null && question.subQuestionList.size() > 0)
            {
                boolean allSubFinished = true;
                for(int i = 0; i < question.subQuestionList.size(); i++)
                {
                    if(!question.subQuestionList.get(i).getUserAnswer().can_submit)
                    {
                        allSubFinished = false;
                        break;
                    }
                }
                if(!allSubFinished)
                {
                    unfinishedQuestionCount++;
                }
            }
            else
            {
                if(!question.getUserAnswer().can_submit)
                {
                    unfinishedQuestionCount++;
                }
            }
        }
        Spanned spanned;
        // Paper types not listed here leave the info text and title as the layout sets them.
        switch (paper.paper_type)
        {
            case Homework_Words:
            case Homework_Exercise:
            case Homework_Exam:
                spanned = Html.fromHtml("本次作业共<font color='#FF6C00'>" + questions.size() + "</font>题，" + "\n还剩<font color='#FF6C00'>" + unfinishedQuestionCount + "</font>题未完成");
                paperInfoView.setText(spanned);
                titleView.setText("做作业");
                break;
            case Unit_Paper:
                spanned = Html.fromHtml("本套试卷共<font color='#FF6C00'>" + questions.size() + "</font>题，还剩<font color='#FF6C00'>" + unfinishedQuestionCount + "</font>题未完成，答题时间还剩<font color='#FF6C00'>" + getRemainingMinutes() + "</font>分钟");
                paperInfoView.setText(spanned);
                titleView.setText("试卷详情");
                break;
            case Unit_Words:
                spanned = Html.fromHtml("本次练习共<font color='#FF6C00'>" + questions.size() + "</font>题，" + "\n还剩<font color='#FF6C00'>" + unfinishedQuestionCount + "</font>题未完成");
                paperInfoView.setText(spanned);
                titleView.setText("考一考");
                break;
        }
        // Retry is offered only on resumed unit papers. Other resumed types just continue.
        if(paper.paper_type == ExerciseType.Unit_Paper)
        {
            retryButton.setVisibility(View.VISIBLE);
        }
        else
        {
            retryButton.setVisibility(View.GONE);
        }
        doButton.setText("继续答题");
    }

    private void showStartInfo()
    {
        Spanned spanned;
        switch (paper.paper_type)
        {
            case Homework_Words:
            case Homework_Exercise:
            case Homework_Exam:
                spanned = Html.fromHtml("本次作业共<font color='#FF6C00'>" + questions.size() + "</font>题");
                paperInfoView.setText(spanned);
                titleView.setText("做作业");
                break;
            case Unit_Paper:
                spanned = Html.fromHtml("本套试卷共<font color='#FF6C00'>" + questions.size() + "</font>题，" + "\n答题时间为<font color='#FF6C00'>" + getRemainingMinutes() + "</font>分钟");
                paperInfoView.setText(spanned);
                titleView.setText("试卷详情");
                break;
            case Unit_Words:
                spanned = Html.fromHtml("本次练习共<font color='#FF6C00'>" + questions.size() + "</font>题");
                paperInfoView.setText(spanned);
                titleView.setText("考一考");
                break;
        }
        // A fresh paper has no progress to wipe, so Retry is hidden.
        retryButton.setVisibility(View.GONE);
        doButton.setText("开始答题");
    }

    /**
     * Returns whole minutes left from second-based fields. An expire_time of 0 is treated as 3600
     * seconds, so take_time 600 gives 3000 / 60 = 50. Integer division and the floor of 1 turn 50
     * seconds left, or an overrun, into 1 minute.
     */
    private int getRemainingMinutes()
    {
        int expire_time = paper.expire_time == 0 ? 60 * 60 : paper.expire_time;
        int remain = expire_time - paper.take_time;
        int minute = remain / 60;
        return minute > 0 ?  minute : 1;
    }

    /**
     * Unit papers open the exam screen and every other type opens the practice screen. finish()
     * removes this summary, so Back from the answering screen does not return here.
     */
    private void startAnswering()
    {
        switch (paper.paper_type)
        {
            case Unit_Paper:
                QuestionExamActivity.start(this, questions, paper);
                break;
            default:
                QuestionPractiseActivity.start(this, questions, paper);
        }
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_do:
                startAnswering();
                break;
            case R.id.btn_retry:
                // The confirmation dialog is declared final so both button listeners can dismiss
                // it.
                final ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setMessage("重新开始将会删除上一次的做题记录，确定要重新开始吗？");
                dialog.setPositiveButton("重新开始", new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Puts the paper back to the in-progress state of score -100. It also
                        // clears gold, elapsed time and the saved question positions, so the
                        // answering screen starts from the first question with a full timer.
                        paper.score = -100;
                        paper.gold = 0;
                        paper.take_time = 0;
                        paper.last_question_index = 0;
                        paper.setSub_question_index_string("");
                        for(QInfoEntity question : questions)
                        {
                            // Clears each question's answer. Sub-question answers are cleared only
                            // when classify is 2 and the list is non-null.
                            question.setUserAnswer(null);
                            if(question.classify == 2 && question.subQuestionList != null)
                            {
                                for(QInfoEntity subQuestion : question.subQuestionList)
                                {
                                    subQuestion.setUserAnswer(null);
                                }
                            }

                        }
                        // Starts the answering screen before dismissing. startAnswering has
                        // already called finish(), so the dismiss only closes the dialog.
                        startAnswering();
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("取消", new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * The lifecycle overrides below only call through to the superclass.
     */
    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
