/*
 * Shows a month calendar with previous and next arrows, a Chinese year-month header and an English
 * date line, and the English line can be copied to the clipboard. setupCalendar fills both texts
 * from today's date and registers the fragment as the calendar's month-change and date-click
 * listener. The month callback rewrites the header and the date callback rewrites the English
 * line. The copy button reads the English line back and copies it. The context saved in onAttach
 * is needed by setupCalendar, which runs later from onCreateView.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flexiblecalendar.FlexibleCalendarView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.ui.CalendarView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.Calendar;

import zhl.common.base.BaseFragment;

public class StudyToolsCalendarFragment extends BaseFragment implements FlexibleCalendarView.OnMonthChangeListener , FlexibleCalendarView.OnDateClickListener{
    /**
     * Shared by newInstance and onCreate as the key for the catalog argument.
     */
    private static final String KEY_TYPE = "keyType";

    @ViewInject(R.id.iv_left)
    ImageView leftArrow;
    @ViewInject(R.id.iv_right)
    ImageView rightArrow;
    @ViewInject(R.id.calendarView)
    FlexibleCalendarView calendarView;
    @ViewInject(R.id.tv_en)
    TextView englishDateText;
    @ViewInject(R.id.tv_yearMonth)
    android.widget.TextView yearMonthText;
    @ViewInject(R.id.tv_copy)
    android.widget.TextView copyText;

    private CourseCatalogEntity catalog;
    /**
     * Set in onAttach, which the framework calls before onCreateView, so it is non-null when
     * setupCalendar builds the CalendarView.
     */
    private Context context;
    /**
     * Obtained in initComponentValue and used only by the copy branch of onClick.
     */
    private ClipboardManager cmb;

    public static StudyToolsCalendarFragment newInstance(CourseCatalogEntity catalog) {
        StudyToolsCalendarFragment fragment = new StudyToolsCalendarFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TYPE, catalog);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            catalog = (CourseCatalogEntity) getArguments().getSerializable(KEY_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_study_tools_calendar, container, false);
        // Injection must come first, because both init methods dereference the injected views.
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        copyText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        setupCalendar();
        cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void setupCalendar() {
        // Weeks start on Sunday, and days from the neighbouring months fill the first and last
        // rows.
        calendarView.setStartDayOfTheWeek(Calendar.SUNDAY);
        calendarView.setShowDatesOutsideMonth(true);
        calendarView.setOnMonthChangeListener(this);
        calendarView.setOnDateClickListener(this);

        CalendarView cv = new CalendarView(context);
        calendarView.setCalendarView(cv);

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added before getMonthName: January is 0 and is
        // passed as 1. The English line has the form "<month> <day>,<year>", then a newline and
        // the weekday name.
        yearMonthText.setText(CommonUtils.getMonthName(calendar.get(Calendar.MONTH)+1,false) + "月 " +calendar.get(Calendar.YEAR));
        englishDateText.setText(CommonUtils.getMonthName(calendar.get(Calendar.MONTH)+1,true) + " " +calendar.get(Calendar.DAY_OF_MONTH) + "," + calendar.get(Calendar.YEAR) + "\n" + CommonUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK),true));
    }

    @Override
    public void onMonthChange(int year, int month, int day) {
        // The month from the listener is treated as zero-based like Calendar.MONTH, so month 0
        // gives the name for 1.
        yearMonthText.setText(CommonUtils.getMonthName(month + 1,false) + "月 " +year);
    }

    @Override
    public void onDateClick(int year, int month, int day) {
        // Only year, month and day are set on a current-time Calendar; it serves to derive
        // DAY_OF_WEEK for the weekday name.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year,month,day);
        englishDateText.setText(CommonUtils.getMonthName(month + 1,true) + " " + day + "," + year + "\n" + CommonUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK),true));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v)
    {
        // super.onClick runs first, so any base-class handling still happens before the calendar
        // buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_left:
                calendarView.moveToPreviousMonth();
                break;
            case R.id.iv_right:
                calendarView.moveToNextMonth();
                break;
            case R.id.tv_copy:
                // The copied text is the whole English line, including the newline and the
                // weekday. Text that is empty after trimming gives the failure toast and is not
                // copied.
                String text = englishDateText.getText().toString().trim();
                if(!TextUtils.isEmpty(text)){
                    ClipData clip = ClipData.newPlainText("Label", text);
                    cmb.setPrimaryClip(clip);
                    toast("复制"+text+"成功");
                }else{
                    toast("复制失败");
                }
                break;
            default:
                break;
        }
    }
}
