/*
 * Shows dubbing sentences in a RecyclerView with one footer row after them that holds a preview
 * button. Every position is its own view type, so onCreateViewHolder can tell the footer from the
 * sentence rows by position. Only the row at selectedPosition opens its dubbing area and is
 * reported to the listener through onItemBound, unless suppressScoring skips that one call. The
 * English text gets a span for each word; when evaluation is enabled and the entity has
 * last_yun_json, WordScoreHighlighter applies the word scores. A medal shows the last score, and
 * tapping it fills and shows one popup that all rows share.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import zhl.common.utils.DisplayUtils;
import com.pelbelor.fep.aphone.activity.dubbing.AudioScoreIntroductionActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.entity.dubbing.DubEntity;
import com.pelbelor.fep.aphone.ui.HighlightSpan;
import com.pelbelor.fep.aphone.ui.MilkCartonProgress;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.WordScoreHighlighter;
import com.pelbelor.gjyy.aphone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DubbingScoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private PopupWindow scorePopup;
    /**
     * Medal drawables are loaded once in the constructor and reused on every bind;
     * updateScoreViews picks one by starCount, 0 through 4.
     */
    private Drawable platinumMedal;
    private Drawable goldMedal;
    private Drawable silverMedal;
    private Drawable copperMedal;
    private Drawable pityMedal;
    /**
     * Rows read entries with get(position), so the keys are expected to run from 0 to size - 1.
     */
    private SparseArray<DubEntity> dubEntities;
    /**
     * Pixel size of 1dp, used to work out the popup's x offset.
     */
    private final int unitPx;
    /**
     * Starts at 0, so the first sentence is open until setSelectedPosition is called.
     */
    private int selectedPosition;
    private LayoutInflater inflater;
    private DubbingActionListener listener;
    /**
     * One-shot flag: the next bind of the selected row clears it instead of calling onItemBound.
     */
    private boolean suppressScoring = false;
    private boolean evaluationEnabled = false;
    /**
     * Shared by all rows: after any grade hint is tapped, updateScoreViews keeps every hint hidden
     * for as long as this adapter lives.
     */
    private boolean introClicked = false;

    public DubbingScoreAdapter(Context context, SparseArray<DubEntity> dubEntities, DubbingActionListener listener, boolean reviewModel) {
        this.context = context;
        this.dubEntities = dubEntities;
        unitPx = DisplayUtils.dip2px(context, 1.0F);
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;
        //是否具有朗读评测权限
        this.evaluationEnabled = reviewModel || CoursePurview.hasPurview("ZHL_DUB_EVALUATION");
        // Both must run before any bind, because the medal click handler uses scorePopup and the
        // ScorePopupHolder tag.
        loadMedals(context);
        initScorePopup(context);
    }

    /**
     * Builds the single popup that every row reuses; its holder is stored as the content view's
     * tag so the click handler can refill it with each row's scores.
     */
    private void initScorePopup(Context context) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.dub_score_popup_window, null);
        popupView.setTag(new ScorePopupHolder(popupView));
        scorePopup = new PopupWindow(popupView);
        scorePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        scorePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        scorePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//消除外部背景
        scorePopup.setOutsideTouchable(true); //可被外部点击关闭弹出框
        scorePopup.setFocusable(true);//可获取焦点
    }

    private void loadMedals(Context context) {
        platinumMedal = ContextCompat.getDrawable(context, R.drawable.ic_platinum_medal);
        goldMedal = ContextCompat.getDrawable(context, R.drawable.ic_gold_medal);
        silverMedal = ContextCompat.getDrawable(context, R.drawable.ic_silver_medal);
        copperMedal = ContextCompat.getDrawable(context, R.drawable.ic_copper_medal);
        pityMedal = ContextCompat.getDrawable(context, R.drawable.ic_pity_medal);
    }

    /**
     * Causes a full rebind, so the old row collapses and the new row opens and is reported to the
     * listener.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Also rebinds everything, so the flag is consumed at once by the selected row's bind.
     */
    public void setSuppressScoring(boolean suppression) {
        suppressScoring = suppression;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // getItemViewType returns the position, so viewType is the position here; the last one
        // gets the footer. With 5 entities the count is 6, and position 5 is the footer.
        if (viewType == getItemCount() - 1) {
            View view = inflater.inflate(R.layout.dubbing_foot_view, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.dubbing_item, parent, false);
            holder = new SentenceViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SentenceViewHolder) {
            final SentenceViewHolder sentenceHolder = (SentenceViewHolder) holder;
            final DubEntity entity = dubEntities.get(position);
            // The footer is left out of the total, so position 2 of 5 sentences shows "3/5".
            sentenceHolder.positionText.setText(position + 1 + "/" + (getItemCount() - 1));
            SpannableString spannableEn = highlightEnglish(entity.getEnglish_text(), sentenceHolder.englishText);
            // Lets clickable spans in the English text receive touches.
            sentenceHolder.englishText.setMovementMethod(LinkMovementMethod.getInstance());
            // The listener is set again on every bind so it captures this row's entity.
            sentenceHolder.medalText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap on a medal while the popup is open only closes it.
                    if (scorePopup.isShowing()) {
                        scorePopup.dismiss();
                    } else {
                        View scoreView = scorePopup.getContentView();
                        ScorePopupHolder scorePopupHolder = (ScorePopupHolder) scoreView.getTag();
                        if (scorePopupHolder != null) {
                            // All three scores are divided by 100, both for the label and for the
                            // progress value.
                            scorePopupHolder.fluencyText.setText(entity.fluency / 100 + "");
                            scorePopupHolder.integrityText.setText(entity.integrity / 100 + "");
                            scorePopupHolder.accuracyText.setText(entity.pronunciation / 100 + "");
                            scorePopupHolder.fluencyProgress.setProgress(entity.fluency / 100);
                            scorePopupHolder.integrityProgress.setProgress(entity.integrity / 100);
                            scorePopupHolder.accuracyProgress.setProgress(entity.pronunciation / 100);
                        }
                        // Measures the content before it is shown, because its width is needed to
                        // place the popup.
                        scoreView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        int offsetX = scoreView.getMeasuredWidth();
                        // showAsDropDown puts the popup's left edge at the anchor's left edge plus
                        // the offset, so the popup's right edge ends 65dp to the right of the
                        // anchor. With 3px per dp and a 300px wide popup, the offset is 195 - 300
                        // = -105.
                        scorePopup.showAsDropDown(v, unitPx * 65 - offsetX, 0);
                    }
                }
            });

            sentenceHolder.gradeHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This row is hidden at once; the other rows are hidden on their next bind
                    // through updateScoreViews.
                    introClicked = true;
                    sentenceHolder.gradeHint.setVisibility(View.GONE);
                    AudioScoreIntroductionActivity.launch(context);
                }
            });

            // Word-score colouring needs both the permission and a stored result; otherwise only
            // the plain word spans are set.
            if (TextUtils.isEmpty(entity.last_yun_json) || !evaluationEnabled) {
                sentenceHolder.englishText.setText(spannableEn);
            } else {
                WordScoreHighlighter.highlightWords(spannableEn, entity.last_yun_json, sentenceHolder.englishText);
            }
            sentenceHolder.chineseText.setText(entity.getCn_text());
            updateScoreViews(sentenceHolder, entity);
            if (selectedPosition == position) {
                // onItemBound fires only for the selected row, and it is skipped once right after
                // setSuppressScoring(true).
                if (!suppressScoring) {
                    listener.onItemBound(sentenceHolder, entity, position);
                } else {
                    suppressScoring = false;
                }
                sentenceHolder.dubbingLayout.setVisibility(View.VISIBLE);
                sentenceHolder.positionText.setTextColor(ContextCompat.getColor(context, R.color.common_light_green));
                sentenceHolder.positionText.setTextSize(15);
            } else {
                sentenceHolder.dubbingLayout.setVisibility(View.GONE);
                sentenceHolder.positionText.setTextColor(ContextCompat.getColor(context, R.color.dubbing_grey));
                sentenceHolder.positionText.setTextSize(13);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPreviewClicked();
                }
            });
        }
    }

    /**
     * The regex matches a run of letters that may be joined by one hyphen or apostrophe to more
     * letters, so "don't" and "well-known" each become one span. Each match gets a HighlightSpan
     * that holds its text and its start and end offsets.
     */
    public SpannableString highlightEnglish(String english, TextView textView) {
        Pattern pattern = Pattern.compile("[A-z]+(-|')?[A-z]*");
        Matcher matcher = pattern.matcher(english);
        SpannableString spannable = new SpannableString(english);
        while (matcher.find()) {
            int start = matcher.start(0);
            int end = matcher.end(0);
            String content = matcher.group(0);
            HighlightSpan highlightSpan = new HighlightSpan(content, textView, start, end);
            spannable.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer; a null list gives 1, so only the footer is shown.
        return dubEntities == null ? 1 : dubEntities.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A separate type for each position means holders are never recycled across positions. It
        // also gives onCreateViewHolder the position it uses to find the footer.
        return position;
    }

    /**
     * A last_score of -1 hides both the medal and the hint. Only the row whose layout position
     * matches selectedPosition shows anything, and the other rows hide both. With evaluation
     * enabled, the medal shows last_score / 100 and a background chosen by starCount. Without it,
     * only a non-clickable pity medal can appear, and the intro hint is offered.
     */
    public void updateScoreViews(SentenceViewHolder holder, DubEntity dubEntity) {
        if (dubEntity.last_score == -1) {
            holder.gradeHint.setVisibility(View.GONE);
            holder.medalText.setVisibility(View.GONE);
        } else if (holder.getLayoutPosition() == selectedPosition) {
            if (evaluationEnabled) {
                holder.gradeHint.setVisibility(View.GONE);
                holder.medalText.setClickable(true);
                holder.medalText.setVisibility(View.VISIBLE);
                holder.medalText.setText(dubEntity.last_score / 100 + "");
                switch (dubEntity.starCount) {
                    case 0:
                        // Zero stars shows the pity medal with no number on it.
                        holder.medalText.setBackground(pityMedal);
                        holder.medalText.setText("");
                        break;
                    case 1:
                        holder.medalText.setBackground(copperMedal);
                        break;
                    case 2:
                        holder.medalText.setBackground(silverMedal);
                        break;
                    case 3:
                        holder.medalText.setBackground(goldMedal);
                        break;
                    case 4:
                        holder.medalText.setBackground(platinumMedal);
                        break;
                    // Any starCount outside 0 to 4 hides the medal entirely.
                    default:
                        holder.gradeHint.setVisibility(View.GONE);
                        holder.medalText.setVisibility(View.GONE);
                        break;
                }
            } else {
                // Any count below 1, negative values included, shows the pity medal; it is made
                // non-clickable so no score popup opens.
                if (dubEntity.starCount < 1) {
                    holder.medalText.setText("");
                    holder.medalText.setVisibility(View.VISIBLE);
                    holder.medalText.setBackground(pityMedal);
                    holder.medalText.setClickable(false);
                } else {
                    holder.medalText.setVisibility(View.GONE);
                }
                // The hint stays visible on the selected row until any row's hint has been tapped.
                if (!introClicked) {
                    holder.gradeHint.setVisibility(View.VISIBLE);
                } else {
                    holder.gradeHint.setVisibility(View.GONE);
                }
            }
        } else {
            holder.medalText.setVisibility(View.GONE);
            holder.gradeHint.setVisibility(View.GONE);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        Button previewButton;

        FooterViewHolder(View view) {
            super(view);
            previewButton = (Button) view.findViewById(R.id.bt_preview);
        }
    }

    /**
     * onItemBound is called from onBindViewHolder for the selected sentence row only;
     * onPreviewClicked comes from the footer's button.
     */
    public interface DubbingActionListener {
        void onItemBound(SentenceViewHolder holder, DubEntity entity, int position);

        void onPreviewClicked();
    }

    /**
     * xUtils fills the fields from the popup layout by their view ids.
     */
    static class ScorePopupHolder {

        @ViewInject(R.id.tv_fluency)
        android.widget.TextView fluencyText;

        @ViewInject(R.id.mcp_Fluency)
        MilkCartonProgress fluencyProgress;

        @ViewInject(R.id.tv_integrity)
        android.widget.TextView integrityText;

        @ViewInject(R.id.mcp_integrity)
        MilkCartonProgress integrityProgress;

        @ViewInject(R.id.tv_Accuracy)
        android.widget.TextView accuracyText;

        @ViewInject(R.id.mcp_Accuracy)
        MilkCartonProgress accuracyProgress;

        public ScorePopupHolder(View view) {
            ViewUtils.inject(this, view);
        }
    }

    /**
     * Public so the listener can drive the recorder, progress and countdown views of the bound
     * row.
     */
    public static class SentenceViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.tv_position)
        public TextView positionText;

        @ViewInject(R.id.ll_container)
        public LinearLayout container;

        @ViewInject(R.id.rv_recorder)
        public RecorderVisulizerView recorderView;

        @ViewInject(R.id.pa_progress_record)
        public ProgressArc recordProgress;

        @ViewInject(R.id.pa_progress_audio)
        public ProgressArc audioProgress;

        @ViewInject(R.id.rl_dubbing)
        public RelativeLayout dubbingLayout;

        @ViewInject(R.id.tv_lesson_sentence_en)
        public TextView englishText;

        @ViewInject(R.id.tv_lesson_sentence_cn)
        public TextView chineseText;

        @ViewInject(R.id.tv_countDown)
        public TextView countDownText;

        @ViewInject(R.id.ll_grade_hint)
        public LinearLayout gradeHint;

        @ViewInject(R.id.tv_medal)
        public TextView medalText;

        public SentenceViewHolder(View view) {
            super(view);
            ViewUtils.inject(this, view);
        }
    }
}
