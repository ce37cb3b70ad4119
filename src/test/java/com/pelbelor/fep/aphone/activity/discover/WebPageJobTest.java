package com.pelbelor.fep.aphone.activity.discover;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.feedback.FeedbackMainActivity;
import com.pelbelor.fep.aphone.activity.me.MeMainActivity;
import com.pelbelor.fep.aphone.activity.me.MeSettingActivity;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import standin.backend.BackendServer;

/**
 * Web pages: WebViewActivity for each PageType from the view that opens it, CommonWebViewActivity, and the bridge
 * "zhlWebView" the app gives its pages. The page's script is another program: a test calls the bridge's
 * {@code @JavascriptInterface} methods as that script does (AppDriver.script), and reports a finished or failed load
 * as the web engine does (the shadow web view's client callbacks). Nothing is fetched from the pages' hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobTest {

    private BackendServer backend;
    /** The page the last opened screen's web view loaded first, and the headers it sent with it. */
    private String page;
    private Map<String, String> headers;

    @Before
    public void setUp() throws Exception {
        backend = backend("start", "webpages");
    }

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void eachPageTypeOpensItsPageWithTheUsersToken() throws Exception {
        Activity frame = frame();
        forgetStarted();
        frame.findViewById(R.id.iv_menu_active).performClick();
        assertPage(openPage(frame), "活动", "https://learner.portal.example/find/discover.html?business_id=12");
        frame.findViewById(R.id.iv_mall).performClick();
        assertPage(openPage(frame), "智慧币商城", "https://learner.portal.example/mall/mall.html?business_id=12");

        frame.findViewById(R.id.iv_menu_me).performClick();
        Activity me = next(frame);
        assertTrue(String.valueOf(me), me instanceof MeMainActivity);
        me.findViewById(R.id.ll_gold).performClick();
        assertPage(openPage(me), "智慧币", "https://learner.portal.example/coins/coins.html?business_id=12");
        me.findViewById(R.id.ll_setting).performClick();
        Activity settings = next(me);
        settings.findViewById(R.id.rl_about).performClick();
        assertPage(openPage(settings), "关于", "https://learner.portal.example/about/about.html?business_id=12");
    }

    @Test
    public void pageScriptUsesTheBridge() throws Exception {
        Activity frame = frame();
        forgetStarted();
        frame.findViewById(R.id.iv_menu_feedback).performClick();
        Activity feedback = openPage(frame);
        assertEquals("https://student.learning.example/learnfeedback/index.html?business_id=12", page);
        WebView web = feedback.findViewById(R.id.web_view);
        // the engine finishes the page: the app asks for its title and hands it the user
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl(), Shadows.shadowOf(web).getLastLoadedUrl().startsWith("javascript:getAppUserInfo("));
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().contains("李明"));

        // titles: the page's title, and a right-hand title button loading the page's link
        script(web, "zhlWebView", "setTitle", "学习反馈");
        assertEquals("学习反馈", text(feedback, R.id.tv_title));
        script(web, "zhlWebView", "addRightTitle", "我的反馈", "https://student.learning.example/learnfeedback/mine.html");
        assertEquals("我的反馈", text(feedback, R.id.tv_RightTitle));
        feedback.findViewById(R.id.tv_RightTitle).performClick();
        assertEquals("https://student.learning.example/learnfeedback/mine.html", Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, feedback.findViewById(R.id.tv_RightTitle).getVisibility());

        // share: the share text comes from the backend; the platforms to pick from are offered
        script(web, "zhlWebView", "toShareByType", 2);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(sent("config/common/getshareconfig").contains("\"type\":2"));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WEIXIN", picker.getListView().getAdapter().getItem(2).toString());

        // openActivity: a jump as JumpOpHandler reads it (op 20: settings) ...
        script(web, "zhlWebView", "openActivity", 0, "{\"op_type\":20}");
        assertTrue(next(feedback) instanceof MeSettingActivity);
        // ... and an in-app place by number (11: the feedback centre, whose report tab is the report page)
        script(web, "zhlWebView", "openActivity", 11);
        Activity centre = next(feedback);
        assertTrue(String.valueOf(centre), centre instanceof FeedbackMainActivity);
        centre.findViewById(R.id.tv_report).performClick();
        Activity report = openPage(centre);
        assertPage(report, "学习报告", "https://guardian.portal.example/report-student.html?business_id=12");
        WebView reportWeb = report.findViewById(R.id.web_view);
        Shadows.shadowOf(reportWeb).getWebViewClient().onPageFinished(reportWeb, page);

        // the member centre: the pay centre, whose title bar offers customer service
        script(reportWeb, "zhlWebView", "enterMemberCenter");
        Activity pay = openPage(report);
        assertEquals("https://guardian.portal.example/paycenter/index.html?business_id=12", page);
        script(pay.findViewById(R.id.web_view), "zhlWebView", "setTitle", "会员中心");
        assertEquals("会员中心", text(pay, R.id.tv_title));
        assertEquals("在线客服", text(pay, R.id.tv_RightTitle));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tv_RightTitle).getVisibility());
    }

    /** The engine reports that the page could not be loaded: the error view offers a reload of the same page. */
    @Test
    public void pageThatFailsToLoadOffersAReload() throws Exception {
        Activity discover = discoverPage();
        WebView web = discover.findViewById(R.id.web_view);
        Shadows.shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        assertEquals(View.GONE, web.getVisibility());
        View reload = withText(discover.getWindow().getDecorView(), "重新加载");
        assertNotNull(reload);
        reload.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith(page));
    }

    /** A link to another site opens in the system browser; a link on the page's own site loads in the page. */
    @Test
    public void linkToAnotherSiteOpensInTheBrowser() throws Exception {
        Activity discover = discoverPage();
        WebView web = discover.findViewById(R.id.web_view);
        String away = "https://news.example.org/story.html";
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, away);
        Intent browser = Shadows.shadowOf(discover).getNextStartedActivity();
        assertNotNull("no browser started", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(away, browser.getDataString());
        assertNotEquals(away, Shadows.shadowOf(web).getLastLoadedUrl());

        String same = "https://learner.portal.example/find/detail.html?id=3";
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, same);
        assertEquals(same, Shadows.shadowOf(web).getLastLoadedUrl());
        assertNull(Shadows.shadowOf(discover).getNextStartedActivity());
    }

    /** From the launcher: the frame's 活动 opens its page. */
    private Activity discoverPage() throws Exception {
        Activity frame = frame();
        forgetStarted();
        frame.findViewById(R.id.iv_menu_active).performClick();
        return openPage(frame);
    }

    private void assertPage(Activity screen, String title, String url) {
        assertTrue(String.valueOf(screen), screen instanceof WebViewActivity);
        assertEquals(title, text(screen, R.id.tv_title));
        assertEquals(url, page);
        assertEquals("bearer tok-1001", headers.get("Authorization"));
    }

    /**
     * Opens the screen the app started, as the system does, noting the page its web view is asked to load while it is
     * created (once shown, the app's later scripts, e.g. onWebViewResume(), are the last things loaded).
     */
    private Activity openPage(Activity from) throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        WebView web = screen.get().findViewById(R.id.web_view);
        page = Shadows.shadowOf(web).getLastLoadedUrl();
        headers = Shadows.shadowOf(web).getLastAdditionalHttpHeaders();
        return screen.start().postCreate(null).resume().visible().get();
    }

    private String sent(String path) {
        StringBuilder bodies = new StringBuilder();
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) bodies.append(r.body).append('\n');
        }
        return bodies.toString();
    }
}
