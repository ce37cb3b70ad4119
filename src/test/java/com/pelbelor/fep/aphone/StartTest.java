package com.pelbelor.fep.aphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.pelbelor.fep.aphone.AppDriver.*;

import android.app.Activity;
import android.view.View;

import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.home.GuideActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** The app as its users start it: from the launcher, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = backend("start");
    }

    @After
    public void tearDown() {
        stop(backend);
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
        // The login has to be stored before the next launch, which decides from it where to go.
        assertTrue(OwnApplicationLike.isLogin());

        // next start: the stored login skips the guide and the welcome buttons
        final Activity screen = followToFrame(launch());
        assertTrue(String.valueOf(screen), screen instanceof FrameActivity);
        // the first tab, the course home, shows the notices it loaded from the stand-in
        waitFor(() -> "期末复习专题已上线".contentEquals(notice(screen)));
        assertEquals("期末复习专题已上线", notice(screen).toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_notice).getVisibility());
    }

    private static CharSequence notice(Activity frame) {
        return ((android.widget.TextView) frame.findViewById(R.id.tv_notice)).getText();
    }
}
