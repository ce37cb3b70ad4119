/*
 * Hosts a ProgressWebView in a home tab and loads the page address passed in through newInstance,
 * or a fixed fallback page when that address is empty. onCreateView injects the views, then wires
 * the web view listener and reads the address before initComponentValue loads it. Lifecycle
 * callbacks pass pause, resume, stop, destroy and activity results on to the web view. When a page
 * asks for the app task list, an OralTaskDialogFragment opens as a child dialog.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;

public class HomeTeacherFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled from the "url" argument in initComponentEvent; an empty or null value selects the
     * fallback page in initComponentValue.
     */
    private String url = "";

    @ViewInject(R.id.web_view)
    private ProgressWebView webView;

    public static HomeTeacherFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        HomeTeacherFragment fragment = new HomeTeacherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.home_teacher_ft, container, false);
        ViewUtils.inject(this, v);
        // Order matters: initComponentEvent stores the url argument that initComponentValue then
        // loads.
        initComponentEvent();
        initComponentValue();
        return v;
    }

    @Override
    public void initComponentEvent() {

        url = getArguments().getString("url");
        webView.setProgressWebViewListener(new ProgressWebView.ProgressWebViewListener() {

            @Override
            public void onShowAppTask() {
                // Uses the child fragment manager, so the dialog belongs to this fragment; it is
                // opened with show rather than showWithTitle, so its title stays empty.
                new OralTaskDialogFragment().show(getChildFragmentManager(), "今日任务");
            }

            @Override
            public void onTitleChanged(WebView view, String title) {

            }

            @Override
            public void onRightTitleAdded(WebView webView, String s, String s1) {

            }

            @Override
            public void onPageFinished(WebView webView, String s) {

            }
        });
    }

    @Override
    public void initComponentValue() {
        webView.setBackgroundColor(getResources().getColor(R.color.common_title_bg_color));
        webView.setNeedOnErrorExit(false);
        // Error exit is switched off, but the hosting activity is still handed over; getActivity
        // must be a ForegroundStatActivity or this cast throws ClassCastException.
        webView.setOnErrorExitActivity((ForegroundStatActivity) getActivity());
        if (!TextUtils.isEmpty(url)) {
            webView.loadPage(url);
        } else {
            webView.loadPage("https://student.school.example/mskt/index.html");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onPause() {
        // The web view's own pause and resume are forwarded only on API levels above 11, and the
        // null check covers callbacks that arrive before injection.
        if (android.os.Build.VERSION.SDK_INT > 11 && null != webView) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (android.os.Build.VERSION.SDK_INT > 11 && null != webView) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (null != webView) {
            webView.stopAudio();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (null != webView) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != webView) {
            // Results go straight to the web view; the fragment handles none itself.
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
