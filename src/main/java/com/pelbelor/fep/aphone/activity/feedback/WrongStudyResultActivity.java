/*
 * Shows the result of one wrong-question practice round. launch puts the number of correct answers
 * and an all-correct flag into the Intent extras. initComponentValue reads them back and picks one
 * of three messages.
 */
package com.pelbelor.fep.aphone.activity.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

/**
 * 错题巩固结果：答对的题目已移出错题本
 */
public class WrongStudyResultActivity extends BaseActivity {

    /**
     * These extra keys are shared by launch and initComponentValue, so both sides always read and
     * write the same names.
     */
    private static final String CORRECT_COUNT_KEY = "CORRECT_COUNT";
    private static final String ALL_CORRECT_KEY = "ALL_CORRECT";

    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.tv_result)
    TextView resultText;
    @ViewInject(R.id.btn_finish)
    View finishButton;

    public static void launch(Context context, int correctCount, boolean allCorrect) {
        Intent intent = new Intent(context, WrongStudyResultActivity.class);
        intent.putExtra(CORRECT_COUNT_KEY, correctCount);
        intent.putExtra(ALL_CORRECT_KEY, allCorrect);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrong_study_result_activity);

        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override public void initComponentEvent() {
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override public void initComponentValue() {
        // A missing extra reads as 0, which leads to the "no correct answers" message unless the
        // flag is set.
        int correctCount = getIntent().getIntExtra(CORRECT_COUNT_KEY, 0);
        // The flag is checked before the count, so allCorrect true with a count of 0 still shows
        // the all-correct text with 0. For example, launch(ctx, 3, false) shows the second message
        // with 3.
        if (getIntent().getBooleanExtra(ALL_CORRECT_KEY, false)) {
            resultText.setText("太棒了，全部答对！" + correctCount + "道题已移出错题本");
        } else if (correctCount > 0) {
            resultText.setText("答对" + correctCount + "道题，已移出错题本，继续加油！");
        } else {
            resultText.setText("本次没有答对的题目，继续加油！");
        }
    }

    /**
     * Only the back and finish views are registered, and both simply close the page.
     */
    @Override public void onClick(View v) {
        finish();
    }
}
