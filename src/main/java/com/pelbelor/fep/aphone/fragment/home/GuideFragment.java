/*
 * Shows one guide image chosen by a drawable resource id. newInstance puts the id into the
 * arguments Bundle, and onCreate reads it back into resId. onCreateView then inflates the layout,
 * injects the annotated views, binds the skip click listener and sets the image.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;
import zhl.common.utils.Logger;

/**
 * Description: 引导页Fragment
 */
public class GuideFragment extends BaseFragment{
    @ViewInject(R.id.iv_guide)
    private ImageView guideImage;
    @ViewInject(R.id.tv_skip)
    private TextView skipText;

    private boolean isLoaded = false;
    private boolean isFinished = false;

    private int resId;

    public static GuideFragment newInstance(int resId, boolean isLast, boolean isContinue) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        // Keeping the id in the arguments instead of a field lets it survive the system recreating
        // the fragment.
        args.putInt("resId", resId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Assumes the fragment was built by newInstance, since without arguments getArguments()
        // returns null.
        resId = data.getInt("resId");
        Logger.debug("GuideFragment" + getClass().getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guide_fragment, container, false);
        // Must run before the two init calls, because they dereference skipText and guideImage.
        ViewUtils.inject(this, view);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void initComponentEvent() {
        skipText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        guideImage.setImageResource(resId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip:
                break;
        }
    }
}
