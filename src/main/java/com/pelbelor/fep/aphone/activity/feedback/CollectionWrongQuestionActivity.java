/*
 * Pairs a wrong-question list and a collected-question list in a two-page ViewPager with two tabs.
 * The activity is entered through start, which checks a course purview first. Tab clicks set the
 * pager page and the page-selected listener updates the tab highlight, so the title row follows
 * both taps and swipes.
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
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.fragment.feedback.CollectQuesFragment;
import com.pelbelor.fep.aphone.fragment.feedback.WrongQuesFragment;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;

/**
 * 收藏夹和错题（掉分点）
 */
public class CollectionWrongQuestionActivity extends BaseActivity {

    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.tv_wrong_question)
    TextView wrongQuestionTab;
    @ViewInject(R.id.tv_collection_question)
    TextView collectionQuestionTab;
    @ViewInject(R.id.ll_page_title_layout)
    LinearLayout titleLayout;
    @ViewInject(R.id.vp_collection_wrong_question)
    ViewPager viewPager;

    public static void start(Context context) {
        // Without the "ZHL_DROP_POINTS" purview the activity is not started at all; the
        // member-required dialog for the same key is shown instead.
        if (CoursePurview.hasPurview("ZHL_DROP_POINTS")) {
            Intent intent = new Intent(context, CollectionWrongQuestionActivity.class);
            // A context that is not a BaseActivity, such as an application context, has no task of
            // its own. Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from such a
            // context.
            if (!(context instanceof BaseActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            AppDialogs.showMemberRequiredDialog(context, false, "ZHL_DROP_POINTS");
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_wrong_question_activity);

        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();

    }

    @Override public void initComponentEvent() {
        backButton.setOnClickListener(this);
        wrongQuestionTab.setOnClickListener(this);
        collectionQuestionTab.setOnClickListener(this);

        // Swipes and setCurrentItem calls from onClick both end up here, which makes this the one
        // place where the tab highlight changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                updateTabSelection(position);
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            // Page 0 is the wrong-question list and page 1 is the collected list, matching the
            // adapter's getItem positions.
            case R.id.tv_wrong_question:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_collection_question:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Selects child i of the title layout only when i equals position, so the children must sit in
     * page order. For example, position 1 selects the second child and clears the first.
     */
    private void updateTabSelection(int position) {

        for (int i = 0; i < titleLayout.getChildCount(); i++) {
            if (i == position) {
                titleLayout.getChildAt(i).setSelected(true);
            } else {
                titleLayout.getChildAt(i).setSelected(false);
            }
        }
    }

    @Override public void initComponentValue() {
        viewPager.setAdapter(new WrongQuestionPagerAdapter(getSupportFragmentManager()));
        // Setting the adapter does not fire onPageSelected for page 0, so the first tab is
        // highlighted directly.
        updateTabSelection(0);
    }

    /**
     * 错题本pager适配器
     */
    class WrongQuestionPagerAdapter extends FragmentPagerAdapter {

        public WrongQuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only positions 0 and 1 occur, since getCount returns 2. FragmentPagerAdapter calls this
         * once per position and then reuses the fragment it keeps.
         */
        @Override public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = WrongQuesFragment.newInstance();
                    break;
                case 1:
                    fragment = CollectQuesFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override public int getCount() {
            return 2;
        }

        @Override public CharSequence getPageTitle(int position) {
            return position + "position";
        }
    }
}
