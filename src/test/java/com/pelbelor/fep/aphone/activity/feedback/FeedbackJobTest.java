/*
 * Robolectric tests that drive the wrong-question book, its favourites tab and the feedback pages
 * opened from a home promotion, against a BackendServer loaded with the "wrongbook" and "start"
 * data. Each test gets a fresh process and backend in setUp, and tearDown closes the screens and
 * stops the backend. The tests check what the screens show and the request bodies the backend
 * recorded. The helpers open the book from home, wait for a tab's list to load, find the promotion
 * image among the shown dialogs and look up the first recorded body for a path. Asynchronous work
 * is moved along by polling with waitFor and by idling the main looper.
 */
package com.pelbelor.fep.aphone.activity.feedback;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * Wrong-question book and favourites (home 错题本 → CollectionWrongQuestionActivity), behind ZHL_DROP_POINTS, which the
 * "wrongbook" data grants: two wrong choice questions (apple, banana; the stand-in answers both lists with them), and
 * a home promotion whose action 11 opens FeedbackMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    /**
     * Created anew for each test in setUp and stopped in tearDown; received() reads its request
     * log.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // The "wrongbook" data supplies the two wrong choice questions and the promotion; "start"
        // is the common set the other job tests also load.
        backend = backend("wrongbook", "start");
    }

    @After
    public void tearDown() throws Exception {
        closeScreens();
        stop(backend);
    }

    @Test
    public void theWrongQuestionsAreStudiedAndTheRightOneLeavesTheBook() throws Exception {
        Activity book = wrongQuestionBook();
        ListView wrong = questionList(book, 0);
        // Child 0 is the tip row, so the questions start at child 1; the tip's count of 2 matches
        // the two question rows under it.
        assertEquals("点我消灭以下2道错题", text(wrong.getChildAt(0), R.id.tv_question_tip));
        assertEquals("苹果用英语怎么说？", text(wrong.getChildAt(1), R.id.tv_question_trunk));
        assertEquals("香蕉用英语怎么说？", text(wrong.getChildAt(2), R.id.tv_question_trunk));

        // Tapping the tip row, not a question, starts studying every listed wrong question in a
        // pager.
        wrong.performItemClick(wrong.getChildAt(0), 0, 0);
        Activity study = opened(book);
        assertTrue(String.valueOf(study), study instanceof StudyWrongQuestionActivity);
        ViewPager questions = study.findViewById(R.id.vp_pager);
        View apple = questions.getChildAt(0);
        // The apple question is answered with "B. apple", which is right; the banana question
        // below gets the same choice, which is wrong, so exactly one question should leave the
        // book.
        withText(apple, "B. apple").performClick();
        withText(apple, "检查").performClick();
        assertEquals("回答正确", text(study.getWindow().getDecorView(), R.id.tv_result_tip1));
        withText(apple, "继续").performClick();
        // One second of main-looper time lets the pager move to the next page before child 1 is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View banana = questions.getChildAt(1);
        withText(banana, "B. apple").performClick();
        withText(banana, "检查").performClick();
        assertEquals("回答错误", text(study.getWindow().getDecorView(), R.id.tv_result_tip1));
        // The last question shows a submit button instead of continue, and it opens the result
        // screen.
        withText(banana, "提交").performClick();

        Activity result = opened(study);
        assertTrue(String.valueOf(result), result instanceof WrongStudyResultActivity);
        assertEquals("答对1道题，已移出错题本，继续加油！", text(result.getWindow().getDecorView(), R.id.tv_result));
        // Only the question answered right, w1, is named in the delete request.
        String removed = received("exercise/question/deletefeedbackquestion");
        assertTrue(removed, removed.contains("\"question_guid\":\"w1\"") && removed.contains("\"type\":2"));
        // the book keeps the one still wrong
        ShadowLooper.idleMainLooper();
        // The same ListView object is read again, so this checks that the book reloaded in place
        // after the study screens closed.
        assertEquals("点我消灭以下1道错题", text(wrong.getChildAt(0), R.id.tv_question_tip));
        assertEquals("香蕉用英语怎么说？", text(wrong.getChildAt(1), R.id.tv_question_trunk));
    }

    @Test
    public void aWrongQuestionIsTakenOutAndAFavouriteIsReviewed() throws Exception {
        Activity book = wrongQuestionBook();
        ListView wrong = questionList(book, 0);
        // Position 2 is the banana question, because the tip row takes position 0.
        wrong.performItemClick(wrong.getChildAt(2), 2, 2);
        Activity review = opened(book);
        assertTrue(String.valueOf(review), review instanceof QuestionWrongActivity);
        View shown = review.getWindow().getDecorView();
        assertEquals("回答错误", text(shown, R.id.tv_result_tip1));
        // The expected option text includes its trailing newline, because that is how the view
        // holds it.
        assertNotNull(withText(shown, "A. banana\n"));
        review.findViewById(R.id.tv_remove_question).performClick();
        // The removal request is sent asynchronously, so the test polls until the backend has
        // recorded it; it names w2, the banana question.
        assertTrue(waitFor(() -> received("exercise/question/deletefeedbackquestion") != null));
        assertTrue(received("exercise/question/deletefeedbackquestion").contains("\"question_guid\":\"w2\""));
        review.findViewById(R.id.tv_back).performClick();
        assertTrue(review.isFinishing());

        // Switching to the favourites tab makes the pager's page 1 the one to read.
        book.findViewById(R.id.tv_collection_question).performClick();
        ListView favourites = questionList(book, 1);
        assertEquals("苹果用英语怎么说？", text(favourites.getChildAt(0), R.id.tv_question_trunk));
        favourites.performItemClick(favourites.getChildAt(0), 0, 0);
        Activity favourite = opened(book);
        assertTrue(String.valueOf(favourite), favourite instanceof QuestionCollectionActivity);
        assertNotNull(withText(favourite.findViewById(R.id.vp_pager), "苹果用英语怎么说？"));
    }

    @Test
    public void theHomePromotionOpensTheFeedbackPagesWithTheirLists() throws Exception {
        Activity frame = home();
        // The promotion dialog appears only after home has loaded its data, so its image is polled
        // for.
        assertTrue(waitFor(() -> promotion() != null));
        promotion().performClick();
        Activity feedback = opened(frame);
        assertTrue(String.valueOf(feedback), feedback instanceof FeedbackMainActivity);
        // Only the favourites count is waited on; the wrong-question count is then expected to be
        // set already.
        assertTrue(waitFor(() -> "收藏（2）".contentEquals(text(feedback.getWindow().getDecorView(), R.id.tv_collected_question))));
        assertEquals("错题（2）", text(feedback.getWindow().getDecorView(), R.id.tv_error_question));

        feedback.findViewById(R.id.tv_collected_question).performClick();
        Activity favourites = opened(feedback);
        assertTrue(String.valueOf(favourites), favourites instanceof CollectionQuestionListActivity);
        assertTrue(waitFor(() -> withText(favourites.findViewById(R.id.vp_wrong_page), "香蕉用英语怎么说？") != null));
        // Closing the favourites list returns to the feedback page, whose second button is tapped
        // next.
        favourites.findViewById(R.id.tv_back).performClick();

        feedback.findViewById(R.id.tv_error_question).performClick();
        Activity wrong = opened(feedback);
        assertTrue(String.valueOf(wrong), wrong instanceof WrongQuestionListActivity);
        assertTrue(waitFor(() -> withText(wrong.findViewById(R.id.vp_wrong_page), "点我消灭以下2道错题") != null));
        // The counts above come from this request.
        assertNotNull(received("exercise/question/getfeedbackquestioncount"));
    }

    /** Home 错题本. */
    private static Activity wrongQuestionBook() throws Exception {
        Activity frame = home();
        // The home button for the wrong-question book opens CollectionWrongQuestionActivity, which
        // the next lines check.
        frame.findViewById(R.id.tv_course_wrong).performClick();
        Activity book = opened(frame);
        assertTrue(String.valueOf(book), book instanceof CollectionWrongQuestionActivity);
        return book;
    }

    /** The list of the book's tab (0 wrong questions, 1 favourites), loaded. */
    private static ListView questionList(Activity book, int tab) throws InterruptedException {
        // The pager's child at the tab index holds that tab's list, so both pages must already
        // have been created.
        ListView list = ((ViewPager) book.findViewById(R.id.vp_collection_wrong_question)).getChildAt(tab)
                .findViewById(R.id.plv_questions);
        // This waits until the adapter holds more than two entries; for tab 0 these are the tip
        // row and the two questions.
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 2));
        // A short idle lets the list lay out its child views, so getChildAt returns rows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list;
    }

    /** The picture of the promotion shown over the home frame. */
    private static View promotion() {
        // Scans every shown dialog and returns the image of the first one still showing that has
        // it; it returns null until then, which is why callers poll.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.iv_img) != null) return dialog.findViewById(R.id.iv_img);
        }
        return null;
    }

    /**
     * Returns the body of the first request to this path, or null if there was none, so it can be
     * polled inside waitFor.
     */
    private String received(String path) {
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) return r.body;
        }
        return null;
    }
}
