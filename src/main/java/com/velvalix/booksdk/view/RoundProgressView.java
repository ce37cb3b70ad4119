/*
 * Draws progress as an arc that starts at twelve o'clock and sweeps clockwise, either as a ring or
 * as a filled wedge, scaled against MAX. setProgress only clamps the value and redraws.
 * updateProgress also tells the callback whether the view should be showing, which stays true
 * until progress reaches MAX.
 */
package com.velvalix.booksdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度, 进度范围 0 ~ {@value #MAX}
 */
public class RoundProgressView extends View {
    public static final int MAX = 10000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean stroke;
    private int progress;
    private Callback callback;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width is 4dp converted to pixels, so a density of 3 gives 12px; it matters
        // only in ring mode.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * true 画圆环, false 画扇形
     */
    public void setStroke(boolean stroke) {
        this.stroke = stroke;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setProgress(int progress) {
        // Clamps into 0..MAX, so -5 becomes 0 and 12000 becomes 10000.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    /**
     * 加载进度: 未完成时显示, 完成时隐藏
     */
    public void updateProgress(int progress) {
        setProgress(progress);
        if (callback != null) {
            // Uses the clamped field, so any input of MAX or above reports hidden.
            callback.visibilityChange(this.progress < MAX);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In ring mode the bounds are pulled in by half the stroke width, because a stroke is
        // centred on its path and would otherwise be clipped at the view edges.
        float inset = stroke ? paint.getStrokeWidth() / 2 : 0;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        // The sweep is progress as a fraction of a full turn, so 2500 gives 90 degrees; useCenter
        // is on only for the wedge, so that the fill reaches the centre.
        canvas.drawArc(oval, -90, 360f * progress / MAX, !stroke, paint);
    }

    public interface Callback {
        void visibilityChange(boolean showing);
    }
}
