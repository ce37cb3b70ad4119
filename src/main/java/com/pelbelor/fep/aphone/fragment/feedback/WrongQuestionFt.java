/*
 * Shows a paged list of wrong questions for one source type, split into sections that each start
 * with a header row. Each successful list request advances the page index and parses each
 * question's stored answer. QuestionPaperHelper then fetches parent questions, and only after that
 * is the result appended to a flat list and, split into the first ten and the rest, to the section
 * list that the adapter flattens into rows. Tapping a header opens that whole section; tapping a
 * question opens a viewer with the flat list and paging state, and pages that viewer loads come
 * back through a QuestionPageEvent. A QuestionListEvent removes questions from both lists, and the
 * EventBus registration spans onAttach to onDetach.
 */
package com.pelbelor.fep.aphone.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.feedback.QuestionWrongActivity;
import com.pelbelor.fep.aphone.activity.feedback.StudyWrongQuestionActivity;
import com.pelbelor.fep.aphone.event.QuestionListEvent;
import com.pelbelor.fep.aphone.event.QuestionPageEvent;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class WrongQuestionFt extends BaseFragment implements PullableListView.OnLoadListener, RequestCallback
{
    /**
     * Selects which source the list is requested for; code is sent as the first argument of every
     * list request.
     */
    public enum WrongQuestionType
    {
        HOMEWORK(2),
        WORD(1),
        PAPER(4),
        JUNIOR(6),
        OUTWARD(5);

        int code;

        WrongQuestionType(int code)
        {
            this.code = code;
        }
    }

    /**
     * Inflated once and kept across view re-creation, so the list, adapter and loaded data survive
     * the fragment's view being destroyed and rebuilt.
     */
    private View contentView;

    private WrongQuestionType questionType;

    /**
     * Used both as the request page size and to decide hasMore: a page with exactly 20 items means
     * another page may exist.
     */
    public static final int PAGE_SIZE = 20;

    @ViewInject(R.id.pullable_list_view) private PullableListView listView;
    private WrongQuestionAdapter adapter;

    @ViewInject(R.id.rl_loading) RequestLoadingView loadingView;

    /**
     * Index of the next page to request; starts at 0, goes up by one on each successful list
     * response, and is overwritten by a QuestionPageEvent.
     */
    private int pageIndex = 0;
    private boolean hasMore;
    /** 是否由本页面打开了试题查看页面 */
    private boolean waitingPageEvent;
    /**
     * Every loaded question in load order; used for the index and list handed to the viewer and
     * for the empty state.
     */
    private ArrayList<QInfoEntity> questions = new ArrayList<>();
    /**
     * Sections shown by the adapter; each inner list becomes one header row followed by one row
     * per question.
     */
    private ArrayList<ArrayList<QInfoEntity>> groups = new ArrayList<>();

    /**
     * Passes the type through the arguments bundle so it survives re-creation; onCreate reads it
     * back under the same key.
     */
    public static WrongQuestionFt newInstance(WrongQuestionType type)
    {
        WrongQuestionFt fragment = new WrongQuestionFt();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; without them getArguments returns null here.
        questionType = (WrongQuestionType) getArguments().getSerializable("type");
    }

    @Override
    public void onAttach(Context activity)
    {
        // Registered here and unregistered in onDetach, so both event handlers run only while the
        // fragment is attached; with this EventBus, methods named onEventMainThread are delivered
        // on the main thread.
        EventBus.getDefault().register(this);
        super.onAttach(activity);
    }

    @Override public void onDetach()
    {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override public void onResume()
    {
        super.onResume();
        // Returning from the viewer clears the flag, so page events posted after this point are
        // ignored.
        waitingPageEvent = false;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Injection, listeners and the first request run only on the first call.
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.wrong_question_ft, null);
            ViewUtils.inject(this, contentView);
            initComponentEvent();
            initComponentValue();
        }
        else
        {
            // A view can have only one parent, so the kept view is detached from its previous
            // container before being returned again.
            if (contentView.getParent() != null)
            {
                ViewGroup parent = (ViewGroup) contentView.getParent();
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override public void initComponentEvent()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Type 0 rows are section headers whose item is the whole section list.
                if (adapter.getItemViewType(position) == 0)
                {
                    ArrayList<QInfoEntity> group = (ArrayList<QInfoEntity>) adapter.getItem(position);
                    StudyWrongQuestionActivity.launch(getActivity(), group);
                }
                else
                {
                    QInfoEntity question = (QInfoEntity) adapter.getItem(position);
                    // Set before launching so the viewer's page events are accepted until this
                    // fragment resumes; the viewer gets the question's index in the flat list plus
                    // pageIndex and hasMore so it can keep paging from where this list stopped.
                    waitingPageEvent = true;
                    QuestionWrongActivity.launchAt(getActivity(), questions.indexOf(question), questions, pageIndex, hasMore);
                }
            }
        });
    }

    @Override public void initComponentValue()
    {
        // A retry repeats the request for the current pageIndex, which only advances on success.
        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override public void onRetry()
            {
                loadingView.showLoadingDefault();
                WrongQuestionFt.this.execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, questionType.code, pageIndex, PAGE_SIZE), WrongQuestionFt.this);
            }
        });
        loadingView.showLoadingDefault();
        loadingView.setBackgroundResource(R.color.question_gray_bg);
        // First page request, with pageIndex still 0.
        execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, questionType.code, pageIndex, PAGE_SIZE), this);
        listView.setOnLoadListener(this);
        adapter = new WrongQuestionAdapter();
        listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        listView.setAdapter(adapter);
    }

    /**
     * Triggered by the list's load-more footer; requests the page pageIndex points to.
     */
    @Override public void onLoad(PullableListView view)
    {
        execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, questionType.code, pageIndex, PAGE_SIZE), this);
    }

    @Override public void onClick(View v)
    {
        switch (v.getId())
        {

        }
    }

    /**
     * Flattens groups into rows: for each section, one header row and then its questions. With
     * sections of sizes 3 and 2, rows 0 and 4 are headers, rows 1 to 3 and 5 to 6 are questions,
     * and getCount returns 7.
     */
    private class WrongQuestionAdapter extends BaseAdapter
    {

        @Override public int getCount()
        {
            int count = 0;
            for (int i = 0; i < groups.size(); i++)
            {
                count += groups.get(i).size() + 1;
            }
            return count;
        }

        @Override public int getViewTypeCount()
        {
            return 2;
        }

        /**
         * Walks the sections keeping offset as the row index of the next section's header: a
         * position equal to it is a header, a smaller one lies in the current section. For sizes 3
         * and 2, position 4 hits offset 4 after the first section and gives 0, while position 2 is
         * below 4 and gives 1.
         */
        @Override public int getItemViewType(int position)
        {
            if (position == 0)
            {
                return 0;
            }

            int offset = 0;
            for (int i = 0; i < groups.size(); i++)
            {
                offset += groups.get(i).size() + 1;
                if (offset == position)
                {
                    return 0;
                }
                else if (position < offset)
                {
                    return 1;
                }
            }
            return 1;
        }

        /**
         * Uses the same walk as getItemViewType, so the two must agree on the row layout.
         */
        @Override public Object getItem(int position)
        {
            if (position == 0)
            {
                return groups.get(0);
            }
            else
            {
                int offset = 0;
                for (int i = 0; i < groups.size(); i++)
                {
                    offset += groups.get(i).size() + 1;
                    if (offset == position)
                    {
                        // The header at this offset belongs to the following section.
                        return groups.get(i + 1);
                    }
                    else if (position < offset)
                    {
                        // Maps the row back to an index in section i: with size 3 and offset 4,
                        // position 1 gives 3 - 2 - 1 = 0 and position 3 gives 3 - 0 - 1 = 2.
                        return groups.get(i).get(groups.get(i).size() - (offset - position - 1) - 1);
                    }
                }
            }

            return null;
        }

        @Override public long getItemId(int position)
        {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // getViewTypeCount returns 2, so the list hands back only views inflated for this
            // row's type and the stored holder matches the layout.
            if (convertView == null)
            {
                if (getItemViewType(position) == 0)
                {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.wrong_question_tip, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                }
                else
                {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.wrong_question_body, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                }
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            if (getItemViewType(position) == 0)
            {
                ArrayList<QInfoEntity> items = (ArrayList<QInfoEntity>) getItem(position);
                // The header text shows the size of the section it opens.
                holder.tipText.setText("点我消灭以下" + items.size() + "道错题");

                // Only the first header shows the split line.
                if (position == 0)
                {
                    holder.splitLine.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.splitLine.setVisibility(View.GONE);
                }
            }
            else if (getItemViewType(position) == 1)
            {
                bindQuestionView(position, holder);
            }

            return convertView;
        }

        private void bindQuestionView(int position, ViewHolder holder)
        {
            QInfoEntity questionInfo = (QInfoEntity) getItem(position);
            QDetailEntity questionDetail = questionInfo.getQuestionDetail();
            if (questionDetail == null)
            {
                return;
            }

            // HTML trunks render in the WebView and plain ones in the text view; each branch hides
            // the other view so a recycled row shows only one.
            if (questionDetail.trunk.isHtmlText())
            {
                holder.trunkText.setVisibility(View.GONE);
                holder.trunkWebView.setVisibility(View.VISIBLE);
                holder.trunkWebView.loadData(questionDetail.trunk.content, "text/html;charset=UTF-8", null);
            }
            else
            {
                holder.trunkText.setVisibility(View.VISIBLE);
                holder.trunkWebView.setVisibility(View.GONE);
                holder.trunkText.setText(questionDetail.trunk.content.trim());

                // A horn icon at the start of the text marks a trunk with audio; clearing it
                // matters because the row may be recycled.
                if (TextUtils.isEmpty(questionDetail.trunk.audio_url))
                {
                    holder.trunkText.setCompoundDrawables(null, null, null, null);
                }
                else
                {
                    holder.trunkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_horn_gray, 0, 0, 0);
                }
            }


            if (!TextUtils.isEmpty(questionDetail.trunk.img_url))
            {
                ImageLoader.display(holder.trunkImage, ImageLoader.toUri(questionDetail.trunk.img_url));
                holder.trunkImage.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.trunkImage.setVisibility(View.GONE);
            }

            holder.positionText.setText(questionInfo.tag);
            if (!TextUtils.isEmpty(questionInfo.add_time))
            {
                // Dashes in the time become slashes, so "a-b-c" shows as "a/b/c".
                holder.timeText.setText(questionInfo.add_time.replace("-", "/"));
            }
        }

        public class ViewHolder
        {
            @ViewInject(R.id.tv_question_tip) TextView tipText;
            @ViewInject(R.id.view_splite) View splitLine;

            @ViewInject(R.id.tv_time) TextView timeText;
            @ViewInject(R.id.tv_position) TextView positionText;

            @ViewInject(R.id.wb_trunk) WebView trunkWebView;
            @ViewInject(R.id.tv_question_trunk) TextView trunkText;
            @ViewInject(R.id.sdv_question_image) SimpleDraweeView trunkImage;

            /**
             * Header rows use only tipText and splitLine; body rows use the time, position and
             * trunk views.
             */
            ViewHolder(View view)
            {
                ViewUtils.inject(this, view);
            }
        }
    }

    @Override
    public void onSuccess(Request request, Response response)
    {
        hideLoadingDialog();
        if (response.isSuccess())
        {
            switch (request.getType())
            {
                case ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST:
                    // The page counts as consumed before the data is checked, even when it turns
                    // out to be null.
                    pageIndex++;
                    List<QInfoEntity> newData = (List<QInfoEntity>) response.getData();
                    if (newData == null)
                    {
                        return;
                    }

                    // Each question's user_answer JSON is parsed into an answer object; a parse
                    // failure is printed and leaves that question without one.
                    for (QInfoEntity questionInfo : newData)
                    {
                        try
                        {
                            questionInfo.setUserAnswer(Response.getGson().fromJson(questionInfo.user_answer, QUserAnswerEntity.class));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // A full page of 20 means more may follow; 13 items means this was the last
                    // page.
                    hasMore = newData.size() == PAGE_SIZE;

                    listView.finishLoading(0);
                    listView.setCanLoadMore(hasMore);

                    // Questions are added only when the parent-question fetch calls back, and the
                    // empty state is checked against the flat list at that point.
                    QuestionPaperHelper.fetchParentQuestions((BaseActivity) getActivity(), newData, new QuestionPaperHelper.QuestionListCallback()
                    {
                        @Override public void onQuestionsLoaded(List<QInfoEntity> questions)
                        {
                            addQuestions(questions);
                            loadingView.updateEmptyState(WrongQuestionFt.this.questions, "您还没有错题哦");
                        }
                    });
                    break;
            }
        }
        else
        {
            // With data already shown, the footer reports the failure; otherwise the loading view
            // shows the server message in place of the list.
            if (questions.size() != 0)
            {
                listView.finishLoading(1);
            }
            else
            {
                loadingView.showTip(response.getMessage());
            }
        }
    }

    /**
     * Adds one or two sections: 15 questions give sections of 10 and 5, 7 give one section of 7,
     * and none adds no section. With ten or fewer, the given list itself is cast and stored as the
     * section, so it must be an ArrayList.
     */
    private void addQuestions(List<QInfoEntity> questions)
    {
        if (questions.size() > 10)
        {
            groups.add(new ArrayList<QInfoEntity>(questions.subList(0, 10)));
            groups.add(new ArrayList<QInfoEntity>(questions.subList(10, questions.size())));
        }
        else
        {
            if (questions.size() != 0)
            {
                groups.add((ArrayList<QInfoEntity>) questions);
            }
        }
        this.questions.addAll(questions);
        adapter.notifyDataSetChanged();
    }

    @Override public void onFailure(Request request, String errMsg)
    {
        // Same split as the failed-response branch: footer error if the list has data, full tip
        // otherwise.
        if (questions.size() != 0)
        {
            listView.finishLoading(1);
        }
        else
        {
            loadingView.showTip(errMsg);
        }
        hideLoadingDialog();
    }

    /**
     * Pages loaded by the viewer opened from here; the event's page and finished values replace
     * pageIndex and hasMore, and its questions are appended like a fresh response.
     */
    public void onEventMainThread(QuestionPageEvent event)
    {
        if (!waitingPageEvent)
        {
            return;
        }
        pageIndex = event.page;
        hasMore = event.finished;
        listView.setCanLoadMore(hasMore);
        addQuestions(event.questions);
    }

    /**
     * Removes the event's questions one at a time, refreshing the adapter after each, and shows
     * the empty state once no rows remain.
     */
    public void onEventMainThread(QuestionListEvent event)
    {
        adapter.notifyDataSetChanged();
        for (int i = 0; i < event.questions.size(); i++)
        {
            removeQuestion(event.questions.get(i));
            adapter.notifyDataSetChanged();
            if (adapter.getCount() == 0)
            {
                loadingView.updateEmptyState(questions, "您还没有错题哦");
            }
        }
    }

    /**
     * Questions without a parent_guid are top-level: they are removed from the flat list and from
     * the first section holding them, and a section left empty is dropped.
     */
    private void removeQuestion(QInfoEntity question)
    {
        if (TextUtils.isEmpty(question.parent_guid))
        {
            questions.remove(question);
            Iterator<ArrayList<QInfoEntity>> iterator = groups.iterator();
            while (iterator.hasNext())
            {
                // This local list shadows the questions field inside the loop.
                ArrayList<QInfoEntity> questions = iterator.next();
                if (questions.remove(question))
                {
                    if (questions.size() == 0)
                    {
                        iterator.remove();
                    }
                    break;
                }
            }
        }
        else
        {
            // A sub-question: remove it from its parent (classify 2) and drop parents left without sub-questions
            Iterator<ArrayList<QInfoEntity>> groupIterator = groups.iterator();
            while (groupIterator.hasNext())
            {
                ArrayList<QInfoEntity> questions = groupIterator.next();
                Iterator<QInfoEntity> questionIterator = questions.iterator();
                while (questionIterator.hasNext())
                {
                    QInfoEntity questionInfo = questionIterator.next();
                    // Non-parent entries are skipped; a parent already without sub-questions is
                    // removed on the way.
                    if (questionInfo.classify != 2)
                    {
                        continue;
                    }
                    if (questionInfo.subQuestionList == null || questionInfo.subQuestionList.size() == 0)
                    {
                        questionIterator.remove();
                    }
                    else
                    {
                        if (questionInfo.subQuestionList.remove(question))
                        {
                            if (questionInfo.subQuestionList.size() == 0)
                            {
                                questionIterator.remove();
                            }
                            // Stops scanning this section once the sub-question is found; later
                            // sections are still scanned, so empty parents there are removed too.
                            break;
                        }
                    }
                }
                if (questions.size() == 0)
                {
                    groupIterator.remove();
                }
            }
            // Outside the loop, questions is the field again, so the flat list gets the same purge
            // of empty parents as the sections.
            Iterator<QInfoEntity> questionIterator = questions.iterator();
            while (questionIterator.hasNext())
            {
                QInfoEntity questionInfo = questionIterator.next();
                if (questionInfo.classify == 2 && (questionInfo.subQuestionList == null || questionInfo.subQuestionList.size() == 0))
                {
                    questionIterator.remove();
                }
            }
        }
    }
}
