/*
 * Drives word dictation end to end in Robolectric. preview() clicks the home's dictation icon and
 * returns the preview screen once its pager holds two words. The first test pages through the
 * words and switches units through the directory dialog. It then dictates two words by typing into
 * the result field and reads the score screen. The second test checks that an empty answer keeps
 * the user on the first word. received() reads the request bodies the backend recorded, so request
 * assertions rely on setUp having started it.
 */
package com.pelbelor.fep.aphone.activity.study;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/**
 * Word dictation, behind ZHL_BEI_WORD: the home's dictation button, the words of a unit previewed, another unit
 * chosen from the directory, the words dictated (the handwriting stand-in has no recogniser, so the user types each
 * word into the result field) and the result with its score.
 */
@RunWith(RobolectricTestRunner.class)
public class WordDictationJobTest {
    /**
     * Created fresh in setUp and stopped in tearDown; received() searches its log of requests.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The named data sets are what the screens show; the tests expect two units, each with two
        // words.
        backend = backend("dictation", "start");
        // Reports external storage as mounted for the whole test, so code that checks
        // Environment.getExternalStorageState() sees MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source the shadow player is asked about gets a duration of 800 ms and no
        // preparation delay, so idling the looper for a second runs any played audio to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        bindRecognizer();
    }

    @After
    public void tearDown() {
        closeAll();
        stop(backend);
    }

    @Test
    public void previewAUnitChooseAnotherAndDictateTwoWords() throws Exception {
        // By the time preview() returns, the pager already has both words and the main looper has
        // idled for one second.
        Activity preview = preview();
        ViewPager pager = preview.findViewById(R.id.vp_words);
        // findViewById returns the first matching child, which at item 0 is the page for "apple".
        assertEquals("apple", ((TextView) pager.findViewById(R.id.tv_word)).getText().toString());
        // The first unit loads with catalog_id 301 in the request body.
        assertTrue(received("course/inner/getwordlistbycatalogid").contains("\"catalog_id\":301"));
        pager.setCurrentItem(1);
        // Idling lets the page change and any page-bound work finish before the text is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The test takes the pager's last child as the page for item 1, which should show "book".
        assertEquals("book", ((TextView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.tv_word)).getText().toString());

        // the unit directory: Unit 2 loads its words
        preview.findViewById(R.id.tv_directory).performClick();
        ShadowLooper.idleMainLooper();
        // The directory dialog is found by its fragment tag "DD" in the preview's support fragment
        // manager.
        DialogFragment directory = (DialogFragment) ((FragmentActivity) preview).getSupportFragmentManager().findFragmentByTag("DD");
        ListView units = directory.getDialog().findViewById(R.id.lv_unit);
        assertEquals(2, units.getCount());
        // performItemClick needs a row view, so the adapter builds one for position 1, the second
        // of the two units.
        units.performItemClick(units.getAdapter().getView(1, null, units), 1, 1);
        // received() returns the last body sent to the path, so this sees the newer request, for
        // catalog_id 302.
        assertTrue(waitFor(() -> received("course/inner/getwordlistbycatalogid").contains("\"catalog_id\":302")));
        // Waits for the new unit's two words to reach the adapter; the result is not asserted.
        waitFor(() -> pager.getAdapter().getCount() == 2);

        // dictation: one word right, one wrong
        preview.findViewById(R.id.btn_start_dictation).performClick();
        Activity writing = next(preview);
        assertTrue(String.valueOf(writing), writing instanceof WordHandwritingActivity);
        EditText result = writing.findViewById(R.id.tv_result);
        TextView check = writing.findViewById(R.id.btn_next);
        // The button starts as "检查" (check). Checking a typed word turns it to "下一个" (next), and
        // pressing it again moves to page 2.
        assertEquals("检查", check.getText().toString());
        result.setText("apple");
        check.performClick();
        assertEquals("下一个", check.getText().toString());
        check.performClick();
        assertEquals("2", ((TextView) writing.findViewById(R.id.tv_current_page)).getText().toString());
        // A misspelling shows the correct answer. On the last word the button becomes "提交"
        // (submit) instead of next.
        result.setText("bok");
        check.performClick();
        assertEquals("正确答案：book", ((TextView) writing.findViewById(R.id.tv_answer)).getText().toString());
        assertEquals("提交", check.getText().toString());
        check.performClick();

        Activity score = next(writing);
        assertTrue(String.valueOf(score), score instanceof HandwritingResultActivity);
        // Two seconds of idling give the result screen time to fill its score before it is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // One right out of two words: 1 / 2 × 100 = 50.
        assertEquals("50", ((TextView) score.findViewById(R.id.tv_score_num)).getText().toString());
        assertEquals("正确 1 个，错误 1 个", ((TextView) score.findViewById(R.id.tv_result)).getText().toString());
        ListView words = score.findViewById(R.id.lv_words);
        assertEquals(2, words.getCount());
        // Row 1 is the wrong word, and it repeats its correct answer.
        TextView second = words.getAdapter().getView(1, null, words).findViewById(R.id.tv_answer);
        assertEquals("正确答案：book", second.getText().toString());
    }

    @Test
    public void checkingWithNothingWrittenAsksForTheWord() throws Exception {
        Activity preview = preview();
        preview.findViewById(R.id.btn_start_dictation).performClick();
        Activity writing = next(preview);
        TextView check = writing.findViewById(R.id.btn_next);
        // Checking with the field empty shows a toast, and it neither advances the page nor
        // changes the button.
        check.performClick();
        assertEquals("你还没有写下单词哦", ShadowToast.getTextOfLatestToast());
        // still writing the first word
        assertEquals("检查", check.getText().toString());
        assertEquals("1", ((TextView) writing.findViewById(R.id.tv_current_page)).getText().toString());
    }

    /** From the home's dictation button to the first unit's words */
    private Activity preview() throws Exception {
        Activity frame = frame();
        while (shadowOf(frame).getNextStartedActivity() != null) ;
        frame.findViewById(R.id.iv_word_dictate).performClick();
        Activity preview = next(frame);
        assertTrue(String.valueOf(preview), preview instanceof WordPreviewActivity);
        ViewPager pager = preview.findViewById(R.id.vp_words);
        // Waits until the adapter exists and holds both words of the first unit.
        assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return preview;
    }

    /** The body of the last request to this path, or "" */
    private String received(String path) {
        // Returns "" when the path was never hit, so a contains() assertion fails instead of
        // throwing. Later matches overwrite earlier ones, so the last request wins.
        String body = "";
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) body = r.body;
        return body;
    }
}
