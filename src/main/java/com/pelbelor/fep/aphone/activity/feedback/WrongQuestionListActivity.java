/*
 * Shows the wrong-question book as a ViewPager with one page per source type in TYPES, with a row
 * of title views above it that act as tabs. onCreate injects the views, wires the events, then
 * sets the adapter. Tapping the i-th child of pagerTitleLayout jumps to page i. Any page change,
 * by tap or by swipe, marks only the matching title as selected. Tabs and pages are matched by
 * position alone, so the title children must be in the same order as TYPES.
 */
package com.pelbelor.fep.aphone.activity.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.fragment.feedback.WrongQuestionFt;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

/**
 * 错题本：按来源（作业、单词、试卷、小升初、课外）分页的错题列表
 */
public class WrongQuestionListActivity extends BaseActivity {

    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.vp_wrong_page)
    ViewPager viewPager;
    @ViewInject(R.id.ll_pager_title)
    LinearLayout pagerTitleLayout;

    /**
     * This order fixes the page index: page 0 is HOMEWORK and page 4 is OUTWARD. getCount returns
     * this array's length, so there are five pages.
     */
    private static final WrongQuestionFt.WrongQuestionType[] TYPES = {WrongQuestionFt.WrongQuestionType.HOMEWORK,
            WrongQuestionFt.WrongQuestionType.WORD, WrongQuestionFt.WrongQuestionType.PAPER,
            WrongQuestionFt.WrongQuestionType.JUNIOR, WrongQuestionFt.WrongQuestionType.OUTWARD};

    public static void start(Context context) {
        Intent intent = new Intent(context, WrongQuestionListActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrong_question_list_activity);

        // Injection has to run before initComponentEvent and initComponentValue, because both use
        // the injected fields.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override public void initComponentEvent() {
        backButton.setOnClickListener(this);
        for (int i = 0; i < pagerTitleLayout.getChildCount(); i++) {
            // A final copy of the loop index, so each click listener keeps its own page number.
            final int position = i;
            pagerTitleLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                updateTabSelection(position);
            }
        });
    }

    @Override public void initComponentValue() {
        viewPager.setAdapter(new WrongQuestionPagerAdapter(getSupportFragmentManager()));
        // Page 0 is the starting page, so its title is selected here rather than left to the
        // page-change listener.
        updateTabSelection(0);
    }

    @Override public void onClick(View v) {
        // Only the back view is registered with this listener; the tab clicks use their own
        // listeners.
        if (v.getId() == R.id.tv_back) {
            finish();
        }
    }

    class WrongQuestionPagerAdapter extends FragmentPagerAdapter {

        public WrongQuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            // Builds a new fragment for the source type at this page position.
            // FragmentPagerAdapter asks for it only when that page's fragment is not already held
            // by the FragmentManager.
            return WrongQuestionFt.newInstance(TYPES[position]);
        }

        @Override public int getCount() {
            return TYPES.length;
        }
    }

    /**
     * Each title is set selected only when its index equals position, and every other title is
     * cleared.
     */
    private void updateTabSelection(int position) {
        for (int i = 0; i < pagerTitleLayout.getChildCount(); i++) {
            pagerTitleLayout.getChildAt(i).setSelected(i == position);
        }
    }
}
