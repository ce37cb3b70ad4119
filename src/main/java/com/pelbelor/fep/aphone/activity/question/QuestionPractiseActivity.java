/*
 * Runs a question-by-question practice session over a question list and paper passed in through
 * the intent, showing one question view per page in a pager that the user cannot swipe. Question
 * views post EventBus events: checking an answer shows the result panel, moving next advances the
 * page, and moving next on the last page becomes a submit. A submit collects answers from the
 * views, scores them, and sends a request chosen by the paper type. Server replies in onSuccess
 * may chain a reward request before the score screen opens and finishPractise clears stored
 * progress. Answers and position are saved on each pause unless already submitted, and saved
 * answers are loaded back into the question entities on resume.
 */
package com.pelbelor.fep.aphone.activity.question;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.pelbelor.fep.aphone.dao.PaperDao;
import com.pelbelor.fep.aphone.dao.QUserAnswerDao;
import com.pelbelor.fep.aphone.entity.AwardResultEntity;
import com.pelbelor.fep.aphone.entity.HomeworkCommonResultEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.PaperEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.SlotEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.question.QResultView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

/***
 * 答题交互界面
 */
public class QuestionPractiseActivity extends ForegroundStatActivity implements RequestCallback {
    //答题ViewPager
    @ViewInject(R.id.vp_pager)
    private QViewPager viewPager;

    //答题结果视图
    @ViewInject(R.id.question_result_view)
    private QResultView resultView;

    //题目视图数组
    private QuestionView[] questionViews = null;
    //题目集合
    private List<QInfoEntity> questionList = new ArrayList<QInfoEntity>();

    //当前题目序号
    private int currentIndex;
    //题目数
    private int questionCount;
    //正确数
    private int correctCount;
    //进度条
    @ViewInject(R.id.pb)
    private ProgressBar progressBar;
    //后退
    @ViewInject(R.id.tv_back)
    private View backView;
    //答题模式
    private QSchema questionSchema = QSchema.Schema_Practise;

    /**
     * Set by the first back press and cleared by a runnable 2000 ms later; a second press inside
     * that window really exits.
     */
    private boolean exitPending;

    private SoundPool soundPool;
    /**
     * Ids returned by SoundPool.load in initComponentValue; playSound passes one of them back to
     * the same pool.
     */
    private int rightSoundId, wrongSoundId, completeSoundId;

    /**
     * Stopped and saved on pause, resumed on resume, cleared in finishPractise; its elapsed
     * seconds become spend_time in homework submissions.
     */
    private HomeworkTimerController studyTimer;

    /**
     * Once true, saveProgress does nothing, so the pause that follows finishing cannot write back
     * the progress that was just deleted.
     */
    private boolean submitted = false;
    /**
     * True when the current page's only question, or its last sub-question, has been checked;
     * reset when NEXT moves on; saveProgress uses it to move the resume page forward.
     */
    private boolean isLastQuestionAnswered = false;

    public static final String EXTRA_ANSWER = "ANSWER";
    /**
     * Read from the intent. Its last_question_index, sub_question_last_index, score and gold are
     * changed here and then saved through PaperDao or sent in requests.
     */
    public PaperEntity paperEntity;


    /**
     * 启动答题界面
     *
     * @param list          题目对象列表
     * @param _paperEntity  paper对象
     */
    public static void start(Context context, List<QInfoEntity> list, PaperEntity _paperEntity) {
        // The intent is only started when the list has items; a null or empty list just shows a
        // toast and nothing opens.
        Intent intent = new Intent(context, QuestionPractiseActivity.class);
        if (list == null || list.size() == 0) {
            CommonUtils.showToastMessage(context, "没有找到题目，请重试");
        } else {
            // Stored under the key that initComponentValue reads back; the list must be
            // serializable for the cast to hold.
            intent.putExtra("qInfoEntities", (Serializable) list);

            intent.putExtra("paperEntity", _paperEntity);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_practise_activity);
        EventBus.getDefault().register(this);
        // Fills the @ViewInject fields; it must run before initComponentEvent and
        // initComponentValue, which dereference them.
        ViewUtils.inject(this);

        //事件绑定
        initComponentEvent();

        //数据绑定
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);

        // Scrolling is disabled, so pages change only through setCurrentItem in goToQuestion. The
        // callback stops any playing audio and calls goToQuestion again with gotoNow true, so the
        // pager is not moved a second time. Because currentIndex already equals the position by
        // then, isPlay is false and audio is not started twice.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MediaPlayerController.getInstance().stop();
                goToQuestion(position, true, false);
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
        // The list is filled from the intent only while it is empty, so running this again does
        // not add the questions twice.
        if (questionList.size() <= 0) {
            List<QInfoEntity> list = (List<QInfoEntity>) getIntent().getSerializableExtra("qInfoEntities");
            questionList.addAll(list);
        }
        // The paper must be present: its last_question_index chooses the first page and its ids
        // drive the timer and the requests.
        paperEntity = (PaperEntity) getIntent().getSerializableExtra("paperEntity");

        progressBar.setMax(questionList.size());
        resultView.setVisibility(View.GONE);

        // Filled lazily by the adapter, so an entry stays null until its page has been created;
        // collectUserAnswers skips those entries.
        questionViews = new QuestionView[questionList.size()];
        viewPager.setAdapter(new QuestionPagerAdapter());
        viewPager.setCanScroll(false);
        // Jumps to the saved page without animation; an index past the end is clamped to the last
        // question.
        goToQuestion(paperEntity.last_question_index, false, false);

        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
        wrongSoundId = soundPool.load(this, R.raw.wrong_sound, 1);
        completeSoundId = soundPool.load(this, R.raw.lesson_complete, 1);
        // The third argument is 3 for Homework_Words papers and 2 for every other type.
        studyTimer = new HomeworkTimerController(activity, paperEntity.business_id, paperEntity.paper_type == ExerciseType.Homework_Words ? 3 : 2);
        studyTimer.start();
    }

    /**
     * 题目跳转
     *
     * @param pageIndex    下页号
     * @param gotoNow      是否已在该页（不再切换ViewPager）
     * @param isDirectMove 是否平滑滚动
     */
    private void goToQuestion(int pageIndex, boolean gotoNow, boolean isDirectMove) {
        // Compared before clamping, against the previous currentIndex. On the first call, 0
        // against 0 is false, so the start page's audio comes from the adapter instead.
        boolean isPlay = pageIndex != currentIndex;
        // Example: with 10 questions a requested index of 12 becomes 9.
        if (pageIndex >= questionList.size()) {
            pageIndex = questionList.size() - 1;
        }

        resultView.setVisibility(View.GONE);
        currentIndex = pageIndex;
        // Written into the paper so that saveProgress stores the page the user is on.
        paperEntity.last_question_index = currentIndex;
        progressBar.setProgress(pageIndex + 1);
        // Progress is the page number plus one, so it reaches the maximum only on the last page
        // (page 9 of 10 gives 10 == 10), which swaps the drawable. Nothing swaps it back.
        if (progressBar.getProgress() == progressBar.getMax()) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.question_practise_progress_bg3));
        }
        if (!gotoNow) {
            if (isDirectMove) {
                viewPager.setCurrentItem(pageIndex, true);
            } else {
                viewPager.setCurrentItem(pageIndex, false);
            }
        }

        // Plays only for a view that already exists; a page created later starts its audio in
        // instantiateItem.
        if (isPlay && questionViews != null && questionViews[currentIndex] != null) {
            questionViews[currentIndex].playAudio();
        }
    }

    /**
     * 收集各题视图中的用户答案
     */
    private void collectUserAnswers() {
        // Copies each created view's state into its question's answer entity. Pages never created
        // keep whatever answer the entity already held, such as one restored in onResume.
        for (int i = 0; i < questionList.size(); i++) {
            if (questionViews[i] != null) {
                QUserAnswerEntity answer = questionList.get(i).getUserAnswer();
                answer.answer = questionViews[i].getUserAnswerString();
                answer.can_submit = questionViews[i].canSubmit();
                answer.degree = questionViews[i].getDegree();
                //计算是否正确
                if (questionViews[i].isCorrect()) {
                    // A 1/0 flag that scoring and the homework payload both read.
                    answer.if_right = 1;
                } else {
                    answer.if_right = 0;
                }
                questionList.get(i).setUserAnswer(answer);
            }
        }
    }

    /**
     * 显示答案
     */
    private void showResultView(int index) {
        if (resultView != null) {
            resultView.setVisibility(View.VISIBLE);
            // Uses the view's current sub-question, so a composite question shows the part being
            // answered; the sound follows isCorrect of the whole question view.
            resultView.setData(questionViews[index].getCurrentSubQuestionView(), this, paperEntity);
            playSound(questionViews[index].isCorrect() ? rightSoundId : wrongSoundId);
            resultView.hideResultPanel();
        }
    }

    private void playSound(int id) {
        soundPool.play(id, 1, 1, 0, 0, 1);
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
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(this, "再按一次退出做题", Toast.LENGTH_SHORT).show();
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

    /**
     * 题目操作事件处理
     */
    public void onEventMainThread(QuestionActionEvent event) {
        // EventBus calls this on the main thread, so the views can be touched directly.
        switch (event.type) {
            case QUESTION_NEXT:
                QStateEntity entity = (QStateEntity) event.data;
                //题干问题
                if (entity.parentId.equals("-1")) {
                    isLastQuestionAnswered = false;
                    //普通模式答题 中间答题
                    if (currentIndex < viewPager.getAdapter().getCount() - 1) {
                        goToQuestion(currentIndex + 1, false, true);
                    }
                    //答题完毕
                    else {
                        //答题结束
                        event.type = QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT;
                        onEventMainThread(event);
                    }
                }
                break;

            //题目显示，用户点 下一页 按钮
            case QUESTION_SUB_NEXT_DONE:
                resultView.setVisibility(View.GONE);
                // Records the sub-question now on screen; the adapter passes it to onText so a
                // recreated view can start from it.
                String question_guid = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo().question_guid;
                paperEntity.sub_question_last_index.put(currentIndex, question_guid);
                break;

            //答题 对话框操作
            case QUESTION_CHECK_ANSWER:
                // A question without sub-questions is finished once checked. For a composite
                // question, the position of the shown sub-question decides the outcome. With 3
                // sub-questions, position 1 stores the guid at position 2 as the resume point, and
                // position 2 marks the question finished. Position -1 changes nothing.
                if (questionList.get(currentIndex).subQuestionList == null || questionList.get(currentIndex).subQuestionList.size() == 0) {
                    isLastQuestionAnswered = true;
                } else {
                    QInfoEntity info = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo();
                    int index = questionList.get(currentIndex).subQuestionList.indexOf(info);
                    if (index < questionList.get(currentIndex).subQuestionList.size() - 1 && index != -1) {
                        String guid = questionList.get(currentIndex).subQuestionList.get(index + 1).question_guid;
                        paperEntity.sub_question_last_index.put(currentIndex, guid);
                    } else if (index == questionList.get(currentIndex).subQuestionList.size() - 1) {
                        isLastQuestionAnswered = true;
                    }
                }
                showResultView(currentIndex);
                break;

            //交卷>>计算分数>>提交服务器
            case QUESTION_SUBMIT:
                // Only top-level submits score the paper.
                QStateEntity submitEntity = (QStateEntity) event.data;
                //题干
                if (submitEntity.parentId.equals("-1")) {
                    scoreAndSubmitPaper();
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 计算正确率并提交服务器
     */
    private void scoreAndSubmitPaper() {
        //收集答案
        collectUserAnswers();
        // Each answer weighs degree + 1, and a composite question counts as correct only if all
        // its sub-answers are right. Example: degrees 0 and 2 with only the first right give sum 4
        // and gain 1.
        questionCount = 0;
        int totalSumValue = 0;
        int totalGainValue = 0;
        int _correctCount = 0;
        for (int i = 0; i < questionList.size(); i++) {
            QInfoEntity entity = questionList.get(i);
            if (entity.classify == 2 && entity.subQuestionList.size() > 0) {//复合问题
                boolean _isCorrect = true;
                for (int j = 0; j < entity.subQuestionList.size(); j++) {
                    QUserAnswerEntity answer;
                    // Forced true so that parts the user never answered are still sent.
                    entity.subQuestionList.get(j).getUserAnswer().can_submit = true;
                    answer = entity.subQuestionList.get(j).getUserAnswer();
                    totalSumValue += answer.degree + 1;
                    if (answer.if_right == 1) {
                        totalGainValue += answer.degree + 1;
                    } else {
                        _isCorrect = false;
                    }
                }
                if (_isCorrect) {
                    _correctCount++;
                }
            } else {
                //确保未打题的也能交卷
                entity.getUserAnswer().can_submit = true;
                QUserAnswerEntity answer = entity.getUserAnswer();
                totalSumValue += answer.degree + 1;
                if (answer.if_right == 1) {
                    totalGainValue += answer.degree + 1;
                    _correctCount++;
                }
            }
        }
        questionCount = questionList.size();
        correctCount = _correctCount;
        //提交服务器
        paperEntity.score = (int) (totalGainValue * 10000.0f / totalSumValue);
        sendSubmitRequest();
    }

    /**
     * 通过请求框架，提交服务器
     */
    private void sendSubmitRequest() {
        Request request = null;
        // The request depends on the paper type; any other type leaves request null, so nothing is
        // sent and no loading dialog appears.
        switch (paperEntity.paper_type) {
            case Homework_Exercise:
            case Homework_Exam:
            case Homework_Words:
                HomeworkCommonResultEntity subEntity = buildHomeworkResult();
                // Null means an answer text was missing; the builder has already shown a toast.
                if (subEntity != null) {
                    request = RequestFactory.create(ApiRegistry.SUBMIT_HOMEWORK_QUESTION_REQUEST, subEntity);
                }
                break;

            case Activity_orchard:
                request = RequestFactory.create(ApiRegistry.SUBMIT_ACTIVITY_QUESTION_REQUEST, questionList, paperEntity);
                break;

            case Unit_Words:
                request = RequestFactory.create(ApiRegistry.SUBMIT_UNIT_WORD_RESULT_REQUEST, questionList, paperEntity);
                break;

            case Unit_Paper:
                request = RequestFactory.create(ApiRegistry.SUBMIT_PAPER_RESULT_REQUEST, questionList, paperEntity);
                break;

            default:
                break;
        }
        if (request != null) {
            showLoadingDialog();
            execute(request, this);
        }
    }

    /**
     * 封装答案格式，集合中每个是一个Json数据对象
     */
    private HomeworkCommonResultEntity buildHomeworkResult() {
        HomeworkCommonResultEntity entity = new HomeworkCommonResultEntity();
        entity.entity = new CourseResourceEntity();

        // Stopped here so spend_time is final at submission; this runs only for homework types.
        studyTimer.stop();

        entity.entity.spend_time = studyTimer.getElapsedSeconds();
        entity.entity.homework_id = paperEntity.business_id;
        entity.entity.score = paperEntity.score;
        entity.homeworkItemType = paperEntity.homework_item_type;
        // 答案按顺序打成json
        entity.remark = new ArrayList<String>();
        entity.if_right = new ArrayList<Integer>();
        entity.question_guids = new ArrayList<String>();

        for (int i = 0; i < questionList.size(); i++) {
            QInfoEntity qInfo = questionList.get(i);
            try {
                if (qInfo.classify == 2 && qInfo.subQuestionList != null && !qInfo.subQuestionList.isEmpty()) {
                    for (int j = 0; j < qInfo.subQuestionList.size(); j++) {

                        QUserAnswerEntity answer = qInfo.subQuestionList.get(j).getUserAnswer();

                        // Any single missing answer text aborts the whole payload.
                        if (answer.answer == null) {
                            toast("哎呀，答案数据不小心丢掉了，请重新做一遍吧");
                            return null;
                        }

                        entity.if_right.add(answer.if_right);
                        entity.question_guids.add(answer.question_guid);
                        entity.remark.add(JsonHp.toJson2(answer));
                    }

                } else {
                    QUserAnswerEntity answer = qInfo.getUserAnswer();

                    if (answer.answer == null) {
                        toast("哎呀，答案数据不小心丢掉了，请重新做一遍吧");
                        return null;
                    }

                    entity.if_right.add(answer.if_right);
                    entity.question_guids.add(answer.question_guid);
                    entity.remark.add(JsonHp.toJson2(answer));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return entity;
    }

    @Override
    public void onPause() {
        // 在这里保存数据
        saveProgress();

        studyTimer.stop();
        studyTimer.save();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paused rather than stopped, so onResume can continue the same playback when the state is
        // MEDIA_PAUSED.
        MediaPlayerController.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MediaPlayerController.getInstance().getState() == PlaybackController.PlaybackState.MEDIA_PAUSED) {
            MediaPlayerController.getInstance().resume();
        }

        // 继续学习计时
        studyTimer.resume();

        // 将先前已经答过的题目数据更新进去
        List<QUserAnswerEntity> answerList = QUserAnswerDao.getInstance().findByPaper(paperEntity);
        if (answerList != null && !answerList.isEmpty() && questionList != null && !questionList.isEmpty()) {
            for (QUserAnswerEntity answer : answerList) {
                if (TextUtils.isEmpty(answer.parent_guid)) {
                    for (QInfoEntity question : questionList) {
                        if (answer.question_guid.equals(question.question_guid) && question.answer != null) {
                            question.setUserAnswer(answer);
                            break;
                        }
                    }
                } else {
                    for (QInfoEntity question : questionList) {
                        if (question.classify == 2 && question.question_guid.equals(answer.parent_guid)) {
                            if (question.subQuestionList != null && !question.subQuestionList.isEmpty()) {
                                for (QInfoEntity subQuestion : question.subQuestionList) {
                                    if (subQuestion.question_guid.equals(answer.question_guid) && question.answer != null) {
                                        subQuestion.setUserAnswer(answer);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the sound pool, timer and media player, and unregisters from the bus that
        // registration in onCreate joined.
        soundPool.release();
        studyTimer.release();
        MediaPlayerController.getInstance().release();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 保存进度
     */
    private void saveProgress() {
        if (!submitted) {
            collectUserAnswers();
            List<QUserAnswerEntity> answerList = new ArrayList<QUserAnswerEntity>();
            for (QInfoEntity question : questionList) {
                // Flattens answers the same way scoring does, so each sub-question's answer is
                // stored on its own.
                if (question.classify == 2 && question.subQuestionList.size() > 0) {
                    for (int i = 0; i < question.subQuestionList.size(); i++) {
                        answerList.add(question.subQuestionList.get(i).getUserAnswer());
                    }
                } else {
                    answerList.add(question.getUserAnswer());
                }
            }

            QUserAnswerDao.getInstance().saveGroupAnswers(answerList, paperEntity);
            // 当前题已答完时，下次从下一题开始
            if (currentIndex != questionList.size() - 1 && isLastQuestionAnswered) {
                paperEntity.last_question_index = currentIndex + 1;
            }
            PaperDao.getInstance().savePaper(paperEntity);
        }
    }

    /**
     * 做题结束
     */
    private void finishPractise() {
        // Deletes stored answers, paper progress and timer cache, then closes after 2000 ms so the
        // completion sound has time to play.
        playSound(completeSoundId);
        submitted = true;  // 做完后会保存数据的，所以加标志
        QUserAnswerDao.getInstance().deleteByPaper(paperEntity);
        PaperDao.getInstance().deleteByPaper(paperEntity);
        studyTimer.clearCache();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private void showSubmitSuccess() {
        // Cannot be cancelled, so only its OK button leads on: finishing, posting CloseEvent and
        // opening the score screen.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("恭喜你，作业已提交成功！");
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPractise();

                EventBus.getDefault().post(new CloseEvent());
                QuestionScoreActivity.start(context, paperEntity, questionList);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                // 提交单元试卷
                case ApiRegistry.SUBMIT_PAPER_RESULT_REQUEST:
                    // Unit paper and unit word submits chain a reward request and keep the loading
                    // dialog up until that reply arrives.
                    execute(RequestFactory.create(ApiRegistry.REWARD_RESULT_REQUEST, AwardUtil.AwardType.PAPER_TEST.code, paperEntity.business_id, paperEntity.score), this);
                    break;

                //提交单元单词测试
                case ApiRegistry.SUBMIT_UNIT_WORD_RESULT_REQUEST:
                    execute(RequestFactory.create(ApiRegistry.REWARD_RESULT_REQUEST, AwardUtil.AwardType.UNIT_WORD_RECITE.code, paperEntity.business_id, paperEntity.score), this);
                    break;

                case ApiRegistry.SUBMIT_HOMEWORK_RESULT_REQUEST:
                    hideLoadingDialog();
                    showSubmitSuccess();
                    break;

                case ApiRegistry.SUBMIT_WORD_RESULT_REQUEST:
                    hideLoadingDialog();
                    showSubmitSuccess();
                    break;

                //课后作业 补做，提交成功
                case ApiRegistry.SUBMIT_HOMEWORK_QUESTION_REQUEST:
                    hideLoadingDialog();
                    showSubmitSuccess();
                    break;

                case ApiRegistry.SUBMIT_ACTIVITY_QUESTION_REQUEST: {
                    // Activity papers get no reward request. The slot event receives the score
                    // divided by 100 (2500 gives 25) along with the counts from
                    // scoreAndSubmitPaper.
                    submitted = true;  // 做完后会保存数据的，所以加标志
                    QUserAnswerDao.getInstance().deleteByPaper(paperEntity);
                    PaperDao.getInstance().deleteByPaper(paperEntity);

                    EventBus.getDefault().post(new SlotEvent(paperEntity.score / 100, correctCount, questionCount));
                    EventBus.getDefault().post(new PaperEvent(paperEntity));
                    finish();
                }
                break;

                //试卷提交成功，得到奖励
                case ApiRegistry.REWARD_RESULT_REQUEST:
                    hideLoadingDialog();
                    AwardResultEntity mAwardResultEntity = (AwardResultEntity) response.getData();
                    AwardUtil.applyAwardResult(mAwardResultEntity);
                    // Gold is shown divided by 100, and the toast appears only for a non-zero
                    // amount.
                    if (mAwardResultEntity.gold != 0) {
                        String desc = "您获得了" + mAwardResultEntity.gold / 100 + "智慧币的奖励";
                        toast(desc);
                    }
                    paperEntity.gold = mAwardResultEntity.gold;
                    //提交成功，加载分数
                    QuestionScoreActivity.start(context, paperEntity, questionList);
                    //发送试卷成功提交事件
                    EventBus.getDefault().post(new PaperEvent(paperEntity));
                    finishPractise();
                    break;
            }
        } else {
            hideLoadingDialog();
            toast(response.getMessage());
            // Code 2 posts a SyncEvent and ends the session, which also deletes its stored
            // progress.
            if (response.getCode() == 2) {
                EventBus.getDefault().post(new SyncEvent());
                finishPractise();
            }
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        // Nothing is cleared on failure, so answers and progress stay in place for another submit.
        hideLoadingDialog();
        toast(error);
    }


    /**
     * 题目View 适配器
     */
    private class QuestionPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Equal to the question count, since the array is sized from the list.
            return questionViews.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page key is the view itself, because instantiateItem returns the view.
            return arg0.equals(arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is removed from the container but stays in questionViews, so its answers
            // survive and it is added back when the page is needed again.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            QStateEntity state = new QStateEntity();
            state.questionSchema = questionSchema;
            // Tells the view whether it is the final page.
            state.isLast = (position == questionList.size() - 1);
            if (questionViews[position] == null) {
                QuestionView view = QuestionPaperHelper.createQuestionView(context, questionList.get(position), state);

                // Shows any answer already stored on the entity, including one restored in
                // onResume.
                view.showUserAnswer(questionList.get(position).getUserAnswer());
                questionViews[position] = view;

                // Starts audio for the page being shown when it is created, since goToQuestion's
                // own audio call found no view yet.
                if (currentIndex == position) {
                    view.playAudio();
                }
                // Passes the sub-question guid recorded for this page, which is null when none has
                // been recorded.
                view.onText(paperEntity.sub_question_last_index.get(position));
            }
            container.addView(questionViews[position]);
            return questionViews[position];
        }

    }
}
