/*
 * Shows a finished paper's questions read-only, one per page in a ViewPager, with each question's
 * recorded answer and a result panel for the current page. The data arrives through the Intent
 * built by start. initComponentValue first gives questions that have sub-questions an overall
 * correctness value, then builds the pager. The adapter creates question views lazily and caches
 * them in subViews, which is indexed like qInfoList. goToPage keeps currentIndex, the page
 * counter, the result panel and audio in step. EventBus events drive next-page, jump-to-page,
 * finish and result refresh; the activity registers in onCreate and unregisters in onDestroy.
 */
package com.pelbelor.fep.aphone.activity.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent.QuestionActionType;
import com.pelbelor.fep.aphone.ui.question.QResultView;
import com.pelbelor.fep.aphone.ui.question.QSubmitView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionResultActivity extends ForegroundStatActivity {

    @ViewInject(R.id.tv_back)
    private View backView;

    @ViewInject(R.id.tv_time)
    private TextView timeView;

    @ViewInject(R.id.ll_lookup)
    private View lookupView;

    @ViewInject(R.id.tv_current_page)
    private TextView currentPageView;

    @ViewInject(R.id.tv_total_page)
    private TextView totalPageView;

    @ViewInject(R.id.vp_pager)
    private QViewPager pager;

    @ViewInject(R.id.question_result_view)
    private QResultView resultView;

    @ViewInject(R.id.question_submit_view)
    private QSubmitView submitView;

    private PaperEntity paperEntity;

    /**
     * Index last passed to goToPage; it starts at 0, which is why the first goToPage(0) call is
     * not treated as a page change.
     */
    private int currentIndex;

    /**
     * One slot per entry of qInfoList; a slot stays null until the adapter first instantiates that
     * page, and the view is kept after the pager removes it.
     */
    private QuestionView[] subViews = null;

    private List<QInfoEntity> qInfoList = new ArrayList<QInfoEntity>();

    /**
     * Fixed schema handed to every question view and to the submit panel.
     */
    private QSchema schema = QSchema.Schema_Show_Result;

    /**
     * Opens the screen only when there is at least one question; otherwise it shows a toast and
     * starts nothing. The cast requires the runtime list to be Serializable, or it throws
     * ClassCastException.
     */
    public static void start(Context context, List<QInfoEntity> qInfoEntities, PaperEntity paperEntity) {
        Intent intent = new Intent(context, QuestionResultActivity.class);
        if (null != qInfoEntities && qInfoEntities.size() != 0) {
            intent.putExtra("qInfoEntities", (Serializable) qInfoEntities);
            intent.putExtra("paperEntity", paperEntity);
            context.startActivity(intent);
        } else {
            CommonUtils.showToastMessage(context, "没有找到题目，请重试");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_show_result_activity);
        // Must pair with the unregister in onDestroy; onEventMainThread receives question events
        // only while registered.
        EventBus.getDefault().register(this);
        // Injection must run before the init methods, which use the annotated view fields.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }


    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        lookupView.setOnClickListener(this);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Stops the audio of the page being left before the new page may start its own.
                MediaPlayerController.getInstance().stop();
                // noScroll is true because the pager has already moved to this position, so
                // goToPage only updates state, counter, result panel and audio.
                goToPage(position, true, false);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public void initComponentValue() {
        qInfoList.addAll((List<QInfoEntity>) getIntent().getSerializableExtra("qInfoEntities"));
        for (int i = 0; i < qInfoList.size(); i++) {
            // Questions with classify 2 and a non-empty sub-question list get a new answer object
            // on the parent whose if_right summarises the sub-questions.
            if (qInfoList.get(i).classify == 2) {
                if (qInfoList.get(i).subQuestionList != null && !qInfoList.get(i).subQuestionList.isEmpty()) {
                    /** 是否有答对的的小题 */
                    int ifRight = 0;
                    // Stops at the first sub-question whose if_right is 1; if none has it, ifRight
                    // keeps the last sub-question's value. Example: values 0, 1, 0 give 1; values
                    // 0, 2 give 2.
                    for (QInfoEntity entity : qInfoList.get(i).subQuestionList) {
                        ifRight = entity.getUserAnswer().if_right;
                        if (ifRight == 1) {
                            break;
                        }
                    }
                    QUserAnswerEntity answerEntity = new QUserAnswerEntity();
                    answerEntity.if_right = ifRight;
                    qInfoList.get(i).setUserAnswer(answerEntity);
                }
            }
        }
        paperEntity = (PaperEntity) getIntent().getSerializableExtra("paperEntity");
        // Sized before the adapter is set, because getCount reads subViews.length.
        subViews = new QuestionView[qInfoList.size()];
        // The panel starts hidden; the lookup button toggles it in onClick.
        submitView.setVisibility(View.GONE);
        pager.setAdapter(new QuestionPagerAdapter());
        // currentIndex is already 0, so isNew is false and no audio plays here; instantiateItem
        // plays page 0's audio when it first creates that view.
        goToPage(0, false, false);
    }

    /**
     * @param smoothScroll 为true 表示调用 setCurrentItem(index, true);
     */
    private void goToPage(int index, boolean noScroll, boolean smoothScroll) {
        // Must be computed before currentIndex is overwritten.
        boolean isNew = index != currentIndex;
        currentIndex = index;
        // The counter is 1-based: index 2 of 10 questions shows 3 and /10.
        currentPageView.setText("" + (currentIndex + 1));
        totalPageView.setText("/" + qInfoList.size());
        if(!noScroll) {
            if(smoothScroll) {
                pager.setCurrentItem(index, true);
            }else {
                pager.setCurrentItem(index, false);
            }
        }
        // The view is missing if the pager has not yet instantiated this page; instantiateItem
        // then refreshes the panel itself when it builds the current page.
        if (null != subViews && null != subViews[index]) {
            refreshSubView(index);
        }
        // Audio starts only when the index actually changed, so selecting the same page again does
        // not replay it.
        if (isNew && null != subViews && null != subViews[currentIndex]) {
            subViews[currentIndex].playAudio();
        }
    }

    /**
     * Points the result panel at the page's current sub-question view, together with the paper; it
     * does nothing until that page's view exists.
     */
    private void refreshSubView(int index) {
        if (resultView != null && null != subViews[index]) {
            resultView.setData(subViews[index].getCurrentSubQuestionView(), this, paperEntity);
        }
    }

    /**
     * The page objects are the cached QuestionView instances themselves, which is why
     * isViewFromObject compares the view with the object directly.
     */
    private class QuestionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return subViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; its slot in subViews is kept, so returning to the page
            // reuses the same view and its state.
            container.removeView((View) object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            QStateEntity stateEntity = new QStateEntity();
            stateEntity.questionSchema = schema;
            // Marks the final question, e.g. position 9 of 10.
            stateEntity.isLast = position == (qInfoList.size() - 1);
            if (null == subViews[position]) {
                // Each view is built once and immediately shows the stored user answer, including
                // the summary answer set for grouped questions.
                QuestionView view = QuestionPaperHelper.createQuestionView(context, qInfoList.get(position), stateEntity);
                view.showUserAnswer(qInfoList.get(position).getUserAnswer());
                subViews[position] = view;
                // For the already selected page (page 0 at start), the result panel and audio are
                // set here, because goToPage ran before this view existed.
                if (currentIndex == position) {
                    refreshSubView(position);
                    view.playAudio();
                }
            }
            container.addView(subViews[position]);
            return subViews[position];
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_lookup:
                // The button's selected state records whether the submit panel is open; opening it
                // refills the panel with the current list and schema.
                if (lookupView.isSelected()) {
                    lookupView.setSelected(false);
                    submitView.setVisibility(View.GONE);
                } else {
                    lookupView.setSelected(true);
                    submitView.setVisibility(View.VISIBLE);
                    submitView.setData(qInfoList, schema);
                }
                break;
        }
    }

    public void onEventMainThread(QuestionActionEvent event) {
        switch (event.type) {
            case QUESTION_NEXT: {
                QStateEntity stateEntity = (QStateEntity) event.data;
                // Only a question whose parentId is "-1" advances the pager; next events carrying
                // any other parentId are ignored.
                if (stateEntity.parentId.equals("-1")) {//如果是父题则 切换至下一页
                    // On the last page the event is retyped as browse-finish and handled again,
                    // which closes the activity.
                    if (currentIndex < (pager.getAdapter().getCount() - 1)) {
                        goToPage(currentIndex + 1, false, true);
                    } else {
                        event.type = QuestionActionType.QUESTION_BROWSE_FINISH;
                        onEventMainThread(event);
                    }
                }
            }
            break;
            case QUESTION_GO_PAGE:
                // Only the upper bound is checked before jumping; the submit panel is closed and
                // the lookup button deselected either way.
                int pageIndex = (Integer) event.data;
                if (pageIndex <= pager.getAdapter().getCount() - 1) {
                    goToPage(pageIndex, false, false);
                }
                submitView.setVisibility(View.GONE);
                lookupView.setSelected(false);
                break;
            case QUESTION_BROWSE_FINISH:
                finish();
                break;
            case QUESTION_SUB_NEXT_DONE:
                // The current page's sub-question changed, so the result panel is pointed at the
                // new current sub-question view.
                refreshSubView(currentIndex);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the MediaPlayerController singleton that page changes stop, then stops
        // receiving question events.
        MediaPlayerController.getInstance().release();
        EventBus.getDefault().unregister(this);
    }
}
