/*
 * Shows a read-only landscape report of a finished ABC practice. The book and result entities
 * passed to start are read back in onCreate. The overall score drives the arc progress bar, and
 * each book page is paired with the sentence result at the same index to build the list rows.
 * Tapping a row streams that sentence's recorded audio through the shared MediaPlayerController
 * singleton, which is paused, resumed and released along with this activity.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.adapter.abc.PracticeResultAdapter;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcListEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.ui.abctime.ColorArcProgressBar;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;

public class AbcPracticeReportActivity extends BaseActivity {

    private static final String BOOK_EXTRA_KEY = "ABCTimeBookEntity";
    private static final String RESULT_EXTRA_KEY = "abc_practice_result_entity";
    @ViewInject(R.id.title_bar) ABCTimeTitleBar titleBar;
    @ViewInject(R.id.rv_result_list) RecyclerView resultList;
    @ViewInject(R.id.progress_bar_pracitce) ColorArcProgressBar progressBar;

    private PracticeResultAdapter adapter;
    private ABCTimeBookEntity bookEntity;
    private AbcHomeworkResultEntity resultEntity;
    private List<AbcListEntity> items = new ArrayList<>();

    /**
     * Both entities travel as Serializable extras under the keys above, and initComponentValue
     * reads them back with the same constants, so a key changed here must match there.
     */
    public static void start(Context context, ABCTimeBookEntity entity, AbcHomeworkResultEntity result) {
        Intent intent = new Intent(context, AbcPracticeReportActivity.class);
        intent.putExtra(BOOK_EXTRA_KEY, entity);
        intent.putExtra(RESULT_EXTRA_KEY, result);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_abc_practice_report);
        ViewUtils.inject(this);

        // Both init calls depend on the @ViewInject fields, which stay null until ViewUtils.inject
        // has run, so they must come after it.
        initComponentEvent();
        initComponentValue();
    }

    @Override protected void onResume() {
        super.onResume();
        MediaPlayerController.getInstance().resume();
    }

    @Override public void onPause() {
        super.onPause();
        MediaPlayerController.getInstance().pause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releasing the shared player here also ends any stream started from a row tap, and the
        // title bar's sound is released with it.
        MediaPlayerController.getInstance().release();
        titleBar.releaseSound();
    }

    @Override public void initComponentEvent() {

    }

    @Override public void initComponentValue() {
        bookEntity = (ABCTimeBookEntity)getIntent().getSerializableExtra(BOOK_EXTRA_KEY);
        resultEntity = (AbcHomeworkResultEntity)getIntent().getSerializableExtra(RESULT_EXTRA_KEY);
        // Without a book entity the title bar is left unset, but populateResults is still called.
        if (bookEntity != null) {
            showBookTitle();
        }

        populateResults();

        setupRecyclerView();

    }

    private void populateResults() {
        if (resultEntity != null) {
            // The score is divided by 100 before being drawn against a maximum of 100, so a score
            // of 8500 shows as 85 on the arc.
            progressBar.setMaxValues(100f);
            progressBar.setCurrentValues(resultEntity.score / 100);


            if (resultEntity.sentence_result != null && resultEntity.sentence_result.size() > 0) {
                // Rows pair book pages and sentence results by index and stop at the shorter list,
                // so 5 pages and 3 results give 3 rows. Row scores get the same division by 100 as
                // the overall score.
                for (int i = 0; i < bookEntity.book_pages.size() && i < resultEntity.sentence_result.size(); i++) {
                    AbcListEntity listEntity = new AbcListEntity();
                    listEntity.comment = bookEntity.book_pages.get(i).page_content;
                    listEntity.audio_url = resultEntity.sentence_result.get(i).audio_url;
                    listEntity.score = resultEntity.sentence_result.get(i).score / 100;
                    items.add(listEntity);
                }
            }
        }
    }

    private void setupRecyclerView() {
        // The adapter is given the same items list that the click handler below changes.
        adapter = new PracticeResultAdapter(this, items);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
                // Clearing every row's is_play and notifying redraws any row that was marked as
                // playing, so only the tapped row ends up selected.
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).is_play = 0;
                }
                adapter.notifyDataSetChanged();

                items.get(position).is_play = 1;
                // The tapped row's state icon is selected directly on its view rather than through
                // another notify.
                View stateView = adapter.getViewByPosition(resultList, position, R.id.iv_state);
                stateView.setSelected(true);
                MediaPlayerController.getInstance()
                        .playStream(items.get(position).audio_url, new PlaybackController.PlayCompleteListener() {
                            @Override public void onComplete() {
                                items.get(position).is_play = 0;
                                // By completion the row may have scrolled away, so the view lookup
                                // can return null and is checked before deselecting.
                                View stateView = adapter.getViewByPosition(resultList, position, R.id.iv_state);
                                if (stateView != null) {
                                    stateView.setSelected(false);
                                }
                            }
                        }, 0);
            }
        });
    }

    private void showBookTitle() {
        titleBar.setBook(bookEntity);
    }
}
