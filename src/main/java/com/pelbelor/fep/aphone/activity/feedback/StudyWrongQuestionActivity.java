/*
 * Runs a practice session over a given list of wrong questions, with one pager page per question,
 * a progress bar and right/wrong sound effects. Question views post action events: a checked
 * answer shows the result panel with a sound, next advances the pager, and next on the last page
 * turns into a submit. Submitting copies each built view's answer into its entity and collects the
 * guids of correct questions (per sub-question for classify 2 groups) into one delete request. On
 * success, or at once when nothing was correct, the result screen is launched and this activity
 * finishes.
 */
package com.pelbelor.fep.aphone.activity.feedback;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.QuestionListEvent;
import com.pelbelor.fep.aphone.ui.question.QResultView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.request.RequestFactory;

/**
 * 错题巩固
 */
public class StudyWrongQuestionActivity extends ForegroundStatActivity implements RequestCallback {

    /**
     * Extra key written by launch and read by initComponentValue.
     */
    private static final String QUESTION_LIST_KEY = "QUESTION_LIST";
    /**
     * A null or empty list is refused with a toast and nothing is started, so initComponentValue
     * can rely on a non-empty list.
     */
    public static void launch(Context context, List<QInfoEntity> questionList) {

        Intent intent = new Intent(context, StudyWrongQuestionActivity.class);
        if (questionList == null || questionList.size() == 0) {
            CommonUtils.showToastMessage(context, "没有找到题目，请重试");
            return;
        }
        intent.putExtra(QUESTION_LIST_KEY, (Serializable) questionList);
        context.startActivity(intent);
    }

    @ViewInject(R.id.vp_pager)
    private QViewPager viewPager;

    @ViewInject(R.id.question_result_view)
    private QResultView resultView;


    @ViewInject(R.id.tv_back)
    private View backView;

    @ViewInject(R.id.pb)
    private ProgressBar progressBar;

    /**
     * Set by the first back press and cleared 2 seconds later; a second press inside that window
     * leaves.
     */
    private boolean backPressedOnce;
    /**
     * Question views indexed like questionList and built on demand by the adapter.
     */
    private QuestionView[] pages = null;
    private List<QInfoEntity> questionList = new ArrayList<>();
    private int currentPosition;
    private QSchema schema = QSchema.Schema_Practise;
    private SoundPool soundPool;
    private int rightSoundId;
    private int wrongSoundId;
    private int completeSoundId;
    /**
     * Correct entities from the last submit, kept for the success response.
     */
    private ArrayList<QInfoEntity> correctQuestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_wrong_question_activity);
        EventBus.getDefault().register(this);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 切换页时，停止播放当前音频
                MediaPlayerController.getInstance().stop();
                showPage(position, true, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initComponentValue() {
        // Relies on the extra being present, which launch ensures.
        List<QInfoEntity> tmpQuestionList = (List<QInfoEntity>) getIntent().getSerializableExtra(QUESTION_LIST_KEY);
        questionList.addAll(tmpQuestionList);
        // Max equals the question count so that showPage can set progress to position + 1.
        progressBar.setMax(questionList.size());
        resultView.setVisibility(View.GONE);
        pages = new QuestionView[questionList.size()];

        viewPager.setAdapter(new StudyQuestionPagerAdapter());
        viewPager.setCanScroll(false);
        // currentPosition already equals 0, so showPage plays no audio here; the adapter plays the
        // first page's audio when it builds it.
        showPage(0,false, true);

        // Up to 10 simultaneous streams; showResult uses the right and wrong ids loaded below.
        soundPool = new SoundPool(10, 1, 5);
        rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
        wrongSoundId = soundPool.load(this, R.raw.wrong_sound, 1);
        completeSoundId = soundPool.load(this, R.raw.lesson_complete, 1);

    }

    /**
     * Moves to position, clamped to the last question: hides the previous result, updates
     * progress, moves the pager unless the pager reported the change, and plays audio only when
     * the index changed.
     */
    private void showPage(int position, boolean fromPager, boolean smoothScroll) {
        boolean pageChanged = (position != currentPosition);
        if (position >= questionList.size()) {
            position = questionList.size() - 1;
        }
        // 切换到新题目时，隐藏上次的结果
        resultView.setVisibility(View.GONE);
        currentPosition = position;

        // 进度条
        progressBar.setProgress(position + 1);
        // 最后一题时更换进度条样式
        if (progressBar.getProgress() == progressBar.getMax()) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.question_practise_progress_bg3));
        }

        // 由ViewPager返回的页面切换不需通知ViewPager进行切换
        if (!fromPager) {
            if (smoothScroll) {
                viewPager.setCurrentItem(position, true);
            } else {
                viewPager.setCurrentItem(position, false);
            }
        }

        // 自动播放题目语音
        if (pageChanged &&
                pages != null && pages[currentPosition] != null) {
            pages[currentPosition].playAudio();
        }
    }

    /**
     * Copies the answer string, submit flag, degree and correctness from each built view into its
     * entity. Pages that were never built are skipped and keep their earlier answer, and
     * getUserAnswer must not return null for built pages.
     */
    private void collectUserAnswers() {
        for (int i = 0; i < questionList.size(); i++) {
            if (pages[i] != null) {
                QUserAnswerEntity answerEntity = questionList.get(i).getUserAnswer();
                answerEntity.answer = pages[i].getUserAnswerString();
                answerEntity.can_submit = pages[i].canSubmit();
                answerEntity.degree = pages[i].getDegree();
                // Stored as 1 or 0, the form submitCorrectQuestions checks.
                answerEntity.if_right = pages[i].isCorrect() ? 1: 0;
                questionList.get(i).setUserAnswer(answerEntity);
            }
        }
    }

    /**
     * Shows the panel for the page's current sub-question, plays the right or wrong effect
     * according to the page's isCorrect, then calls hideResultPanel.
     */
    private void showResult(int position) {
        if (resultView != null) {
            resultView.setVisibility(View.VISIBLE);
            resultView.setData(pages[position].getCurrentSubQuestionView(), this, buildPaperEntity(position));

            // 播放音效
            playSound(pages[position].isCorrect() ? rightSoundId : wrongSoundId);
            resultView.hideResultPanel();
        }
    }

    private void playSound(int soundId) {
        soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(this, "再按一次退出做题", Toast.LENGTH_LONG).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    public void onEventMainThread(QuestionActionEvent event) {
        switch (event.type) {
            case QUESTION_NEXT:         // 下一题
                // 只处理大题
                QStateEntity entity = (QStateEntity)event.data;
                // A parentId of "-1" marks a top-level question; sub-question steps do not move
                // the pager.
                if (entity.parentId.equals("-1")) {
                    // 大题
                    if (currentPosition < viewPager.getAdapter().getCount() - 1) {
                        showPage(currentPosition + 1, false, true);
                    } else {
                        // 最后一页，手动触发提交
                        event.type = QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT;
                        onEventMainThread(event);
                    }
                }
                break;
            case QUESTION_CHECK_ANSWER: // 答题完成
                showResult(currentPosition);
                break;
            case QUESTION_SUBMIT:       // 提交答案
                submitCorrectQuestions();
                break;
            case QUESTION_SUB_NEXT_DONE:
                resultView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Cleared whenever any question or sub-question is not right; onSuccess passes it to the
     * result screen.
     */
    boolean allCorrect = true;
    /**
     * Builds correctQuestions and a comma-separated guid list from the collected answers, then
     * either sends one delete request for every correct guid or, if none are correct, goes
     * straight to the result screen with 0.
     */
    private void submitCorrectQuestions() {
        collectUserAnswers();
        correctQuestions = new ArrayList<>();
        allCorrect = true;
        StringBuffer rightQuestions = new StringBuffer();
        for (int i = 0; i < questionList.size(); i++) {
            // A classify other than 2 is a single question judged by its own if_right; classify 2
            // is a group judged per sub-question.
            if (questionList.get(i).classify != 2) {
                if (questionList.get(i).getUserAnswer().if_right == 1) {
                    correctQuestions.add(questionList.get(i));
                    rightQuestions.append(questionList.get(i).question_guid).append(",");
                } else {
                    allCorrect = false;
                }
            } else {
                if (questionList.get(i).subQuestionList == null || questionList.size() == 0) {
                    continue;
                }
                for (int j = 0; j < questionList.get(i).subQuestionList.size(); j++) {
                    QInfoEntity subQuestion = questionList.get(i).subQuestionList.get(j);
                    if (subQuestion.getUserAnswer().if_right == 1) {
                        correctQuestions.add(subQuestion);
                        rightQuestions.append(subQuestion.question_guid).append(",");
                    } else {
                        allCorrect = false;
                    }
                }
            }
        }

        // 去掉最后的逗号
        if (rightQuestions.lastIndexOf(",") != -1) {
            rightQuestions.deleteCharAt(rightQuestions.lastIndexOf(","));
            // 提交答对的题目到服务器
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST, 2, rightQuestions.toString().trim()), this);
        } else {

            // No request is needed: the result screen opens with zero correct and allCorrect
            // false.
            WrongStudyResultActivity.launch(this, 0, false);
            finish();
        }
    }

    private PaperEntity buildPaperEntity(int position) {
        QInfoEntity currentQuestion = questionList.get(position);
        PaperEntity res = new PaperEntity();
        res.business_id = currentQuestion.source_id;
        res.paper_type = ExerciseType.fromCode(currentQuestion.source_type);
        return res;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; the pool is created in initComponentValue, so onCreate
        // must have completed.
        soundPool.release();
        // 页面退出时，释放音频
        MediaPlayerController.getInstance().release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void finishDelayed() {
        // 播放音效
        playSound(completeSoundId);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StudyWrongQuestionActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    public void onSuccess(Request r, Response resp) {
        if (resp.isSuccess()) {
            switch (r.getType()) {
                case ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST:   // 提交到错题本
                    // Subscribers receive the same entities whose guids were sent for deletion.
                    EventBus.getDefault().post(new QuestionListEvent(correctQuestions, 2));
                    WrongStudyResultActivity.launch(this, correctQuestions.size(), allCorrect);
                    finish();
                    break;
            }
        } else {
            hideLoadingDialog();
            toast(resp.getMessage());
        }
    }

    @Override
    public void onFailure(Request r, String error) {
        hideLoadingDialog();
        toast(error);
    }


    /**
     * Adapter over pages; without a getItemPosition override, pages keep their positions when data
     * changes.
     */
    private class StudyQuestionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(android.view.View view, Object o) {
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((android.view.View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            QStateEntity state = new QStateEntity();
            state.questionSchema = schema;
            // Marks the final question in the list.
            state.isLast = (position == StudyWrongQuestionActivity.this.questionList.size() - 1);

            // 视图为空时，重新生成视图
            if (pages[position] == null) {
                final QuestionView view = QuestionPaperHelper.createQuestionView(context,
                        questionList.get(position), state);
                pages[position] = view;
                // 是当前页时，直接播放
                if (currentPosition == position) {
                    // Plays at once when the built page is current, which covers the first page,
                    // whose audio showPage does not play.
                    view.playAudio();
                }
            }

            container.addView(pages[position]);
            return pages[position];
        }
    }
}
