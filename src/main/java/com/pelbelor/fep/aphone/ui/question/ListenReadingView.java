/*
 * A listening/reading composite question made of a passage with optional trunk audio and a pager
 * of sub-question views, one per entry in the question's sub-question list. bindQuestion stores
 * the state and then runs loadData, which builds the sub-question views, fills the audio panel and
 * tappable passage text, hooks up the shared MediaPlayerController and the pager, and applies the
 * schema's swipe rule. Degree, correctness and answer-view queries go to the sub-question at
 * currentIndex, while canSubmit and getUserAnswerString walk every sub-question. Moving between
 * sub-questions, and on past this question, is driven by QuestionActionEvent messages on the
 * EventBus, which this view listens to while attached.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import de.greenrobot.event.EventBus;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.ui.sectorbutton.SectorButton;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.ClickPopupSpan;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlayCompleteListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackState;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListenReadingView extends QuestionView {
    private static final String LOG_TAG = "LisReadingQuestionView";
    @ViewInject(R.id.pb_audio_progress)
    ProgressBar progressBar;
    @ViewInject(R.id.tv_audio_name_zh)
    TextView audioNameZh;
    @ViewInject(R.id.tv_audio_time)
    TextView audioTime;
    @ViewInject(R.id.qbv_bottom)
    private QBottomView bottomView;
    @ViewInject(R.id.tv_audio_name_en)
    private TextView audioNameEn;
    @ViewInject(R.id.tv_question_count)
    private TextView questionCountView;

    @ViewInject(R.id.vp_questions)
    private QViewPager viewPager;
    @ViewInject(R.id.tv_question_content)
    private TextView questionContentView;
    @ViewInject(R.id.ll_listen_reading)
    private LinearLayout listenReadingLayout;
    @ViewInject(R.id.rl_listen_reading)
    private RelativeLayout readingRootLayout;
    @ViewInject(R.id.tv_continue)
    private Button continueButton;
    @ViewInject(R.id.iv_audio_horn_img)
    private ImageView hornImage;

    private Context context;
    private QInfoEntity questionInfo;
    private QuestionPagerAdapter pagerAdapter;
    private List<QInfoEntity> subQuestions = new ArrayList<>();
    /**
     * Holds one view per sub-question, in the same order as subQuestions. loadSubQuestions fills
     * every slot, so the pager adapter's lazy creation only runs for slots that are still null.
     */
    private QuestionView[] subQuestionViews = null;
    private boolean resultMode = false;
    /**
     * showAnswerLayout sets this, and showUserAnswer then reruns showAnswerLayout whenever it is
     * true.
     */
    private boolean resultShown = false;
    private QDetailEntity questionDetail;
    /**
     * Set by showUserAnswer. Pages the adapter creates afterwards show their stored answer
     * straight away when it is true.
     */
    private boolean answered;
    private QStateEntity questionState;
    private SectorButton sectorDrawable;
    private String questionGuid;
    /**
     * The active sub-question. It starts at 0 and only selectQuestion changes it, capping it at
     * the last index.
     */
    private int currentIndex;
    private AnimationDrawable hornAnimation;
    /**
     * The passage with its tag markup removed. The span offsets worked out in applyClickableSpans
     * are positions in this string, not in the raw content.
     */
    private String parsedContent;
    /**
     * The process-wide controller from MediaPlayerController.getInstance(), shared with anything
     * else that plays audio.
     */
    private MediaPlayerController audioPlayer;
    private PlaybackListener playbackListener;
    private Timer progressTimer;
    private TimerTask progressTask;

    /**
     * Handed to playStream with each trunk stream. It repeats the completion handling of
     * playbackListener.
     */
    private PlayCompleteListener audioCallback;
    private QUserAnswerEntity userAnswer;

    public ListenReadingView(Context context) {
        super(context);
        initViews(context);
    }

    public ListenReadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ListenReadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public static ListenReadingView create(Context context) {
        return new ListenReadingView(context);
    }

    /**
     * Turns milliseconds into minutes:seconds, padding seconds to two digits and dropping any
     * fraction of a second. For example, 125000 ms is 125 s, which gives "2:05", and 605999 ms
     * gives "10:05". Minutes are not padded.
     */
    public static String formatTime(int timeMS) {
        String min;
        min = timeMS / 1000 / 60 + ":";
        if (timeMS / 1000 % 60 < 10) {
            min += "0" + timeMS / 1000 % 60;
        } else {
            min += timeMS / 1000 % 60;
        }
        return min;
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering here is what lets onEventMainThread receive events. Any exception is
        // swallowed so the superclass attach still runs, including the one from a null audioPlayer
        // before bindQuestion has run.
        try {
            EventBus.getDefault().register(this);
            audioPlayer.release();
        } catch (Exception e) {
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the sector drawable, stops event delivery and releases the shared player.
        // Exceptions are ignored so the detach chain always completes.
        try {
            sectorDrawable.release();
            EventBus.getDefault().unregister(this);
            audioPlayer.release();
        } catch (Exception e) {

        }
        super.onDetachedFromWindow();
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lisreading_question_view, this, true);
        ViewUtils.inject(this);
        this.context = context;
        SectorButton.Builder builder = new SectorButton.Builder(questionContentView);
        builder.setColor(getResources().getColor(R.color.orange)).setRadius(20.0F).setBackgroundColor(getResources().getColor(R.color.orange_transparent));
        sectorDrawable = builder.build();
    }

    @Override
    public void bindQuestion(QInfoEntity info, QStateEntity questionState) {
        this.questionState = questionState;
        questionInfo = info;
        loadData();
        init();
    }

    @Override
    public QInfoEntity getQuestionInfo() {
        return questionInfo;
    }

    @Override
    public void init() {
        continueButton.setOnClickListener(this);
        readingRootLayout.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        loadSubQuestions();
        updateAudioPanel();
        initAudioPlayer();
        initPager();
        applySchemaMode();
        showAnswerLayout();
    }

    private void updateAudioPanel() {
        // With no audio URL, the whole tappable audio panel is hidden. The horn animation is then
        // never looked up, so the playback callbacks assume audio exists.
        if (TextUtils.isEmpty(questionDetail.trunk.audio_url)) {
            readingRootLayout.setVisibility(GONE);

        } else {

            // Shows the first animation frame without running it, so the horn looks idle until
            // playback starts.
            hornAnimation = (AnimationDrawable) hornImage.getDrawable();
            hornAnimation.stop();
            hornAnimation.selectDrawable(0);

            if (!TextUtils.isEmpty(questionInfo.remark)) {
                // The remark is split on newlines. The first line goes to audioNameEn, the second,
                // if present, to audioNameZh, and any further lines are ignored.
                String[] arr = questionInfo.remark.trim().split("\n");
                audioNameEn.setText(arr[0].trim());
                if (arr.length > 1) {
                    audioNameZh.setText(arr[1].trim());
                }
            }
        }
        // The passage is processed even when the audio panel was hidden.
        if (!TextUtils.isEmpty(questionDetail.trunk.content)) {
            setupContent();
        }
    }


    private void setupContent() {
        // Tags must be stripped first, because applyClickableSpans builds its spannable text from
        // parsedContent.
        parseContentTags();
        applyClickableSpans();
        questionContentView.setHighlightColor(getResources().getColor(
                android.R.color.transparent));
        questionContentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void parseContentTags() {
        // Removes each opening tag with a numeric id attribute and each closing tag but keeps the
        // text between them, so a<tag id="3">b</tag>c becomes abc.
        Pattern p = Pattern.compile("<tag\\sid=\"(\\d*?)\">|</tag>");
        Matcher m = p.matcher(questionDetail.trunk.content);
        parsedContent = m.replaceAll("");
    }

    /**
     * Linear search for the first arrow whose id matches. It returns an empty string when the list
     * is null or empty or no id matches, and the caller then leaves that tag's text plain.
     */
    private String findArrowText(int id) {
        String arrowText = "";
        if (questionDetail.arrows != null && questionDetail.arrows.size() > 0) {
            for (int i = 0; i < questionDetail.arrows.size(); i++) {
                if (questionDetail.arrows.get(i).id == id) {
                    arrowText = questionDetail.arrows.get(i).text;
                    break;
                }
            }
        }
        return arrowText;
    }

    /**
     * Find the positions of the containers and make them able to
     * be clicked to make the popups.
     */
    private void applyClickableSpans() {
        // Group 1 captures the id and group 2 the inner text. The lazy (.*?) stops at the nearest
        // closing tag, so adjacent tags match one at a time.
        Pattern p = Pattern.compile("<tag\\sid=\"(\\d*)\">(.*?)</tag>");
        Matcher m = p.matcher(questionDetail.trunk.content);

        int startTag, endTag, startContent, endContent, beforeSpan;
        int spanStart, spanEnd, leftoverLen, tagsLen;
        String arrowText;

        SpannableString spannableString = new SpannableString(parsedContent);
        // Running total of markup characters removed before the current match. Subtracting it
        // turns raw-content positions into positions in parsedContent.
        tagsLen = 0;

        // Add a ClickPopupSpan object for every tag with arrow text.
        while (m.find()) {

            if (m.group() != null) {
                arrowText = findArrowText(Integer.parseInt(m.group(1)));

                startTag = m.start(0);
                endTag = m.end(0);
                startContent = m.start(2);
                endContent = m.end(2);

                beforeSpan = startContent - startTag;

                // For ab<tag id="7">cd</tag>e<tag id="8">f</tag>: the first match has startTag 2,
                // startContent 14, endContent 16 and beforeSpan 12, which gives the span 2..4
                // ("cd" in "abcdef"), and tagsLen becomes 18. The second match has startContent 35
                // and endContent 36, which gives 35-18-12=5..6 ("f").
                spanStart = startContent - tagsLen - beforeSpan;
                spanEnd = endContent - tagsLen - beforeSpan;

                // Both tag lengths are added before the empty-arrow check, so skipped tags still
                // shift the offsets of every later span.
                tagsLen += beforeSpan;

                leftoverLen = endTag - endContent;

                tagsLen += leftoverLen;

                if (arrowText.length() == 0) {
                    continue;
                }

                ClickPopupSpan clickPopupSpan = new ClickPopupSpan(spanStart,
                        spanEnd, arrowText, context, questionContentView);

                // The span is placed using the ClickPopupSpan's own start and end, inclusive at
                // both ends.
                spannableString.setSpan(clickPopupSpan, clickPopupSpan.getStart(),
                        clickPopupSpan.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        questionContentView.setText(spannableString);
    }

    private void loadSubQuestions() {
        // Reads the detail and the sub-question list that every later loading step relies on.
        questionDetail = questionInfo.getQuestionDetail();
        questionGuid = questionInfo.question_guid;
        subQuestions = questionInfo.subQuestionList;
        subQuestionViews = new QuestionView[subQuestions.size()];
        // Builds each sub-question view up front through QuestionPaperHelper, each with its own
        // state object copied from this question's schema.
        for (int i = 0; i < subQuestions.size(); i++) {
            QStateEntity state = new QStateEntity();
            state.questionSchema = questionState.questionSchema;
            //只有最后一个 小题和 结束大题 能够提交
            state.isLast = questionState.isLast && (i == subQuestions.size() - 1);
            // parentId is what onEventMainThread compares against questionGuid to pick out events
            // raised by this question's sub-questions.
            state.parentId = this.questionGuid;
            QuestionView view = QuestionPaperHelper.createQuestionView(context, subQuestions.get(i), state);
            subQuestionViews[i] = view;
        }
    }

    private void initAudioPlayer() {

        audioPlayer = MediaPlayerController.getInstance();

        // Drives the horn animation and the progress display. onStart sets the bar's maximum to
        // the track duration and starts the progress timer.
        playbackListener = new PlaybackListener() {

            @Override
            public void onStop() {

                hornAnimation.stop();
                hornAnimation.selectDrawable(0);
            }

            @Override
            public void onStart() {

                hornAnimation.start();
                progressBar.setMax(audioPlayer.getDuration());

                startProgressTimer();
            }

            @Override
            public void onPause() {

                hornAnimation.stop();
                hornAnimation.selectDrawable(0);
            }

            @Override
            public void onComplete() {

                audioTime.setText("0:00");
                progressBar.setProgress(0);
                hornAnimation.stop();
                hornAnimation.selectDrawable(0);

                // Resetting the player on completion means the next tap on the panel goes through
                // onClick's fallback branches and restarts the stream.
                audioPlayer.reset();
            }
        };

        audioCallback = new PlayCompleteListener() {

            @Override
            public void onComplete() {

                audioTime.setText("0:00");
                progressBar.setProgress(0);
                hornAnimation.stop();
                hornAnimation.selectDrawable(0);
                audioPlayer.reset();
            }
        };
        // Only the playback listener is installed here. The completion callback is handed over
        // with each stream in playTrunkAudio.
        audioPlayer.setListener(playbackListener);
    }

    private void initPager() {
        pagerAdapter = new QuestionPagerAdapter();
        // Keeps up to ten pages on each side of the current one attached, so sub-question views
        // are rarely removed and re-added.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setAdapter(pagerAdapter);
        // The counter reads current/total, with the current number rendered large and orange, and
        // starts at 1.
        questionCountView.setText(Html
                .fromHtml("<font color='#FF6C00'><big>" + 1 + "</big></font>"
                        + "/" + subQuestions.size()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                questionCountView.setText(Html
                        .fromHtml("<font color='#FF6C00'><big>" + (position + 1) + "</big></font>"
                                + "/" + subQuestions.size()));
                // Stops whatever is playing on the shared controller before the new sub-question
                // is selected.
                MediaPlayerController.getInstance().stop();
                // force is true because the pager has already moved, so selectQuestion only
                // updates the index and plays the new page's audio.
                selectQuestion(position, true, false);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void applySchemaMode() {
        // Swiping is allowed only in the show-result and exam schemas. The show-result schema also
        // reruns showAnswerLayout.
        if (questionState.questionSchema == QSchema.Schema_Show_Result) {
            showAnswerLayout();
            viewPager.setCanScroll(true);

        } else if (questionState.questionSchema == QSchema.Schema_Exam) {
            viewPager.setCanScroll(true);

        } else {
            viewPager.setCanScroll(false);
        }
    }

    private void showAnswerLayout() {
        continueButton.setVisibility(View.GONE);
        resultMode = false;
        resultShown = true;
        ((RelativeLayout.LayoutParams) listenReadingLayout.getLayoutParams())
                .addRule(RelativeLayout.ABOVE, R.id.qbv_bottom);
        bottomView.setVisibility(View.VISIBLE);
        // The panel gets three fifths of the screen height, divided first. A 1920px screen gives
        // 384*3=1152, and 1001px gives 200*3=600.
        bottomView.setHeightPx(DisplayUtils.getScreenHeight(context) / 5 * 3);

        // Reselects the pager's current item without moving the pager. Audio plays only if that
        // item differs from currentIndex.
        selectQuestion(viewPager.getCurrentItem(), true, false);

    }

    @Override
    public void onText(String data) {
        // data is matched against sub-question guids. With no sub-questions or empty data nothing
        // happens, and with no match the answer layout is still shown but the position doesn't
        // change.
        if (questionInfo.subQuestionList != null && questionInfo.subQuestionList.size() > 0
                && !TextUtils.isEmpty(data)) {
            showAnswerLayout();
            for (int i = 0; i < questionInfo.subQuestionList.size(); i++) {
                QInfoEntity info = questionInfo.subQuestionList.get(i);
                if (info.question_guid.equals(data)) {
                    selectQuestion(i, false, false);
                    break;
                }
            }
        }
    }

    @Override
    public void showUserAnswer(QUserAnswerEntity answers) {
        this.userAnswer = answers;
        answered = true;
        // Each view receives the answer stored on its own sub-question entity rather than the
        // argument, which is only kept in userAnswer.
        for (int i = 0; i < subQuestionViews.length; i++) {
            if (subQuestionViews[i] != null) {
                subQuestionViews[i]
                        .showUserAnswer(subQuestions.get(i).getUserAnswer());
            }
        }

        if (resultShown) {
            showAnswerLayout();
        }
    }

    @Override
    public void clearState() {

    }

    @Override
    public int getDegree() {
        // Degree, correctness and the answer view all come from the sub-question at currentIndex
        // only.
        return subQuestionViews[currentIndex].getDegree();
    }

    @Override
    public boolean canSubmit() {
        // True only if every slot holds a view that reports it can submit. An empty array yields
        // true.
        boolean canSubmit = true;
        for (QuestionView questionView : subQuestionViews) {
            if (questionView == null || !questionView.canSubmit()) {
                canSubmit = false;
                break;
            }
        }
        return canSubmit;
    }

    @Override
    public boolean isCorrect() {
        return subQuestionViews[currentIndex].isCorrect();
    }

    @Override
    public String getUserAnswerString() {

        // Writes each view's answer text, submittable flag, degree and 1/0 correctness back into
        // its sub-question entity. Only the current sub-question's answer string is returned.
        for (int i = 0; i < subQuestionViews.length; i++) {

            QUserAnswerEntity answer = subQuestions.get(i).getUserAnswer();
            answer.answer = subQuestionViews[i].getUserAnswerString();
            answer.can_submit = subQuestionViews[i].canSubmit();
            answer.degree = subQuestionViews[i].getDegree();
            answer.if_right = subQuestionViews[i].isCorrect() ? 1 : 0;
            subQuestions.get(i).setUserAnswer(answer);
        }
        return subQuestionViews[currentIndex].getUserAnswerString();
    }

    @Override
    public View getUserAnswerView() {
        return subQuestionViews[currentIndex].getUserAnswerView();
    }

    @Override
    public void setState(QStateEntity state) {
        questionState = state;
        // Rebuilds the per-sub-question states the same way loadSubQuestions does, then reapplies
        // the swipe rule for the new schema.
        for (int i = 0; i < subQuestionViews.length; i++) {
            if (subQuestionViews[i] != null) {
                QStateEntity tmp = new QStateEntity();
                tmp.questionSchema = questionState.questionSchema;
                //只有最后一个 小题和 结束大题 能够提交
                tmp.isLast = questionState.isLast
                        && (i == subQuestionViews.length - 1);
                tmp.parentId = questionGuid;
                subQuestionViews[i].setState(tmp);
            }
        }
        applySchemaMode();
    }

    @Override
    public void playAudio() {
    }

    public void playTrunkAudio() {
        // Re-fetches the shared controller and reinstalls this view's listener before streaming,
        // so the horn and progress callbacks reach this view even if another user of the
        // controller has set its own. The trailing 0 is passed through unchanged.
        audioPlayer = MediaPlayerController.getInstance();
        audioPlayer.setListener(playbackListener);
        audioPlayer.playStream(questionDetail.trunk.audio_url, audioCallback, 0);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_continue:
                showAnswerLayout();
                break;
            case R.id.rl_listen_reading:
                // The panel acts as a toggle. Active playback pauses, a paused track resumes, and
                // a finished track or any other state starts the stream from the beginning.
                if (audioPlayer.isActive()) {

                    audioPlayer.pause();
                } else {

                    if (audioPlayer.getState() == PlaybackState.MEDIA_FINISHED) {

                        playTrunkAudio();
                    } else if (audioPlayer.getState() == PlaybackState.MEDIA_PAUSED) {

                        audioPlayer.resume();

                    } else {

                        playTrunkAudio();
                    }
                }
                break;
        }
    }

    private void startProgressTimer() {

        // Cancels any earlier timer so only one progress ticker runs at a time.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        final Timer timer = new Timer();
        progressTimer = timer;
        progressTask = new TimerTask() {

            @Override
            public void run() {
                // The task cancels its own timer, captured locally, once playback is no longer
                // active, so pausing ends the ticks and the next onStart creates a new timer.
                if (!audioPlayer.isActive()) {

                    timer.cancel();

                } else {

                    // TimerTask runs on the timer's background thread, so the view updates are
                    // posted to the view's thread.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            String currentTime = formatTime(audioPlayer.getCurrentPosition());
                            audioTime.setText(currentTime);
                            progressBar.setProgress(audioPlayer.getCurrentPosition());
                        }
                    });
                }
            }
        };
        // Ticks every 100 ms, starting immediately.
        progressTimer.schedule(progressTask, 0, 100);
    }

    @Override
    public QuestionView getCurrentSubQuestionView() {
        return subQuestionViews[currentIndex];
    }

    /**
     * EventBus delivers this on the main thread. Only events carrying a state whose parentId
     * equals this question's guid, which the sub-question states built here carry, are handled.
     */
    public void onEventMainThread(QuestionActionEvent event) {
        Logger.log("onEventMainThread", "onEventMainThread");
        if (event.data instanceof QStateEntity
                && ((QStateEntity) event.data).parentId.equals(questionGuid)) {
            switch (event.type) {
                case QUESTION_SUBMIT:
                    //当前大题结束自动跳转至下一道大题
                    EventBus.getDefault().post(new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_NEXT, questionState));
                    break;
                case QUESTION_NEXT:
                    // Moves to the next sub-question with a smooth scroll, or from the last one
                    // passes NEXT upward with this view's own state.
                    if (currentIndex < pagerAdapter.getCount() - 1) {
                        selectQuestion(currentIndex + 1, false, true);
                    } else {
                        //跳转下一个大题
                        EventBus.getDefault().post(new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_NEXT, questionState));
                    }
                    break;
            }
        }
    }

    /**
     * 切换 大题 里的小题 的时候需要 对状态 进行控制
     */
    private void selectQuestion(int index, boolean force, boolean smooth) {
        // needPlay is computed before clamping. With 3 sub-questions, currentIndex 2 and index 5,
        // needPlay is true, index becomes 2, and the same view's audio plays again.
        boolean needPlay = index != currentIndex;
        if (index >= subQuestions.size()) {
            index = subQuestions.size() - 1;
        }
        currentIndex = index;
        // When force is false the pager is moved here. If the pager reports the change, the page
        // callback re-enters with force true, finds currentIndex already equal to the index, and
        // so does not play the audio a second time.
        if (!force) {
            if (smooth) {
                viewPager.setCurrentItem(index, true);
            } else {
                viewPager.setCurrentItem(index, false);
            }
        }

        if (needPlay && subQuestionViews != null && subQuestionViews[currentIndex] != null) {
            subQuestionViews[currentIndex].playAudio();
        }

        // Posted on every selection, whether or not anything changed.
        EventBus.getDefault().post(new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_SUB_NEXT_DONE));
    }

    /**
     * Pages are the sub-question views themselves. instantiateItem returns the view, which is why
     * the identity check in isViewFromObject works.
     */
    class QuestionPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            return subQuestions.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View createPage(ViewGroup container, int position) {
            QStateEntity state = new QStateEntity();
            state.questionSchema = questionState.questionSchema;
            state.isLast = questionState.isLast && position == getCount() - 1;
            state.parentId = questionGuid;
            // A view is created lazily only for a null slot. It plays its audio if it is the
            // current page and shows its stored answer once answers have been shown.
            if (subQuestionViews[position] == null) {
                QuestionView view = QuestionPaperHelper.createQuestionView(context, subQuestions.get(position), state);
                subQuestionViews[position] = view;
                if (currentIndex == position) {
                    view.playAudio();
                }
                if (answered) {
                    subQuestionViews[position].showUserAnswer(subQuestions.get(position)
                            .getUserAnswer());
                }
            }
            // Adding the view requires it to have no parent. destroyItem removes it from the
            // container but keeps it in the array, so it is reused with its state intact.
            container.addView(subQuestionViews[position]);
            return subQuestionViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
    }
}
