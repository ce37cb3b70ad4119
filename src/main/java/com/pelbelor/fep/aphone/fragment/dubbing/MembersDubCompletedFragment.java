/*
 * Shows a member's finished dubbing: a header with the overall score and three sub-scores, above a
 * list of the dubbed subtitle lines. newInstance stores the UserDubResultEntity and the subtitle
 * data in the arguments, and onCreate casts them back. onCreateView inflates both the layout and a
 * separate header view before initComponentValue runs, because setupScoreView binds the header's
 * widgets and the header is then added to the ListView ahead of the transcript adapter. The
 * sub-score bars and numbers are filled 300 ms later through the inherited handler, while the
 * overall score is set at once.
 */
package com.pelbelor.fep.aphone.fragment.dubbing;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.adapter.DubbingTranscriptAdapter;
import com.pelbelor.fep.aphone.entity.dubbing.DubEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubResultEntity;
import com.pelbelor.fep.aphone.ui.MilkCartonProgress;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.List;

import zhl.common.base.BaseFragment;

public class MembersDubCompletedFragment extends BaseFragment {

    private static final String RESULT_ENTITY_KEY = "key_result_entity";
    private static final String SUBTITLE_INFO_KEY = "key_subtitle_info";
    @ViewInject(R.id.list_view)
    ListView listView;
    private UserDubResultEntity resultEntity;
    private List<DubEntity> subtitleList;
    private View headerView;
    private ScoreHeaderHolder scoreHolder;

    /**
     * mData is stored untyped, but onCreate casts it to List<DubEntity>, so callers must pass a
     * list of DubEntity.
     */
    public static MembersDubCompletedFragment newInstance(UserDubResultEntity resultEntity, Serializable mData) {
        MembersDubCompletedFragment fragment = new MembersDubCompletedFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESULT_ENTITY_KEY, resultEntity);
        args.putSerializable(SUBTITLE_INFO_KEY, mData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            resultEntity = (UserDubResultEntity) getArguments().getSerializable(RESULT_ENTITY_KEY);
            subtitleList = (List<DubEntity>) getArguments().getSerializable(SUBTITLE_INFO_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_members_dub_completed, container, false);
        ViewUtils.inject(this, view);
        // The header is inflated with no parent because the ListView attaches it as a header row,
        // not as part of the fragment container.
        headerView = inflater.inflate(R.layout.dub_completed_head_item, null);
        initComponentValue();
        initComponentEvent();
        return view;
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // 标题
        setupScoreView();
        // 列表 —— 配音文稿
        listView.addHeaderView(headerView);
        // The header was added before setAdapter, which ListView requires on older Android
        // versions. The adapter then receives subtitleList as its rows.
        DubbingTranscriptAdapter adapter = new DubbingTranscriptAdapter(getContext());
        listView.setAdapter(adapter);
        adapter.setItems(subtitleList);
    }

    private void setupScoreView() {
        // The holder injects the header's views, so it can only be built after headerView is
        // inflated in onCreateView.
        scoreHolder = new ScoreHeaderHolder(headerView);
        // The delayed runnable fills each bar and its number from pronunciation, fluency and
        // integrity. Until it fires, those widgets keep their layout defaults.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scoreHolder.accuracyProgress.setProgress(resultEntity.pronunciation);
                scoreHolder.accuracyText.setText(resultEntity.pronunciation + "");
                scoreHolder.fluencyProgress.setProgress(resultEntity.fluency);
                scoreHolder.fluencyText.setText(resultEntity.fluency + "");
                scoreHolder.integrityProgress.setProgress(resultEntity.integrity);
                scoreHolder.integrityText.setText(resultEntity.integrity + "");
            }
        }, 300);

        // 分数
        String score = resultEntity.score + "分";
        SpannableString spannableString = new SpannableString(score);
        // The number before the trailing 分 is drawn at 4x and the unit at 0.85x. For score 85 the
        // text "85分" has length 3, so indices 0–2 cover "85" and 2–3 cover "分".
        spannableString.setSpan(new RelativeSizeSpan(4.0f), 0, score.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.85f), score.length() - 1, score.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreHolder.score.setText(spannableString);
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();

    }


    /**
     * Binds the header row's widgets with the same annotation injection the fragment uses. The
     * score uses the app's own TextView, while the three sub-score numbers use the platform
     * TextView.
     */
    static class ScoreHeaderHolder {
        // 分数
        @ViewInject(R.id.tv_score)
        TextView score;
        // 准确度
        @ViewInject(R.id.mcp_Accuracy)
        MilkCartonProgress accuracyProgress;
        @ViewInject(R.id.tv_Accuracy)
        android.widget.TextView accuracyText;
        // 流利度
        @ViewInject(R.id.mcp_Fluency)
        MilkCartonProgress fluencyProgress;
        @ViewInject(R.id.tv_fluency)
        android.widget.TextView fluencyText;
        // 完整度
        @ViewInject(R.id.mcp_integrity)
        MilkCartonProgress integrityProgress;
        @ViewInject(R.id.tv_integrity)
        android.widget.TextView integrityText;

        public ScoreHeaderHolder(View view) {
            ViewUtils.inject(this, view);
        }
    }
}
