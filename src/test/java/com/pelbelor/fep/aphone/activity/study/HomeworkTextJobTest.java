package com.pelbelor.fep.aphone.activity.study;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

/**
 * Homework's text items, from the home frame's homework tab through the homework's detail: the lesson read
 * aloud (课文朗读, NewReadBookHomeworkActivity) and recited (课文背诵, NewReciteBookHomeworkActivity) on the book's page
 * (book mode 12, the "course" folder's book: lesson 41 on page 71, three sentences), each sentence said into the
 * microphone and scored by the scoring stand-in, the reading's result saved (request 249), then the item submitted
 * (request 250) and the detail showing its score.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTextJobTest {
    /**
     * These are in the book's order. say asserts the page's current sentence against each, so a
     * different order fails.
     */
    private static final String[] SENTENCES = {"Good morning, Miss Li.", "How are you?", "I am fine, thank you."};

    private BackendServer backend;
    private ScoringServer scoring;

    @After
    public void tearDown() throws Exception {
        closeAll();
        if (backend != null) stop(backend);
        // scoring stays null if a test fails before detail started it.
        if (scoring != null) stopScoring(scoring);
    }

    /** 课文朗读 (once): 开始熟读, the three sentences read and scored, the reading saved, then the item submitted. */
    @Test
    public void aLessonReadAloudIsSubmittedWithItsScore() throws Exception {
        Activity detail = detail("homeworktext/read");
        RecyclerView items = detail.findViewById(R.id.rv_homework);
        // （1遍） is the count asked for, which the saved reading reports as read_count 1.
        assertEquals("Lesson 1 （1遍）", text(items.getChildAt(0), R.id.tv_title));
        assertEquals("去完成", text(items.getChildAt(0), R.id.tv_score));
        Activity read = item(detail, items, 0);
        assertTrue(String.valueOf(read), read instanceof NewReadBookHomeworkActivity);
        BookImageClickView page = bookPage(read);
        ViewGroup header = read.findViewById(R.id.header_bar);
        // Before any reading there is one child in the header; the reading's score later shows
        // there as 100.
        assertEquals(1, header.getChildCount());
        TextView start = read.findViewById(R.id.tv_right_retry);
        assertEquals("开始熟读", start.getText().toString());

        tap(start);
        assertEquals("退出熟读", text(read, R.id.tv_quit));
        // 26 is the read item's homework_item_type; the recite test uses 27.
        String saved = sayAll(read, page, 26);
        assertTrue(saved, saved.contains("\"read_count\":1"));
        // each sentence's audio span: where the scoring heard its speech start and stop
        assertTrue(saved, saved.matches("(?s).*\"audio_span_times\":\\[[1-9]\\d*,[1-9]\\d*,[1-9]\\d*].*"));
        // the reading's button shows its score; read the times asked, 开始熟读 is gone and the recorder put away
        assertTrue(passUntil(() -> withText(header, "100") != null));
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.rv_micphone).getVisibility());

        submit(read, "恭喜你，熟读课文作业已提交成功！", 26, items, 0);
    }

    /** 课文背诵: 开始背诵, the three sentences recited and scored, the recitation saved, then the item submitted. */
    @Test
    public void aLessonRecitedIsSubmittedWithItsScore() throws Exception {
        Activity detail = detail("homeworktext/recite");
        RecyclerView items = detail.findViewById(R.id.rv_homework);
        assertEquals("Lesson 1", text(items.getChildAt(1), R.id.tv_title));
        Activity recite = item(detail, items, 1);
        assertTrue(String.valueOf(recite), recite instanceof NewReciteBookHomeworkActivity);
        BookImageClickView page = bookPage(recite);
        TextView start = recite.findViewById(R.id.tv_right_retry);
        assertEquals("开始背诵", start.getText().toString());

        tap(start);
        assertEquals("停止背诵", text(recite, R.id.tv_quit));
        assertEquals("重背", start.getText().toString());
        sayAll(recite, page, 27);
        ViewGroup header = recite.findViewById(R.id.header_bar);
        assertTrue(passUntil(() -> withText(header, "100") != null));
        assertEquals(View.GONE, start.getVisibility());

        submit(recite, "恭喜你，背诵课文作业已提交成功！", 27, items, 1);
    }

    /**
     * A reading's error paths: a recording let go within its first second is refused (录音时间太短) and its sentence
     * stays to be said; a sentence said in silence scores nothing (the low score's art) and counts so in the reading's
     * total and stars.
     */
    @Test
    public void aTooShortRecordingIsRefusedAndASilentOneScoresNothing() throws Exception {
        Activity detail = detail("homeworktext/read");
        RecyclerView items = detail.findViewById(R.id.rv_homework);
        Activity read = item(detail, items, 0);
        BookImageClickView page = bookPage(read);
        tap(read.findViewById(R.id.tv_right_retry));
        // 1600 ms of voiced sound scores this sentence in full and shows the high score's art.
        say(read, page, SENTENCES[0], 1600);
        assertEquals(View.VISIBLE, scoreDialog((FragmentActivity) read).getDialog().findViewById(R.id.sdv_success_high).getVisibility());
        gifEnds((FragmentActivity) read);

        assertTrue(passUntil(() -> !page.isAnimating() && page.getCurrentBoookEntity() != null));
        // Held for 300 ms, under the one second the recorder needs. No score dialog may follow,
        // and the same sentence stays current.
        assertTrue(holdToSpeak(read.findViewById(R.id.rv_micphone), 300, () -> inDialog("录音时间太短") != null));
        assertTrue(passUntil(() -> inDialog("录音时间太短") == null));
        assertNull(scoreDialog((FragmentActivity) read));
        // speechMs 0 gives silence from the first sample, which scores nothing.
        say(read, page, SENTENCES[1], 0);
        assertEquals(View.VISIBLE, scoreDialog((FragmentActivity) read).getDialog().findViewById(R.id.sdv_success_low).getVisibility());
        gifEnds((FragmentActivity) read);
        say(read, page, SENTENCES[2], 1600);
        gifEnds((FragmentActivity) read);

        // Only one save happens for the whole reading, after the third sentence.
        assertTrue(passUntil(() -> count(backend, "exercise/shomework/submithomeworklessonresult") == 1));
        String saved = last(backend, "exercise/shomework/submithomeworklessonresult");
        // two of three sentences in full: 6666 of 10000, one star (60 to 75 of 100)
        assertTrue(saved, saved.contains("\"total_score\":6666") && saved.contains("\"star\":1"));
        // The sentence results sit inside the body as an escaped JSON string. The silent one keeps
        // begin, end and score at 0.0.
        assertTrue(saved, saved.contains("\\\"sample\\\":\\\"How are you?\\\",\\\"begin\\\":0.0,\\\"end\\\":0.0,\\\"score\\\":0.0"));
    }

    /** Logged in, the homework tab's homework opened: its detail (this test's replies in folder, then the shared ones). */
    private Activity detail(String folder) throws Exception {
        // Replies are looked up in this order, so the test's folder overrides the shared ones.
        backend = backend(folder, "homeworktext", "homeworkkinds", "homework", "course", "start");
        scoring = scoring();
        Activity frame = frame();
        ListView list = homeworkTab(frame);
        return homeworkDetail(frame, list);
    }

    /** Taps the detail's item at this position: the screen it opens. */
    private static Activity item(Activity detail, RecyclerView items, int position) {
        // Earlier started screens are forgotten so next returns the one this tap opens.
        forgetStarted();
        items.getChildAt(position).findViewById(R.id.ll_item).performClick();
        return next(detail);
    }

    /**
     * Once the page has moved on to the sentence (this one is marked), the user holds the recorder and says it (voiced
     * for speechMs, 0 = silence), then lets go: the score shows, or the recording's failure dialog.
     */
    private static void say(Activity screen, BookImageClickView page, String sentence, int speechMs) throws InterruptedException {
        // The page animates to the next sentence after each score. Speaking before it settles
        // would score the wrong sentence.
        assertTrue(sentence, passUntil(() -> !page.isAnimating() && page.getCurrentBoookEntity() != null));
        assertEquals(sentence, page.getCurrentBoookEntity().english_text);
        // Set before the recorder is held, so the recording made by this hold reads this
        // sentence's sound.
        microphone(speechMs);
        View recorder = screen.findViewById(R.id.rv_micphone);
        assertEquals(View.VISIBLE, recorder.getVisibility());
        // The hold lasts at most 2000 ms. It stops early once a score dialog or the failure dialog
        // with 继续 appears.
        assertTrue("scored: " + sentence, holdToSpeak(recorder, 2000,
                () -> scoreDialog((FragmentActivity) screen) != null || inDialog("继续") != null));
    }

    /**
     * Each sentence said and scored on the page; the lesson's result is saved with the item's type, full marks and
     * every sentence. Returns what was saved.
     */
    private String sayAll(Activity screen, BookImageClickView page, int itemType) throws Exception {
        for (String sentence : SENTENCES) {
            say(screen, page, sentence, 1600);
            gifEnds((FragmentActivity) screen);
        }
        // The save is read only once the lesson report has been asked for twice.
        assertTrue(passUntil(() -> count(backend, "exercise/homeworkreport/gethomeworklessonreport") == 2));
        String saved = last(backend, "exercise/shomework/submithomeworklessonresult");
        assertTrue(saved, saved.contains("\"homework_id\":702") && saved.contains("\"lesson_id\":41")
                && saved.contains("\"homework_item_type\":" + itemType) && saved.contains("\"total_score\":10000")
                && saved.contains("\"star\":3"));
        for (String sentence : SENTENCES) assertTrue(saved, saved.contains(sentence));
        return saved;
    }

    /**
     * The screen's 提交 confirmed: the server gets the item's score report, and the homework detail shows 100分 on
     * that item (row {@code done}) while the other row is still to do.
     */
    private void submit(Activity screen, String success, int itemType, RecyclerView items, int done)
            throws InterruptedException {
        tap(screen.findViewById(R.id.tv_submit));
        assertNotNull(inDialog("作业只能提交一次，提交之后无法进行更改，确认提交？"));
        inDialog("确认提交").performClick();
        assertTrue(waitFor(() -> inDialog(success) != null));
        withText(inDialog(success).getRootView(), "确定").performClick();
        assertTrue(waitFor(screen::isFinishing));
        String submitted = last(backend, "exercise/shomework/submithomeworklessonscorereport");
        assertTrue(submitted, submitted.contains("\"homework_id\":702") && submitted.contains("\"lesson_id\":41")
                && submitted.contains("\"homework_item_type\":" + itemType));
        assertTrue(waitFor(() -> "100分".equals(text(items.getChildAt(done), R.id.tv_score))));
        // The homework has two items, so 1 - done is the other row.
        assertEquals("去完成", text(items.getChildAt(1 - done), R.id.tv_score));
    }
}
