package com.pelbelor.fep.aphone.activity.dubbing;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.e.oraleval.core.util.ChannelUtils;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.me.MeMainActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dialog.RecordSuccessDialog;
import com.pelbelor.fep.aphone.dialog.RecorderTipsDialog;
import com.pelbelor.fep.aphone.fragment.home.HomeDubFragment;
import com.pelbelor.fep.aphone.service.DubbingService;
import com.pelbelor.gjyy.aphone.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

/**
 * Dubbing (乐配音) as its user runs it: the home frame's dubbing tab, a series, a course, a material (its video
 * downloaded), DubbingActivity (audio and subtitles downloaded, each sentence recorded and scored), the mixed
 * preview, publish and share, and the published dub under Me. Only what a device or another program does is done
 * here: mounted storage, media durations, pass-through audio codecs, the microphone (a voiced or a quiet signal) with
 * the scoring stand-in, DubbingService's own binder handed over as the OS would, and the score dialog closed as its
 * GIF's end would.
 */
@RunWith(RobolectricTestRunner.class)
public class DubbingJobTest {

    private static final int MATERIAL = 501, VIDEO = 601, AUDIO = 701;
    private static final int RATE = 44100;

    private BackendServer backend;
    private ScoringServer scoring;
    private volatile boolean speaking;

    @Before
    public void setUp() throws Exception {
        scoring = ScoringServer.start();
        System.setProperty(ChannelUtils.PROPERTY, scoring.address());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        codecs();
        microphone(() -> speaking);
    }

    @After
    public void tearDown() throws Exception {
        stop(backend);
        scoring.close();
        System.clearProperty(ChannelUtils.PROPERTY);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void dubbingFromTheHomeTabToPublishAndShare() throws Exception {
        backend = backend("dubmember", "start", "dub");
        Activity frame = frame();
        Activity dub = openMaterial(frame);
        assertTrue(screenText(dub).contains("共有 1 人完成配音"));
        assertTrue(received("media/v601.mp4"));
        assertFalse(screenText(dub), screenText(dub).contains("加载中"));

        Activity dubbing = startDubbing(dub);
        assertTrue(received("media/a701.mp3"));
        assertTrue(received("media/s501.srt"));
        RecyclerView sentences = dubbing.findViewById(R.id.recyclerView);
        assertTrue(screenText(dubbing).contains("[1/2][Look, a muddy puddle!][看，一个泥坑！]"));
        record(dubbing, sentences, 0, true);
        assertEquals("100", medal(sentences, 0).getText().toString());
        swipeUp(sentences);
        assertTrue(screenText(dubbing).contains("[2/2][I love jumping in muddy puddles.]"));
        record(dubbing, sentences, 1, true);
        assertEquals("100", medal(sentences, 1).getText().toString());
        swipeUp(sentences);

        // the preview: the sentences mixed into the material's audio, under its video
        sentences.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bt_preview).performClick();
        waitFor(() -> shadowOf(dubbing).peekNextStartedActivity() != null);
        Activity completed = next(dubbing);
        assertTrue(String.valueOf(completed), completed instanceof DubCompletedActivity);
        assertTrue(screenText(completed), screenText(completed).contains("[发布并分享][100分]"));
        assertTrue(new File(AppConfig.getDubbingAndroidDataDir() + VIDEO + ".mp4").length() > 0);

        // publish: the dub's audio uploaded, the result submitted; then the share's platforms
        completed.findViewById(R.id.fl_send_share).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(body("file/uploadfile").contains("file=@" + AUDIO + ".m4a"));
        assertTrue(new File(backend.getUploadDir(), AUDIO + ".m4a").length() > 0);
        String submitted = body("course/dub/submitdubresult");
        assertTrue(submitted, submitted.contains("\"user_audio_url\":\"" + backend.getBaseUrl() + "/media/u8101.m4a\""));
        assertTrue(submitted, submitted.contains("\"material_id\":501") && submitted.contains("\"star\":4"));
        assertTrue(body("course/inner/submitresourcesstudyrecord").contains("\"module_id\":4101"));
        // the study record's reply leads to the oral result, which may come after the share's platforms
        assertTrue(waitFor(() -> received("course/inner/submitmodulewholeoraltestresult")));
        assertTrue(body("course/inner/submitmodulewholeoraltestresult").contains("\"audio_span_times\":\"2000¥2000\""));
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, share.getListView().getAdapter().getCount());
        assertEquals("WEIXIN", share.getListView().getAdapter().getItem(2));
        // shared to WeChat: the published dub's page, with the id the server gave it
        shadowOf(share).clickOnItem(2);
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.getSharedPlatform());
        UMWeb page = (UMWeb) ShareAction.getSharedMedia();
        assertTrue(page.getUrl(), page.getUrl().startsWith("https://student.example/dubshare/dub-info.html?dub_id=9001&"));
        assertFalse("the public link carries no login token", page.getUrl().contains("token="));
        assertEquals("李明配音的《Muddy Puddles》已出炉，速来围观", page.getTitle());

        // Me, my dubs: the published dub on its own screen, its audio downloaded
        Activity me = tap(frame.findViewById(R.id.iv_menu_me), MeMainActivity.class);
        Activity mine = tap(me.findViewById(R.id.ll_dub), MyDubbingListActivity.class);
        ListView dubs = mine.findViewById(R.id.pullable_list_view);
        waitFor(() -> dubs.getAdapter().getCount() > dubs.getFooterViewsCount());
        View item = row(dubs, 0);
        assertTrue(screenText(item), screenText(item).contains("[Muddy Puddles]"));
        dubs.performItemClick(item, 0, 0);
        Activity userDub = next(mine);
        assertTrue(String.valueOf(userDub), userDub instanceof UserDubActivity);
        waitFor(() -> received("course/dub/submitplayrecord") && body("course/dub/submitplayrecord").contains("\"type\":2"));
        assertTrue(received("media/u8101.m4a"));
        assertTrue(body("course/dub/submitplayrecord").contains("\"resource_id\":9001"));
        assertTrue(screenText(userDub), screenText(userDub).contains("[评论（0）][分享][Muddy Puddles][李明]"));
        assertFalse(screenText(userDub), screenText(userDub).contains("加载中"));
    }

    @Test
    public void aSilentSentenceIsRefusedAtPreview() throws Exception {
        // a dubbing member without the score detail (ZHL_DUB_EVALUATION): a hint leads to what it would show
        backend = backend("dubbasic", "start", "dub");
        Activity dubbing = startDubbing(openMaterial(frame()));
        RecyclerView sentences = dubbing.findViewById(R.id.recyclerView);
        record(dubbing, sentences, 0, true);
        assertEquals(View.GONE, medal(sentences, 0).getVisibility());
        Activity intro = tap((View) withText(dubbing.getWindow().getDecorView(), "查看专业评分系统").getParent(),
                AudioScoreIntroductionActivity.class);
        assertTrue(screenText(intro).contains("[专业评分系统]"));
        tap(intro.findViewById(R.id.btn_open_vip), CommonWebViewActivity.class);

        swipeUp(sentences);
        record(dubbing, sentences, 1, false);
        assertEquals(View.VISIBLE, medal(sentences, 1).getVisibility());
        assertEquals("", medal(sentences, 1).getText().toString());
        swipeUp(sentences);
        sentences.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bt_preview).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("此句录音得分较低，请重新录音", ShadowToast.getTextOfLatestToast());
        assertTrue(screenText(dubbing), screenText(dubbing).contains("[2/2][I love jumping in muddy puddles.]"));
        assertNull(shadowOf(dubbing).getNextStartedActivity());
        assertFalse(received("file/uploadfile"));
        assertFalse(received("course/dub/submitdubresult"));
    }

    @Test
    public void aMaterialAudioThatWillNotDecodeFailsThePreview() throws Exception {
        // the material's audio is one the device has no track for: the sentences still go through, the preview says it failed
        backend = backend("dubundecodable", "dubmember", "start", "dub");
        Activity dubbing = startDubbing(openMaterial(frame()));
        RecyclerView sentences = dubbing.findViewById(R.id.recyclerView);
        record(dubbing, sentences, 0, true);
        swipeUp(sentences);
        record(dubbing, sentences, 1, true);
        swipeUp(sentences);
        sentences.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bt_preview).performClick();

        assertTrue(waitFor(() -> "预览失败请重新点击预览".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(dubbing).getNextStartedActivity());
    }

    @Test
    public void aFreeUserMeetsTheDubGate() throws Exception {
        backend = backend("start", "dub");
        Activity dub = openMaterial(frame());
        dub.findViewById(R.id.btn_start_dubbing).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("免费用户还不能使用该功能哦"));
        assertNull(shadowOf(dub).getNextStartedActivity());
    }

    @Test
    public void aSeriesWithoutCoursesLeavesTheNextOneItsOwn() throws Exception {
        backend = backend("dubnocourse", "start", "dub");
        Activity frame = frame();
        frame.findViewById(R.id.tv_model_dub).performClick();
        ListView series = dubTab(frame).findViewById(R.id.list_view);
        assertTrue(waitFor(() -> rows(series) == 2));
        View first = row(series, series.getHeaderViewsCount());
        View second = row(series, series.getHeaderViewsCount() + 1);
        assertTrue(screenText(first), screenText(first).contains("[英文儿歌]") && !screenText(first).contains("Muddy"));
        assertTrue(screenText(second), screenText(second).contains("[动画配音]"));
        assertTrue(screenText(second), screenText(second).contains("[Muddy Puddles][跳泥坑]") && screenText(second).contains("[Mr Dinosaur][恐龙先生]"));
    }

    /** The dubbing tab, the series' "more", the course's "more", its first exercise: the material's screen, its video loaded. */
    private Activity openMaterial(Activity frame) throws Exception {
        while (shadowOf(frame).getNextStartedActivity() != null) {
            // screens the start asked for and AppDriver already followed
        }
        frame.findViewById(R.id.tv_model_dub).performClick();
        ListView series = dubTab(frame).findViewById(R.id.list_view);
        waitFor(() -> series.getAdapter() != null && series.getAdapter().getCount() > 0);
        Activity seriesDetail = tap(row(series, series.getHeaderViewsCount()).findViewById(R.id.tv_see_more), DubSeriesDetailActivity.class);
        assertTrue(screenText(seriesDetail).contains("[动画配音]"));
        Activity course = tap(seriesDetail.findViewById(R.id.tv_more), DubCourseDetailActivity.class);
        assertTrue(screenText(course).contains("[小猪佩奇]"));
        GridView grid = course.findViewById(R.id.gv_catalog);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity dub = next(course);
        assertTrue(String.valueOf(dub), dub instanceof DubActivity);
        waitFor(() -> new File(AppConfig.getVideoPath(VIDEO)).exists());
        ShadowLooper.idleMainLooper();
        assertTrue(screenText(dub), screenText(dub).contains("[Muddy Puddles][佩奇和乔治跳泥坑]"));
        return dub;
    }

    /** 开始配音: DubbingActivity loads its files, binds DubbingService and shows the first sentence. */
    private static Activity startDubbing(Activity dub) throws Exception {
        handOverDubbingService();
        Activity dubbing = tap(dub.findViewById(R.id.btn_start_dubbing), DubbingActivity.class);
        RecyclerView sentences = dubbing.findViewById(R.id.recyclerView);
        waitFor(() -> sentences.getChildCount() > 0);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(screenText(dubbing), screenText(dubbing).contains("加载中"));
        // the first time, a guide shows where to press: the user taps it away
        ((View) withText(dubbing.getWindow().getDecorView(), "知道了").getParent()).performClick();
        return dubbing;
    }

    /** As the OS does when the app binds DubbingService: the real service, created, hands over its binder. */
    private static void handOverDubbingService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DubbingService.class);
        DubbingService service = Robolectric.buildService(DubbingService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DubbingService.class), service.onBind(intent));
    }

    /**
     * Press and hold the sentence's record button, speak (or stay quiet), let go; the score dialog then closes as
     * its GIF's end would.
     */
    private void record(Activity dubbing, RecyclerView sentences, int position, boolean speak) throws Exception {
        speaking = speak;
        View button = sentences.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rv_recorder);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(350);
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        pumpSpeech(() -> ShadowDialog.getLatestDialog() instanceof RecorderTipsDialog && ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 20; i++) {
            pumpSpeech();
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        pumpSpeech(() -> scoreDialog(dubbing) != null);
        scoreDialog(dubbing).dismiss();
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment scoreDialog(Activity activity) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? Collections.<Fragment>emptyList() : fragments) {
            if (f instanceof RecordSuccessDialog) return (DialogFragment) f;
        }
        return null;
    }

    private static TextView medal(RecyclerView sentences, int position) {
        return sentences.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_medal);
    }

    /** The user swipes the sentence list up a page. */
    private static void swipeUp(RecyclerView list) {
        long down = SystemClock.uptimeMillis();
        int x = 10, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - i * list.getHeight() / 12, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 10, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * A device's audio codecs, here passing 16-bit mono PCM at 44.1 kHz through: the files the app decodes or
     * muxes (the material's audio and video, each recorded sentence, the encoded dub) hold such PCM for them.
     */
    private static void codecs() {
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        byte[] material = tone(4000, 3000);
        audioTrack(AppConfig.getAudioPath(AUDIO), MediaFormat.MIMETYPE_AUDIO_MPEG, material);
        for (int i = 0; i < 2; i++) {
            audioTrack(AppConfig.getDubbingPath(MATERIAL) + i + ".mp3", MediaFormat.MIMETYPE_AUDIO_MPEG, tone(2000, 6000));
        }
        audioTrack(AppConfig.getDubbingPath(MATERIAL) + AUDIO + ".aac", MediaFormat.MIMETYPE_AUDIO_AAC, material);
        audioTrack(AppConfig.getDubbingDir() + AUDIO + ".m4a", MediaFormat.MIMETYPE_AUDIO_AAC, material);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(AppConfig.getVideoPath(VIDEO)), video, new byte[4096]);
    }

    private static void audioTrack(String path, String mime, byte[] pcm) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(mime, RATE, 1), pcm);
    }

    /** ms of a 220 Hz tone at the amplitude, as 16-bit little-endian mono PCM at 44.1 kHz */
    private static byte[] tone(int ms, int amplitude) {
        byte[] bytes = new byte[ms * RATE / 1000 * 2];
        for (int i = 0; i < bytes.length / 2; i++) {
            int v = (int) (amplitude * Math.sin(2 * Math.PI * 220 * i / RATE));
            bytes[2 * i] = (byte) v;
            bytes[2 * i + 1] = (byte) (v >> 8);
        }
        return bytes;
    }

    private boolean received(String path) {
        return backend.received().stream().anyMatch(r -> r.path.equals(path));
    }

    /** The body of the last request to the path */
    private String body(String path) {
        String body = null;
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) body = r.body;
        }
        assertTrue("nothing received at " + path, body != null);
        return body;
    }

    /** The shown texts under the view, each in brackets, in view order. */
    private static String screenText(Object screen) {
        View v = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        StringBuilder texts = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append('[').append(((TextView) v).getText().toString().replace('\n', ' ')).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.append(screenText(((ViewGroup) v).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The user taps the view: the screen the app opens from it, of that kind. */
    private static Activity tap(View view, Class<? extends Activity> screen) {
        view.performClick();
        Activity next = next((Activity) view.getContext());
        assertTrue(String.valueOf(next), screen.isInstance(next));
        return next;
    }

    /** The dubbing tab's view in the home frame's pager. */
    private static View dubTab(Activity frame) {
        for (Fragment f : ((FragmentActivity) frame).getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeDubFragment) return f.getView();
        }
        throw new AssertionError("no dubbing tab");
    }

    /** A list's row as the user scrolls to it. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
