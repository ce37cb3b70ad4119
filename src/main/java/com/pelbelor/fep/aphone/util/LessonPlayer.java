/*
 * Walks the user through one lesson period, group by group, and submits the result at the end. A
 * single shared LessonPlayer holds the period, its groups, the current group index, the current
 * stage and the answered questions. Each group is shown as a words screen, then a knowledge tip,
 * then a question screen, skipping the parts the group lacks. Screens call startNext to move on,
 * and addQuestions to hand back answers. When no group is left, the answers are scored, posted to
 * the server, and the reply opens the score screen or shows a toast. init must be called before
 * any start method, because every step reads groupList.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.outward.OutwardLessonActivity;
import com.pelbelor.fep.aphone.activity.outward.OutwardPracticeActivity;
import com.pelbelor.fep.aphone.activity.outward.OutwardScoreActivity;
import com.pelbelor.fep.aphone.activity.outward.OutwardWordsActivity;
import com.pelbelor.fep.aphone.activity.outward.QuestionTipActivity;
import com.pelbelor.fep.aphone.activity.outward.WordTipActivity;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodEntity;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodGroupEntity;
import com.pelbelor.fep.aphone.entity.outward.OutwardQSubmitEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.event.PeriodStarEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;
import zhl.common.utils.Logger;

/**
 * Also acts as the request callback for the period submission, so the reply comes back to this
 * same shared object.
 */
public class LessonPlayer implements RequestCallback
{
    private static LessonPlayer instance;

    private LessonPlayer()
    {
    }

    /**
     * Creates the instance lazily on first use; after release the next call builds a fresh one
     * with empty state.
     */
    public static LessonPlayer getInstance()
    {
        if (null == instance)
        {
            instance = new LessonPlayer();
        }
        return instance;
    }

    // 任务线
    private List<OutwardPeriodGroupEntity> groupList;
    private OutwardPeriodEntity period;
    // 入口类型
    private int sourceType;
    /**
     * Position in groupList of the group now being played; startNext reads the group at this
     * index.
     */
    private int groupIndex;
    /**
     * Collects answered questions across all groups of the period until submitPeriod scores them;
     * init and restart clear it.
     */
    private List<QInfoEntity> questions = new ArrayList<QInfoEntity>();
    // 题目提交信息
    private OutwardQSubmitEntity submitEntity;
    /**
     * Set only while a submission is in flight, so that onSuccess and onFailure can drive the
     * screen that sent it.
     */
    private BaseActivity activity;
    /**
     * Records which part of the current group was last shown; startNext compares its ordinal to
     * skip parts already passed.
     */
    private PeriodStage stage = PeriodStage.PEROFRE;
    /**
     * Filled by submitPeriod; counts scored questions, with each sub question of a classify 2
     * question counted on its own.
     */
    private int questionCount;
    private int rightCount;

    /**
     * Drops all held references and the instance itself, so the next getInstance starts with empty
     * state.
     */
    public static void release()
    {
        if (null != instance)
        {
            instance.groupList = null;
            instance.period = null;
            instance.questions = null;
            instance.activity = null;
            instance.submitEntity = null;
            instance = null;
        }
    }

    /**
     * Resets progress for a new period: first group, no answers, no pending submission, stage
     * PEROFRE.
     */
    public void init(OutwardPeriodEntity period, List<OutwardPeriodGroupEntity> groupList, int souceType)
    {
        this.period = period;
        this.sourceType = souceType;
        this.questions.clear();
        this.submitEntity = null;
        this.groupList = groupList;
        this.groupIndex = 0;
        stage = PeriodStage.PEROFRE;
    }

    /**
     * Jumps straight to a group and shows its first existing part, whatever the stage was before.
     */
    public void startGroup(BaseActivity activity, int groupPosition)
    {
        groupIndex = groupPosition;
        Logger.debug("startGroup", "startGroup" + groupPosition);
        OutwardPeriodGroupEntity entity = groupList.get(groupIndex);
        if (null != entity)
        {
            dispatchGroup(activity, entity);
        }
    }

    /**
     * Tries words, then the knowledge tip, then questions; a group with none of them is skipped.
     * After the last group, the period is submitted.
     */
    private void dispatchGroup(BaseActivity activity, OutwardPeriodGroupEntity entity)
    {
        // 进入单词练习界面
        if (null != entity.word_id && entity.word_id.length > 0)
        {
            startWords(activity, entity);
        }
        // 进入知识点界面
        else if (!CommonUtils.isBlank(entity.knowledge))
        {
            startTip(activity, entity.knowledge);
        }
        // 进入题目界面
        else if (null != entity.guid_list && entity.guid_list.size() > 0)
        {
            startQuestion(activity, entity);
        }
        else
        {
            // Example: with 4 groups and an empty group at index 1, play moves to index 2; an
            // empty group at index 3 ends the period.
            int index = groupList.indexOf(entity);
            if (index != -1 && index < groupList.size() - 1)
            {
                startGroup(activity, ++index);
            }
            else
            {
                submitPeriod(activity);
            }
        }
    }

    /**
     * Same order as dispatchGroup, but gated by stage. Words show only from PEROFRE, a tip only
     * before TIP, questions only before QUESTION. A screen that finishes and calls this therefore
     * lands on the group's next part. For example, after WORD in a group with no tip it opens the
     * questions, and after QUESTION it moves to the next group.
     */
    public void startNext(BaseActivity activity)
    {
        OutwardPeriodGroupEntity entity = groupList.get(groupIndex);
        // 进入单词练习界面
        if (null != entity.word_id && entity.word_id.length > 0 && stage.ordinal() == 0)
        {
            startWords(activity, entity);
        }
        // 进入知识点界面
        else if (!CommonUtils.isBlank(entity.knowledge) && stage.ordinal() < 2)
        {
            startTip(activity, entity.knowledge);
        }
        // 进入题目界面
        else if (null != entity.guid_list && entity.guid_list.size() > 0 && stage.ordinal() < 3)
        {
            startQuestion(activity, entity);

        }
        else
        {
            int index = groupList.indexOf(entity);
            if (index != -1 && index < groupList.size() - 1)
            {
                startGroup(activity, ++index);
            }
            else
            {
                submitPeriod(activity);
            }
        }
    }

    private void startQuestion(Activity activity, OutwardPeriodGroupEntity entity)
    {
        stage = PeriodStage.QUESTION;
        // Question type 1 opens the practice screen; any other type opens the question tip screen
        // first.
        if (entity.question_type == 1)
        {
            OutwardPracticeActivity.start(activity, entity, sourceType);
            // Any screen other than the lesson screen or the frame is finished, so the next step
            // replaces it rather than stacking on top.
            if (!(activity instanceof OutwardLessonActivity) && !(activity instanceof FrameActivity))
            {
                activity.finish();
            }
        }
        else
        {
            QuestionTipActivity.start(activity, entity, sourceType);
            if (!(activity instanceof OutwardLessonActivity) && !(activity instanceof FrameActivity))
            {
                activity.finish();
            }
        }
    }

    private void startTip(Activity activity, String tip)
    {
        stage = PeriodStage.TIP;
        WordTipActivity.startWithTips(activity, new String[]{tip}, false);
        if (!(activity instanceof OutwardLessonActivity) && !(activity instanceof FrameActivity))
        {
            activity.finish();
        }
    }

    private void startWords(Activity activity, OutwardPeriodGroupEntity entity)
    {
        stage = PeriodStage.WORD;
        int counts[] = countWords(entity);
        Logger.debug("getCount", "total" + counts[0] + "base" + counts[1]);
        String tips[] = collectKnowledge();
        // The last flag tells the words screen whether the period has any knowledge tips at all,
        // not just this group.
        OutwardWordsActivity.start(activity, entity.word_id, counts[0], counts[1], tips.length > 0);
        if (!(activity instanceof OutwardLessonActivity) && !(activity instanceof FrameActivity))
        {
            activity.finish();
        }
    }

    // 0:total
    // 1:base
    private int[] countWords(OutwardPeriodGroupEntity entity)
    {
        // Walks every group, summing word counts. When it reaches the given group it records the
        // running sum before adding that group's own words. Example: groups with 3, 0 and 5 words,
        // with the third as entity, give base 3 and total 8.
        int[] counts = new int[2];
        int total = 0;
        for (int i = 0; i < groupList.size(); i++)
        {
            OutwardPeriodGroupEntity temp = groupList.get(i);
            // 是之前那些完成了的组
            if (temp.equals(entity))
            {
                counts[1] = total;
            }
            if (null != temp.word_id && temp.word_id.length > 0)
            {
                total += temp.word_id.length;
            }
        }
        counts[0] = total;
        return counts;
    }

    /**
     * Opens the tip screen with every knowledge text of the period, passing true where startTip
     * passes false.
     */
    public void showAllTips(Activity activity)
    {
        WordTipActivity.startWithTips(activity, collectKnowledge(), true);
    }

    /**
     * Keeps group order and skips blank knowledge; an empty array means no group has a tip.
     */
    private String[] collectKnowledge()
    {
        List<String> knowledge = new ArrayList<String>();
        for (int i = 0; i < groupList.size(); i++)
        {
            OutwardPeriodGroupEntity temp = groupList.get(i);
            if (!CommonUtils.isBlank(temp.knowledge))
            {
                knowledge.add(temp.knowledge);
            }
        }
        return knowledge.toArray(new String[0]);
    }

    /**
     * Appends without removing duplicates, so a question added twice is scored twice.
     */
    public void addQuestions(List<QInfoEntity> que)
    {
        for (int i = 0; i < que.size(); i++)
        {
            Logger.debug("questionGuid", que.get(i).question_guid);
        }
        this.questions.addAll(que);
    }

    /**
     * Sums weighted scores over the collected questions: each scored question is worth degree + 1
     * points. The guid, right flag and JSON answer lists grow in step, one entry per scored
     * question.
     */
    private void submitPeriod(BaseActivity activity)
    {
        Logger.debug("submitPeriodResult", "submitPeriodResult");
        questionCount = 0;
        rightCount = 0;
        List<String> question_guids = new ArrayList<String>();
        List<Integer> if_rights = new ArrayList<Integer>();
        List<String> remarks = new ArrayList<String>();

        int allScore = 0; // 总分
        int userScore = 0;// 用户得分
        for (QInfoEntity info : questions)
        {
            // 允许输入了答案的所有题目提交
            info.getUserAnswer().can_submit = true;
            // A classify 2 question is not scored itself; only its sub questions are. It adds
            // nothing when subQuestionList is null.
            if (info.classify != 2)
            {
                allScore += info.getUserAnswer().degree + 1;
                questionCount++;
                if (info.getUserAnswer().if_right == 1)
                {
                    userScore += info.getUserAnswer().degree + 1;
                    rightCount++;
                }
                question_guids.add(info.getUserAnswer().question_guid);
                if_rights.add(info.getUserAnswer().if_right);
                try
                {
                    // If JSON conversion fails, the remark is skipped, so remarks can end up
                    // shorter than question_guids.
                    remarks.add(JsonHp.toJson2(info.getUserAnswer()));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                if (info.subQuestionList != null)
                {
                    for (QInfoEntity temp : info.subQuestionList)
                    {
                        allScore += temp.getUserAnswer().degree + 1;
                        questionCount++;
                        if (temp.getUserAnswer().if_right == 1)
                        {
                            userScore += temp.getUserAnswer().degree + 1;
                            rightCount++;
                        }
                        question_guids.add(temp.getUserAnswer().question_guid);
                        if_rights.add(temp.getUserAnswer().if_right);
                        try
                        {
                            remarks.add(JsonHp.toJson2(temp.getUserAnswer()));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Score ratio is in hundredths of a percent. Example: 7 of 8 points gives 8750.
        int score_ratio;
        if (allScore != 0)
        {
            score_ratio = (int) ((10000f * userScore) / allScore);
        }
        else
        {
            // With no scored questions the ratio is full, 10000.
            score_ratio = 10000;
        }
        submitEntity = new OutwardQSubmitEntity();
        submitEntity.if_right = if_rights;
        submitEntity.lesson_id = this.period.lesson_id;
        submitEntity.period_id = this.period.period_id;
        submitEntity.question_guids = question_guids;
        submitEntity.remark = remarks;
        // Stars: below 8000 gives 0, 8000 to 8999 gives 1, 9000 to 9999 gives 2, and exactly 10000
        // gives 3. The 8750 of the example above gives 1.
        Logger.debug("Score", "Score" + score_ratio);
        // 计算提交的星数
        submitEntity.star = score_ratio < 8000 ? 0 : score_ratio < 9000 ? 1 : score_ratio == 10000 ? 3 : 2;
        this.activity = activity;
        // Shows the loading dialog before the request; every reply path below hides it.
        this.activity.showLoadingDialog();
        this.activity.execute(RequestFactory.create(ApiRegistry.SUBMIT_PERIOD_RESULT, submitEntity), this);
    }

    /**
     * Handles only the SUBMIT_PERIOD_RESULT type; a successful reply of any other type leaves the
     * loading dialog up.
     */
    @Override
    public void onSuccess(Request request, Response response)
    {
        if (response.isSuccess())
        {
            switch (request.getType())
            {
                case ApiRegistry.SUBMIT_PERIOD_RESULT:
                    // The server reply data is read as an Integer and passed as the last argument
                    // to the score screen.
                    int star = (Integer) response.getData();
                    activity.hideLoadingDialog();
                    // A star event is posted only when this run beats the stars already stored on
                    // the period.
                    if (period.star < submitEntity.star)
                    {
                        EventBus.getDefault().post(new PeriodStarEvent(period.period_id, submitEntity.star, sourceType));
                    }
                    if (questionCount != 0)
                    {
                        OutwardScoreActivity.start(activity, submitEntity.star, rightCount, questionCount, star);
                    }
                    else
                    {
                        // A period with no scored questions is reported as 3 stars and passed with
                        // a toast, instead of opening the score screen.
                        EventBus.getDefault().post(new PeriodStarEvent(period.period_id, 3, sourceType));
                        activity.toast("恭喜您,本关已通过！");
                    }
                    if (!(activity instanceof OutwardLessonActivity) && !(activity instanceof FrameActivity))
                    {
                        activity.finish();
                    }
                    // Releases the screen once the submission is handled; a later reply would need
                    // submitPeriod to set it again.
                    activity = null;
                    break;
            }
        }
        else
        {
            activity.hideLoadingDialog();
            activity.toast(response.getMessage());
        }
    }

    /**
     * Uses the screen stored by submitPeriod, so it relies on a submission being in flight.
     */
    @Override
    public void onFailure(Request request, String message)
    {
        activity.hideLoadingDialog();
        activity.toast(message);
    }

    /**
     * Keeps the same period and groups but wipes answers and progress, then replays from the first
     * group.
     */
    public void restart(BaseActivity activity)
    {
        groupIndex = 0;
        stage = PeriodStage.PEROFRE;
        questions.clear();
        submitEntity = null;
        startGroup(activity, groupIndex);
    }

    /**
     * Returns 0 when init has not set a group list.
     */
    public int getGroupId()
    {
        return groupList != null ? groupList.get(groupIndex).group_id : 0;
    }

    /**
     * The declaration order matters, because startNext compares ordinals: PEROFRE 0, WORD 1, TIP
     * 2, QUESTION 3.
     */
    enum PeriodStage
    {
        PEROFRE, WORD, TIP, QUESTION
    }
}
