/*
 * Plays a word PK. For each quiz the word is shown and played, a countdown runs, and the
 * opponent's recorded choice is replayed on the left card after the opponent's recorded use_time.
 * Whichever side picks first settles the question and scores a point if right. The countdown, the
 * opponent's tap and the step to the next question all go through one Handler, so clearing it on
 * an answer cancels all of them. After the last question both scores are scaled to 10000 and
 * submitted. For homework books a second request follows, and then a report screen opens with both
 * sides' answers.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.GetPKResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitPKResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.WordResultEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.event.ShareEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.abctime.ABCPkWordCard;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * abc 单词pk：听单词选图，对手按他记录的用时作答，先答的一方决定本题；答完提交，进入单词pk报告页
 */
public class AbcPKWordsActivity extends BaseActivity implements RequestCallback {

    private static final String PK_EXTRA_KEY = "SubmitPKResultEntity";
    private static final String BOOK_EXTRA_KEY = "ABCTimeBookEntity";
    /**
     * countdownTask shows 10 down to 0, one number a second, and calls onTimeout about 10 s after
     * the question appears.
     */
    private static final int ANSWER_SECONDS = 10;
    /**
     * The pause in ms after an answer or a timeout before the next question; the marks drawn by
     * showResult remain during it.
     */
    private static final int NEXT_DELAY = 1500;

    @ViewInject(R.id.title_bar)
    ABCTimeTitleBar titleBar;
    @ViewInject(R.id.tv_number)
    ABCTimeTextView numberText;
    @ViewInject(R.id.left_card)    //对手的卡牌
    ABCPkWordCard leftCard;
    @ViewInject(R.id.right_card)   //自己的卡牌
    ABCPkWordCard rightCard;
    @ViewInject(R.id.tv_score_red)
    ABCTimeTextView redScoreText;
    @ViewInject(R.id.tv_score_blue)
    ABCTimeTextView blueScoreText;
    @ViewInject(R.id.tv_countdown)
    ABCTimeTextView countdownText;
    @ViewInject(R.id.tv_word)
    ABCTimeTextView wordText;
    @ViewInject(R.id.iv_robot_read)
    ImageView readButton;
    @ViewInject(R.id.iv_head_abc_other_ex)
    SimpleDraweeView otherAvatar;
    @ViewInject(R.id.iv_head_abc_me_ex)
    SimpleDraweeView myAvatar;

    private ABCTimeBookEntity book;
    private SubmitPKResultEntity pkResult;
    private SubmitEntity submitEntity;
    /**
     * Holds one entry per question in order, added by onAnswer or onTimeout. It is submitted as
     * user_answer and shown in the report.
     */
    private ArrayList<WordResultEntity> myAnswers = new ArrayList<>();
    /**
     * Runs the countdown, the opponent's delayed tap and the next-question step;
     * removeCallbacksAndMessages(null) drops all three at once.
     */
    private Handler handler = new Handler();
    private int currentIndex;
    private int myPoints;
    private int otherPoints;
    private int secondsLeft;
    /**
     * The time the question was shown; onAnswer subtracts it to get the user's use_time in ms.
     */
    private long questionStart;
    private long startTime;
    /**
     * Reset to false for each question and set by the first answer or the timeout, so only that
     * event counts.
     */
    private boolean answered;

    public static void start(Context context, SubmitPKResultEntity pkResult, ABCTimeBookEntity bookEntity) {
        Intent intent = new Intent(context, AbcPKWordsActivity.class);
        intent.putExtra(PK_EXTRA_KEY, pkResult);
        intent.putExtra(BOOK_EXTRA_KEY, bookEntity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_abc_pk_words);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick, opponent tap or nextLater step, so none of them
        // touches the views after destroy.
        handler.removeCallbacksAndMessages(null);
        MediaPlayerController.getInstance().release();
        titleBar.releaseSound();
        // Logs the time spent since initComponentValue set startTime; the second argument is "0"
        // for homework books (homework_id > 0) and "1" otherwise.
        OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.WORD_DURATION,
                book.homework_id > 0 ? "0" : "1",
                String.valueOf(book.id), book.book_name,
                String.valueOf(System.currentTimeMillis() - startTime), null, String.valueOf(book.cid),
                book.cat_name, book.scene));
    }

    @Override
    public void initComponentEvent() {
        book = (ABCTimeBookEntity) getIntent().getSerializableExtra(BOOK_EXTRA_KEY);
        pkResult = (SubmitPKResultEntity) getIntent().getSerializableExtra(PK_EXTRA_KEY);
        titleBar.setBook(book);
        readButton.setOnClickListener(this);
        // The left card is the opponent's. Its clicks come from setPerformClick, which
        // showQuestion schedules, and they count as the opponent's answer.
        leftCard.setCallBack(new ABCPkWordCard.Callback() {
            @Override
            public void onCardClick(int position) {
                onAnswer(false, position);
            }

            @Override
            public void onResult(boolean result) {
            }
        });
        rightCard.setCallBack(new ABCPkWordCard.Callback() {
            @Override
            public void onCardClick(int position) {
                onAnswer(true, position);
            }

            @Override
            public void onResult(boolean result) {
            }
        });
    }

    @Override
    public void initComponentValue() {
        startTime = System.currentTimeMillis();
        otherAvatar.setImageURI(ImageLoader.toUri(pkResult.be_pk_user_avatar));
        myAvatar.setImageURI(OwnApplicationLike.getUserInfo().avatar_url);
        showScores();
        // initComponentEvent must have run first, since this reads pkResult and book.
        showQuestion();
    }

    private void showScores() {
        redScoreText.setText(String.valueOf(otherPoints));
        blueScoreText.setText(String.valueOf(myPoints));
    }

    /**
     * 显示当前题，开始倒计时，并按对手的用时安排对手作答
     */
    private void showQuestion() {
        // currentIndex always indexes topic_quiz, because nextLater only increments it while it is
        // below the last index.
        ABCTimeQuizEntity quiz = book.topic_quiz.get(currentIndex);
        // Reset before the countdown and the opponent's tap are posted, so the new question
        // accepts one answer again.
        answered = false;
        numberText.setText((currentIndex + 1) + "/" + book.topic_quiz.size());
        leftCard.hideMarks();
        rightCard.hideMarks();
        leftCard.setImgURI(quiz.arrows);
        rightCard.setImgURI(quiz.arrows);
        // Only the right, own card is enabled; the left card is driven by the scheduled
        // setPerformClick.
        leftCard.setImgEnabled(false);
        rightCard.setImgEnabled(true);
        wordText.setText(quiz.title);
        playWord();
        questionStart = System.currentTimeMillis();
        secondsLeft = ANSWER_SECONDS;
        handler.post(countdownTask);
        WordResultEntity other = findOtherAnswer(quiz.id);
        // A negative use_time means the opponent gave no answer, and no tap is scheduled then, nor
        // when the answer id matches no arrow. For example, use_time 3200 clicks the left card 3.2
        // s after the question appears, unless the user answers first.
        if (other != null && other.use_time >= 0) {
            final int position = findArrowIndex(quiz, other.user_answer);
            if (position >= 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        leftCard.setPerformClick(position);
                    }
                }, other.use_time);
            }
        }
    }

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownText.setText(String.valueOf(secondsLeft));
            // The post-decrement compares the old value. At 1 it shows 1, posts again, then shows
            // 0, and 0 > 0 is false, so onTimeout runs about 10 s after the first tick.
            if (secondsLeft-- > 0) {
                handler.postDelayed(this, 1000);
            } else {
                onTimeout();
            }
        }
    };

    private void playWord() {
        MediaPlayerController.getInstance().playStream(book.topic_quiz.get(currentIndex).audio_path, null, 0);
    }

    private WordResultEntity findOtherAnswer(int quizId) {
        // Returns the first entry with a matching quiz_id, or null when the list is missing or has
        // no such entry.
        if (pkResult.quiz_answer != null) {
            for (WordResultEntity answer : pkResult.quiz_answer) {
                if (answer.quiz_id == quizId) {
                    return answer;
                }
            }
        }
        return null;
    }

    /**
     * Converts the opponent's arrow id into a card position, or returns -1 when no arrow has that
     * id.
     */
    private int findArrowIndex(ABCTimeQuizEntity quiz, int arrowId) {
        for (int i = 0; i < quiz.arrows.size(); i++) {
            if (quiz.arrows.get(i).id == arrowId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 先作答的一方决定本题：答对得一分
     */
    private void onAnswer(boolean me, int position) {
        // Any later pick, or a pick after a timeout, is ignored; the first side to answer decides
        // the question.
        if (answered) {
            return;
        }
        answered = true;
        // Cancels the countdown and the opponent's pending tap; nextLater then posts a fresh step.
        handler.removeCallbacksAndMessages(null);
        leftCard.setImgEnabled(false);
        rightCard.setImgEnabled(false);
        ABCTimeQuizEntity quiz = book.topic_quiz.get(currentIndex);
        // A pick is right when the chosen arrow's is_answer is 1.
        boolean right = quiz.arrows.get(position).is_answer == 1;
        (me ? rightCard : leftCard).showResult(position, quiz.arrows, right);
        WordResultEntity answer = new WordResultEntity();
        answer.quiz_id = quiz.id;
        // Entries for questions the opponent settled keep use_time -1 and carry no user_answer or
        // if_right; only the user's own pick fills them in.
        answer.use_time = -1;
        if (me) {
            answer.user_answer = quiz.arrows.get(position).id;
            answer.if_right = right ? 1 : 0;
            answer.use_time = System.currentTimeMillis() - questionStart;
            if (right) {
                myPoints++;
            }
        } else if (right) {
            otherPoints++;
        }
        myAnswers.add(answer);
        showScores();
        nextLater();
    }

    /**
     * Reached only from countdownTask. Setting answered makes an opponent tap scheduled after 10
     * s, or a late user tap, do nothing. The scores stay unchanged.
     */
    private void onTimeout() {
        answered = true;
        leftCard.setImgEnabled(false);
        rightCard.setImgEnabled(false);
        WordResultEntity answer = new WordResultEntity();
        answer.quiz_id = book.topic_quiz.get(currentIndex).id;
        answer.use_time = -1;
        myAnswers.add(answer);
        nextLater();
    }

    private void nextLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the last question the round is submitted instead of advancing.
                if (currentIndex < book.topic_quiz.size() - 1) {
                    currentIndex++;
                    showQuestion();
                } else {
                    submitPk();
                }
            }
        }, NEXT_DELAY);
    }

    private void submitPk() {
        int count = book.topic_quiz.size();
        submitEntity = new SubmitEntity();
        submitEntity.book_id = book.id;
        submitEntity.type = 1;
        submitEntity.pk_record_id = pkResult.record_id;
        submitEntity.user_answer = myAnswers;
        // Integer percentages times 100: 7 right out of 10 gives 7000, and 2 out of 3 gives 6666.
        // if_win compares raw points, so with 7 against 7 it is 2.
        submitEntity.score = myPoints * 10000 / count;
        submitEntity.be_pk_score = otherPoints * 10000 / count;
        // 1-胜利 2-平局 0-失败
        submitEntity.if_win = myPoints > otherPoints ? 1 : (myPoints == otherPoints ? 2 : 0);
        // The reply arrives in onSuccess; the event is logged at the same time with if_win as its
        // outcome.
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_WORD_PK_RESULT_REQUEST, submitEntity), this);
        OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.PK_WORD_SUBMIT,
                book.homework_id > 0 ? "0" : "1",
                book.id + "",
                book.book_name,
                submitEntity.if_win + "",
                null,
                book.cid + "",
                book.cat_name,
                book.scene));
    }

    /**
     * 用本次的作答打开单词pk报告
     */
    private void showReport() {
        // The report is built from this round's local data, the submitted scores and the
        // opponent's answers, not from a server reply.
        GetPKResultEntity report = new GetPKResultEntity();
        report.pk_user_avatar = OwnApplicationLike.getUserInfo().avatar_url;
        report.be_pk_user_avatar = pkResult.be_pk_user_avatar;
        report.pk_score = submitEntity.score;
        report.be_pk_score = submitEntity.be_pk_score;
        report.if_pk_win = submitEntity.if_win;
        report.pk_user_quiz_answer = myAnswers;
        report.be_pk_user_quiz_answer = pkResult.quiz_answer;
        AbcWordsPreviewReportActivity.start(this, book, report);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_robot_read) {
            playWord();
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            // A two-step chain: the word PK submit, then for homework books the homework request.
            // Each success leads to showReport.
            switch (request.getType()) {
                case ApiRegistry.SUBMIT_WORD_PK_RESULT_REQUEST:
                    // 作业：提交pk记录
                    if (book.homework_id > 0) {
                        // Only homework books send this second request, reusing the PK record id
                        // and the submitted score.
                        AbcHomeworkResultEntity homeworkResult = new AbcHomeworkResultEntity();
                        homeworkResult.homework_id = book.homework_id;
                        homeworkResult.homework_item_type = book.homework_item_type;
                        homeworkResult.record_id = submitEntity.pk_record_id;
                        homeworkResult.score = submitEntity.score;
                        homeworkResult.book_id = book.id;
                        homeworkResult.spend_time = book.spend_time;
                        homeworkResult.type = 4;
                        executeLoadingCanStop(RequestFactory.create(ApiRegistry.ABC_PK_HOMEWORK_REQUEST, homeworkResult), this);
                    } else {
                        showReport();
                    }
                    break;
                case ApiRegistry.ABC_PK_HOMEWORK_REQUEST:
                    // Posts the sync and share events once the homework record succeeds, before
                    // the report opens.
                    EventBus.getDefault().post(new SyncEvent());
                    EventBus.getDefault().post(new ShareEvent());
                    showReport();
                    break;
            }
        } else {
            // A failed reply only shows the server's message; nothing is retried and the screen
            // stays open.
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String message) {
        // On a request failure the loading dialog is closed and the message is shown, with no
        // retry.
        hideLoadingDialog();
        toast(message);
    }
}
