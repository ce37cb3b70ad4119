/*
 * Shows PK history records as a paged list under a summary header row. The first page is requested
 * as page 0, and its response replaces recordEntity. Load-more requests send pageIndex and append
 * to recordEntity.history_list, which RecordAdapter reads directly. A PkEvent of type PK that
 * arrives while the screen exists marks the data stale, and the next onResume reloads the first
 * page. Rows open the PK result screen or the lesson, and opening a result also caches that book's
 * lesson list in LessonDao.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dao.LessonDao;
import com.pelbelor.fep.aphone.event.PkEvent;
import com.pelbelor.fep.aphone.entity.spoken.LessonPkRecordEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

public class SpokenPkRecordActivity extends ForegroundStatActivity implements PullToRefreshLayout.OnRefreshListener, PullableListView.OnLoadListener, RequestCallback
{
    @ViewInject(R.id.ib_back)
    private TextView backButton;

    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;

    @ViewInject(R.id.pullable_list_view)
    private PullableListView listView;

    /**
     * Reads recordEntity on every getCount and getView call, so replacing recordEntity or adding
     * to its list must be followed by notifyDataSetChanged.
     */
    private RecordAdapter adapter;
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    /**
     * Holds the summary totals and the list the adapter shows. getCount calls size() on
     * history_list without a null check, so onSuccess only swaps in entities whose list is
     * non-null.
     */
    private LessonPkRecordEntity recordEntity = new LessonPkRecordEntity();
    /**
     * Next page to request on load-more. It is set to 1 after the first page arrives and raised by
     * one on every successful page response, even an empty one.
     */
    private int pageIndex = 0;
    /**
     * Set by a PK event while this screen exists; onResume clears it and reloads the first page.
     */
    private boolean pkChanged = false;

    /**
     * Starting an activity from a context that is not an activity requires FLAG_ACTIVITY_NEW_TASK,
     * so the flag is added whenever the caller is not a BaseActivity.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, SpokenPkRecordActivity.class);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spoken_pk_record_activity);
        ViewUtils.inject(this);
        // Paired with the unregister in onDestroy; it lets onEventMainThread receive PkEvent
        // posts.
        EventBus.getDefault().register(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent()
    {
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
    }

    @Override
    public void initComponentValue()
    {
        listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.white_xx));
        loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override
            public void onRetry()
            {
                loadingView.showLoading("正在加载数据，请稍候...");
                // Retry always restarts from page 0, so a successful retry replaces the whole
                // list.
                execute(RequestFactory.create(ApiRegistry.PK_HISTORY_REQUEST, 0), SpokenPkRecordActivity.this);
            }
        });

        // 加载数据
        loadingView.showLoading("正在加载数据，请稍候...");
        // Until this first page arrives, the adapter shows the empty list set up below.
        execute(RequestFactory.create(ApiRegistry.PK_HISTORY_REQUEST, 0), this);

        // Starts with an empty, non-null list so the adapter can report just the header row before
        // any data arrives.
        recordEntity = new LessonPkRecordEntity();
        recordEntity.history_list = new ArrayList<LessonPkRecordEntity.PkRecordItem>();

        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onLoad(PullableListView pullableListView)
    {
        // Requests page pageIndex with the paging request type, whose result is appended rather
        // than replacing the list.
        execute(RequestFactory.create(ApiRegistry.PK_HISTORY_REQUEST_142, pageIndex), this);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
    {
        // Ends the pull gesture at once without sending a request, so pulling does not reload the
        // data.
        refreshLayout.refreshFinish(0);
    }

    @Override
    public void onClick(View v)
    {
        switch ( v.getId() )
        {
            case R.id.ib_back:
                finish();
                break;
        }
    }

    public void onEventMainThread(PkEvent pkEvent)
    {
        // Only PK-type events mark the list stale. The reload waits for onResume, so it runs once
        // when the user returns.
        if (pkEvent.type.equals(PkEvent.PkEventType.PK)) {
            pkChanged = true;
        }
    }

    @Override
    public void onSuccess(Request request, Response response)
    {
        if (response.isSuccess()) {
            switch ( request.getType() ) {
                case ApiRegistry.PK_HISTORY_REQUEST: {
                    // The first page counts as page 0, so the next load-more asks for page 1.
                    pageIndex = 1;

                    LessonPkRecordEntity entity = ( LessonPkRecordEntity )response.getData();
                    if (entity != null && entity.history_list != null) {
                        // Records of type 2 are forced to pk_type 2, which the adapter renders as
                        // the other user challenging you.
                        for (int i = 0; i < entity.history_list.size(); i++) {
                            if (entity.history_list.get(i).type == 2) {
                                entity.history_list.get(i).pk_type = 2;
                            }
                        }
                        recordEntity = entity;

                        adapter.notifyDataSetChanged();
                    }

                    // A first page of 20 or more records enables load-more; for example, 20
                    // records enables it and 13 disables it.
                    if (entity != null && entity.history_list != null && entity.history_list.size() >= 20) {
                        listView.setCanLoadMore(true);
                    }
                    else {
                        listView.setCanLoadMore(false);
                    }

                    // Passes the kept list, so when the response has no list, the previous records
                    // are what gets checked.
                    loadingView.updateEmptyState(recordEntity.history_list, "暂无PK记录");
                }
                break;
                case ApiRegistry.PK_HISTORY_REQUEST_142: {
                    // Advanced before the data is checked, so an empty page still moves the index
                    // on.
                    pageIndex++;
                    LessonPkRecordEntity entity = ( LessonPkRecordEntity )response.getData();
                    // Only an empty or missing page stops paging; any non-empty page, even a short
                    // one, keeps load-more enabled.
                    if (entity != null && entity.history_list != null && entity.history_list.size() != 0) {
                        listView.setCanLoadMore(true);

                        for (int i = 0; i < entity.history_list.size(); i++) {
                            if (entity.history_list.get(i).type == 2) {
                                entity.history_list.get(i).pk_type = 2;
                            }
                        }

                        recordEntity.history_list.addAll(entity.history_list);
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        listView.setCanLoadMore(false);
                    }
                    // Reported with 0 here, while the failure paths below pass 1 to finishLoading.
                    listView.finishLoading(0);
                }
                break;
            }
        }
        else {
            // First-page errors go to the loading view, which offers retry. Paging errors only
            // toast and release the footer, so the existing rows stay visible.
            if (request.getType() == ApiRegistry.PK_HISTORY_REQUEST) {
                loadingView.showTip(response.getMessage());
            }
            else if (request.getType() == ApiRegistry.PK_HISTORY_REQUEST_142) {
                toast(response.getMessage());
                listView.finishLoading(1);
            }
            else {
                toast(response.getMessage());
            }
        }
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String errorMsg)
    {
        if (request.getType() == ApiRegistry.PK_HISTORY_REQUEST) {
            loadingView.showTip(errorMsg);
        }
        else if (request.getType() == ApiRegistry.PK_HISTORY_REQUEST_142) {
            toast(errorMsg);
            listView.finishLoading(1);
        }
        else {
            toast(errorMsg);
        }
        hideLoadingDialog();
    }

    @Override
    protected void onResume()
    {
        // The flag is cleared before the request, so a later resume does not repeat the reload
        // unless another PK event arrives.
        if (pkChanged) {
            pkChanged = false;
            loadingView.showLoading("正在加载数据，请稍候...");
            execute(RequestFactory.create(ApiRegistry.PK_HISTORY_REQUEST, 0), this);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Position 0 is a summary header built from the recordEntity totals. Positions 1 to n map to
     * history_list indexes 0 to n-1.
     */
    private class RecordAdapter extends BaseAdapter implements View.OnClickListener
    {
        private View headerView = null;

        @Override
        public Object getItem(int i)
        {
            return getRecordItem(i);
        }

        @Override
        public int getCount()
        {
            // One extra position for the header, so an empty history still yields one row.
            return recordEntity.history_list.size() + 1;
        }

        public LessonPkRecordEntity.PkRecordItem getRecordItem(int index)
        {
            // Shifts by one to skip the header; calling it with index 0 would read index -1 and
            // throw.
            return recordEntity.history_list.get(index - 1);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        private View buildHeaderView(ViewGroup parent)
        {
            // Inflated once and reused, but its text is rebuilt on every call so the totals follow
            // the latest recordEntity.
            if (headerView == null) {
                headerView = LayoutInflater.from(SpokenPkRecordActivity.this).inflate(R.layout.spoken_pk_record_item2, parent, false);
            }

            TextView countView = ( TextView )headerView.findViewById(R.id.tv_record_count);
            // Counts of 10000 or more use small text with no spaces around the numbers, for
            // example 12345 battles with 6000 wins.
            if (recordEntity.total_pk_count < 10000) {
                countView.setText(Html.fromHtml("<b>" + recordEntity.total_pk_count + " 战<font color='#FF6C00'> " + recordEntity.total_win + "</font> 胜</b>"));
            }
            else {
                countView.setText(Html.fromHtml("<small><b>" + recordEntity.total_pk_count + "战<font color='#FF6C00'>" + recordEntity.total_win + "</font>胜</small>"));
            }

            return headerView;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if (i == 0) {
                return buildHeaderView(viewGroup);
            }

            // The header view carries no tag, so a recycled header offered as convertView gets a
            // fresh row inflated instead.
            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(SpokenPkRecordActivity.this).inflate(R.layout.spoken_pk_record_item1, viewGroup, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, view);

                view.setTag(holder);
            }
            ViewHolder holder = ( ViewHolder )view.getTag();

            LessonPkRecordEntity.PkRecordItem item = getRecordItem(i);

            holder.timeText.setText(item.pk_time_str);

            String lessonTxt = "<font color='#9FA0A0'>" + item.lesson_name + "</font>" + "<font color='#9FA0A0'><small>（" + item.unit_name + "）</small></font>";
            holder.lessonText.setText(Html.fromHtml(lessonTxt));

            Spanned personText;
            // pk_type 1 reads as "you challenged <name>". Any other value, including the 2 set for
            // type-2 records, reads as "<name> challenged you".
            if (item.pk_type == 1) {
                personText = Html.fromHtml("你挑战了<font color='#77D300'>" + item.pk_name + "</font>");
            }
            else {
                personText = Html.fromHtml("<font color='#77D300'>" + item.pk_name + "</font>挑战了你");
            }
            holder.pkPersonText.setText(personText);

            // Made visible first because a recycled row may have hidden the coin text for a draw.
            holder.coinText.setVisibility(View.VISIBLE);
            if (item.if_win == 1) {
                holder.resultIcon.setImageResource(R.drawable.pk_record_victory);
                // Gold is divided by 100 with integer division; for example, get_gold 250 shows
                // "+2".
                holder.coinText.setText("+" + item.get_gold / 100);
            }
            else if (item.if_win == 0) {
                holder.resultIcon.setImageResource(R.drawable.pk_record_faild);
                holder.coinText.setText("-" + item.get_gold / 100);
            }
            else {
                // Any if_win other than 1 or 0 is shown as a draw, with no coin change.
                holder.resultIcon.setImageResource(R.drawable.pk_record_equal);
                holder.coinText.setVisibility(View.INVISIBLE);
            }

            holder.enterButton.setOnClickListener(this);
            holder.resultButton.setOnClickListener(this);

            // Users with no member info, or with member_type below 3, get no enter or result
            // buttons.
            if (OwnApplicationLike.getUserInfo().memberInfo == null || OwnApplicationLike.getUserInfo().memberInfo.member_type < 3) {
                holder.enterButton.setVisibility(View.GONE);
                holder.resultButton.setVisibility(View.GONE);
            }

            // Each button carries its row's record, so onClick can read it without knowing the
            // position.
            holder.enterButton.setTag(item);
            holder.resultButton.setTag(item);

            return view;
        }

        @Override
        public void onClick(View v)
        {
            switch ( v.getId() ) {
                case R.id.tv_pk_result: {
                    LessonPkRecordEntity.PkRecordItem item = ( LessonPkRecordEntity.PkRecordItem )v.getTag();
                    // Opens the result screen with isPkIn false. It then makes sure the lesson
                    // list for the record's grade, volume and book type is in LessonDao, where the
                    // result screen looks lessons up.
                    SpokenPkResultActivity.start(context, item.pk_id, item.pk_uid, false);
                    loadRecordsIfMissing(item.grade_id, item.volum_id, item.book_type);
                }break;
                case R.id.tv_enter: {
                    LessonPkRecordEntity.PkRecordItem item = ( LessonPkRecordEntity.PkRecordItem )v.getTag();
                    // Opens the main spoken screen directly at the record's lesson.
                    SpokenMainActivity.startWithCourse(context, item.grade_id, item.volum_id, item.book_type, item.lesson_id);
                }break;
            }
        }

        /**
         * Counts stored lessons for these keys, and only when there are none fetches the list and
         * saves it under the same keys. Empty responses and failures change nothing.
         */
        public void loadRecordsIfMissing(final int gradeId, final int volumeId, final int bookType)
        {
            long count = LessonDao.getInstance().countLessons(gradeId, volumeId, bookType, 12);
            if (count == 0) {
                // Sent through RequestSender with its own callback, so its result never reaches
                // the activity's onSuccess.
                RequestSender.send(RequestFactory.create(ApiRegistry.LESSON_LIST_REQUEST, gradeId, volumeId, bookType), new RequestCallback()
                {
                    @Override
                    public void onSuccess(Request request, Response response)
                    {
                        if (response.isSuccess()) {
                            List lessonList = ( List )response.getData();
                            if (lessonList == null || lessonList.size() == 0) {
                                return;
                            }

                            LessonDao.getInstance().saveLessons(lessonList, gradeId, volumeId, bookType, 12);
                        }
                    }

                    @Override
                    public void onFailure(Request request, String errorMsg)
                    {
                    }
                });
            }
        }

        private class ViewHolder
        {
            @ViewInject(R.id.tv_pk_time)
            private TextView timeText;

            @ViewInject(R.id.tv_coin_number)
            private TextView coinText;

            @ViewInject(R.id.iv_pk_result)
            private ImageView resultIcon;

            @ViewInject(R.id.tv_spoken_name)
            private TextView lessonText;

            @ViewInject(R.id.tv_pk_person)
            private TextView pkPersonText;

            @ViewInject(R.id.tv_pk_result)
            private TextView resultButton;

            @ViewInject(R.id.tv_enter)
            private TextView enterButton;
        }
    }
}
