/*
 * Shows the words of one homework item as swipeable pages and then leads into its exercise. The
 * activity is started with a serialized homework entity and finishes at once if the entity has no
 * question ids. Otherwise it sends one word-list request through a loading view that can retry it.
 * onSuccess replaces the words list, which the pager adapter reads for its page count and
 * fragments. The title's right button opens either the scored results or a new quiz, depending on
 * the homework score. The adapter saves each page's reveal state when the page is destroyed and
 * restores it when the page is rebuilt.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.network.CacheConfig;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.viewpagerindicator.CirclePageIndicator;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.HomeworkItemCommonEntity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.fragment.study.WordFragment;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.Logger;
import zhl.common.utils.NetworkUtils;

/**
 * 单元单词
 */
public class UnitWordsActivity extends ForegroundStatActivity implements RequestCallback {

    /**
     * Intent key under which start() puts the serialized homework entity and readHomeworkExtra()
     * reads it back.
     */
    public static final String HOMEWORK_EXTRA = "homework";
    @ViewInject(R.id.tv_title_right)
    TextView rightButton;
    @ViewInject(R.id.rl_title)
    RelativeLayout titleLayout;
    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;
    @ViewInject(R.id.vp_words)
    HackyViewPager wordsPager;
    @ViewInject(R.id.cp_words)
    CirclePageIndicator pageIndicator;

    private Request request;
    private HomeworkItemCommonEntity homework;

    /**
     * Starts empty so getCount() returns 0 before any response arrives; onSuccess replaces the
     * whole list rather than filling it.
     */
    private List<ReciteWordEntity> words = new ArrayList<>();
    private WordPagerAdapter pagerAdapter;

    /**
     * Decides whether a non-success response also shows its message in the loading view;
     * requestWords sets it to true before sending.
     */
    private boolean showErrorView;
    /**
     * 响应缓存
     */
    private CacheConfig cacheConfig = new CacheConfig(CacheConfig.CachePolicy.DEFAULT,
            CacheConfig.CacheMode.CACHE, 3600);

    /**
     * Passes the homework through the intent, so the entity must be Serializable for
     * getSerializableExtra to read it back.
     */
    public static void start(final Context from, HomeworkItemCommonEntity homework) {
        Intent i = new Intent(from, UnitWordsActivity.class);
        i.putExtra(HOMEWORK_EXTRA, homework);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_words_activity);
        ViewUtils.inject(this);
        /** 注册为订阅者*/
        de.greenrobot.event.EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        rightButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

    }

    @Override
    public void initComponentValue() {
        initViews();
        readHomeworkExtra();
        // Without a homework or without question ids there is nothing to request, so the activity
        // closes instead of showing an empty pager.
        if (homework != null
                && homework.questionGuIds != null
                && homework.questionGuIds.length > 0) {
            updateRightButtonText();
            requestWords();
        } else {
            finish();
        }
    }

    private void updateRightButtonText() {
        // A score of -1 or less labels the button as a quiz; any higher score labels it as viewing
        // results, the same test that onClick uses.
        if (homework.score > -1) {
            rightButton.setText("查看结果");
        } else {
            rightButton.setText("考一考");
        }
    }

    private void readHomeworkExtra() {
        homework = (HomeworkItemCommonEntity) getIntent().getSerializableExtra(HOMEWORK_EXTRA);
    }

    /**
     * 请求单词
     */
    private void requestWords() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < homework.questionGuIds.length; i++) {
            // Each element is cast to Integer, so a question id stored as any other type would
            // throw ClassCastException here.
            ids.add((Integer) homework.questionGuIds[i]);
        }
        List<Integer> catalogIds = new ArrayList<>();
        if (homework.catalogIds != null && homework.catalogIds.length != 0) {
            Collections.addAll(catalogIds, homework.catalogIds);
        }
        // Without catalog ids the plain word list is requested by question ids; with them the book
        // request sends the ids, the catalog ids and false.
        if (catalogIds.size() == 0) {
            // The array is wrapped in an Object[] so the varargs call gets it as one argument
            // instead of spreading its elements.
            request = RequestFactory.create(ApiRegistry.WORD_LIST_REQUEST, new Object[]{homework.questionGuIds});
        } else {

            request = RequestFactory.create(ApiRegistry.BOOK_WORD_LIST_REQUEST2,
                    ids, catalogIds, false);
        }
        showErrorView = true;
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        // Retry resends the same stored request object with the same cache config.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoadingDefault();
                execute(request, UnitWordsActivity.this, cacheConfig);
            }
        });
        loadingView.showLoadingDefault();
        execute(request, UnitWordsActivity.this, cacheConfig);
    }

    private void initViews() {
        pageIndicator.setVisibility(View.VISIBLE);

        pagerAdapter = new WordPagerAdapter(getSupportFragmentManager());
        // Keeps one page on each side alive; pages further away are destroyed, which is when
        // destroyItem records their reveal state.
        wordsPager.setOffscreenPageLimit(1);
        wordsPager.setAdapter(pagerAdapter);
        // The indicator is bound after the adapter is set, so it reads the adapter's page count.
        pageIndicator.setViewPager(wordsPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_title_right:
                if (homework != null) {
                    // Null catalog ids give an empty string array rather than a null one.
                    int catalogCount = homework.catalogIds == null ? 0 : homework.catalogIds.length;
                    String[] catalogIds = new String[catalogCount];
                    for (int i = 0; i < catalogCount; i++) {
                        catalogIds[i] = String.valueOf(homework.catalogIds[i]);
                    }
                    PaperEntity paperEntity = new PaperEntity(ExerciseType.Homework_Words,
                            homework.homeworkId, homework.score);
                    paperEntity.homework_item_type = homework.itemTypeId;
                    // A scored homework loads its questions from index 0 with the item type; an
                    // unscored one builds string question ids and loads a fresh paper with the
                    // catalog ids.
                    if (homework.score > -1) {
                        QuestionPaperHelper.loadHomeworkQuestions(this, paperEntity, 0, homework.itemTypeId);
                    } else {
                        String[] questionGUIDS = new String[homework.questionGuIds.length];
                        for (int i = 0; i < homework.questionGuIds.length; i++) {
                            questionGUIDS[i] = String.valueOf(homework.questionGuIds[i]);
                        }
                        QuestionPaperHelper.loadPaperQuestions(this, paperEntity, questionGUIDS, catalogIds);
                    }
                }
                break;
        }

    }

    /**
     * EventBus calls this on the main thread, and any non-null CloseEvent closes the activity.
     */
    public void onEventMainThread(CloseEvent event) {
        if (event != null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared media player and clears the static animation reference, which would
        // otherwise outlive this activity.
        MediaPlayerController.getInstance().release();
        WordFragment.currentAnimation = null;
        // Matches the register call in onCreate, so the bus stops delivering CloseEvent to a
        // destroyed activity.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.WORD_LIST_REQUEST:
                case ApiRegistry.BOOK_WORD_LIST_REQUEST2:
                    // A null data payload is turned into an empty list, so getCount() never
                    // dereferences null.
                    words = (List<ReciteWordEntity>) response.getData();
                    if (words == null) {
                        words = new ArrayList<>();
                    }
                    // The adapter is notified only when words arrived; an empty result leaves the
                    // pager as it was.
                    if (words != null && words.size() > 0) {
                        pagerAdapter.notifyDataSetChanged();
                        wordsPager.setCurrentItem(0);
                    }
                    // The empty-state check runs 500 ms later whatever the list size, and shows
                    // the empty message only when the list is empty.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.updateEmptyState(words,"暂时没有单词信息哦");
                        }
                    },500);
                    break;
            }


        } else {
            toast(response.getMessage());
            hideLoadingDialog();
            // requestWords always sets this flag, so every failed response from that path also
            // shows its message as a tip.
            if (showErrorView) {
                loadingView.showTip(response.getMessage());
            }

        }
    }

    @Override
    public void onFailure(Request request, String errorMessage) {
        // Unlike a non-success response, a transport failure always shows the tip, whatever
        // showErrorView holds.
        hideLoadingDialog();
        loadingView.showTip(errorMessage);
        toast(errorMessage);
    }

    private class WordPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a page position to whether its fragment was revealed when that page was last
         * destroyed.
         */
        SparseArray<Boolean> loadedPages = new SparseArray<>();

        WordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            return WordFragment.newInstance(words.get(position), true);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final WordFragment fragment = (WordFragment) super.instantiateItem(container, position);
            // The null check comes first because a position that has never been destroyed has no
            // entry, and unboxing null would throw.
            if (loadedPages.get(position) != null && loadedPages.get(position)) {
                // Posted rather than called directly, so finishReveal runs on a later main-loop
                // pass after instantiateItem has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.finishReveal();
                    }
                });
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof WordFragment) {
                // SparseArray.append falls back to put for an existing key, so a page destroyed
                // again overwrites its earlier state.
                loadedPages.append(position, ((WordFragment) object).isRevealed());
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Read from the field on every call, so the count follows whichever list onSuccess
            // assigned last.
            return words.size();
        }
    }

    /**
     * 缓存音频
     */
    private void cacheAudio(List<ReciteWordEntity> words) {
        //判断网络条件
        if (!NetworkUtils.isNetworkAvailable(OwnApplicationLike.getOauthApplicationContext()) || words == null || words.size() == 0) {
            // Does nothing when offline or when there are no words.
            return;
        }
        //生成要下载的音频
        List<Integer> idsList = new ArrayList<>();
        List<ResourceFileEn> resourceFileEns = new ArrayList<ResourceFileEn>();
        for (ReciteWordEntity wordEntity : words) {
            if (!TextUtils.isEmpty(wordEntity.audio_url)) {
                ResourceFileEn re = new ResourceFileEn();
                // Every entry gets the same type and id; only the URL differs between entries.
                re.type = 2;
                re.id = 0;
                re.url = wordEntity.audio_url;
                resourceFileEns.add(re);
            }
            // Each non-empty sentence audio URL becomes its own download entry, after the word's
            // own audio.
            if (wordEntity.sentence_audio_url!=null&&wordEntity.sentence_audio_url.size()!=0){
                for(int i=0;i<wordEntity.sentence_audio_url.size();i++){
                    if (!TextUtils.isEmpty(wordEntity.sentence_audio_url.get(i))) {
                        ResourceFileEn re = new ResourceFileEn();
                        re.type = 2;
                        re.id = 0;
                        re.url = wordEntity.sentence_audio_url.get(i);
                        resourceFileEns.add(re);
                    }
                }
            }
            // A word's id is added even when it has no audio, so the download key covers the whole
            // word list.
            idsList.add(wordEntity.id);
        }

        // When no word has any audio URL, no download is started.
        if (resourceFileEns.size() == 0) {
            return;
        }
        // Sorting makes the key independent of word order: ids [3, 1] become [1, 3], and the key
        // is the hash of the string "[1, 3]".
        Collections.sort(idsList);
        int keepId = Arrays.toString(idsList.toArray()).hashCode();
        Logger.log("下载", "单词列表生成的下载id = " + keepId);
        // The hashed id selects the download manager instance, so the same set of words maps to
        // the same key.
        DownloadManager.getInstance(keepId).enableAutoRelease().startDownload(resourceFileEns, null);
    }

}
