/*
 * Exercises the me centre and settings screens reached from the frame's me button. It covers rows
 * opening screens, web pages and the market, recharge, daily sign-in, the update check with its
 * download and install intent, cache clearing, and logging out. Each test gets a fresh backend
 * with the "me" data set, and external storage is reported mounted. The checks combine what the
 * screens show, the intents they start (read from Robolectric shadows), files on external storage,
 * and how many requests the backend recorded for each path.
 */
package com.pelbelor.fep.aphone.activity.me;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.home;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.home.MultipleChooseBookActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.fep.aphone.activity.recharge.RechargeMoneyActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkHistoryActivity;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.backend.BackendServer;

/** The me centre and settings jobs from the frame's me button, against the stand-in on src/test/resources/me. */
@RunWith(RobolectricTestRunner.class)
public class MeJobTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The update download and the cache clearing use external storage, so it is reported
        // mounted before the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        backend = backend("me", "start");
    }

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void meRowsOpenTheirScreens() throws Exception {
        Activity me = meCentre();
        assertEquals("李明", text(me, R.id.tv_realname));
        assertEquals("未加入", text(me, R.id.tv_class));
        assertEquals("开通会员", text(me, R.id.tv_member_tip));
        assertEquals("8", text(me, R.id.tv_gold));
        // Coupon and star counts are awaited, while name, class, member tip and gold are read at
        // once.
        assertTrue(waitFor(() -> "2".equals(text(me, R.id.tv_coupon)) && "6".equals(text(me, R.id.tv_star))));

        // Each tap is followed by next, so each row must open its own screen in turn.
        tap(me.findViewById(R.id.ll_homework));
        assertTrue(next(me) instanceof HomeworkHistoryActivity);
        tap(me.findViewById(R.id.ll_book));
        assertTrue(next(me) instanceof MultipleChooseBookActivity);
        tap(me.findViewById(R.id.ll_intervention_class));
        assertTrue(next(me) instanceof InterventionClassActivity);
    }

    @Test
    public void meRowsOpenTheirWebPagesAndTheMarket() throws Exception {
        Activity me = meCentre();
        tap(me.findViewById(R.id.ll_member));
        assertTrue(page(me).endsWith("/paycenter/index.html"));
        tap(me.findViewById(R.id.ll_coupon));
        assertTrue(page(me).endsWith("/paycenter/mycoupon.html"));
        tap(me.findViewById(R.id.ll_help));
        // The help address depends on a config request for en_app_customer_url, so the test waits
        // for it. The address carries the phone, businessid and version.
        assertTrue(waitFor(() -> body("config/common/getconfig", "en_app_customer_url") != null));
        assertEquals(backend.getBaseUrl() + "/callcenter/index?phone=13800000000&businessid=12&version=2471", page(me));

        tap(me.findViewById(R.id.ll_score));
        // The rating row shows a dialog, and its button starts a market intent for the app's own
        // package.
        Dialog rate = dialog();
        assertEquals("好评送会员", text(rate.getWindow().getDecorView(), R.id.tv_score_title));
        tap(rate.findViewById(R.id.btn_score));
        Intent market = Shadows.shadowOf(me).getNextStartedActivity();
        assertEquals("market://details?id=" + me.getPackageName(), market.getDataString());
    }

    @Test
    public void balanceRowOpensRecharge() throws Exception {
        Activity me = meCentre();
        // The same balance must show both on the me centre and on the recharge screen.
        assertEquals("12元", text(me, R.id.tv_money));
        tap(me.findViewById(R.id.ll_money));
        Activity money = next(me);
        assertTrue(String.valueOf(money), money instanceof RechargeMoneyActivity);
        assertEquals("12元", text(money, R.id.tv_money));
        ListView products = money.findViewById(R.id.lv_products);
        // The product list fills in later; it is awaited until it holds exactly two items, and
        // getproduct is requested once.
        assertTrue(waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() == 2));
        assertEquals("充值  30元", products.getAdapter().getItem(0));
        assertEquals(1, received("op/product/getproduct"));
    }

    @Test
    public void signIn() throws Exception {
        Activity me = meCentre();
        tap(me.findViewById(R.id.iv_sign_in));
        Activity sign = next(me);
        assertTrue(String.valueOf(sign), sign instanceof MeSignInActivity);
        // The streak is shown once the backend answers. Signing in submits the reward once,
        // disables the button and sets the app-wide gold to 1300.
        assertTrue(waitFor(() -> "已连续签到3天".equals(text(sign, R.id.tv_sign_days))));
        assertNotNull(withText(sign.findViewById(R.id.ll_sign_rules), "连续签到7天，奖励20智慧币"));
        tap(sign.findViewById(R.id.btn_sign_in));
        assertTrue(waitFor(() -> "今日已签到".equals(text(sign, R.id.btn_sign_in))));
        assertEquals("签到成功，获得了5智慧币", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.findViewById(R.id.btn_sign_in).isEnabled());
        assertEquals(1, received("mall/reward/submitrewardresult"));
        assertEquals(1300, OwnApplicationLike.getUserInfo().memberInfo.gold);
    }

    @Test
    public void settingsFindsAnUpdateDownloadsItAndHandsItToTheInstaller() throws Exception {
        Activity settings = settings();
        // the screen checks for an update as it opens (request 24): a newer version opens the update screen
        Activity update = next(settings);
        assertTrue(String.valueOf(update), update instanceof ApkUpdateActivity);
        assertEquals(1, received("resource/app/getapkversioninfo"));
        assertEquals("新版本：2.5.0", text(update, R.id.tv_version));
        assertEquals("新增班级礼物", text(update, R.id.tv_content));
        tap(update.findViewById(R.id.btn_update));
        // The download goes to this fixed path under external storage, and its bytes must equal
        // the resource file the backend serves.
        File apk = new File(Environment.getExternalStorageDirectory(), "zhlgjyy/apk/zhlgjyy.apk");
        assertTrue(waitFor(apk::isFile));
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/me/apk/gjyy-2.5.0.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Intent install = Shadows.shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the apk through the app's file provider (a file:// address is refused from Android 7 on)
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the provider address serves the same bytes
        // as the downloaded file.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), update.getContentResolver().openInputStream(install.getData()).readAllBytes());
        // Once the download is done, the button offers installation.
        assertEquals("点击安装", text(update, R.id.btn_update));
    }

    @Test
    public void updateServiceStartedByTheSystemOpensTheUpdateScreen() throws Exception {
        home();
        // the frame schedules the hourly check; the system starts the service with that intent
        Intent scheduled = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApkUpdateService.class.getName(), scheduled.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ApkUpdateService.class, scheduled).create().startCommand(0, 1).get();
        // Waits for both the version request and an activity started from the application, since
        // the service has no screen of its own.
        assertTrue(waitFor(() -> received("resource/app/getapkversioninfo") == 1
                && Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity update = open(intent);
        assertTrue(String.valueOf(update), update instanceof ApkUpdateActivity);
        assertEquals("新版本：2.5.0", text(update, R.id.tv_version));
    }

    @Test
    public void clearTheCache() throws Exception {
        // the device's storage holds 1 MB of pictures an earlier session cached
        File picture = new File(Environment.getExternalStorageDirectory(), "zhlgjyy/image/1.jpg");
        picture.getParentFile().mkdirs();
        // 1024 * 1024 + 1 bytes is one byte over 1 MB. The settings screen shows it as 1兆, and as
        // 0兆 once it is cleared.
        Files.write(picture.toPath(), new byte[1024 * 1024 + 1]);
        Activity settings = settingsPastTheUpdate();
        assertTrue(waitFor(() -> "1兆".equals(text(settings, R.id.tv_cache_size))));
        tap(settings.findViewById(R.id.rl_clear_cache));
        // Confirms the clearing in the dialog the row opens.
        tap(withText(dialog().getWindow().getDecorView(), "确定"));
        assertTrue(waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("0兆", text(settings, R.id.tv_cache_size));
        assertFalse(picture.exists());
    }

    @Test
    public void aboutThenLogOutToWelcome() throws Exception {
        Activity settings = settingsPastTheUpdate();
        tap(settings.findViewById(R.id.rl_about));
        // the page the about screen's web view is asked to load as it is created (once shown, the app's scripts follow)
        ActivityController<WebViewActivity> about = Robolectric.buildActivity(WebViewActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).create();
        String url = Shadows.shadowOf((WebView) about.get().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.contains("/about/about.html?"));
        assertNotNull(withText(about.start().postCreate(null).resume().visible().get().getWindow().getDecorView(), "关于"));

        // Logging out from the confirm dialog opens welcome, ends the login state and finishes the
        // settings screen.
        tap(settings.findViewById(R.id.tv_exit));
        tap(dialog().findViewById(R.id.btn_sure));
        Activity welcome = next(settings);
        assertTrue(String.valueOf(welcome), welcome instanceof WelcomeActivity);
        assertFalse(OwnApplicationLike.isLogin());
        assertTrue(settings.isFinishing());
    }

    /**
     * The helpers build on each other: the home frame, then the me centre, then settings, then
     * settings with the update put off.
     */
    private Activity meCentre() throws Exception {
        Activity frame = home();
        tap(frame.findViewById(R.id.iv_menu_me));
        Activity me = next(frame);
        assertTrue(String.valueOf(me), me instanceof MeMainActivity);
        return me;
    }

    /**
     * Opening settings also starts the update check, so callers must handle the update screen it
     * opens.
     */
    private Activity settings() throws Exception {
        Activity me = meCentre();
        tap(me.findViewById(R.id.ll_setting));
        Activity settings = next(me);
        assertTrue(String.valueOf(settings), settings instanceof MeSettingActivity);
        return settings;
    }

    /** Settings, having put off the update it offers as it opens (以后再说). */
    private Activity settingsPastTheUpdate() throws Exception {
        Activity settings = settings();
        Activity update = next(settings);
        assertTrue(String.valueOf(update), update instanceof ApkUpdateActivity);
        tap(update.findViewById(R.id.btn_next));
        assertTrue(update.isFinishing());
        return settings;
    }

    /** The address of the web page the app opened from this screen. */
    private static String page(Activity from) throws InterruptedException {
        // Waits for a started activity and consumes it, so the next call sees the next page. It
        // must be CommonWebViewActivity, and its URL extra is returned.
        assertTrue(waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("URL");
    }

    /** The dialog on top, once the app's pending work (a dialog fragment's showing) has run. */
    private static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Counts every recorded request to the path.
     */
    private int received(String path) {
        int n = 0;
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) n++;
        return n;
    }

    /**
     * Returns the first matching body recorded for the path, or null if no request to the path
     * contains the text.
     */
    private String body(String path, String containing) {
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path) && r.body.contains(containing)) return r.body;
        return null;
    }
}
