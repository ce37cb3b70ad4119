/*
 * Runs a landscape handwriting spelling drill. Words arrive as a serialized list in the launching
 * Intent, and each word's audio is played while the learner writes on an InkView backed by a bound
 * RecognizerService. Recognized candidates fill a horizontal list, and tapping one copies it into
 * the answer field. The Next button toggles checkState between writing (0) and checked (1), and
 * refreshPage redraws the screen from checkState and currentIndex. Leaving the checked state
 * records the word in scoreEntity, then either advances or, on the last word, computes the score
 * and opens the result screen; NavigateEvent posts on EventBus can restart or close the drill.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.phatware.android.RecoInkView.InkView;
import com.phatware.android.Service.RecognizerService;
import com.pelbelor.fep.aphone.event.NavigateEvent;
import com.pelbelor.fep.aphone.entity.HandwritingResultEntity;
import com.pelbelor.fep.aphone.entity.HandwritingScoreEntity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.utils.DisplayUtils;

/**
 * 单词手写
 */
public class WordHandwritingActivity extends BaseActivity implements View.OnTouchListener {
    private static final String TAG = "WordHandwritingActivity";

    /**
     * Keys read back in initComponentValue; the two int extras fall back to 0 when absent, and a
     * homework id of 0 is what marks a plain practice session.
     */
    public static final String EXTRA_WORD_LIST = "KEY_WORD_LIST";
    public static final String EXTRA_HOMEWORK_ID = "KEY_HOMEWORK_ID";
    public static final String EXTRA_ITEM_TYPE = "KEY_ITEM_TYPE";// 作业item_type

    /**
     * Starts a plain practice session; the id and item type are not put, so both read back as 0
     * and openResultPage passes false.
     */
    public static void launch(BaseActivity baseActivity, ArrayList<ReciteWordEntity> data) {
        Intent intent = new Intent(baseActivity, WordHandwritingActivity.class);
        intent.putExtra(EXTRA_WORD_LIST, data);
        baseActivity.startActivity(intent);
    }

    /**
     * Starts a homework session; a non-zero homeworkId makes openResultPage pass true, and both
     * ints are copied into scoreEntity when the last word is submitted.
     */
    public static void launchWithHomework(BaseActivity baseActivity, ArrayList<ReciteWordEntity> data, int homeworkId, int itemType) {
        Intent intent = new Intent(baseActivity, WordHandwritingActivity.class);
        intent.putExtra(EXTRA_WORD_LIST, data);
        intent.putExtra(EXTRA_HOMEWORK_ID, homeworkId);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        baseActivity.startActivity(intent);
    }

    /**
     * Views bound by ViewUtils.inject in onCreate; they stay null until that call, so no setup may
     * touch them earlier.
     */
    @ViewInject(R.id.iv_back)
    private ImageView backIcon;
    @ViewInject(R.id.tv_current_page)
    private TextView currentPageText;
    @ViewInject(R.id.tv_total_page)
    private TextView totalPageText;
    @ViewInject(R.id.iv_speaker)
    private ImageView speakerIcon;
    @ViewInject(R.id.tv_result)
    private com.pelbelor.fep.aphone.ui.normal.EditText resultInput;
    @ViewInject(R.id.iv_mark)
    private ImageView markIcon;
    @ViewInject(R.id.btn_rewrite)
    private com.pelbelor.fep.aphone.ui.normal.Button rewriteButton;
    @ViewInject(R.id.btn_next)
    private com.pelbelor.fep.aphone.ui.normal.Button nextButton;
    @ViewInject(R.id.ink_view)
    private InkView inkView;
    @ViewInject(R.id.tv_answer)
    private TextView answerText;
    @ViewInject(R.id.rv_words)
    private RecyclerView wordsRecycler;
    @ViewInject(R.id.ll_words)
    private LinearLayout wordsContainer;
    @ViewInject(R.id.iv_left)
    private ImageView leftArrow;
    @ViewInject(R.id.iv_right)
    private ImageView rightArrow;

    private Context context;
    private List<ReciteWordEntity> wordEntities;
    /**
     * One accepted-answer array per word, parallel to wordEntities by index and built once by
     * buildAnswerVariants.
     */
    private List<String[]> answerVariants;
    /**
     * currentIndex is the word on screen; wordCount is the list size and stays 0 when the list is
     * missing or empty.
     */
    private int currentIndex = 0;
    private int wordCount = 0;
    /**
     * Next flips 0 to 1 to check, and 1 back to 0 to record and move on; Rewrite always sets it
     * back to 0.
     */
    private int checkState = 0; // 检测状态， 0 - 书写状态，不显示检测结果， 1 - 已检测，显示检测结果

    private RecognizedResultAdapter resultAdapter;
    /**
     * Replaced by whatever list the ink view callback hands over; the adapter reads this field
     * directly on every bind.
     */
    private ArrayList<String> recognizedResults = new ArrayList<>();
    private ServiceConnection serviceConnection;
    /**
     * Taken from the speaker icon just before playback and set to null on completion or stop, so
     * the listener only animates a clip started by playCurrentAudio.
     */
    public AnimationDrawable speakerAnimation;
    public RecognizerService recognizerService;
    private SoundPool soundPool;
    private int rightSoundId;
    private int wrongSoundId;
    private MediaPlayerController audioPlayer = MediaPlayerController.getInstance();
    private PlaybackListener playbackListener;
    private int homeworkId;  //作业id
    private int itemType; //作业类型
    /**
     * Started after setup, resumed in onResume and stopped in onPause and at final submission; its
     * elapsed seconds become spend_time.
     */
    private HomeworkTimerController practiceTimer = new HomeworkTimerController();
    /**
     * Collects per-word results and the right and wrong counts; a type 1 NavigateEvent swaps in a
     * fresh instance.
     */
    private HandwritingScoreEntity scoreEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed before inflation, ViewUtils.inject must follow setContentView so
        // the annotated fields find their views, and registering with EventBus before setup keeps
        // restart and close events flowing until onDestroy unregisters.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_word_handwriting);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    protected void onResume() {
        com.phatware.android.a.a_2.a(this);
        practiceTimer.resume();
        super.onResume();
    }

    public void onPause() {
        practiceTimer.stop();
        super.onPause();
    }


    @Override
    public void initComponentValue() {
        context = this;
        // The cast relies on the extra having been put as an ArrayList, as both launch methods do.
        wordEntities = (ArrayList<ReciteWordEntity>) getIntent().getSerializableExtra(
                EXTRA_WORD_LIST);
        homeworkId = getIntent().getIntExtra(EXTRA_HOMEWORK_ID, 0);
        itemType = getIntent().getIntExtra(EXTRA_ITEM_TYPE, 0);

        scoreEntity = new HandwritingScoreEntity();
        scoreEntity.resultList = new ArrayList<>();


        // With no words, setup stops here: no sound pool, recognizer binding, adapter or timer
        // start happens, and wordCount stays 0.
        if (wordEntities == null || wordEntities.isEmpty()) {
            return;
        }

        currentIndex = 0;
        wordCount = wordEntities.size();
        totalPageText.setText(" / " + String.valueOf(wordCount));
        // Accepted spellings are worked out once, so each check is just an index lookup.
        answerVariants = buildAnswerVariants();
        resultInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ENGLISHLING-REGULAR.ttf"));
        initSoundPool();
        initPlaybackListener();
        bindListeners();
        initInkView();
        initRecyclerView();
        // checkState is still 0 here, so the first page is cleared for writing and its audio
        // starts.
        refreshPage();

        // The timer starts only after the first page is shown.
        practiceTimer.start();
    }

    private void bindListeners() {
        leftArrow.setOnTouchListener(this);
        rightArrow.setOnTouchListener(this);
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        wordsRecycler.setLayoutManager(layoutManager);
        // The decoration adds 20 dp after every candidate as the gap between them.
        wordsRecycler.addItemDecoration(new SpacingDecoration(DisplayUtils.dip2px(this, 20)));
        resultAdapter = new RecognizedResultAdapter();
        wordsRecycler.setAdapter(resultAdapter);
    }

    private void initSoundPool() {
        // Allows up to 10 streams on the system stream; the two feedback clips are loaded once and
        // later played by the returned ids, and SoundPool loads them asynchronously.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
        wrongSoundId = soundPool.load(this, R.raw.wrong_sound, 1);
    }

    private void playSound(int soundId) {
        // Plays at full volume on both channels, priority 0, no loop and normal rate.
        soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Turns each english_text into its accepted spellings. For example, "color = colour" becomes
     * {"color","colour"}, "bus (n.)" becomes {"bus"} and " apple " becomes {"apple"}. The "=" rule
     * is tested first, so "a = b (x)" gives {"a","b (x)"} with the bracket kept.
     */
    private List<String[]> buildAnswerVariants() {
        List<String[]> answers = new ArrayList<>();
        for (ReciteWordEntity wordEntity : wordEntities) {
            String answer = wordEntity.english_text;
            if (answer.contains("=")) {
                String[] variants = answer.split("=");
                for (int i = 0; i < variants.length; i++) {
                    variants[i] = variants[i].trim();
                }
                answers.add(variants);
            } else if (answer.contains("(") && answer.contains(")")) {
                String[] variants = new String[1];
                // Only the text before the last "(" is kept, so anything after the closing ")" is
                // dropped as well.
                variants[0] = answer.substring(0, answer.lastIndexOf("(")).trim();
                answers.add(variants);
            } else {
                answers.add(new String[]{answer.trim()});
            }
        }
        return answers;
    }

    @Override
    public void initComponentEvent() {
        backIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        rewriteButton.setOnClickListener(this);
        speakerIcon.setOnClickListener(this);
        // Every change to the answer field, whether typed, recognized or picked from the list,
        // moves the cursor to the end.
        resultInput.addTextChangedListener(new CursorToEndWatcher());
    }

    /**
     * hasAudio is checked while currentIndex is 0, so the listener is built only when the first
     * word has an audio_url; playCurrentAudio reuses it for every later word.
     */
    private void initPlaybackListener() {
        if (hasAudio()) {
            playbackListener = new PlaybackListener() {
                @Override
                public void onComplete() {
                    // Both completion and stop reset the icon to its first frame and drop the
                    // reference, so the next start animates only after playCurrentAudio fetches
                    // the drawable again.
                    if (speakerAnimation != null) {
                        speakerAnimation.stop();
                        speakerAnimation.selectDrawable(0);
                        speakerAnimation = null;
                    }
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onStart() {
                    if (speakerAnimation != null) {
                        speakerAnimation.start();
                    }
                }

                @Override
                public void onStop() {
                    if (speakerAnimation != null) {
                        speakerAnimation.stop();
                        speakerAnimation.selectDrawable(0);
                        speakerAnimation = null;
                    }
                }
            };
        }
    }

    /**
     * Any clip already playing is stopped first, so tapping the speaker restarts the word rather
     * than overlapping it.
     */
    private void playCurrentAudio() {
        if (hasAudio()) {
            audioPlayer.stop();
            // The cast relies on the speaker icon's drawable being an AnimationDrawable.
            speakerAnimation = (AnimationDrawable) speakerIcon.getDrawable();
            audioPlayer.setListener(playbackListener);
            audioPlayer.playStream(wordEntities.get(currentIndex).audio_url, null, 600);
        }
    }

    /**
     * True only when the list exists, currentIndex is in range, the entry is non-null and its
     * audio_url is non-empty.
     */
    private boolean hasAudio() {
        return wordEntities != null && !wordEntities.isEmpty()
                && wordEntities.size() > currentIndex && wordEntities.get(currentIndex) != null
                && !TextUtils.isEmpty(wordEntities.get(currentIndex).audio_url);
    }

    private void initInkView() {
        com.phatware.android.a.b_2.a(this);
        bindRecognizerService();
        inkView.setReadyText(resultInput);
        // Each new candidate list replaces recognizedResults; the candidate bar is shown only when
        // the list is non-empty, and the adapter then shows at most eight entries.
        inkView.setOnRecognizedResultChangedListener(new InkView.a_2() {
            @Override
            public void a(ArrayList<String> strings) {
                recognizedResults = strings;
                if (!recognizedResults.isEmpty()) {
                    wordsContainer.setVisibility(View.VISIBLE);
                } else {
                    wordsContainer.setVisibility(View.GONE);
                }
                resultAdapter.notifyDataSetChanged();
            }
        });
        // Widths are known only after layout, so this runs posted. The ink area is widened to
        // twice the screen width, and inkOverflow keeps the extra width: laid out at 1500 px on a
        // 1920 px screen, it becomes 3840 px with inkOverflow 2340.
        inkView.post(new Runnable() {
            @Override
            public void run() {
                int InkViewWidth = inkView.getWidth();
                int giveWidth = DisplayUtils.getScreenWidth(activity) * 2;
                inkView.getLayoutParams().width = giveWidth;
                inkOverflow = giveWidth - InkViewWidth;
            }

        });
    }

    /**
     * The left margin may go down to -inkOverflow; the value stays 0 until the posted runnable has
     * run.
     */
    private int inkOverflow;    // 手写区域可以滚动的最大距离

    /**
     * The ink view gets its recognizer only once this binding connects; onDestroy undoes the
     * binding.
     */
    private void bindRecognizerService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                recognizerService = ((RecognizerService.a_2) iBinder)
                        .a();
                recognizerService.b = inkView.getHandler();
                inkView.setService(recognizerService);
                Log.e(TAG, "Service connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                inkView.setService(null);
                inkView = null;
                recognizerService = null;
            }
        };

        Intent intent = new Intent(this, RecognizerService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Judges the current input at display time: a match plays the right clip, shows the correct
     * mark and turns the text green, and anything else plays the wrong clip with the wrong mark
     * and another colour.
     */
    private void showMarkResult() {
        if (isAnswerCorrect()) {
            playSound(rightSoundId);
            markIcon.setImageResource(R.drawable.handwriting_mark_correct);
            markIcon.setVisibility(View.VISIBLE);
            resultInput.setTextColor(getResources().getColor(R.color.common_light_green));
        } else {
            playSound(wrongSoundId);
            markIcon.setImageResource(R.drawable.handwriting_mark_wrong);
            markIcon.setVisibility(View.VISIBLE);
            resultInput.setTextColor(getResources().getColor(R.color.pie_button_programe_practice));
        }
    }

    /**
     * Redraws from checkState alone and changes neither checkState nor currentIndex. In state 0 it
     * clears and enables the ink, hides the mark and answer, updates the page number, resets the
     * text to black, labels the button for checking and plays audio. In state 1 it locks input,
     * shows the mark, reveals the answer when wrong and labels the button submit or next.
     */
    private void refreshPage() {
        if (checkState == 0) {
            inkView.a();    // 清除笔迹
            inkView.setEnabled(true);
            markIcon.setVisibility(View.INVISIBLE);
            answerText.setVisibility(View.GONE);
            currentPageText.setText(String.valueOf(currentIndex + 1));
            resultInput.setTextColor(getResources().getColor(R.color.black));
            nextButton.setText(context.getResources().getText(R.string.check_out));
            playCurrentAudio();
        } else {
            inkView.b(); // 禁止手写面板输入
            inkView.setEnabled(false);
            showMarkResult();
            // 答案错误，显示正确答案
            if (!isAnswerCorrect()) {
                showAnswer();
            }
            if (isLastWord()) {
                nextButton.setText(context.getResources().getText(R.string.submit));
            } else {
                nextButton.setText(context.getResources().getText(R.string.next));
            }
        }

    }

    private void showAnswer() {
        // The full english_text is shown, so for "bus (n.)" the bracket appears even though only
        // "bus" is accepted.
        answerText.setText(getResources().getText(R.string.answer_is) + wordEntities.get(currentIndex).english_text);
        answerText.setVisibility(View.VISIBLE);
    }

    private void openResultPage() {
        // The flag is true only when a homework id was passed in.
        HandwritingResultActivity.start(this, scoreEntity, homeworkId != 0);
    }

    /**
     * The whole input is compared against each variant ignoring case but not spaces: "Colour"
     * matches "colour", while "colour " does not.
     */
    private boolean isAnswerCorrect() {
        String[] answers = answerVariants.get(currentIndex);
        String userAnswer = resultInput.getText().toString();
        for (String answer : answers) {
            if (answer.equalsIgnoreCase(userAnswer)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLastWord() {
        // wordCount - 1 is the index of the final word.
        return currentIndex == wordCount - 1;
    }

    /**
     * Adds one entry per submitted word, holding its id, the full english_text, the user's text
     * and the verdict, and raises exactly one of the two counters. Only Next in the checked state
     * calls this, so Rewrite and a second check add nothing.
     */
    private void recordResult() {
        HandwritingResultEntity resultEntity = new HandwritingResultEntity();
        resultEntity.id = wordEntities.get(currentIndex).id;
        resultEntity.answer = wordEntities.get(currentIndex).english_text;
        resultEntity.result = resultInput.getText().toString();
        resultEntity.isCorrect = isAnswerCorrect();
        scoreEntity.resultList.add(resultEntity);
        if (resultEntity.isCorrect) scoreEntity.right_count++;
        else scoreEntity.wrong_count++;
    }

    @Override
    protected void onDestroy() {
        // serviceConnection stays null when setup stopped early on an empty list, so there is
        // nothing to unbind then.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        audioPlayer.release();
        com.phatware.android.a.b_2.k();
        practiceTimer.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_next:
                // An empty answer only shows a toast; the state and index stay as they are.
                if (TextUtils.isEmpty(resultInput.getText().toString())) {
                    toast("你还没有写下单词哦");
                    break;
                }
                if (checkState == 0) {
                    checkState = 1;
                    refreshPage();
                } else {
                    // The state goes back to writing before recording, so the next page, or a
                    // later type 1 restart, starts in state 0.
                    checkState = 0;
                    //记录该题结果
                    recordResult();
                    if (!isLastWord()) { //还有单词
                        currentIndex++;
                        refreshPage();
                    } else {//最后一题
                        // 计算分数
                        scoreEntity.score = scoreEntity.right_count * 100 / wordEntities.size();
                        scoreEntity.homework_id = homeworkId;
                        // The timer is stopped before its elapsed seconds are read into
                        // spend_time.
                        practiceTimer.stop();
                        scoreEntity.spend_time = practiceTimer.getElapsedSeconds();

                        scoreEntity.homework_item_type = itemType;
                        // 结果页
                        openResultPage();
                    }
                }
                break;
            case R.id.iv_speaker:
                playCurrentAudio();
                break;
            case R.id.btn_rewrite:
                // Returns to writing without recording, so the same word can be written and
                // checked again.
                checkState = 0;
                refreshPage();
                break;
        }
    }

    // 1 - 从头重做，2、4 - 关闭页面
    public void onEventMainThread(NavigateEvent e) {
        // Type 1 goes back to the first word with an empty scoreEntity and redraws in the current
        // checkState; types 2 and 4 close the screen, and other types are ignored.
        if (e != null) {
            switch (e.getType()) {
                case 1:
                    currentIndex = 0;
                    scoreEntity = new HandwritingScoreEntity();
                    scoreEntity.resultList = new ArrayList<>();
                    refreshPage();
                    break;
                case 2:
                case 4:
                    finish();
                    break;
            }
        }
    }

    /**
     * Each message moves the ink area 10 px and posts itself again after 5 ms, so scrolling keeps
     * going until onTouch clears the queue. What 1 lowers the left margin toward -inkOverflow, and
     * what 2 raises it back toward 0. With inkOverflow 25, a margin of -20 becomes -30 and is
     * clamped to -25, and the next message then stops at the limit check.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) inkView.getLayoutParams();
            int marginLeft = layoutParams.leftMargin;
            switch (msg.what) {
                case 1: //右，负偏移
                    // The clamp below always lands exactly on -inkOverflow, so this equality check
                    // ends the loop without posting again.
                    if (marginLeft < 0 && Math.abs(marginLeft) == inkOverflow) {
                        break;
                    }
                    marginLeft -= 10;
                    marginLeft = marginLeft < 0 && Math.abs(marginLeft) > inkOverflow ? -inkOverflow : marginLeft;
                    layoutParams.setMargins(marginLeft, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
                    inkView.setLayoutParams(layoutParams);
                    sendEmptyMessageDelayed(1, 5);
                    break;
                case 2: //左，正偏移
                    // Already at the left edge; nothing is posted again, so the loop ends.
                    if (marginLeft >= 0) {
                        break;
                    }
                    marginLeft += 10;
                    marginLeft = marginLeft > 0 ? 0 : marginLeft;
                    layoutParams.setMargins(marginLeft, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
                    inkView.setLayoutParams(layoutParams);
                    sendEmptyMessageDelayed(2, 5);
                    break;
            }
        }
    };


    /**
     * Pressing an arrow starts the matching scroll loop (left sends 2, right sends 1). Sliding off
     * the arrow, lifting or cancelling removes every pending scroll message. Returning true on
     * down keeps the rest of the gesture coming to this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.iv_left:
                        scrollHandler.sendEmptyMessage(2);
                        break;
                    case R.id.iv_right:
                        scrollHandler.sendEmptyMessage(1);
                        break;
                    default:
                        return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                switch (v.getId()) {
                    case R.id.iv_left:
                    case R.id.iv_right:
                        // Touch coordinates are relative to the arrow, so any value outside
                        // 0..width or 0..height means the finger has left it.
                        if (event.getX() > v.getWidth() || event.getX() < 0 || event.getY() < 0 || event.getY() > v.getHeight()) {
                            scrollHandler.removeCallbacksAndMessages(null);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollHandler.removeCallbacksAndMessages(null);
                return true;
        }
        return false;
    }


    /**
     * Shows the recognizer's candidates as tappable items, at most eight, and marks the one equal
     * to the current input as selected.
     */
    private class RecognizedResultAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(WordHandwritingActivity.this)
                    .inflate(R.layout.item_handwriting_recognized_result, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ResultViewHolder) {
                // A blank candidate is not bound at all.
                if (TextUtils.isEmpty(recognizedResults.get(position).trim())) {
                    return;
                }
                String text = recognizedResults.get(position);
                ((ResultViewHolder) holder).resultText.setText(text);
                ((ResultViewHolder) holder).resultText.setTag(position);
                if (text.equals(resultInput.getText().toString())) {
                    ((ResultViewHolder) holder).resultText.setSelected(true);
                } else {
                    ((ResultViewHolder) holder).resultText.setSelected(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The list is capped at eight items however many candidates arrive.
            return Math.min(recognizedResults.size(), 8);
        }

        class ResultViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            @ViewInject(R.id.tv_recognized_result)
            TextView resultText;

            private ResultViewHolder(View itemView) {
                super(itemView);
                // Injection binds resultText from the item view, so it must come before the click
                // listener is attached.
                ViewUtils.inject(this, itemView);
                resultText.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The tapped candidate is copied into the answer field, and every item is rebound
                // so the selected mark moves to it.
                int position = (int) view.getTag();
                resultInput.setText(recognizedResults.get(position));
                RecognizedResultAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps the cursor after the last character whenever the answer changes; moving the selection
     * does not change the text, so it does not fire this watcher again.
     */
    private class CursorToEndWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            resultInput.setSelection(resultInput.getText().toString().length());
        }
    }

    /**
     * Reserves spacing px to the right of each item and draws the divider drawable into the gaps
     * between visible children, from the top padding edge to the bottom padding edge.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        int spacing;
        Drawable divider;

        SpacingDecoration(int spacing) {
            // Uses the context field, which initComponentValue sets before initRecyclerView builds
            // this decoration.
            divider = ContextCompat.getDrawable(context, R.drawable.transparent_divider);
            this.spacing = spacing;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            drawDividers(c, parent);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, spacing, 0);
        }

        private void drawDividers(Canvas canvas, RecyclerView parent) {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            // The last visible child gets no divider, though its gap is still reserved. With
            // spacing 40 and a child ending at x 200 with no margin, the divider spans 200 to 240.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int right = child.getRight() + params.rightMargin;
                int left = right + spacing;
                divider.setBounds(right, top, left, bottom);
                divider.draw(canvas);
            }
        }
    }
}
