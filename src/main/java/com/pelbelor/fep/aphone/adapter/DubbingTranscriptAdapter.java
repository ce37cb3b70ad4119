/*
 * Binds scored dubbing sentences into list rows, showing each row's place in the list, three
 * sub-scores and an overall score each divided by 100, the English and Chinese text, and a medal
 * picked from the star count. The base adapter's untyped bindItem and createViewHolder cast and
 * forward to the typed versions below. The five medal drawables are loaded once in the constructor
 * and reused for every row. After the text is set, the English sentence gets per-word spans, and
 * applyDivider styles the first and last rows so the list reads as one card with rounded ends.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.dubbing.DubEntity;
import com.pelbelor.fep.aphone.ui.HighlightSpan;
import com.pelbelor.fep.aphone.util.WordScoreHighlighter;
import com.pelbelor.gjyy.aphone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DubbingTranscriptAdapter extends BaseListAdapter {
    private Drawable platinumMedal;
    private Drawable goldMedal;
    private Drawable silverMedal;
    private Drawable copperMedal;
    private Drawable pityMedal;


    @Override
    public void bindItem(ItemViewHolder holder, Object item, int position, View view) {
        // The casts require every list item to be a DubEntity and every holder to come from
        // createViewHolder; anything else throws ClassCastException here.
        bindItem((ViewHolder) holder, (DubEntity) item, position, view);
    }

    @Override
    public ItemViewHolder createViewHolder(View convertView) {
        return createHolder(convertView);
    }


    public DubbingTranscriptAdapter(Context context) {
        super(context);
        // Loading the drawables once means bindItem never resolves resources per row; it only
        // picks one of these fields.
        loadMedals(context);
    }

    private void loadMedals(Context context) {
        this.platinumMedal = ContextCompat.getDrawable(context, R.drawable.ic_platinum_medal);
        this.goldMedal = ContextCompat.getDrawable(context, R.drawable.ic_gold_medal);
        this.silverMedal = ContextCompat.getDrawable(context, R.drawable.ic_silver_medal);
        this.copperMedal = ContextCompat.getDrawable(context, R.drawable.ic_copper_medal);
        this.pityMedal = ContextCompat.getDrawable(context, R.drawable.ic_pity_medal);
    }

    @Override
    public int getLayoutId() {
        return R.layout.transcript_item;
    }

    public ViewHolder createHolder(View view) {
        return new ViewHolder(view);
    }

    public void bindItem(ViewHolder holder, DubEntity item, int position, View convertView) {
        // Position is zero-based and the addition runs before the string join, so row 0 of 10
        // shows "1/ 10".
        holder.posText.setText(position + 1 + "/ " + getCount());
        holder.accuracyText.setText(item.pronunciation / 100 + "");
        holder.fluencyText.setText(item.fluency / 100 + "");
        holder.integrityText.setText(item.integrity / 100 + "");

        holder.enText.setText(item.english_text);
        holder.cnText.setText(item.cn_text);

        // The overall score is the medal's text, but the medal picture comes from starCount in
        // setMedal, not from this score.
        holder.medalView.setText(String.valueOf(item.last_score / 100));
        setMedal(holder, item);

        //高亮单词
        SpannableString spannableString = highlightWords(item.getEnglish_text(), holder.enText);
        // Two passes over the same spannable: highlightWords wraps every word-like run in a
        // HighlightSpan, then WordScoreHighlighter gets that spannable, the row's last_yun_json
        // and the view. The spannable is never set on enText in this method itself.
        WordScoreHighlighter.highlightWords(spannableString, item.last_yun_json, holder.enText);

        applyDivider(holder, item, position);
    }

    /**
     * Every branch sets all three views and the background because rows are recycled and would
     * otherwise keep the previous row's look. Position 0 shows the header and thick divider with
     * top rounded corners; the last row gets bottom rounded corners; others are plain white. With
     * one item, position 0 wins, so only the top corners are rounded.
     */
    private void applyDivider(ViewHolder holder, DubEntity item, int position) {
        if (position == 0) {
            holder.headLayout.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.fineDivider.setVisibility(View.INVISIBLE);
            holder.rootView.setBackgroundResource(R.drawable.shape_white_top_left_right_corners5);
        } else {
            holder.headLayout.setVisibility(View.GONE);
            holder.divider.setVisibility(View.INVISIBLE);
            holder.fineDivider.setVisibility(View.VISIBLE);
            if (position == getCount() - 1) {
                holder.rootView.setBackgroundResource(R.drawable.shape_white_bottom_left_right_corners5);
            } else {
                holder.rootView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    public SpannableString highlightWords(String s, TextView text) {
        // A match is a run of letters, an optional single hyphen or apostrophe, then more letters;
        // "don't stop" yields "don't" at 0–5 and "stop" at 6–10. The pattern is compiled on each
        // call.
        Pattern pattern = Pattern.compile("[A-z]+(-|')?[A-z]*");
        Matcher matcher = pattern.matcher(s);
        SpannableString ss = new SpannableString(s);
        while (matcher.find()) {
            int start = matcher.start(0);
            int end = matcher.end(0);

            // The span keeps the matched word and its offsets. The cast means the view passed in
            // must be the custom TextView type, which enText is.
            HighlightSpan span = new HighlightSpan(matcher.group(0), (com.pelbelor.fep.aphone.ui.normal.TextView) text, start, end);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a word out of that word's
            // span.
            ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }

    private void setMedal(ViewHolder holder, DubEntity item) {
        // Stars 1 to 4 map to copper, silver, gold and platinum; any other count, such as 0 or 5,
        // gets the pity medal.
        switch (item.starCount) {
            case 1:
                holder.medalView.setBackground(copperMedal);
                break;
            case 2:
                holder.medalView.setBackground(silverMedal);
                break;
            case 3:
                holder.medalView.setBackground(goldMedal);
                break;
            case 4:
                holder.medalView.setBackground(platinumMedal);
                break;
            default:
                holder.medalView.setBackground(pityMedal);
        }
    }

    /**
     * The annotated fields are filled by ViewUtils.inject from ids in transcript_item; rootView is
     * kept so applyDivider can change the whole row's background.
     */
    static class ViewHolder extends ItemViewHolder {
        View rootView;

        @ViewInject(R.id.tv_pos)
        TextView posText;
        @ViewInject(R.id.tv_Accuracy)
        com.pelbelor.fep.aphone.ui.normal.TextView accuracyText;
        @ViewInject(R.id.tv_fluency)
        com.pelbelor.fep.aphone.ui.normal.TextView fluencyText;
        @ViewInject(R.id.tv_integrity)
        com.pelbelor.fep.aphone.ui.normal.TextView integrityText;
        @ViewInject(R.id.tv_en)
        com.pelbelor.fep.aphone.ui.normal.TextView enText;
        @ViewInject(R.id.tv_cn)
        com.pelbelor.fep.aphone.ui.normal.TextView cnText;
        @ViewInject(R.id.tv_medal)
        com.pelbelor.fep.aphone.ui.normal.TextView medalView;
        @ViewInject(R.id.ll_head)
        LinearLayout headLayout;
        @ViewInject(R.id.view_divider)
        View divider;
        @ViewInject(R.id.view_fine_divider)
        View fineDivider;

        public ViewHolder(View rootView) {
            super(rootView);
            ViewUtils.inject(this, rootView);
            this.rootView = rootView;
        }
    }
}
