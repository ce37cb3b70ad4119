/*
 * Shows one fill-in-the-blank question: a stem made of an image, plain or HTML text and optional
 * audio, above a single text field and an action button. bindQuestion stores the info and state
 * entities and must run first. loadData then renders the stem and wires the input listeners from
 * them, and init hides the keyboard, sets click handlers and leaves the button disabled. Typing
 * records a whitespace-normalized userAnswer and enables the button; isCorrect scores it with
 * QuestionView.checkAnswer against the stored answer. Audio plays through the shared
 * MediaPlayerController, whose callbacks animate a horn icon on the stem text.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.utils.DisplayUtils;

public class WordFillingView extends QuestionView {

    /**
     * Holds the stem text, or for HTML stems only a play label. It also carries the horn icon and
     * starts audio when clicked.
     */
    @ViewInject(R.id.tv_trunk_content)
    private TextView trunkText;

    /**
     * Hosts the WebView for HTML stems and serves as a focus target; when it gains focus, the
     * keyboard is hidden.
     */
    @ViewInject(R.id.ll_arrows)
    private LinearLayout arrowsContainer;

    @ViewInject(R.id.sdv_trunk_image)
    private SimpleDraweeView trunkImage;

    @ViewInject(R.id.btn_next)
    private Button nextButton;

    @ViewInject(R.id.et_answer)
    private EditText answerInput;

    private QStateEntity stateEntity;

    private QInfoEntity infoEntity;

    private QDetailEntity detailEntity;

    /**
     * Accepted answers, with full-width semicolons turned into ';' so that checkAnswer can split
     * them.
     */
    private String correctAnswer;

    private MediaPlayerController audioPlayer;

    /**
     * Null when the stem has no audio, which also makes playAudio do nothing.
     */
    private AnimationDrawable audioDrawable;

    private PlaybackController.PlaybackListener audioListener;

    /**
     * Set by the text watcher and by showUserAnswer; isCorrect returns false while it is false.
     */
    private boolean canSubmit;

    /**
     * The last non-empty input, trimmed and with whitespace runs collapsed. Clearing the field
     * does not reset it.
     */
    private String userAnswer = "";

    /**
     * Built on the first getUserAnswerView call and reused after that.
     */
    private LinearLayout answerPanel;

    private LinearLayout.LayoutParams answerParams;


    public WordFillingView(Context context) {
        super(context);
        inflateView(context);
    }

    public WordFillingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public WordFillingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context);
    }

    public static WordFillingView create(Context context) {
        WordFillingView view = new WordFillingView(context);
        return view;
    }

    private void inflateView(Context context){
        LayoutInflater.from(context).inflate(R.layout.question_word_filling_view, this, true);
        ViewUtils.inject(this);
    }

    @Override
    public void bindQuestion(QInfoEntity info, QStateEntity state){
        stateEntity = state;
        infoEntity = info;

        // loadData runs before init, and both read stateEntity, so the entities are assigned
        // first.
        loadData();
        init();
    }

    @Override
    public void setState(QStateEntity state){
        stateEntity = state;
        //如果是显示正确答案的模式，则答案不可编辑，否则可编辑
        if (stateEntity.questionSchema.equals(QSchema.Schema_Show_Result)) {
            answerInput.setFocusable(false);
            answerInput.setFocusableInTouchMode(false);
        } else {
            answerInput.setFocusable(true);
            answerInput.setFocusableInTouchMode(true);
        }
    }

    @Override
    public QInfoEntity getQuestionInfo(){
        return infoEntity;
    }

    /**
     * Hides any open soft keyboard for the answer field's window, then makes the stem text and the
     * container clickable.
     */
    @Override
    public void init() {
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
        trunkText.setOnClickListener(this);
        arrowsContainer.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
                            hideSoftInputFromWindow(arrowsContainer.getWindowToken(), 0);
                }
            }
        });
        arrowsContainer.setOnClickListener(this);
        setupButton(nextButton, stateEntity);
        // Must follow setupButton, which sets visibility, label and tag but not the enabled flag.
        // The text watcher or showUserAnswer enables the button later.
        nextButton.setEnabled(false);
    }

    @Override
    public void loadData(){
        detailEntity = infoEntity.getQuestionDetail();
        // For example, " cat；dog " becomes "cat;dog".
        correctAnswer = infoEntity.answer.trim().replace("；", ";");

        renderTrunk();
        bindInput();
    }

    /**
     * When true, afterTextChanged ignores edits.
     */
    protected boolean suppressWatcher;

    private void bindInput() {
        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressWatcher)
                    return;
                // The text is trimmed, then every whitespace run becomes one space: " big   cat "
                // is stored as "big cat". Empty input disables submission but keeps the previous
                // userAnswer.
                String text = s.toString().trim();
                if (TextUtils.isEmpty(text.trim())) {
                    canSubmit = false;
                    nextButton.setEnabled(false);
                } else {
                    userAnswer = text.replaceAll("\\s+", " ");
                    canSubmit = true;
                    nextButton.setEnabled(true);
                }
            }
        });

        answerInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus always shows the filled background. Losing focus shows the blank
                // background only when the trimmed text is empty.
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.question_target_fill);
                } else {
                    String text = ((EditText) (v)).getText().toString().trim().trim();
                    if (TextUtils.isEmpty(text)) {
                        v.setBackgroundResource(R.drawable.question_gap_filling_blank);
                    } else {
                        v.setBackgroundResource(R.drawable.question_target_fill);
                    }
                }
            }
        });

        //如果是显示答案模式，则输入框不可编辑，反之可编辑
        if (stateEntity.questionSchema.equals(QSchema.Schema_Show_Result)) {
            // Only the focusable flag is set here; setState also sets focusableInTouchMode.
            answerInput.setFocusable(false);
        } else {
            answerInput.setFocusable(true);
        }
    }

    private void renderTrunk() {
        //设置图片，音频，文字
        if (detailEntity.trunk.img_url.isEmpty()) {
            trunkImage.setVisibility(GONE);
        } else {
            ImageLoader.display(trunkImage, ImageLoader.toUri(detailEntity.trunk.img_url));
        }
        // For HTML stems, the text view holds only a play-audio label with an 8dp bottom margin,
        // or is hidden when there is no audio. The content itself goes into a WebView added to
        // arrowsContainer.
        if (detailEntity.trunk.isHtmlText()) {
            if (detailEntity.trunk.audio_url.isEmpty()) {
                trunkText.setVisibility(GONE);
            } else {
                trunkText.setText("播放音频");
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) trunkText
                        .getLayoutParams();
                layoutParams.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 8));
            }
            LimitedHeightWebView htmlContainer = new LimitedHeightWebView(getContext());
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams1.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 40));
            // Caps the WebView height at the screen height less 200dp, with a 40dp gap below.
            htmlContainer.setMaxHeight(DisplayUtils.getScreenHeight(getContext())
                    - DisplayUtils.dip2px(getContext(), 200));
            htmlContainer.setLayoutParams(layoutParams1);
            arrowsContainer.addView(htmlContainer);
            htmlContainer.loadData(detailEntity.trunk.content, "text/html;charset=UTF-8", null);
            htmlContainer.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        } else {
            trunkText.setText(detailEntity.trunk.content);
        }
        if (detailEntity.trunk.audio_url.isEmpty()) {
            audioDrawable = null;
            trunkText.setCompoundDrawables(null, null, null, null);
        } else {
            StateListDrawable audioIcon = (StateListDrawable)getResources().getDrawable(R.drawable.horn_medium_selector);
            // The animation is the selector's current child, taken before the state changes below.
            // Explicit 42dp square bounds are set because setCompoundDrawables uses the bounds as
            // given.
            audioDrawable = (AnimationDrawable)(audioIcon.getCurrent());
            audioIcon.setBounds(0, 0, DisplayUtils.dip2px(getContext(), 42), DisplayUtils.dip2px(getContext(), 42));
            trunkText.setCompoundDrawables(audioIcon, null, null, null);
            trunkText.setOnClickListener(this);
            // Switches the selector to selected and back to the empty state set, which leaves its
            // unselected item showing.
            audioIcon.setState(new int[]{android.R.attr.state_selected});
            audioIcon.setState(new int[]{});
        }
    }

    private void setupAudioListener() {
        // The player is a shared instance, so the listener is registered again right before each
        // play to route its callbacks to this view's icon.
        audioPlayer = MediaPlayerController.getInstance();
        audioListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onStop() {
                // Stop and completion both halt the animation and reset it to frame 0; pause
                // leaves it as it is.
                if (audioDrawable != null) {
                    audioDrawable.stop();
                    audioDrawable.selectDrawable(0);
                }
            }

            @Override
            public void onStart() {
                if (audioDrawable != null) {
                    audioDrawable.start();
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onComplete() {
                if (audioDrawable != null) {
                    audioDrawable.stop();
                    audioDrawable.selectDrawable(0);
                }
            }
        };
        audioPlayer.setListener(audioListener);
    }

    @Override
    public void showUserAnswer(QUserAnswerEntity userAnswerEntity) {
        // canSubmit is set from the entity first. Because suppressWatcher is cleared, the setText
        // below runs through the text watcher, which then sets canSubmit by whether the text is
        // empty and updates userAnswer. A null entity clears the field and disables submission.
        canSubmit = userAnswerEntity != null && userAnswerEntity.can_submit;
        suppressWatcher = false;
        if (userAnswerEntity != null && !DisplayUtils.isEmpty(userAnswerEntity.answer)) {
            answerInput.setText(userAnswerEntity.answer.toString());
            answerInput.setBackgroundResource(R.drawable.question_target_fill);
        } else {
            answerInput.setText("");
            answerInput.setBackgroundResource(R.drawable.question_gap_filling_blank);
        }
        if (userAnswerEntity != null) {
            // Set after setText, so the saved can_submit decides the button rather than the
            // watcher's result. With a null entity, the watcher leaves the button disabled.
            nextButton.setEnabled(userAnswerEntity.can_submit);
        }
    }

    @Override
    public void clearState(){

    }

    @Override
    public int getDegree(){
        return infoEntity.degree_value;
    }

    @Override
    public boolean canSubmit(){
        return canSubmit;
    }

    @Override
    public boolean isCorrect(){
        // Input that never became submittable counts as wrong without calling checkAnswer.
        if(!canSubmit())
            return false;
        return QuestionView.checkAnswer(userAnswer, correctAnswer);
    }

    @Override
    public String getUserAnswerString(){
        return userAnswer;
    }

    @Override
    public View getUserAnswerView(){
        // The children, in order, are the correct-answer label and answer (indices 0 and 1), then
        // the analysis heading and text (2 and 3). All four share one LayoutParams with a 5dp
        // bottom margin.
        if(answerPanel == null){
            answerPanel = new LinearLayout(getContext());
            answerPanel.setOrientation(LinearLayout.VERTICAL);
            answerParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            answerParams.bottomMargin = DisplayUtils.dip2px(getContext(), 5);
            {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(answerParams);
                textView.setTextSize(18);
                textView.setTextColor(getResources().getColor(R.color.common_txt_black));
                textView.setText("正确答案是 ：");
                answerPanel.addView(textView);
            }
            {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(answerParams);
                textView.setTextSize(16);
                if (!TextUtils.isEmpty(infoEntity.answer)) {
                    textView.setText(infoEntity.answer.toString());
                }
                textView.setTextColor(getResources().getColor(R.color.question_error_text));
                answerPanel.addView(textView);
            }
            {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(answerParams);
                textView.setTextColor(getResources().getColor(R.color.common_txt_black));
                textView.setText("解析:");
                textView.setTextSize(18);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                answerPanel.addView(textView);
            }
            {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(answerParams);
                textView.setTextColor(getResources().getColor(R.color.common_txt_black));
                textView.setText(infoEntity.analysis);
                textView.setTextSize(16);
                answerPanel.addView(textView);
                if (TextUtils.isEmpty(infoEntity.analysis)) {
                    textView.setVisibility(GONE);
                    // With no analysis, both the text and its heading, the child just before it,
                    // are hidden.
                    answerPanel.getChildAt(answerPanel.getChildCount() - 2).setVisibility(GONE);
                }
            }
        }
        // Correctness is rechecked on every call, so the correct-answer rows show only for a wrong
        // or unsubmittable answer.
        boolean correct = isCorrect();
        answerPanel.getChildAt(0).setVisibility(correct ? GONE : VISIBLE);
        answerPanel.getChildAt(1).setVisibility(correct ? GONE : VISIBLE);
        return answerPanel;
    }
                        
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_arrows:
                // If the container gains focus, the listener set in init hides the keyboard.
                v.requestFocus();
                break;
            case R.id.tv_trunk_content:
                playAudio();
                break;
        }
    }

    @Override
    public void playAudio() {
        // audioDrawable is non-null only when the stem has an audio URL, so stems without audio
        // are skipped.
        if (audioDrawable != null) {
            setupAudioListener();
            audioPlayer.playStream(detailEntity.trunk.audio_url, null, 1000);
        }
    }

}
