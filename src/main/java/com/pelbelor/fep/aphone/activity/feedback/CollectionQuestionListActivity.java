/*
 * Hosts five collected-question lists in a ViewPager under a row of five tabs, with one
 * CollectionQuestionFt per CollectionType. Tab clicks move the pager to a fixed page. The pager's
 * page-selected callback is the single place that changes which tab looks selected, so highlight
 * and page stay in step whether the user taps or swipes. The page-to-type mapping lives in the
 * adapter and the tab-to-page mapping in onClick, and both must agree with the order of the tabs
 * inside the title layout.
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
import com.pelbelor.fep.aphone.fragment.feedback.CollectionQuestionFt;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

public class CollectionQuestionListActivity extends BaseActivity {

    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.vp_wrong_page)
    ViewPager viewPager;
    @ViewInject(R.id.tv_homework)
    TextView homeworkTab;
    @ViewInject(R.id.tv_word)
    TextView wordTab;
    @ViewInject(R.id.tv_paper)
    TextView paperTab;
    @ViewInject(R.id.tv_junior)
    TextView juniorTab;
    @ViewInject(R.id.tv_outward)
    TextView outwardTab;
    @ViewInject(R.id.ll_pager_title)
    LinearLayout pagerTitleLayout;

    public static void start(Context context) {
        Intent intent = new Intent(context, CollectionQuestionListActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_question_list_activity);

        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();

    }

    @Override public void initComponentEvent() {
        homeworkTab.setOnClickListener(this);
        wordTab.setOnClickListener(this);
        paperTab.setOnClickListener(this);
        juniorTab.setOnClickListener(this);
        outwardTab.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Only page selection matters here; scroll progress and scroll state are ignored.
        // Selection fires both for swipes and for setCurrentItem calls from onClick.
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

    @Override public void initComponentValue() {
        viewPager.setAdapter(new CollectionQuestionPagerAdapter(getSupportFragmentManager()));
        // The pager does not report its initial page 0 as selected when the adapter is set, so the
        // first tab is highlighted by hand.
        updateTabSelection(0);
    }

    @Override public void onClick(View v) {
        // Each tab maps to a fixed page (0 homework, 1 word, 2 paper, 3 junior, 4 outward),
        // matching the adapter's positions. The tab highlight then follows through the page-change
        // listener rather than being set here.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_word:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_homework:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_paper:
                viewPager.setCurrentItem(2);
                break;

            case R.id.tv_junior:
                viewPager.setCurrentItem(3);

                break;
            case R.id.tv_outward:
                viewPager.setCurrentItem(4);

                break;

        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position whose fragment the fragment manager
     * does not already hold, and it keeps the created fragments. Each list is therefore built once
     * per position.
     */
    class CollectionQuestionPagerAdapter extends FragmentPagerAdapter {

        public CollectionQuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            CollectionQuestionFt collectionQuestionFt = null;
            // Positions run from 0 to 4 because getCount returns 5; any other position would leave
            // the result null.
            switch (position) {
                case 0:
                    collectionQuestionFt = CollectionQuestionFt.newInstance(CollectionQuestionFt.CollectionType.HOMEWORK);
                    break;
                case 1:
                    collectionQuestionFt = CollectionQuestionFt.newInstance(CollectionQuestionFt.CollectionType.WORD);
                    break;
                case 2:
                    collectionQuestionFt = CollectionQuestionFt.newInstance(CollectionQuestionFt.CollectionType.PAPER);
                    break;
                case 3:
                    collectionQuestionFt = CollectionQuestionFt.newInstance(CollectionQuestionFt.CollectionType.JUNIOR);
                    break;
                case 4:
                    collectionQuestionFt = CollectionQuestionFt.newInstance(CollectionQuestionFt.CollectionType.OUTWARD);
                    break;
            }

            return collectionQuestionFt;
        }

        @Override public int getCount() {
            return 5;
        }
    }

    /**
     * Marks child i of the title layout as selected only when i equals position, so the child
     * order has to match the page order. For example, position 2 selects the third child and
     * clears the other four. A position outside the child range clears every tab.
     */
    public void updateTabSelection(int position) {

        for (int i = 0; i < pagerTitleLayout.getChildCount(); i++) {
            if (i == position) {
                pagerTitleLayout.getChildAt(i).setSelected(true);
            } else {
                pagerTitleLayout.getChildAt(i).setSelected(false);
            }
        }
    }
}
