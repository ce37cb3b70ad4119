/*
 * Circular menu that splits 360° evenly among its buttons, starting at the top and going
 * clockwise. Each slice is filled with the button's colour and gets its icon at 60% of the radius.
 * Touches map to a slice through indexAt. The slice touched on down is drawn dimmed, and the click
 * fires only if the release lands on that same slice.
 */
package com.pelbelor.fep.aphone.ui.sectorbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 圆盘菜单：按钮平分整个圆（第一块从正上方开始顺时针），每块画底色和居中的图标，点哪块回调哪块
 */
public class PieLayout extends View {
    private final List<PieButton> buttons = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnItemClickListener onItemClickListener;
    /**
     * -1 means no slice is pressed.
     */
    private int pressedIndex = -1;

    public interface OnItemClickListener {
        void onItemClick(PieButton pieButton);
    }

    public PieLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param iconRes  图标
     * @param colorRes 底色
     */
    public PieButton createButton(int iconRes, int colorRes) {
        return new PieButton(ContextCompat.getDrawable(getContext(), iconRes), ContextCompat.getColor(getContext(), colorRes));
    }

    public void addButton(PieButton button) {
        // The index equals the list position, so indexAt's result can be used directly with
        // buttons.get.
        button.index = buttons.size();
        buttons.add(button);
        invalidate();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float sweep() {
        // Only reached when buttons is non-empty, because onDraw and indexAt return early on an
        // empty list.
        return 360f / buttons.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (buttons.isEmpty()) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        for (PieButton button : buttons) {
            // Canvas angles start at 3 o'clock and run clockwise, so -90 puts slice 0 at the top.
            float start = -90 + button.index * sweep();
            paint.setColor(button.color);
            // Alpha is set after setColor because setColor replaces the alpha as well. The pressed
            // slice is drawn at 180 out of 255.
            paint.setAlpha(button.index == pressedIndex ? 180 : 255);
            canvas.drawArc(oval, start, sweep(), true, paint);
            if (button.icon != null) {
                double middle = Math.toRadians(start + sweep() / 2);
                float ix = cx + (float) Math.cos(middle) * radius * 0.6f;
                float iy = cy + (float) Math.sin(middle) * radius * 0.6f;
                // The icon is a square 2/5 of the radius wide, centred at 60% of the radius along
                // the slice's middle angle.
                int half = Math.round(radius / 5);
                button.icon.setBounds(Math.round(ix) - half, Math.round(iy) - half, Math.round(ix) + half, Math.round(iy) + half);
                button.icon.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedIndex = index;
                invalidate();
                // A down outside the disc returns false, so the rest of that gesture does not
                // reach this view.
                return index >= 0;
            case MotionEvent.ACTION_UP:
                // A click needs the release on the same slice that was pressed.
                if (index >= 0 && index == pressedIndex && onItemClickListener != null) {
                    onItemClickListener.onItemClick(buttons.get(index));
                }
                pressedIndex = -1;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedIndex = -1;
                invalidate();
                return true;
        }
        return true;
    }

    private int indexAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        if (buttons.isEmpty() || Math.hypot(dx, dy) > radius()) {
            return -1;
        }
        // atan2 measures clockwise from 3 o'clock because y grows downward. Adding 90 moves zero
        // to the top, and the +360 % 360 keeps the angle in [0, 360). A point straight above the
        // centre gives 0, which is slice 0. With 4 buttons, a point to the right gives 90, which
        // is slice 1.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
        // Clamped so an angle that rounds up to a full circle cannot go past the last slice.
        return Math.min((int) (angle / sweep()), buttons.size() - 1);
    }
}
