/*
 * Drives the dictionary and the study-tools screens from the home frame under Robolectric, against
 * a backend server on the "studytools" and "start" data. Setup also reports external storage as
 * mounted and gives every media source an 800 ms duration with no preparation delay, so taps can
 * start playback. The tests type into fields, run the main looper, and check both the shown text
 * and the request bodies the backend logged. open empties the frame's queue of started activities
 * before tapping a link, so next() returns the screen that link opened.
 */
package com.pelbelor.fep.aphone.activity.study;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelbelor.fep.aphone.fragment.study.StudyToolsCalendarFragment;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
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
 * The dictionary (DictionaryActivity, open to all) and the study tools (StudyToolsActivity, behind ZHL_LEARNING_TOOL)
 * from the home's links.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyToolsJobTest {
    /**
     * Backend server for one test; count() and bodies() read its received() log.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = backend("studytools", "start");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(800, 0) is duration 800 ms with preparation delay 0. A check 100 ms after a
        // tap therefore falls inside playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
    }

    @After
    public void tearDown() {
        // All screens are closed before the backend stops.
        closeAll();
        stop(backend);
    }

    @Test
    public void dictionaryLooksUpAWordThenASentence() throws Exception {
        Activity dictionary = open(R.id.tv_dictionary);
        assertTrue(String.valueOf(dictionary), dictionary instanceof DictionaryActivity);
        TextView content = dictionary.findViewById(R.id.tv_content);

        lookUp(dictionary, "apple");
        assertEquals("英 [ ˈæpl ]", text(dictionary, R.id.tv_phonogram_en));
        assertEquals("美 [ ˈæpəl ]", text(dictionary, R.id.tv_phonogram_us));
        assertEquals("n. 苹果", text(dictionary, R.id.tv_translate_content));
        assertEquals("复数：apples", text(dictionary, R.id.tv_other_forms));
        // isShown is true only when the view and every ancestor are visible.
        assertTrue(dictionary.findViewById(R.id.ll_phonogram_en).isShown());

        // the sentence shows only its own result: no phonetics or word forms left from the word
        lookUp(dictionary, "Good morning.");
        assertEquals("Good morning.", content.getText().toString());
        assertEquals("早上好。", text(dictionary, R.id.tv_translate_content));
        assertEquals(View.GONE, dictionary.findViewById(R.id.ll_phonogram_en).getVisibility());
        assertEquals(View.GONE, dictionary.findViewById(R.id.ll_phonogram_us).getVisibility());
        assertEquals(View.GONE, dictionary.findViewById(R.id.tv_other_forms).getVisibility());
        // One request per lookup: the word and the sentence make 2.
        assertEquals(2, count("resource/book/getbaidutranslateresult"));
        // bodies joins every matching body, so contains passes if any lookup sent this text.
        assertTrue(bodies("resource/book/getbaidutranslateresult").contains("\"text\":\"Good morning.\""));
    }

    @Test
    public void dictionaryRefusesAnEmptyQuery() throws Exception {
        Activity dictionary = open(R.id.tv_dictionary);
        ((EditText) dictionary.findViewById(R.id.et_dictionary)).setText("  ");
        dictionary.findViewById(R.id.btn_inquiry).performClick();
        // Runs the click's queued work so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("查询内容不能为空哦", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("resource/book/getbaidutranslateresult"));
        assertEquals(View.GONE, dictionary.findViewById(R.id.sv_translate).getVisibility());
    }

    @Test
    public void studyToolsFourPartsAndSearch() throws Exception {
        Activity tools = open(R.id.tv_study_tool);
        assertTrue(String.valueOf(tools), tools instanceof StudyToolsActivity);
        RecyclerView parts = tools.findViewById(R.id.recyclerView);
        // Four part views, one for each of words, numbers, time and calendar.
        assertTrue(waitFor(() -> parts.getChildCount() == 4));

        // words: the first part's words, each played when tapped
        ListView words = tools.findViewById(R.id.list_view);
        // The adapter is null until the words load, so it is checked before getCount.
        assertTrue(waitFor(() -> words.getAdapter() != null && words.getAdapter().getCount() == 2));
        assertTrue(bodies("course/inner/getbookwordlist").contains("\"material_ids\":[61,62]"));
        // getView builds row 1 directly from the adapter, so it does not depend on which rows are
        // laid out.
        View dog = words.getAdapter().getView(1, null, words);
        assertEquals("dog", ((TextView) dog.findViewById(R.id.tv_en)).getText().toString());
        assertEquals("狗", ((TextView) dog.findViewById(R.id.tv_cn)).getText().toString());
        words.performItemClick(words.getChildAt(0), 0, 0);
        // 100 ms into an 800 ms track, so the player is still playing.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(playing());

        // numbers: 0 to 100 in words; others are refused
        assertEquals("数字", ((TextView) parts.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        parts.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        EditText number = tools.findViewById(R.id.et_search);
        number.setText("21");
        // Runs work posted within a second after the text change, which is where the words are
        // filled in.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("twenty-one", text(tools, R.id.tv_cardinals));
        assertEquals("twenty-first", text(tools, R.id.tv_ordinals));
        number.setText("101");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("请输入0~100的整数", ShadowToast.getTextOfLatestToast());
        // Out-of-range input leaves the previous words in place.
        assertEquals("twenty-one", text(tools, R.id.tv_cardinals));

        // time: the wheel's time, in words
        parts.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        View picker = tools.findViewById(R.id.timePicker);
        NumberPicker hour = find(picker, NumberPicker.class);
        // Takes the time picker's second child as the minute wheel.
        NumberPicker minute = (NumberPicker) ((android.view.ViewGroup) picker).getChildAt(1);
        // Zero-padded, so hour 9 and minute 5 must show as "09:05".
        assertEquals(String.format("%02d:%02d", hour.getValue(), minute.getValue()), text(tools, R.id.tv_time));
        // on the hour it reads "two o'clock"
        assertTrue(text(tools, R.id.tv_caseTwo).matches("[a-z' -]+"));

        // calendar: the next month, a day of it in English
        parts.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        // The calendar's views live in its fragment, found through the fragment manager.
        View calendar = calendarFragment(tools).getView();
        String month = ((TextView) calendar.findViewById(R.id.tv_yearMonth)).getText().toString();
        calendar.findViewById(R.id.iv_right).performClick();
        assertNotEquals(month, ((TextView) calendar.findViewById(R.id.tv_yearMonth)).getText().toString());
        // Taps the first view in the grid whose text is "15".
        withText(calendar.findViewById(R.id.calendarView), "15").performClick();
        // Expects a capitalised month, " 15," and four digits with no space after the comma, then
        // a newline and a capitalised word.
        assertTrue(((TextView) calendar.findViewById(R.id.tv_en)).getText().toString().matches("[A-Z][a-z]+ 15,\\d{4}\\n[A-Z][a-z]+"));

        // the tools' search: a word found and played
        tools.findViewById(R.id.tv_search).performClick();
        Activity search = next(tools);
        assertTrue(String.valueOf(search), search instanceof StudyToolsSearchActivity);
        ((EditText) search.findViewById(R.id.et_search)).setText("dog");
        // Runs work posted within a second of typing before the results are awaited.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView results = search.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> results.getChildCount() == 1));
        assertTrue(bodies("course/inner/getstudytoolmaterial").contains("\"cond\":\"dog\""));
        assertNotNull(withText(results, "狗"));
        results.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(playing());
    }

    private Activity open(int link) throws Exception {
        Activity frame = frame();
        while (shadowOf(frame).getNextStartedActivity() != null) ;
        // The empty loop above pops queued started intents until none are left, so next() sees
        // only the one this click starts.
        frame.findViewById(link).performClick();
        return next(frame);
    }

    private void lookUp(Activity dictionary, String query) throws Exception {
        // Taking the count first means a new request must arrive, and content must match the
        // query. Without both, the previous lookup's result could pass the wait.
        int before = count("resource/book/getbaidutranslateresult");
        ((EditText) dictionary.findViewById(R.id.et_dictionary)).setText(query);
        dictionary.findViewById(R.id.btn_inquiry).performClick();
        TextView content = dictionary.findViewById(R.id.tv_content);
        assertTrue(waitFor(() -> count("resource/book/getbaidutranslateresult") > before && query.contentEquals(content.getText())));
    }

    private static Fragment calendarFragment(Activity tools) {
        // Throws an AssertionError if no fragment is a StudyToolsCalendarFragment.
        for (Fragment f : ((FragmentActivity) tools).getSupportFragmentManager().getFragments()) {
            if (f instanceof StudyToolsCalendarFragment) return f;
        }
        throw new AssertionError("no calendar");
    }

    private static boolean playing() {
        // Reads the player field of the controller's shared instance. A null field means nothing
        // has been played, which counts as not playing.
        MediaPlayer player = MediaPlayerController.getInstance().player;
        return player != null && player.isPlaying();
    }

    private int count(String path) {
        int n = 0;
        // Counts only exact path matches.
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) n++;
        return n;
    }

    private String bodies(String path) {
        StringBuilder all = new StringBuilder();
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) all.append(r.body).append('\n');
        return all.toString();
    }
}
