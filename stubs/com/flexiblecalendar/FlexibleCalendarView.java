// Small replacement of FlexibleCalendar's FlexibleCalendarView: a month grid (weekday header and six weeks) that
// moves between months and reports month changes and date clicks; cells come from the CalendarView set here
// (a TextView per day otherwise), the selected day is the cell's selected state, today its activated state.
package com.flexiblecalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Rebuilds the whole grid on each month move, date click or setting change, where the library
 * pages months in a swipeable ViewPager.
 */
public class FlexibleCalendarView extends LinearLayout {
    private final Calendar month = Calendar.getInstance();
    private final Calendar selected = Calendar.getInstance();
    private int startDayOfWeek = Calendar.SUNDAY;
    private boolean showDatesOutsideMonth;
    private OnMonthChangeListener onMonthChangeListener;
    private OnDateClickListener onDateClickListener;
    private CalendarView calendarView;

    public FlexibleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        build();
    }

    public void setStartDayOfTheWeek(int dayOfWeek) {
        this.startDayOfWeek = dayOfWeek;
        build();
    }

    public void setShowDatesOutsideMonth(boolean show) {
        this.showDatesOutsideMonth = show;
        build();
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        this.onMonthChangeListener = listener;
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        this.onDateClickListener = listener;
    }

    public void setCalendarView(CalendarView calendarView) {
        this.calendarView = calendarView;
        build();
    }

    public void moveToNextMonth() {
        moveMonth(1);
    }

    public void moveToPreviousMonth() {
        moveMonth(-1);
    }

    private void moveMonth(int direction) {
        month.add(Calendar.MONTH, direction);
        build();
        if (onMonthChangeListener != null) {
            onMonthChangeListener.onMonthChange(month.get(Calendar.YEAR), month.get(Calendar.MONTH), direction);
        }
    }

    private void build() {
        removeAllViews();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        LinearLayout header = newRow();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            name.setText(names[(startDayOfWeek - 1 + i) % 7 + 1]);
            header.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        Calendar today = Calendar.getInstance();
        Calendar day = (Calendar) month.clone();
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - startDayOfWeek + 7) % 7));
        for (int position = 0; position < 42; position++) {
            LinearLayout row = position % 7 == 0 ? newRow() : (LinearLayout) getChildAt(getChildCount() - 1);
            // convertView is always null here, so no cell is reused, unlike the library's grid
            // adapter, which passes recycled views back.
            View cell = calendarView != null ? calendarView.getCellView(position, null, row) : new TextView(getContext());
            if (cell instanceof TextView) {
                ((TextView) cell).setGravity(Gravity.CENTER);
                ((TextView) cell).setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            }
            boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            cell.setVisibility(inMonth || showDatesOutsideMonth ? VISIBLE : INVISIBLE);
            cell.setEnabled(inMonth);
            cell.setActivated(sameDay(day, today));
            cell.setSelected(sameDay(day, selected));
            if (inMonth) {
                final int year = day.get(Calendar.YEAR), monthOfYear = day.get(Calendar.MONTH), dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selected.set(year, monthOfYear, dayOfMonth);
                        build();
                        if (onDateClickListener != null) {
                            onDateClickListener.onDateClick(year, monthOfYear, dayOfMonth);
                        }
                    }
                });
            }
            row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Supplies the view of each of the 42 day cells (position 0 = top left). */
    public interface CalendarView {
        View getCellView(int position, View convertView, ViewGroup parent);
    }

    public interface OnMonthChangeListener {
        /** month is 0-based; direction is 1 for the next month, -1 for the previous one. */
        void onMonthChange(int year, int month, int direction);
    }

    public interface OnDateClickListener {
        /** month is 0-based. */
        void onDateClick(int year, int month, int day);
    }
}
