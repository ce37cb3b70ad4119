/*
 * Shows a non-member's finished dubbing: the overall score, three sub-score bars with their
 * numbers, and a control that opens a VIP payment page. newInstance stores the UserDubResultEntity
 * in the arguments, and onCreate reads it back. onCreateView injects the views, then
 * initComponentValue fills them and initComponentEvent wires the click. Unlike the member screen
 * there is no transcript list, and the bars are set through View.post rather than after a fixed
 * delay.
 */
package com.pelbelor.fep.aphone.fragment.dubbing;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubResultEntity;
import com.pelbelor.fep.aphone.ui.MilkCartonProgress;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;

public class UnMembersCompletedFragment extends BaseFragment {
    private static final String RESULT_ENTITY_KEY = "key_result_entity";
    @ViewInject(R.id.tv_open_vip)
    TextView openVipText;
    @ViewInject(R.id.tv_score)
    TextView scoreText;
    @ViewInject(R.id.mcp_Accuracy)
    MilkCartonProgress accuracyProgress;
    @ViewInject(R.id.tv_Accuracy)
    TextView accuracyText;
    @ViewInject(R.id.mcp_Fluency)
    MilkCartonProgress fluencyProgress;
    @ViewInject(R.id.tv_fluency)
    TextView fluencyText;
    @ViewInject(R.id.mcp_integrity)
    MilkCartonProgress integrityProgress;
    @ViewInject(R.id.tv_integrity)
    TextView integrityText;
    private UserDubResultEntity resultEntity;


    public static UnMembersCompletedFragment newInstance(UserDubResultEntity resultEntity) {
        UnMembersCompletedFragment fragment = new UnMembersCompletedFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESULT_ENTITY_KEY, resultEntity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            resultEntity = (UserDubResultEntity) getArguments().getSerializable(RESULT_ENTITY_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_un_members_completed, container, false);
        // Every field read in initComponentValue and initComponentEvent is injected here, so this
        // must precede the two init calls.
        ViewUtils.inject(this, view);
        initComponentValue();
        initComponentEvent();
        return view;
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // 分数
        String score = resultEntity.score + "分";
        SpannableString spannableString = new SpannableString(score);
        // This uses the same split as the member screen. For score 92 the string "92分" has length
        // 3, so "92" at indices 0–2 is drawn at 4x and "分" at 2–3 at 0.85x.
        spannableString.setSpan(new RelativeSizeSpan(4.0f), 0, score.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.85f), score.length() - 1, score.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreText.setText(spannableString);

        // 进度条
        accuracyProgress.post(new Runnable() {
            @Override
            public void run() {
                accuracyProgress.setProgress(resultEntity.pronunciation);
            }
        });// 准确度
        fluencyProgress.post(new Runnable() {
            @Override
            public void run() {
                fluencyProgress.setProgress(resultEntity.fluency);
            }
        });// 流利度
        integrityProgress.post(new Runnable() {
            @Override
            public void run() {
                integrityProgress.setProgress(resultEntity.integrity);
            }
        });// 完整度

        // 标签
        accuracyText.setText(resultEntity.pronunciation + "");// 准确度
        fluencyText.setText(resultEntity.fluency + "");// 流利度
        integrityText.setText(resultEntity.integrity + "");// 完整度
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        // The fragment itself is the listener. BaseFragment fills the View.OnClickListener role,
        // and onClick below dispatches by view id.
        openVipText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only tv_open_vip acts; any other id falls to the default case and does nothing.
        switch (v.getId()) {
            case R.id.tv_open_vip:
                // Opens the payment center page in CommonWebViewActivity, passing the true flag
                // through unchanged.
                CommonWebViewActivity.start(getActivity(), "https://guardian.portal.example/paycenter/index.html", true);
                break;
            default:
                break;
        }
    }
}
