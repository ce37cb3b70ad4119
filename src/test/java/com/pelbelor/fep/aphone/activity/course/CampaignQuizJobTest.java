package com.pelbelor.fep.aphone.activity.course;

import static com.pelbelor.fep.aphone.AppDriver.backend;
import static com.pelbelor.fep.aphone.AppDriver.find;
import static com.pelbelor.fep.aphone.AppDriver.frame;
import static com.pelbelor.fep.aphone.AppDriver.stop;
import static com.pelbelor.fep.aphone.AppDriver.waitFor;
import static com.pelbelor.fep.aphone.activity.course.CourseDriving.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.question.QuestionPractiseActivity;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Method;

import standin.backend.BackendServer;

/** The campaign quiz: the orchard page's op-29 jump, two questions, the result back to the page. */
@RunWith(RobolectricTestRunner.class)
public class CampaignQuizJobTest {

    private BackendServer backend;

    @After
    public void tearDown() {
        stop(backend);
        reset();
    }

    /**
     * The farm (orchard) page's script opens the quiz with op 29 through the app's zhlWebView bridge (the page's
     * script does not run here, so the test calls the bridge as it would); one answer right, one wrong; the result is
     * submitted and the orchard page, coming back, gets it as gardenReceiveFruitWithResult(score, right, count).
     */
    @Test
    public void theOrchardsQuizIsAnsweredAndItsResultGoesBackToThePage() throws Exception {
        backend = backend("start", "course");
        Activity frame = begin(frame());
        frame.findViewById(R.id.iv_vegetable_farm).performClick();
        Activity orchard = next(frame);
        assertTrue(String.valueOf(orchard), orchard instanceof CommonWebViewActivity);
        WebView page = find(orchard.getWindow().getDecorView(), WebView.class);

        Object bridge = Shadows.shadowOf(page).getJavascriptInterface("zhlWebView");
        Method openActivity = bridge.getClass().getMethod("openActivity", int.class, String.class);
        // The bridge's class may not be public, so the reflective call needs access forced even
        // though the method itself is public.
        openActivity.setAccessible(true);
        // source_id 5 comes back as activity_id 5 in both the question-list request and the
        // submitted result.
        openActivity.invoke(bridge, 0, "{\"op_type\":29,\"source_id\":5}");
        Activity preview = next(orchard);
        assertTrue(String.valueOf(preview), preview instanceof CourseOrchardPreviewActivity);
        assertTrue(received("activity/activityquestion/getactivityquestionlistbytype").contains("\"activity_id\":5"));
        TextView info = preview.findViewById(R.id.tv_paper_info);
        assertTrue(waitFor(() -> "本次收取果实共需要做2题".contentEquals(info.getText().toString())));

        preview.findViewById(R.id.btn_do).performClick();
        Activity quiz = next(preview);
        assertTrue(String.valueOf(quiz), quiz instanceof QuestionPractiseActivity);
        // The first answer is the right one and the second the wrong one, which gives if_right
        // [1,0] below.
        answer(quiz, "trees");
        answer(quiz, "milk");
        // The submit body is read only after the quiz finishes, so the request has gone out by
        // then.
        assertTrue(waitFor(quiz::isFinishing));
        String body = received("activity/activityquestion/submitactivityquestionresult");
        assertTrue(body, body.contains("\"activity_id\":5") && body.contains("\"if_right\":[1,0]")
                && body.contains("\"total_score\":5000"));

        returnTo(orchard);
        // The page gets 50 where the submitted body carried 5000, then 1 right (from if_right
        // [1,0]) out of 2 questions.
        assertEquals("javascript:gardenReceiveFruitWithResult(50,1,2)", Shadows.shadowOf(page).getLastLoadedUrl());
    }

    private String received(String path) {
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) return r.body;
        }
        // No request with that path gives an empty body, so the contains checks fail instead of
        // throwing.
        return "";
    }
}
