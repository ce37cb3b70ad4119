/*
 * Shows a listening question: one trunk audio clip with a play button, seek bar, time label and
 * spinning disc image, plus a pager holding one child QuestionView per sub-question. bindQuestion
 * stores the question and its state, then loadData builds the child views, hooks the shared
 * MediaPlayerController singleton, sets up the pager and decides whether swiping is allowed, and
 * init wires the click and seek listeners. Answer queries go to the child at currentIndex, while
 * getUserAnswerString copies every child's result into its sub-question's answer entity. EventBus
 * events from the children, matched by parentId, move to the next sub-question or pass
 * QUESTION_NEXT up with this view's state.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.course.LisTranslateActivity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent.QuestionActionType;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlayCompleteListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackState;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;
import zhl.common.utils.DisplayUtils;

/**
 * 听力题
 *
 * @ClassName: ListenQuestionView
 */
public class ListenQuestionView extends QuestionView implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Filled by ViewUtils.inject in initView after the layout is inflated, so the injected views
     * can be used only once a constructor has run.
     */
    @ViewInject(R.id.vp_questions)
    private QViewPager questionPager;

    @ViewInject(R.id.qbv_bottom)
    private QBottomView bottomView;

    @ViewInject(R.id.bt_play)
    private ImageView playButton;

    @ViewInject(R.id.tv_question_count)
    private TextView questionCountView;

    @ViewInject(R.id.sb_progress)
    private SeekBar progressBar;

    @ViewInject(R.id.tv_audio_time)
    TextView audioTimeView;

    @ViewInject(R.id.iv_listen_cd)
    private ImageView cdImage;

    private QuestionPagerAdapter pagerAdapter;

    private QStateEntity questionState;

    private String questionGuid;

    private List<QInfoEntity> subQuestions = new ArrayList<QInfoEntity>();

    /**
     * One child view per sub-question, at the same index as subQuestions; setupSubViews fills
     * every slot and createPage creates any slot that is still null.
     */
    private QuestionView subViews[] = null;

    /**
     * Index of the shown sub-question, read by getDegree, isCorrect, getUserAnswerView and
     * playAudio; it starts at 0 and is changed only in showSubQuestion.
     */
    private int currentIndex;

    private int playingIndex = -1;

    private boolean autoPlay = false;

    private PlaybackListener audioPlayListener;

    private PlayCompleteListener audioCallback;

    private Timer progressTimer;

    private TimerTask progressTimerTask;
    /**
     * Set by pauseAudio; while it is true, each showUserAnswer call stops the trunk audio again.
     */
    private boolean pendingAudioStop = false;

    private Context context;

    private QInfoEntity questionInfo;

    private QDetailEntity questionDetail;

    private MediaPlayerController audioPlayer;

    private QUserAnswerEntity userAnswer;

    private boolean hasAnswered;

    /**
     * Wall-clock start of the running disc animation; 0 means nothing is left for saveCdRotation
     * to add.
     */
    private long cdStartTime = 0;

    /**
     * Accumulated disc angle in degrees; it keeps growing and is not wrapped to 0..360.
     */
    private float cdRotationDegrees;

    private Animation cdAnimation;
    /**
     * Milliseconds for one full turn of the disc.
     */
    private int cdRotationDuration = 5000;

    /**
     * True while the user drags the seek bar, so the progress timer leaves the thumb alone.
     */
    private boolean seeking = false;

    public static ListenQuestionView newInstance(Context context)
    {
        return new ListenQuestionView(context);
    }

    /**
     * Every constructor inflates and injects through initView; bindQuestion must still be called
     * before the view holds any question.
     */
    public ListenQuestionView(Context context) {
        super(context);
        initView(context);
    }

    public ListenQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ListenQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * questionState and questionInfo must be set first, because setupSubViews and updateScrollMode
     * both read them inside loadData.
     */
    @Override
    public void bindQuestion(QInfoEntity questionInfo, QStateEntity questionState)
    {
        this.questionState = questionState;
        this.questionInfo = questionInfo;
        loadData();
        init();
    }

    /**
     * The layout is attached to this view, so inject can find the ids here; context is stored
     * before adjustBottomHeight reads it.
     */
    private void initView(Context context)
    {
        LayoutInflater.from(context).inflate(
                R.layout.view_listenques, this, true);
        ViewUtils.inject(this);
        this.context = context;
        adjustBottomHeight();
    }

    /**
     * Bottom panel height is the screen height minus 240 dp, and minus the navigation bar height
     * too when a bar exists and is not hidden. If 240 dp converts to 720 px on a 1920 px screen,
     * the height is 1200; with a visible 144 px bar it is 1056.
     */
    private void adjustBottomHeight() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();// 获取屏幕分辩率
        bottomView.setMaxHeightDp(dm.heightPixels);

        ViewGroup.LayoutParams layoutParams = bottomView.getLayoutParams();
        if (DisplayUtils.hasNavigationBar(context))
        {
            int navBarHeight = DisplayUtils.getNavigationBarHeight(context);
            if (DisplayUtils.isNavigationBarHidden(context))
            {
                layoutParams.height = dm.heightPixels - DisplayUtils.dip2px(context, 240);
            }
            else
            {
                layoutParams.height = dm.heightPixels - DisplayUtils.dip2px(context, 240) - navBarHeight;
            }
        }
        else
        {
            layoutParams.height = dm.heightPixels - DisplayUtils.dip2px(context, 240);
        }
        bottomView.setLayoutParams(layoutParams);
    }

    @Override
    public void init()
    {
        // This view is its own listener for the seek bar and both click targets; onClick tells
        // them apart by id.
        progressBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(this);
        cdImage.setOnClickListener(this);
    }

    @Override
    public void loadData()
    {
        // Child views come first because the pager and its count label read subQuestions; the
        // player must exist before updateScrollMode, whose result-view branch calls pauseAudio.
        setupSubViews();
        setupAudioPlayer();
        setupPager();
        updateScrollMode();
    }

    /**
     * Result view stops audio and allows swiping, exam view allows swiping, and any other schema
     * locks the pager so pages change only through showSubQuestion.
     */
    private void updateScrollMode()
    {
        if (questionState.questionSchema == QSchema.Schema_Show_Result)
        {
            pauseAudio();
            questionPager.setCanScroll(true);
        }
        else if (questionState.questionSchema == QSchema.Schema_Exam)
        {
            questionPager.setCanScroll(true);
        }
        else
            questionPager.setCanScroll(false);
    }

    /**
     * Stops the player only if it is playing, but marks pendingAudioStop either way.
     */
    private void pauseAudio()
    {
        autoPlay = false;
        if (audioPlayer.isActive())
            audioPlayer.stop();
        pendingAudioStop = true;
    }

    private void setupPager()
    {
        pagerAdapter = new QuestionPagerAdapter();
        questionPager.setAdapter(pagerAdapter);
        // Pages more than 10 positions from the current one are destroyed and rebuilt by the
        // adapter.
        questionPager.setOffscreenPageLimit(10);
        // Counter shows the current number in orange over the total, starting at 1 for the first
        // page.
        questionCountView.setText(Html
                .fromHtml("<font color='#FF6C00'><big>1</big></font>/" + subQuestions.size()));
        questionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index)
            {
                questionCountView.setText(Html.fromHtml("<font color='#FF6C00'><big>" + (index + 1)
                        + "</big></font>/" + subQuestions.size()));
                if (playingIndex != -1)
                    MediaPlayerController.getInstance().stop();

                showSubQuestion(index, true, false);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageScrollStateChanged(int index)
            {

            }

        });
    }

    /**
     * The player is a shared singleton; this listener drives the disc, the button icon and the
     * progress timer, and the completion callback resets the display.
     */
    private void setupAudioPlayer()
    {
        audioPlayer = MediaPlayerController.getInstance();
        audioPlayListener = new PlaybackListener() {

            @Override
            public void onPause() {
                stopCdRotation();
                playButton.setImageResource(R.drawable.play);
            }

            @Override
            public void onStart() {
                startCdRotation();
                // The seek bar's maximum is the clip duration, so its progress is a position in
                // the same units that seekTo takes later.
                progressBar.setMax(audioPlayer.getDuration());
                startProgressTimer();
                playButton.setImageResource(R.drawable.pause);

            }

            @Override
            public void onStop() {
                stopCdRotation();
                playButton.setImageResource(R.drawable.play);
            }

            @Override
            public void onComplete() {
                playButton.setImageResource(R.drawable.play);
                audioTimeView.setText("0:00/0:00");
                progressBar.setProgress(0);
                stopCdRotation();
                // Resetting after completion lets the next play press stream the clip again from
                // the start.
                audioPlayer.reset();
            }
        };
        audioCallback = new PlayCompleteListener() {

            @Override
            public void onComplete() {
                audioTimeView.setText("0:00/0:00");
                progressBar.setProgress(0);
                stopCdRotation();
                audioPlayer.reset();

            }
        };
        audioPlayer.setListener(audioPlayListener);
    }

    /**
     * Each child gets its own state copying the schema, with isLast true only for the final child
     * of a question that is itself last, and parentId set to this question's guid so its events
     * can be matched in onEventMainThread.
     */
    private void setupSubViews() {
        questionDetail = questionInfo.getQuestionDetail();
        questionGuid = questionInfo.question_guid;
        subQuestions = questionInfo.subQuestionList;
        subViews = new QuestionView[subQuestions.size()];
        for (int index = 0; index < subQuestions.size(); index++) {
            QStateEntity subQuestionState = new QStateEntity();
            subQuestionState.questionSchema = questionState.questionSchema;
            if (questionState.isLast
                    && index == subQuestions.size() - 1)
                subQuestionState.isLast = true;
            else
                subQuestionState.isLast = false;
            subQuestionState.parentId = questionGuid;
            QuestionView questionView = QuestionPaperHelper
                    .createQuestionView(context, subQuestions.get(index), subQuestionState);
            subViews[index] = questionView;
        }
    }

    /**
     * Turns the disc from 0 to 359 degrees about its center, one turn per cdRotationDuration,
     * repeating at constant speed; the start time is kept so the angle can be saved on stop.
     */
    public void startCdRotation() {
        cdAnimation = new RotateAnimation(0, 359,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        cdAnimation.setDuration(cdRotationDuration);
        cdAnimation.setRepeatCount(Animation.INFINITE);
        cdAnimation.setInterpolator(new LinearInterpolator());
        cdImage.startAnimation(cdAnimation);
        cdStartTime = System.currentTimeMillis();
    }

    /**
     * The angle is saved before the animation is cleared, so the disc stays where it stopped
     * instead of snapping back.
     */
    public void stopCdRotation() {
        saveCdRotation();
        cdImage.clearAnimation();
    }

    // Keeps the disc at the angle it reached when the animation is cleared
    private void saveCdRotation() {
        // A second stop without a new start, such as onPause followed by onStop, adds no extra
        // angle.
        if (cdStartTime == 0)
            return;
        long duration = System.currentTimeMillis() - cdStartTime;
        // For example, 2500 ms of playback with a 5000 ms turn adds 180 degrees.
        cdRotationDegrees += (float) duration / cdRotationDuration * 360;
        // Pivot at the center, matching the 0.5 relative pivot of the RotateAnimation.
        cdImage.setPivotX(cdImage.getWidth() / 2);
        cdImage.setPivotY(cdImage.getHeight() / 2);
        cdImage.setRotation(cdRotationDegrees);
        cdStartTime = 0;
    }

    @Override
    public QInfoEntity getQuestionInfo()
    {
        return questionInfo;
    }

    @Override
    public void showUserAnswer(QUserAnswerEntity userAnswer)
    {
        // hasAnswered makes pages created later in createPage show their answers as well; each
        // existing child gets its own sub-question's answer, not the one passed in.
        this.userAnswer = userAnswer;
        hasAnswered = true;
        for (int i = 0; i < subViews.length; i++) {
            if (subViews[i] != null) {
                subViews[i].showUserAnswer(subQuestions.get(i).getUserAnswer());
            }
        }
        if (pendingAudioStop)
            pauseAudio();
    }

    @Override
    public void clearState()
    {

    }

    @Override
    public int getDegree()
    {
        // Degree, correctness, answer view and playAudio all refer only to the sub-question now
        // shown.
        return subViews[currentIndex].getDegree();
    }

    @Override
    public boolean canSubmit()
    {
        // Every child must exist and be able to submit; with no sub-questions the loop is skipped
        // and the result is true.
        for (QuestionView subView: subViews) {
            if (subView == null || !subView.canSubmit())
                return false;
        }
        return true;
    }

    @Override
    public boolean isCorrect()
    {
        return subViews[currentIndex].isCorrect();
    }

    @Override
    public String getUserAnswerString()
    {
        // Copies each child's answer string, submit flag, degree and if_right (1 or 0) into its
        // sub-question's answer entity, then returns only the current child's string.
        for (int i = 0; i < subViews.length; i++) {
            QUserAnswerEntity userAnswer = subQuestions.get(i).getUserAnswer();
            userAnswer.answer = subViews[i].getUserAnswerString();
            userAnswer.can_submit = subViews[i].canSubmit();
            userAnswer.degree = subViews[i].getDegree();
            userAnswer.if_right = subViews[i].isCorrect() ? 1 : 0;
            subQuestions.get(i).setUserAnswer(userAnswer);
        }

        return subViews[currentIndex].getUserAnswerString();
    }

    @Override
    public View getUserAnswerView()
    {
        return subViews[currentIndex].getUserAnswerView();
    }

    @Override
    public void setState(QStateEntity questionState)
    {
        // Rebuilds each existing child's state with the same rules as setupSubViews, then
        // reapplies the scroll mode, which pauses audio in result view.
        this.questionState = questionState;
        for (int index = 0; index < subViews.length; index++) {
            if (subViews[index] != null) {
                QStateEntity subQuestionState = new QStateEntity();
                subQuestionState.questionSchema = this.questionState.questionSchema;
                if (this.questionState.isLast
                        && index == subViews.length - 1)
                    subQuestionState.isLast = true;
                else
                    subQuestionState.isLast = false;
                subQuestionState.parentId = questionGuid;
                subViews[index].setState(subQuestionState);
            }
        }
        updateScrollMode();
    }

    @Override
    public void playAudio()
    {
        // Plays the current child's own audio; the trunk clip starts only from the play button.
        subViews[currentIndex].playAudio();
    }

    /**
     * Any earlier timer is cancelled so only one polls the player. Every 100 ms, starting at once,
     * the task posts the label and bar update to the UI thread, and it cancels its own timer once
     * the player is no longer active.
     */
    private void startProgressTimer()
    {
        if (progressTimer != null)
        {
            progressTimer.cancel();
        }
        final Timer timer = new Timer();
        progressTimer = timer;
        progressTimerTask = new TimerTask() {
            @Override
            public void run()
            {
                if (!audioPlayer.isActive())
                {
                    timer.cancel();
                    return;
                }

                post(new Runnable() {
                    @Override
                    public void run()
                    {
                        String time = formatTime(audioPlayer.getCurrentPosition()) + "/"
                                + formatTime(audioPlayer.getDuration());
                        audioTimeView.setText(time);
                        // While dragging, only the time label updates, so the thumb stays under
                        // the user's finger.
                        if (!seeking)
                            progressBar.setProgress(audioPlayer.getCurrentPosition());

                    }
                });
            }
        };
        progressTimer.schedule(progressTimerTask, 0, 100);
    }

    /**
     * Turns milliseconds into minutes and zero-padded seconds: 65000 gives "1:05" and 600000 gives
     * "10:00"; minutes are not limited to 59.
     */
    public static String formatTime(int time)
    {
        return time / 1000 % 60 < 10 ? time / 1000 / 60 + ":0" + time / 1000 % 60 : time / 1000 / 60
                + ":" + time / 1000 % 60;
    }

    /**
     * Each page object is the child view itself, which is why isViewFromObject compares the two by
     * identity.
     */
    class QuestionPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            return createPage(container, position);
        }

        @Override
        public int getCount()
        {
            return subQuestions.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }

        /**
         * The state built here is used only when the slot is empty; a new child starts its audio
         * if it is the current page and shows its answer if answers are already displayed.
         */
        public View createPage(ViewGroup container, int page)
        {
            QStateEntity subQuestionState = new QStateEntity();
            subQuestionState.questionSchema = questionState.questionSchema;
            if (questionState.isLast && page == getCount() - 1)
                subQuestionState.isLast = true;
            else
                subQuestionState.isLast = false;
            subQuestionState.parentId = questionGuid;
            if (subViews[page] == null) {
                QuestionView questionView = QuestionPaperHelper
                        .createQuestionView(context, subQuestions.get(page), subQuestionState);
                subViews[page] = questionView;
                if (currentIndex == page) {
                    questionView.playAudio();
                }
                if (hasAnswered)
                    subViews[page].showUserAnswer(subQuestions.get(page).getUserAnswer());
            }
            container.addView(subViews[page]);
            return subViews[page];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The child stays in subViews after removal, so createPage adds the same instance back
            // later.
            subViews[position].getUserAnswerString();
            container.removeView((View) object);
        }

    }

    @Override
    public QuestionView getCurrentSubQuestionView()
    {
        return subViews[currentIndex];
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Tapping the disc pauses the player and opens LisTranslateActivity for this question.
            case R.id.iv_listen_cd:
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                LisTranslateActivity.start(getContext(), questionInfo);
                break;
            // Toggles play: an active player pauses, a paused one resumes, and a finished player
            // or any other state streams the trunk clip again.
            case R.id.bt_play:
                if (audioPlayer.isActive())
                {
                    audioPlayer.pause();
                }
                else
                {
                    if (audioPlayer.getState() == PlaybackState.MEDIA_FINISHED)
                    {
                        playTrunkAudio();
                    }
                    else if (audioPlayer.getState() == PlaybackState.MEDIA_PAUSED)
                    {
                        audioPlayer.resume();
                    }
                    else
                    {
                        playTrunkAudio();
                    }

                }

                break;
        }

    }

    /**
     * Fetches the shared player again and registers this view's listener before streaming the
     * trunk audio, and re-enables the seek bar.
     */
    private void playTrunkAudio()
    {
        audioPlayer = MediaPlayerController.getInstance();
        progressBar.setEnabled(true);
        audioPlayer.setListener(audioPlayListener);
        audioPlayer.playStream(questionDetail.trunk.audio_url, audioCallback, 0);
    }

    /**
     * Pauses the trunk audio and jumps without animation to the sub-question whose guid matches;
     * with no match only the pause happens, and an empty list or guid does nothing.
     */
    @Override
    public void onText(String questionGuid)
    {
        if (questionInfo.subQuestionList != null && questionInfo.subQuestionList.size() > 0
                && !TextUtils.isEmpty(questionGuid))
        {
            pauseAudio();
            for (int i = 0; i < questionInfo.subQuestionList.size(); i++)
            {
                if (questionInfo.subQuestionList.get(i).question_guid.equals(questionGuid))
                {
                    showSubQuestion(i, false, false);
                    break;
                }
            }
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Log.e("seek", "onStartTrackingTouch");
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Log.e("seek", "onStopTrackingTouch" + seekBar.getProgress());
        // Seeks to the bar position, which is in the player's duration units; seeking stays true
        // for 200 ms afterwards so timer ticks in that window do not move the thumb.
        audioPlayer.seekTo(seekBar.getProgress());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                seeking = false;
            }
        }, 200);
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Registers this view for EventBus events while attached and releases the shared player;
        // any exception here, such as registering twice, is ignored.
        try
        {
            EventBus.getDefault().register(this);
            audioPlayer.release();
        }
        catch (Exception e)
        {

        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        try
        {
            // Unregisters on detach; exceptions are ignored.
            EventBus.getDefault().unregister(this);
        }
        catch (Exception e)
        {
        }
        super.onDetachedFromWindow();
    }

    /**
     * Called by EventBus on the main thread. Events whose data is not a QStateEntity with this
     * question's guid as parentId are ignored. NEXT moves to the next sub-question with animation,
     * or on the last one posts QUESTION_NEXT with this view's own state upward; SUBMIT posts
     * QUESTION_NEXT upward directly.
     */
    public void onEventMainThread(QuestionActionEvent event)
    {
        zhl.common.utils.Logger.log("onEventMainThread", "onEventMainThread");
        if (!(event.data instanceof QStateEntity) || !((QStateEntity) event.data).parentId.equals(questionGuid)) {
            return;
        }
        switch (event.type) {
            case QUESTION_NEXT:
                if (currentIndex < pagerAdapter.getCount() - 1) {
                    showSubQuestion(currentIndex + 1, false, true);
                } else {
                    EventBus.getDefault()
                            .post(new QuestionActionEvent(QuestionActionType.QUESTION_NEXT,
                                    questionState));
                }
                break;
            case QUESTION_SUBMIT:
                EventBus.getDefault()
                        .post(new QuestionActionEvent(QuestionActionType.QUESTION_NEXT,
                                questionState));
                break;
            default:
                break;
        }

    }

    /**
     * changed is worked out before the index is clamped, and an index past the end is lowered to
     * the last sub-question. For example, moving from 0 to 1 sets changed, scrolls the pager
     * unless directSwitch is true, and plays child 1's audio. QUESTION_SUB_NEXT_DONE is posted on
     * every call, even when the index does not change.
     */
    private void showSubQuestion(int index, boolean directSwitch,
                                 boolean anim) {
        boolean changed = false;
        if (index != currentIndex) {
            changed = true;
        }

        if (index >= subQuestions.size())
            index = subQuestions.size() - 1;

        currentIndex = index;

        if (!directSwitch) {
            if (anim)
                questionPager.setCurrentItem(index, true);
            else
                questionPager.setCurrentItem(index, false);
        }

        if (changed && subViews != null && subViews[currentIndex] != null) {
            subViews[currentIndex].playAudio();
        }

        EventBus.getDefault().post(
                new QuestionActionEvent(
                        QuestionActionType.QUESTION_SUB_NEXT_DONE));

    }

}
