package com.pelbelor.fep.aphone.activity.course;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelbelor.fep.aphone.AppDriver;
import com.pelbelor.fep.aphone.ui.sectorbutton.PieLayout;
import com.pelbelor.gjyy.aphone.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Driving shared by the course job tests: the course home's pie, list items, the study guide's chapters, and the
 * screens the app starts, opened as the system would (a singleTask screen already open gets the intent through
 * onNewIntent, as the manifest asks).
 */
final class CourseDriving {

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private CourseDriving() {
    }

    /** Closes the screens the test opened (they would otherwise stay subscribed to the app's event bus). */
    static void reset() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = opened.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    /** Forgets the screens started before (the launch's), so that next() sees only what the job starts. */
    static Activity begin(Activity frame) {
        while (Shadows.shadowOf(frame).getNextStartedActivity() != null) {
            // started and handled during the launch
        }
        return frame;
    }

    /** The screen the app starts next (waiting for the app's threads, up to about 5 s), or this one if it starts none. */
    static Activity next(Activity from) throws InterruptedException {
        AppDriver.waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? from : open(intent);
    }

    static Activity open(Intent intent) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (ActivityController<? extends Activity> c : opened) {
                    if (c.get().getClass().getName().equals(info.name) && !c.get().isFinishing()) {
                        c.newIntent(intent);
                        ShadowLooper.idleMainLooper();
                        return c.get();
                    }
                }
            }
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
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
        double a = Math.toRadians(index * 60 + 30);
        float r = Math.min(pie.getWidth(), pie.getHeight()) / 4f;
        float x = pie.getWidth() / 2f + (float) (Math.sin(a) * r), y = pie.getHeight() / 2f - (float) (Math.cos(a) * r);
        assertTrue("pie laid out", r > 0);
        long t = SystemClock.uptimeMillis();
        pie.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pie.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return next(frame);
    }

    /** Clicks the list's item at this position (the adapter's view for it). */
    static void item(AdapterView<?> list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        list.performItemClick(view, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the study guide's chapter (0 = the first, at the bottom) and lets the robot walk there. */
    static Activity chapter(Activity guide, int index) throws InterruptedException {
        ViewGroup chapters = guide.findViewById(R.id.ll_guide);
        assertTrue("chapters shown", AppDriver.waitFor(() -> chapters.getChildCount() > index));
        chapters.getChildAt(index).findViewById(R.id.iv_guide_chapter).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return next(guide);
    }
}
