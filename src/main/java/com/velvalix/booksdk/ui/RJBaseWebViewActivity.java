/*
 * Hosts a single RJAbsWebViewFragment in the rj_web_container slot, opens the page named by the
 * launching intent, and forwards menu clicks to that fragment.
 */
package com.velvalix.booksdk.ui;

import android.os.Bundle;

import com.velvalix.booksdk.R;

/**
 * 打开一个网页(RJUtils.openView): uploadUrl 地址, view_name 页面名, parent_view_name 打开它的页面名,
 * keep_light 常亮, lightness 亮度
 */
public class RJBaseWebViewActivity extends RJAbsWebViewActivity {
    private RJAbsWebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The existing fragment is looked up first so that, after recreation, the one the fragment
        // manager restored is reused instead of a second one being added; only a newly made
        // fragment gets openView.
        fragment = (RJAbsWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.rj_web_container);
        if (fragment == null) {
            fragment = new RJAbsWebViewFragment();
            fragment.openView(getIntent().getStringExtra("uploadUrl"), viewName,
                    getIntent().getStringExtra("parent_view_name"));
            getSupportFragmentManager().beginTransaction().add(R.id.rj_web_container, fragment).commit();
        }
    }

    @Override
    protected void onMenuClicked(String id) {
        fragment.sendMenuClicked(id);
    }
}
