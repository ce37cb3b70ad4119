/*
 * Shows the user's collected questions one per page in a swipeable pager and lets the user remove
 * the current question from the collection. Questions arrive either in the launch intent or from
 * paged list requests, and they accumulate in questionList. questionViews is a view cache kept the
 * same length as that list, and the adapter reads its length as the page count. showQuestion moves
 * the pager, refreshes the result bar, frees far-off views and plays audio. Removals come from a
 * successful delete request or from a delete event on the bus, and both shrink the list and the
 * cache together.
 */
package com.pelbelor.fep.aphone.activity.feedback;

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
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent.QuestionActionType;
import com.pelbelor.fep.aphone.event.QuestionChangeEvent;
import com.pelbelor.fep.aphone.event.QuestionListEvent;
import com.pelbelor.fep.aphone.event.QuestionPageEvent;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.RequestLoadingView.OnRetryListener;
import com.pelbelor.fep.aphone.ui.question.QResultView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper.QuestionListCallback;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/***
 * 题目收藏
 */
public class QuestionCollectionActivity extends ForegroundStatActivity implements
        RequestCallback {

    /**
     * Intent keys read back in initComponentValue; a missing key falls back to start position 0,
     * page 0, load more true and an empty list.
     */
    private static final String EXTRA_START_POSITION = "START_POSITION";
    private static final String EXTRA_QUESTION_LIST = "QUESTION_LIST";
    private static final String EXTRA_PAGE_NO = "PAGE_NO";
    private static final String EXTRA_IS_LOAD_MORE = "IS_LOAD_MORE";

    @ViewInject(R.id.vp_pager)
    private QViewPager viewPager;
    @ViewInject(R.id.question_result_view)
    private QResultView resultView;
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;
    @ViewInject(R.id.tv_back)
    private View backView;
    @ViewInject(R.id.tv_remove_question)
    private TextView removeButton;

    /**
     * Page to open first; showQuestion clamps it down to the last question if it is past the end.
     */
    private int startPosition;
    /**
     * Built page views, index-aligned with questionList; a null slot means the view was never
     * built or was released, and instantiateItem rebuilds it.
     */
    private QuestionView[] questionViews = null;
    private List<QInfoEntity> questionList = new ArrayList<QInfoEntity>();
    /**
     * -1 means no question has been shown yet; the list callback uses this to show the first
     * question once data arrives.
     */
    private int currentIndex = -1;
    private QSchema schema = QSchema.Schema_Show_Result;
    private int pageNo = 0;
    /**
     * A page returned with exactly this many items means more may follow.
     */
    public static int PAGE_SIZE = 20;
    private boolean isLoadMore = true;



    /**
     * Opens with no extras, so the screen starts empty and requests page 0 of the collection
     * itself.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, QuestionCollectionActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens on an already loaded list at startPosition; pageNo and isLoadMore let paging continue
     * from where the caller stopped.
     */
    public static void launchWithQuestions(Context context, int startPosition, ArrayList<QInfoEntity> questions, int pageNo, boolean isLoadMore) {
        Intent intent = new Intent(context, QuestionCollectionActivity.class);
        intent.putExtra(EXTRA_START_POSITION, startPosition);
        intent.putExtra(EXTRA_IS_LOAD_MORE, isLoadMore);
        intent.putExtra(EXTRA_PAGE_NO, pageNo);
        intent.putExtra(EXTRA_QUESTION_LIST, questions);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_show_collection_activity);
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers only
        // run while the activity exists.
        EventBus.getDefault().register(this);
        ViewUtils.inject(this);

        initComponentEvent();
        initComponentValue();
    }



    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        // A swipe already moves the pager, so showQuestion is told the page is selected and does
        // not call setCurrentItem again; audio of the previous page is stopped first.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                MediaPlayerController.getInstance().stop();
                showQuestion(arg0, true, false);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    @SuppressWarnings("unchecked")
    @Override
    public void initComponentValue() {

        ArrayList<QInfoEntity> arrayList = (ArrayList<QInfoEntity>) getIntent().getSerializableExtra(EXTRA_QUESTION_LIST);
        if (arrayList != null)
            questionList.addAll(arrayList);
        isLoadMore = getIntent().getBooleanExtra(EXTRA_IS_LOAD_MORE, true);
        pageNo = getIntent().getIntExtra(EXTRA_PAGE_NO, 0);
        startPosition = getIntent().getIntExtra(EXTRA_START_POSITION, 0);
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        // Retry sends the same list request with the current pageNo, which only advances after a
        // successful load.
        loadingView.init(new OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载收藏列表，请稍候...");
                Request request = RequestFactory
                        .create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
                                0,
                                pageNo,
                                PAGE_SIZE);
                execute(request, QuestionCollectionActivity.this);
            }
        });
        // With no questions from the intent, the first page is fetched and the result bar stays
        // hidden until data comes back.
        if (questionList.size() == 0) {
            loadingView.showLoading("正在加载收藏列表，请稍候...");
            Request request = RequestFactory
                    .create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
                            0,
                            pageNo,
                            PAGE_SIZE);
            execute(request, QuestionCollectionActivity.this);
            resultView.setVisibility(View.INVISIBLE);

        } else {
            removeButton.setVisibility(View.VISIBLE);

        }
        // Sized to the list, so the pager shows zero pages until the list callback grows this
        // array.
        questionViews = new QuestionView[questionList.size()];

        viewPager.setAdapter(new QuestionPagerAdapter());
        // When the list is still empty this returns at once and leaves currentIndex at -1.
        showQuestion(startPosition, false, false);

    }

    /***
     * 切换题目
     *
     * @param position
     */
    private void showQuestion(int position, boolean isSelected,
                               boolean isSmoothScroll) {
        //如果重复切换到相同位置
        boolean isChanged = (position != currentIndex);
        // isChanged is taken from the requested position before clamping; with no pages there is
        // nothing to show, and returning here also keeps position from being clamped to -1.
        if (questionViews.length == 0)
            return;
        // 保护
        if (position >= questionList.size()) {
            // Clamps an out-of-range index, e.g. position 25 with 20 questions becomes 19.
            position = questionList.size() - 1;
        }
        // 切换到新位置
        this.currentIndex = position;
        // 切换
        if (!isSelected) {
            // Only called when the change came from code (next, go to page, after removal), not
            // from a swipe.
            if (isSmoothScroll)
                viewPager.setCurrentItem(position, true);
            else
                viewPager.setCurrentItem(position, false);
        }

        // 刷新结果
        if (questionViews != null && questionViews[position] != null) {
            // If the view is not built yet, instantiateItem loads the result bar when it creates
            // the view for currentIndex.
            loadQuestionResult(position);
        }
        // 清理不需要的题目
        releaseFarPages();
        //播放语音
        if (isChanged && questionViews != null && questionViews[this.currentIndex] != null) {
            // Audio plays only when the position actually changed, so re-showing the same question
            // after a removal does not replay the same page.
            questionViews[this.currentIndex].playAudio();
        }

    }

    /***
     * 指定位置20道题之外的题目，释放内存
     */
    private void releaseFarPages() {
        // 清理不需要的试卷数据
        int offset = questionViews.length - 20;
        // Clears slots 20 or more away from currentIndex on either side. With 30 views and
        // currentIndex 5, offset is 10, left runs 25 to 34 and right runs -15 to -24, so slots 25
        // to 29 are nulled and nothing below. Because offset is length minus 20, the left sweep
        // always reaches the last slot.
        int left, right;
        if (offset > 0) {
            for (int i = 0; i < offset; i++) {
                left = currentIndex + 20 + i;
                right = currentIndex - 20 - i;
                if (questionViews.length - 1 >= left)
                    questionViews[left] = null;
                if (right >= 0)
                    questionViews[right] = null;
            }
        }
    }

    /**
     * 设置底部题目结果栏信息
     *
     * @param position
     */
    private void loadQuestionResult(int position) {
        // The bar is fed the sub-question view currently shown on that page plus a paper entity
        // built from the list entry, so questionViews[position] must not be null here.
        if (resultView != null)
            resultView.setData(
                    questionViews[position].getCurrentSubQuestionView(), this,
                    buildPaperEntity(position));

    }

    /**
     * 距离末尾三题加载下一页数据
     *
     * @param index
     */
    private void loadMoreIfNeeded(int index) {
        // Triggers within three of the end: with 20 questions, showing index 17 or later starts a
        // load.
        if (isLoadMore && index >= questionList.size() - 3) {
            // Cleared before the request so pages built while it is in flight do not send
            // duplicates; onSuccess sets it again from the page size.
            isLoadMore = false;
            showLoadingDialog();
            Request request = RequestFactory
                    .create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
                            0,
                            pageNo,
                            PAGE_SIZE);
            execute(request, QuestionCollectionActivity.this);
        }
    }

    /**
     * 构建paper实体
     *
     * @param position
     * @return
     */
    private PaperEntity buildPaperEntity(int position) {
        // Copies source id and exercise type of the question into a paper entity for the result
        // bar.
        QInfoEntity infoEntity = questionList.get(position);
        PaperEntity paperEntity = new PaperEntity();
        paperEntity.business_id = infoEntity.source_id;
        paperEntity.paper_type = ExerciseType.fromCode(infoEntity.source_type);
        return paperEntity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_remove_question:
                // The delete is sent for the sub-question now visible in the current page; the
                // list itself is only changed when onSuccess reports success.
                QInfoEntity infoEntity = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo();
                String guidString = infoEntity.question_guid;
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST, 1, guidString), this);
                break;
        }
    }


    /**
     * 监听题目变化
     *
     * @param event
     */
    public void onEventMainThread(QuestionChangeEvent event) {
        // Only deletions are handled; other change types are ignored.
        switch (event.type) {
            case Question_Delete:
                onQuestionDeleted(event);
                break;
        }
    }

    /**
     * 监听题目变化
     *
     * @param event
     */
    public void onEventMainThread(QuestionActionEvent event) {
        QuestionActionType type = event.type;
        switch (type) {
            case QUESTION_NEXT:
                // A next action from inside a composite question, whose state carries a parentId
                // other than "-1", is left to that question and does not turn the page.
                if (event.data instanceof QStateEntity && !((QStateEntity) event.data).parentId.equals("-1")) {
                    break;
                }
                if (currentIndex < viewPager.getAdapter().getCount() - 1)
                    showQuestion(currentIndex + 1, false, true);
                else {
                    // On the last page the event is rewritten to browse-finish and handled again,
                    // which closes the screen.
                    event.type = QuestionActionEvent.QuestionActionType.QUESTION_BROWSE_FINISH;
                    onEventMainThread(event);
                }
                break;

            case QUESTION_GO_PAGE:
                // This local shadows the paging field; it is a target page index and only its
                // upper bound is checked.
                int pageNo = (Integer) event.data;
                if (pageNo <= viewPager.getAdapter().getCount() - 1) {
                    showQuestion(pageNo, false, false);
                }
                break;
            case QUESTION_BROWSE_FINISH:
                finish();
                break;
            case QUESTION_SUB_NEXT_DONE:
                // Refreshes the bar after a sub-question advances, because the bar reads the
                // current sub-question view.
                loadQuestionResult(currentIndex);
                break;
        }
    }

    /***
     * 收藏/取消收藏 回调事件
     *
     * @param event
     */
    private void onQuestionDeleted(QuestionChangeEvent event) {
        QInfoEntity infoEntity = event.question;
        ArrayList<QInfoEntity> questionList = new ArrayList<QInfoEntity>();
        questionList.add(infoEntity);
        // Other listeners get a one-item list event with the deleted question, as after a delete
        // request.
        EventBus.getDefault().post(new QuestionListEvent(questionList, 1));
        // A question with a parent is a sub-question: its composite parent (classify 2) is found
        // by identity and loses that child, and the parent itself is dropped once it has no
        // children left. Both loops are left right after removing, so neither iterator advances
        // over the changed list.
        if (!CommonUtils.isBlank(infoEntity.parent_guid)) {
            outer:
            for (QInfoEntity qInfoEntity : this.questionList) {
                if (qInfoEntity.classify == 2) {
                    for (QInfoEntity qInfoEntity2 : qInfoEntity.subQuestionList) {
                        if (qInfoEntity2 == infoEntity) {
                            qInfoEntity.subQuestionList.remove(qInfoEntity2);
                            if (qInfoEntity.subQuestionList.size() == 0)
                                this.questionList.remove(qInfoEntity);
                            break outer;
                        }
                    }
                }
            }
            // All cached views are discarded, because a composite page must be rebuilt without the
            // removed child; the pager recreates them through POSITION_NONE.
            questionViews = new QuestionView[this.questionList.size()];
            if (this.questionList.size() > 0) {
                viewPager.getAdapter().notifyDataSetChanged();
                showQuestion(currentIndex, false, false);
            } else {
                loadingView.updateEmptyState(this.questionList, "您还没有收藏过题目哦");
                removeButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // For a top-level question the entry is removed and later views are shifted down one
            // slot. With views A B C D and B removed, slot 1 is nulled, then C and D move left,
            // giving A C D D, which the copy below trims to A C D.
            int index = -1;
            for (int i = 0; i < questionViews.length; i++) {
                if (i < this.questionList.size() && this.questionList.get(i) == event.question) {
                    this.questionList.remove(i);
                    questionViews[i] = null;
                    index = i;
                }
                if (index != -1 && i > index) {
                    questionViews[i - 1] = questionViews[i];
                }
            }
            if (this.questionList.size() > 0) {
                // Keeps the cache length equal to the list size, which getCount relies on.
                questionViews = Arrays.copyOf(questionViews, questionViews.length - 1);
                viewPager.getAdapter().notifyDataSetChanged();
                // currentIndex is unchanged, so the next question slides into the same index; if
                // the last one was removed, showQuestion clamps back one.
                showQuestion(currentIndex, false, false);
            } else {
                loadingView.updateEmptyState(this.questionList, "您还没有收藏过题目哦");
                removeButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    /*（非 javadoc）
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Stops any question audio while the screen is not in front.
        MediaPlayerController.getInstance().stop();
        super.onPause();
    }

    /*（非 javadoc）
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {

        super.onResume();
    }

    /*（非 javadoc）
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player after the activity is gone; the bus registration is dropped
        // here too.
        MediaPlayerController.getInstance().release();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Request request, Response response) {
        // Hidden first so the dialog closes on every outcome, success or not.
        hideLoadingDialog();

        if (response.isSuccess()) {
            switch (request.getType()) {

                case ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST:
                    // 收藏取消
                    QInfoEntity infoEntity = questionViews[currentIndex].getCurrentSubQuestionView().getQuestionInfo();
                    removeQuestion(infoEntity);
                    ArrayList<QInfoEntity> questionList = new ArrayList<QInfoEntity>();
                    questionList.add(infoEntity);
                    EventBus.getDefault().post(new QuestionListEvent(questionList, 1));
                    break;
                case ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST:
                    // Advanced before the callback, so retry and load-more ask for the next page,
                    // and the page event reports the new number.
                    pageNo++;
                    List<QInfoEntity> userCollectionList = (List<QInfoEntity>) response
                            .getData();
                    if (userCollectionList != null) {
                        for (QInfoEntity entity : userCollectionList) {
                            // Each stored answer string is parsed into an answer object; a parse
                            // failure is printed and that question simply shows no answer, so the
                            // rest of the page still loads.
                            try {
                                entity.setUserAnswer(Response.getGson().fromJson(
                                        entity.user_answer,
                                        QUserAnswerEntity.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A short page ends paging: with PAGE_SIZE 20, a page of 13 sets
                        // isLoadMore to false.
                        isLoadMore = (userCollectionList.size() == PAGE_SIZE);
                        // Parent questions are fetched before the items reach the pager; the
                        // callback below runs with the resulting list.
                        QuestionPaperHelper.fetchParentQuestions(QuestionCollectionActivity.this, userCollectionList, new QuestionListCallback() {
                            @Override
                            public void onQuestionsLoaded(List<QInfoEntity> questionList) {
                                QuestionCollectionActivity.this.questionList.addAll(questionList);
                                // Arrays.copyOf pads the new slots with null, so the added pages
                                // are built on demand.
                                QuestionCollectionActivity.this.questionViews = Arrays.copyOf(questionViews, QuestionCollectionActivity.this.questionList.size());
                                QuestionCollectionActivity.this.viewPager.getAdapter().notifyDataSetChanged();
                                // Only the first load shows a question; later pages are appended
                                // without moving the pager.
                                if (QuestionCollectionActivity.this.currentIndex == -1)
                                    QuestionCollectionActivity.this.showQuestion(0, false, false);
                                // Passes the advanced page number, this page's questions and the
                                // load-more flag to other listeners.
                                EventBus.getDefault().post(new QuestionPageEvent(pageNo, questionList,
                                        isLoadMore, 1));

                                // The loading view gets the whole list, and the result bar and
                                // remove button are shown only when it holds at least one
                                // question.
                                loadingView.updateEmptyState(QuestionCollectionActivity.this.questionList, "您还没有收藏过题目哦");
                                if (QuestionCollectionActivity.this.questionList.size() > 0) {
                                    resultView.setVisibility(View.VISIBLE);
                                    removeButton.setVisibility(View.VISIBLE);
                                } else {
                                    resultView.setVisibility(View.INVISIBLE);
                                    removeButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                    break;
            }
        } else {
            // A failed response hides the result bar and shows the server message in the loading
            // view.
            loadingView.showTip(response.getMessage());
            resultView.setVisibility(View.INVISIBLE);
        }
    }

    private void removeQuestion(QInfoEntity infoEntity) {
        // Same removal as onQuestionDeleted, run after the server confirms a delete made from this
        // screen.
        if (!CommonUtils.isBlank(infoEntity.parent_guid)) {
            outer:
            for (QInfoEntity qInfoEntity : this.questionList) {
                if (qInfoEntity.classify == 2) {
                    for (QInfoEntity qInfoEntity2 : qInfoEntity.subQuestionList) {
                        if (qInfoEntity2 == infoEntity) {
                            qInfoEntity.subQuestionList.remove(qInfoEntity2);
                            if (qInfoEntity.subQuestionList.size() == 0)
                                this.questionList.remove(qInfoEntity);
                            break outer;
                        }
                    }
                }
            }
            questionViews = new QuestionView[this.questionList.size()];
            if (this.questionList.size() > 0) {
                viewPager.getAdapter().notifyDataSetChanged();
                showQuestion(currentIndex, false, false);
            } else {
                loadingView.updateEmptyState(this.questionList, "您还没有收藏过题目哦");
                removeButton.setVisibility(View.INVISIBLE);
            }
        } else {
            int index = -1;
            // Shifts later views down one slot after the removed entry, as in onQuestionDeleted.
            for (int i = 0; i < questionViews.length; i++) {
                if (i < questionList.size() && questionList.get(i) == infoEntity) {
                    questionList.remove(i);
                    questionViews[i] = null;
                    index = i;
                }
                if (index != -1 && i > index) {
                    questionViews[i - 1] = questionViews[i];
                }
            }
            if (questionList.size() > 0) {
                questionViews = Arrays.copyOf(questionViews, questionViews.length - 1);
                viewPager.getAdapter().notifyDataSetChanged();
                showQuestion(currentIndex, false, false);
            } else {
                loadingView.updateEmptyState(this.questionList, "您还没有收藏过题目哦");
                removeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onFailure(Request request, String msg) {
        // Request errors show the message in the loading view and hide the result bar.
        loadingView.showTip(msg);
        resultView.setVisibility(View.INVISIBLE);
        hideLoadingDialog();
    }


    /**
     * 题目翻页Adapter
     */
    private class QuestionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count follows the view cache, so every list change must resize questionViews to
            // match.
            return questionViews.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged drop and recreate every attached page, so removals and
            // reallocated caches show at once.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                final Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final QStateEntity stateEntity = new QStateEntity();
            stateEntity.questionSchema = schema;
            stateEntity.isLast = position == questionList.size() - 1;
            // A cached view is reused; only missing or released slots are built from the list
            // entry with its user answer filled in.
            if (questionViews[position] == null) {
                final QuestionView questionView = QuestionPaperHelper.createQuestionView(context,
                        questionList.get(position), stateEntity);
                questionView.showUserAnswer(questionList.get(position).getUserAnswer());
                questionViews[position] = questionView;

                // When the page being built is the current one, showQuestion could not refresh the
                // bar or play audio earlier, so both happen here, the audio after 500 ms.
                if (currentIndex == position) {
                    loadQuestionResult(position);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            questionView.playAudio();
                        }
                    }, 500);
                }
            }
            container.addView(questionViews[position]);
            // Building pages near the end is what drives paging, since the pager builds neighbours
            // of the current page in advance.
            loadMoreIfNeeded(position);
            return questionViews[position];
        }
    }

}
