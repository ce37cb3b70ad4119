/*
 * Runs a two-question paper from the home screen to the analysis screen under Robolectric, with a
 * backend server and a scoring server started for each test. startFirstPaper() does the shared
 * navigation up to the exam screen; the tests then answer on the pager's pages and check what was
 * posted to submitpaperresult, found with body(). One test answers both questions and follows the
 * score and result screens; the other leaves the speaking question unanswered and checks that the
 * submit is refused. tearDown closes the screens first, while both servers are still running.
 */
package com.pelbelor.fep.aphone.activity.question;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static com.pelbelor.fep.aphone.StudyDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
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
import standin.oraleval.ScoringServer;

/**
 * Papers (home 同步测试 → PaperTestActicity → QuestionPaperInfoActivity → QuestionExamActivity → QuestionScoreActivity →
 * QuestionResultActivity), behind ZHL_EXAMINATION, which the "papers" data grants: a paper of a speaking question
 * (scored by the scoring stand-in) and a choice question answered wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperJobTest {
    private BackendServer backend;
    private ScoringServer scoring;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        backend = backend("papers", "start");
        scoring = scoring();
    }

    @After
    public void tearDown() throws Exception {
        closeScreens();
        stopScoring(scoring);
        stop(backend);
    }

    @Test
    public void aPaperIsAnsweredSubmittedScoredAndAnalysed() throws Exception {
        Activity exam = startFirstPaper();
        ViewPager pager = exam.findViewById(R.id.vp_pager);
        // The pager's children are the question pages in order: child 0 the speaking question,
        // child 1 the choice question.
        View speaking = pager.getChildAt(0);
        assertEquals("Good morning", ((TextView) speaking.findViewById(R.id.tv_word_eng)).getText().toString());
        microphone(1600);
        assertTrue(holdToSpeak(speaking.findViewById(R.id.rv_recorder), 2500, () -> scoreDialog((FragmentActivity) exam) != null));
        gifEnds((FragmentActivity) exam);

        pager.setCurrentItem(1);
        // Idling the main looper lets the page change settle before child 1 is read.
        ShadowLooper.idleMainLooper();
        View choice = pager.getChildAt(1);
        // A. banana is the wrong option, so the choice question counts as wrong.
        withText(choice, "A. banana").performClick();
        withText(choice, "提交").performClick();

        Activity score = opened(exam);
        assertTrue(String.valueOf(score), score instanceof QuestionScoreActivity);
        String submitted = body("exercise/paper/submitpaperresult");
        assertTrue(submitted, submitted.contains("\"paper_id\":501"));
        assertTrue(submitted, submitted.contains("\"question_guids\":[\"q-speak\",\"q-choose\"]"));
        // One flag per guid, in the same order: the speaking question right (1), the choice
        // question wrong (0).
        assertTrue(submitted, submitted.contains("\"if_right\":[1,0]"));
        assertTrue(submitted, submitted.contains("\"total_score\":5000"));
        // Moving the main looper's clock two seconds runs the exam's delayed finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // the exam closes itself two seconds after the submit, so back leads out of the score screen
        assertTrue(exam.isFinishing());
        // The total sent as 5000 is shown as 50, one hundredth of it.
        assertEquals("50", text(score, R.id.tv_score));
        assertEquals("恭喜你获得了2智慧币", text(score, R.id.tv_reward));
        // The history list fills later; the wait's outcome is not asserted, and the next line
        // fails if the row never appears.
        waitFor(() -> score.findViewById(R.id.ll_history).getVisibility() == View.VISIBLE);
        assertNotNull(withText(score.findViewById(R.id.lv_history_score), "50分"));

        score.findViewById(R.id.btn_show_result).performClick();
        Activity result = opened(score);
        assertTrue(String.valueOf(result), result instanceof QuestionResultActivity);
        gifEnds((FragmentActivity) result);
        View analysis = result.findViewById(R.id.question_result_view);
        assertEquals("回答正确", text(result, R.id.tv_result_tip1));
        // the speaking question shows the score it kept: a smile for the first try
        ImageView firstTry = (ImageView) ((ViewGroup) ((ViewPager) result.findViewById(R.id.vp_pager)).getChildAt(0)
                .findViewById(R.id.ll_result)).getChildAt(0);
        // getCreatedFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.green_smile_face, shadowOf(firstTry.getDrawable()).getCreatedFromResId());
        ((ViewPager) result.findViewById(R.id.vp_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("回答错误", text(result, R.id.tv_result_tip1));
        // analysis was looked up before paging and is reused; the correct option is shown with a
        // trailing newline.
        assertNotNull(withText(analysis, "B. apple\n"));
        assertNotNull(withText(analysis, "apple 是苹果。"));
    }

    @Test
    public void submittingWithAQuestionUnansweredIsRefused() throws Exception {
        Activity exam = startFirstPaper();
        ViewPager pager = exam.findViewById(R.id.vp_pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        View choice = pager.getChildAt(1);
        withText(choice, "B. apple").performClick();
        withText(choice, "提交").performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(withText(dialog.getWindow().getDecorView(), "还有题目未完成，不能提交结果，是否立即查看？"));
        withText(dialog.getWindow().getDecorView(), "确定").performClick();
        // After 确定 the exam stays on its submit view, and nothing reaches submitpaperresult.
        assertEquals(View.VISIBLE, exam.findViewById(R.id.question_submit_view).getVisibility());
        assertNull(body("exercise/paper/submitpaperresult"));
        assertSame(exam, next(exam));
    }

    /** Home 同步测试, the first paper of the list, its info, 开始答题. */
    private Activity startFirstPaper() throws Exception {
        Activity frame = home();
        frame.findViewById(R.id.tv_course_exam).performClick();
        Activity papers = opened(frame);
        assertTrue(String.valueOf(papers), papers instanceof PaperTestActicity);
        ListView list = papers.findViewById(R.id.lv_paper_test);
        // The paper list loads from the server; the wait ends when it holds its two entries.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        // getView with a null convert view builds row 0 afresh, so its texts can be read and the
        // same view passed to performItemClick for position 0.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Unit 1 单元测试", text(first, R.id.tv_test_name));
        assertEquals("未做", text(first, R.id.tv_test_score));
        list.performItemClick(first, 0, 0);

        Activity info = opened(papers);
        assertTrue(String.valueOf(info), info instanceof QuestionPaperInfoActivity);
        assertEquals("本套试卷共2题， 答题时间为60分钟", text(info, R.id.tv_paper_info));
        info.findViewById(R.id.btn_do).performClick();
        Activity exam = opened(info);
        assertTrue(String.valueOf(exam), exam instanceof QuestionExamActivity);
        return exam;
    }

    /**
     * Returns the first recorded body for the path, or null; unlike the profile test's body(),
     * later requests do not replace it.
     */
    private String body(String path) {
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) return r.body;
        }
        return null;
    }
}
