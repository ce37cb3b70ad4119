/*
 * A question view for a line-linking exercise. It shows a question stem (image, plain or HTML
 * text, optional audio) and hands the linking itself to a LinkViewLayout, which decides whether
 * every item is linked, whether the links are correct and what the user's answer is. bindQuestion
 * stores the question and state, fills the stem and link layout through loadData, then runs init.
 * getUserAnswerView lazily builds a review panel that pairs each target's arrow image with its
 * label and colours the labels by the user's links. Tapping the stem text plays the stem audio
 * through the MediaPlayerController from getInstance, and the player's listener drives the horn
 * animation.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.question.QArrowEntity;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QTargetEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

import java.util.ArrayList;

/**
 * Describe: 线段连接视图
 */
public class TargetLinkView extends QuestionView {

    @ViewInject(R.id.tv_trunk_content)
    private TextView trunkText;
    @ViewInject(R.id.sdv_trunk_image)
    private SimpleDraweeView trunkImage;
    @ViewInject(R.id.btn_next)
    private Button nextButton;
    @ViewInject(R.id.lv_question_body)
    private LinkViewLayout linkView;
    @ViewInject(R.id.ll_question_body)
    private LinearLayout bodyContainer;


    private QInfoEntity questionInfo;
    private QDetailEntity detail;
    private QStateEntity state;

    /**
     * Built once on the first getUserAnswerView call and reused after that; its children are only
     * re-shown, hidden or recoloured.
     */
    private LinearLayout answerLayout;

    /**
     * Non-null only when the stem has an audio URL, so playAudio and the player callbacks also use
     * it as the "stem has audio" flag.
     */
    public AnimationDrawable hornAnimation;

    private MediaPlayerController audioPlayer;
    private PlaybackListener playerListener;

    public TargetLinkView(Context context) {
        super(context);
        inflateView(context);
    }

    public TargetLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public TargetLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView(context);
    }

    public static TargetLinkView create(Context context) {
        return new TargetLinkView(context);
    }

    /**
     * Attaching to this (third argument true) must come before injection, because inject looks up
     * the inflated child views by id.
     */
    private void inflateView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.question_target_link_view, this, true);
        ViewUtils.inject(this);
    }

    /**
     * questionInfo and state must be set first, because loadData reads questionInfo and init reads
     * state. init runs after loadData, so the next button is disabled after linkView has been
     * handed it.
     */
    @Override public void bindQuestion(QInfoEntity questionInfo, QStateEntity state) {
        this.state = state;
        this.questionInfo = questionInfo;
        loadData();
        init();
    }

    @Override public QInfoEntity getQuestionInfo() {
        return questionInfo;
    }

    /**
     * The next button starts disabled; showUserAnswer can set it from a saved answer's can_submit
     * flag.
     */
    @Override public void init() {
        setupButton(nextButton, state);
        trunkText.setOnClickListener(this);
        nextButton.setEnabled(false);
    }

    /**
     * Requires questionInfo to be bound; bindTrunk calls isEmpty on the stem's img_url and
     * audio_url, so neither may be null.
     */
    @Override public void loadData() {
        detail = questionInfo.getQuestionDetail();
        bindTrunk();

        linkView.bind(detail, state);
        linkView.setNextButton(nextButton);
    }

    private void bindTrunk() {
        if (detail.trunk.img_url.isEmpty()) {
            trunkImage.setVisibility(GONE);
        } else {
            ImageLoader.display(trunkImage, ImageLoader.toUri(detail.trunk.img_url));
        }

        // For HTML stems the text view becomes a "play audio" label, or is hidden when there is no
        // audio. The HTML is shown in a web view inserted right after it. Its maximum height is
        // the screen height minus 200dp; for example, a 1920px screen at density 3 gives 1920 -
        // 600 = 1320px.
        if (detail.trunk.isHtmlText()) {
            if (!detail.trunk.audio_url.isEmpty()) {
                trunkText.setText("播放音频");
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) trunkText.getLayoutParams();
                lp.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 8));
            } else {
                trunkText.setVisibility(GONE);
            }

            LimitedHeightWebView webView = new LimitedHeightWebView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 40));
            webView.setMaxHeight(DisplayUtils.getScreenHeight(getContext()) - DisplayUtils.dip2px(getContext(), 200));
            webView.setLayoutParams(lp);
            webView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
            // Inserting at indexOfChild(trunkText) + 1 places the web view directly below the stem
            // text, even when that text is hidden.
            bodyContainer.addView(webView, bodyContainer.indexOfChild(trunkText) + 1);
            webView.loadData(detail.trunk.content, "text/html;charset=UTF-8", null);
        } else {
            trunkText.setText(detail.trunk.content);
        }
        // Without audio the horn icon is removed. With audio the selector's current drawable is
        // taken as the horn animation, which assumes the selector's current item is an
        // AnimationDrawable.
        if (detail.trunk.audio_url.isEmpty()) {
            hornAnimation = null;
            trunkText.setCompoundDrawables(null, null, null, null);
        } else {
            StateListDrawable stateListDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.horn_medium_selector);
            hornAnimation = (AnimationDrawable) stateListDrawable.getCurrent();
            // setCompoundDrawables draws with the bounds already set on the drawable, so the 42dp
            // square must be set first or the icon would have no size.
            stateListDrawable.setBounds(0, 0, DisplayUtils.dip2px(getContext(), 42)
                    , DisplayUtils.dip2px(getContext(), 42));
            trunkText.setCompoundDrawables(stateListDrawable, null, null, null);
            trunkText.setOnClickListener(this);
            stateListDrawable.setState(new int[]{android.R.attr.state_selected});
            stateListDrawable.setState(new int[]{});
        }
    }

    /**
     * Does nothing for this question type.
     */
    @Override public void clearState() {

    }

    @Override public int getDegree() {
        return questionInfo.degree_value;
    }

    /**
     * Submission is allowed only once linkView reports that every item is linked.
     */
    @Override public boolean canSubmit() {
        return linkView.isAllLinked();
    }

    @Override public boolean isCorrect() {
        return linkView.isAnswerCorrect();
    }

    /**
     * Serialises linkView's list of TargetAnswer entries to JSON with the shared Gson instance.
     */
    @Override public String getUserAnswerString() {
        return Response.getGson().toJson(linkView.getUserAnswer());
    }

    /**
     * A null answer changes nothing. A non-null answer with an empty answer field skips restoring
     * links but still applies can_submit to the next button.
     */
    @Override public void showUserAnswer(QUserAnswerEntity ans) {
        if (ans != null && !DisplayUtils.isEmpty(ans.answer)) {
            linkView.setUserAnswer(ans.answer.toString());
        }
        if (ans != null) {
            nextButton.setEnabled(ans.can_submit);
        }

    }

    /**
     * When the answer is wrong, every child except the last two (the analysis header and analysis
     * text) is shown, and each target label is recoloured. When the answer is right, every child
     * is hidden, so the returned panel shows nothing.
     */
    @Override public View getUserAnswerView() {
        if (answerLayout == null) {
            buildAnswerView();
        }
        if (!isCorrect()) {
            ArrayList<QUserAnswerEntity.TargetAnswer> userAnswer = linkView.getUserAnswer();
            // Stopping two short leaves the analysis views with the visibility buildAnswerView
            // gave them, so they stay hidden when there is no analysis.
            for (int i = 0; i < answerLayout.getChildCount() - 2; i++) { // 去掉解析相关
                View childView = answerLayout.getChildAt(i);
                childView.setVisibility(VISIBLE);
                // Only target labels carry a tag (the target id). Other rows are just made
                // visible. A label turns red when the user's entry with that oid has match != oid,
                // or when no entry has that oid. For example, {oid 2, match 3} makes label 2 red,
                // {oid 1, match 1} keeps label 1 black, and a target 4 with no entry turns red.
                if (childView instanceof TextView && childView.getTag() != null) {
                    int myTag = (Integer) childView.getTag();
                    boolean findFlag = false;
                    for (int j = 0; j < userAnswer.size(); j++) {
                        if (userAnswer.get(j).oid == myTag) {
                            findFlag = true;
                            if (userAnswer.get(j).oid != userAnswer.get(j).match) {
                                ((TextView) childView).setTextColor(getResources().getColor(R.color.question_error_text));
                            } else {
                                ((TextView) childView).setTextColor(getResources().getColor(R.color.common_txt_black));
                            }
                            break;
                        }
                    }

                    if (!findFlag) {
                        ((TextView) childView).setTextColor(getResources().getColor(R.color.question_error_text));
                    }

                }
            }
        } else {
            for (int i = 0; i < answerLayout.getChildCount(); i++) {
                answerLayout.getChildAt(i).setVisibility(GONE);
            }
        }

        return answerLayout;
    }

    /**
     * Children are added in a fixed order: the header, then an image-and-label pair for each
     * target, then the analysis header and analysis text. getUserAnswerView relies on the analysis
     * views being the last two.
     */
    private void buildAnswerView() {
        answerLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = DisplayUtils.dip2px(getContext(),5);

        answerLayout.setLayoutParams(lp);
        answerLayout.setOrientation(LinearLayout.VERTICAL);

        TextView answerText = createTextView(lp);
        answerText.setText("正确答案是：");
        answerText.setTextSize(18);
        answerLayout.addView(answerText);

        addTargetViews();

        TextView analysisText = createTextView(lp);
        analysisText.setText("解析:");
        analysisText.setTextSize(18);
        analysisText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        answerLayout.addView(analysisText);

        TextView analysis = createTextView(lp);
        analysis.setText(questionInfo.analysis);
        answerLayout.addView(analysis);

        if (TextUtils.isEmpty(questionInfo.analysis)) {
            analysisText.setVisibility(GONE);
            analysis.setVisibility(GONE);
        }
    }

    /**
     * Each target is shown with the image of the arrow that has the same id. An arrow with that id
     * must exist, because its img_url is read directly.
     */
    private void addTargetViews() {
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DisplayUtils.dip2px(getContext(), 80)
                , DisplayUtils.dip2px(getContext(), 80));
        imageParams.bottomMargin = DisplayUtils.dip2px(getContext(),3);

        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(DisplayUtils.dip2px(getContext(), 80)
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        tagParams.bottomMargin = DisplayUtils.dip2px(getContext(),10);

        for (int i = 0; i < detail.targets.size(); i++) {
            QTargetEntity target = detail.targets.get(i);
            QArrowEntity arrow = findArrow(target.id);

            SimpleDraweeView answerImageView = new SimpleDraweeView(getContext());
            answerImageView.setLayoutParams(imageParams);
            GenericDraweeHierarchy hierarchy = answerImageView.getHierarchy();
            hierarchy.setFadeDuration(300);
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(getResources().getDimensionPixelSize(R.dimen.question_round));
            roundingParams.setOverlayColor(getResources().getColor(R.color.quesion_wrong_bg));
            hierarchy.setRoundingParams(roundingParams);
            answerImageView.setHierarchy(hierarchy);
            // The rounded corners are drawn with an overlay colour instead of clipping the image.
            answerImageView.setImageURI(ImageLoader.toUri(arrow.img_url));

            answerLayout.addView(answerImageView);

            // The label is tagged with the target id so getUserAnswerView can match it against
            // TargetAnswer.oid. A target with text shows that text at full width and 16sp; one
            // without text shows its id centred at 22sp.
            TextView textView = createTextView(tagParams);
            textView.setTag(target.id);
            if (!DisplayUtils.isEmpty(target.text)) {
                textView.setText(target.text);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                textView.setLayoutParams(lp);
                textView.setTextSize(16);
            } else {
                textView.setText(String.valueOf(target.id));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(22);
            }
            answerLayout.addView(textView);
        }
    }

    /**
     * Each created text view starts black at 16sp, with the given layout params attached as they
     * are.
     */
    private TextView createTextView(LinearLayout.LayoutParams params) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(params);
        textView.setTextColor(getResources().getColor(R.color.common_txt_black));
        textView.setTextSize(16);
        return textView;
    }

    /**
     * Linear search over the arrows that returns the first arrow with a matching id, or null when
     * none matches.
     */
    private QArrowEntity findArrow(int arrowId) {
        QArrowEntity arrowEntity = null;
        for (int i = 0; i < detail.arrows.size(); i++) {
            if (detail.arrows.get(i).id == arrowId) {
                arrowEntity = detail.arrows.get(i);
                break;
            }
        }
        return arrowEntity;
    }

    /**
     * Only the stem text is handled; its click plays the stem audio.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_trunk_content:
                playAudio();
                break;
        }
    }

    /**
     * A null hornAnimation means the stem has no audio, so nothing plays. Otherwise the listener
     * is re-set on the player before each play, so the player's callbacks drive this view's horn.
     */
    @Override public void playAudio() {
        if (hornAnimation != null) {
            initAudioPlayer();
            audioPlayer.playStream(detail.trunk.audio_url, null, 1000);
        }
    }

    private void initAudioPlayer() {
        audioPlayer = MediaPlayerController.getInstance();
        playerListener = new PlaybackListener() {
            // Stopping alone would leave the horn on whatever frame it reached; selecting frame 0
            // puts it back at rest. onComplete does the same.
            @Override public void onStop() {
                if (hornAnimation != null) {
                    hornAnimation.stop();
                    hornAnimation.selectDrawable(0);
                }
            }

            @Override public void onStart() {
                if (hornAnimation != null) {
                    hornAnimation.start();
                }
            }

            @Override public void onPause() {

            }

            @Override public void onComplete() {
                if (hornAnimation != null) {
                    hornAnimation.stop();
                    hornAnimation.selectDrawable(0);
                }
            }
        };
        audioPlayer.setListener(playerListener);
    }

    /**
     * The new state is passed on to linkView so both views keep working from the same state
     * object.
     */
    @Override public void setState(QStateEntity questionState) {
        this.state = questionState;

        linkView.setQState(questionState);
    }
}
