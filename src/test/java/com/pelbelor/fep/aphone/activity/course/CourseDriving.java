package com.pelbelor.fep.aphone.activity.course;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.pelbelor.fep.aphone.AppDriver;
import com.pelbelor.fep.aphone.dialog.RecordSuccessDialog;
import com.pelbelor.fep.aphone.dialog.RecorderTipsDialog;
import com.pelbelor.fep.aphone.ui.sectorbutton.PieLayout;
import com.pelbelor.fep.aphone.StudyDriver;
import com.pelbelor.gjyy.aphone.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Driving shared by the course job tests: the course home's pie, list items, the study guide's chapters, and the
 * screens the app starts, opened as the system would (a singleTask screen already open gets the intent through
 * onNewIntent, as the manifest asks).
 */
final class CourseDriving {

    /**
     * Every controller open() creates, in start order, so reset() can close them and a singleTask
     * start can find its instance. Static, so reset() must run after each test or the next test
     * sees stale screens.
     */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private CourseDriving() {
    }

    /** Closes the screens the test opened (they would otherwise stay subscribed to the app's event bus). */
    static void reset() {
        // Closes the latest first, as the system finishes the top of the back stack before the
        // screens below it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = opened.get(i);
            // Skips a screen the app already destroyed, so it is not driven through its lifecycle
            // a second time.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    /** Forgets the screens started before (the launch's), so that next() sees only what the job starts. */
    static Activity begin(Activity frame) {
        // getNextStartedActivity removes one intent per call; the empty loop drains the queue
        // until it returns null.
        while (Shadows.shadowOf(frame).getNextStartedActivity() != null) {
            // started and handled during the launch
        }
        return frame;
    }

    /** The screen the app starts next (waiting for the app's threads, up to about 5 s), or this one if it starts none. */
    static Activity next(Activity from) throws InterruptedException {
        // The wait's result is ignored: after the timeout, a null intent below means no start, and
        // the current screen is returned.
        AppDriver.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        // Takes one intent only; if the app started two, the second stays queued for the next
        // call.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? from : open(intent);
    }

    /**
     * Opens the intent's screen as the system would; any lookup or build failure is rethrown as an
     * AssertionError, so the test fails.
     */
    static Activity open(Intent intent) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
            // Only singleTask screens are reused; any other launch mode always gets a fresh
            // instance.
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (ActivityController<? extends Activity> c : opened) {
                    // A finishing instance is passed over, so it is replaced by a new one as the
                    // system would.
                    if (c.get().getClass().getName().equals(info.name) && !c.get().isFinishing()) {
                        c.newIntent(intent);
                        // Runs what onNewIntent posted before the caller looks at the screen.
                        ShadowLooper.idleMainLooper();
                        return c.get();
                    }
                }
            }
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // setup() takes the new screen through create, start and resume to visible, as a real
            // launch does.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            opened.add(c);
            return c.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the course home's pie button of this index (clockwise from the top). */
    static Activity pie(Activity frame, int index) throws InterruptedException {
        PieLayout pie = frame.findViewById(R.id.pie_button_view);
        // Six 60° sectors counted clockwise from 12 o'clock; +30 aims at a sector's middle. Index
        // 0 gives 30°, index 3 gives 210° (lower left).
        double a = Math.toRadians(index * 60 + 30);
        // A quarter of the shorter side, halfway from the centre to the edge: a 400×400 pie gives
        // r = 100.
        float r = Math.min(pie.getWidth(), pie.getHeight()) / 4f;
        // Screen y grows downward, so cos is subtracted to go up: at 30°, x = w/2 + 0.5r, y = h/2
        // − 0.87r.
        float x = pie.getWidth() / 2f + (float) (Math.sin(a) * r), y = pie.getHeight() / 2f - (float) (Math.cos(a) * r);
        // A zero radius means the pie has no size yet; the touches would all land on its centre.
        assertTrue("pie laid out", r > 0);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point make a tap rather than a swipe.
        pie.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pie.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return next(frame);
    }

    /** Clicks the list's item at this position (the adapter's view for it). */
    static void item(AdapterView<?> list, int position) {
        // A fresh view from the adapter (no recycled one) is passed along with the adapter's
        // position and id, as a real click would pass them.
        View view = list.getAdapter().getView(position, null, list);
        list.performItemClick(view, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the study guide's chapter (0 = the first, at the bottom); returns the screen it starts. */
    static Activity chapter(Activity guide, int index) throws InterruptedException {
        AppDriver.chapter(guide, index);
        return next(guide);
    }

    /** Lets the clock run this long, 50 ms at a time, with the main looper, the app's other loopers and threads. */
    static void run(int ms) throws InterruptedException {
        // Whole 50 ms steps only: run(1000) takes 20 steps, and run(30) takes none.
        for (int i = 0; i < ms / 50; i++) {
            step();
        }
    }

    /** Runs as run() does until the condition holds (up to ms of the clock); returns whether it holds. */
    static boolean runUntil(BooleanSupplier condition, int ms) throws InterruptedException {
        // The condition is checked before every step, so it may already hold with no step taken;
        // with ms below 50 it is only checked.
        for (int i = 0; i < ms / 50 && !condition.getAsBoolean(); i++) {
            step();
        }
        return condition.getAsBoolean();
    }

    private static void step() throws InterruptedException {
        // The main looper's clock moves 50 ms; the other loopers then run only what is already
        // due.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // A looper whose thread has ended is skipped; one that quits between this check and
            // idle() throws, and that is ignored.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    Shadows.shadowOf(looper).idle();
                } catch (IllegalStateException quitting) {
                    // a looper that ended meanwhile
                }
            }
        }
        // Real time for the app's plain threads; 20 ms per 50 ms step, so run(4000) takes about
        // 1.6 s of wall clock.
        Thread.sleep(20);
    }

    /**
     * As the user: holds the record button, says a sentence into the microphone (voiced for speechMs, then the
     * room's quiet; 0 = silence), lets go 2 s after the recording started and waits for the score (or the failure
     * dialog).
     */
    static void speak(Activity screen, View button, int speechMs) throws InterruptedException {
        // Set before the press, so the sounds the press plays have a length and end.
        sounds();
        StudyDriver.microphone(speechMs);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // the recording starts (its tips dialog shows), then the sentence is said: 2 s of the clock, and more than a
        // second by the wall clock too (the button's controller measures the hold with System.currentTimeMillis);
        // a recording that ends by itself (the engine hears the voice end) shows its result at once
        assertTrue("recording", runUntil(() -> ShadowDialog.getLatestDialog() instanceof RecorderTipsDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        long started = System.currentTimeMillis();
        // Holds until a score shows, or until both 2000 ms of clock (40 steps) and 1500 ms of wall
        // clock have passed; 40 steps alone sleep only about 800 ms.
        for (int held = 0; !scored(screen) && (held < 2000 || System.currentTimeMillis() - started < 1500); held += 50) {
            step();
        }
        // Runs what is still posted, so the release lands after the hold's own work.
        ShadowLooper.idleMainLooper();
        t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue("scored", runUntil(() -> scored(screen), 10000));
    }

    /** The score dialog shows, or the recording's failure dialog (with its 继续). */
    private static boolean scored(Activity screen) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // && binds before ||: either the score dialog, or a showing latest dialog with 继续.
        return scoreDialog(screen) != null || latest != null && latest.isShowing()
                && AppDriver.withText(latest.getWindow().getDecorView(), "继续") != null;
    }

    /** The speaking score's dialog, while it shows. */
    static RecordSuccessDialog scoreDialog(Activity screen) {
        List<Fragment> fragments = ((FragmentActivity) screen).getSupportFragmentManager().getFragments();
        // A null fragment list is taken as no fragments.
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            // isAdded() keeps a dismissed dialog fragment that is still listed from counting as
            // shown.
            if (f instanceof RecordSuccessDialog && f.isAdded()) return (RecordSuccessDialog) f;
        }
        return null;
    }

    /**
     * The score dialog closes when its animated GIF ends; Fresco's GIF decoder is native and does not load here,
     * so the test closes it as the GIF's end does (RecordSuccessDialog: animatable.stop(), dismiss()).
     */
    static void gifEnds(Activity screen) {
        // Only while the score dialog shows; otherwise scoreDialog() returns null and this throws.
        scoreDialog(screen).dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** The device plays the app's short sounds (its raw resources, opened as file descriptors): half a second each. */
    static void sounds() {
        // Every source plays for 500 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Picks the option with this text in the question shown, then its button (检查, then 继续 or 提交). */
    static void answer(Activity questions, String option) {
        View question = choose(questions, option);
        // The first click checks the answer (检查), the second goes on (继续 or 提交), both on the same
        // question's button.
        question.findViewById(R.id.btn_next).performClick();
        question.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the option with this text; returns its question's view. */
    static View choose(Activity questions, String option) {
        // Lets the question that now shows lay out before its text is searched.
        ShadowLooper.idleMainLooper();
        View arrow = AppDriver.withText(questions.getWindow().getDecorView(), option);
        assertTrue(option, arrow != null);
        arrow.performClick();
        View question = arrow;
        // The option must sit inside a ChooseQuestionView, or the walk up the parents fails at the
        // root.
        while (!(question instanceof com.pelbelor.fep.aphone.ui.question.ChooseQuestionView)) {
            question = (View) question.getParent();
        }
        return question;
    }

    /** The system brings this screen back when the one above it has finished: it was paused and stopped meanwhile. */
    static void returnTo(Activity below) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == below) {
                // Stopped before it is restarted, as the system does with a screen that was
                // covered.
                c.pause().stop().restart().resume();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(below + " was not opened by the test");
    }
}
