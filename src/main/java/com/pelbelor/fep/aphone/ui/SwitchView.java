/*
 * Drawn toggle made of a rounded track, green when opened and light grey otherwise, with a white
 * knob at the matching end. It handles clicks through its own OnClickListener. With no state
 * listener it flips itself. With a listener it only reports the wanted change, and the look
 * changes only when setOpened is called.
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
 * 开关：点击时把“要打开/要关闭”告诉监听者，由监听者调用 setOpened 决定最终状态
 */
public class SwitchView extends View implements View.OnClickListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean opened;
    private OnStateChangedListener listener;

    public interface OnStateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calling setOnClickListener on this view later replaces this handler, and the toggling
        // then stops.
        setOnClickListener(this);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the drawn state and fires no listener, so calling it from a listener does not
     * loop.
     */
    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            setOpened(!opened);
        } else if (opened) {
            listener.toggleToOff(this);
        } else {
            listener.toggleToOn(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Defaults to 48×28dp, unless the parent's spec fixes the size or caps it lower.
        setMeasuredDimension(resolveSize(Math.round(48 * density), widthMeasureSpec),
                resolveSize(Math.round(28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        // Half the height rounds the track's ends, and it is also the distance from either end to
        // the knob's centre.
        float radius = height / 2;
        rect.set(0, 0, getWidth(), height);
        paint.setColor(opened ? Color.parseColor("#4CD964") : Color.parseColor("#E5E5E5"));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        // For a 56px height the radius is 28, the inset 3.5 and the knob radius 24.5, which leaves
        // a thin track rim.
        float inset = height / 16;
        canvas.drawCircle(opened ? getWidth() - radius : radius, radius, radius - inset, paint);
    }
}
