package com.pelbelor.fep.aphone.activity.study;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.e.oraleval.core.util.ChannelUtils;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.ui.book.BookImageClickView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.RJReaderHelper;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

/**
 * The point-read book: from the home's book button (ReadBookActivity, behind the book SDK and ZHL_DIANDU_BOOK)
 * and from a notice's jump op 7 (ReadBookCampaignActivity, behind ZHL_DIANDU_EXERCISE), with the book's page and sound
 * downloaded from the backend stand-in and the recitation exam scored by the scoring stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBookJobTest {
    private BackendServer backend;
    private ScoringServer scoring;

    @Before
    public void setUp() throws Exception {
        // a fresh start holds no download state and no book SDK preparation left waiting for a reply that an earlier
        // test's end dropped (Robolectric keeps the app's static state from test to test)
        DownloadManager.releaseAll();
        DownloadTask.clearAll();
        for (String flag : new String[]{"loading", "ready", "synced"}) {
            Field field = RJReaderHelper.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        scoring = ScoringServer.start();
        System.setProperty(ChannelUtils.PROPERTY, scoring.address());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the device decodes every sound as 0.8 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        if (backend != null) stop(backend);
        scoring.close();
        System.clearProperty(ChannelUtils.PROPERTY);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void readBookSentencesTranslationReadAllAndExam() throws Exception {
        backend = backend("readbook", "start");
        Activity book = openBook(frame());
        BookImageClickView page = pageOf(book);
        assertTrue(paths().containsAll(List.of("resource/book/getpageinfo", "res/book/p1.png", "res/book/s1.mp3", "res/book/s2.mp3")));

        // two sentences tapped: each is marked and its sound plays
        tap(page, "Hello!");
        assertTrue(region(page, "Hello!").isSelected());
        assertTrue(playing());
        tap(page, "Good morning.");
        assertFalse(region(page, "Hello!").isSelected());
        assertTrue(region(page, "Good morning.").isSelected());
        assertTrue(playing());

        // translation mode: a tapped sentence shows its Chinese
        book.findViewById(R.id.tv_right_translate).performClick();
        tap(page, "Hello!");
        TextView translation = book.getWindow().getDecorView().findViewById(R.id.tv_translate);
        assertEquals("你好！", translation.getText().toString());
        assertTrue(translation.isShown());

        // 全文朗读 through the book (全书循环): the page is read sentence after sentence, each with its translation
        TextView readAll = book.findViewById(R.id.tv_right_read_all);
        readAll.performClick();
        assertEquals("退出\n播放", readAll.getText().toString());
        book.findViewById(R.id.tv_cycle_book).performClick();
        View progress = book.findViewById(R.id.pb_media_progress);
        List<String> shown = new ArrayList<>();
        translation.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
            }
        });
        for (int i = 0; i < 30 && !"finished".equals(progress.getTag()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(List.of("你好！", "早上好。"), shown);
        assertEquals("finished", progress.getTag());
        readAll.performClick();
        assertEquals("全文\n朗读", readAll.getText().toString());

        // 考一考: the sentences to recite are numbered; each is spoken and scored, then the result is shown and sent
        book.findViewById(R.id.tv_recitation).performClick();
        book.findViewById(R.id.tv_right_exam).performClick();
        assertEquals("退出", ((TextView) book.findViewById(R.id.tv_right_exam)).getText().toString());
        assertEquals("1", ((TextView) region(page, "Hello!")).getText().toString());
        assertEquals("2", ((TextView) region(page, "Good morning.")).getText().toString());
        View mic = book.findViewById(R.id.rv_micphone);
        speak(book, mic);
        assertTrue(region(page, "Good morning.").isSelected());
        speak(book, mic);
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("合格", ((TextView) result.findViewById(R.id.tv_exam_result)).getText().toString());
        assertEquals(3, ((RatingBar) result.findViewById(R.id.rb_exam_stars)).getRating(), 0);
        BackendServer.Received sent = received("oral/spokenmanager/submitwholeoraltest");
        assertTrue(sent.body, sent.body.contains("\"lesson_id\":71"));
        assertTrue(sent.body, sent.body.contains("Hello!") && sent.body.contains("Good morning."));
        assertTrue(sent.body, sent.body.contains("\"star\":3"));
    }

    @Test
    public void noticeJumpOp7OpensThePointReadExercise() throws Exception {
        backend = backend("readexercise", "readbook", "start");
        Activity frame = frame();
        TextView notice = frame.findViewById(R.id.tv_notice);
        waitFor(() -> "三年级点读练习上线了".contentEquals(notice.getText()));
        while (shadowOf(frame).getNextStartedActivity() != null) ;
        frame.findViewById(R.id.ll_notice).performClick();
        Activity book = next(frame);
        assertTrue(String.valueOf(book), book instanceof ReadBookCampaignActivity);
        BookImageClickView page = pageOf(book);
        // the exercise book of the op's grade and volume
        String version = received("resource/book/getbookversion").body;
        assertTrue(version, version.contains("\"exercise_type\":2") && version.contains("\"grade_id\":3"));

        tap(page, "Hello!");
        assertTrue(region(page, "Hello!").isSelected());
        assertTrue(playing());
        tap(page, "Good morning.");
        assertTrue(region(page, "Good morning.").isSelected());
        assertTrue(playing());
        // the 背诵 tab switches to the recitation bar, where 考一考 is
        book.findViewById(R.id.tv_recitation).performClick();
        assertTrue(book.findViewById(R.id.tv_recitation).isSelected());
    }

    @Test
    public void aSentenceWithoutChineseShowsNoTranslation() throws Exception {
        // the page's second sentence stands on two lines, and neither has a translation
        backend = backend("readbook-untranslated", "readbook", "start");
        Activity book = openBook(frame());
        BookImageClickView page = pageOf(book);
        book.findViewById(R.id.tv_right_translate).performClick();
        tap(page, "Hello!");
        TextView translation = book.getWindow().getDecorView().findViewById(R.id.tv_translate);
        assertTrue(translation.isShown());
        tap(page, "Good morning,");
        assertTrue(region(page, "Good morning,").isSelected());
        assertFalse(translation.isShown());
    }

    /** The home's book button: till the book SDK is ready (its authorisation and book list from the stand-in) a tap only says so */
    private static Activity openBook(Activity frame) throws Exception {
        View readBook = frame.findViewById(R.id.iv_read_book);
        while (shadowOf(frame).getNextStartedActivity() != null) ;
        for (int i = 0; i < 20 && shadowOf(frame).peekNextStartedActivity() == null; i++) {
            readBook.performClick();
            waitFor(() -> shadowOf(frame).peekNextStartedActivity() != null, 200);
        }
        Activity book = next(frame);
        assertTrue(String.valueOf(book), book instanceof ReadBookActivity);
        return book;
    }

    /** The current page once its data and files are loaded (its tag "init") */
    private static BookImageClickView pageOf(Activity book) throws InterruptedException {
        assertTrue(waitFor(() -> find(book.getWindow().getDecorView(), BookImageClickView.class) != null
                && "init".equals(find(book.getWindow().getDecorView(), BookImageClickView.class).getTag())));
        return find(book.getWindow().getDecorView(), BookImageClickView.class);
    }

    private static void tap(BookImageClickView page, String sentence) {
        region(page, sentence).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static View region(BookImageClickView page, String sentence) {
        for (Map.Entry<BookPageDataEntity, TextView> e : page.getRegionViewMap().entrySet()) {
            if (sentence.equals(e.getKey().english_text)) return e.getValue();
        }
        throw new AssertionError("no region " + sentence);
    }

    private static boolean playing() {
        MediaPlayer player = MediaPlayerController.getInstance().player;
        return player != null && player.isPlaying();
    }

    /**
     * Holds the microphone button while the user speaks the sentence until it is scored, then closes the score dialog
     * as its GIF's end would.
     */
    private static void speak(Activity screen, View mic) throws Exception {
        microphone(1600);
        FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // time passes on the speech engine's own thread as SpeechEvalEngineTest lets it pass
        for (int i = 0; i < 600 && fragments.findFragmentByTag("DD") == null; i++) {
            Looper engine = null;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("OralEvalSDK-BGT".equals(looper.getThread().getName()) && looper.getThread().isAlive()) engine = looper;
            }
            if (engine == null) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            } else {
                try {
                    shadowOf(engine).idleFor(Duration.ofMillis(50));
                } catch (IllegalStateException quitting) {
                    // the engine ended and quit its looper
                }
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(5);
        }
        t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        ((DialogFragment) fragments.findFragmentByTag("DD")).dismiss();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Each recording hears speech-like PCM (a pulsing 220 Hz tone) for speechMs, then a quiet room. */
    private static void microphone(int speechMs) {
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new IdentityHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    double t = sample / 16000.0;
                    double v = sample < speechMs * 16
                            ? 6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * Math.sin(2 * Math.PI * 220 * t)
                            : 40 * Math.sin(sample * 1.3);
                    buf[i] = (byte) ((int) v & 0xff);
                    buf[i + 1] = (byte) ((int) v >> 8);
                }
                return size;
            }
        }));
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (BackendServer.Received r : backend.received()) paths.add(r.path);
        return paths;
    }

    private BackendServer.Received received(String path) {
        for (BackendServer.Received r : backend.received()) if (r.path.equals(path)) return r;
        throw new AssertionError("not received: " + path);
    }
}
