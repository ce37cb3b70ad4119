/*
 * Provides the shared base for question screens built on a LinearLayout. Subclasses implement
 * binding, state, scoring and answer display, while this class supplies the action-button setup
 * and a static answer checker. setupButton chooses a label and a QuestionActionType tag from the
 * state's schema and isLast flag, and the attached listener posts that tag on the default
 * EventBus. In practise mode the first press checks the answer, relabels the button for the next
 * step and switches the view to result mode through setState.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import zhl.common.utils.DisplayUtils;

public abstract class QuestionView extends LinearLayout implements View.OnClickListener {

    public QuestionView(Context context) {
        super(context);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public QuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void bindQuestion(QInfoEntity infoEntity, QStateEntity stateEntity);

    public abstract void setState(QStateEntity stateEntity);

    public abstract QInfoEntity getQuestionInfo();

    public abstract void playAudio();

    public abstract void showUserAnswer(QUserAnswerEntity userAnswerEntity);

    public abstract void clearState();

    public abstract int getDegree();

    public abstract boolean canSubmit();

    public abstract boolean isCorrect();

    public abstract String getUserAnswerString();

    public abstract View getUserAnswerView();

    public void init() {
        //需要重载
    }

    public void loadData(){
        //需要重载
    }

    public QuestionView getCurrentSubQuestionView() {
        return this;
    }

    /**
     * Rules apply in order. Exam mode hides the button, but on the last question it is shown again
     * with a submit tag, unless the schema is result display, which gets a finish tag instead.
     * Earlier questions get a next tag. Practise mode then overrides both label and tag to
     * check-answer, whatever isLast is. The click listener acts on the tag, not the text.
     */
    public void setupButton(Button button, QStateEntity stateEntity) {
        if (stateEntity.questionSchema == QSchema.Schema_Exam) {
            button.setVisibility(GONE);
        } else {
            button.setVisibility(VISIBLE);
        }
        if (stateEntity.isLast) {
            if (stateEntity.questionSchema == QSchema.Schema_Show_Result) {
                button.setText("结束");
                button.setTag(QuestionActionEvent.QuestionActionType.QUESTION_BROWSE_FINISH);
            } else {
                button.setText("提交");
                button.setTag(QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT);
                button.setVisibility(VISIBLE);
            }
        } else {
            if (stateEntity.questionSchema == QSchema.Schema_Show_Result) {
                button.setText("下一题");
            } else {
                button.setText("继续");
            }
            button.setTag(QuestionActionEvent.QuestionActionType.QUESTION_NEXT);
        }
        //模式为练习，则提交按钮用于检查答案
        if (stateEntity.questionSchema == QSchema.Schema_Practise) {
            button.setText("检查");
            button.setTag(QuestionActionEvent.QuestionActionType.QUESTION_CHECK_ANSWER);
        }
        // A new listener is attached on every call and captures this stateEntity. Later clicks
        // post events with it even after setState has been given another entity.
        button.setOnClickListener(new ButtonClickListener(stateEntity));
    }

    public void onText(String text) {
        //需要重载
    }

    /**
     * Posts the button's tag as a QuestionActionEvent; the check-answer tag is turned into a
     * two-step flow.
     */
    private class ButtonClickListener implements OnClickListener {

        private QStateEntity stateEntity;

        public ButtonClickListener(QStateEntity state) {
            stateEntity = state;
        }

        @Override
        public void onClick(View v) {
            Button button = ((Button) (v));
            if (button.getTag() == QuestionActionEvent.QuestionActionType.QUESTION_CHECK_ANSWER) {
                if (stateEntity.isLast) {
                    // The label and tag are swapped before the event is posted, so the next press
                    // sends submit or next instead of checking again.
                    button.setText("提交");
                    button.setTag(QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT);
                } else {
                    button.setText("继续");
                    button.setTag(QuestionActionEvent.QuestionActionType.QUESTION_NEXT);
                }
                de.greenrobot.event.EventBus.getDefault()
                        .post(new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_CHECK_ANSWER,
                                stateEntity));
                // A fresh QStateEntity with only the schema set goes to setState, so the subclass
                // switches to result display (WordFillingView locks its input). The listener keeps
                // its original entity for the later submit or next event.
                QStateEntity entity = new QStateEntity();
                entity.questionSchema = QSchema.Schema_Show_Result;
                setState(entity);
            } else {
                de.greenrobot.event.EventBus.getDefault().post(
                        new QuestionActionEvent((QuestionActionEvent.QuestionActionType) button.getTag(), stateEntity));
            }

        }
    }

    /**
     * Returns false when either string is null, or when the user's input splits into no non-empty
     * part.
     */
    public static boolean checkAnswer(String userAnswer, String answer) {
        if (userAnswer == null || answer == null) {
            return false;
        }
        userAnswer = userAnswer.trim();
        answer = answer.trim();
        String[] correctAnswers = answer.split(";");

        char[] delimiters = "，：、；！？～.-&｀#￥=ˉ｜‖／∶＆＄＃＋－,?!:/;'*\\$%_+|".toCharArray();
        for (char ch : delimiters) {
            String delimiter = String.valueOf(ch);
            // Accepted answers are split on ';' only, but the user's input is split on many marks.
            // A mark that occurs in the accepted answer is left in the input so it can still
            // match: answer "e-mail" keeps '-' intact. ';' always splits. String.replace works
            // literally, so the backslash, '$' and '*' need no escaping.
            if (!";".equals(delimiter) && answer.contains(delimiter)) {
                continue;
            }
            //将标点替换为统一的分隔标记
            userAnswer = userAnswer.replace(delimiter, "0123456SplitStr0123456");
        }

        String[] userAnswers = userAnswer.split("0123456SplitStr0123456");

        boolean isAllEmpty = true;
        for (String answerTemp : userAnswers) {
            if (!DisplayUtils.isEmpty(answerTemp)) {
                isAllEmpty = false;
                break;
            }
        }

        if (isAllEmpty) {
            return false;
        }

        boolean checkResult = true;

        // Every non-empty user part must equal some trimmed accepted answer, but the accepted
        // answers need not all be given. With answer "cat;dog", the input "dog, cat" becomes
        // ["dog", " cat"], both parts match, and the result is true. "dog" alone is also true,
        // while "dog, bird" returns false at "bird". Spaces are not separators, so "dog cat" is
        // one part and fails.
        for (String answerOne : userAnswers) {
            if (!DisplayUtils.isEmpty(answerOne)) {
                checkResult = false;
                for (String answerTwo : correctAnswers) {
                    if (!DisplayUtils.isEmpty(answerTwo)) {
                        answerTwo = answerTwo.trim();
                        if (answerTwo.equals(answerOne.trim())) {
                            checkResult = true;
                            break;
                        }
                    }
                }
                if (!checkResult) {
                    return false;
                }
            }
        }
        return checkResult;
    }
}
