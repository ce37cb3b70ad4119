// Small replacement of the wheel widget TimePicker: an hour wheel (0-23) and a minute wheel (0-59) on Android's
// NumberPicker, starting at the current time, reporting values passed while scrolling and the time it settles on to OnTimeChangeListener.
package com.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class TimePicker extends LinearLayout {
    private final NumberPicker hourWheel;
    private final NumberPicker minuteWheel;
    private OnTimeChangeListener onTimeChangeListener;
    private int scrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Calendar now = Calendar.getInstance();
        hourWheel = addWheel(23, now.get(Calendar.HOUR_OF_DAY));
        minuteWheel = addWheel(59, now.get(Calendar.MINUTE));
    }

    private NumberPicker addWheel(int max, int value) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (onTimeChangeListener == null) {
                    return;
                }
                if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    onTimeChangeListener.onTimeChanged(hourWheel.getValue(), minuteWheel.getValue());
                } else {
                    onTimeChangeListener.onTimeScrolling(hourWheel.getValue(), minuteWheel.getValue());
                }
            }
        });
        wheel.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                TimePicker.this.scrollState = scrollState;
                if (scrollState == SCROLL_STATE_IDLE && onTimeChangeListener != null) {
                    onTimeChangeListener.onTimeChanged(hourWheel.getValue(), minuteWheel.getValue());
                }
            }
        });
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        this.onTimeChangeListener = listener;
    }

    public interface OnTimeChangeListener {
        void onTimeScrolling(int hour, int minute);

        void onTimeChanged(int hour, int minute);
    }
}
