package com.pelbelor.fep.aphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.home.GuideActivity;
import com.pelbelor.fep.aphone.activity.home.LoginActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** The app as its users start it: from the launcher, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(new File("src/test/resources/start"));
        System.setProperty("backend.url", backend.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.url");
        backend.stop();
    }

    @Test
    public void newUserPagesThroughTheGuideToWelcome() {
        Activity guide = launch();
        assertTrue(guide instanceof GuideActivity);
        Activity welcome = enterFromGuide(guide);
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_regist).getVisibility());
    }

    @Test
    public void storedLoginGoesStraightToTheFrameAndItsFirstTabLoads() throws Exception {
        logIn(enterFromGuide(launch()));
        assertTrue(OwnApplicationLike.isLogin());

        // next start: the stored login skips the guide and the welcome buttons
        Activity screen = followToFrame(launch());
        assertTrue(String.valueOf(screen), screen instanceof FrameActivity);
        // the first tab, the course home, shows the notices it loaded from the stand-in
        for (int i = 0; i < 300 && !"期末复习专题已上线".contentEquals(notice(screen)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("期末复习专题已上线", notice(screen).toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_notice).getVisibility());
    }

    /** As a user: Welcome's log-in button, then the phone number and password, then log in (the stand-in's replies are stored). */
    static void logIn(Activity welcome) throws InterruptedException {
        welcome.findViewById(R.id.btn_login).performClick();
        Activity login = next(welcome);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("pw1234");
        login.findViewById(R.id.btn_login).performClick();
        for (int i = 0; i < 300 && !login.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The launch screen waits, then the app moves on by itself. */
    static Activity followToFrame(Activity screen) {
        for (int i = 0; i < 3 && !(screen instanceof FrameActivity); i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            screen = next(screen);
        }
        return screen;
    }

    private static CharSequence notice(Activity frame) {
        return ((android.widget.TextView) frame.findViewById(R.id.tv_notice)).getText();
    }

    static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /** As a user on a first run: page to the last guide page, then tap its button. */
    static Activity enterFromGuide(Activity guide) {
        ViewPager pager = find(guide.getWindow().getDecorView(), ViewPager.class);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        enterButton(guide.getWindow().getDecorView()).performClick();
        return next(guide);
    }

    static Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? from : open(intent);
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The guide's own button, which the last page turns into "进入". */
    private static View enterButton(View v) {
        if (v instanceof android.widget.TextView && "进入".contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = enterButton(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
