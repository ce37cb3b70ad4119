/*
 * Runs a timed exam or homework over the questions carried by a CourseResourceEntity, with one
 * lazily built QuestionView per ViewPager page. goToPage keeps the page counter, the pager
 * position and paper.last_question_index in step, and starts audio only when the page really
 * changes. QuestionActionEvents arrive on the main thread through EventBus and move the exam
 * forward or trigger submission. checkAndSubmit gathers the answers from the views and turns them
 * into a percentage score. It then sends either an exam request or a homework request, depending
 * on resource.homework_id, and onSuccess or onFailure closes the loop.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.entity.HomeworkCommonResultEntity;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.question.QSubmitView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreLevelHelper;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

public class ExamQuestionActivity extends ForegroundStatActivity implements RequestCallback {

    @ViewInject(R.id.tv_back)
    private View backView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.ll_lookup)
    private View lookupView;
    @ViewInject(R.id.tv_current_page)
    private TextView currentPageView;
    @ViewInject(R.id.tv_total_page)
    private TextView totalPageView;
    @ViewInject(R.id.vp_pager)
    private QViewPager pager;
    @ViewInject(R.id.question_submit_view)
    private QSubmitView submitView;
    @ViewInject(R.id.rl_exam)
    private RelativeLayout examLayout;

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * really leaves.
     */
    private boolean exitPending;
    /**
     * Starts at 0, so the first goToPage(0) in initComponentValue sees no change and plays no
     * audio; instantiateItem plays the first page's audio instead.
     */
    private int currentIndex;
    /**
     * One slot per question, filled by the pager adapter the first time a page is built; a null
     * slot means the page was never shown, and collectUserAnswers skips it.
     */
    private QuestionView[] questionViews = null;
    private List<QInfoEntity> questions = new ArrayList<QInfoEntity>();

    private HomeworkTimerController timer = new HomeworkTimerController();
    /**
     * Carries the last viewed index, the per-page sub-question guids and the final percentage
     * score; it is created only when the intent holds a resource.
     */
    public PaperEntity paper;
    private SoundPool soundPool;
    private QSchema schema = QSchema.Schema_Exam;
    private CourseResourceEntity resource;
    private ConfirmDialog dialog;

    /**
     * 启动测试
     */
    public static void start(Activity activity, CourseResourceEntity resource) {
        // Refuses to open the screen when the resource has no questions, so the pager never starts
        // empty from this entry point.
        if (resource.qInfoEntities == null || resource.qInfoEntities.size() == 0) {
            CommonUtils.showToastMessage(activity, "没有找到题目，请重试");
        } else {
            Intent intent = new Intent(activity, ExamQuestionActivity.class);
            // The "RESOURCE" key must match the one read back in initComponentValue.
            intent.putExtra("RESOURCE", resource);
            activity.startActivity(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_question_activity);
        // Registered before any view can post QuestionActionEvents; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Injection must run before initComponentEvent and initComponentValue, because both use
        // the injected views.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }


    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        lookupView.setOnClickListener(this);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                MediaPlayerController.getInstance().stop();
                // fromPager is true because the pager already shows this page, so goToPage only
                // updates state and does not call setCurrentItem again.
                goToPage(index, true, false);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }


    @Override
    public void initComponentValue() {

        resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
        if (resource != null) {
            if (resource.qInfoEntities != null) {
                // Questions are copied into the local list before the view array is sized from it.
                questions.addAll(resource.qInfoEntities);
            }
            paper = new PaperEntity(ExerciseType.fromIndex(resource.course_type), resource.module_id, 0);
            titleView.setText(resource.title);
        }
        // The array length is the adapter's page count, so it has to be created before setAdapter.
        questionViews = new QuestionView[questions.size()];

        submitView.setVisibility(View.GONE);

        pager.setAdapter(new QuestionPagerAdapter());
        // Moves to the first page without animation; currentIndex is already 0 here, so this call
        // only sets the counter text and the paper index.
        goToPage(0, false, false);

        // Up to 10 simultaneous system-stream sounds; onDestroy releases the pool.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

        showTipsGuide();

        // The timer pauses in onPause, resumes in onResume, and stops for good in
        // buildHomeworkResult, which reads the spent time.
        timer.start();
    }

    private void showTipsGuide() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The guide sits two thirds down the screen; on a 1920-pixel-high display the top margin
        // is 1280.
        params.topMargin = getWindowManager().getDefaultDisplay().getHeight() * 2 / 3;
        GuideHelper.showImageTipsGuide(this, examLayout, params);
    }

    /**
     * @param fromPager 是否是左右滑动之后改变的
     */
    private void goToPage(int index, boolean fromPager, boolean smooth) {
        // The change is judged against the requested index before it is clamped below.
        boolean changed = false;
        if (index != currentIndex)
            changed = true;

        // Only the upper bound is clamped: with 7 questions, a request for index 9 becomes 6.
        if (index >= questions.size())
            index = questions.size() - 1;
        currentIndex = index;

        paper.last_question_index = currentIndex;

        // With a single question there is nothing to browse, so the lookup entry is hidden.
        if (questions.size() <= 1) {
            lookupView.setVisibility(View.GONE);
        }

        currentPageView.setText((currentIndex + 1) + "");
        totalPageView.setText("/" + questions.size());

        // A jump that came from an event or from code has to move the pager itself; a swipe has
        // already moved it.
        if (!fromPager) {
            if (smooth) {
                pager.setCurrentItem(index, true);
            } else {
                pager.setCurrentItem(index, false);
            }
        }

        // Audio plays only for a real page change, and only if that page's view has already been
        // built.
        if (changed) {
            if (questionViews != null && questionViews[currentIndex] != null)
                questionViews[currentIndex].playAudio();
        }
    }

    /**
     *  更新questioninfoEntity,便于提交那一部分使用
     */
    private void collectUserAnswers() {
        // Writes each built view's answer, submit readiness, degree and correctness back into its
        // question, so the submit view and the scoring read current data.
        for (int i = 0; i < questions.size(); i++) {
            if (questionViews[i] != null) {
                QUserAnswerEntity userAnswerEntity = questions.get(i).getUserAnswer();
                userAnswerEntity.answer = questionViews[i].getUserAnswerString();
                userAnswerEntity.can_submit = questionViews[i].canSubmit();
                userAnswerEntity.degree = questionViews[i].getDegree();
                userAnswerEntity.if_right = questionViews[i].isCorrect() ? 1 : 0;

                questions.get(i).setUserAnswer(userAnswerEntity);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_lookup:
                if (lookupView.isSelected()) {
                    lookupView.setSelected(false);
                    submitView.setVisibility(View.GONE);
                } else {
                    // Answers are collected before the summary opens, so it reflects what is on
                    // screen right now.
                    collectUserAnswers();
                    //UI展示用户的作业数据
                    lookupView.setSelected(true);
                    submitView.setVisibility(View.VISIBLE);
                    submitView.setData(questions, schema);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(this, "再按一次退出做题", Toast.LENGTH_SHORT).show();
            // Clears the pending flag after two seconds, so a later back press starts a new
            // two-press cycle.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    private class QuestionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return questionViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page key is the QuestionView itself, as instantiateItem returns it.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view does not clear its slot, so the same QuestionView, with its answer
            // state, comes back when the page is built again.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            QStateEntity stateEntity = new QStateEntity();
            stateEntity.questionSchema = schema;
            // Marks the final page, so that question view can behave as the last one.
            stateEntity.isLast = position == questions.size() - 1;
            if (questionViews[position] == null) {
                QInfoEntity questionInfoEntity = questions.get(position);
                // Copies the resource's oral coefficient onto the question before the view is
                // created from it.
                questionInfoEntity.oral_coefficient = resource.oral_coefficient;
                QuestionView questionView = QuestionPaperHelper.createQuestionView(context, questionInfoEntity, stateEntity);
                // Restores any answer already stored on the question into the new view.
                questionView.showUserAnswer(questionInfoEntity.getUserAnswer());
                questionViews[position] = questionView;
                // Covers the first page, whose audio goToPage skipped because the index did not
                // change.
                if (currentIndex == position) {
                    questionView.playAudio();
                }
                //如果有子题继续答题，可定位到子题
                if (paper.sub_question_last_index != null) {
                    if (!TextUtils.isEmpty(paper.sub_question_last_index.get(position))) {
                        questionView.onText(paper.sub_question_last_index.get(position));
                    }
                }
            }
            container.addView(questionViews[position]);
            return questionViews[position];
        }
    }

    //-----------------事件的处理部分---------------------------------
    public void onEventMainThread(QuestionActionEvent event) {
        switch (event.type) {
            case QUESTION_GO_PAGE://滑动的页面改变了
                int index = (Integer) event.data;
                // An out-of-range index is ignored, but the summary is still closed and the lookup
                // entry deselected.
                if (index <= pager.getAdapter().getCount() - 1)
                    goToPage(index, false, false);
                submitView.setVisibility(View.GONE);
                lookupView.setSelected(false);
                break;
            case QUESTION_SUB_NEXT_DONE:
                // Records which sub-question the current page has reached, so a rebuilt page can
                // return to it.
                String question_guid = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo().question_guid;
                paper.sub_question_last_index.put(currentIndex, question_guid);
                break;
            case QUESTION_NEXT:
                QStateEntity next = (QStateEntity) event.data;
                // A parentId of "-1" marks a top-level question; events from sub-questions fall
                // through here and do nothing.
                if (next.parentId.equals("-1")) {
                    if (currentIndex < pager.getAdapter().getCount() - 1) {
                        goToPage(currentIndex + 1, false, true);
                    } else {
                        // On the last page the same event is retyped and dispatched again, so it
                        // takes the QUESTION_SUBMIT branch.
                        event.type = QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT;
                        onEventMainThread(event);
                    }
                }
                break;
            case QUESTION_SUBMIT:
                QStateEntity stateEntity = (QStateEntity) event.data;
                if (stateEntity.parentId.equals("-1"))
                    checkAndSubmit();
                break;
        }
    }

    //-----------------提交部分-----------------------------
    private void checkAndSubmit() {
        // Scoring stops at the first question or sub-question not ready to submit, shows the
        // dialog, and sends nothing.
        collectUserAnswers();
        int score = 0;
        int total_score = 0;
        for (int i = 0; i < questions.size(); i++) {
            QInfoEntity questionInfoEntity = questions.get(i);
            // A classify-2 question with sub-questions is scored through each sub-question rather
            // than through its own answer.
            if (questionInfoEntity.classify == 2 && questionInfoEntity.subQuestionList.size() > 0) {
                for (int j = 0; j < questionInfoEntity.subQuestionList.size(); j++) {
                    if (!questionInfoEntity.subQuestionList.get(j).getUserAnswer().can_submit) {
                        showUnfinishedDialog();
                        return;
                    } else {
                        // Each item weighs degree + 1, so an item of degree 0 still counts 1.
                        total_score += questionInfoEntity.subQuestionList.get(j).getUserAnswer().degree + 1;
                        if (questionInfoEntity.subQuestionList.get(j).getUserAnswer().if_right == 1) {
                            score += questionInfoEntity.subQuestionList.get(j).getUserAnswer().degree + 1;
                        }
                    }
                }
            } else {
                if (!questionInfoEntity.getUserAnswer().can_submit) {
                    showUnfinishedDialog();
                    return;
                } else {
                    total_score += questionInfoEntity.getUserAnswer().degree + 1;
                    if (questionInfoEntity.getUserAnswer().if_right == 1) {
                        score += questionInfoEntity.getUserAnswer().degree + 1;
                    }
                }
            }
        }
        // Percentage, truncated: a correct degree-2 item (3) and a wrong degree-0 item (1) give 3
        // * 100 / 4 = 75.
        int last = (int) (score * 100f / total_score);
        paper.score = last;
        submitScore(last);
    }

    private void submitScore(int score) {
        Request request = null;
        // A homework_id of 0 marks a plain exam; any other value submits as homework.
        if (resource.homework_id == 0) {//考试的处理
            // The exam request carries the percentage times 100, so 75 is sent as 7500.
            request = RequestFactory.create(ApiRegistry.SUBMIT_QUESTION_RESULT, questions, score * 100, resource.course_type, resource.index, resource.module_id);
        } else {//作业的处理
            HomeworkCommonResultEntity result = buildHomeworkResult();
            // A null result means an answer was missing and the toast has already been shown, so
            // no request and no loading dialog follow.
            if (result != null)
                request = RequestFactory.create(ApiRegistry.SUBMIT_HOMEWORK_QUESTION_REQUEST, result);
        }
        if (request != null) {
            // The loading dialog is hidden in onSuccess or in onFailure.
            showLoadingDialog();
            execute(request, this);
        }

    }

    private HomeworkCommonResultEntity buildHomeworkResult() {
        HomeworkCommonResultEntity result = new HomeworkCommonResultEntity();
        result.remark = new ArrayList<String>();
        result.if_right = new ArrayList<Integer>();
        result.question_guids = new ArrayList<String>();
        for (int i = 0; i < questions.size(); i++) {
            // a failed serialization only skips the rest of this question
            try {
                QInfoEntity questionInfoEntity = questions.get(i);
                if (questionInfoEntity.classify == 2 && questionInfoEntity.subQuestionList != null && !questionInfoEntity.subQuestionList.isEmpty()) {
                    for (int j = 0; j < questionInfoEntity.subQuestionList.size(); j++) {
                        QUserAnswerEntity answerEntity = questionInfoEntity.subQuestionList.get(j).getUserAnswer();
                        // One missing answer stops the whole build, so no partial homework is
                        // sent.
                        if (answerEntity.answer != null) {
                            // if_right, question_guids and remark grow together, one entry per
                            // answered item and in the same order, so index k refers to the same
                            // item in all three.
                            result.if_right.add(answerEntity.if_right);
                            result.question_guids.add(answerEntity.question_guid);
                            result.remark.add(JsonHp.toJson2(answerEntity));
                        } else {
                            toast("哎呀，答案数据不小心丢掉了，请重新做一遍吧");
                            return null;
                        }
                    }
                } else {
                    QUserAnswerEntity answerEntity = questionInfoEntity.getUserAnswer();
                    if (answerEntity.answer != null) {
                        result.if_right.add(answerEntity.if_right);
                        result.question_guids.add(answerEntity.question_guid);
                        result.remark.add(JsonHp.toJson2(answerEntity));
                    } else {
                        toast("哎呀，答案数据不小心丢掉了，请重新做一遍吧");
                        return null;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Uses the percentage that checkAndSubmit stored just before this call, scaled by 100 as
        // in the exam request.
        resource.score = paper.score * 100;
        result.homeworkItemType = resource.homework_item_type;
        // Stopping here freezes spend_time at the moment of submission.
        timer.stop();
        resource.spend_time = timer.getElapsedSeconds();
        result.entity = resource;

        return result;
    }

    private void showUnfinishedDialog() {
        // Kept in a field so the button listener can dismiss it.
        dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("还有题目未完成，不能提交结果.");
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // performClick toggles the lookup entry: it closes an open summary, or collects
                // the answers and opens the summary to show what is unfinished.
                if (lookupView.getVisibility() == View.VISIBLE)
                    lookupView.performClick();
            }
        });
        dialog.show();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Time spent outside the foreground is not counted.
        timer.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback pauses when the screen is no longer visible; onResume picks it up again.
        MediaPlayerController.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only playback that was paused, not playback that was stopped or never started.
        if (MediaPlayerController.getInstance().getState() == PlaybackController.PlaybackState.MEDIA_PAUSED) {
            MediaPlayerController.getInstance().resume();
        }
        timer.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is a shared instance, so it is released here along with the sound pool and
        // the timer.
        MediaPlayerController.getInstance().release();
        soundPool.release();
        EventBus.getDefault().unregister(this);
        timer.release();
    }

    //--------------------提交作业返回的数据处理-------------------------------
    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                // The exam reply may carry no gold entity, in which case 0 gold is shown.
                case ApiRegistry.SUBMIT_QUESTION_RESULT:
                    hideLoadingDialog();
                    CourseGoldEntity goldEntity = (CourseGoldEntity) response.getData();
                    int gold = 0;
                    if (goldEntity != null)
                        gold = goldEntity.gold;
                    showResult(gold);
                    break;
                case ApiRegistry.SUBMIT_HOMEWORK_QUESTION_REQUEST:
                    showSubmitSuccess();
                    hideLoadingDialog();
                    break;
            }
        } else {
            // Code 2 triggers a sync event and closes the screen; the server message is still
            // shown as a toast.
            if (response.getCode() == 2) {
                EventBus.getDefault().post(new SyncEvent());
                finish();
            }
            hideLoadingDialog();
            toast(response.getMessage());
        }
    }

    private void showResult(int gold) {
        // The resource keeps the higher of the new and the previously stored gold.
        resource.get_gold = Math.max(gold, resource.get_gold);
        // Stars are derived from the same percentage that was submitted.
        int earnedStars = ScoreLevelHelper.levelFor(paper.score, ScoreLevelHelper.ExerciseType.Emigrated);
        CourseQuestionScoreActivity.start(this, resource, earnedStars, paper.score, gold);
        finish();
    }


    private void showSubmitSuccess() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessage("恭喜你，" + resource.title + "作业已提交成功！");
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the resource, now holding score and spend_time, to listeners before the
                // screen closes.
                EventBus.getDefault().post(new CourseResourceEvent(resource));
                confirmDialog.dismiss();
                finish();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onFailure(Request request, String message) {
        // Transport failures only clear the loading dialog and show the message, so the user stays
        // on the exam and can submit again.
        hideLoadingDialog();
        toast(message);
    }
}
