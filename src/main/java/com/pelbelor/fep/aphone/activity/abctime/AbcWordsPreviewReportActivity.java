/*
 * Shows a read-only replay of a finished word PK round, in landscape and full screen. The book and
 * an optional PK result arrive as serializable intent extras. When the robot's move-in animation
 * ends, the PK result is merged into one answer list and the first quiz is drawn. currentIndex is
 * the shared cursor that the number label, the question display, the answer lookups and the audio
 * all read, and each navigation step hides the old views before drawing the new quiz. Word audio
 * goes through the shared MediaPlayerController, which follows the activity's resume, pause and
 * destroy callbacks.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.GetPKResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.WordResultEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCPkWordCard;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.base.BaseActivity;

public class AbcWordsPreviewReportActivity extends BaseActivity{

    /**
     * Both extra keys must match between start, which writes them, and initComponentEvent, which
     * reads them back.
     */
    private static final String BOOK_KEY = "ABCTimeBookEntity";
    private static final String PK_RESULT_KEY = "get_pk_result_entity";
    @ViewInject(R.id.title_bar)
    ABCTimeTitleBar titleBar;
    @ViewInject(R.id.tv_number)
    ABCTimeTextView numberText;
    @ViewInject(R.id.animation_robot)    //小机器人跳舞动画
    LottieAnimationView robotAnimation;
    @ViewInject(R.id.left_card)
    ABCPkWordCard leftCard;
    @ViewInject(R.id.right_card)
    ABCPkWordCard rightCard;
    @ViewInject(R.id.rl_robot_right_hand)
    RelativeLayout rightHand;
    @ViewInject(R.id.rl_robot_left_hand)
    RelativeLayout leftHand;
    @ViewInject(R.id.tv_score_red)    //小机器人方的分数
    ABCTimeTextView redScoreText;
    @ViewInject(R.id.tv_countdown)
    ABCTimeTextView countdownText;
    @ViewInject(R.id.tv_score_blue)    //自己的分数
    ABCTimeTextView blueScoreText;
    @ViewInject(R.id.tv_word)
    ABCTimeTextView wordText;
    @ViewInject(R.id.iv_robot_read)
    ImageView readButton;
    @ViewInject(R.id.iv_robot_face)
    ImageView robotFace;
    @ViewInject(R.id.iv_head_abc_other_ex)
    SimpleDraweeView otherAvatar;
    @ViewInject(R.id.iv_head_abc_me_ex)
    SimpleDraweeView myAvatar;
    @ViewInject(R.id.iv_words_next)
    ImageView nextButton;
    @ViewInject(R.id.iv_words_last)
    ImageView lastButton;
    /**
     * Passed as is to each card's showResult call in showAnswerState.
     */
    private boolean showAnswer;    //标志是否显示答案

    private ABCTimeBookEntity book;
    /**
     * Kept within 0 to topic_quiz.size() - 1 by the bounds checks in onClick.
     */
    private int currentIndex;    //当前的试题编号，从零开始。
    private TranslateAnimation robotMoveInAnimation;
    private GetPKResultEntity pkResult;
    /**
     * Filled only by fillPkResult, with at most one entry per answer in pk_user_quiz_answer.
     * showAnswerState reads it by currentIndex, so entry i is treated as the answer for quiz i.
     */
    private ArrayList<WordResultEntity> userAnswers = new ArrayList<>();

    /**
     * Both entities travel as Serializable extras. pkResult may be null, and the replay then shows
     * questions without any answer marks.
     */
    public static void start(Context context, ABCTimeBookEntity book, GetPKResultEntity pkResult) {
        Intent intent = new Intent(context, AbcWordsPreviewReportActivity.class);
        intent.putExtra(BOOK_KEY, book);
        intent.putExtra(PK_RESULT_KEY, pkResult);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_abc_pk_word_preview);

        // The injected view fields stay null until this call, so it must come before
        // initComponentEvent and initComponentValue.
        ViewUtils.inject(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaPlayerController.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaPlayerController.getInstance().pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaPlayerController.getInstance().release();
        titleBar.releaseSound();
    }
    @Override
    public void initComponentEvent() {
        // book must be present, because showQuestionNumber reads topic_quiz right after this.
        // pkResult is null-checked later, before it is used.
        book = (ABCTimeBookEntity) getIntent().getSerializableExtra(BOOK_KEY);
        pkResult = (GetPKResultEntity) getIntent().getSerializableExtra(PK_RESULT_KEY);
        showQuestionNumber();
        initTitleBar();
        numberText.setOnClickListener(this);
        readButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
    }

    /**
     * 设置并显示标题栏
     */
    private void initTitleBar() {
        titleBar.setBook(book);
    }

    @Override
    public void initComponentValue() {
        // The question area is hidden first, so the cards and the word appear only after the
        // robot's move-in animation has finished.
        hideQuestionViews();
        startRobotAnimation();

    }
    /**
     * <PRE>
     *     功能描述：填充PK结果视图。
     *  </PRE>
     */
    private void fillPkResult() {
        otherAvatar.setVisibility(View.VISIBLE);
        myAvatar.setVisibility(View.VISIBLE);
        otherAvatar.setImageURI(pkResult.be_pk_user_avatar);
        myAvatar.setImageURI(pkResult.pk_user_avatar);
        // A score is a fraction out of 10000, scaled to the quiz count and rounded half up. For
        // example, be_pk_score 6667 with 12 quizzes gives 8.0004, which rounds to 8. A score of
        // 5000 with 5 quizzes gives 2.5, which rounds up to 3.
        double robotPk = pkResult.be_pk_score / 10000.0 * book.topic_quiz.size();
        double myPk = pkResult.pk_score / 10000.0 * book.topic_quiz.size();
        redScoreText.setText("" + (int) (robotPk + 0.5));
        blueScoreText.setText("" + (int) (myPk + 0.5));
        // For each quiz both sides answered, keeps the answer of whichever side answered first.
        // isAnswer tags where an entry came from: 1 means the pk user, drawn on the right card,
        // and 2 means the other side, drawn on the left card.
        if (pkResult.pk_user_quiz_answer != null && pkResult.pk_user_quiz_answer.size() > 0) {
            for(int i =0;i<pkResult.pk_user_quiz_answer.size();i++){
                pkResult.pk_user_quiz_answer.get(i).isAnswer = 1;
                for (int j = 0; j < pkResult.be_pk_user_quiz_answer.size(); j++) {
                    pkResult.be_pk_user_quiz_answer.get(j).isAnswer = 2;
                    if (pkResult.pk_user_quiz_answer.get(i).quiz_id == pkResult.be_pk_user_quiz_answer.get(j).quiz_id) {
                        // The user's answer wins if the other side's use_time is -1, or if the
                        // user's own time is not -1 and is smaller. For example, user 3000 against
                        // robot 5000 keeps the user's answer. User -1 against robot 4000 keeps the
                        // robot's answer.
                        if (pkResult.be_pk_user_quiz_answer.get(j).use_time == -1 || (pkResult.pk_user_quiz_answer.get(i).use_time > -1 && pkResult.pk_user_quiz_answer.get(i).use_time < pkResult.be_pk_user_quiz_answer.get(j).use_time)) {
                            userAnswers.add(pkResult.pk_user_quiz_answer.get(i));
                        } else {
                            userAnswers.add(pkResult.be_pk_user_quiz_answer.get(j));
                        }
                        // Stops at the first matching quiz_id. A user answer whose quiz_id has no
                        // match on the other side adds nothing to userAnswers.
                        break;
                    }
                }
            }
        }

    }

    /**
     * <PRE>
     *     根据当前的题目索引找出正确的答案的索引
     *  </PRE>
     * @return 正确答案的索引，等于-1表示没有正确答案。
     */
    private int findCorrectArrowIndex(){
        // Returns the position of the first arrow of the current quiz whose is_answer is 1, or -1
        // if none has it.
        int correctArrowIndex = -1;

        for (int i = 0; i < book.topic_quiz.get(currentIndex).arrows.size(); i++) {
            if (book.topic_quiz.get(currentIndex).arrows.get(i).is_answer == 1) {
                correctArrowIndex = i;
                break;
            }
        }

        return correctArrowIndex;
    }

    /**
     * <PRE>
     *     开始小机器人的动画。
     * </PRE>
     */
    private void startRobotAnimation() {

        // The cast requires the animation resource to be a translate animation.
        robotMoveInAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bottom_move_in_robot_start);

        robotAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        robotMoveInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // The hands are shown only once the move-in has finished. The PK merge must finish
            // before showQuestion, because showAnswerState reads userAnswers.
            @Override
            public void onAnimationEnd(Animation animation) {

                rightHand.setVisibility(View.VISIBLE);//显示手臂
                leftHand.setVisibility(View.VISIBLE);//显示手臂
                //有PK数据时才填充
                if(pkResult != null){
                      fillPkResult();//填充PK数据的结果
                }

                showQuestion();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        robotAnimation.playAnimation();
        // Both hands share one animation instance, so they move together under the same end
        // listener.
        rightHand.startAnimation(robotMoveInAnimation);
        leftHand.startAnimation(robotMoveInAnimation);
    }
    /**
     * <PRE>
     *     显示当前题号。
     * </PRE>
     */
    private void showQuestionNumber() {
        // For example, currentIndex 2 with 10 quizzes gives "3/10".
        String number = (currentIndex + 1 )+ "/" + book.topic_quiz.size();
        SpannableString spannableString = new SpannableString(number);
        // The span covers only the digits of the current number: one character in "3/10" and two
        // in "10/10".
        spannableString.setSpan(new RelativeSizeSpan(2.0f), 0, ("" + (currentIndex + 1)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //当前题号的字体是默认大小的2倍

        numberText.setText(spannableString);
    }

    /**
     * <PRE>
     *     显示当前索引的题目。
     * </PRE>
     */
    private void showQuestion() {

        // Both cards get the same arrows of the current quiz. They differ only in which one
        // showAnswerState marks.
        leftCard.setImgURI(book.topic_quiz.get(currentIndex).arrows);
        rightCard.setImgURI(book.topic_quiz.get(currentIndex).arrows);

        leftCard.setCallBack(new ABCPkWordCard.Callback() {
            @Override
            public void onCardClick(int position) {
            }

            @Override
            public void onResult(boolean result) {
            }
        });

        rightCard.setCallBack(new ABCPkWordCard.Callback() {
            @Override
            public void onCardClick(int position) {
            }

            @Override
            public void onResult(boolean result) {
            }
        });
        wordText.setVisibility(View.VISIBLE);
        wordText.setText(book.topic_quiz.get(currentIndex).title);
        readButton.setVisibility(View.VISIBLE);
        // Plays the current word's audio as soon as the quiz is drawn. The read button plays the
        // same stream again.
        MediaPlayerController.getInstance().playStream(book.topic_quiz.get(currentIndex).audio_path, new PlaybackController.PlayCompleteListener() {
            @Override
            public void onComplete() {

            }
        }, 0);

        // Runs last, after both cards have their images for the current quiz.
        showAnswerState();

    }

    /**
     * <PRE>
     *     显示当前索引中的答案的状态。
     * </PRE>
     */
    private void showAnswerState(){
        // The list is empty when there is no PK result, and then no card is marked.
        if (userAnswers.size() > 0) {
           if(findUserAnswerIndex()>-1){
               // isAnswer picks the card. An answer tagged 1 is drawn on the right card and one
               // tagged 2 on the left, each with the correct arrow set first as its right
               // position.
               if(userAnswers.get(currentIndex).isAnswer == 1){//显示自己答案的状态。
                   rightCard.setRightposition(findCorrectArrowIndex());
                   rightCard.showResult(findUserAnswerIndex(),book.topic_quiz.get(currentIndex).arrows,showAnswer);
               }else if(userAnswers.get(currentIndex).isAnswer == 2){//显示小机器人答案的状态。
                   leftCard.setRightposition(findCorrectArrowIndex());
                   leftCard.showResult(findUserAnswerIndex(),book.topic_quiz.get(currentIndex).arrows,showAnswer);
               }
           }else toast("没有选择答案");

        }
    }

    /**
     * <PRE>
     *     根据当前的题目索引找出所选答案的索引
     *  </PRE>
     * @return 所选答案的索引，等于-1表示没有选择答案。
     */
    private int findUserAnswerIndex(){
        // Matches the current entry's user_answer against the arrow ids and returns that arrow's
        // position, or -1 if no id matches.
        int correctArrowIndex = -1;
        for(int i = 0; i < book.topic_quiz.get(currentIndex).arrows.size(); i ++){
            if(userAnswers.get(currentIndex).user_answer == book.topic_quiz.get(currentIndex).arrows.get(i).id){
                correctArrowIndex = i;
                break;
            }
        }
        return correctArrowIndex;
    }

    /**
     * 显示或播放事件
     *
     * @param v 相应事件的组件
     */
    @Override
    public void onClick(View v) {
        // Next and last move currentIndex by one within the quiz range. At either end they show a
        // toast and leave the index as it is.
        switch (v.getId()) {
            case R.id.iv_robot_read:
                MediaPlayerController.getInstance().playStream(book.topic_quiz.get(currentIndex).audio_path, new PlaybackController.PlayCompleteListener() {
                    @Override
                    public void onComplete() {

                    }
                }, 0);
                break;
            case R.id.iv_words_next:
                if (currentIndex < book.topic_quiz.size() - 1) {
                    currentIndex++;
                    // The old marks and word are hidden before the number and the new quiz are
                    // drawn, so the previous quiz's result is not left on the cards.
                    hideQuestionViews();
                    showQuestionNumber();
                    showQuestion();
                } else {
                    toast("最后一题了");
                }
                break;
            case R.id.iv_words_last:
                if (currentIndex > 0) {
                    currentIndex--;
                    hideQuestionViews();
                    showQuestionNumber();
                    showQuestion();
                } else {
                    toast("已经是第一题了");
                }
                break;
        }
    }


    /**
     * <PRE>
     *     隐藏题目和答案等视图。
     * </PRE>
     */
    private void hideQuestionViews(){
        // Clears both cards' marks and hides the robot face, the read button and the word. It also
        // disables the cards, so the replay cannot be answered.
        leftCard.hideMarks();
        rightCard.hideMarks();
        robotFace.setVisibility(View.GONE);//机器人表情隐藏
        readButton.setVisibility(View.GONE);//朗读按钮隐藏
        wordText.setVisibility(View.GONE); //单词隐藏
        disableCards();//卡牌不可以被选
    }


    /**
     * <PRE>
     *     设置卡牌不可被选
     * </PRE>
     */
    private void disableCards(){
        leftCard.setImgEnabled(false);
        rightCard.setImgEnabled(false);

    }
}
