/*
 * Builds each day cell for FlexibleCalendarView. It reuses the recycled view when that is a
 * TextView, creates one otherwise, and then restyles it fully. Colours come from drawable and
 * colour state lists, so a cell's look follows its selected, activated and enabled states, and no
 * date is checked here.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexiblecalendar.FlexibleCalendarView;

/**
 * 学习工具日历的日期格：选中的日期为橙色圆底白字，今天为橙色字，本月以外的日期为灰色
 */
public class CalendarView implements FlexibleCalendarView.CalendarView {
    private static final int ORANGE = Color.parseColor("#FF6C00");
    private final Context context;

    public CalendarView(Context context) {
        this.context = context;
    }

    @Override
    public View getCellView(int position, View convertView, ViewGroup parent) {
        // A recycled view that is not a TextView is dropped, not cast, so a wrong type cannot
        // cause a ClassCastException.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 8dp of vertical padding is converted to pixels, for example 16px at density 2.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ORANGE);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, circle);
        // The empty state set matches any state, so it has to come after the selected entry or it
        // would hide the circle.
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        cell.setBackgroundDrawable(background);
        // ColorStateList uses the first row that matches, so selected beats activated, and a
        // disabled cell is light grey. A cell that matches none of these is dark grey.
        cell.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_activated}, {-android.R.attr.state_enabled}, {}},
                new int[]{Color.WHITE, ORANGE, Color.LTGRAY, Color.DKGRAY}));
        return cell;
    }
}
