package com.pelbelor.fep.aphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.e.oraleval.core.util.ChannelUtils;
import com.pelbelor.fep.aphone.dialog.RecordSuccessDialog;
import com.pelbelor.fep.aphone.dialog.RecorderTipsDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.gjyy.aphone.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.oraleval.ScoringServer;

/**
 * Driving shared by the paper, wrong-question, oral practice, PK and daily-task job tests: a new process for each test
 * and its screens closed at the end, the home frame reached as a user reaches it, the screens the app opens launched as
 * the system launches them, the dialogs shown, and what the device and the scoring server do while the user speaks:
 * the scoring stand-in, the microphone (a voiced signal or a silent room), the sounds the app plays, a press-and-hold
 * on a recording button while time passes, and the end of the score's GIF.
 */
public final class StudyDriver {

    private StudyDriver() {
    }

    /**
     * The home frame after logging in ({@link AppDriver#frame()}); the screens the way in started but the user never
     * saw (the first welcome screen also goes home when the login succeeds) are left behind.
     */
    public static Activity home() throws InterruptedException {
        // Must run before frame(), so the screens the way in creates are recorded and closeScreens
        // can end them.
        trackScreens();
        Activity frame = AppDriver.frame();
        // getNextStartedActivity removes each intent it returns, so this drains the queue; later
        // opened() and next() calls then see only what the user starts.
        while (shadowOf(frame).getNextStartedActivity() != null) {
            // a screen the way in started and the user never saw
        }
        return frame;
    }

    /** The home frame's homework tab (for a student in a class): its list of homework. */
    public static ListView homeworkTab(Activity frame) {
        frame.findViewById(R.id.tv_model_outward).performClick();
        ShadowLooper.idleMainLooper();
        return frame.findViewById(R.id.pullable_list_view);
    }

    /** The first homework of the tab's list, once it shows, tapped: its detail screen, once its items show. */
    public static Activity homeworkDetail(Activity frame, ListView list) throws InterruptedException {
        // More entries than headers and footers means at least one real homework row.
        assertTrue("no homework listed", AppDriver.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        AppDriver.forgetStarted();
        // The first row sits just after the list's headers, so its position is the header count,
        // both for the view and for the click.
        list.performItemClick(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), list.getHeaderViewsCount(), 0);
        Activity detail = AppDriver.next(frame);
        RecyclerView items = detail.findViewById(R.id.rv_homework);
        assertTrue("no items shown", items != null && AppDriver.waitFor(() -> items.getChildCount() > 0));
        return detail;
    }

    /** The book's page, shown once its data, image and sounds are loaded (it is then tagged "init"). */
    public static BookImageClickView bookPage(Activity screen) throws InterruptedException {
        // The page view is looked up afresh each time, since it may be replaced before it is
        // tagged.
        assertTrue("page shown", passUntil(() -> AppDriver.find(screen.getWindow().getDecorView(), BookImageClickView.class) != null
                && "init".equals(AppDriver.find(screen.getWindow().getDecorView(), BookImageClickView.class).getTag())));
        return AppDriver.find(screen.getWindow().getDecorView(), BookImageClickView.class);
    }

    /**
     * A new process for the test. Robolectric gives each test a new application, data folder and storage, but keeps
     * the app's static singletons of the tests run before it in the same sandbox: the daos (still on the earlier
     * test's database) and the download managers (still holding their finished tasks and their lists of files on
     * the earlier storage). They start empty here, as in a process started anew.
     */
    public static void freshProcess() throws Exception {
        // Needs the compiled classes under target/classes; every class there named "…Dao" is
        // handled.
        File daos = new File("target/classes/com/pelbelor/fep/aphone/dao");
        for (String name : daos.list()) {
            if (!name.endsWith("Dao.class")) continue;
            Class<?> dao = Class.forName("com.pelbelor.fep.aphone.dao." + name.replace(".class", ""));
            for (Field field : dao.getDeclaredFields()) {
                // Only a static field of the dao's own type, its single instance, is cleared;
                // other static fields keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == dao) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Class<?> downloads = DownloadManager.class;
        Field managers = downloads.getDeclaredField("managers");
        managers.setAccessible(true);
        // Left null, as in a process that has not yet made a download manager.
        managers.set(null, null);
        for (String cache : new String[]{"cachedType1Files", "cachedType2Files"}) {
            Field files = downloads.getDeclaredField(cache);
            files.setAccessible(true);
            ((Set<?>) files.get(null)).clear();
        }
    }

    /**
     * The end of the run: the system pauses, stops and destroys the screens still there, as it does when a process
     * ends (so nothing of theirs, such as their event subscriptions, carries into the next test).
     */
    public static void closeScreens() {
        Instrumentation host = new Instrumentation();
        // Newest screen first, as the back stack is torn down from the top. Destroying removes
        // entry i from SCREENS, which leaves the lower indices still to be visited unchanged.
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            Activity screen = SCREENS.get(i);
            String stage = STAGES.get(screen);
            // Only the steps the screen has not passed yet: resumed gets pause, stop and destroy;
            // started or paused gets stop and destroy; stopped gets destroy only.
            if ("resumed".equals(stage)) host.callActivityOnPause(screen);
            // A screen still at "created" was never started, so it is not stopped either.
            if (!"stopped".equals(stage) && !"created".equals(stage)) host.callActivityOnStop(screen);
            host.callActivityOnDestroy(screen);
        }
        // Runs what the destroy callbacks posted before the next test begins.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The user leaves the app (the home key): the system takes its process out of the foreground, then pauses and
     * stops the screen on top.
     */
    public static void leaveApp(Activity top) {
        // The importance changes before the pause, so the screen's callbacks already see the app
        // in the background.
        inForeground(false);
        covered(top);
    }

    /** The user comes back to the app: its process in the foreground again, the screen on top restarted and resumed. */
    public static void backToApp(Activity top) {
        inForeground(true);
        Instrumentation host = new Instrumentation();
        host.callActivityOnRestart(top);
        host.callActivityOnStart(top);
        host.callActivityOnResume(top);
        ShadowLooper.idleMainLooper();
    }

    /** Another screen covers this one (or the app left): the system pauses and stops it. */
    public static void covered(Activity screen) {
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        ShadowLooper.idleMainLooper();
    }

    /** The app's process as the system ranks it: in the foreground or cached in the background. */
    private static void inForeground(boolean front) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The app's process becomes the only one the activity manager reports.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private static final List<Activity> SCREENS = new ArrayList<>();
    private static final Map<Activity, String> STAGES = new HashMap<>();

    /** Keeps track of the app's screens and their stages, as the system does. */
    private static void trackScreens() {
        // The lists are static, so they are emptied here; each test's new application gets its own
        // callback.
        SCREENS.clear();
        STAGES.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { SCREENS.add(a); STAGES.put(a, "created"); }
            public void onActivityStarted(Activity a) { STAGES.put(a, "started"); }
            public void onActivityResumed(Activity a) { STAGES.put(a, "resumed"); }
            public void onActivityPaused(Activity a) { STAGES.put(a, "paused"); }
            public void onActivityStopped(Activity a) { STAGES.put(a, "stopped"); }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            // Removing a destroyed screen keeps closeScreens from destroying it a second time.
            public void onActivityDestroyed(Activity a) { SCREENS.remove(a); STAGES.remove(a); }
        });
    }

    /** The screen the app opens from this one once its threads have run (waits for it), or this one. */
    public static Activity opened(Activity from) throws InterruptedException {
        // The wait's result is not checked: when nothing is started in time, the intent is null
        // and this screen is returned.
        AppDriver.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? from : launch(intent);
    }

    /**
     * Opens the screen as the system launches it: created, started, resumed, shown and laid out for its first frame
     * before any reply to what it requested in onCreate reaches it (Robolectric's setup() hands such a reply, when it
     * came back fast, to the screen before the screen's first layout).
     */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent)
                    .create().start().postCreate(null).resume();
            Activity shown = screen.get();
            View content = shown.getWindow().getDecorView();
            // The steps below stand in for the window manager: the base application type and the
            // decor field let makeVisible attach the window, and doTraversal runs the first
            // measure, layout and draw at once, before the looper hands over any queued reply.
            shown.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            ReflectionHelpers.setField(shown, "mDecor", content);
            ReflectionHelpers.callInstanceMethod(Activity.class, shown, "makeVisible");
            ReflectionHelpers.callInstanceMethod(content.getParent(), "doTraversal");
            // visible() and topActivityResumed() bring the controller's own state in line with
            // what was done by hand above.
            return screen.visible().topActivityResumed(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The scoring stand-in, the SDK pointed at it; the device has its storage mounted and plays the app's sounds,
     * files and streams (200 ms each).
     */
    public static ScoringServer scoring() throws Exception {
        ScoringServer server = ScoringServer.start();
        // Set before the app's scoring SDK reads its server address.
        System.setProperty(ChannelUtils.PROPERTY, server.address());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 200 ms of duration and no preparation delay, so each sound ends
        // after 200 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return server;
    }

    public static void stopScoring(ScoringServer server) throws Exception {
        server.close();
        System.clearProperty(ChannelUtils.PROPERTY);
        // Clears the microphone so a later test does not hear this one's signal.
        ShadowAudioRecord.clearSource();
    }

    /**
     * The microphone hears speech (a 220 Hz tone pulsing at 4 Hz) for speechMs from the start of each recording,
     * then a quiet room; 0 = silence.
     */
    public static void microphone(final int speechMs) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // 16 kHz, 16-bit mono: speechMs × 16 samples are voiced, for example 1500 ms → 24
                // 000 samples. Each recording gets a new source, so the counter starts again at 0.
                // An odd last byte of the buffer is not written.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    double t = sample / 16000.0;
                    // The envelope 0.6 + 0.4·sin keeps the tone between 1200 and 6000 in
                    // amplitude, well above the noise's 40.
                    double v = sample < speechMs * 16
                            ? 6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * Math.sin(2 * Math.PI * 220 * t)
                            : 40 * Math.sin(sample * 1.3);
                    // Little-endian: the low byte first, then the high byte; the int shift keeps
                    // the sign for negative samples.
                    buf[i] = (byte) ((int) v & 0xff);
                    buf[i + 1] = (byte) ((int) v >> 8);
                }
                return size;
            }
        });
    }

    /**
     * The user presses the button and holds it: once the recording has started (the recording tips show), for
     * holdMs more, on the looper's clock and on the wall clock alike (the recorder times the press by the wall
     * clock); then lets go, and time passes until done holds (bounded).
     */
    public static boolean holdToSpeak(View button, int holdMs, BooleanSupplier done) throws InterruptedException {
        // Under Robolectric SystemClock follows the looper's clock, which is also the time base
        // for touch events.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The wait's result is not checked: if the tips never show, the hold starts after the
        // minute's bound.
        passUntil(StudyDriver::recording);
        long started = System.currentTimeMillis();
        // Each tick moves the looper 50 ms ahead. The sleep brings the wall clock up to it: at t =
        // 500 ms with 420 ms gone, it sleeps 80 ms.
        for (int t = 50; t <= holdMs; t += 50) {
            tick();
            long ahead = t - (System.currentTimeMillis() - started);
            if (ahead > 0) Thread.sleep(ahead);
        }
        long up = SystemClock.uptimeMillis();
        // The release carries the same down time as its press, so the two form one gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        return passUntil(done);
    }

    /** The recording tips (volume, time left) are on the screen: the recorder runs. */
    private static boolean recording() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RecorderTipsDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** Time passes in 50 ms steps, for the main looper and the speech engine's, until the condition holds (up to a minute). */
    public static boolean passUntil(BooleanSupplier condition) throws InterruptedException {
        // 1200 steps × 50 ms = 60 s of looper time; the wall time is at least 1200 × 5 ms = 6 s.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            tick();
        }
        return condition.getAsBoolean();
    }

    private static void tick() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers of threads still alive are idled; the main looper has already moved
            // ahead above.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quitting) {
                    // the engine ended and quit its looper
                }
            }
        }
        // Gives the background threads, such as the recorder and the network, a moment to run.
        Thread.sleep(5);
    }

    /** The view with this text in a dialog on the screen, or null. */
    public static View inDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs still lists dismissed dialogs, so only those showing now are
            // searched.
            View found = dialog.isShowing() ? AppDriver.withText(dialog.getWindow().getDecorView(), text) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The score dialog on the screen, or null. */
    public static RecordSuccessDialog scoreDialog(FragmentActivity screen) {
        List<Fragment> shown = screen.getSupportFragmentManager().getFragments();
        // A null fragment list counts as no fragments.
        for (Fragment f : shown == null ? Collections.<Fragment>emptyList() : shown) {
            // A dismissed dialog can still be listed; only one still added counts.
            if (f instanceof RecordSuccessDialog && f.isAdded()) return (RecordSuccessDialog) f;
        }
        return null;
    }

    /**
     * The score's art is an animated GIF whose end closes the dialog; Fresco's GIF decoder is native and does not
     * load under Robolectric, so the test closes the dialog as the GIF's end would.
     */
    public static void gifEnds(FragmentActivity screen) {
        RecordSuccessDialog dialog = scoreDialog(screen);
        if (dialog != null) {
            dialog.dismiss();
        }
        // Runs the dismissal and whatever it posts.
        ShadowLooper.idleMainLooper();
    }
}
