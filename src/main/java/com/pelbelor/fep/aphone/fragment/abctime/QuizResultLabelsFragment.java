/*
 * Shows a horizontal strip of numbered answer labels for a quiz result, one label per
 * ABCTimeQuizEntity passed in. newInstance packs the page offset and the result list into the
 * arguments bundle, and onCreate reads them back into fields. onCreateView injects the views
 * before building the list, so the RecyclerView exists when the adapter is attached. Each label is
 * coloured by whether its answer was right, and tapping it opens a result dialog for that entry.
 */
package com.pelbelor.fep.aphone.fragment.abctime;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.adapter.SpacingItemDecoration;
import com.pelbelor.fep.aphone.dialog.ABCTimeQuizResultDialog;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;

/**
 * 测验结果标签页面
 */

public class QuizResultLabelsFragment extends BaseFragment {

    private static final String RESULT_KEY = "RESULT";
    private static final String PAGE_KEY = "PAGE";
    @ViewInject(R.id.rv_labels)
    RecyclerView recyclerView;
    private List<ABCTimeQuizEntity> quizResults;
    private int page;

    private QuizResultLabelAdapter labelAdapter;

    /**
     * The list is typed as ArrayList because Bundle.putSerializable needs a Serializable value.
     * Page is a number added to each label as it stands, not a page index to multiply.
     */
    public static QuizResultLabelsFragment newInstance(int page, ArrayList<ABCTimeQuizEntity> quizResults) {
        QuizResultLabelsFragment fragment = new QuizResultLabelsFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_KEY, page);
        args.putSerializable(RESULT_KEY, quizResults);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This is an unchecked cast of the ArrayList stored by newInstance. Without arguments,
            // quizResults stays null and page stays 0.
            quizResults = (List<ABCTimeQuizEntity>) getArguments().getSerializable(RESULT_KEY);
            page = getArguments().getInt(PAGE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_result_labels, container, false);
        // Injection must come before initComponentValue, since setupLabelList uses the injected
        // recyclerView.
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void initComponentEvent() {

    }

    @Override
    public void initComponentValue() {
        setupLabelList();
    }

    private void setupLabelList() {
        labelAdapter = new QuizResultLabelAdapter(quizResults);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), CommonUtils.dpToPx(getContext(), 12.0F)));
        recyclerView.setAdapter(labelAdapter);
    }

    private class QuizResultLabelAdapter extends BaseQuickAdapter<ABCTimeQuizEntity, BaseViewHolder> {

        public QuizResultLabelAdapter(@Nullable List<ABCTimeQuizEntity> data) {
            super(R.layout.item_quiz_result_label, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final ABCTimeQuizEntity item) {
            // Labels are numbered from page + 1 onward: with page 10, the item at layout position
            // 2 shows "13".
            helper.setText(R.id.tv_label, String.valueOf(helper.getLayoutPosition() + page + 1));
            // Only is_right equal to 1 counts as correct; any other value gets the wrong-answer
            // background.
            helper.getView(R.id.tv_label).setBackgroundResource(item.user_answer.is_right == 1 ? R.drawable.btn_quiz_result_label_right : R.drawable.btn_quiz_result_label_wrong);
            helper.getView(R.id.tv_label).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener captures this row's item, so each label opens the dialog for
                    // its own entry.
                    ABCTimeQuizResultDialog.newInstance(item).showDialog(getActivity());
                }
            });
        }
    }
}
