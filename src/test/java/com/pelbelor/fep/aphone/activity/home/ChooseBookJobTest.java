/*
 * Tests of choosing a textbook, exercise book and grade, first as a new user sent on after login
 * and then as a user reaching the choice from Me. Each test starts its own backend with the data
 * it needs, and tearDown stops it. chooseAndConfirm waits for each label, taps them in order,
 * confirms and waits for the choice screen to finish. The checks then read the user info held by
 * OwnApplicationLike and the last setusebook body the backend recorded.
 */
package com.pelbelor.fep.aphone.activity.home;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.me.MeMainActivity;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** Choosing the textbook, its exercise book and the grade: a new user from Welcome, a user from Me → my book. */
@RunWith(RobolectricTestRunner.class)
public class ChooseBookJobTest {

    /**
     * Assigned inside each test, because the two tests load different data sets; tearDown stops
     * whichever one was started.
     */
    private BackendServer backend;

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void newUserWithoutAGradeChoosesABookThenGoesHome() throws Exception {
        // With the "newuser" data, login leads to the choice screen instead of home, because the
        // user has no grade yet.
        backend = backend("book", "newuser", "start");
        Activity welcome = enterFromGuide(launch());
        logIn(welcome);
        MultipleChooseBookActivity choose = opened(welcome, MultipleChooseBookActivity.class);
        // A new user cannot back out of choosing; from Me the back button shows.
        assertEquals(View.GONE, choose.findViewById(R.id.tv_back).getVisibility());

        // Publisher, exercise book and grade are tapped in that order; the grade label for the
        // fourth grade's second volume should give grade_id 4 and volume 2.
        chooseAndConfirm(choose, "人教版", "课课练", "四年级下册");
        assertEquals(4, OwnApplicationLike.getUserInfo().grade_id);
        assertEquals(2, OwnApplicationLike.getUserInfo().volume);
        assertEquals(5, OwnApplicationLike.getUserInfo().exercise_type);
        // Once the choice is confirmed, the frame opens from the finished choice screen.
        opened(choose, FrameActivity.class);
        // The stored choice is sent with both the ids and the names of the publisher and the
        // exercise book.
        String set = body("information/userinfo/setusebook");
        assertTrue(set, set.contains("\"grade_id\":4") && set.contains("\"volume\":2"));
        assertTrue(set, set.contains("\"exercise_type\":5") && set.contains("\"exercise_name\":\"课课练\""));
        assertTrue(set, set.contains("\"book_type\":1") && set.contains("\"business_name\":\"人教版\""));
        // The purview request after the choice already carries the new grade_id 4.
        assertTrue(body("pay/member/getusernewpurviewinfo").contains("\"grade_id\":4"));
    }

    @Test
    public void myBookInMeChangesTheGradeAndVolume() throws Exception {
        backend = backend("book", "start");
        Activity frame = frame();
        frame.findViewById(R.id.iv_menu_me).performClick();
        MeMainActivity me = opened(frame, MeMainActivity.class);
        me.findViewById(R.id.ll_book).performClick();
        MultipleChooseBookActivity choose = opened(me, MultipleChooseBookActivity.class);
        assertEquals(View.VISIBLE, choose.findViewById(R.id.tv_back).getVisibility());
        // the stored book (人教版, 同步练习, grade 3 volume 1) is shown chosen; the user picks another
        assertTrue(waitFor(() -> withText(choose.getWindow().getDecorView(), "三年级上册") != null));

        // Only the exercise book and the grade are tapped; the publisher stays as stored, so
        // book_type 1 is still expected in the request.
        chooseAndConfirm(choose, "课课练", "四年级下册");
        assertEquals(4, OwnApplicationLike.getUserInfo().grade_id);
        assertEquals(2, OwnApplicationLike.getUserInfo().volume);
        String set = body("information/userinfo/setusebook");
        assertTrue(set, set.contains("\"book_type\":1") && set.contains("\"grade_id\":4") && set.contains("\"volume\":2"));
    }

    /**
     * Each label is looked up again after its wait, because the view may only appear once an
     * earlier tap has loaded the next level.
     */
    private static void chooseAndConfirm(Activity choose, String... choices) throws InterruptedException {
        for (String choice : choices) {
            assertTrue(choice, waitFor(() -> withText(choose.getWindow().getDecorView(), choice) != null));
            withText(choose.getWindow().getDecorView(), choice).performClick();
        }
        // The confirm button is waited for, because it may not be showing as soon as the last
        // choice is tapped.
        assertTrue(waitFor(() -> choose.findViewById(R.id.btn_confirm).isShown()));
        choose.findViewById(R.id.btn_confirm).performClick();
        // A finishing screen shows that the confirm was accepted.
        assertTrue(waitFor(choose::isFinishing));
    }

    /**
     * Keeps the last matching body, so a repeated request is checked by its latest state; it
     * returns null if the path was never requested.
     */
    private String body(String path) {
        String body = null;
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) body = r.body;
        }
        return body;
    }
}
