package com.pelbelor.fep.aphone.activity.course;

import static com.pelbelor.fep.aphone.AppDriver.backend;
import static com.pelbelor.fep.aphone.AppDriver.frame;
import static com.pelbelor.fep.aphone.AppDriver.stop;
import static com.pelbelor.fep.aphone.AppDriver.waitFor;
import static com.pelbelor.fep.aphone.activity.course.CourseDriving.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.e.oraleval.core.util.ChannelUtils;
import com.pelbelor.fep.aphone.AppDriver;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

/** Course study: from the course home's pie through a unit's study guide to each resource's submit. */
@RunWith(RobolectricTestRunner.class)
public class CourseStudyJobTest {

    private BackendServer backend;
    private ScoringServer scoring;

    @After
    public void tearDown() throws Exception {
        stop(backend);
        reset();
        // Only the spoken tests start scoring; the property and the audio source are set only
        // there, so they are cleared with it.
        if (scoring != null) {
            scoring.close();
            System.clearProperty(ChannelUtils.PROPERTY);
            ShadowAudioRecord.clearSource();
        }
    }

    /** The free user opens 背单词 on the course home, its free unit, and learns its words to the study record. */
    @Test
    public void wordsOfAFreeUnitAreLearntToTheStudyRecord() throws Exception {
        backend = backend("start", "course");
        // Drains the launch's starts, so next() below sees only the tap's.
        Activity frame = begin(frame());
        frame.findViewById(R.id.tv_recite_words).performClick();
        Activity units = next(frame);
        assertEquals("背单词", ((TextView) units.findViewById(R.id.tv_title)).getText().toString());
        Activity guide = unit(units, 0);
        assertEquals("Unit 1 Hello", ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());

        Activity words = chapter(guide, 0);
        assertTrue(String.valueOf(words), words instanceof WordsActivity);
        assertTrue(waitFor(() -> words.findViewById(R.id.tv_word) != null));
        assertEquals("hello", ((TextView) words.findViewById(R.id.tv_word)).getText().toString());
        words.findViewById(R.id.bt_next).performClick();
        // Lets the pager's move run before its page is read.
        ShadowLooper.idleMainLooper();
        // Item 1 is the second word.
        assertEquals(1, ((ViewPager) words.findViewById(R.id.vp_words)).getCurrentItem());
        assertTrue(AppDriver.withText(words.findViewById(R.id.vp_words), "red") != null);
        // On the last word, the button submits the study record instead of paging.
        words.findViewById(R.id.bt_next).performClick();
        // The submit goes out from another thread, so it is polled for.
        assertTrue(waitFor(() -> received("course/inner/submitresourcesstudyrecord") != null));
        assertTrue(received("course/inner/submitresourcesstudyrecord").body.contains("\"module_id\":101"));
        // The same instance comes back only because the guide is singleTask and open() reuses it.
        Activity back = next(words);
        assertTrue(back == guide);
    }

    /** A locked unit (lock 2) of 早读 shows the member dialog to the free user of "start", and no guide opens. */
    @Test
    public void aLockedUnitShowsTheMemberDialogToAFreeUser() throws Exception {
        backend = backend("start", "course");
        // Pie index 3 is 早读.
        Activity units = pie(begin(frame()), 3);
        AdapterView<?> list = units.findViewById(R.id.zlv_units);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 2));
        // Position 2 is the second unit, the one guide(frame(), 3, 1) opens in the next test,
        // since units start at position 1.
        item(list, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppDriver.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "免费用户还不能使用该功能哦") != null);
        // Peeked, not taken: no start is queued at all.
        assertEquals(null, Shadows.shadowOf(units).peekNextStartedActivity());
    }

    /** The same unit opens for a user whose purviews (this test's data) hold 早读's key. */
    @Test
    public void aLockedUnitOpensForAPurviewThatGrantsIt() throws Exception {
        backend = backend("course-member", "start", "course");
        Activity guide = guide(frame(), 3, 1);
        assertTrue(String.valueOf(guide), guide instanceof StudyGuideActivity);
        assertEquals("Unit 2 Colours", ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(received("course/inner/getcatalogresourcesbox").body.contains("\"catalog_id\":32"));
    }

    /** At the unit's end, its treasure box is opened and shows the reward. */
    @Test
    public void theUnitsTreasureBoxIsOpened() throws Exception {
        backend = backend("start", "course");
        Activity guide = guide(frame(), 3, 0);
        ViewGroup chapters = guide.findViewById(R.id.ll_guide);
        assertTrue(waitFor(() -> chapters.getChildCount() == 9));
        chapters.getChildAt(8).findViewById(R.id.iv_treasure_box).performClick();
        assertTrue(waitFor(() -> received("course/inner/submitopenbox") != null));
        assertTrue(received("course/inner/submitopenbox").body.contains("\"catalog_id\":31"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && AppDriver.withText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "获得阳光：* ×3") != null));
    }

    /** Practice questions: one right, one wrong; the result is submitted and the score page shows 50. */
    @Test
    public void practiceQuestionsWithOneWrongAnswerAreScored() throws Exception {
        backend = backend("start", "course");
        Activity guide = guide(frame(), 1, 0);
        Activity practice = chapter(guide, 1);
        assertTrue(String.valueOf(practice), practice instanceof PracticeQuestionActivity);

        // Each answer picks an option and presses the button twice, so the second call sees the
        // next question.
        answer(practice, "an apple");
        answer(practice, "grass");
        Activity score = next(practice);
        assertTrue(String.valueOf(score), score instanceof CourseQuestionScoreActivity);
        String body = received("course/inner/submitquestionresult").body;
        // Scores run to 10000: one of two right gives 5000, shown as "50".
        assertTrue(body, body.contains("\"module_id\":102") && body.contains("\"score\":5000"));
        assertEquals("50", ((TextView) score.findViewById(R.id.tv_score)).getText().toString());

        score.findViewById(R.id.btn_next).performClick();
        // The guide is singleTask, so returning to it gives the same instance.
        assertTrue(next(score) == guide);
    }

    /** A listening test: its text and translation, both sub-questions answered, submitted, and its results looked up. */
    @Test
    public void examQuestionsAreSubmittedAndTheirResultsShown() throws Exception {
        backend = backend("start", "course");
        Activity guide = guide(frame(), 5, 0);
        Activity exam = chapter(guide, 2);
        assertTrue(String.valueOf(exam), exam instanceof ExamQuestionActivity);

        exam.findViewById(R.id.iv_listen_cd).performClick();
        Activity translation = next(exam);
        assertTrue(String.valueOf(translation), translation instanceof LisTranslateActivity);
        assertEquals("Hello, Tom. This is my cat.", ((TextView) translation.findViewById(R.id.tv_english_txt)).getText().toString());
        translation.findViewById(R.id.tv_show_translate).performClick();
        assertEquals("你好，汤姆。这是我的猫。", ((TextView) translation.findViewById(R.id.tv_chinese_txt)).getText().toString());
        assertEquals(View.VISIBLE, translation.findViewById(R.id.rl_listen_translate).getVisibility());
        translation.findViewById(R.id.tv_back).performClick();

        // choose() only taps; the first sub-question's button is not pressed, and the pager is
        // moved by hand.
        choose(exam, "a boy");
        ((ViewPager) exam.findViewById(R.id.vp_questions)).setCurrentItem(1);
        // On the last sub-question, the button reads 提交.
        View submit = choose(exam, "a cat").findViewById(R.id.btn_next);
        assertEquals("提交", ((TextView) submit).getText().toString());
        submit.performClick();
        Activity score = next(exam);
        assertTrue(String.valueOf(score), score instanceof CourseQuestionScoreActivity);
        String body = received("course/inner/submitquestionresult").body;
        assertTrue(body, body.contains("\"module_id\":103") && body.contains("s2"));

        TextView results = score.findViewById(R.id.btn_retry);
        assertEquals("查看做题结果", results.getText().toString());
        results.performClick();
        Activity result = next(score);
        assertTrue(String.valueOf(result), result instanceof com.pelbelor.fep.aphone.activity.question.QuestionResultActivity);
        assertEquals("/1", ((TextView) result.findViewById(R.id.tv_total_page)).getText().toString());
    }

    /**
     * Spoken sentences: each is said into the microphone and scored by the scoring stand-in, the second one in
     * silence (the error path: it scores nothing and the lesson goes on); the lesson's result is submitted.
     */
    @Test
    public void spokenSentencesAreScoredOneByOneToTheLessonsSubmit() throws Exception {
        backend = backend("start", "course");
        scoring = ScoringServer.start();
        System.setProperty(ChannelUtils.PROPERTY, scoring.address());
        Activity guide = guide(frame(), 3, 0);
        Activity spoken = chapter(guide, 3);
        assertTrue(String.valueOf(spoken), spoken instanceof CourseSpokenEmigratedActivity);

        View recorder = spoken.findViewById(R.id.rv_talk_recorder);
        // Milliseconds of voice per sentence; 0 is silence, which takes the failure path.
        int[] speech = {1600, 0, 1600};
        for (int i = 0; i < speech.length; i++) {
            // The recorder shows again for each sentence, once the previous one is done.
            assertTrue("sentence " + i, runUntil(() -> recorder.getVisibility() == View.VISIBLE, 10000));
            speak(spoken, recorder, speech[i]);
            // A score dialog means the sentence scored; otherwise the failure dialog shows, with
            // its 继续.
            if (scoreDialog(spoken) != null) {
                gifEnds(spoken);
            } else {
                AppDriver.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续").performClick();
            }
        }
        assertTrue(runUntil(() -> received("course/inner/submitmodulewholeoraltestresult") != null, 6000));
        String body = received("course/inner/submitmodulewholeoraltestresult").body;
        assertTrue(body, body.contains("\"lesson_id\":41") && body.contains("\"module_id\":104"));
        // the two spoken sentences score full marks, the silent one nothing: 6666 of 10000, one star
        assertTrue(body, body.contains("\"score\":6666") && body.contains("\"star\":1"));
        // The sentences go in as a JSON string inside the body, hence the escaped quotes; the
        // silent one has zero begin, end and score.
        assertTrue(body, body.contains("Good morning, Miss Li.") && body.contains("I am fine, thank you.")
                && body.contains("\\\"sample\\\":\\\"How are you?\\\",\\\"begin\\\":0.0,\\\"end\\\":0.0,\\\"score\\\":0.0"));
        // the lesson's stars, with its buttons
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && AppDriver.withText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "再闯一遍") != null, 2000));
        // 继续学习 takes the lesson's gold with its study record; 再闯一遍 is the one that restarts it
        assertTrue(received("course/inner/submitresourcesstudyrecord") == null);
        AppDriver.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续学习").performClick();
        assertTrue(runUntil(() -> received("course/inner/submitresourcesstudyrecord") != null, 6000));
    }

    /** The unit's video is downloaded and played to its end (as the player reports it), then learnt to the record. */
    @Test
    public void aVideoIsWatchedToItsEnd() throws Exception {
        backend = backend("start", "course");
        // The video reports 3000 ms; run(4000) below is 80 steps (4000 ms), past its end, so
        // completion fires.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppConfig.getVideoPath(51)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity guide = guide(frame(), 2, 0);
        Activity video = chapter(guide, 4);
        assertTrue(String.valueOf(video), video instanceof VideoActivity);
        assertTrue(received("res/video/v51.mp4") != null);
        assertEquals("A song about colours", ((TextView) video.findViewById(R.id.tv_remark)).getText().toString());

        View goOn = video.findViewById(R.id.btn_continue);
        // Hidden until the video ends.
        assertEquals(View.GONE, goOn.getVisibility());
        run(4000);
        assertEquals(View.VISIBLE, goOn.getVisibility());
        goOn.performClick();
        assertTrue(next(video) == guide);
        String body = received("course/inner/submitresourcesstudyrecord").body;
        assertTrue(body, body.contains("\"module_id\":105") && body.contains("\"score\":10000"));
    }

    /** Look and listen: the material's pages, each with its text and sound, paged through to the study record. */
    @Test
    public void materialsAreLookedAtAndListenedTo() throws Exception {
        backend = backend("start", "course");
        // The pages' sounds need a length, or they would not end.
        sounds();
        Activity guide = guide(frame(), 4, 0);
        Activity watch = chapter(guide, 8);
        assertTrue(String.valueOf(watch), watch instanceof WatchQueActivity);
        ViewPager pages = watch.findViewById(R.id.vp_ques);
        View next = watch.findViewById(R.id.btn_next);
        assertTrue(AppDriver.withText(pages, "This is a red apple.") != null);
        // Hidden on the first page and shown on the last (the second).
        assertEquals(View.GONE, next.getVisibility());
        pages.setCurrentItem(1);
        // As long as sounds() makes each sound last.
        run(500);
        assertTrue(AppDriver.withText(pages, "The sky is blue.") != null);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertTrue(next(watch) == guide);
        String body = received("course/inner/submitresourcesstudyrecord").body;
        assertTrue(body, body.contains("\"module_id\":109") && body.contains("\"score\":10000"));
    }

    /** Read-aloud: each sentence of the lesson read into the microphone and scored, then the lesson to the record. */
    @Test
    public void aLessonIsReadAloudSentenceBySentence() throws Exception {
        backend = backend("start", "course");
        scoring = ScoringServer.start();
        System.setProperty(ChannelUtils.PROPERTY, scoring.address());
        Activity guide = guide(frame(), 4, 0);
        Activity read = chapter(guide, 5);
        assertTrue(String.valueOf(read), read instanceof ReadLessonActivity);

        TextView sentence = read.findViewById(R.id.tv_lesson_sentence);
        View next = read.findViewById(R.id.bt_next);
        String[] sentences = {"Good morning, Miss Li.", "How are you?", "I am fine, thank you."};
        for (String text : sentences) {
            run(500);
            assertEquals(text, sentence.getText().toString());
            // Disabled until the sentence is scored.
            assertTrue(!next.isEnabled());
            speak(read, read.findViewById(R.id.rv_recorder), 1600);
            gifEnds(read);
            assertTrue(next.isEnabled());
            next.performClick();
        }
        assertTrue(next(read) == guide);
        // One simple oral submit per sentence.
        assertEquals(3, count("course/inner/submitmodulesimpleoralresult"));
        String body = received("course/inner/submitresourcesstudyrecord").body;
        assertTrue(body, body.contains("\"module_id\":106") && body.contains("\"score\":10000"));
    }

    /** Reciting the lesson's text page: each of its sentences said into the microphone and scored, to the submits. */
    @Test
    public void aTextIsRecitedSentenceBySentence() throws Exception {
        // The label's line break is part of the expected text.
        textBook(6, CourseReciteBookActivity.class, "退出\n背诵", "继续学习", 107);
    }

    /** Reading the lesson's text page fluently (熟读), sentence by sentence, to the submits. */
    @Test
    public void aTextIsReadFluentlySentenceBySentence() throws Exception {
        textBook(7, CourseReadBookActivity.class, "退出\n熟读", "再读一遍", 108);
    }

    /**
     * The text-book chapter's page (its data, image and sounds loaded from the stand-in): the mode's button, then each
     * sentence region said into the microphone; the lesson's result (submitwholeoraltest) and, with the stars dialog's
     * button that goes on, the module's (request 197) are submitted and the guide comes back.
     */
    private void textBook(int chapter, Class<?> screen, String modeOn, String goOn, int moduleId) throws Exception {
        backend = backend("start", "course");
        scoring = ScoringServer.start();
        System.setProperty(ChannelUtils.PROPERTY, scoring.address());
        // Pie 0 (语法训练), first unit.
        Activity guide = guide(frame(), 0, 0);
        Activity book = chapter(guide, chapter);
        assertTrue(String.valueOf(book), screen.isInstance(book));
        TextView mode = book.findViewById(R.id.tv_right_exam);
        // the page shows once its data, image and sounds are loaded
        assertTrue(runUntil(() -> AppDriver.find(book.getWindow().getDecorView(), BookImageClickView.class) != null
                && "init".equals(AppDriver.find(book.getWindow().getDecorView(), BookImageClickView.class).getTag()), 4000));
        // The mode's button switches the page to the mode and changes its label.
        mode.performClick();
        assertEquals(modeOn, mode.getText().toString());
        View recorder = book.findViewById(R.id.rv_micphone);
        // Three sentence regions, with a second of clock between them.
        for (int i = 0; i < 3; i++) {
            run(1000);
            speak(book, recorder, 1600);
            gifEnds(book);
        }
        assertTrue(runUntil(() -> received("oral/spokenmanager/submitwholeoraltest") != null, 3000));
        String lesson = received("oral/spokenmanager/submitwholeoraltest").body;
        assertTrue(lesson, lesson.contains("\"lesson_id\":41") && lesson.contains("\"score\":10000")
                && lesson.contains("Good morning, Miss Li.") && lesson.contains("How are you?") && lesson.contains("I am fine, thank you."));

        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && AppDriver.withText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), goOn) != null, 2000));
        AppDriver.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), goOn).performClick();
        assertTrue(next(book) == guide);
        String module = received("course/inner/submitmodulewholeoraltestresult").body;
        assertTrue(module, module.contains("\"module_id\":" + moduleId) && module.contains("\"score\":10000"));
        module = received("course/inner/submitresourcesstudyrecord").body;
        assertTrue(module, module.contains("\"module_id\":" + moduleId));
    }

    /**
     * How many requests went to this path.
     */
    private int count(String path) {
        int n = 0;
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) n++;
        }
        return n;
    }

    /**
     * The first request to this path, or null if none went there; later ones to the same path are
     * not looked at.
     */
    private BackendServer.Received received(String path) {
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) return r;
        }
        return null;
    }

    /**
     * From the home frame: the course home's pie button (clockwise from the top: 0 语法训练, 1 阅读训练, 2 课前预习,
     * 3 早读, 4 课后巩固, 5 听力训练), then the unit at this position of the list it opens.
     */
    private static Activity guide(Activity frame, int pieIndex, int unit) throws Exception {
        // Drains the launch's starts before the pie is tapped.
        return unit(pie(begin(frame), pieIndex), unit);
    }

    /** The unit at this position of a units list (UnitPartListActivity) or of the first course (PracticeListActivity). */
    private static Activity unit(Activity units, int unit) throws Exception {
        if (units instanceof PracticeListActivity) {
            ListView courses = units.findViewById(R.id.lv_practice);
            assertTrue(waitFor(() -> courses.getAdapter().getCount() > 0));
            View course = courses.getAdapter().getView(0, null, courses);
            assertEquals("Reading A", ((TextView) course.findViewById(R.id.tv_practice_tip)).getText().toString());
            // Only the first course's two items: unit 0 picks the first, and any other unit the
            // second.
            course.findViewById(unit == 0 ? R.id.rl_item1 : R.id.rl_item2).performClick();
        } else {
            assertTrue(String.valueOf(units), units instanceof UnitPartListActivity);
            AdapterView<?> list = units.findViewById(R.id.zlv_units);
            assertTrue(waitFor(() -> list.getAdapter().getCount() > 2));
            // The list's position 0 is not a unit, so unit n is at position n + 1.
            item(list, unit + 1);
        }
        return next(units);
    }
}
