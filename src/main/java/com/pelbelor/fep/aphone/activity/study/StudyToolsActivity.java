/*
 * Fetches the learning-tool catalogs from the server, lists them, and swaps in one content
 * fragment per catalog. It also plays word audio when an image tap arrives over EventBus. onCreate
 * registers listeners and sends the catalog request. onSuccess fills the catalogs list that the
 * adapter shows, builds a fragment for each catalog in the same order, and shows the first one.
 * Catalog clicks use the adapter position as an index into fragments, so the two lists must stay
 * aligned. Audio goes through the shared MediaPlayerController, and playListener animates the
 * tapped image's AnimationDrawable.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.StudyToolAdapter;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.event.ImageEvent;
import com.pelbelor.fep.aphone.entity.SearchWordEntity;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.fragment.study.StudyToolsCalendarFragment;
import com.pelbelor.fep.aphone.fragment.study.StudyToolsListFragment;
import com.pelbelor.fep.aphone.fragment.study.StudyToolsSearchFragment;
import com.pelbelor.fep.aphone.fragment.study.StudyToolsTimeFragment;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

/**
 * Description :  [ 学习工具页面]
 */
public class StudyToolsActivity extends BaseActivity implements StudyToolAdapter.OnCatalogClickListener, RequestCallback {

    /**
     * Catalog ids that get their own fragment type in createFragment; every other id gets a list
     * fragment.
     */
    private static final int SEARCH_CATALOG_ID = 9567;
    private static final int CALENDAR_CATALOG_ID = 9574;
    private static final int TIME_CATALOG_ID = 9573;

    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.tv_search)
    TextView searchView;
    @ViewInject(R.id.recyclerView)
    RecyclerView recyclerView;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;

    private StudyToolAdapter adapter;

    private List<CourseEntity> courseList;
    private List<CourseCatalogEntity> catalogs; // 目录列表数据
    /**
     * Sent as the parameter of COURSES_BY_TYPE_REQUEST, both on the first load and on every retry.
     */
    private int catalogId = 22; // 目录请求参数

    private BaseFragment currentFragment;
    /**
     * Built only after catalogs arrive, so it is null until the first successful response; index i
     * holds the fragment for catalogs.get(i).
     */
    private List<BaseFragment> fragments;

    private MediaPlayerController audioPlayer;
    /**
     * Animation of the image that is playing now; stopPlaying sets it to null, so listener
     * callbacks that come after a stop do nothing.
     */
    private AnimationDrawable playingDrawable;
    private ImageView currentPlayView;

    /**
     * Tag of the tapped image, passed to the player as the stream address.
     */
    private String currentAudioTag;
    private ImageView lastPlayView;

    /**
     * Opens the screen only when the ZHL_LEARNING_TOOL purview is held and shows the
     * member-required dialog otherwise. NEW_TASK is added when the context is not a BaseActivity,
     * because Android needs it to start an activity from a non-activity context.
     */
    public static void start(Context context) {
        if (CoursePurview.hasPurview("ZHL_LEARNING_TOOL")) {
            Intent intent = new Intent(context, StudyToolsActivity.class);
            if (!(context instanceof BaseActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            AppDialogs.showMemberRequiredDialog(context, false, "ZHL_LEARNING_TOOL");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_tools);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        EventBus.getDefault().register(this);
        searchView.setOnClickListener(this);
        backView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // The player is a singleton that StudyToolsSearchActivity also uses, so setting the
        // listener here routes callbacks to this screen's animations.
        audioPlayer = MediaPlayerController.getInstance();
        audioPlayer.setListener(playListener);
        loadCatalogs();
        initRecyclerView();
    }

    // 加载工具目录数据
    private void loadCatalogs() {
        // One cache configuration is captured here and shared by the first request and every
        // retry.
        com.android.network.CacheConfig config = new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.CACHE, 60);
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        // Retry shows the loading state again and resends the same request with the same catalogId
        // and cache config.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载工具信息，请稍候");
                execute(RequestFactory.create(ApiRegistry.COURSES_BY_TYPE_REQUEST, catalogId), StudyToolsActivity.this, config);
            }
        });
        loadingView.showLoading("正在加载工具信息，请稍候");
        execute(RequestFactory.create(ApiRegistry.COURSES_BY_TYPE_REQUEST, catalogId), this, config);
    }

    // 创建目录对应的Fragment
    private void buildFragments() {
        // One fragment is made per catalog in list order, so an adapter position indexes straight
        // into this list.
        fragments = new ArrayList<>();
        for (CourseCatalogEntity catalog : catalogs) {
            fragments.add(createFragment(catalog));
        }
    }

    // 初始化RecyclerView
    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        catalogs = new ArrayList<>();
        // The adapter gets the same list instance that onSuccess later appends to, so
        // notifyDataSetChanged is enough to show new items.
        adapter = new StudyToolAdapter(this, catalogs);
        recyclerView.setAdapter(adapter);
        adapter.setCatalogClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_search:
                StudyToolsSearchActivity.start(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCatalogClick(CourseCatalogEntity item, int position) {
        // Switching tools also stops the previous tool's animation and audio, so no sound keeps
        // playing under a fragment that is now hidden.
        BaseFragment fragment = fragments.get(position);
        if (fragment != null) {
            switchFragment(fragment);
        }
        if (playingDrawable != null && playingDrawable.isRunning()) {
            stopPlaying();
        }
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
        }
    }

    // 根据目录ID，创建Fragments
    @Nullable
    private BaseFragment createFragment(CourseCatalogEntity catalog) {
        // Chooses the fragment by catalog_id: for example, a catalog with TIME_CATALOG_ID gets the
        // time fragment, and an id matching none of the three constants falls to the list
        // fragment.
        BaseFragment fragment;
        switch (catalog.catalog_id) {
            case SEARCH_CATALOG_ID:
                fragment = StudyToolsSearchFragment.newInstance(catalog);
                break;

            case TIME_CATALOG_ID:
                fragment = StudyToolsTimeFragment.newInstance(catalog);
                break;

            case CALENDAR_CATALOG_ID:
                fragment = StudyToolsCalendarFragment.newInstance(catalog);
                break;
            default:
                fragment = StudyToolsListFragment.newInstance(catalog);
                break;
        }
        return fragment;
    }

    // 替换内容
    private void switchFragment(BaseFragment targetFragment) {
        // Fragments are hidden and shown rather than replaced, so each one keeps its state once
        // added. Picking the current fragment again does nothing. On the very first call,
        // currentFragment is null, so the target is only added.
        if (currentFragment != targetFragment) {
            // 如果目标Fragment没有被添加
            if (!targetFragment.isAdded()) {
                // 判断当前的Fragment是否非空
                if (currentFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment)
                            .add(R.id.frameLayout, targetFragment)
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.frameLayout, targetFragment)
                            .commit();
                }
            } else {
                // An already-added target is shown while the current one is hidden; nothing is
                // re-added.
                getSupportFragmentManager().beginTransaction()
                        .hide(currentFragment)
                        .show(targetFragment)
                        .commit();
            }
            currentFragment = targetFragment;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search screen returns a SearchWordEntity under the same key that
        // StudyToolsSearchActivity.KEY_ENTITY names. Its catalog_id is matched against the loaded
        // catalogs, and -1 means no loaded catalog contains the word.
        if (resultCode == RESULT_OK) {
            SearchWordEntity result = (SearchWordEntity) data.getSerializableExtra("key_entity");
            int index = findCatalogIndex(result);
            if (index == -1) {
                toast("没有查到该单词目录");
            } else {
                BaseFragment fragment = fragments.get(index);
                // Only list fragments handle a jump to a word. A hidden one stores the word id as
                // pending; then the adapter is refreshed with firstBind set, the catalog row is
                // scrolled into view, and the fragment is switched in. A visible one scrolls to
                // the word at once.
                if (fragment instanceof StudyToolsListFragment) {
                    StudyToolsListFragment listFragment = (StudyToolsListFragment) fragment;
                    if (!listFragment.isVisible()) {
                        listFragment.setPendingWordId(result.material_id);
                        adapter.firstBind = true;
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(index);
                        switchFragment(fragments.get(index));
                    } else {
                        listFragment.scrollToWord(result.material_id);
                    }

                }
            }
        }
    }

    // 查找返回的单词所属Catalog的索引位置
    private int findCatalogIndex(SearchWordEntity result) {
        // Linear scan where the first matching catalog_id wins; it returns -1 when catalogs is
        // empty or nothing matches.
        if (catalogs != null && catalogs.size() > 0) {
            for (int i = 0; i < catalogs.size(); i++) {
                if (result.catalog_id == catalogs.get(i).catalog_id) {
                    return i;
                }
            }
        }
        return -1;
    }

    // 接收播放事件
    public void onEventMainThread(ImageEvent event) {
        audioPlayer.stop();
        currentPlayView = event.image;
        if (lastPlayView != null) {
            if (playingDrawable != null) {
                stopPlaying();
            }
        }
        // A null tag leaves currentAudioTag null, so resumePlayback plays nothing.
        currentAudioTag = (String) currentPlayView.getTag();
        Logger.debug("接收到播放事件 " + currentAudioTag);
        resumePlayback();
        lastPlayView = currentPlayView;
    }

    // 停止播放动画
    private void stopPlaying() {
        // Callers check playingDrawable for null first; selectDrawable(0) puts the icon back on
        // its first frame before the reference is dropped.
        playingDrawable.stop();
        playingDrawable.selectDrawable(0);
        playingDrawable = null;
    }

    // 播放音频
    public void resumePlayback() {
        if (currentAudioTag != null) {
            // Only the drawable is captured here; the animation starts later, in
            // playListener.onStart, when the player reports that playback began.
            playingDrawable = (AnimationDrawable) currentPlayView.getDrawable();
            // The listener is set again before each play because StudyToolsSearchActivity sets its
            // own listener on the same singleton and clears it on destroy.
            audioPlayer.setListener(playListener);
            audioPlayer.playStream(currentAudioTag, null, 0);
        }
    }

    /**
     * Start runs the current animation; stop and complete reset it to frame 0; pause is ignored.
     */
    private PlaybackController.PlaybackListener playListener = new PlaybackController.PlaybackListener() {

        @Override
        public void onStop() {
            if (playingDrawable != null) {
                stopPlaying();
            }
        }

        @Override
        public void onStart() {
            if (playingDrawable != null) {
                playingDrawable.start();
            }
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onComplete() {
            if (playingDrawable != null) {
                stopPlaying();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Audio is stopped whenever the screen leaves the foreground.
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
        }
        // Clearing the listener keeps the shared player from calling back into this destroyed
        // activity.
        audioPlayer.setListener(null);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.COURSES_BY_TYPE_REQUEST: {
                    courseList = (List<CourseEntity>) response.getData();

                    // Only the first course's catalog list is used; a null or empty list, or a
                    // first course with no catalogs, shows the empty-state message instead.
                    if (courseList != null && !courseList.isEmpty() && courseList.get(0) != null && courseList.get(0).course_catalog_list.size() > 0) {
                        List<CourseCatalogEntity> catalogList = courseList.get(0).course_catalog_list;

                        catalogs.addAll(catalogList);
                        adapter.notifyDataSetChanged();
                        buildFragments();
                        // Index 0 exists because the check above required at least one catalog.
                        switchFragment(fragments.get(0));
                        loadingView.hideAll();
                    } else {
                        loadingView.updateEmptyState(courseList, "暂无工具信息,敬请期待");
                    }

                    break;
                }
                default:
                    break;
            }
        } else {
            // A response that arrives but reports failure shows the server's message in the
            // loading view, the same way onFailure shows its error text.
            loadingView.showTip(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        loadingView.showTip(errorMsg);
    }
}
