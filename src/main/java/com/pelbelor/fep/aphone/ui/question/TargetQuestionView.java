/*
 * Shows a matching question in which the user fills each blank of a set of target sentences by
 * tapping one of a row of arrow buttons. bindQuestion drives setup: loadData builds the trunk
 * (plain or HTML text, optional image and audio horn), one FillBlankLayout2 per target and one
 * button per arrow, then init wires the clicks and the next button. Tapping a blank makes it
 * current and slides up the bottom arrow panel. Tapping an arrow records its id in userAnswers for
 * that blank and moves to the next blank, enabling submit and hiding the panel when no blank
 * accepts. userAnswers, currentBlank and blankViews are the shared state read by grading,
 * serialization and the result view.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.question.QArrowEntity;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.FlowLayout;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * bindQuestion must run before showUserAnswer, setState, isCorrect or getUserAnswerView, since
 * those walk blankViews and detailEntity, which only bindQuestion fills.
 */
public class TargetQuestionView extends QuestionView {
    private Context context;
    @ViewInject(R.id.tv_trunk_content)
    private TextView trunkContentView;
    @ViewInject(R.id.sdv_trunk_image)
    private SimpleDraweeView trunkImageView;
    @ViewInject(R.id.sv_scrollBody)
    private ScrollView scrollBody;
    @ViewInject(R.id.ll_targets)
    private LinearLayout targetsLayout;
    @ViewInject(R.id.btn_next)
    private Button nextButton;
    @ViewInject(R.id.ll_container)
    private LinearLayout containerLayout;
    @ViewInject(R.id.iv_arrow_hide)
    private ImageView arrowHideView;
    @ViewInject(R.id.fl_arrows)
    private FlowLayout arrowsLayout;

    /**
     * One layout per entry of detailEntity.targets, in the same order; moveToNextBlank, isCorrect
     * and getUserAnswerView all rely on this order.
     */
    private ArrayList<FillBlankLayout2> blankViews = new ArrayList<FillBlankLayout2>();

    public TargetQuestionView(Context context) {
        super(context);
        initView(context);
    }

    public TargetQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TargetQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public static TargetQuestionView create(Context context) {
        return new TargetQuestionView(context);
    }


    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.question_target_view, this, true);
        ViewUtils.inject(this);
    }

    private QStateEntity stateEntity;
    private QInfoEntity infoEntity;
    private QDetailEntity detailEntity;
    private FillBlankLayout2 currentBlank;
    private View.OnClickListener blankClickListener;
    /**
     * Each entry pairs a blank id (oid) with the chosen arrow id (match); it starts empty in
     * loadData, may be replaced by parsed saved answers, and is serialized as-is by
     * getUserAnswerString.
     */
    private ArrayList<QUserAnswerEntity.TargetAnswer> userAnswers;
    /**
     * Null exactly when the trunk has no audio url; playAudio and the playback callbacks use that
     * null as the no-audio flag.
     */
    public AnimationDrawable hornAnimation;
    private MediaPlayerController audioPlayer;
    private PlaybackController.PlaybackListener audioListener;
    /**
     * Set from the saved answer's can_submit, or by enableSubmit once no blank is left to select.
     */
    private boolean canSubmit = false;

    private LinearLayout userAnswerLayout;
    private LinearLayout.LayoutParams answerLayoutParams;

    @Override
    public void bindQuestion(QInfoEntity questionInfo, QStateEntity stateEntity) {
        // Context and both entities are stored before loadData, which reads detailEntity from
        // infoEntity and hands stateEntity to every blank; init then uses nextButton and
        // stateEntity.
        this.context = getContext();
        this.stateEntity = stateEntity;
        this.infoEntity = questionInfo;
        loadData();
        init();
    }

    @Override
    public QInfoEntity getQuestionInfo() {

        return infoEntity;
    }

    @Override
    public void loadData() {
        detailEntity = infoEntity.getQuestionDetail();
        userAnswers = new ArrayList<QUserAnswerEntity.TargetAnswer>();
        renderTrunk();
        renderTargets();
        renderArrows();
        // The next button starts disabled; only showUserAnswer or enableSubmit turn it on.
        nextButton.setEnabled(false);
    }

    @Override
    public void init() {
        trunkContentView.setOnClickListener(this);
        arrowHideView.setOnClickListener(this);
        super.setupButton(nextButton, stateEntity);
    }

    private void renderTrunk() {
        // An empty image url hides the image view instead of loading it.
        if (detailEntity.trunk.img_url.isEmpty()) {
            trunkImageView.setVisibility(GONE);
        }else {
            ImageLoader.display(trunkImageView,ImageLoader.toUri(detailEntity.trunk.img_url));
        }
        // For HTML content the plain text view is taken out of targetsLayout and a web view,
        // capped at screen height minus 200dp, is added in its place; renderTrunk runs before
        // renderTargets, so it still sits above the blanks.
        if (detailEntity.trunk.isHtmlText()){
            targetsLayout.removeView(trunkContentView);
            LimitedHeightWebView webView = new LimitedHeightWebView(getContext());
            LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            webViewParams.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(),40));
            webView.setMaxHeight(DisplayUtils.getScreenHeight(getContext())-DisplayUtils.dip2px(getContext(),200));
            webView.setLayoutParams(webViewParams);
            targetsLayout.addView(webView);
            webView.loadData(detailEntity.trunk.content, "text/html;charset=UTF-8", null);
            webView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        }else {
            trunkContentView.setText(detailEntity.trunk.content);
        }

        if (detailEntity.trunk.audio_url.isEmpty()) {
            trunkContentView.setCompoundDrawables(null, null, null, null);
            hornAnimation=null;
        } else {
            // The selector's current drawable is kept as the horn animation; its bounds are set to
            // 42dp square because setCompoundDrawables draws with the drawable's own bounds.
            StateListDrawable drawable = (StateListDrawable) getResources().getDrawable(R.drawable.horn_medium_selector);
            hornAnimation = (AnimationDrawable) drawable.getCurrent();
            drawable.setBounds(0, 0, DisplayUtils.dip2px(getContext(),42), DisplayUtils.dip2px(getContext(),42));
            trunkContentView.setCompoundDrawables(drawable, null, null, null);
            trunkContentView.setOnClickListener(this);
            drawable.setState(new int[]{android.R.attr.state_selected});
            drawable.setState(new int[]{});
        }
    }

    private void initAudio() {
        // Registers a fresh listener on the shared player on every play, so this view's horn
        // starts with playback and goes back to its first frame on stop or completion, while pause
        // leaves the frame as it is.
        audioPlayer = MediaPlayerController.getInstance();
        audioListener = new PlaybackController.PlaybackListener() {

            @Override
            public void onStop() {
                if (hornAnimation != null) {
                    hornAnimation.stop();
                    hornAnimation.selectDrawable(0);
                }
            }

            @Override
            public void onStart() {
                if (hornAnimation != null) {
                    hornAnimation.start();
                }
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onComplete() {
                if (hornAnimation != null) {
                    hornAnimation.stop();
                    hornAnimation.selectDrawable(0);
                }
            }
        };
        audioPlayer.setListener(audioListener);
    }

    private void renderArrows() {
        // The listener is created before the empty check, so arrowClickListener is set even when
        // there are no arrows.
        createArrowListener();
        if (detailEntity.arrows == null || detailEntity.arrows.size() == 0) return;
        arrowsLayout.removeAllViews();
        for (int i = 0; i < detailEntity.arrows.size(); i++) {
            Button btn = new Button(context);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            btn.setGravity(Gravity.CENTER);
            params.leftMargin = DisplayUtils.dip2px(context,7);
            params.bottomMargin = DisplayUtils.dip2px(context,7);
            btn.setLayoutParams(params);
            btn.setText(detailEntity.arrows.get(i).text.trim());
            // The tag carries the arrow entity itself, which the click listener reads back to know
            // which arrow was chosen.
            btn.setTag(detailEntity.arrows.get(i));
            btn.setBackgroundResource(R.drawable.question_target_fill);
            btn.setPadding(15, 0, 15, 0);
            btn.setTextSize(18);
            btn.setOnClickListener(arrowClickListener);
            arrowsLayout.addView(btn);
        }
    }

    private View.OnClickListener arrowClickListener;

    private void createArrowListener() {
        arrowClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The fill happens at once; the move to the next blank runs 10ms later on the UI
                // thread, after this click has returned.
                fillCurrentBlank((QArrowEntity) v.getTag());
                //延迟跳到下一个空
                TargetQuestionView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveToNextBlank();
                    }
                }, 10);
            }
        };
    }

    private void renderTargets() {
        // With no targets, no blank listener is made and blankViews stays empty.
        if (detailEntity.targets == null || detailEntity.targets.size() == 0) return;
        createBlankListener();
        for (int i = 0; i < detailEntity.targets.size(); i++) {
            FillBlankLayout2 blankLayout = new FillBlankLayout2(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = 20;
            blankLayout.setLayoutParams(layoutParams);
            blankLayout.setQStateEntity(stateEntity);
            blankLayout.setQuestionText(detailEntity.targets.get(i).text.trim());
            blankViews.add(blankLayout);
            // Each blank id is looked up as an arrow id; a blank with no matching arrow gets null
            // as its right answer.
            setRightAnswers(blankLayout);
            blankLayout.setBlankClickListener(blankClickListener);
            targetsLayout.addView(blankLayout);
        }
    }

    //设置填空的正确答案
    private void setRightAnswers(FillBlankLayout2 blankLayout) {
        List<Integer> blankIds = blankLayout.getBlankIds();
        for (int i = 0; i < blankIds.size(); i++) {
            blankLayout.putRightAnswer(blankIds.get(i), findArrowById(blankIds.get(i)));
        }
    }

    //设置填空的答案
    private void setUserAnswers(FillBlankLayout2 blankLayout) {
        // Saved answers are walked in order; an answer whose oid is one of this layout's ids is
        // applied if its match names a known arrow, then that id is struck out, so a repeated oid
        // counts only once and the walk stops when no id is left. Example: ids [3,5] and answers
        // 5→2, 3→9, 5→4 apply 5→2 and 3→9, then break before 5→4.
        List<Integer> targetIds = blankLayout.getBlankIds();
        for (int i = 0; i < userAnswers.size(); i++) {
            if (targetIds.size() <= 0) break;
            QUserAnswerEntity.TargetAnswer userAnswer = userAnswers.get(i);
            if (targetIds.contains(userAnswer.oid)) {
                QArrowEntity match = findArrowById(userAnswer.match);
                if (match != null) {
                    blankLayout.putUserAnswer(userAnswer.oid, match);
                }
                // Integer.valueOf makes remove drop the element equal to the id, not the element
                // at that index.
                targetIds.remove(Integer.valueOf(userAnswer.oid));
            }
        }
    }

    //通过箭头id获取箭头
    private QArrowEntity findArrowById(int arrowId) {
        // Linear scan that returns the first arrow with this id, or null if none has it.
        for (int i = 0; i < detailEntity.arrows.size(); i++) {
            if (detailEntity.arrows.get(i).id == arrowId) {
                return detailEntity.arrows.get(i);
            }
        }
        return null;
    }

    private void createBlankListener() {
        blankClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the result-showing schema blanks cannot be selected.
                if (stateEntity.questionSchema.equals(QSchema.Schema_Show_Result)) return;
                for (FillBlankLayout2 blank : blankViews) {
                    //cancel other blanks
                    if (!v.getParent().equals(blank)) {
                        blank.clearSelection();
                    } else {
                        currentBlank = blank;
                    }
                }
                showSubmitPanel();
            }
        };
    }

    @SuppressWarnings("serial")
    @Override
    public void showUserAnswer(QUserAnswerEntity mUserAnswer) {
        // can_submit is copied even when the saved answer has no answer text.
        if (mUserAnswer != null) canSubmit=mUserAnswer.can_submit;
        if (mUserAnswer != null && mUserAnswer.answer != null && !"".equals(mUserAnswer.answer)) {
            TypeToken<ArrayList<QUserAnswerEntity.TargetAnswer>> typeToken = new TypeToken<ArrayList<QUserAnswerEntity.TargetAnswer>>() {
            };
            try {
                // On a parse failure the exception is only printed and userAnswers keeps the list
                // it held before.
                userAnswers = Response.getGson().fromJson(mUserAnswer.answer.toString(), typeToken.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Every blank is enabled, whether or not a saved answer applied to it.
        for (int i = 0; i < blankViews.size(); i++) {
            setUserAnswers(blankViews.get(i));
            blankViews.get(i).enableBlanks();
        }
        if (mUserAnswer != null) nextButton.setEnabled(mUserAnswer.can_submit);
    }

    @Override
    public void clearState() {
        for (int i = 0; i < blankViews.size(); i++) {
            blankViews.get(i).disableBlanks();
        }
    }

    @Override
    public int getDegree() {
        return infoEntity.degree_value;
    }

    @Override
    public boolean canSubmit() {
        return canSubmit;
    }

    @Override
    public boolean isCorrect() {
        // Returns false at the first blank that is not right, so true needs every blank correct;
        // with no blanks the loop never runs and the result is true.
        boolean isRight = false;
        Logger.log("===============================answer " + infoEntity.question_guid + " isRight start==============================");
        for (int i = 0; i < blankViews.size(); i++) {
            if (!blankViews.get(i).isAnswerCorrect()) {
                Logger.log("===============================answer " + infoEntity.question_guid + " isRight end==============================");
                return isRight;
            }
        }
        Logger.log("===============================answer " + infoEntity.question_guid + " isRight end==============================");
        isRight = true;
        return isRight;
    }

    @Override
    public String getUserAnswerString() {
        // Serializes userAnswers as a JSON array of oid and match pairs, in the order they were
        // added or parsed.
        return Response.getGson().toJson(userAnswers);
    }

    private void moveToNextBlank() {
        // Searches forward from the current layout, then wraps round from the first layout up to
        // and including the current one, and the first layout whose selectNextBlank returns true
        // becomes current. With three layouts and current index 1 the order is 1, 2, then 0, 1.
        int currentPosition = blankViews.indexOf(currentBlank);
        int firstPosition = currentPosition;
        boolean flag = false;
        for (int i = firstPosition; i < blankViews.size(); i++) {
            //如果后面还有空白没选中，选中下一个
            if (blankViews.get(i).selectNextBlank()) {
                currentBlank = blankViews.get(i);
                flag = true;
                break;
            }
        }
        if (!flag) {
            for (int i = 0; i < firstPosition + 1; i++) {
                //选中前面没有填的空白
                if (blankViews.get(i).selectNextBlank()) {
                    currentBlank = blankViews.get(i);
                    flag = true;
                    break;
                }
            }
        }
        // No layout accepted a selection, so submit is enabled and the arrow panel is hidden.
        if (!flag) {
            enableSubmit();
            hideSubmitPanel();
        }
        //保证底部的填空滚动至最下方空白上方
        TargetQuestionView.this.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToCurrentBlank();
            }
        }, 50);

    }

    private void scrollToCurrentBlank() {
        // Puts the blank's bottom plus 20px at the bottom edge of the scroll view: a blank bottom
        // of 900 in a 600px high view gives a target scroll of 900 + 20 - 600 = 320.
        scrollBody.smoothScrollTo(0, currentBlank.getBottom() + 20 - scrollBody.getHeight());
    }


    private void fillCurrentBlank(QArrowEntity arrow) {
        // Needs currentBlank set by a blank click. An entry for the current target id has its
        // match replaced; otherwise a new pair is appended, so this path keeps one entry per blank
        // id.
        currentBlank.setCurrentTargetAnswer(arrow);
        for (int i = 0; i < userAnswers.size(); i++) {
            if (userAnswers.get(i).oid == currentBlank.getCurrentTargetId()) {
                userAnswers.get(i).match = arrow.id;
                return;
            }
        }
        QUserAnswerEntity.TargetAnswer userAnswer = new QUserAnswerEntity.TargetAnswer();
        userAnswer.oid = currentBlank.getCurrentTargetId();
        userAnswer.match = arrow.id;
        userAnswers.add(userAnswer);
    }

    public void showSubmitPanel() {
        // Already visible means already shown, so a further blank tap does not replay the
        // slide-in.
        if (containerLayout.getVisibility() == View.VISIBLE) return;
        Animation moveInAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_move_in);
        moveInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                containerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollBody.getLayoutParams();
                RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
                // With the panel up, the scroll view's bottom margin becomes the panel height
                // minus the button and its vertical margins, so content is not covered: panel 400,
                // button 60 and margins 10 and 10 give 400 - 60 - 10 - 10 = 320.
                layoutParams.bottomMargin = containerLayout.getHeight()
                        - nextButton.getHeight() - btnParams.bottomMargin - btnParams.topMargin;
                scrollBody.setLayoutParams(layoutParams);

                TargetQuestionView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls only when the current blank's bottom, after subtracting the
                        // scroll offset, falls below the shortened scroll view.
                        if (currentBlank.getBottom() + 20 - scrollBody.getScrollY() > scrollBody.getBottom()) {
                            scrollToCurrentBlank();
                        }
                    }
                }, 20);
            }
        });
        moveInAnimation.setDuration(300);
        containerLayout.startAnimation(moveInAnimation);
    }

    public void hideSubmitPanel() {
        // Returns early if already hidden; clearAnimation stops a running slide-in before the
        // slide-out starts.
        if (containerLayout.getVisibility() == View.INVISIBLE) return;
        containerLayout.clearAnimation();
        Animation moveOutAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_move_out);
        moveOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Hiding the panel and giving the scroll view its full height happen at the start
                // of the slide-out, not at its end.
                containerLayout.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollBody.getLayoutParams();
                layoutParams.bottomMargin = 0;
                scrollBody.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        moveOutAnimation.setDuration(300);
        containerLayout.startAnimation(moveOutAnimation);
    }

    //打开提交按钮
    private void enableSubmit() {
        canSubmit = true;
        nextButton.setEnabled(true);
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_trunk_content:
                playAudio();
                break;
            case R.id.iv_arrow_hide:
                hideSubmitPanel();
                // Closing the panel also drops the current blank and clears the selection on every
                // blank.
                currentBlank = null;
                for (FillBlankLayout2 blankLayout : blankViews) {
                    blankLayout.clearSelection();
                }
                break;
        }
    }

    @Override
    public void playAudio() {
        // hornAnimation is non-null only when the trunk has an audio url, so a trunk without audio
        // plays nothing.
        if (hornAnimation != null) {
            initAudio();
            audioPlayer.playStream(detailEntity.trunk.audio_url, null, 1000);
        }
    }

    @Override
    public View getUserAnswerView() {
        // Built once and cached: child 0 is the answer title, children 1 to n hold one line per
        // blank in blankViews order, then come the analysis title and text, hidden when analysis
        // is empty; all children share one layout params object.
        if(userAnswerLayout==null){
            userAnswerLayout = new LinearLayout(getContext());
            userAnswerLayout.setOrientation(LinearLayout.VERTICAL);
            answerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            answerLayoutParams.bottomMargin = DisplayUtils.dip2px(context,8);
            TextView resultTitle = new TextView(getContext());
            resultTitle.setLayoutParams(answerLayoutParams);
            resultTitle.setTextSize(18);
            resultTitle.setTextColor(getResources().getColor(R.color.common_txt_black));
            resultTitle.setText("正确答案是 ：");
            userAnswerLayout.addView(resultTitle);
            for (int i = 0; i < blankViews.size(); i++) {
                TextView stateView = new TextView(context);
                stateView.setLayoutParams(answerLayoutParams);
                stateView.setTextSize(16);
                stateView.setTextColor(getResources().getColor(R.color.common_txt_black));
                userAnswerLayout.addView(stateView);
            }
            TextView resolutionTitle = new TextView(context);
            resolutionTitle.setLayoutParams(answerLayoutParams);
            resolutionTitle.setTextColor(getResources().getColor(R.color.common_txt_black));
            resolutionTitle.setText("解析:");
            resolutionTitle.setTextSize(18);
            resolutionTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            userAnswerLayout.addView(resolutionTitle);
            TextView resolutionContent = new TextView(context);
            resolutionContent.setLayoutParams(answerLayoutParams);
            resolutionContent.setTextColor(getResources().getColor(R.color.common_txt_black));
            resolutionContent.setText(infoEntity.analysis);
            resolutionContent.setTextSize(16);
            userAnswerLayout.addView(resolutionContent);
            if(TextUtils.isEmpty(infoEntity.analysis)){
                resolutionContent.setVisibility(GONE);
                resolutionTitle.setVisibility(GONE);
            }
        }
        // Every call refreshes the lines: when any blank is wrong each line shows its blank's
        // result string parsed as HTML, and when all are right the title and the lines are hidden.
        boolean isCorrect = isCorrect();
        for (int i = 0; i < blankViews.size(); i++) {
            // i + 1 skips the title at index 0.
            TextView textView = (TextView) userAnswerLayout.getChildAt(i + 1);
            if (!isCorrect) {
                textView.setText(Html.fromHtml(blankViews.get(i).getResultString()));
                textView.setVisibility(VISIBLE);
            } else {
                textView.setVisibility(GONE);
            }
        }
        userAnswerLayout.getChildAt(0).setVisibility(isCorrect?GONE:VISIBLE);
        return userAnswerLayout;
    }

    @Override
    public void setState(QStateEntity mStateEntity) {
        // The new state is pushed to every blank, so blanks made in loadData follow the change.
        this.stateEntity = mStateEntity;
        for (int i = 0; i < blankViews.size(); i++) {
            blankViews.get(i).setQStateEntity(stateEntity);
        }
    }
}
