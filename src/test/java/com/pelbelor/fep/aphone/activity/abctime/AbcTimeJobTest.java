package com.pelbelor.fep.aphone.activity.abctime;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.e.oraleval.core.util.ChannelUtils;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.recharge.RechargeCallbackActivity;
import com.pelbelor.fep.aphone.dialog.AbcBuyLevelDialog;
import com.pelbelor.fep.aphone.dialog.RecordSuccessDialog;
import com.pelbelor.fep.aphone.fragment.abctime.ABCTimeReadResultFragment;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.pelbelor.fep.aphone.ui.abctime.AbcBookGroupItem;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

/**
 * ABC Time picture books, from the launcher through the home frame's fifth tab (or the homework tab), against the
 * backend stand-in on the "abc" data (with "abc-member" for a member, "abc-homework" for a pupil with ABC homework) and
 * the scoring stand-in. The test does what a device does: storage mounted, the microphone (ShadowAudioRecord), audio
 * durations (ShadowMediaPlayer), sounds that report they loaded (SoundPool); and it closes the record-success dialog as
 * the end of its GIF would (Fresco's GIF decoder is native and does not run here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbcTimeJobTest.LoadingSoundPool.class)
public class AbcTimeJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    private ScoringServer scoring;
    /** The data folder whose book reply (and zip) the stand-in gives: "abc" (two pages) or "abc-long" (eleven). */
    private String bookData = "abc";
    private volatile boolean speaking;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a device decodes any audio the app plays: here each lasts 0.8 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        scoring = ScoringServer.start();
        System.setProperty(ChannelUtils.PROPERTY, scoring.address());
        // the microphone: a voiced tone while the test speaks, else a quiet room's noise
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    int v = (int) (speaking ? 6000 * Math.sin(2 * Math.PI * 220 * sample / 16000.0) : 40 * Math.sin(sample * 1.3));
                    buf[i] = (byte) (v & 0xff);
                    buf[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        if (backend != null) stop(backend);
        scoring.close();
        System.clearProperty(ChannelUtils.PROPERTY);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aFreeUserMeetsTheLevelLockAndAPaidOrderLiftsIt() throws Exception {
        backend("start", "abc");
        live("pay/abcmember/getabcorderparams.json", "{\"code\":0,\"msg\":\"\",\"data\":{\"id\":55,\"order_status\":2,"
                + "\"order_url\":\"" + backend.getBaseUrl() + "/abcorder/create\",\"order_params_map\":{\"cat_id\":1}}}");
        Activity list = bookList();
        View book = book(list, "My Cat");
        assertEquals(View.VISIBLE, book.findViewById(R.id.iv_book_bg_lock).getVisibility());
        assertEquals(View.VISIBLE, book(list, "Red Hat").findViewById(R.id.iv_book_bg_lock).getVisibility());

        // the locked book: the level's product in the buy dialog, then its pay page
        book.performClick();
        AbcBuyLevelDialog dialog = waitForFragment(list, AbcBuyLevelDialog.class);
        View box = dialog.getDialog().getWindow().getDecorView();
        assertNotNull(withText(box, "Level A包年阅读"));
        assertNotNull(withText(box, "购买一年内Level A如新增绘本无需另外付费"));
        assertTrue(received("pay/abcproduct/getabcmemberproductbycid").get(0).body.contains("\"cid\":1"));
        box.findViewById(R.id.ll_buy).performClick();
        Activity payPage = next(list);
        assertTrue(payPage instanceof CommonWebViewActivity);
        String url = payPage.getIntent().getStringExtra("URL");
        assertTrue(url, url.contains("pid=7") && url.contains("price=9900.0") && url.contains("modulename=abclevel"));

        // the page's script pays the order with Alipay; Alipay says paid, and so does the server from then on
        PayTask.setNextResult("resultStatus={9000};memo={};result={out_trade_no=\"abc-order-1\"&total_fee=\"99.00\"}");
        live("pay/abcmember/getusermemberinfo.json", read("abc-member/pay/abcmember/getusermemberinfo.json"));
        Object bridge = Shadows.shadowOf(find(payPage.getWindow().getDecorView(), ProgressWebView.class))
                .getJavascriptInterface("zhlWebView");
        Method recharge = bridge.getClass().getMethod("recharge", int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, int.class);
        recharge.setAccessible(true);
        recharge.invoke(bridge, 12, 5, 9900, 7, 12, 0, 1, 0);
        Activity result = next(payPage, RechargeCallbackActivity.class);
        assertTrue(passUntil(() -> received("pay/abcmember/getusermemberinfo").size() == 2, 20000));
        assertTrue(waitFor(() -> book(list, "My Cat").findViewById(R.id.iv_book_bg_lock).getVisibility() == View.GONE));
        assertEquals("购买成功", ((TextView) result.findViewById(R.id.txt_recharge)).getText().toString());
        assertTrue(received("pay/abcmember/getabcorderparams").get(0).body.contains("abc-order-1"));
        // the order's own address is not the app's backend: it gets the order's fields, not the login token
        assertNull(received("abcorder/create").get(0).authorization);
        assertTrue(received("pay/abcmember/getabcorderstatus").get(0).body.contains("abc-order-1"));
        assertEquals(1, OwnApplicationLike.getUserInfo().abcMemberInfo.get(0).cat_id);
        assertEquals(View.GONE, book(list, "Red Hat").findViewById(R.id.iv_book_bg_lock).getVisibility());
        book(list, "My Cat").performClick();
        assertTrue(next(list) instanceof ABCTimeBookInfoActivity);

        // leaving the book list ends the session: its events go up to OSS with the STS key the backend gave (those
        // kept when the OSS client started went up then)
        list.findViewById(R.id.iv_back).performClick();
        close(list);
        assertTrue(waitFor(() -> uploads("abc-log/abctime/event/").contains("click_book")));
        BackendServer.Received upload = received("abc-log/abctime/event/").get(0);
        assertEquals("PUT", upload.method);
        assertEquals("OSS STS.abc-key", upload.authorization);
        String events = uploads("abc-log/abctime/event/");
        assertTrue(events, events.contains("click_abctime") && events.contains("buy_dialog") && events.contains("click_to_buy"));
        // and the user file beside it, now with the ABC membership
        assertTrue(waitFor(() -> uploads("abc-log/abctime/user/").contains("\"is_abctime_member\":\"是\"")));
        String user = uploads("abc-log/abctime/user/");
        assertTrue(user, user.contains("\"real_name\":\"李明\"") && user.contains("\"abctime_level\":\"A\""));
    }

    @Test
    public void aMemberDownloadsTheBookAndReadsItAloudOnePageSilent() throws Exception {
        Activity info = memberOpensTheBook();
        info.findViewById(R.id.tv_start).performClick();
        Activity read = next(info);
        assertTrue(String.valueOf(read), read instanceof ABCTimeReadActivity);
        ViewPager pages = read.findViewById(R.id.vp_page);
        assertEquals(3, pages.getAdapter().getCount());
        assertNotNull(withText(read.getWindow().getDecorView(), "I have a cat."));

        speakOn(read.findViewById(R.id.record_view), true);
        assertTrue(passUntil(() -> read.findViewById(R.id.iv_record_play).isEnabled(), 10000));
        assertTrue(Integer.parseInt(((TextView) read.findViewById(R.id.tv_score)).getText().toString()) > 60);
        pages.setCurrentItem(1);
        speakOn(read.findViewById(R.id.record_view), false);
        assertTrue(passUntil(() -> read.findViewById(R.id.iv_record_play).isEnabled(), 10000));
        assertEquals("0", ((TextView) read.findViewById(R.id.tv_score)).getText().toString());

        View submit = read.findViewById(R.id.tv_submit);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        assertTrue(waitFor(() -> pages.getCurrentItem() == 2));
        String body = received("abctime/book/submitreadresult").get(0).body;
        assertTrue(body, body.contains("\"book_id\":101") && body.contains("\"score\":5000")
                && body.contains("\"page_no\":1,\"score\":10000") && body.contains("\"page_no\":2,\"score\":0"));
        // the result page shows the book's score
        View resultPage = fragment(read, ABCTimeReadResultFragment.class).getView();
        assertEquals("50", ((TextView) resultPage.findViewById(R.id.tv_score)).getText().toString());
    }

    /** Only the first ten pages have stars: page 11's score shows without one, and it is kept when the book opens again. */
    @Test
    public void aMemberReadsPageElevenOfALongBookAndOpensItAgain() throws Exception {
        bookData = "abc-long";
        Activity info = memberOpensTheBook();
        info.findViewById(R.id.tv_start).performClick();
        Activity read = next(info);
        ViewPager pages = read.findViewById(R.id.vp_page);
        assertEquals(12, pages.getAdapter().getCount());
        pages.setCurrentItem(10);
        assertNotNull(withText(read.getWindow().getDecorView(), "My cat likes me."));
        speakOn(read.findViewById(R.id.record_view), true);
        assertTrue(passUntil(() -> read.findViewById(R.id.iv_record_play).isEnabled(), 10000));
        // the new best score shows, then goes (there is no star for it to fly to)
        assertEquals(View.VISIBLE, read.findViewById(R.id.fl_score).getVisibility());
        assertTrue(passUntil(() -> read.findViewById(R.id.fl_score).getVisibility() != View.VISIBLE, 5000));

        // back, and the book started again: page 11 has its saved recording
        read.findViewById(R.id.iv_back).performClick();
        close(read);
        info.findViewById(R.id.tv_start).performClick();
        Activity again = next(info);
        ((ViewPager) again.findViewById(R.id.vp_page)).setCurrentItem(10);
        assertTrue(again.findViewById(R.id.iv_record_play).isEnabled());
    }

    /** A download that fails (the zip is not there yet) leaves Download on the button, and a second try starts. */
    @Test
    public void aFailedDownloadCanBeTriedAgain() throws Exception {
        backend("start", "abc-member", "abc");
        live("abctime/book/getbookinfo.json", read("abc/abctime/book/getbookinfo.json").replace("{stand-in}", backend.getBaseUrl()));
        Activity list = bookList();
        book(list, "My Cat").performClick();
        Activity info = next(list);
        TextView start = info.findViewById(R.id.tv_start);
        assertTrue(waitFor(() -> "Download".contentEquals(start.getText())));
        start.performClick();
        assertTrue(waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Download", start.getText().toString());
        bookOnTheStandIn();
        start.performClick();
        assertTrue(waitFor(() -> "START".contentEquals(start.getText())));
    }

    @Test
    public void aMemberTakesTheQuizWithOneWrongAnswer() throws Exception {
        Activity info = memberOpensTheBook();
        info.findViewById(R.id.fl_quiz).performClick();
        Activity quiz = next(info);
        assertTrue(String.valueOf(quiz), quiz instanceof ABCTimeQuizActivity);
        assertEquals("What does Ann have?", ((TextView) quiz.findViewById(R.id.tv_quiz_stem)).getText().toString());
        item(withText(quiz.getWindow().getDecorView(), "A cat")).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("What colour is the cat?", ((TextView) quiz.findViewById(R.id.tv_quiz_stem)).getText().toString());
        item(withText(quiz.getWindow().getDecorView(), "Blue")).performClick();

        Activity result = next(quiz, ABCTimeQuizResultActivity.class);
        String body = received("abctime/book/submitquizresult").get(0).body;
        assertTrue(body, body.contains("\"book_id\":101") && body.contains("\"score\":5000")
                && body.contains("\"user_answer\":111") && body.contains("\"user_answer\":122"));
        assertEquals("1/2", ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        // the books it recommends: the member's level is open, another level stays locked
        View screen = result.getWindow().getDecorView();
        assertTrue(waitFor(() -> withText(screen, "Big Bus") != null));
        assertEquals(View.GONE, item(withText(screen, "Red Hat")).findViewById(R.id.iv_lock).getVisibility());
        assertEquals(View.VISIBLE, item(withText(screen, "Big Bus")).findViewById(R.id.iv_lock).getVisibility());
    }

    @Test
    public void aMemberPracticesReadingAloudPageByPage() throws Exception {
        Activity info = memberOpensTheBook();
        info.findViewById(R.id.fl_practice).performClick();
        Activity practice = next(info);
        assertTrue(String.valueOf(practice), practice instanceof AbcPracticeActivity);
        View record = practice.findViewById(R.id.iv_record);
        for (String page : new String[]{"I have a cat.", "My cat is red."}) {
            // the page is played first; then it can be read
            ShadowLooper.idleMainLooper();
            assertNotNull(withText(practice.getWindow().getDecorView(), page));
            assertTrue(passUntil(record::isEnabled, 3000));
            speakOn(record, true);
            // the score shows in the success dialog, which closes when its animation ends
            assertTrue(passUntil(() -> fragment(practice, RecordSuccessDialog.class) != null, 10000));
            fragment(practice, RecordSuccessDialog.class).dismiss();
        }
        Activity result = next(practice, AbcPracticeResultActivity.class);
        String body = received("abctime/book/submitreadresult").get(0).body;
        assertTrue(body, body.contains("\"type\":2") && body.contains("\"score\":10000"));
        assertNotNull(withText(result.getWindow().getDecorView(), "My cat is red."));
    }

    @Test
    public void aMemberPlaysTheWordPkAndTheSentencePk() throws Exception {
        Activity info = memberOpensTheBook();
        // words: the opponent the server matched answers as it did (wrong after 4 s, right after 0.5 s)
        info.findViewById(R.id.fl_pk).performClick();
        Activity prepare = matchOpponent(next(info), R.id.iv_words_sel);
        prepare.findViewById(R.id.tv_pk_start).performClick();
        Activity words = next(prepare);
        assertTrue(String.valueOf(words), words instanceof AbcPKWordsActivity);
        assertEquals("cat", ((TextView) words.findViewById(R.id.tv_word)).getText().toString());
        words.findViewById(R.id.right_card).findViewById(R.id.iv_card1).performClick();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("red", ((TextView) words.findViewById(R.id.tv_word)).getText().toString());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Activity report = next(words, AbcWordsPreviewReportActivity.class);
        String body = received("abctime/book/submitwordpkresult").get(0).body;
        assertTrue(body, body.contains("\"pk_record_id\":31") && body.contains("\"if_win\":2")
                && body.contains("\"score\":5000") && body.contains("\"user_answer\":211"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("1", ((TextView) report.findViewById(R.id.tv_score_blue)).getText().toString());
        assertEquals("1", ((TextView) report.findViewById(R.id.tv_score_red)).getText().toString());

        // sentences: the opponent's reading (the book's own audio here), then the user's, page by page
        info.findViewById(R.id.fl_pk).performClick();
        prepare = matchOpponent(next(info), R.id.iv_sentence_sel);
        prepare.findViewById(R.id.tv_pk_start).performClick();
        Activity sentences = next(prepare);
        assertTrue(String.valueOf(sentences), sentences instanceof AbcPKSentencesActivity);
        View record = sentences.findViewById(R.id.iv_record);
        for (int page = 0; page < 2; page++) {
            assertTrue(passUntil(record::isEnabled, 3000));
            speakOn(record, true);
            assertTrue(passUntil(() -> fragment(sentences, RecordSuccessDialog.class) != null, 10000));
            fragment(sentences, RecordSuccessDialog.class).dismiss();
        }
        Activity result = next(sentences, AbcPkResultActivity.class);
        body = received("abctime/book/submitsentencepkresult").get(0).body;
        assertTrue(body, body.contains("\"pk_record_id\":32") && body.contains("\"if_win\":1") && body.contains("\"score\":10000"));
        assertNotNull(withText(result.findViewById(R.id.rv_result_list_me), "My cat is red."));
        assertNotNull(withText(result.findViewById(R.id.rv_result_list_other), "60"));
    }

    @Test
    public void aDoneHomeworkBookShowsItsReports() throws Exception {
        backend("abc-homework", "start", "abc");
        bookOnTheStandIn();
        // the homework tab: the homework, its ABC book item
        Activity frame = frame();
        frame.findViewById(R.id.tv_model_outward).performClick();
        ListView homework = frame.findViewById(R.id.pullable_list_view);
        assertTrue(waitFor(() -> homework.getAdapter() != null && homework.getAdapter().getCount() == 1));
        homework.performItemClick(homework.getAdapter().getView(0, null, homework), 0, 0);
        Activity detail = next(frame);
        assertTrue(waitFor(() -> withText(detail.getWindow().getDecorView(), "My Cat") != null));
        item(withText(detail.getWindow().getDecorView(), "My Cat")).findViewById(R.id.ll_item).performClick();
        Activity info = next(detail);
        assertTrue(String.valueOf(info), info instanceof ABCTimeBookInfoActivity);
        TextView start = info.findViewById(R.id.tv_start);
        assertTrue(waitFor(() -> "Download".contentEquals(start.getText())));
        start.performClick();
        assertTrue(waitFor(() -> "START".contentEquals(start.getText())));
        // the scores the homework report gave
        assertEquals("80分", ((TextView) info.findViewById(R.id.tv_read_score)).getText().toString());
        assertEquals("70分", ((TextView) info.findViewById(R.id.tv_practice_score)).getText().toString());
        assertEquals("70分", ((TextView) info.findViewById(R.id.tv_pk_score)).getText().toString());

        // done parts open their reports
        info.findViewById(R.id.fl_read).performClick();
        Activity readReport = next(info, ABCTimeReadResultActivity.class);
        assertNotNull(withText(readReport.getWindow().getDecorView(), "I have a cat."));
        // the first page's star shows its score, at the stars' own 8dp (the report's layout sets no size)
        TextView star = readReport.findViewById(R.id.star_1).findViewById(R.id.tv_star);
        assertEquals("90", star.getText().toString());
        assertEquals(CommonUtils.dpToPx(readReport, 8), star.getTextSize(), 0.5f);
        info.findViewById(R.id.fl_practice).performClick();
        Activity practiceReport = next(info, AbcPracticeReportActivity.class);
        assertNotNull(withText(practiceReport.getWindow().getDecorView(), "My cat is red."));
        assertTrue(received("exercise/homeworkreport/gethomeworkabcsentencereport").get(1).body.contains("\"type\":2"));
        info.findViewById(R.id.fl_pk).performClick();
        Activity prepare = next(info);
        TextView sentenceResult = prepare.findViewById(R.id.tv_pk_sentence_score);
        assertTrue(waitFor(() -> "胜利".contentEquals(sentenceResult.getText())));
        assertEquals("平局", ((TextView) prepare.findViewById(R.id.tv_pk_words_score)).getText().toString());
        prepare.findViewById(R.id.iv_sentence_sel).performClick();
        Activity sentenceReport = next(prepare);
        assertTrue(String.valueOf(sentenceReport), sentenceReport instanceof AbcPkSentenceReportActivity);
        assertNotNull(withText(sentenceReport.findViewById(R.id.rv_result_list_other), "60"));
    }

    @Test
    public void withoutStorageTheBookListStillOpens() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        backend("start", "abc");
        try {
            Activity list = bookList();
            assertEquals(View.VISIBLE, book(list, "My Cat").findViewById(R.id.iv_book_bg_lock).getVisibility());
            assertFalse(list.isFinishing());
        } finally {
            // without storage the event and user files fall to the filesystem root: a device refuses them, a root run not
            new File("/abc_user_file_cltxt.txt").delete();
            new File("/abc_event_file_cltxt.txt").delete();
        }
    }

    // ---- driving ----

    /** The backend stand-in on a data folder this test writes (first) and the named folders under src/test/resources. */
    private void backend(String... folders) throws Exception {
        File[] dirs = new File[folders.length + 1];
        dirs[0] = tmp.newFolder("live");
        for (int i = 0; i < folders.length; i++) dirs[i + 1] = new File("src/test/resources", folders[i]);
        backend = new BackendServer(dirs);
        System.setProperty("backend.url", backend.getBaseUrl());
    }

    /** A reply or file of the stand-in that names its own address or changes as the server's state does. */
    private void live(String path, String content) throws IOException {
        live(path, content.getBytes(StandardCharsets.UTF_8));
    }

    private void live(String path, byte[] content) throws IOException {
        File file = new File(tmp.getRoot(), "live/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static String read(String resource) throws IOException {
        return new String(Files.readAllBytes(new File("src/test/resources", resource).toPath()), StandardCharsets.UTF_8);
    }

    /** On the PK screen, the user picks words or sentences; the stand-in matches an opponent, who shows up. */
    private Activity matchOpponent(Activity prepare, int kind) throws InterruptedException {
        assertTrue(String.valueOf(prepare), prepare instanceof PkPrepareActivity);
        prepare.findViewById(kind).performClick();
        assertTrue(passUntil(() -> prepare.findViewById(R.id.rl_pk_match).getVisibility() == View.VISIBLE, 8000));
        assertEquals("王芳", ((TextView) prepare.findViewById(R.id.tv_vs_other_name)).getText().toString());
        return prepare;
    }

    /** A device's SoundPool: a sound it loads reports that it has loaded, a moment later. */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            int id = super.load(context, resId, priority);
            new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
            return id;
        }
    }

    /** A member (the "abc-member" data) opens the first book from the list and downloads it, until it can start. */
    private Activity memberOpensTheBook() throws Exception {
        backend("start", "abc-member", "abc");
        bookOnTheStandIn();
        Activity list = bookList();
        // the member's levels come in a reply of their own, which may come after the books show
        assertTrue(waitFor(() -> book(list, "My Cat") != null
                && book(list, "My Cat").findViewById(R.id.iv_book_bg_lock).getVisibility() == View.GONE));
        book(list, "My Cat").performClick();
        Activity info = next(list);
        assertTrue(String.valueOf(info), info instanceof ABCTimeBookInfoActivity);
        TextView start = info.findViewById(R.id.tv_start);
        assertTrue(waitFor(() -> "Download".contentEquals(start.getText())));
        assertEquals("Level: A", ((TextView) info.findViewById(R.id.tv_level)).getText().toString());
        start.performClick();
        assertTrue(waitFor(() -> "START".contentEquals(start.getText())));
        return info;
    }

    /** The book's reply names the stand-in's own address for its zip and word audio: written as it starts. */
    private void bookOnTheStandIn() throws IOException {
        String book = read(bookData + "/abctime/book/getbookinfo.json");
        live("abctime/book/getbookinfo.json", book.replace("{stand-in}", backend.getBaseUrl()));
        live("abc/book101.zip", bookZip(book));
        live("abc/cat.mp3", new byte[]{0});
        live("abc/red.mp3", new byte[]{0});
    }

    /**
     * The book's zip as the app reads it: the lrc (the reply's page texts, with a cue for each first word), and the
     * pages' pictures and audio.
     */
    private static byte[] bookZip(String book) throws IOException {
        List<String> names = new ArrayList<>(Arrays.asList("book.lrc", "quiz/q0.mp3", "quiz/q1.mp3"));
        StringBuilder pages = new StringBuilder();
        Matcher page = Pattern.compile("\"page_no\":(\\d+),.*?\"page_content\":\"([^\"]*)\"").matcher(book);
        while (page.find()) {
            String n = page.group(1), text = page.group(2);
            pages.append(pages.length() == 0 ? "" : ",").append("{\"page_number\":").append(n)
                    .append(",\"sections\":[{\"section_sequence\":1,\"audio_filename\":\"p").append(n).append(".mp3\",\"text\":\"")
                    .append(text).append("\",\"words\":[{\"word_text\":\"").append(text.split(" ")[0])
                    .append("\",\"word_sequence\":1,\"cue_start_ms\":0,\"cue_end_ms\":300}]}]}");
            names.addAll(Arrays.asList("pic/p" + n + ".png", "mp3/p" + n + ".mp3"));
        }
        String lrc = "{\"book_id\":101,\"pages\":[" + pages + "]}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals("book.lrc") ? lrc.getBytes(StandardCharsets.UTF_8) : new byte[]{0});
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Press and hold the record button; once the recording shows, speak (or stay silent) for a while, then let go. */
    private void speakOn(View button, boolean voice) throws InterruptedException {
        speaking = voice;
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(passUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        passUntil(() -> false, 1300);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Time passes for the app and its threads (microphone, scoring) until the condition holds, up to maxMs. */
    private static boolean passUntil(BooleanSupplier condition, int maxMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + maxMs; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** From the start: the home frame's fifth tab opens the book list, which loads its levels and books. */
    private Activity bookList() throws Exception {
        Activity frame = frame();
        frame.findViewById(R.id.tv_model_teacher).performClick();
        Activity list = next(frame);
        assertTrue(String.valueOf(list), list instanceof ABCBookListActivity);
        assertTrue(waitFor(() -> book(list, "Red Hat") != null));
        return list;
    }

    /** The list row (RecyclerView item) holding this view. */
    private static View item(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown book cover whose name is this one. */
    private static View book(Activity list, String name) {
        View text = withText(list.getWindow().getDecorView(), name);
        while (text != null && !(text instanceof AbcBookGroupItem)) {
            text = (View) text.getParent();
        }
        return text;
    }

    private <T extends Fragment> T waitForFragment(Activity activity, Class<T> type) throws InterruptedException {
        waitFor(() -> fragment(activity, type) != null);
        return fragment(activity, type);
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** All the files uploaded to OSS under this path. */
    private String uploads(String pathPrefix) {
        return received(pathPrefix).stream().map(r -> r.body).collect(Collectors.joining());
    }

    private List<BackendServer.Received> received(String pathPrefix) {
        return backend.received().stream().filter(r -> r.path.startsWith(pathPrefix)).collect(Collectors.toList());
    }

    /** The screen the app started from this one, opened as the system would (kept, so that it can be closed). */
    private Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) return from;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen of this type, once the app has started it from this one. */
    private Activity next(Activity from, Class<? extends Activity> type) throws InterruptedException {
        assertTrue(type.getSimpleName(), waitFor(() -> {
            Intent started = Shadows.shadowOf(from).peekNextStartedActivity();
            return started != null && type.getName().equals(started.getComponent().getClassName());
        }));
        return next(from);
    }

    /** The system destroys a screen that finished. */
    private void close(Activity screen) {
        assertTrue(screen.isFinishing());
        screens.remove(screen).pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }
}
