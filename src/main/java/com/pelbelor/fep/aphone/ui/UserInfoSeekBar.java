/*
 * Progress bar drawn as a rounded grey track one third of the view's height, an orange fill from
 * the left in proportion to progress over maxProgress, and the whole-number percentage in white at
 * the fill's right end. setProgress clamps the value to 0 through maxProgress. Setting maxProgress
 * afterwards does not clamp it again.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 资料完整度进度条：圆角底条上画出进度，进度末端显示百分比
 */
public class UserInfoSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int maxProgress = 100;
    private int progress;

    public UserInfoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Width is the spec's size in every mode, which can be 0 when unspecified. Height defaults
        // to 16dp.
        setMeasuredDimension(resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec), resolveSize(Math.round(16 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barHeight = getHeight() / 3f;
        float top = (getHeight() - barHeight) / 2;
        float radius = barHeight / 2;
        paint.setColor(Color.parseColor("#E5E5E5"));
        rect.set(0, top, getWidth(), top + barHeight);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // A max of zero or less draws no fill instead of dividing. A 300px width with progress 40
        // of 100 ends the fill at 120.
        float right = maxProgress > 0 ? getWidth() * progress / (float) maxProgress : 0;
        paint.setColor(Color.parseColor("#FF6C00"));
        rect.set(0, top, right, top + barHeight);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Integer division truncates, so 2 of 3 shows 66%.
        String text = (maxProgress > 0 ? progress * 100 / maxProgress : 0) + "%";
        paint.setTextSize(getHeight() / 2f);
        paint.setColor(Color.WHITE);
        float textWidth = paint.measureText(text);
        // The text ends one radius before the fill's end but never starts left of 0, so at low
        // progress it reaches past the fill. Subtracting half of ascent plus descent centres it
        // vertically.
        canvas.drawText(text, Math.max(right - textWidth - radius, 0), getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
