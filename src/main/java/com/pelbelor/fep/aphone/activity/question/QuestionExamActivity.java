/*
 * Runs a timed exam over a list of questions passed in through an Intent, with one QuestionView
 * per ViewPager page and a countdown from the paper's allowed time, then submits a weighted score.
 * The pager adapter builds the question views lazily and caches them in an array indexed like the
 * question list. collectAnswers copies each built view's state into its question entity, and the
 * review, submit and save paths all read those entities. A Handler drives the countdown: message 0
 * ticks and message 1 stops the ticking. EventBus events move between pages and trigger
 * submission, and onSuccess may chain a reward request before it opens the score screen and
 * finishes.
 */
package com.pelbelor.fep.aphone.activity.question;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.pelbelor.fep.aphone.dao.PaperDao;
import com.pelbelor.fep.aphone.dao.QUserAnswerDao;
import com.pelbelor.fep.aphone.entity.AwardResultEntity;
import com.pelbelor.fep.aphone.entity.HomeworkItemCommonEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.PaperEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.question.QSubmitView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.request.RequestFactory;

/**
 * Acts as the RequestCallback for its own submit and reward requests, so every server reply comes
 * back through onSuccess or onFailure.
 */
public class QuestionExamActivity extends ForegroundStatActivity implements RequestCallback
{
    /**
     * The annotated view fields stay null until ViewUtils.inject runs in onCreate.
     */
    @ViewInject(R.id.tv_back)
    private View               backButton;

    @ViewInject(R.id.tv_time)
    private TextView           timeView;

    @ViewInject(R.id.ll_lookup)
    private View               lookupButton;

    @ViewInject(R.id.tv_current_page)
    private TextView           currentPageView;

    @ViewInject(R.id.tv_total_page)
    private TextView           totalPageView;

    /**
     * The pager's page count equals the length of questionViews, one page per top-level question.
     */
    @ViewInject(R.id.vp_pager)
    private QViewPager         pager;

    /**
     * Holds the overview of all questions, shown and hidden by the lookup button and refreshed
     * with freshly collected answers each time it opens.
     */
    @ViewInject(R.id.question_submit_view)
    private QSubmitView        submitView;

    /** 作业总的时间 */
    private int                expireSeconds          = 3600;

    /** 答案结果 */
    private QuestionView[]     questionViews          = null;

    /** 题目信息 */
    private List<QInfoEntity>  questionInfos          = new ArrayList<QInfoEntity>();

    /** 题目方案 */
    private QSchema            schema                 = QSchema.Schema_Exam;

    /** 当前展示于做题区的索引 */
    private int                currentIndex;

    /**
     * Set by the first back press and cleared two seconds later, so only a second press inside
     * that window leaves the exam.
     */
    private boolean            backPressedOnce;

    /** 是否提交了作业,如果提交了各种退出不记录做题状态 */
    private boolean            submitted              = false;

    /**
     * Created in startCountdown. What 0 ticks the timer, what 1 removes pending ticks, and it also
     * carries the delayed back-press reset.
     */
    private Handler            handler;

    /**
     * Created in initComponentValue and released in onDestroy; it only plays the completion sound.
     */
    private SoundPool          soundPool;
    /**
     * The id returned by SoundPool.load, played once when a result is finished.
     */
    private int                completeSoundId;

    /**
     * Keeps the dialog that is currently shown so its own button listeners can dismiss it.
     */
    private ConfirmDialog      dialog;

    /**
     * Refuses to launch on a null or empty list and shows a toast instead. The Serializable cast
     * throws ClassCastException if the list implementation is not serializable.
     */
    public static void start(Context context, List<QInfoEntity> qInfoEntities, PaperEntity paperEntity)
    {
        Intent intent = new Intent(context, QuestionExamActivity.class);
        if(qInfoEntities == null || qInfoEntities.size() == 0)
        {
            CommonUtils.showToastMessage(context, "没有找到题目，请重试");
        }
        else
        {
            intent.putExtra("qInfoEntities", (Serializable)qInfoEntities);
            intent.putExtra("paperEntity", paperEntity);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_exam_activity);
        // Registering with EventBus lets onEventMainThread receive question actions from the
        // pages.
        EventBus.getDefault().register(this);
        // Injection must run before the next two calls, because both touch the injected views.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent()
    {
        // Both clicks go to onClick, which dispatches by view id.
        backButton.setOnClickListener(this);
        lookupButton.setOnClickListener(this);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i2)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
                // Stops the previous page's audio before goToPage may start audio for the new
                // page.
                MediaPlayerController.getInstance().stop();
                // Passing true tells goToPage the pager already shows this page, so it does not
                // call setCurrentItem back on the pager.
                goToPage(i, true, false);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });
    }

    @Override
    public void initComponentValue()
    {
        // Unchecked cast of the list that start put into the Intent.
        questionInfos.addAll((List<QInfoEntity>)getIntent().getSerializableExtra("qInfoEntities"));
        // The paper carries the elapsed time, the last page and the last sub-question positions,
        // and is changed throughout and saved.
        paper = (PaperEntity)getIntent().getSerializableExtra("paperEntity");
        // A zero expire_time falls back to one hour. For example, expire_time 1800 gives a 30:00
        // countdown.
        if(paper.expire_time == 0)
        {
            expireSeconds = 3600;
        }
        else
        {
            expireSeconds = paper.expire_time;
        }
        // Every slot stays null until the adapter builds that page.
        questionViews = new QuestionView[questionInfos.size()];
        submitView.setVisibility(View.GONE);
        pager.setAdapter(new PageAdapter());
        // The tick counts up from paper.take_time, so a paper that carries a saved take_time
        // continues its countdown instead of restarting it.
        startCountdown();
        // Reopens on the saved page. goToPage clamps an index past the end to the last question.
        goToPage(paper.last_question_index, false, false);
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        // SoundPool.load works asynchronously; the id is returned at once, but playing it before
        // loading completes produces no sound.
        completeSoundId = soundPool.load(this, R.raw.lesson_complete, 1);

        showTipsGuide();
    }

    private void showTipsGuide()
    {
        {
            RelativeLayout.LayoutParams tipsParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // -1 is the value of RelativeLayout.TRUE, so the tips are centred.
            tipsParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            // Attaches the tips to the window's decor view so they overlay the whole screen.
            GuideHelper.showImageTipsGuide(this, (ViewGroup)QuestionExamActivity.this.getWindow().getDecorView(),
                    tipsParams);
        }
    }

    /**
     * itemFistClick means the pager is already on the page, and move chooses a smooth scroll. The
     * chosen index is written to paper.last_question_index so saveProgress keeps it.
     */
    private void goToPage(final int index, boolean itemFistClick, boolean move)
    {
        // changed is computed from the raw index before clamping.
        boolean changed = (index != currentIndex);

        // Only the upper bound is clamped. For example, index 7 with 5 questions becomes 4.
        currentIndex = (index >= questionInfos.size() ? questionInfos.size() - 1 : index);
        paper.last_question_index = currentIndex;
        // The display is one-based: index 0 shows "1" next to "/N".
        currentPageView.setText(currentIndex + 1 + "");
        totalPageView.setText("/" + questionInfos.size());
        if(!itemFistClick)
        {
            if(move)
            {
                pager.setCurrentItem(currentIndex, true);
            }
            else
            {
                pager.setCurrentItem(currentIndex, false);
            }
        }
        // A page the adapter has not built yet is skipped here; instantiateItem plays its audio
        // when it creates the current page.
        if(changed && questionViews != null && questionViews[currentIndex] != null)
        {
            // 更换题目，设置特殊的处理
            questionViews[currentIndex].playAudio();
        }
    }

    /**
     * Each message 0 adds one second to paper.take_time, shows the remaining time and reschedules
     * itself after 1000 ms until the limit is reached. At the limit it shows the timeout dialog
     * and does not reschedule.
     */
    private void startCountdown()
    {

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if(msg.what == 0)
                {
                    // With expireSeconds 3600 and take_time 3599, the tick raises take_time to
                    // 3600 and shows 00:00. The following tick fails this test and opens the
                    // timeout dialog.
                    if(paper.take_time < expireSeconds)
                    {
                        paper.take_time++;
                        timeView.setText("倒计时  " + formatTime(expireSeconds - paper.take_time));
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                    else
                    {
                        timeView.setText("倒计时  00:00");
                        showTimeoutDialog();
                    }
                }
                else if(msg.what == 1)
                {
                    handler.removeMessages(0);
                }
            }

            // For example, 3725 gives hour 1, minute 125/60 = 2 and second 125%60 = 5, so
            // "01:02:05". 125 gives "02:05", because hours are dropped when zero.
            private String formatTime(int value)
            {
                int hour = value / 3600;
                int minute = (value - (hour * 3600)) / 60;
                int second = (value - (hour * 3600)) % 60;

                if(hour == 0)
                {
                    return String.format("%02d:%02d", minute, second);
                }
                else
                {
                    return String.format("%02d:%02d:%02d", hour, minute, second);
                }
            }
        };

        // The first tick runs at once, so the timer text appears without a one-second gap.
        handler.sendEmptyMessage(0);
    }

    /**
     * Only pages that were built are read. Questions never shown keep whatever user answer their
     * entity already held.
     */
    private void collectAnswers()
    {
        for(int i = 0; i < questionInfos.size(); i++)
        {
            if(questionViews[i] != null)
            {
                // The answer entity is read, filled and set back, so the question's own setter
                // decides how it is stored.
                QUserAnswerEntity answerEntity = questionInfos.get(i).getUserAnswer();
                answerEntity.answer = questionViews[i].getUserAnswerString();
                answerEntity.can_submit = questionViews[i].canSubmit();
                answerEntity.degree = questionViews[i].getDegree();
                // The boolean result is stored as 1 for right and 0 for wrong, which the scoring
                // loops compare against.
                answerEntity.if_right = questionViews[i].isCorrect() ? 1 : 0;
                questionInfos.get(i).setUserAnswer(answerEntity);
            }
        }
    }

    private void playSound(int soundID)
    {
        float streamVolumeCurrent = 1;
        float streamVolumeMax = 1;
        // Both values are fixed at 1, so the volume is always full on both channels. Play uses
        // priority 0, no loop and normal rate.
        float volume = streamVolumeCurrent / streamVolumeMax;
        soundPool.play(soundID, volume, volume, 0, 0, 1);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.tv_back:
                // Leaving this way still saves progress, because finish leads to onPause, which
                // calls saveProgress.
                finish();
                handler.sendEmptyMessage(1);
                break;
            case R.id.ll_lookup:
                // The button's selected state mirrors whether the summary is visible, so each tap
                // toggles both.
                if(lookupButton.isSelected())
                {
                    lookupButton.setSelected(false);
                    submitView.setVisibility(View.GONE);
                }
                else
                {
                    // Answers are collected first so the summary reflects what is on the pages
                    // right now.
                    collectAnswers();
                    lookupButton.setSelected(true);
                    submitView.setVisibility(View.VISIBLE);
                    submitView.setData(questionInfos, schema);
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        if(!backPressedOnce)
        {
            backPressedOnce = true;
            Toast.makeText(this, "再按一次退出做题", Toast.LENGTH_SHORT).show();
            // Clears the flag two seconds after the first press.
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    backPressedOnce = false;
                }
            }, 2000);
        }
        else
        {
            super.onBackPressed();
            // Stops the countdown once the activity is leaving.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * EventBus delivers this on the main thread. Each case below checks its own data type.
     */
    public void onEventMainThread(QuestionActionEvent event)
    {
        switch(event.type)
        {
            // 继续：如果不是最后一页，就跳到下一页，如果是最后一页，就提交。
            case QUESTION_NEXT:
                // Only events from a top-level question, whose parentId is "-1", move pages;
                // sub-question events are ignored here.
                if(((QStateEntity)event.data).parentId.equals("-1"))
                {
                    if(currentIndex < (pager.getAdapter().getCount() - 1))
                    {
                        goToPage(currentIndex + 1, false, true);
                    }
                    else
                    {
                        // 提交
                        event.type = QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT;
                        onEventMainThread(event);
                    }
                }
                break;
            case QUESTION_GO_PAGE:// 目录点击
                // The data is a zero-based page index from the summary. An index beyond the last
                // page is ignored, but the summary still closes.
                int itemClickage = (Integer)event.data;
                if(itemClickage <= pager.getAdapter().getCount() - 1)
                {
                    goToPage(itemClickage, false, false);
                }
                submitView.setVisibility(View.GONE);
                lookupButton.setSelected(false);

                break;
            case QUESTION_SUBMIT:
                if(((QStateEntity)event.data).parentId.equals("-1"))
                {
                    submitExam();
                }
                break;
            case QUESTION_SUB_NEXT_DONE:
                // 记录大题，小题下标
                String guide = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo().question_guid;
                paper.sub_question_last_index.put(currentIndex, guide);
                break;
        }
    }

    /**
     * Builds each page once and caches it in questionViews. destroyItem only detaches the view, so
     * revisiting a page reattaches the same view with its answers. Because the count comes from
     * the array, replacing the array needs a new adapter.
     */
    private class PageAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return questionViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            QStateEntity stateEntity = new QStateEntity();
            stateEntity.questionSchema = schema;
            // Marks the final question so its view knows it is the last one.
            stateEntity.isLast = (position == (questionInfos.size() - 1));
            if(questionViews[position] == null)
            {
                QuestionView questionView = QuestionPaperHelper.createQuestionView(context, questionInfos.get(position),
                        stateEntity);

                // Restores the answer stored on the entity, for example from saved progress, into
                // the newly built view.
                questionView.showUserAnswer(questionInfos.get(position).getUserAnswer());
                questionViews[position] = questionView;
                // Covers the case goToPage skips: the current page's audio starts when its view is
                // first created.
                if(currentIndex == position)
                {
                    questionView.playAudio();
                }
                // Only a non-empty saved guid is restored.
                if(paper.sub_question_last_index != null
                        && !TextUtils.isEmpty(paper.sub_question_last_index.get(position)))
                {
                    questionView.onText(paper.sub_question_last_index.get(position));
                }
            }

            container.addView(questionViews[position]);
            return questionViews[position];
        }
    }

    /**
     * The first unfinished answer aborts the whole submit and shows a dialog. Each answer
     * otherwise weighs degree + 1. For example, degrees 0 and 2 with only the second right give
     * total 4, got 3 and score 7500.
     */
    private void submitExam()
    {
        collectAnswers();

        int total = 0;
        int got = 0;
        for(int i = 0; i < questionInfos.size(); i++)
        {
            QInfoEntity questionInfo = questionInfos.get(i);
            // A classify 2 question that has sub-questions is scored by its sub-questions only;
            // its own answer is not counted.
            if(questionInfo.classify == 2 && questionInfo.subQuestionList.size() > 0)
            {
                for(int j = 0; j < questionInfo.subQuestionList.size(); j++)
                {
                    if(questionInfo.subQuestionList.get(j).getUserAnswer().can_submit == false)
                    {
                        showUnfinishedDialog();
                        return;
                    }
                    total = total + questionInfo.subQuestionList.get(j).getUserAnswer().degree + 1;
                    if(questionInfo.subQuestionList.get(j).getUserAnswer().if_right == 1)
                    {
                        got = got + questionInfo.subQuestionList.get(j).getUserAnswer().degree + 1;
                    }
                }
            }
            else
            {
                if(questionInfo.getUserAnswer().can_submit == false)
                {
                    showUnfinishedDialog();
                    return;
                }
                total = total + questionInfo.getUserAnswer().degree + 1;
                if(questionInfo.getUserAnswer().if_right == 1)
                {
                    got = got + questionInfo.getUserAnswer().degree + 1;
                }
            }
        }



        // Float arithmetic is truncated to int on a 0–10000 scale. For example, got 1 of total 3
        // gives 3333.
        paper.score = (int)(10000.0F * got / total);
        requestSubmit();
    }

    /**
     * Scores exactly like submitExam but skips the completion check: every answer is marked
     * can_submit, so unfinished answers are sent too.
     */
    private void submitAfterTimeout()
    {
        collectAnswers();

        int total = 0;
        int got = 0;
        for(int i = 0; i < questionInfos.size(); i++)
        {
            QInfoEntity questionInfo = questionInfos.get(i);
            if(questionInfo.classify == 2 && questionInfo.subQuestionList.size() > 0)
            {
                for(int j = 0; j < questionInfo.subQuestionList.size(); j++)
                {
                    questionInfo.subQuestionList.get(j).getUserAnswer().can_submit = true;
                    total = total + questionInfo.subQuestionList.get(j).getUserAnswer().degree + 1;
                    if(questionInfo.subQuestionList.get(j).getUserAnswer().if_right == 1)
                    {
                        got = got + questionInfo.subQuestionList.get(j).getUserAnswer().degree + 1;
                    }
                }
            }
            else
            {
                questionInfo.getUserAnswer().can_submit = true;
                total = total + questionInfo.getUserAnswer().degree + 1;
                if(questionInfo.getUserAnswer().if_right == 1)
                {
                    got = got + questionInfo.getUserAnswer().degree + 1;
                }
            }
        }

        paper.score = (int)(10000.0F * got / total);
        requestSubmit();
    }

    /**
     * Picks the request by paper type. Any other type creates no request and sends nothing.
     * Replies arrive at onSuccess or onFailure through this callback.
     */
    private void requestSubmit()
    {
        Request request = null;
        switch(paper.paper_type)
        {
            case Homework_Exercise:
            case Homework_Exam:
                request = RequestFactory.create(ApiRegistry.SUBMIT_HOMEWORK_RESULT_REQUEST, questionInfos, paper);
                break;
            case Homework_Words:
                request = RequestFactory.create(ApiRegistry.SUBMIT_WORD_RESULT_REQUEST, questionInfos, paper);
                break;
            case Unit_Words:
                request = RequestFactory.create(ApiRegistry.SUBMIT_UNIT_WORD_RESULT_REQUEST, questionInfos, paper);
                break;
            case Unit_Paper:
                request = RequestFactory.create(ApiRegistry.SUBMIT_PAPER_RESULT_REQUEST, questionInfos, paper);
                break;
        }// 根据试卷类型判断子类。
        if(request != null)
        {
            executeLoadingCanStop(request, this);
        }
    }

    private void showTimeoutDialog()
    {

        // 继续提交作业,重新做一遍
        dialog = new ConfirmDialog(this);
        // The dialog cannot be cancelled, so the user has to choose between submitting and
        // starting over.
        dialog.setCancelable(false);
        dialog.setMessage("做题时间已超时规定用时，请选择“重新做一遍”或者“提交本次答案”");
        dialog.setPositiveButton("提交", new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                submitAfterTimeout();
            }
        });
        dialog.setNegativeButton("重新做一遍", new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // 重新做

                questionViews = new QuestionView[questionInfos.size()];
                // Starting over replaces the view cache, zeroes the elapsed time and restarts the
                // countdown. The previous handler has already stopped because it did not
                // reschedule at the limit.
                paper.take_time = 0;
                startCountdown();
                for(Iterator<QInfoEntity> iter = questionInfos.iterator(); iter.hasNext();)
                {
                    QInfoEntity qInfo = iter.next();
                    // Clears every stored answer so the rebuilt views start blank.
                    qInfo.setUserAnswer(null);
                }
                // A new adapter is needed because the old one would keep the discarded views and
                // read the new array's length only through this reset.
                pager.setAdapter(new PageAdapter());
                goToPage(0, false, false);
            }
        });
        dialog.show();

    }

    private void showUnfinishedDialog()
    {
        dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("还有题目未完成，不能提交结果，是否立即查看？");
        dialog.setPositiveButton("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // Tapping the lookup button programmatically runs the same toggle as a user tap.
                lookupButton.performClick();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void onPause()
    {
        // Saving before super.onPause means progress is written every time the exam leaves the
        // foreground, until a result is submitted.
        saveProgress();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Pauses audio while the activity is hidden; onResume resumes it only if it was paused.
        MediaPlayerController.getInstance().pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(MediaPlayerController.getInstance().getState() == PlaybackController.PlaybackState.MEDIA_PAUSED)
        {
            MediaPlayerController.getInstance().resume();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the countdown and releases the player and sound pool. Unregistering means no
        // further events reach this activity.
        handler.sendEmptyMessage(1);
        MediaPlayerController.getInstance().release();
        soundPool.release();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Flattens the answers the same way scoring does, using sub-question answers for classify 2
     * questions that have sub-questions and the question's own answer otherwise. It then stores
     * them with the paper, which also holds the elapsed time and page positions.
     */
    private void saveProgress()
    {
        if(!submitted)
        {
            collectAnswers();
            List<QUserAnswerEntity> answers = new ArrayList<QUserAnswerEntity>();
            for(QInfoEntity entity : questionInfos)
            {
                if(entity.classify == 2 && entity.subQuestionList.size() > 0)
                {
                    for(int j = 0; j < entity.subQuestionList.size(); j++)
                    {
                        answers.add(entity.subQuestionList.get(j).getUserAnswer());
                    }
                }
                else
                {
                    answers.add(entity.getUserAnswer());
                }
            }
            QUserAnswerDao.getInstance().saveGroupAnswers(answers, paper);
            PaperDao.getInstance().savePaper(paper);
        }
    }

    /**
     * Set in initComponentValue from the Intent; every other method reads and mutates it.
     */
    public PaperEntity paper;

    private void finishWithResult()
    {
        playSound(completeSoundId);
        // Set before the delayed finish, so the onPause that finish causes skips saveProgress
        // instead of re-saving deleted progress.
        submitted = true;
        // The local answers and paper are deleted because the result is final.
        QUserAnswerDao.getInstance().deleteByPaper(paper);
        PaperDao.getInstance().deleteByPaper(paper);
        // The two-second delay leaves time for the completion sound before the activity closes.
        timeView.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                finish();
            }
        }, 2000);
        handler.sendEmptyMessage(1);
    }

    /**
     * Homework and word submissions open the score screen directly. Unit word and paper
     * submissions first chain a reward request, whose success opens the score screen. The loading
     * dialog is hidden only on a branch that ends the flow.
     */
    @Override
    public void onSuccess(Request request, Response response)
    {
        if(response.isSuccess())
        {
            switch(request.getType())
            {
                case ApiRegistry.SUBMIT_HOMEWORK_RESULT_REQUEST:
                    hideLoadingDialog();
                    QuestionScoreActivity.start(context, paper, questionInfos);
                    HomeworkItemCommonEntity homeworkItemCommonEntity = new HomeworkItemCommonEntity();
                    homeworkItemCommonEntity.homeworkId = paper.business_id;
                    homeworkItemCommonEntity.score = paper.score;
                    // The posted entity carries the homework id and score for any subscriber.
                    EventBus.getDefault().post(homeworkItemCommonEntity);
                    finishWithResult();
                    break;
                case ApiRegistry.SUBMIT_WORD_RESULT_REQUEST:
                    hideLoadingDialog();
                    QuestionScoreActivity.start(context, paper, questionInfos);
                    HomeworkItemCommonEntity homeworkItemCommonEntity1 = new HomeworkItemCommonEntity();
                    homeworkItemCommonEntity1.homeworkId = paper.business_id;
                    homeworkItemCommonEntity1.score = paper.score;
                    EventBus.getDefault().post(homeworkItemCommonEntity1);
                    finishWithResult();
                    break;
                case ApiRegistry.SUBMIT_UNIT_WORD_RESULT_REQUEST:
                    // No hideLoadingDialog here; the reward branch below hides it when its reply
                    // arrives.
                    execute(RequestFactory.create(ApiRegistry.REWARD_RESULT_REQUEST,
                            AwardUtil.AwardType.UNIT_WORD_RECITE.code, paper.business_id, paper.score), this);

                    break;
                case ApiRegistry.SUBMIT_PAPER_RESULT_REQUEST:
                    AwardUtil.AwardType type = AwardUtil.AwardType.PAPER_TEST;
                    execute(RequestFactory.create(ApiRegistry.REWARD_RESULT_REQUEST, type.code, paper.business_id,
                            paper.score), this);

                    break;
                case ApiRegistry.REWARD_RESULT_REQUEST:
                    hideLoadingDialog();
                    AwardResultEntity entity = (AwardResultEntity)response.getData();
                    AwardUtil.applyAwardResult(entity);
                    // Gold is divided by 100 as an integer, so 250 shows 2.
                    if(entity.gold != 0)
                        toast("您获得了" + entity.gold / 100 + "智慧币的奖励");
                    // Stored on the paper before it is passed to the score screen and posted in
                    // PaperEvent.
                    paper.gold = entity.gold;
                    QuestionScoreActivity.start(context, paper, questionInfos);
                    EventBus.getDefault().post(new PaperEvent(paper));
                    finishWithResult();
                    break;
                default:
                    break;
            }
        }
        else
        {
            hideLoadingDialog();
            toast(response.getMessage());
            // Code 2 is treated as final: a CloseEvent is posted for homework and word
            // submissions, and the local progress is removed as after a success.
            if(response.getCode() == 2)
            {
                // 没有提交作业,给父页面发个消息结束
                if(request.getType() == ApiRegistry.SUBMIT_HOMEWORK_RESULT_REQUEST)
                {
                    EventBus.getDefault().post(new CloseEvent());
                }
                else if(request.getType() == ApiRegistry.SUBMIT_WORD_RESULT_REQUEST)
                {
                    EventBus.getDefault().post(new CloseEvent());
                }

                finishWithResult();
            }
        }
    }

    /**
     * The activity stays open and keeps its progress, so the user can submit again.
     */
    @Override
    public void onFailure(Request request, String failMessage)
    {
        hideLoadingDialog();
        toast(failMessage);
    }
}
