/*
 * Shows a time of day in three forms and offers copy buttons for the last two. The first form is a
 * zero-padded HH:mm clock. The second is the cardinal text of the hour and of the minute, joined
 * by a space. The third is NumberTexts.timeOf. initComponentValue fills the views from the
 * device's current hour and minute, and onTimeChanged refills them whenever the picker reports a
 * new time.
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

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.wheel.widget.TimePicker;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.NumberTexts;
import com.pelbelor.gjyy.aphone.R;

import java.util.Calendar;

import zhl.common.base.BaseFragment;

/**
 * 便利工具-时间相关fragment
 */
public class StudyToolsTimeFragment extends BaseFragment implements TimePicker.OnTimeChangeListener {

    /**
     * Argument key under which newInstance stores the entity and onCreate reads it back.
     */
    private static final String KEY_TYPE = "keyType";

    @ViewInject(R.id.timePicker)
    TimePicker timePicker;
    @ViewInject(R.id.tv_time)
    TextView timeText;
    @ViewInject(R.id.tv_caseOneTitle)
    TextView caseOneTitle;
    @ViewInject(R.id.tv_caseOne)
    TextView caseOneText;
    @ViewInject(R.id.tv_caseTwoTitle)
    TextView caseTwoTitle;
    @ViewInject(R.id.tv_caseTwo)
    TextView caseTwoText;
    @ViewInject(R.id.tv_copy)
    TextView copyButton;
    @ViewInject(R.id.tv_caseTwoCopy)
    TextView caseTwoCopyButton;

    private CourseCatalogEntity entity;
    private ClipboardManager clipboardManager;

    /**
     * The entity goes through the arguments Bundle so it is restored when the framework recreates
     * the fragment.
     */
    public static StudyToolsTimeFragment newInstance(CourseCatalogEntity entity) {
        StudyToolsTimeFragment fragment = new StudyToolsTimeFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TYPE, entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            entity = (CourseCatalogEntity) getArguments().getSerializable(KEY_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_tools_time, container, false);
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    /**
     * Runs from onCreateView before initComponentValue; the picker listener registered here is
     * what keeps the three texts in step with the wheel.
     */
    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        timePicker.setOnTimeChangeListener(this);
        copyButton.setOnClickListener(this);
        caseTwoCopyButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // Needed by both copy branches of onClick; it is fetched inside onCreateView, before any
        // click can arrive.
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is the 24-hour value from 0 to 23, so at 9 pm with minute 7 the first case
        // joins cardinalOf(21) and cardinalOf(7).
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMin = calendar.get(Calendar.MINUTE);
        // %02d pads single digits, so hour 9 and minute 5 give "09:05".
        timeText.setText(String.format("%02d", curHour) + ":" + String.format("%02d", curMin));
        caseTwoText.setText(NumberTexts.timeOf(curHour, curMin));
        String textOne = NumberTexts.cardinalOf(curHour) + " " + NumberTexts.cardinalOf(curMin);
        caseOneText.setText(textOne);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each case copies the trimmed text its own view shows; an empty view gives the failure
        // toast instead of an empty clip.
        switch (v.getId()) {
            case R.id.tv_copy:
                String textOne = caseOneText.getText().toString().trim();
                if (!TextUtils.isEmpty(textOne)) {
                    ClipData clip = ClipData.newPlainText("Label", textOne);
                    clipboardManager.setPrimaryClip(clip);
                    toast("复制" + textOne + "成功");
                } else {
                    toast("复制失败");
                }
                break;
            case R.id.tv_caseTwoCopy:
                String textTwo = caseTwoText.getText().toString().trim();
                if (!TextUtils.isEmpty(textTwo)) {
                    ClipData clip = ClipData.newPlainText("Label", textTwo);
                    clipboardManager.setPrimaryClip(clip);
                    toast("复制" + textTwo + "成功");
                } else {
                    toast("复制失败");
                }
                break;
        }
    }

    /**
     * Intermediate scroll positions are ignored; the views change only through onTimeChanged.
     */
    @Override
    public void onTimeScrolling(int i, int i2) {

    }

    @Override
    public void onTimeChanged(int i, int i2) {
        // i is used as the hour and i2 as the minute, in the same three formats as
        // initComponentValue.
        timeText.setText(String.format("%02d", i) + ":" + String.format("%02d", i2));
        String textOne = NumberTexts.cardinalOf(i) + " " + NumberTexts.cardinalOf(i2);
        caseOneText.setText(textOne);
        String textTwo = NumberTexts.timeOf(i, i2);
        caseTwoText.setText(textTwo);
    }

}
