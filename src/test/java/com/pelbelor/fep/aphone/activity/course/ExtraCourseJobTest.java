/*
 * Robolectric tests that drive the app from its home frame to extra-course units, against a
 * backend started from named data sets for each test. Each test reaches a unit's list through
 * catalogList or through the notice and then taps a unit. A free unit must open a
 * StudyGuideActivity, and a locked one must open the member dialog unless the data adds a purview.
 * The backend records each request it gets, and received looks up a path to check what the screens
 * asked for.
 */
package com.pelbelor.fep.aphone.activity.course;

import static com.pelbelor.fep.aphone.AppDriver.backend;
import static com.pelbelor.fep.aphone.AppDriver.frame;
import static com.pelbelor.fep.aphone.AppDriver.stop;
import static com.pelbelor.fep.aphone.AppDriver.waitFor;
import static com.pelbelor.fep.aphone.AppDriver.withText;
import static com.pelbelor.fep.aphone.activity.course.CourseDriving.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;

/** Extra courses: the home frame's extra-course tab and the op-30 notice, to a series' study guide. */
@RunWith(RobolectricTestRunner.class)
public class ExtraCourseJobTest {

    /**
     * Assigned at the start of each test and stopped in tearDown; received reads its recorded
     * requests.
     */
    private BackendServer backend;

    /**
     * JUnit runs this after every test, failed or passed, so one test's server does not outlive
     * it.
     */
    @After
    public void tearDown() {
        stop(backend);
        reset();
    }

    /** The tab lists the series; a series' "more", then its course's "more", lists all its units; a free one opens. */
    @Test
    public void theExtraCourseTabLeadsThroughASeriesToAUnitsStudyGuide() throws Exception {
        // Only "start" and "course" are loaded, so the user is a free one and unit 0 must be free
        // for the guide to open.
        backend = backend("start", "course");
        Activity catalogs = catalogList(begin(frame()));
        Activity guide = unit(catalogs, 0);
        assertTrue(String.valueOf(guide), guide instanceof StudyGuideActivity);
        assertEquals("Lesson 1", ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
        // the guide asks for the unit's resources from the app's request thread
        assertTrue(waitFor(() -> received("course/inner/getcatalogresourcesbox").contains("\"catalog_id\":801")));
    }

    /** A locked unit of the series shows the free user the member dialog. */
    @Test
    public void aLockedExtraUnitShowsTheMemberDialogToAFreeUser() throws Exception {
        backend = backend("start", "course");
        Activity catalogs = catalogList(begin(frame()));
        // Position 1 of the grid is a locked unit in this data; the tap shows the dialog instead
        // of starting an activity, so the next started activity stays null.
        item(catalogs.findViewById(R.id.gv_items), 1);
        assertEquals(null, Shadows.shadowOf(catalogs).peekNextStartedActivity());
        assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "免费用户还不能使用该功能哦") != null);
    }

    /** The notice with op 30 opens the extra-course list; a locked unit there opens for data granting 小升初's key. */
    @Test
    public void theOp30NoticeOpensTheListWhereAGrantedUnitOpens() throws Exception {
        // "course-notice" adds the op-30 notice and "course-member" adds the purview that unlocks
        // the second lesson.
        backend = backend("course-notice", "course-member", "start", "course");
        Activity frame = begin(frame());
        // contentEquals compares against whatever CharSequence getText returns, which need not be
        // a String.
        assertTrue(waitFor(() -> "课外辅导上新了".contentEquals(((TextView) frame.findViewById(R.id.tv_notice)).getText())));
        frame.findViewById(R.id.ll_notice).performClick();
        Activity orchard = next(frame);
        assertTrue(String.valueOf(orchard), orchard instanceof HomeExtraCourseOrchardActivity);
        ListView list = orchard.findViewById(R.id.list_view);
        // This list has no header rows, so adapter position 0 is the first series.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        View series = list.getAdapter().getView(0, null, list);
        assertEquals("小升初冲刺", ((TextView) series.findViewById(R.id.tv_title)).getText().toString());
        View locked = series.findViewById(R.id.rl_item2);
        assertEquals("Lesson 2", ((TextView) locked.findViewById(R.id.tv_item_eng)).getText().toString());
        // The permission icon shows even with the purview; the purview only decides whether the
        // tap opens the guide.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_permission).getVisibility());
        locked.performClick();
        Activity guide = next(orchard);
        assertTrue(String.valueOf(guide), guide instanceof StudyGuideActivity);
        assertEquals("Lesson 2", ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
    }

    /** From the frame: the extra-course tab, the first series' "more", its course's "more": all the course's units. */
    private static Activity catalogList(Activity frame) throws Exception {
        frame.findViewById(R.id.tv_model_to_junior).performClick();
        // Gives the tab switch and the series request time to finish before the list's adapter is
        // read.
        run(1000);
        ListView series = frame.findViewById(R.id.list_view);
        assertTrue(waitFor(() -> series.getAdapter() != null && series.getAdapter().getCount() >= 2));
        // Series rows come after the list's header views, so with one header the first series is
        // at adapter position 1.
        int first = series.getHeaderViewsCount();
        View row = series.getAdapter().getView(first, null, series);
        assertEquals("小升初冲刺", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("欧美拓展", ((TextView) series.getAdapter().getView(first + 1, null, series)
                .findViewById(R.id.tv_title)).getText().toString());
        row.findViewById(R.id.tv_more).performClick();
        Activity practice = next(frame);
        assertTrue(String.valueOf(practice), practice instanceof PracticeListActivity);
        assertEquals("小升初冲刺", ((TextView) practice.findViewById(R.id.tv_title)).getText().toString());

        ListView courses = practice.findViewById(R.id.lv_practice);
        View course = courses.getAdapter().getView(0, null, courses);
        assertEquals("Reading sprint", ((TextView) course.findViewById(R.id.tv_practice_tip)).getText().toString());
        course.findViewById(R.id.tv_practice_more).performClick();
        Activity catalogs = next(practice);
        assertTrue(String.valueOf(catalogs), catalogs instanceof CourseCatalogListActivity);
        AdapterView<?> grid = catalogs.findViewById(R.id.gv_items);
        // The "course" data gives this course seven units; the tests tap position 0 (free) and
        // position 1 (locked).
        assertEquals(7, grid.getAdapter().getCount());
        return catalogs;
    }

    /** Taps the unit at this position of the course's grid. */
    private static Activity unit(Activity catalogs, int position) throws Exception {
        item(catalogs.findViewById(R.id.gv_items), position);
        return next(catalogs);
    }

    /**
     * Returns the body of the first request made to this path.
     */
    private String received(String path) {
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) return r.body;
        }
        // An empty string when no such request was made, so callers can call contains inside
        // waitFor without a null check.
        return "";
    }
}
