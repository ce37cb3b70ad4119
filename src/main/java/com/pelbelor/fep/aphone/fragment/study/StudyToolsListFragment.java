/*
 * Lists recite words for a course catalog entry through two chained requests. The first request
 * loads the catalog's resources with cache rules. The second loads the word list for the first
 * resource's materials. RequestLoadingView shows progress, retry, an empty state or the error
 * text. A word id set through setPendingWordId or scrollToWord is highlighted and scrolled to,
 * either as soon as the words arrive or when the fragment is unhidden after loading. Tapping a row
 * plays a scale animation and posts an ImageEvent carrying that row's sound icon.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.network.CacheConfig;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.ReciteWordAdapter;
import com.pelbelor.fep.aphone.event.ImageEvent;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.Response;

public class StudyToolsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, RequestCallback
{
    /**
     * Shared by newInstance and onCreate as the key for the catalog argument.
     */
    private static final String KEY_TYPE = "keyType";

    @ViewInject(R.id.list_view)
    ListView listView;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;

    private CourseCatalogEntity catalog;
    private ReciteWordAdapter adapter;
    private Context context;
    /**
     * Loaded at the end of initComponentValue and started on the tapped row in onItemClick.
     */
    private Animation animation;
    private List<CourseResourceEntity> resources;
    /**
     * Becomes true only once the word request returns a non-empty list; onHiddenChanged waits for
     * it before scrolling.
     */
    private boolean contentLoaded;
    private List<ReciteWordEntity> words;
    /**
     * -1 means nothing is pending. Otherwise the value is compared with ReciteWordEntity.id in
     * indexOfWord, and it is cleared only when a match is found.
     */
    private int pendingWordId = -1;


    public static StudyToolsListFragment newInstance(CourseCatalogEntity catalog)
    {
        StudyToolsListFragment fragment = new StudyToolsListFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TYPE, catalog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            catalog = (CourseCatalogEntity) getArguments().getSerializable(KEY_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_study_tools_list, container, false);
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void initComponentEvent()
    {
        super.initComponentEvent();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void initComponentValue()
    {
        super.initComponentValue();
        // context is set in onAttach, which runs before onCreateView calls this method.
        adapter = new ReciteWordAdapter(context);
        listView.setAdapter(adapter);
        words = new ArrayList<>();
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));

        // Held in a final local so the retry listener sends the same cache rules as the first
        // load.
        final CacheConfig cacheConfig = new CacheConfig(CacheConfig.CachePolicy.DEFAULT,
                CacheConfig.CacheMode.CACHE, 3600);

        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override
            public void onRetry()
            {
                loadingView.showLoading("正在加载，请稍候");
                // A retry repeats only the catalog request; the word request follows from
                // onSuccess again.
                execute(RequestFactory.create(ApiRegistry.CATALOG_RESOURCES_REQUEST, catalog.catalog_id, catalog.course_type),
                        StudyToolsListFragment.this, cacheConfig);
            }
        });

        loadingView.showLoading("正在加载，请稍候");
        execute(RequestFactory.create(ApiRegistry.CATALOG_RESOURCES_REQUEST, catalog.catalog_id, catalog.course_type),
                this, cacheConfig);
        // The adapter starts with the empty words list, so nothing is shown until the word
        // response arrives.
        adapter.setItems(words);

        animation = AnimationUtils.loadAnimation(context, R.anim.scale_anim);

    }

    public void setPendingWordId(int position)
    {
        this.pendingWordId = position;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // A pending word is applied on unhide only after the content has loaded and the words list
        // is non-empty; otherwise it stays pending.
        if (!hidden && pendingWordId!=-1 && contentLoaded && words.size()>0)
        {
            scrollToPendingWord();
        }
    }

    /**
     * Jumps with setSelection, whereas scrollToWord scrolls smoothly. When no word matches, the id
     * stays pending and a not-found toast is shown.
     */
    private void scrollToPendingWord()
    {
        int idx = indexOfWord(pendingWordId);
        if (idx==-1)
        {
            toast("没有查到该单词");
        }
        else
        {
            adapter.playingPosition = idx;
            adapter.setHighlight(true);
            adapter.notifyDataSetChanged();
            listView.setSelection(idx);
            pendingWordId = -1;
        }
    }

    /**
     * A linear search that returns the index of the first word with this id, or -1 when none
     * matches or the list is empty.
     */
    private int indexOfWord(int wordId)
    {
        int idx = -1;
        for (int i = 0, len = words.size(); i < len; i++)
        {
            ReciteWordEntity word = words.get(i);
            if (word.id == wordId)
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    @Override
    protected void onVisible()
    {
        super.onVisible();
    }

    /**
     * When a word is found, it marks the adapter's playing row, turns on highlighting and redraws,
     * so the highlight moves to the new index.
     */
    public void scrollToWord(int wordId)
    {
        int idx = indexOfWord(wordId);
        if (idx==-1)
        {
            toast("没有查到该单词");
        }
        else
        {
            adapter.playingPosition = idx;
            adapter.setHighlight(true);
            adapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(idx);
            pendingWordId = -1;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Every tapped row animates. The event is posted only when the row carries an adapter
        // ViewHolder tag.
        view.startAnimation(animation);

        ReciteWordAdapter.ViewHolder holder = (ReciteWordAdapter.ViewHolder) view.getTag();
        if (holder != null) de.greenrobot.event.EventBus.getDefault().post(new ImageEvent(holder.soundIcon));
    }

    @Override
    public void onSuccess(Request request, Response response)
    {
        if (response.isSuccess())
        {
            switch (request.getType())
            {
                case ApiRegistry.CATALOG_RESOURCES_REQUEST:
                    // The data is cast without checking; this branch expects a list of
                    // CourseResourceEntity.
                    resources = (List<CourseResourceEntity>)response.getData();

                    // With no resources, the empty message is shown and the word request is never
                    // sent, so contentLoaded stays false.
                    if (resources == null || resources.size() == 0) {
                        toast("内容制作中，敬请期待");
                        loadingView.updateEmptyState(resources, "内容制作中，敬请期待");
                    } else {
                        // Only the first resource is used. Its content entries give the material
                        // ids, and its catalog_id is sent as the single catalog id.
                        CourseResourceEntity baseResourceEntity = resources.get(0);
                        List<Integer> exerIds = new ArrayList<>();
                        for (int i1 = 0; i1 < baseResourceEntity.content.size(); i1++) {
                            exerIds.add(baseResourceEntity.content.get(i1).material_id);
                        }
                        List<Integer> ids = new ArrayList<>();
                        ids.add(baseResourceEntity.catalog_id);
                        // This second request is sent without the cache config used for the first
                        // one.
                        execute(RequestFactory.create(ApiRegistry.BOOK_WORD_LIST_REQUEST2, exerIds, ids, false), this);
                    }
                    break;
                case ApiRegistry.BOOK_WORD_LIST_REQUEST2:
                    List<ReciteWordEntity> reciteWords = (List<ReciteWordEntity>) response.getData();
                    loadingView.updateEmptyState(reciteWords, "暂时没有资源哦");
                    if (reciteWords != null && reciteWords.size() > 0)
                    {
                        adapter.addItemsWithReset(reciteWords, true);
                        // A pending id is applied as soon as the words arrive, before
                        // contentLoaded is set.
                        if (pendingWordId!=-1)
                            scrollToWord(pendingWordId);
                        contentLoaded = true;
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            // A response that arrives but reports failure shows the server's message, and
            // onFailure shows the error text in the same way.
            loadingView.showTip(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg)
    {
        loadingView.showTip(errorMsg);
    }




}
