package com.pelbelor.fep.aphone.activity.study;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

/**
 * Oral PK, behind ZHL_ORALTEST (the "spoken" data grants it; the lesson needs a star): the "spokenpk" data gives the
 * free user 5 coins, a PK that costs 1, a rival (王芳, 80 points) with her recordings, the PK's result and the PK
 * records; a home notice opens them (op 15). Each sentence is scored by the scoring stand-in. The "robotpk" data answers
 * the app's own PK poll (AppStateHelper, request 184) with a PK against 王芳, which the app pops up (PKRobotActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class SpokenPkJobTest {
    private BackendServer backend;
    private ScoringServer scoring;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // "spokenpk" is listed first, so its answers come before those of "spoken" and "start".
        backend = backend("spokenpk", "spoken", "start");
        scoring = scoring();
    }

    @After
    public void tearDown() throws Exception {
        closeScreens();
        stopScoring(scoring);
        stop(backend);
    }

    @Test
    public void aPkOfTwoSentencesRunsToItsResultAndItsDetail() throws Exception {
        Activity main = spokenMain(home());
        SpokenJobTest.lessonPage(main, "Colours").findViewById(R.id.tv_oral_PK).performClick();
        // The coin dialog states the stake, and the PK opens only on 我要PK.
        assertTrue(waitFor(() -> inDialog("PK胜利方将赢得对方的1个智慧币") != null));
        inDialog("我要PK").performClick();

        Activity pk = opened(main);
        assertTrue(String.valueOf(pk), pk instanceof SpokenPkActivity);
        // The PK is matched for the Colours lesson, id 901.
        assertTrue(received("oral/spokenmanager/lessonoralpk").contains("\"lesson_id\":901"));
        Activity result = runsToItsResult(pk);

        result.findViewById(R.id.bt_pk_result).performClick();
        Activity detail = opened(result);
        assertTrue(String.valueOf(detail), detail instanceof SpokenPkResultDetailActivity);
        ListView sentences = detail.findViewById(R.id.lv_results);
        assertNotNull(withText(sentences, "它是什么颜色？"));
        assertNotNull(withText(sentences, "它是红色的。"));
        assertEquals("100", text(detail, R.id.tv_header_score));
    }

    @Test
    public void theNoticeOpensThePkRecordsAndTheRankListPicksTheRival() throws Exception {
        Activity frame = home();
        ListView list = pkRecords(frame);
        // The totals row reads 2 PKs, 1 won, above the two records.
        assertTrue(passUntil(() -> list.getChildCount() > 2 && "2 战 1 胜".equals(text(list.getChildAt(0), R.id.tv_record_count))));
        // a first page shorter than 20 is the last: no next page (request 142) is asked for, each record shows once
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, count(backend, "oral/spokenmanager/getpkhistory"));
        assertEquals(3, rows(list)); // the totals row and the two records
        View record = list.getChildAt(1);
        assertEquals("你挑战了王芳", text(record, R.id.tv_pk_person));
        // The won PK earns 1 coin, and the lost one below gives 1 away.
        assertEquals("+1", text(record, R.id.tv_coin_number));
        assertEquals("李明挑战了你", text(list.getChildAt(2), R.id.tv_pk_person));
        assertEquals("-1", text(list.getChildAt(2), R.id.tv_coin_number));
        // the result and lesson buttons are for gold members only
        assertEquals(View.GONE, record.findViewById(R.id.tv_pk_result).getVisibility());
        assertEquals(View.GONE, record.findViewById(R.id.tv_enter).getVisibility());

        Activity main = spokenMain(frame);
        // a lesson without a star cannot be PKed
        SpokenJobTest.lessonPage(main, "Animals").findViewById(R.id.tv_oral_PK).performClick();
        assertTrue(waitFor(() -> "本关你还没有完成闯关，需要先完成闯关才能PK哦".equals(ShadowToast.getTextOfLatestToast())));
        // The lesson's screen stays in front and no PK opens, only the toast.
        assertSame(main, next(main));

        SpokenJobTest.lessonPage(main, "Colours").findViewById(R.id.ll_billboard).performClick();
        Activity ranks = opened(main);
        ListView week = ((ViewPager) ranks.findViewById(R.id.vp_billboard)).getChildAt(0).findViewById(R.id.lv_list_view);
        assertTrue(waitFor(() -> week.getAdapter().getCount() == 3));
        assertEquals("王芳", text(week.getChildAt(1), R.id.tv_billboard_name));
        // Tapping the rival's row, not one's own, asks for a PK against her.
        week.getChildAt(1).findViewById(R.id.tv_billboard_pk).performClick();
        assertTrue(waitFor(() -> inDialog("我要PK") != null));
        inDialog("我要PK").performClick();

        Activity pk = opened(ranks);
        assertTrue(String.valueOf(pk), pk instanceof SpokenPkActivity);
        String match = received("oral/spokenmanager/lessonoralpk");
        // be_pk_uid is the rival's id, 1002, while the user's own is 1001.
        assertTrue(match, match.contains("\"be_pk_uid\":1002") && match.contains("\"lesson_id\":901"));
    }

    /** A full first page of PK records (20, the "pkpages" data) leads to the next (request 142, page 1) at its end. */
    @Test
    public void aFullPageOfPkRecordsLoadsTheNextWhenScrolledToItsEnd() throws Exception {
        pkData("pkpages");
        ListView list = pkRecords(home());
        // 21 rows are the 20 records of the full first page plus the totals row.
        assertTrue(passUntil(() -> rows(list) == 21));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The next page is not asked for until the list is scrolled to its end.
        assertEquals(1, count(backend, "oral/spokenmanager/getpkhistory"));

        list.setSelection(list.getCount() - 2); // scrolled down to the last record, the footer below it
        assertTrue(passUntil(() -> rows(list) == 22));
        // The request made at the end asks for page 1.
        assertTrue(last(backend, "oral/spokenmanager/getpkhistory").contains("\"page_no\":1"));
    }

    /**
     * Only the app's own poll pops a PK (AppStateHelper: request 184 a first time 20 min after the home frame starts,
     * or after the time left that the app's last run kept when it went to the background): the "robotpk" data answers
     * with a PK of lesson 901 against 王芳, which pops up over the home frame; accepted, the PK is matched at once (no
     * coin dialog) and runs to its result.
     */
    @Test
    public void thePollPopsAPkThatRunsToItsResult() throws Exception {
        pkData("robotpk");
        // left by the app's last run, which went to the background 1 s before its next poll (AppStateHelper.onStop)
        AppPrefKeys.putInt(RuntimeEnvironment.getApplication(), "KEY_POLING_OK_TIME", 1);
        // With the 1 left by the last run, the first poll is due 1 s after home starts instead of
        // after 20 min.
        Activity frame = home();

        Activity invite = opened(frame);
        assertTrue(String.valueOf(invite), invite instanceof PKRobotActivity);
        assertTrue(received("oral/spokenmanager/getoralpkuser").contains("\"user_id\":1001"));
        assertEquals("王芳向你发起PK挑战，是否接受？", text(invite, R.id.tv_tip));
        tap(invite.findViewById(R.id.bt_confirm));

        Activity pk = opened(invite);
        assertTrue(String.valueOf(pk), pk instanceof SpokenPkActivity);
        String match = received("oral/spokenmanager/lessonoralpk");
        // The poll's PK is matched at once with type 2, with no coin dialog.
        assertTrue(match, match.contains("\"be_pk_uid\":1002") && match.contains("\"lesson_id\":901") && match.contains("\"type\":2"));
        // Accepting closes the invitation behind the PK.
        assertTrue(invite.isFinishing());
        runsToItsResult(pk);
    }

    /**
     * A PK found while the app is in the background waits for it: the user leaves the app as the poll's request is
     * out; its reply (a PK) is kept, and nothing opens however long the app stays behind. Back in front, once the next
     * screen the user opens (口语) hides the home frame, the kept PK is due within the app's 30-270 s; leaving again
     * before then keeps it once more, until the next screen (the rank list) opens in front, and then it pops up.
     */
    @Test
    public void aPkFoundInTheBackgroundWaitsForTheAppToComeBack() throws Exception {
        pkData("robotpk");
        // left by the app's last run, which went to the background 1 s before its next poll (AppStateHelper.onStop)
        AppPrefKeys.putInt(RuntimeEnvironment.getApplication(), "KEY_POLING_OK_TIME", 1);
        Activity frame = home();
        // the poll's request is out; the main looper is not run, so its reply is still to be handled when the app leaves
        for (int i = 0; i < 500 && count(backend, "oral/spokenmanager/getoralpkuser") == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(received("oral/spokenmanager/getoralpkuser").contains("\"user_id\":1001"));
        leaveApp(frame);
        // The condition is never true, so this is a plain 1 s wait for the reply to arrive while
        // the app is away.
        waitFor(() -> false, 1000);
        // 300 s is past the 270 s upper bound, so a PK that was due would have opened by now.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertNull(shadowOf(frame).peekNextStartedActivity());

        backToApp(frame);
        Activity main = spokenMain(frame);
        // The 口语 screen now hides the home frame, which starts the 30-270 s wait for the kept PK.
        covered(frame);
        leaveApp(main);
        // Again past 270 s in the background, so the PK is kept, not shown.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertNull(shadowOf(main).peekNextStartedActivity());

        backToApp(main);
        SpokenJobTest.lessonPage(main, "Colours").findViewById(R.id.ll_billboard).performClick();
        Activity ranks = opened(main);
        assertTrue(String.valueOf(ranks), ranks instanceof SpokenRankListActivity);
        covered(main);
        // 270 s is the upper end of the window, so the PK must be shown by now.
        ShadowLooper.idleMainLooper(270, TimeUnit.SECONDS);
        // The PK pops up over the screen in front, the rank list.
        Activity invite = opened(ranks);
        assertTrue(String.valueOf(invite), invite instanceof PKRobotActivity);
        assertEquals("王芳向你发起PK挑战，是否接受？", text(invite, R.id.tv_tip));
    }

    /**
     * The PK of the two sentences of lesson 901 against 王芳 (80 points): the pupil speaks each on their turn (the
     * scoring stand-in gives 100), the result is submitted as won and the result screen shows both.
     */
    private Activity runsToItsResult(Activity pk) throws Exception {
        microphone(1600);
        View recorder = pk.findViewById(R.id.rv_talk_recorder);
        for (int i = 0; i < 2; i++) {
            assertTrue(passUntil(() -> recorder.getVisibility() == View.VISIBLE));
            SpokenJobTest.speak(pk, recorder);
        }

        Activity result = opened(pk);
        assertTrue(String.valueOf(result), result instanceof SpokenPkResultActivity);
        String submitted = received("oral/spokenmanager/submitlessonpkresult");
        assertTrue(submitted, submitted.contains("\"pk_id\":31") && submitted.contains("\"lesson_id\":901"));
        // if_win is 1 since 100 beats the rival's 80, and the score goes out as 100 × 100.
        assertTrue(submitted, submitted.contains("\"if_win\":1") && submitted.contains("\"score\":10000"));
        // The user's name is filled after the screen opens, so it is waited for.
        assertTrue(waitFor(() -> "李明".contentEquals(text(result, R.id.tv_user_name))));
        assertEquals("100 分", text(result, R.id.tv_user_score));
        // The won PK earns 1 coin.
        assertEquals("胜利 +1", text(result, R.id.tv_result_coin));
        assertEquals("王芳", text(result, R.id.tv_rival_name));
        assertEquals("80 分", text(result, R.id.tv_rival_score));
        return result;
    }

    /** The backend stand-in on this data folder first, then the PK's ("spokenpk", "spoken", "start"). */
    private void pkData(String folder) throws Exception {
        stop(backend);
        // Folders listed first are looked up first, so the given data comes before the PK's.
        backend = backend(folder, "spokenpk", "spoken", "start");
    }

    /** The home notice of a new PK record (op 15) tapped: the PK records' list. */
    private static ListView pkRecords(Activity frame) throws InterruptedException {
        assertTrue(waitFor(() -> "你有一条新的PK记录".contentEquals(text(frame, R.id.tv_notice))));
        frame.findViewById(R.id.ll_notice).performClick();
        Activity records = opened(frame);
        assertTrue(String.valueOf(records), records instanceof SpokenPkRecordActivity);
        return records.findViewById(R.id.pullable_list_view);
    }

    /** Home 口语: the lessons loaded. */
    private static Activity spokenMain(Activity frame) throws Exception {
        frame.findViewById(R.id.iv_speaking).performClick();
        Activity main = opened(frame);
        ViewPager lessons = main.findViewById(R.id.vp_spoken_list);
        assertTrue(waitFor(() -> lessons.getAdapter().getCount() == 3));
        // Runs what the main looper has queued for a further second, so the lesson pages are
        // filled before they are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    private String received(String path) {
        for (BackendServer.Received r : backend.received()) {
            // Returns the first request for the path, and later ones are not looked at.
            if (r.path.equals(path)) return r.body;
        }
        throw new AssertionError("not received: " + path);
    }
}
