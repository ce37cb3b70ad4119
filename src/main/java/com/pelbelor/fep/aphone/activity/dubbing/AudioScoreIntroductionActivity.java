/*
 * Shows a static introduction screen for the scoring system. onCreate inflates the layout, binds
 * the annotated views, attaches click handling, then sets the title; back closes the screen and
 * the open-VIP button opens a fixed web page in CommonWebViewActivity.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

public class AudioScoreIntroductionActivity extends BaseActivity {
    /**
     * Filled by ViewUtils.inject in onCreate and null until that call.
     */
    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.btn_open_vip)
    Button openVipButton;

    /**
     * Starts the screen with a plain explicit intent that carries no extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, AudioScoreIntroductionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_score_introduction);
        // Must come after setContentView and before initComponentEvent, because the listeners are
        // attached to these injected fields, which would still be null otherwise.
        ViewUtils.inject(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        // The activity itself is the listener, so clicks are told apart by view id in onClick.
        backView.setOnClickListener(this);
        openVipButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        titleView.setText(getString(R.string.specialty_scoring_system));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only the two listened ids are handled; any other id falls to default and does nothing.
        switch (view.getId()) {
            case R.id.tv_back:  // 返回
                finish();
                break;
            case R.id.btn_open_vip:
                // The page address is fixed here rather than passed in by the caller.
                String url = "https://guardian.portal.example/paycenter/index.html";
                CommonWebViewActivity.start(this, url, true);
                break;
            default:
                break;
        }
    }





}
