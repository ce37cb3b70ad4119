/*
 * Shows a progress value as a liquid image rising from the bottom behind a score image. The
 * initial value comes from a styled attribute. onSizeChanged takes the view height as the full
 * liquid height and re-applies the value, and setProgress applies new values and requests a
 * redraw. initViews adds the liquid and score images as children, the score image on top.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelbelor.english.aphone.R;

public class MilkCartonProgress extends FrameLayout {
    private FrameLayout.LayoutParams liquidLayoutParams;

    private ImageView liquidView;

    private ImageView scoreImageView;

    private int progress;
    private int maxHeight;

    public MilkCartonProgress(@NonNull Context context) {
        this(context, null);
    }

    public MilkCartonProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MilkCartonProgress(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MilkCartonProgress);
        // Index 0 of the MilkCartonProgress styleable, defaulting to 0 when the attribute is
        // absent.
        progress = ta.getInt(0, 0);

        initViews(context);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        applyProgress(progress, true);
    }

    private void applyProgress(int progress, boolean update) {
        // 0 and 100 both hide the liquid and differ only in the score image; every other value
        // shows the liquid over the empty image.
        if (progress == 0) {
            liquidView.setVisibility(INVISIBLE);
            scoreImageView.setBackgroundResource(com.pelbelor.gjyy.aphone.R.drawable.empty_score);
        } else if (progress == 100) {
            liquidView.setVisibility(INVISIBLE);
            scoreImageView.setBackgroundResource(com.pelbelor.gjyy.aphone.R.drawable.whole_score);
        } else {
            liquidView.setVisibility(VISIBLE);
            scoreImageView.setBackgroundResource(com.pelbelor.gjyy.aphone.R.drawable.empty_score);

            // Values 1-19 use 20% of maxHeight, values below 90 scale linearly and 90 or more use
            // 90%: with maxHeight 200, progress 5 gives 40, 50 gives 100 and 95 gives 180.
            if (progress > 0 && progress < 20)
                liquidLayoutParams.height = (int) (maxHeight * 0.2f);
            else if (progress < 90)
                liquidLayoutParams.height = (int) (maxHeight * progress / 100f);
            else
                liquidLayoutParams.height = (int) (maxHeight * 0.9f);

            // The same params object is mutated and set again so the new height takes effect in
            // the next layout.
            liquidView.setLayoutParams(liquidLayoutParams);
        }

        if (update)
            postInvalidate();
    }

    private void initViews(Context context) {
        liquidView = new ImageView(context);
        liquidLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        liquidView.setLayoutParams(liquidLayoutParams);
        liquidView.setBackgroundResource(com.pelbelor.gjyy.aphone.R.drawable.bg_liquid_milk);
        addView(liquidView);

        scoreImageView = new ImageView(context);
        LayoutParams parentLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scoreImageView.setLayoutParams(parentLayoutParams);
        scoreImageView.setBackgroundResource(com.pelbelor.gjyy.aphone.R.drawable.empty_score);
        addView(scoreImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Until the first size change maxHeight is 0, so a setProgress before then gives the
        // liquid zero height; this re-run corrects that without another invalidate.
        this.maxHeight = getMeasuredHeight();

        applyProgress(progress, false);
    }
}
