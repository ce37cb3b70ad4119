/*
 * Shows a choice question: bindQuestion stores the question info and state, then loadData splits
 * the comma-separated answer, fills the stem (image, plain or HTML text, optional audio horn) and
 * builds one clickable view per option, each tagged with its QArrowEntity. A click toggles that
 * option's id in selectedIds, and in single-choice mode it clears the others first. The next
 * button is enabled only while at least one id is selected. showUserAnswer restores a saved
 * selection from a JSON list of ids, and clearState marks the correct options instead.
 * getUserAnswerView fills a lazily built panel with the correct answer and the analysis, while the
 * state's schema decides whether option views accept clicks.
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
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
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
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择题视图
 */
public class ChooseQuestionView extends QuestionView {

    @ViewInject(R.id.btn_next)
    private Button nextButton;//下一步
    @ViewInject(R.id.ll_arrows)
    private LinearLayout arrowsLayout;//选项布局

    private QStateEntity state;//题目状态
    private QInfoEntity info;//题目信息
    private QDetailEntity detail;//题目详情
    /**
     * Split from info.answer on commas; entries are option ids as strings, matched against
     * arrow.id through String.valueOf in clearState and Integer.valueOf in isCorrect and
     * getUserAnswerView.
     */
    private String[] correctAnswers;//答案
    /**
     * True for every model_id other than 5; when false, each option click first clears all earlier
     * selections.
     */
    private boolean multiChoice;//是否是多选题

    private PlaybackListener playerListener;//播放监听器
    @ViewInject(R.id.tv_trunk_content)
    private TextView contentText;//题目内容
    @ViewInject(R.id.sdv_trunk_image)
    private SimpleDraweeView trunkImage;//图片
    private MediaPlayerController audioPlayer;//音频播放控制器
    /**
     * Non-null only when the stem has an audio url; playAudio and the playback callbacks check it
     * for null before touching the horn.
     */
    public AnimationDrawable hornAnimation;//声音动画
    private TextView answerText;//用于显示正确答案
    private FlowLayout imagesLayout;

    private LinearLayout answerContainer;// 答案解析容器
    /**
     * Every option view built by addArrowViews, in option order; each view's tag holds the
     * QArrowEntity used for selection and answer matching.
     */
    private ArrayList<View> arrowViews = new ArrayList<>();
    /**
     * Replaced wholesale by showUserAnswer; canSubmit, isCorrect and getUserAnswerString all read
     * it.
     */
    private List<Integer> selectedIds = new ArrayList<>();//已选选项的id

    public ChooseQuestionView(Context context) {
        super(context);
        initView(context);
    }

    public ChooseQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChooseQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public static ChooseQuestionView newInstance(Context context) {
        return new ChooseQuestionView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.question_choose_view, this, true);
        ViewUtils.inject(this);
    }

    @Override
    public void bindQuestion(QInfoEntity info, QStateEntity state) {
        // Both fields are set before loadData and init, which read info and state respectively.
        this.state = state;
        this.info = info;
        loadData();
        init();
    }

    @Override
    public QInfoEntity getQuestionInfo() {
        return info;
    }

    @Override
    public void init() {
        setupButton(nextButton, state);
        // Starts disabled; it is enabled again only by a click that leaves a selection, or by
        // showUserAnswer passing on can_submit.
        nextButton.setEnabled(false);
    }

    @Override
    public void loadData() {
        detail = info.getQuestionDetail();
        // Example: an answer of " 3,7 " trims and splits to {"3","7"}.
        correctAnswers = info.answer.trim().split(",");
        multiChoice = info.model_id != 5;
        fillTrunk();
        addArrowViews();
    }

    /**
     * 填充题干
     */
    private void fillTrunk() {
        // img_url and audio_url must be non-null, since isEmpty is called on them directly.
        if (detail.trunk.img_url.isEmpty()) {
            trunkImage.setVisibility(GONE);
        } else {
            ImageLoader.display(trunkImage, ImageLoader.toUri(detail.trunk.img_url));
        }

        // For HTML stems the text view becomes the audio prompt (or is hidden), and the HTML goes
        // into a height-capped web view inserted right after it inside arrowsLayout. That extra
        // child is why addArrowViews keeps three leading children instead of two.
        if (detail.trunk.isHtmlText()) {
            if (!detail.trunk.audio_url.isEmpty()) {
                contentText.setText("播放音频");
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentText.getLayoutParams();
                params.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 8));
            } else {
                contentText.setVisibility(GONE);
            }

            LimitedHeightWebView webView = new LimitedHeightWebView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 40));
            webView.setMaxHeight(DisplayUtils.getScreenHeight(getContext()) - DisplayUtils.dip2px(getContext(), 200));
            webView.setLayoutParams(params);
            webView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
            // Inserting at the text view's index plus one keeps the web view between the stem and
            // the option views appended later.
            arrowsLayout.addView(webView, arrowsLayout.indexOfChild(contentText) + 1);

            webView.loadData(detail.trunk.content, "text/html;charset=UTF-8", null);
        } else {
            contentText.setText(detail.trunk.content);
        }

        // With no audio the horn is cleared so playAudio does nothing. Otherwise the selector's
        // current drawable is kept as the AnimationDrawable that the playback listener starts and
        // stops.
        if (detail.trunk.audio_url.isEmpty()) {
            hornAnimation = null;
            contentText.setCompoundDrawables(null, null, null, null);
        } else {
            final StateListDrawable drawable = (StateListDrawable) getResources().getDrawable(R.drawable.horn_medium_selector);
            hornAnimation = (AnimationDrawable) drawable.getCurrent();
            drawable.setBounds(0, 0, DisplayUtils.dip2px(getContext(), 42), DisplayUtils.dip2px(getContext(), 42));
            contentText.setCompoundDrawables(drawable, null, null, null);
            contentText.setOnClickListener(this);
            // Setting the selected state and then the empty state leaves the selector showing its
            // default-state drawable.
            drawable.setState(new int[]{android.R.attr.state_selected});
            drawable.setState(new int[]{});
        }
    }

    /**
     * 注册监听器
     */
    private void registerAudioListener() {
        // The listener object is created once and reused, but it is set on the controller from
        // getInstance every time playback starts.
        audioPlayer = MediaPlayerController.getInstance();
        if (playerListener == null) {
            playerListener = new PlaybackListener() {
                // Stop and complete both halt the horn and reset it to frame 0; pause leaves it as
                // it is.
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
        }
        audioPlayer.setListener(playerListener);
    }

    /**
     * 添加显示选项
     */
    private void addArrowViews() {
        // Keeps the fixed leading children (two, or three when fillTrunk inserted the web view)
        // and removes earlier option views, so rebinding does not duplicate options.
        if (detail.trunk.isHtmlText()) {
            arrowsLayout.removeViews(3, arrowsLayout.getChildCount() - 3);
        } else {
            arrowsLayout.removeViews(2, arrowsLayout.getChildCount() - 2);
        }
        arrowViews.clear();

        // Consecutive image options are paired into one two-slot row, and i advances an extra step
        // when the next option also has an image. Example: options [img A, img B, img C, text D]
        // give rows (A,B), (C, empty slot) and a text row D. An option with neither image nor text
        // gets no view.
        for (int i = 0; i < detail.arrows.size(); i++) {
            QArrowEntity arrow = detail.arrows.get(i);
            if (!TextUtils.isEmpty(arrow.img_url)) {
                LinearLayout layout = (LinearLayout) inflate(getContext(), R.layout.question_choose_image_item, null);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                SimpleDraweeView item1 = (SimpleDraweeView) layout.getChildAt(0);
                SimpleDraweeView item2 = (SimpleDraweeView) layout.getChildAt(1);
                item1.setImageURI(ImageLoader.toUri(arrow.img_url));
                item1.setTag(arrow);
                item1.setOnClickListener(this);
                arrowViews.add(item1);

                if (i + 1 < detail.arrows.size() && !TextUtils.isEmpty(detail.arrows.get(i + 1).img_url)) {
                    QArrowEntity arrow2 = detail.arrows.get(i + 1);
                    item2.setImageURI(ImageLoader.toUri(arrow2.img_url));
                    item2.setTag(arrow2);
                    item2.setOnClickListener(this);
                    arrowViews.add(item2);
                    i++;
                } else {
                    // INVISIBLE rather than GONE, so the empty slot still takes its space in the
                    // row.
                    item2.setVisibility(INVISIBLE);
                }

                arrowsLayout.addView(layout);

            } else if (!TextUtils.isEmpty(arrow.text)) {
                TextView textView = new TextView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(getContext(), 47));
                params.setMargins(0, DisplayUtils.dip2px(getContext(), 12), 0, DisplayUtils.dip2px(getContext(), 13));
                textView.setLayoutParams(params);
                textView.setTextColor(getResources().getColor(R.color.common_txt_black));
                textView.setBackgroundResource(R.drawable.question_choose_selector);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(DisplayUtils.dip2px(getContext(), 20), 0, DisplayUtils.dip2px(getContext(), 20), 0);
                textView.setTextSize(16f);
                textView.setOnClickListener(this);
                textView.setText(arrow.text);
                textView.setTag(arrow);
                arrowsLayout.addView(textView);
                arrowViews.add(textView);
            }
        }
    }

    /**
     * Options are locked when the schema is Schema_Show_Result and unlocked for any other schema.
     */
    private void updateClickable() {
        if (state.questionSchema.equals(QSchema.Schema_Show_Result)) {
            for (int i = 0; i < arrowViews.size(); i++) {
                arrowViews.get(i).setClickable(false);
            }
        } else {
            for (int i = 0; i < arrowViews.size(); i++) {
                arrowViews.get(i).setClickable(true);
            }
        }
    }

    /**
     * 显示学生的答案
     */
    @Override
    public void showUserAnswer(QUserAnswerEntity answerEntity) {
        // Selection visuals are reset and clickability reapplied before the saved answer is
        // applied on top.
        clearSelection();
        updateClickable();

        // Starts empty, so a null entity or an empty answer leaves canSubmit false.
        selectedIds = new ArrayList<>();
        if (answerEntity != null && !DisplayUtils.isEmpty(answerEntity.answer)) {
            TypeToken<List<Integer>> type = new TypeToken<List<Integer>>() {
            };
            try {
                // The saved answer is parsed as a JSON integer list such as "[2,5]"; if parsing
                // throws, selectedIds stays the empty list.
                selectedIds = Response.getGson().fromJson(answerEntity.answer.toString(), type.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (selectedIds.size() > 0) {
                for (int j = 0; j < arrowViews.size(); j++) {
                    QArrowEntity arrow = (QArrowEntity) arrowViews.get(j).getTag();
                    if (arrow != null && selectedIds.contains(arrow.id)) {
                        arrowViews.get(j).setSelected(true);
                        setSimpleDraweeBorder(arrowViews.get(j));
                    }
                }
            }
        }

        // The button follows the entity's can_submit rather than the restored selection; with a
        // null entity its enabled state is left unchanged.
        if (answerEntity != null) {
            nextButton.setEnabled(answerEntity.can_submit);
        }
    }

    /**
     * 设置标准答案
     */
    @Override
    public void clearState() {
        // After clearing, marks every option whose id string equals an entry of correctAnswers, so
        // the view shows the standard answer rather than the user's.
        clearSelection();
        for (int i = 0; i < correctAnswers.length; i++) {
            String str = correctAnswers[i];
            for (int j = 0; j < arrowViews.size(); j++) {
                QArrowEntity arrow = (QArrowEntity) arrowViews.get(j).getTag();
                if (arrow != null && str.equals(String.valueOf(arrow.id))) {
                    arrowViews.get(j).setSelected(true);
                    setSimpleDraweeBorder(arrowViews.get(j));
                }
            }
        }
    }

    /**
     * Resets only the views and image borders; selectedIds is left untouched.
     */
    private void clearSelection() {
        for (int i = 0; i < arrowViews.size(); i++) {
            arrowViews.get(i).setSelected(false);
            setSimpleDraweeBorder(arrowViews.get(i));
        }
    }

    @Override
    public int getDegree() {
        return info.degree_value;
    }

    @Override
    public boolean canSubmit() {
        return selectedIds.size() > 0;
    }

    @Override
    public boolean isCorrect() {
        // The stored user answer must be non-null. An if_right of 1 decides at once; otherwise the
        // selection must match correctAnswers in size and contain each of them. Example: answers
        // {"2","4"} with selection [4,2] is correct, while [2] or [2,4,6] is not.
        QUserAnswerEntity userAnswerEntity = info.getUserAnswer();
        if (userAnswerEntity.if_right == 1)
            return true;
        if (correctAnswers.length != selectedIds.size())
            return false;
        for (String answer : correctAnswers) {
            if (!selectedIds.contains(Integer.valueOf(answer.trim())))
                return false;
        }
        return true;
    }

    @Override
    public String getUserAnswerString() {
        // Example: a selection of [3, 7] gives "[3,7]", the same JSON shape that showUserAnswer
        // parses back.
        return selectedIds.toString().replace(" ", "").trim();
    }

    @Override
    public View getUserAnswerView() {
        // The panel is built once and reused; each call empties the image row and refreshes the
        // rest.
        if (answerContainer == null)
            createAnalysisViews();
        imagesLayout.removeAllViews();

        // Wrong answer: shows the heading and lists each correct option, with images as thumbnails
        // in imagesLayout and texts as HTML lines in answerText.
        if (!isCorrect()) {
            answerContainer.getChildAt(0).setVisibility(VISIBLE);

            // A single params object is shared by all thumbnails: 66dp squares with 8dp left and
            // bottom margins.
            ViewGroup.MarginLayoutParams imageViewParams = new ViewGroup.MarginLayoutParams(
                    DisplayUtils.dip2px(getContext(), 66), DisplayUtils.dip2px(getContext(), 66));
            imageViewParams.leftMargin = DisplayUtils.dip2px(getContext(), 8);
            imageViewParams.bottomMargin = DisplayUtils.dip2px(getContext(), 8);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < correctAnswers.length; i++) {
                QArrowEntity arrow = findArrowById(Integer.valueOf(correctAnswers[i].trim()));
                // Ids not found among the options are skipped.
                if (arrow == null)
                    continue;
                if (!TextUtils.isEmpty(arrow.img_url)) {
                    SimpleDraweeView imageView = new SimpleDraweeView(getContext());
                    imageView.setLayoutParams(imageViewParams);

                    GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
                    hierarchy.setFadeDuration(300);
                    hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                    RoundingParams roundingParams = RoundingParams.fromCornersRadius(
                            getResources().getDimensionPixelSize(R.dimen.question_round));
                    roundingParams.setOverlayColor(getResources().getColor(R.color.quesion_wrong_bg));
                    roundingParams.setRoundAsCircle(false);
                    hierarchy.setRoundingParams(roundingParams);
                    imageView.setHierarchy(hierarchy);

                    imageView.setImageURI(ImageLoader.toUri(arrow.img_url));
                    imagesLayout.addView(imageView);
                } else if (!TextUtils.isEmpty(arrow.text)) {
                    // In multiple choice, a correct text option the user did not pick is wrapped
                    // in a font color tag. Example: answer 2,4 with selection [2] and option texts
                    // B and D emits "B<br/>" then "D" inside the tag, followed by "<br/>".
                    if (multiChoice && !selectedIds.contains(arrow.id))
                        sb.append("<font color=\"#E60012\">");
                    sb.append(arrow.text);
                    if (multiChoice && !selectedIds.contains(arrow.id))
                        sb.append("</font>");
                    sb.append("<br/>");
                }
            }

            String answer = sb.toString();
            // The image row is hidden when no correct option had an image, and answerText when
            // none had text.
            if (imagesLayout.getChildCount() == 0)
                imagesLayout.setVisibility(View.GONE);
            else
                imagesLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(answer)) {
                answerText.setText(Html.fromHtml(answer));
                answerText.setVisibility(View.VISIBLE);
            } else
                answerText.setVisibility(View.GONE);
        } else {
            // Correct answer: with five children this hides indices 0 to 2 (heading, answer text,
            // image row) and leaves the analysis header and text.
            for (int i = 0; i < answerContainer.getChildCount() - 2; i++)
                answerContainer.getChildAt(i).setVisibility(View.GONE);
        }

        return answerContainer;
    }

    /**
     * Builds five children in a fixed order (heading, answer text, image row, analysis header,
     * analysis text); getUserAnswerView relies on child 0 and on the last two by index. All
     * children share one LayoutParams with an 8dp bottom margin, and the analysis is read from
     * info only here.
     */
    private void createAnalysisViews() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = DisplayUtils.dip2px(getContext(), 8);

        answerContainer = new LinearLayout(getContext());
        answerContainer.setLayoutParams(params);
        answerContainer.setOrientation(LinearLayout.VERTICAL);

        TextView correctText = createTextView(params);
        correctText.setText("正确答案是：");
        correctText.setTextSize(18f);
        answerContainer.addView(correctText);

        answerText = createTextView(params);
        answerText.setLineSpacing(0, 1.3f);
        answerContainer.addView(answerText);

        imagesLayout = new FlowLayout(getContext());
        imagesLayout.setLayoutParams(params);
        answerContainer.addView(imagesLayout);

        TextView analysisHeader = createTextView(params);
        analysisHeader.setText("解析:");
        analysisHeader.setTextSize(18f);
        analysisHeader.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        answerContainer.addView(analysisHeader);

        TextView analysisText = createTextView(params);
        analysisText.setText(info.analysis);
        answerContainer.addView(analysisText);

        if (TextUtils.isEmpty(info.analysis)) {
            analysisText.setVisibility(View.GONE);
            analysisHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Shared styling for the panel's text views: black 16sp text on the params given.
     */
    private TextView createTextView(LinearLayout.LayoutParams params) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(params);
        textView.setTextColor(getResources().getColor(R.color.common_txt_black));
        textView.setTextSize(16f);
        return textView;
    }

    /**
     * Linear search that returns the first option with the id, or null when none matches.
     */
    private QArrowEntity findArrowById(int id) {
        QArrowEntity arrow = null;
        for (int i = 0; i < detail.arrows.size(); i++) {
            if (detail.arrows.get(i).id == id) {
                arrow = detail.arrows.get(i);
                break;
            }
        }
        return arrow;
    }

    @Override
    public void onClick(View v) {
        // The stem text view plays audio; any other click counts as an option only if its tag is a
        // QArrowEntity.
        switch (v.getId()) {
            case R.id.tv_trunk_content:
                playAudio();
                break;
            default:
                if (v.getTag() == null || !(v.getTag() instanceof QArrowEntity))
                    return;
                QArrowEntity arrow = (QArrowEntity) v.getTag();

                // In single choice everything is cleared first, so v.isSelected() below is false
                // and the clicked option always ends up as the only selection, even when tapped
                // again.
                if (!multiChoice) {
                    selectedIds.clear();
                    clearSelection();
                }

                if (!v.isSelected()) {
                    selectedIds.add(arrow.id);
                } else {
                    // The cast to Integer makes List.remove(Object) remove the id value rather
                    // than the element at that index.
                    selectedIds.remove((Integer) arrow.id);
                }
                v.setSelected(!v.isSelected());
                setSimpleDraweeBorder(v);

                updateNextButton();
                break;
        }
    }

    /**
     * Only image options get a border: thick title color when selected, thin gray otherwise. The
     * rounding params are changed and then set back on the hierarchy to apply them.
     */
    private void setSimpleDraweeBorder(View view) {
        if (view instanceof SimpleDraweeView) {
            RoundingParams roundingParams = ((SimpleDraweeView) view).getHierarchy().getRoundingParams();
            if (view.isSelected()) {
                roundingParams.setBorder(getResources().getColor(R.color.common_title_bg_color), 6.0f);
            } else {
                roundingParams.setBorder(getResources().getColor(R.color.image_border_gray), 1.0f);
            }
            roundingParams.setRoundAsCircle(false);
            ((SimpleDraweeView) view).getHierarchy().setRoundingParams(roundingParams);
        }
    }

    private void updateNextButton() {
        if (canSubmit()) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void setState(QStateEntity state) {
        // Changing state only updates clickability; current selections are kept.
        this.state = state;
        updateClickable();
    }

    @Override
    public void playAudio() {
        // Plays only when fillTrunk found an audio url; the listener is registered first so that
        // onStart animates the horn.
        if (hornAnimation != null) {
            registerAudioListener();
            audioPlayer.playStream(detail.trunk.audio_url, null, 1000);
        }
    }
}
