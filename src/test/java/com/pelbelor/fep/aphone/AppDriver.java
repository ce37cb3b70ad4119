package com.pelbelor.fep.aphone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.home.LoginActivity;
import com.pelbelor.gjyy.aphone.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * Drives the app as its user does under Robolectric (shared by the job tests and the start command): the backend
 * stand-in on a test's data folders, the launcher, the guide, the login, the screens the app opens, and the waits
 * for the app's own threads.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The backend stand-in answering from src/test/resources/&lt;folder&gt; (the first folder that holds a reply wins). */
    public static BackendServer backend(String... folders) throws Exception {
        File[] dirs = new File[folders.length];
        for (int i = 0; i < folders.length; i++) {
            dirs[i] = new File("src/test/resources", folders[i]);
        }
        BackendServer backend = new BackendServer(dirs);
        System.setProperty("backend.url", backend.getBaseUrl());
        return backend;
    }

    public static void stop(BackendServer backend) {
        System.clearProperty("backend.url");
        backend.stop();
    }

    /** A new user's way in: first start, guide, welcome, log in, next start: the home frame. */
    public static Activity frame() throws InterruptedException {
        logIn(enterFromGuide(launch()));
        Activity screen = followToFrame(launch());
        assertTrue(String.valueOf(screen), screen instanceof FrameActivity);
        return screen;
    }

    public static Activity launch() {
        // a device's external storage is mounted (the app keeps paths under it from its first use on)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /** As a user on a first run: page to the last guide page, then tap its button. */
    public static Activity enterFromGuide(Activity guide) {
        ViewPager pager = find(guide.getWindow().getDecorView(), ViewPager.class);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        withText(guide.getWindow().getDecorView(), "进入").performClick();
        return next(guide);
    }

    /** As a user: Welcome's log-in button, then the phone number and password, then log in (the stand-in's replies are stored). */
    public static void logIn(Activity welcome) throws InterruptedException {
        welcome.findViewById(R.id.btn_login).performClick();
        final Activity login = next(welcome);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000000");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("pw1234");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
    }

    /** The launch screen waits, then the app moves on by itself. */
    public static Activity followToFrame(Activity screen) {
        for (int i = 0; i < 3 && !(screen instanceof FrameActivity); i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            screen = next(screen);
        }
        return screen;
    }

    /** The screen the app started from this one (opened as the system would), or this one if it started none. */
    public static Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? from : open(intent);
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            OPENED.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's threads and the main looper run until the condition holds (up to about 5 s). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    /** The first shown TextView (or Button) under root whose text is this one, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** As waitFor, for up to the given milliseconds. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    /**
     * Closes the screens this test opened, last first, as a user leaving the app would (Robolectric keeps the app's
     * static state, such as its event bus subscribers, from one test to the next).
     */
    public static void closeAll() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            try {
                OPENED.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // a screen that finished or failed on the way
            }
        }
        OPENED.clear();
    }
}
