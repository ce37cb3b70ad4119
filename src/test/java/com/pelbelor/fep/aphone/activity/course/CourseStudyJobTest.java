package com.pelbelor.fep.aphone.activity.course;

import static com.pelbelor.fep.aphone.AppDriver.backend;
import static com.pelbelor.fep.aphone.AppDriver.frame;
import static com.pelbelor.fep.aphone.AppDriver.stop;
import static com.pelbelor.fep.aphone.AppDriver.waitFor;
import static com.pelbelor.fep.aphone.activity.course.CourseDriving.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** Job 3, course study: from the course home's pie through a unit's study guide to each resource's submit. */
@RunWith(RobolectricTestRunner.class)
public class CourseStudyJobTest {

    private BackendServer backend;

    @After
    public void tearDown() {
        stop(backend);
        reset();
    }

    /** The free user opens 早读 from the pie, its free unit, and learns its words to the study record. */
    @Test
    public void wordsOfAFreeUnitAreLearntToTheStudyRecord() throws Exception {
        backend = backend("start", "course");
        Activity guide = guide(frame(), 3, 0);
        assertEquals("Unit 1 Hello", ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());

        Activity words = chapter(guide, 0);
        assertTrue(String.valueOf(words), words instanceof WordsActivity);
        assertTrue(waitFor(() -> words.findViewById(R.id.tv_word) != null));
        assertEquals("hello", ((TextView) words.findViewById(R.id.tv_word)).getText().toString());
        words.findViewById(R.id.bt_next).performClick();
        words.findViewById(R.id.bt_next).performClick();
        assertTrue(waitFor(() -> received("course/inner/submitresourcesstudyrecord") != null));
        assertTrue(received("course/inner/submitresourcesstudyrecord").body.contains("\"module_id\":101"));
        Activity back = next(words);
        assertTrue(back == guide);
    }

    private BackendServer.Received received(String path) {
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) return r;
        }
        return null;
    }

    /** From the home frame: the pie's button, then the unit at this position of its list. */
    private static Activity guide(Activity frame, int pieIndex, int unit) throws Exception {
        Activity units = pie(frame, pieIndex);
        assertTrue(String.valueOf(units), units instanceof UnitPartListActivity);
        AdapterView<?> list = units.findViewById(R.id.zlv_units);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 2));
        item(list, unit + 1);
        return next(units);
    }
}
