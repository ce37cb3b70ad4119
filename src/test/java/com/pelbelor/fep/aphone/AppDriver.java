package com.pelbelor.fep.aphone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.home.LoginActivity;
import com.pelbelor.fep.aphone.dao.BaseDao;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.gjyy.aphone.R;
import com.phatware.android.Service.RecognizerService;

import com.nineoldandroids.animation.ValueAnimator;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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

    /**
     * The device each test's app starts on (TestOwnApplication): external storage mounted and empty, at one place for
     * the whole run (the app keeps paths under it in static fields, which outlive a test). And a new process: the
     * statics that outlive a test in the JVM start empty (the event bus, which may still wait on a main-thread delivery
     * the last test's end dropped; the animation library's running lists; the download managers; the daos' open
     * databases; the oral PK poll's helper with its timer, and the foreground mark).
     */
    static void device() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            ValueAnimator.clearAllAnimations();
            DownloadManager.releaseAll();
            // the PK poll (its timer, a found PK, the delay flag) and the foreground mark, as a process starts them
            if (AppStateHelper.instance != null) AppStateHelper.instance.stopPolling();
            AppStateHelper.instance = null;
            ForegroundStatActivity.isForeground = false;
            File[] daos = new File("target/classes/com/pelbelor/fep/aphone/dao").listFiles();
            for (File dao : daos == null ? new File[0] : daos) {
                Class<?> type = Class.forName(BaseDao.class.getPackage().getName() + "." + dao.getName().replace(".class", ""));
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Path storage = Paths.get("target", "device-storage").toAbsolutePath();
            if (Files.exists(storage)) {
                try (Stream<Path> files = Files.walk(storage)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Files.createDirectories(storage);
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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

    /** The screen the app started from this one (opened as the system would), or this one if it started none (in about 10 s). */
    public static Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        // the app's threads (a reply, a download) may start it a little later
        for (int i = 0; i < 1000 && Shadows.shadowOf(from).peekNextStartedActivity() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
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

    /** Taps a study guide's chapter (0 = the first, at the bottom), scrolled into sight first, and lets the robot walk there. */
    public static void chapter(Activity guide, int index) throws InterruptedException {
        ViewGroup chapters = guide.findViewById(R.id.ll_guide);
        assertTrue("chapters shown", waitFor(() -> chapters.getChildCount() > index));
        View chapter = chapters.getChildAt(index).findViewById(R.id.iv_guide_chapter);
        ScrollView scroll = guide.findViewById(R.id.scroll_view);
        int y = 0;
        for (View v = chapter; v != scroll; v = (View) v.getParent()) {
            y += v.getTop();
        }
        scroll.scrollTo(0, Math.max(0, y - scroll.getHeight() / 3));
        ShadowLooper.idleMainLooper();
        chapter.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The text of the TextView with this id on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id under the view (a list's row, a dialog). */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list's rows (its headers and load-more footer aside) */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** How many requests to this path the stand-in received */
    public static int count(BackendServer backend, String path) {
        int n = 0;
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) n++;
        return n;
    }

    /** The body of the last request to this path (which must have been received) */
    public static String last(BackendServer backend, String path) {
        String body = null;
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) body = r.body;
        assertTrue("not received: " + path, body != null);
        return body;
    }

    /** Lets the app's threads and the main looper run until the condition holds (up to about 20 s). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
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

    /** The handwriting recogniser's service, bound as the OS would bind it (Robolectric starts no service). */
    public static void bindRecognizer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RecognizerService.class);
        RecognizerService service = Robolectric.buildService(RecognizerService.class, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RecognizerService.class), service.onBind(intent));
    }

    /** Drops the screens started so far that no one followed (e.g. the frame the log-in started before the next start). */
    public static void forgetStarted() {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /**
     * What a page's script does (the page is another program): calls a method of the object the app gave the web
     * view's pages under this name (addJavascriptInterface); then the app's posted work runs.
     */
    public static void script(WebView web, String bridge, String method, Object... args) throws Exception {
        Object target = Shadows.shadowOf(web).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                m.invoke(target, args);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(bridge + " has no " + method + " taking " + args.length);
    }

    /** As a user taps: the view must be shown and have a size. */
    public static void tap(View view) {
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(view), view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    /** As a user taps a shown text: the nearest view holding it that answers a click (a row, a button). */
    public static void tap(View root, String text) {
        View target = clickableWith(root, root, text);
        assertTrue("nothing to tap shows \"" + text + "\"", target != null);
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View clickableWith(View root, View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View up = v; up != null; up = up != root && up.getParent() instanceof View ? (View) up.getParent() : null) {
                if (up.hasOnClickListeners()) return up;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickableWith(root, ((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The window of the dialog on top (the last shown that still shows), or null. */
    public static View dialogWindow() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        return null;
    }

    /** The screen of this kind the app starts next from here, opened as the system would (waits for the app's threads;
     *  screens of other kinds started before it are passed over). */
    public static <T extends Activity> T opened(Activity from, Class<T> type) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        assertTrue("no " + type.getSimpleName() + " started", found[0] != null);
        return type.cast(open(found[0]));
    }

    /**
     * The microphone (ShadowAudioRecord, 16 kHz mono PCM): speech while speaking() holds (a 220 Hz tone pulsing at
     * 4 Hz), else a quiet room's noise (not zeros, which the speech SDK takes for a dead microphone).
     */
    public static void microphone(BooleanSupplier speaking) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    double t = sample / 16000.0;
                    double v = speaking.getAsBoolean()
                            ? 6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * Math.sin(2 * Math.PI * 220 * t)
                            : 40 * Math.sin(sample * 1.3);
                    buf[i] = (byte) ((int) v & 0xff);
                    buf[i + 1] = (byte) ((int) v >> 8);
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
    }

    /** Lets 50 ms pass on the speech SDK's worker looper (it reads the microphone and talks to the scorer), then the main looper run. */
    public static void pumpSpeech() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("OralEvalSDK-BGT") && looper.getThread().isAlive()) {
                try {
                    Shadows.shadowOf(looper).idleFor(Duration.ofMillis(50));
                } catch (IllegalStateException quitting) {
                    // the evaluation ended and quit its looper
                }
            }
        }
        Thread.sleep(5);
        ShadowLooper.idleMainLooper();
    }

    /** pumpSpeech() until the condition holds (up to 20 s of the clock). */
    public static void pumpSpeech(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            pumpSpeech();
        }
        assertTrue("the speech engine did not get there", until.getAsBoolean());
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

    /** The device turned, or the app's process came back: the opened screen is built anew from its saved state. */
    public static Activity recreate(Activity screen) {
        for (ActivityController<? extends Activity> controller : OPENED) {
            if (controller.get() == screen) return controller.recreate().get();
        }
        throw new AssertionError("not opened here: " + screen);
    }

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
