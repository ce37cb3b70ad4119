/*
 * Draws a light grey full ring and, on top of it, an orange arc starting at the top that covers
 * progress out of max. Both setters ask for a redraw, and onDraw sizes the ring from the view's
 * current width and height.
 */
package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：灰色底环上从顶部顺时针画出进度
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * postInvalidate lets these setters be called from threads other than the UI thread.
     */
    public synchronized void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // Kept between 0 and the max set at the time of the call.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 120dp on each side, limited by what the parent's spec allows.
        setMeasuredDimension(resolveSize(Math.round(120 * density), widthMeasureSpec), resolveSize(Math.round(120 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one twelfth of the smaller side, and the oval is inset by one full stroke.
        // A 240px view gives a 20px stroke and an oval from 20 to 220.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#FF6C00"));
        // The arc starts at -90°, which is the top, and Canvas draws angles clockwise. Progress 25
        // of max 100 sweeps 90°. A max of 0 or less draws no arc.
        canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
    }
}
