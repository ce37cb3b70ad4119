/*
 * Shows the user's wrong-answer book as a swipeable pager of question views in result-display
 * mode, and lets the user delete the question on screen. Questions come either as an already
 * loaded list passed in the launching intent or, when none are passed, from paged list requests
 * sent here; each response is expanded by QuestionPaperHelper.fetchParentQuestions and appended to
 * questionList. The pages array runs parallel to questionList and holds one lazily built
 * QuestionView per index. The adapter reports pages.length as its count, so both must be resized
 * together after every append or delete. Bus events from the question views drive next-page, jump
 * and finish, and a successful delete request leads to removeQuestion.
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
import com.pelbelor.fep.aphone.event.QuestionListEvent;
import com.pelbelor.fep.aphone.event.QuestionPageEvent;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.question.QResultView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.request.RequestFactory;

// 错题, 支持手动删除
public class QuestionWrongActivity extends ForegroundStatActivity implements RequestCallback {

    /**
     * Intent extra keys written by launchAt and read back in initComponentValue; each pair must
     * stay identical.
     */
    private static final String QUESTION_LIST_KEY = "QUESTION_LIST";
    private static final String PAGE_NO_KEY = "PAGE_NO";
    private static final String IS_LOAD_MORE_KEY = "IS_LOAD_MORE";
    /**
     * Number of questions asked for per list request; a response with exactly this many items is
     * taken to mean another page may exist.
     */
    public static int pageSize = 20;
    private static String START_POSITION_KEY = "START_POSITION";
    // 手动启动， 需要主动加载题目
    public static void launch(Context context) {
        Intent intent = new Intent(context, QuestionWrongActivity.class);
        context.startActivity(intent);
    }

    // 直接从已有分页启动
    public static void launchAt(Context context, int startPosition, ArrayList<QInfoEntity> questionList, int pageNo, boolean isLoadMore) {
        Intent intent = new Intent(context, QuestionWrongActivity.class);
        intent.putExtra(START_POSITION_KEY, startPosition);
        intent.putExtra(IS_LOAD_MORE_KEY, isLoadMore);
        intent.putExtra(PAGE_NO_KEY, pageNo);
        intent.putExtra(QUESTION_LIST_KEY, questionList);
        context.startActivity(intent);
    }

    @ViewInject(R.id.vp_pager)
    private QViewPager viewPager;

    @ViewInject(R.id.question_result_view)
    private QResultView resultView;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    @ViewInject(R.id.tv_back)
    private View backView;

    @ViewInject(R.id.tv_remove_question)
    private TextView removeQuestionView;

    /**
     * Cache of question views indexed like questionList; null entries are built on demand by the
     * adapter, and entries far from the current page are nulled again by releaseFarPages.
     */
    private QuestionView[] pages = null;
    private List<QInfoEntity> questionList = new ArrayList<>();
    private int currentPosition;
    private QSchema schema = QSchema.Schema_Show_Result;
    /**
     * Index of the next page to request; it advances only on a successful list response.
     */
    private int pageNo = 0;
    private boolean isLoadMore = true;    // 是否有更多，默认为可加载
    private int startPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_show_wrong_activity);
        // Paired with the unregister in onDestroy; onEventMainThread receives the question views'
        // action events.
        EventBus.getDefault().register(this);
        // Injection must run before initComponentEvent and initComponentValue, which use the
        // @ViewInject fields.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        removeQuestionView.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 切换页时，停止播放当前音频
                MediaPlayerController.getInstance().stop();
                // fromPager is true because the pager has already moved, so showPage only updates
                // state, the result panel and audio.
                showPage(position, true, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initComponentValue() {
        // Null when started through launch(); the list then stays empty and the first page is
        // requested below.
        ArrayList<QInfoEntity> tmpQuestionList = (ArrayList<QInfoEntity>) getIntent().getSerializableExtra(QUESTION_LIST_KEY);
        if (tmpQuestionList != null) {
            questionList.addAll(tmpQuestionList);
        }
        isLoadMore = getIntent().getBooleanExtra(IS_LOAD_MORE_KEY, true);
        pageNo = getIntent().getIntExtra(PAGE_NO_KEY, 0);
        startPosition = getIntent().getIntExtra(START_POSITION_KEY, 0);

        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        // Retry resends the list request with the current pageNo, which a failed call leaves
        // unchanged.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载错题本，请稍候...");
                execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, 0, pageNo, pageSize), QuestionWrongActivity.this);
            }
        });
        // With an empty list the loader is shown and a fetch is sent; the result panel stays
        // hidden until onSuccess has questions.
        if(questionList.size() == 0) {
            loadingView.showLoading("正在加载错题本，请稍候...");
            execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, 0, pageNo, pageSize), this);
            resultView.setVisibility(View.INVISIBLE);
        } else {
            removeQuestionView.setVisibility(View.VISIBLE);
        }

        // Sized to whatever is loaded now, possibly zero; onSuccess grows it with Arrays.copyOf
        // when questions arrive.
        pages = new QuestionView[questionList.size()];
        viewPager.setAdapter(new WrongQuestionPagerAdapter());
        // With zero pages showPage returns at once, so the start position takes effect only when
        // questions were passed in.
        showPage(startPosition,false, false);
    }

    /**
     * Makes position the current page: clamps it to the last question, moves the pager unless the
     * pager reported the change, refreshes the result panel if the view exists, frees distant
     * views, and plays audio only when the index changed. pageChanged is computed against the old
     * currentPosition, before clamping.
     */
    private void showPage(int position, boolean fromPager, boolean smoothScroll) {
        boolean pageChanged = (position != currentPosition);
        // Nothing to show yet; this also keeps the pages[position] lookups below from indexing an
        // empty array.
        if (pages.length == 0) return;
        // Example: with 10 questions, a requested position of 12 becomes 9.
        if (position >= questionList.size()) {
            position = questionList.size() - 1;
        }

        currentPosition = position;

        // 由ViewPager返回的页面切换不需通知ViewPager进行切换
        if (!fromPager) {
            if (smoothScroll) {
                viewPager.setCurrentItem(position, true);
            } else {
                viewPager.setCurrentItem(position, false);
            }
        }
        // 设置Result
        if (pages != null && pages[position] != null) {
            showResult(position);
        }

        // 清除距当前页超过RANGE的页面
        releaseFarPages();

        // 自动播放题目语音
        if (pageChanged &&
            pages != null && pages[currentPosition] != null) {
            pages[currentPosition].playAudio();
        }
    }

    /**
     * Nulls cached views that lie 20 or more pages from currentPosition so they are rebuilt if
     * revisited. It runs only when there are more than 20 pages, and diff bounds how many indices
     * are cleared on each side. Example: 30 pages with current 5 gives diff 10, so indices 25 to
     * 29 are cleared and the backward indices are all negative and skipped.
     */
    private void releaseFarPages() {
        final int RANGE = 20;
        int diff = pages.length - RANGE;
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                int nextIndex = currentPosition + RANGE + i;
                int preIndex = currentPosition - RANGE - i;

                if (pages.length - 1 >= nextIndex) {
                    pages[nextIndex] = null;
                }

                if (preIndex >= 0) {
                    pages[preIndex] = null;
                }
            }
        }
    }

    /**
     * Binds the result panel to the sub-question view the page currently shows, with that
     * question's paper info; pages[position] must be non-null.
     */
    private void showResult(int position) {
        if (resultView != null) {
            resultView.setData(pages[position].getCurrentSubQuestionView(), this, buildPaperEntity(position));
        }
    }

    /**
     * Requests the next page once an instantiated page is within the last three questions.
     * Example: with 20 loaded, positions 17 to 19 trigger it. isLoadMore is cleared first so later
     * instantiations send no duplicate request; onSuccess sets it again from the response size.
     */
    private void loadMoreIfNeeded(int currentPosition) {
        // 是否需要加载更多页面，在还有三页结束前加载
        if (isLoadMore && (currentPosition >= this.questionList.size() - 3)) {
            isLoadMore = false; // 停止加载更多
            // 加载
            showLoadingDialog();
            execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, 0, pageNo, pageSize), this);
        }
    }

    /**
     * Builds a paper descriptor from the question's source id and source type, for the result
     * panel.
     */
    private PaperEntity buildPaperEntity(int position) {
        QInfoEntity currentQuestion = questionList.get(position);
        PaperEntity res = new PaperEntity();
        res.business_id = currentQuestion.source_id;
        res.paper_type = ExerciseType.fromCode(currentQuestion.source_type);
        return res;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_remove_question:
                // Sends the guid of the sub-question now on screen; onSuccess reads the same view
                // again to find the entity to remove locally.
                String guid = pages[currentPosition].getCurrentSubQuestionView().getQuestionInfo().question_guid;
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST,2, guid), this);
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(QuestionActionEvent event) {
        switch (event.type) {
            case QUESTION_NEXT:         // 下一题
                // 小题，不处理
                if (event.data instanceof QStateEntity && !((QStateEntity) event.data).parentId.equals("-1")) {
                    break;
                }

                // 大题
                if (currentPosition < viewPager.getAdapter().getCount() - 1) {
                    showPage(currentPosition + 1, false, true);
                } else {
                    // 最后一页，结束浏览
                   event.type = QuestionActionEvent.QuestionActionType.QUESTION_BROWSE_FINISH;
                    onEventMainThread(event);
                }
                break;
            case QUESTION_GO_PAGE:      // 切换页

                // Target index from the event, shadowing the pageNo field; indices past the last
                // page are ignored.
                int pageNo = (Integer) event.data;
                if(pageNo <= viewPager.getAdapter().getCount() - 1) {
                    showPage(pageNo, false, false);
                }

                break;
            case QUESTION_BROWSE_FINISH: // 浏览完成
                finish();
                break;
            case QUESTION_SUB_NEXT_DONE:
                // Rebinds the result panel to whatever sub-question view the current page now
                // reports.
                showResult(currentPosition);
                break;
        }

    }
    /**
     * Removes a deleted question from local state and rebuilds the pager. Entities are matched by
     * reference, so questionInfo must be the very object held in questionList or in a group's
     * subQuestionList.
     */
    private void removeQuestion(QInfoEntity questionInfo) {
        // 如果是子题
        if(!CommonUtils.isBlank(questionInfo.parent_guid)) {
            // 删除临时记录
            parentLoop:
            for (QInfoEntity qInfo : questionList) {
                // Only classify 2 entries carry sub-questions to search.
                if (qInfo.classify != 2) {
                    continue;
                }
                for (QInfoEntity qInfo2 : qInfo.subQuestionList) {
                    if (qInfo2 == questionInfo) {
                        qInfo.subQuestionList.remove(qInfo2);
                        // 如果已经把子题清空了，就删除这个父题
                        if (qInfo.subQuestionList.size() == 0) {
                            questionList.remove(qInfo);
                        }
                        // Leaving both loops right after the removal keeps the for-each iterators
                        // from being used again on the modified lists.
                        break parentLoop;
                    }
                }
            }

            // 重建页面；没有剩余题目时显示空状态
            pages = new QuestionView[questionList.size()];
            if (questionList.size() > 0) {
                viewPager.getAdapter().notifyDataSetChanged();

                // 重新刷新当前页

                int cp = currentPosition;
                // currentPosition is reused; showPage clamps it if the removed group was the last
                // page.
                showPage(cp, false, false);
            } else {
                loadingView.updateEmptyState(questionList, "您还没有错题哦");
                removeQuestionView.setVisibility(View.INVISIBLE);
            }
        } else {
            // 这里的是大题，直接删除即可
            int removeAt = -1;
            for (int i = 0; i < pages.length; i++) {
                // The size check is needed because questionList shrinks during the loop while
                // pages.length does not.
                if (i < questionList.size() && questionList.get(i) == questionInfo) {
                    questionList.remove(i);
                    pages[i] = null;
                    removeAt = i;
                }

                if (removeAt != -1 && i > removeAt) {
                    pages[i - 1] = pages[i];
                }
            }

            if (questionList.size() > 0) {
                pages = Arrays.copyOf(pages, pages.length - 1);
                viewPager.getAdapter().notifyDataSetChanged();
                showPage(currentPosition, false, false);
            } else {
                loadingView.updateEmptyState(questionList, "您还没有错题哦");
                removeQuestionView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        // 页面暂停时，停止播放音频
        MediaPlayerController.getInstance().stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 页面退出时，释放音频
        MediaPlayerController.getInstance().release();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSuccess(Request r, Response resp) {
        hideLoadingDialog();

        if (resp.isSuccess()) {

            switch (r.getType()) {
                case ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST:   // 错题本内题目
                    // Advanced before the callback below, so the QuestionPageEvent carries the
                    // number of the next page to request.
                    pageNo++;
                    List<QInfoEntity> questionList = (List<QInfoEntity>) resp.getData();
                    if (questionList != null) {

                        // 解析answer的json
                        for (QInfoEntity entity : questionList) {
                            try {
                                 // user_answer arrives as a JSON string; a parse failure is logged
                                 // and leaves that entity without a parsed answer while the rest
                                 // still load.
                                 QUserAnswerEntity userAnswer = Response.getGson().fromJson(entity.user_answer, QUserAnswerEntity.class);
                                entity.setUserAnswer(userAnswer);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // 返回满一页时，才有下一页
                        isLoadMore = questionList.size() == pageSize;
                        // The list is appended and pages resized only inside this callback.
                        QuestionPaperHelper.fetchParentQuestions(this, questionList, new QuestionPaperHelper.QuestionListCallback() {
                            @Override
                            public void onQuestionsLoaded(List<QInfoEntity> questions) {
                                QuestionWrongActivity.this.questionList.addAll(questions);
                                // 发送收到新题的事件
                                QuestionPageEvent pageEvent = new QuestionPageEvent(pageNo, questions, isLoadMore, 2);
                                EventBus.getDefault().post(pageEvent);
                                // copyOf keeps the views already built and pads the new slots with
                                // null, so they are built on demand.
                                pages = Arrays.copyOf(pages, QuestionWrongActivity.this
                                        .questionList.size());
                                viewPager.getAdapter().notifyDataSetChanged();
                                // Given the whole accumulated list, not just this response.
                                loadingView.updateEmptyState(QuestionWrongActivity.this.questionList, "您还没有错题哦");
                                if(QuestionWrongActivity.this.questionList.size() > 0) {
                                    resultView.setVisibility(View.VISIBLE);
                                    removeQuestionView.setVisibility(View.VISIBLE);
                                } else {
                                    resultView.setVisibility(View.INVISIBLE);
                                    removeQuestionView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                    break;
                case ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST:   // 删除错题
                    // Read before removeQuestion, which replaces or reshuffles the pages array.
                    QInfoEntity entity = pages[currentPosition].getCurrentSubQuestionView().getQuestionInfo();
                    removeQuestion(entity);
                    ArrayList<QInfoEntity> questionInfoList = new ArrayList<>();
                    questionInfoList.add(entity);
                    // Posts the deleted entity so other subscribers learn which question was
                    // removed.
                    QuestionListEvent event = new QuestionListEvent(questionInfoList, 2);
                    EventBus.getDefault().post(event);
                    break;
            }
        } else {
            loadingView.showTip(resp.getMessage());
            resultView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFailure(Request r, String error) {
        // pageNo is left unchanged, so the retry listener resends the same page.
        loadingView.showTip(error);
        resultView.setVisibility(View.INVISIBLE);

        hideLoadingDialog();
    }

    /**
     * Adapter over the pages cache; its count is pages.length, so pages must be resized before
     * each notifyDataSetChanged.
     */
    private class WrongQuestionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so notifyDataSetChanged destroys and recreates
            // all attached pages; this is what makes removals and appends show.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(android.view.View view, Object o) {
            return view.equals(o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((android.view.View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            QStateEntity state = new QStateEntity();
            state.questionSchema = schema;
            // Marks the final loaded question.
            state.isLast = (position == QuestionWrongActivity.this.questionList.size() - 1);

            // 视图为空时，重新生成视图
            if (pages[position] == null) {
                final QuestionView view = QuestionPaperHelper.createQuestionView(context,
                        questionList.get(position), state);
                // The view is filled with the saved answer, since this screen uses the show-result
                // schema.
                view.showUserAnswer(questionList.get(position).getUserAnswer());
                pages[position] = view;
                // 是当前页时，直接播放
                if (currentPosition == position) {
                    showResult(position);
                    // 延时播放语音
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.playAudio();
                        }
                    }, 500);
                }
            }

            container.addView(pages[position]);

            // 加载更多判断
            loadMoreIfNeeded(position);



            return pages[position];
        }
    }
}
