package com.pelbelor.fep.aphone.activity.study;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.bookPage;
import static com.pelbelor.fep.aphone.StudyDriver.homeworkDetail;
import static com.pelbelor.fep.aphone.StudyDriver.homeworkTab;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.abctime.ABCTimeBookInfoActivity;
import com.pelbelor.fep.aphone.activity.course.WordsActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.question.QuestionPaperInfoActivity;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * Homework from the home frame's homework tab, for a student in a class: the list, a homework's detail, its
 * items handed on by HomeworkItemDispatcher, dictation items done and submitted.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkJobTest {
    /**
     * Assigned by each test; it stays null if a test fails before starting one, which tearDown
     * checks.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        DownloadManager.releaseAll();
        // With storage reported as mounted, code that checks the external storage state finds it
        // usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source is reported as 800 ms long with no preparation delay, so players
        // reach completion after a fixed, short time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        bindRecognizer();
    }

    @After
    public void tearDown() {
        closeAll();
        if (backend != null) stop(backend);
    }

    @Test
    public void homeworkOfTwoDictationsDoneToItsSubmittedResult() throws Exception {
        // With only these folders the student is in a class with one homework of two dictation
        // items.
        backend = backend("homework", "start");
        Activity frame = frame();
        ListView list = homeworkTab(frame);
        // The tab's list fills asynchronously, so the test waits for the single homework row
        // before opening it.
        assertTrue(waitFor(() -> rows(list) == 1));
        Activity detail = homeworkDetail(frame, list);
        RecyclerView items = detail.findViewById(R.id.rv_homework);
        assertEquals("做作业", text(detail, R.id.tv_title));
        assertEquals("共有2个单词", text(items.getChildAt(0), R.id.tv_title));
        assertEquals("去完成", text(items.getChildAt(0), R.id.tv_score));
        assertEquals("去完成", text(items.getChildAt(1), R.id.tv_score));

        // Both words are right, so the result reads 2 right and 0 wrong.
        dictate(detail, items, 0, "apple", "book");
        assertEquals("正确 2 个，错误 0 个", lastScore);
        String first = last(backend, "exercise/shomework/submithomeworkwritewordresult");
        // Two of two right gives total_score 10000, the full mark on a 0–10000 scale, for item
        // type 11 with word ids 41 and 42.
        assertTrue(first, first.contains("\"homework_id\":701") && first.contains("\"homework_item_type\":11")
                && first.contains("\"word_ids\":[41,42]") && first.contains("\"total_score\":10000"));
        // The detail shows the score divided by 100, so 10000 becomes 100分.
        assertTrue(waitFor(() -> "100分".equals(text(items.getChildAt(0), R.id.tv_score))));
        assertEquals("做作业", text(detail, R.id.tv_title));

        // "dg" is the wrong answer here, so one of two words is right.
        dictate(detail, items, 1, "cat", "dg");
        assertEquals("正确 1 个，错误 1 个", lastScore);
        String second = last(backend, "exercise/shomework/submithomeworkwritewordresult");
        // Per-word marks go as if_right [1,0] with the typed words as remark, and 1 of 2 right
        // gives total_score 5000.
        assertTrue(second, second.contains("\"homework_item_type\":12") && second.contains("\"if_right\":[1,0]")
                && second.contains("\"remark\":[\"cat\",\"dg\"]") && second.contains("\"total_score\":5000"));
        // 5000 / 100 shows as 50分.
        assertTrue(waitFor(() -> "50分".equals(text(items.getChildAt(1), R.id.tv_score))));
        // all done: the homework is now history, and the home's list no longer holds it
        assertEquals("历史作业", text(detail, R.id.tv_title));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("本次作业已完成"));
        // The list under the home frame's tab is reloaded, and the finished homework drops out of
        // it.
        assertTrue(waitFor(() -> rows(list) == 0));
    }

    /** Each item kind of a homework is handed on to its screen (the dub and the ABC book only as far as that). */
    @Test
    public void dispatcherHandsOnEachItemKind() throws Exception {
        // The homeworkkinds replies give the homework one item of each kind, in the order of the
        // screens list below.
        backend = backend("homeworkkinds", "homework", "start");
        Activity frame = frame();
        ListView list = homeworkTab(frame);
        assertTrue(waitFor(() -> rows(list) == 1));
        Activity detail = homeworkDetail(frame, list);
        RecyclerView items = detail.findViewById(R.id.rv_homework);
        // Index i of this list is the screen expected for adapter position i.
        List<Class<?>> screens = List.of(CatalogHomeworkActivity.class, QuestionPaperInfoActivity.class,
                UnitWordsActivity.class, WordHandwritingActivity.class, DubActivity.class, UserDubActivity.class,
                NewReadBookHomeworkActivity.class, NewReciteBookHomeworkActivity.class, ABCTimeBookInfoActivity.class);
        // One adapter item per expected screen, so every kind is covered exactly once.
        assertEquals(screens.size(), items.getAdapter().getItemCount());
        Intent words = null;
        for (int i = 0; i < screens.size(); i++) {
            items.scrollToPosition(i);
            // Idling lets the RecyclerView lay out the scrolled-to holder. Without it,
            // findViewHolderForAdapterPosition may return null for items below the fold.
            ShadowLooper.idleMainLooper();
            while (shadowOf(detail).getNextStartedActivity() != null) ;
            items.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ll_item).performClick();
            // the paper and the dictation load their questions or words first
            waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 3000);
            Intent intent = shadowOf(detail).getNextStartedActivity();
            assertNotNull("item " + i, intent);
            assertEquals("item " + i, screens.get(i).getName(), intent.getComponent().getClassName());
            // Position 2 is the words item. Its intent is kept so the test can open it after the
            // loop.
            if (i == 2) words = intent;
        }
        // These requests come from the paper and dictation items loading their questions and words
        // before their screens start.
        assertTrue(last(backend, "exercise/question/getquestionlist").contains("\"question_guid_list\":[\"q-1\",\"q-2\"]"));
        assertTrue(last(backend, "course/inner/getbookwordlist").contains("\"material_ids\":[41,42]"));
        // the words item: its words page by page, then 考一考 loads them as questions
        Activity unitWords = open(words);
        ViewPager pages = unitWords.findViewById(R.id.vp_words);
        assertTrue(waitFor(() -> pages.getAdapter().getCount() == 2));
        // This request carries the word ids as strings, unlike the numbers sent by getbookwordlist
        // above.
        assertTrue(last(backend, "exercise/shomework/getwordlist").contains("\"word_ids\":[\"41\",\"42\"]"));
        assertNotNull(withText(pages, "apple"));
        unitWords.findViewById(R.id.tv_title_right).performClick();
        assertTrue(waitFor(() -> shadowOf(unitWords).peekNextStartedActivity() != null));
        assertEquals(QuestionPaperInfoActivity.class.getName(), shadowOf(unitWords).getNextStartedActivity().getComponent().getClassName());
        assertTrue(last(backend, "exercise/question/getquestionlistbyword").contains("\"word_id_list\":[\"41\",\"42\"]"));
    }

    /**
     * A catalog lesson: its chapters as the homework's report gives them; the one done shows its result (the book's
     * page and the pupil's sentences), the next is learnt to the homework's submit and the lesson ends.
     */
    @Test
    public void catalogLessonChaptersToTheirResults() throws Exception {
        // Five reply folders add a catalog lesson with two chapters to the homework.
        backend = backend("homeworkcatalog", "homeworkkinds", "course", "homework", "start");
        Activity frame = frame();
        ListView list = homeworkTab(frame);
        assertTrue(waitFor(() -> rows(list) == 1));
        Activity detail = homeworkDetail(frame, list);
        while (shadowOf(detail).getNextStartedActivity() != null) ;
        ((RecyclerView) detail.findViewById(R.id.rv_homework)).getChildAt(0).findViewById(R.id.ll_item).performClick();
        Activity guide = next(detail);
        assertTrue(String.valueOf(guide), guide instanceof CatalogHomeworkActivity);
        assertEquals("Unit 1 Hello", text(guide, R.id.tv_title));
        ViewGroup chapters = guide.findViewById(R.id.ll_guide);
        // The chapters are built from the catalog report for catalog 801, so the test waits for
        // both rows.
        assertTrue(waitFor(() -> chapters.getChildCount() == 2));
        assertTrue(last(backend, "exercise/homeworkreport/gethomeworkcatalogreport").contains("\"catalog_id\":801"));
        // Chapter 0 already has a result in the report, shown as 80分.
        assertEquals("80分", text(chapters.getChildAt(0), R.id.tv_chapter_score));

        // A chapter that is already done opens its result screen rather than the lesson.
        chapter(guide, 0);
        Activity result = next(guide);
        assertTrue(String.valueOf(result), result instanceof LessonHomeworkResultActivity);
        bookPage(result);
        String report = last(backend, "exercise/homeworkreport/gethomeworklessonreport");
        assertTrue(report, report.contains("\"module_id\":108") && report.contains("\"lesson_id\":41"));
        // The report's 80 shows as the result's total, matching the chapter row.
        assertEquals("总分80分", text(result, R.id.tv_score));
        result.findViewById(R.id.ll_score).performClick();
        ShadowLooper.idleMainLooper();
        ListView sentences = ShadowDialog.getLatestDialog().findViewById(R.id.lv_sentence);
        // Tapping the score opens a dialog listing the pupil's two sentences.
        assertEquals(2, sentences.getAdapter().getCount());
        assertNotNull(withText(sentences, "How are you?"));
        // Finishing the result returns the guide to the front for the next chapter.
        result.finish();

        // Chapter 1 has no result yet, so it opens the words lesson.
        chapter(guide, 1);
        Activity words = next(guide);
        assertTrue(String.valueOf(words), words instanceof WordsActivity);
        ViewPager pages = words.findViewById(R.id.vp_words);
        assertTrue(waitFor(() -> pages.getAdapter().getCount() == 2));
        // There are two word pages, and two taps on next step past both, which ends the lesson and
        // finishes the screen.
        words.findViewById(R.id.bt_next).performClick();
        words.findViewById(R.id.bt_next).performClick();
        assertTrue(waitFor(words::isFinishing));
        String submit = last(backend, "exercise/shomework/submithomeworkcourseresult");
        assertTrue(submit, submit.contains("\"homework_id\":702") && submit.contains("\"course_module_id\":101")
                && submit.contains("\"course_catalog_id\":801") && submit.contains("\"homework_item_type\":21"));
        // After the course result is submitted, the chapter row changes to 已完成.
        assertEquals("已完成", text(chapters.getChildAt(1), R.id.tv_chapter_score));
        // the last chapter done: the robot runs to the end and the lesson closes
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(guide.isFinishing());
    }

    /** The homework to catch up on (the tab's fill button) and the finished homework (from the Me page) */
    @Test
    public void fillAndHistoryListsOpenTheirHomework() throws Exception {
        backend = backend("homeworkkinds", "homework", "start");
        Activity frame = frame();
        ListView list = homeworkTab(frame);
        assertTrue(waitFor(() -> rows(list) == 1));
        while (shadowOf(frame).getNextStartedActivity() != null) ;
        View fill = frame.findViewById(R.id.fill_homework);
        long t = SystemClock.uptimeMillis();
        // The fill button gets a raw 50 ms press-and-release pair at (5,5) instead of
        // performClick.
        fill.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fill.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Activity toFill = next(frame);
        assertTrue(String.valueOf(toFill), toFill instanceof HomeworkFillActivity);
        ListView fillList = toFill.findViewById(R.id.pullable_list_view);
        assertTrue(waitFor(() -> rows(fillList) == 1));
        // The fill list asks for homework with on_time_status 2. Since last returns the latest
        // request, this must be checked before the history list sends its own.
        assertTrue(last(backend, "exercise/shomework/getsimplehomeworklist").contains("\"on_time_status\":2"));
        assertTrue(homeworkDetail(toFill, fillList) instanceof HomeworkDetailActivity);

        frame.findViewById(R.id.iv_menu_me).performClick();
        Activity me = next(frame);
        me.findViewById(R.id.ll_homework).performClick();
        Activity history = next(me);
        assertTrue(String.valueOf(history), history instanceof HomeworkHistoryActivity);
        ListView historyList = history.findViewById(R.id.pullable_list_view);
        assertTrue(waitFor(() -> rows(historyList) == 1));
        // The history list uses the same path but filters by finish_status 1.
        assertTrue(last(backend, "exercise/shomework/getsimplehomeworklist").contains("\"finish_status\":1"));
        assertTrue(homeworkDetail(history, historyList) instanceof HomeworkDetailActivity);
    }

    /** Not in a class: the tab asks to join one, which leads to ChooseClassActivity */
    @Test
    public void notInAClassTheTabLeadsToChoosingOne() throws Exception {
        // With only the start replies the student belongs to no class.
        backend = backend("start");
        Activity frame = frame();
        homeworkTab(frame);
        // Without a class the homework list stays hidden and the join button takes its place.
        assertFalse(frame.findViewById(R.id.pullable_list_view).isShown());
        while (shadowOf(frame).getNextStartedActivity() != null) ;
        frame.findViewById(R.id.btn_join_class).performClick();
        assertTrue(waitFor(() -> shadowOf(frame).peekNextStartedActivity() != null));
        assertEquals(ChooseClassActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
        // The tab sends no list request at all when the student has no class.
        assertEquals(0, count(backend, "exercise/shomework/getsimplehomeworklist"));
    }

    /**
     * Written by dictate and read by the test right after the call. Only the latest dictation's
     * result is kept.
     */
    private String lastScore;

    /** An item's dictation, each word typed into the result field, then the result submitted and its dialog closed. */
    private void dictate(Activity detail, RecyclerView items, int item, String... answers) throws Exception {
        while (shadowOf(detail).getNextStartedActivity() != null) ;
        // Draining earlier intents first means the next started activity is the one this click
        // opens.
        items.getChildAt(item).findViewById(R.id.ll_item).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity writing = next(detail);
        assertTrue(String.valueOf(writing), writing instanceof WordHandwritingActivity);
        EditText result = writing.findViewById(R.id.tv_result);
        TextView check = writing.findViewById(R.id.btn_next);
        // Each answer is typed, then the check button is clicked twice. After the last word the
        // next started screen is the result.
        for (String answer : answers) {
            result.setText(answer);
            check.performClick();
            check.performClick();
        }
        Activity score = next(writing);
        assertTrue(String.valueOf(score), score instanceof HandwritingResultActivity);
        // The result line, such as 正确 1 个，错误 1 个, is kept for the caller to assert on.
        lastScore = text(score, R.id.tv_result);
        score.findViewById(R.id.btn_submit).performClick();
        // Waits until the latest dialog is the shown success dialog with this exact message, not
        // just any dialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_message) != null
                && "恭喜你，听写单词作业已提交成功！".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_message)).getText())));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        // The confirm click finishes screens through posted work, so the looper is idled before
        // checking both.
        ShadowLooper.idleMainLooper();
        assertTrue(writing.isFinishing() && score.isFinishing());
    }
}
