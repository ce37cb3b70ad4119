/*
 * Replacement span that keeps the text's normal width, draws the text in its own colour and then
 * puts the stress drawable centred above the word. The paint's colour is restored right after the
 * text is drawn, so later text on the same paint is not tinted.
 */
package com.pelbelor.fep.aphone.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * 重读标记：文字用指定颜色画出，上方居中画重音符号
 */
public class StressDrawableSpan extends ReplacementSpan {
    private final int color;
    private final Drawable drawable;

    public StressDrawableSpan(int color, Drawable drawable) {
        this.color = color;
        this.drawable = drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left unchanged, so the line does not grow for the mark. The mark is drawn in
        // whatever room there is above the glyphs.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        paint.setColor(color);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(oldColor);
        float width = paint.measureText(text, start, end);
        // The mark is a square a third of the text size, for example 12px for 36px text, centred
        // on the word's measured width.
        int size = Math.round(paint.getTextSize() / 3);
        int left = Math.round(x + (width - size) / 2);
        // ascent is negative, so this is the top of the glyphs on the baseline y, and the mark's
        // bottom edge sits there.
        int markBottom = y + Math.round(paint.ascent());
        drawable.setBounds(left, markBottom - size, left + size, markBottom);
        drawable.draw(canvas);
    }
}
