/*
 * Drives the app's oral-English screens end to end under Robolectric. Each test first calls
 * freshProcess, starts a backend server on the "spoken" and "start" data and a scoring server,
 * then goes from the home's speaking link into the lesson pager, and from there to practice, the
 * whole-lesson run or the rank list. Speaking is simulated in two steps: microphone sets an input
 * level, and speak holds the recorder until a score dialog appears. Assertions then read both the
 * views and the request bodies the backend logged. The helpers lessonPage and speak are
 * package-visible, and SpokenPkJobTest calls them too.
 */
package com.pelbelor.fep.aphone.activity.study;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

/**
 * Oral practice and challenge (home 口语 → SpokenMainActivity → LessonLauncher's modes), behind ZHL_ORALTEST, which
 * the "spoken" data grants: three lessons (Colours with two stars, Animals the current one, Food locked), the
 * sentences of Colours and their audio; each sentence is scored by the scoring stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpokenJobTest {
    /**
     * Backend server for one test; submitted() searches its received() log in arrival order.
     */
    private BackendServer backend;
    /**
     * Scoring server; the practice test expects its address() inside each submitted audio_url.
     */
    private ScoringServer scoring;

    @Before
    public void setUp() throws Exception {
        // Called before either server starts.
        freshProcess();
        backend = backend("spoken", "start");
        scoring = scoring();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed before either server stops, the reverse of the setup order.
        closeScreens();
        stopScoring(scoring);
        stop(backend);
    }

    @Test
    public void theLessonsShowAndEachPracticedSentenceIsScored() throws Exception {
        Activity main = spokenMain();
        assertEquals("1", text(lessonPage(main, "Colours"), R.id.tv_oral_sort));
        assertEquals("2", text(lessonPage(main, "Animals"), R.id.tv_oral_sort));
        // Animals, the current lesson, has its mode buttons showing, while the locked Food page
        // hides them behind ll_lock.
        assertEquals(View.VISIBLE, lessonPage(main, "Animals").findViewById(R.id.ll_oral_buttons).getVisibility());
        View locked = lessonPage(main, "Food");
        assertEquals(View.VISIBLE, locked.findViewById(R.id.ll_lock).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.ll_oral_buttons).getVisibility());
        locked.findViewById(R.id.ll_lock).performClick();
        assertEquals("还没有闯关到这里哦！", ShadowToast.getTextOfLatestToast());

        Activity practice = openLessonMode(main, R.id.tv_oral_practice);
        assertTrue(String.valueOf(practice), practice instanceof SpokenPracticeActivity);
        ListView sentences = practice.findViewById(R.id.lv_practice_container);
        assertEquals("What colour is it?", text(sentences.getChildAt(0), R.id.tv_english));
        assertEquals("It is red.", text(sentences.getChildAt(1), R.id.tv_english));

        // A non-zero level gets each sentence scored "100"; the silent test's level 0 gives an
        // empty result and score 0.
        microphone(1600);
        // No row was picked, yet the result lands in row 0, so practice starts on the first
        // sentence.
        speak(practice, practice.findViewById(R.id.rv_recorder));
        assertEquals("100", text(sentences.getChildAt(0), R.id.tv_result));
        // Selecting row 1 makes the next recording count for the second sentence, which is
        // submitted as sentence_id 12.
        sentences.performItemClick(sentences.getChildAt(1), 1, sentences.getAdapter().getItemId(1));
        speak(practice, practice.findViewById(R.id.rv_recorder));
        assertEquals("100", text(sentences.getChildAt(1), R.id.tv_result));

        // Submissions follow speaking order: n 0 is sentence 11 and n 1 is sentence 12.
        String first = submitted("oral/spokenmanager/submitsimpleoraltest", 0);
        assertTrue(first, first.contains("\"sentence_id\":11") && first.contains("\"score\":10000"));
        assertTrue(first, first.contains("\"audio_url\":\"http://" + scoring.address() + "/audio/"));
        String second = submitted("oral/spokenmanager/submitsimpleoraltest", 1);
        assertTrue(second, second.contains("\"sentence_id\":12") && second.contains("\"score\":10000"));
    }

    @Test
    public void aSilentSentenceScoresNothing() throws Exception {
        Activity practice = openLessonMode(spokenMain(), R.id.tv_oral_practice);
        ListView sentences = practice.findViewById(R.id.lv_practice_container);
        microphone(0);
        speak(practice, practice.findViewById(R.id.rv_recorder));

        TextView result = sentences.getChildAt(0).findViewById(R.id.tv_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("", result.getText().toString());
        // getCreatedFromResId names the drawable resource the background was built from, which
        // identifies the face image.
        assertEquals(R.drawable.practice_side_face, shadowOf(result.getBackground()).getCreatedFromResId());
        String body = submitted("oral/spokenmanager/submitsimpleoraltest", 0);
        // The comma after 0 makes the value end there, so a number such as 0.5 would not match.
        assertTrue(body, body.contains("\"sentence_id\":11") && body.contains("\"score\":0,"));
    }

    @Test
    public void aLessonIsPassedSentenceBySentenceToItsResult() throws Exception {
        // tv_oral_emigrated is the mode button that opens the whole-lesson run.
        Activity test = openLessonMode(spokenMain(), R.id.tv_oral_emigrated);
        assertTrue(String.valueOf(test), test instanceof SpokenEmigratedActivity);
        microphone(1600);
        View recorder = test.findViewById(R.id.rv_talk_recorder);
        // Two rounds, one for each of the two Colours sentences. Each round waits for the recorder
        // to show again before speaking.
        for (int i = 0; i < 2; i++) {
            assertTrue(passUntil(() -> recorder.getVisibility() == View.VISIBLE));
            speak(test, recorder);
        }

        // After the last sentence, the run opens its result screen with no further tap.
        Activity result = opened(test);
        assertTrue(String.valueOf(result), result instanceof SpokenEmResultActicity);
        String body = submitted("oral/spokenmanager/submitwholeoraltest", 0);
        // This mode submits source_type 2, while the self challenge below submits 3 for the same
        // lesson_id 901.
        assertTrue(body, body.contains("\"lesson_id\":901") && body.contains("\"source_type\":2"));
        assertTrue(body, body.contains("\"score\":10000") && body.contains("\"star\":3"));
        assertEquals("100", text(result.getWindow().getDecorView(), R.id.tv_header_score));
        ListView sentences = result.findViewById(R.id.lv_results);
        assertNotNull(withText(sentences, "What colour is it?"));
        assertNotNull(withText(sentences, "It is red."));
    }

    @Test
    public void theRankListLeadsToAChallengeOfOnesOwnBest() throws Exception {
        // An unstarred lesson's own row shows bt_billboard_start and hides ll_operator, which
        // holds the challenge.
        Activity main = spokenMain();
        // a lesson without a star: one's own row offers 开始闯关 instead of the challenge
        lessonPage(main, "Animals").findViewById(R.id.ll_billboard).performClick();
        Activity noStar = opened(main);
        // Child 0 of the billboard pager is the week page read here.
        ListView noStarWeek = ((ViewPager) noStar.findViewById(R.id.vp_billboard)).getChildAt(0).findViewById(R.id.lv_list_view);
        assertTrue(waitFor(() -> noStarWeek.getAdapter().getCount() == 3));
        assertEquals(View.VISIBLE, noStarWeek.getChildAt(0).findViewById(R.id.bt_billboard_start).getVisibility());
        assertEquals(View.GONE, noStarWeek.getChildAt(0).findViewById(R.id.ll_operator).getVisibility());
        // Goes back to the lesson pager so the Colours list can be opened from it.
        noStar.findViewById(R.id.ib_back).performClick();

        lessonPage(main, "Colours").findViewById(R.id.ll_billboard).performClick();
        Activity ranks = opened(main);
        assertTrue(String.valueOf(ranks), ranks instanceof SpokenRankListActivity);
        ListView week = ((ViewPager) ranks.findViewById(R.id.vp_billboard)).getChildAt(0).findViewById(R.id.lv_list_view);
        assertTrue(waitFor(() -> week.getAdapter().getCount() == 3));
        // The own row is at index 0 at 90 points, even though row 1 has 95, so the own row comes
        // first whatever its score.
        View self = week.getChildAt(0);
        assertEquals("李明", text(self, R.id.tv_billboard_name));
        assertEquals("90分", text(self, R.id.tv_billboard_score));
        assertEquals("王芳", text(week.getChildAt(1), R.id.tv_billboard_name));
        assertEquals("95分", text(week.getChildAt(1), R.id.tv_billboard_score));

        self.findViewById(R.id.tv_billboard_pk).performClick();
        Activity challenge = opened(ranks);
        assertTrue(String.valueOf(challenge), challenge instanceof SpokenChallengeSelfActivity);
        microphone(1600);
        View recorder = challenge.findViewById(R.id.rv_talk_recorder);
        for (int i = 0; i < 2; i++) {
            assertTrue(passUntil(() -> recorder.getVisibility() == View.VISIBLE));
            speak(challenge, recorder);
        }

        Activity result = opened(challenge);
        assertTrue(String.valueOf(result), result instanceof SpokenChallengeSelfResultActivity);
        String body = submitted("oral/spokenmanager/submitwholeoraltest", 0);
        assertTrue(body, body.contains("\"lesson_id\":901") && body.contains("\"source_type\":3"));
        assertTrue(body, body.contains("\"score\":10000"));
        View shown = result.getWindow().getDecorView();
        // The challenge result shows the earlier 90, the rank-list score, next to the new 100, and
        // 胜利.
        assertNotNull(withText(shown, "90.0 分"));
        assertNotNull(withText(shown, "100.0 分"));
        assertNotNull(withText(shown, "胜利"));
    }

    /** Home 口语: the lessons loaded from the stand-in. */
    private Activity spokenMain() throws Exception {
        Activity frame = home();
        frame.findViewById(R.id.iv_speaking).performClick();
        Activity main = opened(frame);
        assertTrue(String.valueOf(main), main instanceof SpokenMainActivity);
        ViewPager lessons = main.findViewById(R.id.vp_spoken_list);
        // Three pages, one per lesson the data grants; the waits below depend on all three being
        // loaded.
        assertTrue(waitFor(() -> lessons.getAdapter().getCount() == 3));
        // Lets tasks posted up to a second after the data arrives run before any page is searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /** A mode of the Colours lesson: its sentences and their audio are loaded, then its screen opens. */
    private static Activity openLessonMode(Activity main, int mode) throws Exception {
        // mode is the id of a button on the Colours page, such as tv_oral_practice or
        // tv_oral_emigrated.
        lessonPage(main, "Colours").findViewById(mode).performClick();
        Activity screen = opened(main);
        // Runs the new screen's queued tasks, so its sentences are loaded before the caller reads
        // them.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The user holds the recorder while speaking; the score shows, then the score's GIF ends. */
    static void speak(Activity screen, View recorder) throws InterruptedException {
        // The screen must be a FragmentActivity, or the cast throws. The assert fails if no score
        // dialog appears during the 2000 hold.
        assertTrue(holdToSpeak(recorder, 2000, () -> scoreDialog((FragmentActivity) screen) != null));
        gifEnds((FragmentActivity) screen);
    }

    /** The lesson page whose title is this one. */
    static View lessonPage(Activity main, String title) {
        // Searches only the pages the pager has created as children, not its adapter, so a lesson
        // without a created page is reported as missing.
        ViewPager pager = main.findViewById(R.id.vp_spoken_list);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // contentEquals compares against the CharSequence returned by getText without
            // converting it to a String first.
            if (title.contentEquals(((TextView) page.findViewById(R.id.tv_oral_title)).getText())) return page;
        }
        throw new AssertionError("no lesson " + title);
    }

    /** The body of the n-th request the backend stand-in received for the path. */
    private String submitted(String path, int n) {
        // Only requests with a matching path decrement n, and n-- compares before it decrements.
        // So n 0 returns the first match and n 1 the second; with fewer matches the loop ends and
        // an AssertionError is thrown.
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path) && n-- == 0) return r.body;
        }
        throw new AssertionError("not received: " + path);
    }
}
