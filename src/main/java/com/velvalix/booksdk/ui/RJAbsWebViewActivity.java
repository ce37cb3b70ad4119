/*
 * Base activity for web pages. On create it applies keep-screen-on and brightness from intent
 * extras and sets up the back button. The web layer then calls its public methods to set the title
 * and menu, switch full screen, open views and show toasts. Subclasses send menu clicks back to
 * the page through onMenuClicked.
 */
package com.velvalix.booksdk.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalix.booksdk.R;
import com.velvalix.booksdk.event.Cmd;
import com.velvalix.booksdk.tool.RJUtils;

import java.util.HashMap;

/**
 * 网页页面的框架: 标题栏(返回、标题、菜单)、全屏、常亮和亮度, 网页由子类放进 R.id.rj_web_container
 */
public abstract class RJAbsWebViewActivity extends AppCompatActivity {
    protected String viewName;

    private View titleBar;
    private TextView titleView;
    private TextView menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_rj);
        viewName = getIntent().getStringExtra("view_name");
        // Only the value 1 keeps the screen on, and a missing extra defaults to 0.
        if (getIntent().getIntExtra("keep_light", 0) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        int lightness = getIntent().getIntExtra("lightness", 0);
        if (lightness > 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Maps 1–255 onto 0–1, so 128 gives about 0.5. A value of 0 or a missing extra leaves
            // the system brightness alone.
            params.screenBrightness = lightness / 255f;
            getWindow().setAttributes(params);
        }
        titleBar = findViewById(R.id.rj_title_bar);
        titleView = (TextView) findViewById(R.id.rj_title);
        menuView = (TextView) findViewById(R.id.rj_menu);
        findViewById(R.id.rj_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 菜单被点击, 通知网页
     */
    protected abstract void onMenuClicked(String id);

    public String getUserAgent() {
        return RJUtils.getUserAgent(this);
    }

    public void onSetTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 网页没有标题时显示页面名
     */
    public void onPageFinished() {
        // The page name is used only while the title is still empty, so a title set by the page is
        // never replaced.
        if (TextUtils.isEmpty(titleView.getText()) && !TextUtils.isEmpty(viewName)) {
            titleView.setText(viewName);
        }
    }

    public void onSetMenu(HashMap<String, Cmd.Menu> menus) {
        // Hidden first, so a map with no named entry leaves the menu hidden.
        menuView.setVisibility(View.GONE);
        // Only the first entry with a non-empty name is shown. HashMap order is not defined, so
        // when several entries have names, which one appears is not fixed.
        for (final Cmd.Menu menu : menus.values()) {
            if (!TextUtils.isEmpty(menu.name)) {
                menuView.setText(menu.name);
                menuView.setVisibility(View.VISIBLE);
                menuView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures this entry's final reference and reports its id.
                        onMenuClicked(menu.id);
                    }
                });
                break;
            }
        }
    }

    public void openView(String url) {
        RJUtils.openView(this, url);
    }

    public void setFullScreen() {
        // Hides the title bar along with setting the fullscreen flag, and quitFullScreen undoes
        // both.
        titleBar.setVisibility(View.GONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void quitFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        titleBar.setVisibility(View.VISIBLE);
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
