package com.e.oraleval.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.e.oraleval.core.util.ChannelUtils;
import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.oraleval.ScoringServer;
import zhl.common.utils.JsonHp;

/**
 * An evaluation started as support/OralEvalHelper starts it, with the microphone fed through ShadowAudioRecord and
 * the SDK pointed at the stand-in scoring server by the "oraleval.server" setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechEvalEngineTest {
    private static final String TEXT = "Good morning, Miss Li.";
    private ScoringServer server;

    @Before
    public void startServer() throws Exception {
        server = ScoringServer.start();
        System.setProperty(ChannelUtils.PROPERTY, server.address());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        System.clearProperty(ChannelUtils.PROPERTY);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speechIsScoredByTheServerAndTheAppReadsTheScores() throws Exception {
        microphone(1600);
        Listener l = evaluate();

        assertTrue(l.recordingStarted);
        assertTrue(l.loudest > 0);
        assertTrue(l.voiceEnded);
        assertEquals(SpeechEvaluator2.ErrorType.VoiceEnd, l.reason);
        assertTrue(l.audioUrl, l.audioUrl.startsWith("http://" + server.address() + "/audio/"));
        PCLine line = JsonHp.fromJson2(l.json, PCResult.class).lines.get(0);
        assertEquals(TEXT, line.sample);
        assertEquals(4, line.words.size());
        assertEquals("morning", line.words.get(1).text);
        // the pause falls in the third word's quarter of the speech
        assertEquals(100, line.words.get(1).score, 0);
        assertEquals(25, line.words.get(2).score, 0);
        assertEquals(81, line.fluency, 0);
        assertEquals(100, line.integrity, 0);
        assertEquals(81, line.pronunciation, 0);
        assertEquals(87, line.score, 0);
    }

    @Test
    public void silenceEndsInTheNoVoicePathWithNothingHeard() throws Exception {
        microphone(0);
        Listener l = evaluate();

        assertEquals(SpeechEvaluator2.ErrorType.NoVoice, l.reason);
        PCLine line = JsonHp.fromJson2(l.json, PCResult.class).lines.get(0);
        assertEquals(0, line.score, 0);
        assertEquals(0, line.words.get(0).score, 0);
    }

    @Test
    public void aRefusedConnectionIsANetworkError() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(ChannelUtils.PROPERTY, "127.0.0.1:" + closed.getLocalPort());
        microphone(1600);
        Listener l = evaluate();

        assertNull(l.json);
        assertEquals(EvalException.ErrorSource.Network, l.error.kind);
        // not the microphone's codes, for which the app opens the permission dialog instead of its failure message
        assertNotEquals(-1001, l.error.errorCode);
        assertNotEquals(-1002, l.error.errorCode);
        assertEquals("Network:" + l.error.errorCode, l.error.toString());
    }

    @Test
    public void cancelEndsInOnCancel() throws Exception {
        microphone(5000);
        Listener l = new Listener();
        SpeechEvaluator2 engine = SpeechEvalEngine.startEval(RuntimeEnvironment.getApplication(), config(), l);
        pump(engine, () -> l.recordingStarted);
        engine.cancel();
        pump(engine, () -> l.cancelled);

        assertTrue(l.cancelled);
        assertNull(l.json);
        assertNull(l.error);
    }

    /** The config support/OralEvalHelper.createConfig builds with its default options. */
    private static SpeechEvalEngine.Config config() {
        SpeechEvalEngine.Config config = new SpeechEvalEngine.Config(TEXT);
        config.setAutoStop(true);
        config.setStartSilence(2000);
        config.setEndSilence(2000);
        config.setSaveAudio(true);
        config.setDebugLog(false);
        config.setRatio(1.0f);
        config.setEngineType("B");
        config.setTimeout(15000);
        return config;
    }

    private static Listener evaluate() throws Exception {
        Listener l = new Listener();
        SpeechEvaluator2 engine = SpeechEvalEngine.startEval(RuntimeEnvironment.getApplication(), config(), l);
        pump(engine, () -> l.done.getCount() == 0);
        assertEquals("no end reported", 0, l.done.getCount());
        return l;
    }

    /**
     * Speech-like PCM (a 220 Hz tone pulsing at 4 Hz, with a pause from 800 to 1100 ms) for the first ms, then a
     * quiet room's noise.
     */
    private static void microphone(int speechMs) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    double t = sample / 16000.0;
                    double v = sample < speechMs * 16 && (sample < 800 * 16 || sample >= 1100 * 16)
                            ? 6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * Math.sin(2 * Math.PI * 220 * t)
                            : 40 * Math.sin(sample * 1.3);
                    buf[i] = (byte) ((int) v & 0xff);
                    buf[i + 1] = (byte) ((int) v >> 8);
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
    }

    /** Runs the engine's worker looper in 50 ms steps of the clock until the condition holds (bounded). */
    private static void pump(SpeechEvaluator2 engine, Condition until) throws Exception {
        Looper looper = engine.getHandler().getLooper();
        for (int i = 0; i < 1200 && !until.holds(); i++) {
            if (looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idleFor(Duration.ofMillis(50));
                } catch (IllegalStateException quitting) {
                    // the engine ended and quit its looper
                }
            }
            Thread.sleep(5);
        }
        assertTrue("condition not reached", until.holds());
    }

    interface Condition {
        boolean holds();
    }

    static class Listener implements SpeechEvaluator2.EvalListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean recordingStarted, voiceEnded, cancelled;
        volatile int loudest;
        volatile String json, audioUrl;
        volatile SpeechEvaluator2.ErrorType reason;
        volatile EvalException error;

        @Override
        public void onRecordStart() {
            voiceEnded = true;
        }

        @Override
        public void onRecordProgress(SpeechEvaluator2 engine, int audioSessionId) {
            recordingStarted = true;
        }

        @Override
        public void onRecordStop(SpeechEvaluator2 engine, int volume) {
            loudest = Math.max(loudest, volume);
        }

        @Override
        public void onRecordData(SpeechEvaluator2 engine, byte[] data, int offset, int length) {
        }

        @Override
        public void onEncodedData(SpeechEvaluator2 engine, byte[] data, int offset, int length) {
        }

        @Override
        public void onPlay(SpeechEvaluator2 engine, String json, boolean isOffline, String audioUrl,
                           SpeechEvaluator2.ErrorType reason) {
            this.json = json;
            this.audioUrl = audioUrl;
            this.reason = reason;
            done.countDown();
        }

        @Override
        public void onEvalResult(SpeechEvaluator2 engine, EvalException error, SpeechEvaluator2.EvalMode mode) {
            assertNotNull(error);
            this.error = error;
            done.countDown();
        }

        @Override
        public void onInterrupt(SpeechEvaluator2 engine, String url) {
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }
    }
}
