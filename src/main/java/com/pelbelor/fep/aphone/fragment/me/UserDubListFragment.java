/*
 * Shows a paged list of one user's dubbing records, with pull-to-refresh and load-more, and opens
 * a record's detail screen when a row is tapped. The shared pageIndex drives paging.
 * initComponentValue and onRefresh request page 0, onLoad asks for the next page, and onSuccess
 * either replaces or appends to entities depending on that index. onFailure rolls the index back
 * when a later page fails, so the next load asks for the same page again. onCreate reads the user
 * id from the arguments, so the fragment is meant to be created through newInstance.
 */
package com.pelbelor.fep.aphone.fragment.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubRecordEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CountFormatter;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullToRefreshLayout;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * 个人中心-我的配音列表界面
 */
public class UserDubListFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener, PullableListView.OnLoadListener, RequestCallback
{

    /**
     * Bundle key under which newInstance stores the user id and onCreate reads it back.
     */
    private static final String UID_KEY = "UID";
    @ViewInject(R.id.pullable_list_view)
    private PullableListView listView;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;
    @ViewInject(R.id.rl_refresh_view)
    private PullToRefreshLayout refreshLayout;
    private DubListAdapter adapter;
    private List<UserDubRecordEntity> entities = new ArrayList<UserDubRecordEntity>();
    /**
     * Zero-based page that was last requested. onSuccess reads it to decide between clearing and
     * appending, and onFailure reads it to decide how to recover.
     */
    private int pageIndex = 0;
    /**
     * The default is only a placeholder, because onCreate overwrites it with the id passed to
     * newInstance.
     */
    private long userId = OwnApplicationLike.getUserId();

    public static UserDubListFragment newInstance(long uid)
    {
        Bundle arg = new Bundle();
        UserDubListFragment fragment = new UserDubListFragment();
        arg.putLong(UID_KEY, uid);
        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // getArguments returns null when the fragment was not created through newInstance, so this
        // line then throws.
        userId = arg.getLong(UID_KEY);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.user_dub_list_ft, null);
        ViewUtils.inject(this, rootView);

        // The listeners are attached before initComponentValue sends the first request. Both
        // methods need the views that ViewUtils.inject has just filled.
        initComponentEvent();
        initComponentValue();

        return rootView;
    }

    @Override
    public void initComponentEvent()
    {

        refreshLayout.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The tag is the DubItemHolder set in getView, and its entity is the record last
                // bound to this row. This gives the dub id without needing the click position.
                DubListAdapter.DubItemHolder holder = (DubListAdapter.DubItemHolder) view.getTag();
                UserDubActivity.start(getActivity(), holder.entity.dub_id);
            }
        });
    }

    @Override
    public void initComponentValue()
    {
        listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        refreshLayout.findViewById(R.id.head_view).setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override
            public void onRetry()
            {
                // Pull-to-refresh is turned off while a retry is running, and a successful
                // response turns it back on in onSuccess.
                refreshLayout.setRefreshEnabled(false);
                loadingView.showLoading("正在获取配音信息");
                // The retry reuses the current pageIndex rather than resetting it.
                execute(RequestFactory.create(ApiRegistry.DUB_RECORD_LIST_REQUEST, userId, pageIndex), UserDubListFragment.this);
            }
        });
        // The first load is always page 0, so onSuccess clears entities before adding the
        // response.
        pageIndex = 0;
        loadingView.showLoading("正在获取配音信息");
        execute(RequestFactory.create(ApiRegistry.DUB_RECORD_LIST_REQUEST, userId, pageIndex), this);


        adapter = new DubListAdapter();
        listView.setAdapter(adapter);

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

        }
    }

    @Override
    public void onLoad(PullableListView pullableListView)
    {
        // The index is advanced before the request. If the request fails, onFailure decrements it,
        // so with pages 0 and 1 loaded, a failed load goes 1 to 2 and back to 1.
        pageIndex++;
        execute(RequestFactory.create(ApiRegistry.DUB_RECORD_LIST_REQUEST, userId, pageIndex), this);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
    {
        // Resetting to 0 makes onSuccess replace the list instead of appending the fresh first
        // page to old data.
        pageIndex = 0;
        execute(RequestFactory.create(ApiRegistry.DUB_RECORD_LIST_REQUEST, userId, pageIndex), this);
    }

    private class DubListAdapter extends BaseAdapter
    {

        /**
         * Holds one drawable per star position, so the first star uses star_1, the second star_2,
         * and so on.
         */
        private final int[] starResIds = {
                R.drawable.star_1, R.drawable.star_2, R.drawable.star_3,
                R.drawable.star_4
        };

        public UserDubRecordEntity getEntity(int position)
        {
            return entities.get(position);
        }

        @Override
        public int getCount()
        {
            return entities.size();
        }

        @Override
        public Object getItem(int i)
        {
            return getEntity(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            DubItemHolder holder = null;
            // Recycled rows keep their holder in the view tag, and the item click listener also
            // reads it from there.
            if (null == view)
            {
                view = LayoutInflater.from(getContext()).inflate(R.layout.my_dubbing_item, null);
                holder = new DubItemHolder(view);
                view.setTag(holder);
            }
            else
            {
                holder = (DubItemHolder) view.getTag();
            }

            UserDubRecordEntity entity = getEntity(i);
            // Stores the bound record in the holder so the click listener can find the dub id of
            // the row that was tapped.
            holder.entity = entity;
            holder.titleView.setText(entity.title);
            holder.coverImage.setImageURI(ImageLoader.toUri(entity.image_url));
            holder.timeView.setText(entity.add_time_str);
            holder.commentCountView.setText(CountFormatter.format(entity.comment_count));
            holder.playCountView.setText(CountFormatter.format(entity.play_count));
            holder.praiseCountView.setText(CountFormatter.format(entity.praise_count));
            // All stars are reset to the white border first, because a recycled row still shows
            // the previous record's stars.
            for (int index = 0; index < holder.starsLayout.getChildCount(); index++)
            {
                ImageView starImage = (ImageView) holder.starsLayout.getChildAt(index);
                starImage.setImageResource(R.drawable.white_border_star);
            }
            // Fills the first min(star, child count) stars. For example, star 2 with four children
            // fills indices 0 and 1 with star_1 and star_2, and the other two stay white. A star
            // of 0 or less fills none.
            for (int index = 0, minCount = Math.min(entity.star, holder.starsLayout.getChildCount()); index < minCount; index++)
            {
                ImageView starImage = (ImageView) holder.starsLayout.getChildAt(index);
                starImage.setImageResource(starResIds[index]);
            }
            return view;
        }


        /**
         * ViewUtils fills these fields from the row layout in the constructor, and getView rebinds
         * entity each time the row is reused.
         */
        public class DubItemHolder
        {
            public UserDubRecordEntity entity;
            @ViewInject(R.id.sdv_dubbing_img)
            SimpleDraweeView coverImage;
            @ViewInject(R.id.tv_title)
            TextView titleView;
            @ViewInject(R.id.tv_time)
            TextView timeView;
            @ViewInject(R.id.ll_stars)
            LinearLayout starsLayout;
            @ViewInject(R.id.tv_comment_count)
            TextView commentCountView;
            @ViewInject(R.id.tv_prise_count)
            TextView praiseCountView;
            @ViewInject(R.id.tv_play_count)
            TextView playCountView;
            @ViewInject(R.id.iv_star1)
            ImageView star1View;
            @ViewInject(R.id.iv_star2)
            ImageView star2View;
            @ViewInject(R.id.iv_star3)
            ImageView star3View;
            @ViewInject(R.id.iv_star4)
            ImageView star4View;

            DubItemHolder(View rootView)
            {
                ViewUtils.inject(this, rootView);
            }

        }
    }

    @Override
    public void onSuccess(Request request, Response response)
    {

        switch (request.getType())
        {
            case ApiRegistry.DUB_RECORD_LIST_REQUEST: // 用户配音列表
                if (response.isSuccess())
                {
                    // Load-more is off by default and is turned on again below only when a full
                    // page came back.
                    listView.setCanLoadMore(false);
                    refreshLayout.setRefreshEnabled(true);
                    List<UserDubRecordEntity> responseList = (List<UserDubRecordEntity>) response.getData();
                    //如果返回数据是20条，代表有可能有下一页数据，需要开启上拉加载
                    if (responseList != null && responseList.size() == 20)
                    {
                        listView.setCanLoadMore(true);
                    }
                    // Page 0, from the first load, a refresh or a retry, replaces the list, and
                    // later pages append to it. For example, a refresh that returns 20 records
                    // leaves exactly those 20.
                    if (pageIndex == 0)
                    {
                        entities.clear();
                    }
                    if (responseList != null)
                    {
                        entities.addAll(responseList);
                    }
                    // Pull-to-refresh is turned off when the merged list is empty.
                    if (entities == null || entities.size() == 0)
                    {
                        refreshLayout.setRefreshEnabled(false);
                    }
                    loadingView.updateEmptyState(entities, "还没有配音记录，赶快去配音吧！");
                    adapter.notifyDataSetChanged();
                    // Both the load-more footer and the refresh header are finished with 0 here,
                    // whereas the failure paths in onFailure pass 1.
                    listView.finishLoading(0);
                    refreshLayout.refreshFinish(0);
                }
                else
                {
                    // A response the server marks as failed takes the same path as a request
                    // error, so the page rollback in onFailure applies to it as well.
                    onFailure(request, "获取配音信息失败");
                }
                break;
        }
    }

    @Override
    public void onFailure(Request request, String s)
    {
        switch (request.getType())
        {
            case ApiRegistry.DUB_RECORD_LIST_REQUEST: // 用户配音列表
                // There are three cases. A failed refresh with records already shown only finishes
                // the header with 1 and keeps the list. A failed first load shows the tip and
                // turns off refresh. A failed later page rolls the index back.
                if (pageIndex == 0 && entities != null && entities.size() > 0)
                {

                    refreshLayout.refreshFinish(1);
                }
                else if (pageIndex == 0)
                {
                    loadingView.showTip(s);
                    refreshLayout.setRefreshEnabled(false);
                }
                else if (pageIndex > 0)
                {
                    // The decrement makes the next onLoad request the page that failed, not the
                    // page after it.
                    pageIndex--;
                    listView.finishLoading(1);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    toast(s);
                }
                break;
            default:
                toast(s);
                break;
        }
    }
}
