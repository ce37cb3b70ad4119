/*
 * A three-card picture quiz widget that inflates item_abc_word_card, injects its views and reports
 * card taps to a Callback. Cards use index 0, 1 and 2 throughout: the same index picks the card1,
 * card2 or card3 views and the list entry from words. setImgURI fills the pictures, and a real tap
 * or setPerformClick reaches onCardClick(index). showResult then marks the chosen card right or
 * wrong and calls onResult, setRightposition reveals the correct card, and hideMarks clears the
 * marks for another round.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

public class ABCPkWordCard extends LinearLayout implements View.OnClickListener {
    /**
     * Views for card index 0: the picture, selection frame, background and right/wrong mark. The
     * fields for cards 2 and 3 follow the same pattern.
     */
    @ViewInject(R.id.iv_card1)
    public SimpleDraweeView card1Image;
    @ViewInject(R.id.iv_card2)
    public SimpleDraweeView card2Image;
    @ViewInject(R.id.iv_card3)
    public SimpleDraweeView card3Image;
    @ViewInject(R.id.iv_card1_sel)
    public ImageView card1Selected;
    @ViewInject(R.id.iv_card2_sel)
    public ImageView card2Selected;
    @ViewInject(R.id.iv_card3_sel)
    public ImageView card3Selected;
    @ViewInject(R.id.iv_card1_bg)
    public ImageView card1Background;
    @ViewInject(R.id.iv_card2_bg)
    public ImageView card2Background;
    @ViewInject(R.id.iv_card3_bg)
    public ImageView card3Background;
    @ViewInject(R.id.iv_card1_right)
    public ImageView card1Right;
    @ViewInject(R.id.iv_card2_right)
    public ImageView card2Right;
    @ViewInject(R.id.iv_card3_right)
    public ImageView card3Right;
    /**
     * Receives taps and verdicts. It stays null until setCallBack is called.
     */
    private Callback callback;

    public void setCallBack(Callback callBack) {
        this.callback = callBack;
    }

    public ABCPkWordCard(Context context) {
        super(context);
        this.initView();
    }

    public ABCPkWordCard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public ABCPkWordCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }

    private void initView() {
        // Attaching to this layout makes the inflated views its children. Injection has to run
        // after inflating, because it looks the ids up among those children.
        LayoutInflater.from(this.getContext()).inflate(R.layout.item_abc_word_card, this, true);
        ViewUtils.inject(this);
        // Only the three pictures take taps. The frames, backgrounds and marks do not.
        this.card1Image.setOnClickListener(this);
        this.card2Image.setOnClickListener(this);
        this.card3Image.setOnClickListener(this);
    }

    /**
     * Applies to all three pictures at once. The Boolean is unboxed, so it must not be null.
     */
    public void setImgEnabled(Boolean enabled) {
        this.card1Image.setEnabled(enabled);
        this.card2Image.setEnabled(enabled);
        this.card3Image.setEnabled(enabled);
    }

    public void setCardBg(int drawbleId) {
        this.card1Background.setImageResource(drawbleId);
        this.card2Background.setImageResource(drawbleId);
        this.card3Background.setImageResource(drawbleId);
    }

    /**
     * Expects a View visibility constant. It affects only the pictures; backgrounds and marks keep
     * their own state.
     */
    public void setImgVisiable(int visible) {
        this.card1Image.setVisibility(visible);
        this.card2Image.setVisibility(visible);
        this.card3Image.setVisibility(visible);
    }

    /**
     * Needs at least three entries and uses only the first three, in order. A shorter list throws
     * IndexOutOfBoundsException.
     */
    public void setImgURI(List<ABCTimeQuizEntity.ArrowEntity> words) {
        this.card1Image.setImageURI(words.get(0).pic_path);
        this.card2Image.setImageURI(words.get(1).pic_path);
        this.card3Image.setImageURI(words.get(2).pic_path);
    }

    /**
     * Shows the frame and a mark on the chosen card. The mark is right when
     * words.get(position).is_answer == 1 and wrong otherwise, and that verdict goes to onResult.
     * The result argument survives only when position is outside 0..2: then no view changes and it
     * is forwarded as given. Example: position 1 with is_answer 0 shows card2's frame and the
     * wrong mark, then reports false.
     */
    public void showResult(int position, List<ABCTimeQuizEntity.ArrowEntity> words, boolean result) {
        switch(position) {
            case 0:
                this.card1Selected.setVisibility(View.VISIBLE);
                this.card1Right.setVisibility(View.VISIBLE);
                if(words.get(position).is_answer == 1){
                    this.card1Right.setImageResource(R.drawable.abc_pk_word_right);
                    result = true;
                }else {
                    this.card1Right.setImageResource(R.drawable.abc_pk_word_wrong);
                    result = false;
                }
                break;
            case 1:
                this.card2Selected.setVisibility(View.VISIBLE);
                this.card2Right.setVisibility(View.VISIBLE);
                if(words.get(position).is_answer == 1){
                    this.card2Right.setImageResource(R.drawable.abc_pk_word_right);
                    result = true;
                }else {
                    this.card2Right.setImageResource(R.drawable.abc_pk_word_wrong);
                    result = false;
                }
                break;
            case 2:
                this.card3Selected.setVisibility(View.VISIBLE);
                this.card3Right.setVisibility(View.VISIBLE);
                if(words.get(position).is_answer == 1){
                    this.card3Right.setImageResource(R.drawable.abc_pk_word_right);
                    result = true;
                }else {
                    this.card3Right.setImageResource(R.drawable.abc_pk_word_wrong);
                    result = false;
                }
                break;
        }
        if (this.callback != null) {
            this.callback.onResult(result);
        }

    }
    /**
     * Reveals only the right mark on the given card. It shows no selection frame, leaves the other
     * cards as they are, skips the callback, and ignores indexes outside 0..2.
     */
    public void setRightposition(int rightposition) {
        switch(rightposition) {
            case 0:
                this.card1Right.setVisibility(View.VISIBLE);
                this.card1Right.setImageResource(R.drawable.abc_pk_word_right);
                break;
            case 1:
                this.card2Right.setVisibility(View.VISIBLE);
                this.card2Right.setImageResource(R.drawable.abc_pk_word_right);
                break;
            case 2:
                this.card3Right.setVisibility(View.VISIBLE);
                this.card3Right.setImageResource(R.drawable.abc_pk_word_right);
                break;
        }
    }
    /**
     * GONE removes the frames and marks from layout, while pictures and backgrounds stay as they
     * are.
     */
    public void hideMarks() {
        this.card1Selected.setVisibility(View.GONE);
        this.card2Selected.setVisibility(View.GONE);
        this.card3Selected.setVisibility(View.GONE);
        this.card1Right.setVisibility(View.GONE);
        this.card2Right.setVisibility(View.GONE);
        this.card3Right.setVisibility(View.GONE);
    }

    /**
     * Enables the chosen card, then simulates a tap, so the index reaches onCardClick through the
     * same onClick path as a real touch. The card stays enabled afterwards. Indexes outside 0..2
     * do nothing.
     */
    public void setPerformClick(int position) {
        switch(position) {
            case 0:
                this.card1Image.setEnabled(true);
                this.card1Image.performClick();
                break;
            case 1:
                this.card2Image.setEnabled(true);
                this.card2Image.performClick();
                break;
            case 2:
                this.card3Image.setEnabled(true);
                this.card3Image.performClick();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Turns the tapped view's id into its card index.
        switch(v.getId()) {
            case R.id.iv_card1:
                this.callback.onCardClick(0);
                break;
            case R.id.iv_card2:
                this.callback.onCardClick(1);
                break;
            case R.id.iv_card3:
                this.callback.onCardClick(2);
                break;
        }

    }

    /**
     * onCardClick receives a card index from 0 to 2. onResult receives the verdict computed by
     * showResult.
     */
    public interface Callback {
        void onCardClick(int position);

        void onResult(boolean result);
    }
}
