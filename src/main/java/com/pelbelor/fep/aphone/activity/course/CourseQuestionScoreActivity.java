/*
 * Shows the result of a finished course exercise: the score, counted up on a round progress bar,
 * the stars, and buttons to continue or retry, or, for question models 14 and 15, to view the
 * answered questions. start packs the resource, stars, score and gold into extras.
 * initComponentValue reads them back, fills the labels, starts a handler loop that raises the
 * progress up to the score, and loads two sound effects into a SoundPool that onDestroy releases.
 * The fail tip, perfect image and gold text start hidden. The next and retry buttons pass the same
 * resource back to StudyGuideActivity with a flag that tells them apart.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.question.QuestionResultActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.Response;

/**
 * 成绩评估界面
 */

public class CourseQuestionScoreActivity extends ForegroundStatActivity implements RequestCallback {

    /**
     * Extra keys written by start and read by readIntentExtras.
     */
    private static final String EXTRA_RESOURCE = "RESOURCE";
    private static final String EXTRA_STAR = "STAR";
    private static final String EXTRA_SCORE = "SCORE";
    private static final String EXTRA_GOLD = "GOLD";

    /**
     * The score is shown against a progress bar whose maximum is 100 and a "full marks 100" label,
     * so it belongs on that 0 to 100 scale.
     */
    public static void start(Context context, CourseResourceEntity resource, int stars, int score, int gold) {
        Intent intent = new Intent(context, CourseQuestionScoreActivity.class);
        intent.putExtra(EXTRA_STAR, stars);
        intent.putExtra(EXTRA_RESOURCE, resource);
        intent.putExtra(EXTRA_SCORE, score);
        intent.putExtra(EXTRA_GOLD, gold);

        context.startActivity(intent);
    }

    @ViewInject(R.id.tv_back)
    private ImageButton backButton;
    @ViewInject(R.id.progress)
    private RoundProgressBar progressBar;      // 圆圈进度
    @ViewInject(R.id.tv_score)
    private TextView scoreText;                // 分数
    @ViewInject(R.id.tv_total_score)
    private TextView totalScoreText;           // 总分
    @ViewInject(R.id.rb_stars)
    private RatingBar starsBar;                // 评分星星
    @ViewInject(R.id.tv_fail_tip)
    private TextView failTip;                  // 不及格提示
    @ViewInject(R.id.iv_perfect)
    private ImageView perfectImage;            // 满分图片
    @ViewInject(R.id.tv_reward_gold)
    private TextView goldText;                 // 奖励的金币
    @ViewInject(R.id.btn_retry)
    private Button retryButton;                // 再做一遍
    @ViewInject(R.id.btn_next)
    private Button nextButton;                 // 学习继续

    private SoundPool soundPool;
    private int successSoundId;
    private int failSoundId;

    private CourseResourceEntity resource;      // 上一页的资源
    private PaperEntity paper;
    private int stars;          // 评分星星
    private int score;          // 分数
    private int gold;           // 金币
    private int progress;       // 进度

    /**
     * Each message adds one to progress and, while progress ≤ score, draws it and posts the next
     * message 8 ms later. With score 75 that makes 75 steps, about 600 ms after the first 800 ms
     * delay. With score 0 the first message lifts progress to 1 and draws nothing, so the loop
     * ends at once.
     */
    Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            progress++;
            if (progress <= score) {
                progressBar.setProgress(progress);
                sendEmptyMessageDelayed(0, 8);
            }
        }

    };

    /**
     * Set by readIntentExtras. When true, the retry button shows "view results" and opens the
     * results screen instead of redoing the exercise.
     */
    private boolean hasResultQuestions = false;  // 是否存在可查看结果的题目

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_question_score_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Must run first: the hasResultQuestions check and every label below depend on the values
        // it reads.
        readIntentExtras();
        if (hasResultQuestions) {
            retryButton.setText("查看做题结果");
        }
        // Maximum 100 matches the total score label, so a score of 75 fills three quarters of the
        // circle.
        progressBar.setMax(100);
        // The first tick comes after 800 ms; every later tick is posted by handleMessage itself.
        progressHandler.sendEmptyMessageDelayed(0, 800);

        // SoundPool.load returns an id at once and decodes in the background. The ids stored here
        // are the ones playSound later plays.
        soundPool = new SoundPool(10, android.media.AudioManager.STREAM_SYSTEM, 5);
        // 加载音效文件
        successSoundId = soundPool.load(this, R.raw.ow_result_success, 1);
        failSoundId = soundPool.load(this, R.raw.ow_result_fail, 1);

        // The integer star count is passed straight to the rating bar, for example 3 shows three
        // stars.
        starsBar.setRating(stars);
        scoreText.setText(String.valueOf(score));
        totalScoreText.setText("（满分100分）");
        failTip.setVisibility(View.GONE);
        perfectImage.setVisibility(View.GONE);
        goldText.setVisibility(View.GONE);
    }

    // 从 Intent 读取星级、金币、分数和资源
    private void readIntentExtras() {
        stars = getIntent().getIntExtra(EXTRA_STAR, 0);
        gold = getIntent().getIntExtra(EXTRA_GOLD, 0);
        score = getIntent().getIntExtra(EXTRA_SCORE, 0);
        // The resource is dereferenced right after this line, so the extra has to be present.
        resource = (CourseResourceEntity) getIntent().getSerializableExtra(EXTRA_RESOURCE);

        // 题型 14、15 可查看做题结果
        if (resource.qInfoEntities == null || resource.qInfoEntities.size() == 0 || 0 >= resource.qInfoEntities.size()) {
        } else {
            // Only the first question's model_id decides. A list whose first entry is model 14 or
            // 15 enables the results button, whatever the models of the questions after it.
            if (resource.qInfoEntities.get(0).model_id == 14 || resource.qInfoEntities.get(0).model_id == 15) {
                hasResultQuestions = true;
            }
        }

    }

    /**
     * 播放音效
     */
    private void playSound(final int soundID) {
        // Plays 500 ms later at full left and right volume, priority 0, no loop, normal rate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPool.play(soundID, 1, 1, 0, 0, 1);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool is released after super.onDestroy, freeing the loaded sounds.
        soundPool.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_next:
                // 学习继续
                StudyGuideActivity.launchFromResource(this, resource, false);
                // Closing here keeps the score screen out of the back stack once the guide takes
                // over.
                finish();
                break;
            case R.id.btn_retry:
                // 再做一遍或者查看做题结果
                if (hasResultQuestions) {
                    // The paper is rebuilt from the resource's course type and module id, with
                    // this screen's score as its third value. This branch does not finish, so the
                    // user can return here from the results.
                    PaperEntity paper = new PaperEntity(ExerciseType.fromIndex(resource.course_type), resource.module_id, score);
                    QuestionResultActivity.start(CourseQuestionScoreActivity.this, resource.qInfoEntities, paper);
                } else {
                    // true asks the guide to redo the resource, where the next button passes
                    // false.
                    StudyGuideActivity.launchFromResource(this, resource, true);
                    finish();
                }
                break;
        }
    }

    /**
     * 金币奖励上移淡出动画
     */
    private void playRewardGoldAnimation() {
        // 坐标平移动画，向上移动650
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -650.0f);
        // 透明度变化
        AlphaAnimation mAlphaAnimation = new AlphaAnimation(1f, 0.3f);
        // AnimationSet也是Animation的一个子类
        // true 表示子动画共用插值器
        AnimationSet mAnimationSet = new AnimationSet(true);
        // The set's 3000 ms duration applies to both children: the text rises 650 px while fading
        // to 0.3 alpha.
        mAnimationSet.setDuration(3000);
        mAnimationSet.addAnimation(mTranslateAnimation);
        mAnimationSet.addAnimation(mAlphaAnimation);
        // 设置动画监听回调
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                goldText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden when the animation ends, because the animation set does not
                // keep its final position or alpha.
                goldText.setVisibility(View.GONE);
            }
        });
        goldText.startAnimation(mAnimationSet);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            // No request types are handled here, so a successful reply only hides the loading
            // dialog.
            switch (request.getType()) {
            }
        } else {
            toast(response.getMessage());
            hideLoadingDialog();
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }

}
