/*
 * Score gauge. It draws a 270-degree grey track from 135 degrees, which runs clockwise from lower
 * left over the top to lower right. Over that it draws the same arc with a sweep-gradient shader
 * for the share currentValues over maxValues, and writes the rounded score with a label centred
 * below it. setCurrentValues clamps to 0 through maxValues. Changing maxValues afterwards does not
 * clamp the value again.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * 绘本报告的得分圆弧：270° 的灰色底弧上画出得分所占的彩色弧，中间写整数得分和“分”
 */
public class ColorArcProgressBar extends View {
    private static final float START_ANGLE = 135;
    private static final float TOTAL_ANGLE = 270;
    /**
     * SweepGradient spreads these colours evenly around the whole circle from its 3 o'clock
     * position, not along the 270-degree arc.
     */
    private static final int[] COLORS = {Color.parseColor("#FFB400"), Color.parseColor("#FF6C00"), Color.parseColor("#4CD964")};

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float maxValues = 100;
    private float currentValues;

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.parseColor("#333333"));
    }

    public void setMaxValues(float maxValues) {
        this.maxValues = maxValues;
        invalidate();
    }

    public void setCurrentValues(float currentValues) {
        this.currentValues = Math.max(0, Math.min(currentValues, maxValues));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(120 * density), widthMeasureSpec), resolveSize(Math.round(120 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a fourteenth of the shorter side, and the radius leaves a full stroke
        // width inside the edge. For 280px the stroke is 20 and the radius 120.
        float stroke = size / 14;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2 - stroke;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setStrokeWidth(stroke);
        // The shader is cleared first, or the grey track would be painted with the gradient left
        // from the previous draw.
        arcPaint.setShader(null);
        arcPaint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawArc(oval, START_ANGLE, TOTAL_ANGLE, false, arcPaint);
        // A new gradient on each draw keeps it centred after size changes.
        arcPaint.setShader(new SweepGradient(cx, cy, COLORS, null));
        // 75 of 100 sweeps 270 × 0.75 = 202.5 degrees. A max of zero or less sweeps nothing.
        canvas.drawArc(oval, START_ANGLE, maxValues > 0 ? TOTAL_ANGLE * currentValues / maxValues : 0, false, arcPaint);

        textPaint.setTextSize(size / 4);
        // The score is rounded, so 89.6 shows as 90. Moving it down a third of its text size
        // roughly centres the digits on cy.
        canvas.drawText(String.valueOf(Math.round(currentValues)), cx, cy + textPaint.getTextSize() / 3, textPaint);
        textPaint.setTextSize(size / 10);
        // The label is drawn a quarter of the size below centre, inside the gap at the bottom of
        // the arc.
        canvas.drawText("分", cx, cy + size / 4, textPaint);
    }
}
