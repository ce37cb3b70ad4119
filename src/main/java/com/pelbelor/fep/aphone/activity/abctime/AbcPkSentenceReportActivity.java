/*
 * Shows a landscape report of a PK match: two arc progress bars and two lists give the overall and
 * per-sentence scores of the current user and the opponent, and tapping a row plays its recording.
 * start packs the book and the result into the launching intent. onCreate injects the views, then
 * initComponentEvent reads those extras and fills meSentences and otherSentences, and only after
 * that does initComponentValue build the adapters over those same lists. Both click handlers share
 * the two lists and the singleton MediaPlayerController, so a tap clears the playing mark on every
 * row of both lists before marking its own row. The lifecycle methods pause, resume and release
 * that shared player.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.adapter.abc.PkResultAdapter;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcListEntity;
import com.pelbelor.fep.aphone.entity.abctime.GetPKResultEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.ui.abctime.ColorArcProgressBar;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.abctime.ABCTimeBookWrapper;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;

/**
 * pk结果句子报告
 */
public class AbcPkSentenceReportActivity extends BaseActivity {
    @ViewInject(R.id.title_bar)
    ABCTimeTitleBar titleBar;
    @ViewInject(R.id.rv_result_list_me)
    RecyclerView meRecyclerView;
    @ViewInject(R.id.rv_result_list_other)
    RecyclerView otherRecyclerView;
    /**
     * Both adapters are created in initComponentValue. Each click handler notifies both of them,
     * so both must exist before any row can be tapped.
     */
    private PkResultAdapter meAdapter;
    private PkResultAdapter otherAdapter;
    @ViewInject(R.id.progress_bar_pracitce_me)
    ColorArcProgressBar meProgressBar;
    @ViewInject(R.id.progress_bar_pracitce_other)
    ColorArcProgressBar otherProgressBar;
    /** 绘本实体类 */
    private ABCTimeBookEntity bookEntity;
    /**
     * Intent extra keys written by start and read back in initComponentEvent, so both sides stay
     * in step through these constants.
     */
    private static final String RESULT_ENTITY_EXTRA = "get_pk_result_entity";
    private static final String BOOK_ENTITY_EXTRA = "ABCTimeBookEntity";
    private GetPKResultEntity pkResultEntity;
    /**
     * Both entities travel as extras and are read back with getSerializableExtra and cast, so they
     * must be Serializable.
     */
    public static void start(Context context, ABCTimeBookEntity bookEntity, GetPKResultEntity pkResultEntity) {
        Intent intent = new Intent(context, AbcPkSentenceReportActivity.class);
        intent.putExtra(BOOK_ENTITY_EXTRA, bookEntity);
        intent.putExtra(RESULT_ENTITY_EXTRA, pkResultEntity);
        context.startActivity(intent);
    }
    @ViewInject(R.id.iv_head_abc_other_ex)
    SimpleDraweeView otherAvatar;
    @ViewInject(R.id.iv_head_abc_me_ex)
    SimpleDraweeView meAvatar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_abc_pk_result_report);
        ViewUtils.inject(this);
        // The order matters. initComponentEvent fills the sentence lists before initComponentValue
        // hands them to the adapters, so the lists already hold their rows when the RecyclerViews
        // are first bound. Both calls run after ViewUtils.inject, which assigns the @ViewInject
        // fields they use.
        initComponentEvent();
        initComponentValue();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The player is a shared singleton, so it is resumed here and paused in onPause, following
        // this screen in and out of the foreground.
        MediaPlayerController.getInstance().resume();
    }
    @Override
    public void onPause() {
        super.onPause();
        MediaPlayerController.getInstance().pause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player and the title bar's sound once this screen is gone.
        MediaPlayerController.getInstance().release();
        titleBar.releaseSound();
    }
    @Override
    public void initComponentEvent() {
        bookEntity = (ABCTimeBookEntity)getIntent().getSerializableExtra(BOOK_ENTITY_EXTRA);
        pkResultEntity = (GetPKResultEntity)getIntent().getSerializableExtra(RESULT_ENTITY_EXTRA);
        bindTitleBar();
        // Without a result entity, the avatars, bars and lists stay empty, and the adapters are
        // still built over the empty lists.
        if(pkResultEntity != null){
            otherAvatar.setImageURI(ImageLoader.toUri(pkResultEntity.be_pk_user_avatar));
            meAvatar.setImageURI(ImageLoader.toUri(pkResultEntity.pk_user_avatar));
            meProgressBar.setMaxValues(100.0F);
            // Dividing by 100 maps the score onto the 0–100 bar, so a pk_score of 8500 fills the
            // arc to 85.
            meProgressBar.setCurrentValues(pkResultEntity.pk_score/100);
            otherProgressBar.setMaxValues(100.0F);
            otherProgressBar.setCurrentValues(pkResultEntity.be_pk_score/100);
            loadMeSentences();
            loadOtherSentences();
        }
    }
    /**
     * 设置播放的教材
     */
    private void bindTitleBar() {
        titleBar.setBook(bookEntity);
    }
    @Override
    public void initComponentValue() {
        initMeList();
        initOtherList();
    }
    private void initMeList(){
        meAdapter = new PkResultAdapter(this, meSentences);
        meRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        meRecyclerView.setAdapter(meAdapter);

        meAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
                // 先清除所有条目的播放状态
                for (int i = 0; i < meSentences.size(); i++) {
                    meSentences.get(i).is_play = 0;
                }
                for (int i = 0; i < otherSentences.size(); i++) {
                    otherSentences.get(i).is_play = 0;
                }
                // Both adapters are refreshed because the row that was playing before may be in
                // either list.
                meAdapter.notifyDataSetChanged();
                otherAdapter.notifyDataSetChanged();
                meSentences.get(position).is_play = 1;
                // Selecting the state icon directly marks the tapped row as playing, alongside its
                // is_play flag.
                adapter.getViewByPosition(meRecyclerView, position, R.id.iv_state).setSelected(true);
                // The completion listener resets only the row that was tapped, using the captured
                // position.
                MediaPlayerController.getInstance().playStream(meSentences.get(position).audio_url,
                    new PlaybackController.PlayCompleteListener() {

                        @Override
                        public void onComplete() {
                            meSentences.get(position).is_play = 0;
                            // getViewByPosition can return null when the row has no bound view, so
                            // the icon is cleared only if the view exists. is_play is reset either
                            // way, so the row shows as idle when it is bound again.
                            if (adapter.getViewByPosition(meRecyclerView, position, R.id.iv_state) != null)
                                adapter.getViewByPosition(meRecyclerView, position, R.id.iv_state).setSelected(false);
                        }
                    }, 0);

            }
        });
    }
    private void initOtherList(){
        otherAdapter = new PkResultAdapter(this, otherSentences);
        otherRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        otherRecyclerView.setAdapter(otherAdapter);

        otherAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
                // 先清除所有条目的播放状态
                for (int i = 0; i < meSentences.size(); i++) {
                    meSentences.get(i).is_play = 0;
                }
                for (int i = 0; i < otherSentences.size(); i++) {
                    otherSentences.get(i).is_play = 0;
                }
                meAdapter.notifyDataSetChanged();
                otherAdapter.notifyDataSetChanged();
                otherSentences.get(position).is_play = 1;
                adapter.getViewByPosition(otherRecyclerView, position, R.id.iv_state).setSelected(true);
                // Opponent rows fall back to the local page recording when audio_url is empty.
                // That local path is built in loadOtherSentences.
                if(!TextUtils.isEmpty(otherSentences.get(position).audio_url)){
                    MediaPlayerController.getInstance().playStream(otherSentences.get(position).audio_url,
                        new PlaybackController.PlayCompleteListener() {

                            @Override
                            public void onComplete() {
                                otherSentences.get(position).is_play = 0;
                                if (adapter.getViewByPosition(otherRecyclerView, position, R.id.iv_state) != null)
                                    adapter.getViewByPosition(otherRecyclerView, position, R.id.iv_state).setSelected(false);
                            }
                        }, 0);
                }else{
                    MediaPlayerController.getInstance().playFile(otherSentences.get(position).audio_url_local,
                        new PlaybackController.PlayCompleteListener() {

                            @Override
                            public void onComplete() {
                                otherSentences.get(position).is_play = 0;
                                if (adapter.getViewByPosition(otherRecyclerView, position, R.id.iv_state) != null)
                                    adapter.getViewByPosition(otherRecyclerView, position, R.id.iv_state).setSelected(false);
                            }
                        });
                }

            }
        });
    }
    private void loadOtherSentences(){
        // The path of the first mp3 listed for the book's zip, cut at its last slash, becomes the
        // folder of the page recordings. This needs at least one mp3 entry.
        String dirPath = new ABCTimeBookWrapper(bookEntity).getZipFile().mp3.get(0).path;
        dirPath = CommonUtils.stripFromLast(dirPath, "/");
        // Results are matched to pages by index, so sentence i takes the text of book_pages[i].
        // The book therefore needs at least as many pages as there are results.
        if(pkResultEntity.be_pk_user_sentence_result != null && pkResultEntity.be_pk_user_sentence_result.size() > 0){
            for(int i=0;i<pkResultEntity.be_pk_user_sentence_result.size(); i++){
                AbcListEntity entity = new AbcListEntity();
                entity.comment = bookEntity.book_pages.get(i).page_content;
                entity.audio_url = pkResultEntity.be_pk_user_sentence_result.get(i).audio_url;
                // Sentence i maps to p(i+1).mp3, so the first result falls back to dirPath +
                // "/p1.mp3".
                entity.audio_url_local = dirPath + "/p" + (i+1) + ".mp3";//本地音频作为暂时容错
                // Per-sentence scores use the same /100 scaling as the overall scores, so a stored
                // 9000 is shown as 90.
                entity.score = pkResultEntity.be_pk_user_sentence_result.get(i).score/100;
                otherSentences.add(entity);
            }
        }
    }
    /**
     * Row lists shared by the loaders, the adapters and both click handlers. They are created with
     * the activity, so the loaders can fill them before the adapters exist.
     */
    private List<AbcListEntity> meSentences = new ArrayList<AbcListEntity>();
    private List<AbcListEntity> otherSentences = new ArrayList<AbcListEntity>();
    private void loadMeSentences(){
        // Unlike the opponent's rows, these rows get no local fallback path, and their click
        // handler always streams audio_url.
        if(pkResultEntity.pk_user_sentence_result != null && pkResultEntity.pk_user_sentence_result.size() > 0){
            for(int i=0;i<pkResultEntity.pk_user_sentence_result.size(); i++){
                AbcListEntity entity = new AbcListEntity();
                entity.comment = bookEntity.book_pages.get(i).page_content;
                entity.audio_url = pkResultEntity.pk_user_sentence_result.get(i).audio_url;
                entity.score = pkResultEntity.pk_user_sentence_result.get(i).score/100;
                meSentences.add(entity);
            }
        }
    }
}
