/*
 * Checks start-up against a local backend whose data set each test picks. The cases are the splash
 * ad on a launch after a login, the patch download on launch, and a refused home-ad reply not
 * being asked for again at once. Helpers read the backend's recorded requests by counting those of
 * one ad type, testing whether a path was requested, or returning a path's last body.
 */
package com.pelbelor.fep.aphone.activity.home;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** Start-up: the splash ad of a second start, the home ad, and the patch check of every start. */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobTest {

    /**
     * Created inside each test because each uses its own data set; tearDown stops it.
     */
    private BackendServer backend;

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void secondStartShowsTheSplashAdCountingDownAndItsTapOpensTheJump() throws Exception {
        backend = backend("startup", "start");
        // The first launch logs in, so the next launch counts as a second start and shows the ad.
        logIn(enterFromGuide(launch()));

        Activity guide = launch();
        assertTrue(guide instanceof GuideActivity);
        assertTrue(waitFor(() -> guide.findViewById(R.id.rl_ad).isShown()));
        assertTrue(received("ad/splash.png"));
        assertTrue(body("resource/app/getadconfig").contains("\"type\":5"));
        TextView pass = (TextView) guide.findViewById(R.id.tv_pass);
        assertEquals("跳过(3)", pass.getText().toString());
        // Advancing the main looper by one second moves the skip countdown from 3 to 2.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("跳过(2)", pass.getText().toString());
        assertEquals(View.GONE, guide.findViewById(R.id.ll_launch).getVisibility());

        // Tapping the ad finishes the guide and goes through welcome and the frame to a web page
        // with the ad's jump address.
        guide.findViewById(R.id.sdv_ad).performClick();
        assertTrue(guide.isFinishing());
        WelcomeActivity welcome = opened(guide, WelcomeActivity.class);
        FrameActivity frame = opened(welcome, FrameActivity.class);
        CommonWebViewActivity page = opened(frame, CommonWebViewActivity.class);
        assertEquals(backend.getBaseUrl() + "/promo/summer.html", page.getIntent().getStringExtra("URL"));
    }

    @Test
    public void thePatchCheckDownloadsThePatchTheReplyNames() throws Exception {
        backend = backend("patch", "start");
        launch();
        File patch = new File(AppConfig.getFixFilePath());
        // The patch file's content must equal what the backend served for patch/p2471.apk.
        assertTrue(waitFor(patch::isFile));
        assertTrue(body("resource/app/getapprestoreinfo").contains("\"version\":\"2471\""));
        assertTrue(received("patch/p2471.apk"));
        assertEquals("PK-patch-2471", new String(Files.readAllBytes(patch.toPath()), "UTF-8"));
    }

    @Test
    public void aRefusedHomeAdReplyIsNotAskedForAgainAtOnce() throws Exception {
        // the log-in's ad reply is an ordinary one, the home frame's is refused
        backend = backend("adrefused", "start");
        frame();
        // The two type-4 requests, from the login and from the frame, must both arrive.
        assertTrue(waitFor(() -> adRequests(4) >= 2));
        // Waits up to 1000 ms for a third request and ignores the outcome; the next line then
        // fails if one came in that time.
        waitFor(() -> adRequests(4) > 2, 1000);
        assertEquals("the log-in's and the frame's", 2, adRequests(4));
    }

    /**
     * Counts requests to the ad path whose body contains the given type.
     */
    private long adRequests(int type) {
        return backend.received().stream()
                .filter(r -> r.path.equals("resource/app/getadconfig") && r.body.contains("\"type\":" + type)).count();
    }

    private boolean received(String path) {
        return backend.received().stream().anyMatch(r -> r.path.equals(path));
    }

    /**
     * Returns the body of the last request to the path, or null if there was none.
     */
    private String body(String path) {
        String body = null;
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) body = r.body;
        }
        return body;
    }
}
