/*
 * Shows a score number inside a frame layout inflated from the star layout, and hides the number
 * until a score of zero or more is set. The text size starts at 8 dp converted to pixels. The
 * first attribute of the view's styleable can replace it, and it is applied in pixel units once
 * the layout is inflated. setScore caps the value at 100, refreshes the text and can pop the
 * number in with a scale animation.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

public class StarView extends FrameLayout {

    @ViewInject(R.id.tv_star)
    TextView starText;

    /**
     * This runs after the super constructor, so getContext() is already set. applyAttributes may
     * overwrite the value before initView reads it.
     */
    private float textSize = CommonUtils.dpToPx(getContext(), 8.0f);
    /**
     * -1 means no score yet; updateText hides the text for any value below zero.
     */
    private int score = -1;

    public StarView(@NonNull Context context) {
        this(context, null);
    }

    public StarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes must be read before initView, because initView applies textSize to the
        // inflated text view.
        applyAttributes(attrs);
        initView();
    }

    private void applyAttributes(@Nullable AttributeSet attrs) {
        if (null != attrs) {
            TypedArray types = getContext().obtainStyledAttributes(attrs, com.pelbelor.english.aphone.R.styleable.StarView);
            // getDimension returns pixels, which is why initView sets the size with
            // COMPLEX_UNIT_PX. With no attribute the 8 dp default is kept.
            this.textSize = types.getDimension(0, this.textSize);
        }
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.star_view, this, true);
        // Binds the annotated starText field. It stays null until this call, so updateText cannot
        // run any earlier.
        ViewUtils.inject(this, view);
        starText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        updateText();
    }

    private void updateText() {
        // INVISIBLE keeps the text's space reserved, so the layout does not shift when a score
        // appears.
        if (this.score > -1) {
            starText.setVisibility(VISIBLE);
            starText.setText(String.valueOf(this.score));
        } else {
            starText.setVisibility(INVISIBLE);
        }
    }

    /**
     * 当分数大于100时，统一按100处理
     *
     * @param score
     * @param animation 是否做缩放动画
     */
    public void setScore(int score, boolean animation) {
        // Only the upper end is capped: 150 shows as 100, while -5 is stored as is and hides the
        // text.
        this.score = Math.min(score, 100);
        updateText();
        if (animation) {
            playScoreAnimation();
        }
    }

    private void playScoreAnimation() {
        // Scales from zero to full size about the text's own centre (pivot 0.5, 0.5) over 300 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        starText.startAnimation(scaleAnimation);
    }
}
