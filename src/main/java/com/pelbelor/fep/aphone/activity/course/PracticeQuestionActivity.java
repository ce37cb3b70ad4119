/*
 * Runs a practice session over a course resource's questions, one question view per page of a
 * QViewPager. Question views report user actions as QuestionActionEvent on the EventBus. Those
 * events advance pages, show the result panel with a right or wrong sound, and record which
 * sub-question to resume. After the last question, saveAnswers, submitPaper and submitScore score
 * the answers and send them. onSuccess then opens the score screen or a success dialog.
 * currentIndex, the lazily filled questionViews array and paper are shared by the pager callbacks,
 * the adapter and the event handler. The timer runs while the activity is resumed, and its elapsed
 * time goes into homework results.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.HomeworkCommonResultEntity;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.question.QResultView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreLevelHelper;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

/**
 * @Description: 练习
 */
public class PracticeQuestionActivity extends BaseActivity implements RequestCallback
{
    public static final String ANSWER_KEY = "ANSWER";

    @ViewInject(R.id.vp_pager)
    QViewPager pager;
    @ViewInject(R.id.tv_back)
    ImageButton backButton;
    @ViewInject(R.id.pb)
    private ProgressBar progressBar;
    @ViewInject(R.id.question_result_view)
    QResultView resultView;
    private CourseResourceEntity resource;

    /**
     * Index of the page being shown. It starts at 0, which is why the first showQuestion(0) call
     * counts as unchanged.
     */
    private int currentIndex;
    /**
     * Holds one slot per question, each null until the adapter first builds that page. Views stay
     * here after their page is destroyed, so answers survive paging and saveAnswers can read them.
     */
    private QuestionView[] questionViews = null;
    /**
     * Set by the first back press and cleared 2 seconds later. A second press inside that window
     * really exits.
     */
    private boolean backPressPending;
    private SoundPool soundPool;
    private int rightSoundId, wrongSoundId, completeSoundId;

    /**
     * Working copy of the resource's questions. Every index-based array and loop in this class is
     * sized from it.
     */
    private List<QInfoEntity> questions = new ArrayList<>();
    private QSchema schema = QSchema.Schema_Practise;

    public PaperEntity paper;

    // 上一个子题是否完成
    private boolean lastAnswered;
    /**
     * Percentage score (0–100) from the last submitPaper. finishWithScore passes it to the score
     * screen.
     */
    private int score;
    /**
     * Started in initComponentValue, stopped in onPause and resumed in onResume.
     * buildHomeworkResult stops it for the final time to read spend_time.
     */
    private HomeworkTimerController timer = new HomeworkTimerController();

    /**
     * Refuses a resource with no questions and shows a toast instead. Otherwise the resource
     * travels as the serializable extra "RESOURCE", which initComponentValue reads back.
     */
    public static void start(Activity from, CourseResourceEntity resource) {
        if (resource.qInfoEntities == null || resource.qInfoEntities.size() == 0) {
            CommonUtils.showToastMessage(from, "没有找到题目，请重试");
            return;
        }
        Intent intent = new Intent(from, PracticeQuestionActivity.class);
        intent.putExtra("RESOURCE", resource);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_question_activity);
        // Must be paired with the unregister in onDestroy. Without it, onEventMainThread never
        // receives question actions.
        EventBus.getDefault().register(this);

        // Views must be injected before the two init calls, because both dereference the injected
        // fields.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {

        backButton.setOnClickListener(this);
        // onPageSelected fires both for programmatic setCurrentItem calls from showQuestion and
        // for any other page change. It keeps currentIndex and the progress bar in step with the
        // pager.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MediaPlayerController.getInstance().stop();
                // skipScroll is true here because the pager already moved, and calling
                // setCurrentItem again would only re-enter this listener. When showQuestion caused
                // the move, currentIndex already equals position, so changed is false and audio is
                // not started twice. The stop above runs before the outer call's playAudio.
                showQuestion(position, true, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initComponentValue() {

        // Later lines dereference resource without a check, so the activity depends on being
        // opened through start().
        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");

        if (resource != null && resource.qInfoEntities != null) {
            questions.addAll(resource.qInfoEntities);
        }

        // Progress counts questions 1-based: showing index 2 of 5 sets progress 3 of max 5.
        progressBar.setMax(questions.size());
        progressBar.setProgress(0);
        // Tracks the last question index and the per-question sub-question guid that
        // instantiateItem hands back to each view.
        paper = new PaperEntity(ExerciseType.fromIndex(resource.course_type), resource.module_id, 0);
        resultView.setVisibility(View.GONE);

        // Sized before the adapter is set, because getCount returns this array's length.
        questionViews = new QuestionView[questions.size()];
        pager.setAdapter(new QuestionPagerAdapter());
        pager.setCanScroll(false);
        // currentIndex is already 0, so changed is false and no audio plays here. The first page's
        // audio is started in instantiateItem when it builds the view for the current index.
        showQuestion(0, true, false);

        // Allows up to 10 streams on the system stream. Loading runs asynchronously, and the
        // returned ids are what playSound later plays.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
        wrongSoundId = soundPool.load(this, R.raw.wrong_sound, 1);
        completeSoundId = soundPool.load(this, R.raw.lesson_complete, 1);
        timer.start();
    }

    /**
     * 显示题目
     *
     * @param position   显示题目的位置
     * @param skipScroll 是否跳过滚动
     * @param smoothView 是否平滑移动，true 为平滑移动，false为立即移动
     */
    private void showQuestion(int position, boolean skipScroll, boolean smoothView) {

        // Computed before clamping, so it compares the requested position with the old index.
        boolean changed = (position != currentIndex);

        // Clamps past-the-end requests: with 5 questions, position 7 becomes 4.
        if (position >= questions.size()) {
            position = questions.size() - 1;
        }
        resultView.setVisibility(View.GONE);

        currentIndex = position;
        paper.last_question_index = currentIndex;

        progressBar.setProgress(currentIndex + 1);
        // Once the last question is reached the bar switches to a different drawable. Nothing here
        // switches it back.
        if (progressBar.getProgress() == progressBar.getMax()) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.question_practise_progress_bg3));
        }
        // Only callers outside the pager pass false. They move the pager, smoothly or instantly,
        // and onPageSelected then re-enters with skipScroll true.
        if (!skipScroll) {
            if (smoothView) {
                pager.setCurrentItem(position, true);
            } else {
                pager.setCurrentItem(position, false);
            }
        }
        // 播放语音
        if (changed && questionViews != null && questionViews[currentIndex] != null) {
            questionViews[currentIndex].playAudio();
        }
    }

    /**
     * 保存答案
     */
    private void saveAnswers() {
        // Copies answer, submittable flag, degree and correctness from each built view into its
        // question entity. Questions whose page was never built keep whatever user answer they
        // already had.
        for (int i = 0; i < questions.size(); i++) {
            if (questionViews[i] != null) {
                questionViews[i].getUserAnswerString();
                QUserAnswerEntity ua = questions.get(i).getUserAnswer();
                ua.answer = questionViews[i].getUserAnswerString();
                ua.can_submit = questionViews[i].canSubmit();
                ua.degree = questionViews[i].getDegree();
                // Stored as 1 for correct and 0 otherwise, the form submitPaper and
                // buildHomeworkResult test for.
                ua.if_right = questionViews[i].isCorrect() ? 1 : 0;
                questions.get(i).setUserAnswer(ua);
            }
        }
    }

    /**
     * 题目的ViewPager适配器
     */
    private class QuestionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return questionViews.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Built on every call, but used only when the view is first created. isLast marks the
            // final page.
            QStateEntity stateEntity = new QStateEntity();
            stateEntity.questionSchema = schema;
            stateEntity.isLast = position == questions.size() - 1;

            if (questionViews[position] == null) {
                QInfoEntity info = questions.get(position);
                // Copies the resource's oral coefficient onto the question before its view is
                // created from it.
                info.oral_coefficient = resource.oral_coefficient;

                QuestionView v = QuestionPaperHelper.createQuestionView(context, info, stateEntity);
                // Restores any previously saved answer into the freshly created view.
                v.showUserAnswer(info.getUserAnswer());
                questionViews[position] = v;
                // 自动播放语音
                if (currentIndex == position) {
                    v.playAudio();
                }
                // Passes the guid last stored for this position in paper.sub_question_last_index.
                // That map is filled by QUESTION_CHECK_ANSWER and QUESTION_SUB_NEXT_DONE.
                v.onText(paper.sub_question_last_index.get(position));
            }
            container.addView(questionViews[position]);
            return questionViews[position];
        }
    }

    /**
     * 显示答案解析
     */
    private void showResult(int position) {
        // Binds the result panel to the current sub-question view and paper. The sound follows the
        // whole question's isCorrect, not just the sub-question's.
        if (resultView != null) {
            resultView.setVisibility(View.VISIBLE);
            resultView.setData(questionViews[position].getCurrentSubQuestionView(), this, paper);
            playSound(questionViews[position].isCorrect() ? rightSoundId : wrongSoundId);
            resultView.hideResultPanel();
        }
    }

    private void playSound(int res) {
        soundPool.play(res, 1, 1, 0, 0, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Uses a double-press rule: the first press only shows a toast, and a second press within
        // 2000 ms calls the real back handling.
        if (!backPressPending) {
            backPressPending = true;
            Toast.makeText(this, "再按一次退出做题", Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressPending = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * EventBus calls methods with this name on the main thread, so views can be touched directly.
     */
    public void onEventMainThread(QuestionActionEvent event) {
        switch (event.type) {
            case QUESTION_NEXT: {
                // Only top-level events, whose parentId is "-1", advance the page. Sub-question
                // NEXT events are ignored here.
                if (((QStateEntity) event.data).parentId.equals("-1")) {
                    //题目直接一题结束（非多子题）情况
                    lastAnswered = false;
                    //不是最后一题
                    if (currentIndex < pager.getAdapter().getCount() - 1)
                        showQuestion(currentIndex + 1, false, true);
                    else {
                        // On the last page the same event object is retyped to QUESTION_SUBMIT and
                        // dispatched again, which reaches submitPaper through the top-level check.
                        event.type = QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT;
                        onEventMainThread(event);
                    }
                }
                break;
            }
            case QUESTION_CHECK_ANSWER: {
                // 只有一题
                if (questions.get(currentIndex).subQuestionList == null || questions.get(currentIndex).subQuestionList.size() == 0) {
                    lastAnswered = true;
                } else {
                    QInfoEntity checkedInfo = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo();
                    int index = questions.get(currentIndex).subQuestionList.indexOf(checkedInfo);
                    // For a multi-part question, this records the next sub-question's guid. With 3
                    // sub-questions, checking index 1 stores the guid at index 2, and checking
                    // index 2 sets lastAnswered. An index of -1 records nothing.
                    if (index < questions.get(currentIndex).subQuestionList.size() - 1 && index != -1) {
                        String guid = questions.get(currentIndex).subQuestionList.get(index + 1).question_guid;
                        paper.sub_question_last_index.put(currentIndex, guid);
                    } else if (index == questions.get(currentIndex).subQuestionList.size() - 1) {
                        lastAnswered = true;
                    }
                }
                showResult(currentIndex);
                break;
            }
            case QUESTION_SUBMIT: {
                // Like NEXT, only a top-level submit triggers scoring and upload.
                if (((QStateEntity) event.data).parentId.equals("-1")) {
                    submitPaper();
                }
                break;
            }
            case QUESTION_SUB_NEXT_DONE:
                // Hides the result panel and records the sub-question now shown. A rebuilt page
                // can then resume there through onText.
                resultView.setVisibility(View.GONE);
                String guid = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo().question_guid;
                paper.sub_question_last_index.put(currentIndex, guid);
                break;
        }
    }

    private void finishWithScore(int gold) {
        // Keeps the larger of the newly awarded gold and the gold already recorded on the
        // resource.
        resource.get_gold = Math.max(gold, resource.get_gold);
        CourseQuestionScoreActivity.start(this, resource, ScoreLevelHelper.levelFor(score, ScoreLevelHelper.ExerciseType.Emigrated), score, gold);
        finish();
    }

    /**
     * Each answered item is worth degree + 1 points, and a correct item earns its full weight. For
     * example, degrees 0 and 2 with only the second correct give total 4 and score 3, which is 75.
     * Every item is also flagged as submittable.
     */
    private void submitPaper() {
        //提交置所有为可提交
        saveAnswers();
        int score = 0;
        int totalScore = 0;
        for (int i = 0; i < questions.size(); i++) {
            QInfoEntity q = questions.get(i);
            // Classify 2 with sub-questions is scored per sub-question. Any other question is
            // scored as a single item.
            if (q.classify == 2 && q.subQuestionList.size() > 0) {
                for (int j = 0; j < q.subQuestionList.size(); j++) {
                    q.subQuestionList.get(j).getUserAnswer().can_submit = true;
                    totalScore += q.subQuestionList.get(j).getUserAnswer().degree + 1;
                    if (q.subQuestionList.get(j).getUserAnswer().if_right == 1) {
                        score += q.subQuestionList.get(j).getUserAnswer().degree + 1;
                    }
                }
            } else {
                q.getUserAnswer().can_submit = true;
                totalScore += q.getUserAnswer().degree + 1;
                if (q.getUserAnswer().if_right == 1) {
                    score += q.getUserAnswer().degree + 1;
                }
            }
        }
        // Float division truncated to int, so 2 of 3 points gives 66. A zero total yields NaN,
        // which the int cast turns into 0.
        int r_score = (int) ((score * 100.0f) / totalScore);
        paper.score = r_score;
        this.score = r_score;
        submitScore(r_score);
    }

    private void submitScore(int score) {
        Request request = null;
        // A homework_id of 0 means plain course practice, sent with the score multiplied by 100,
        // so 75 is sent as 7500. Otherwise a homework result is built. If that result is null, no
        // request is sent and no loading dialog appears.
        if (resource.homework_id == 0) {
            request = RequestFactory.create(ApiRegistry.SUBMIT_QUESTION_RESULT, questions, score * 100, resource.course_type, resource.index, resource.module_id);
        } else {
            HomeworkCommonResultEntity homeworkCommonResult = buildHomeworkResult();
            if (homeworkCommonResult != null) {
                request = RequestFactory.create(ApiRegistry.SUBMIT_HOMEWORK_QUESTION_REQUEST, homeworkCommonResult);
            }
        }
        if (request != null) {
            showLoadingDialog();
            execute(request, this);
        }
    }

    /**
     * Builds three lists filled in the same order, one entry per scored item: correctness, guid
     * and the answer as JSON. A null answer anywhere shows a toast and returns null, which stops
     * submission.
     */
    private HomeworkCommonResultEntity buildHomeworkResult() {
        HomeworkCommonResultEntity entity_result = new HomeworkCommonResultEntity();
        entity_result.remark = new ArrayList<>();
        entity_result.if_right = new ArrayList<>();
        entity_result.question_guids = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            try {
                QInfoEntity qInfoEntity = questions.get(i);
                if (qInfoEntity.classify == 2 && qInfoEntity.subQuestionList != null
                        && !qInfoEntity.subQuestionList.isEmpty()) {
                    for (int j = 0; j < qInfoEntity.subQuestionList.size(); j++) {
                        QUserAnswerEntity userAnswer = qInfoEntity.subQuestionList.get(j).getUserAnswer();
                        if (userAnswer.answer == null) {
                            toast("哎呀，答案数据不小心丢掉了，请重新做一遍吧");
                            return null;
                        }
                        entity_result.if_right.add(userAnswer.if_right);
                        entity_result.question_guids.add(userAnswer.question_guid);
                        entity_result.remark.add(JsonHp.toJson2(userAnswer));
                    }
                } else {
                    QUserAnswerEntity userAnswer = qInfoEntity.getUserAnswer();
                    if (userAnswer.answer == null) {
                        toast("哎呀，答案数据不小心丢掉了，请重新做一遍吧");
                        return null;
                    }
                    entity_result.if_right.add(userAnswer.if_right);
                    entity_result.question_guids.add(userAnswer.question_guid);
                    entity_result.remark.add(JsonHp.toJson2(userAnswer));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Uses the same ×100 scale as the practice submission.
        resource.score = paper.score * 100;
        entity_result.homeworkItemType = resource.homework_item_type;
        // Stops the timer before reading elapsed seconds, so the time recorded excludes time after
        // submission started.
        timer.stop();
        resource.spend_time = timer.getElapsedSeconds();
        entity_result.entity = resource;
        return entity_result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the timer here, paired with resume in onResume, keeps background time out of
        // spend_time.
        timer.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        timer.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the sound pool and the shared media player. Unregistering stops further event
        // delivery to this destroyed activity.
        soundPool.release();
        MediaPlayerController.getInstance().release();
        EventBus.getDefault().unregister(this);
        timer.release();
    }

    private void showSubmitSuccessDialog() {
        // Cannot be dismissed by tapping outside. Confirming posts a CourseResourceEvent with the
        // resource, then closes the activity.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，" + resource.title + "作业已提交成功！");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CourseResourceEvent(resource));
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            // Routes by request type: a practice submission goes to the score screen with the
            // awarded gold (0 if none), and a homework submission goes to the success dialog.
            switch (request.getType()) {
                case ApiRegistry.SUBMIT_QUESTION_RESULT:
                    hideLoadingDialog();
                    CourseGoldEntity entity = (CourseGoldEntity) response.getData();
                    finishWithScore(entity != null ? entity.gold : 0);
                    break;
                case ApiRegistry.SUBMIT_HOMEWORK_QUESTION_REQUEST:
                    hideLoadingDialog();
                    showSubmitSuccessDialog();
                    break;
            }
        } else {
            // Code 2 posts a SyncEvent and finishes. The loading dialog is still hidden and the
            // server message is still shown afterwards.
            if (response.getCode() == 2) {
                EventBus.getDefault().post(new SyncEvent());
                finish();
            }
            hideLoadingDialog();
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        hideLoadingDialog();
        toast(error);
    }
}
