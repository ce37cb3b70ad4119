/*
 * Drives OralEvalHelper.evaluate with a synthetic microphone and a ScoringServer whose address is
 * put in the ChannelUtils.PROPERTY system property before each test and cleared after. Each test
 * picks a speech length, starts an evaluation and pumps the engine's worker looper until a
 * Listener flag is set. The asserts then cover what the Listener captured: scores read from the
 * result JSON, the end reason, the error kind, or a bare cancel.
 */
package com.e.oraleval.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.e.oraleval.core.util.ChannelUtils;
import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.support.OralEvalHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.ServerSocket;
import java.time.Duration;

import standin.oraleval.ScoringServer;
import zhl.common.utils.JsonHp;

/**
 * An evaluation started through support/OralEvalHelper (under the booted OwnApplication) as the recording controllers
 * start it, with the microphone fed through ShadowAudioRecord and the SDK pointed at the stand-in scoring server by the
 * "oraleval.server" setting; the asserts are on what the app's OralEvalListener receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEvalEngineTest {
    private static final String TEXT = "Good morning, Miss Li.";
    private static final Object TAG = "sentence 1";
    private ScoringServer server;

    @Before
    public void startServer() throws Exception {
        server = ScoringServer.start();
        // Set before any evaluation starts, so every engine in the test gets this server's
        // address.
        System.setProperty(ChannelUtils.PROPERTY, server.address());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // Clearing the property and the audio source keeps one test's server and microphone from
        // carrying over into the next.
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
        assertEquals(SpeechEvaluator.ErrorType.VoiceEnd, l.reason);
        assertEquals(TAG, l.tag);
        assertTrue(l.audioUrl, l.audioUrl.startsWith("http://" + server.address() + "/audio/"));
        PCLine line = l.result.lines.get(0);
        assertEquals(TEXT, line.sample);
        assertEquals(4, line.words.size());
        assertEquals("morning", line.words.get(1).text);
        // the pause falls in the third word's quarter of the speech
        assertEquals(100, line.words.get(1).score, 0);
        // Splitting 1600 ms into four 400 ms quarters, the third (800 to 1200 ms) has only 100 ms
        // of tone after the 300 ms pause, one quarter voiced, matching 25. The second quarter is
        // fully voiced, matching 100.
        assertEquals(25, line.words.get(2).score, 0);
        assertEquals(81, line.fluency, 0);
        assertEquals(100, line.integrity, 0);
        assertEquals(81, line.pronunciation, 0);
        // 87 matches the rounded mean of fluency, integrity and pronunciation here: (81 + 100 +
        // 81) / 3 ≈ 87.3.
        assertEquals(87, line.score, 0);
    }

    @Test
    public void silenceEndsInTheNoVoicePathWithNothingHeard() throws Exception {
        // No speech at all: the source yields only the low noise from the first sample.
        microphone(0);
        Listener l = evaluate();

        assertEquals(SpeechEvaluator.ErrorType.NoVoice, l.reason);
        assertEquals(0, l.result.lines.get(0).score, 0);
        assertEquals(0, l.result.lines.get(0).words.get(0).score, 0);
    }

    @Test
    public void aRefusedConnectionIsANetworkError() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
        // engine's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(ChannelUtils.PROPERTY, "127.0.0.1:" + closed.getLocalPort());
        microphone(1600);
        Listener l = evaluate();

        assertNull(l.result);
        assertEquals(EvalException.ErrorSource.Network, l.error.kind);
        // not the microphone's codes, for which the app opens the permission dialog instead of its failure message
        assertNotEquals(-1001, l.error.errorCode);
        assertNotEquals(-1002, l.error.errorCode);
        // The code's exact value is not fixed here; toString must be the kind name, a colon and
        // the code.
        assertEquals("Network:" + l.error.errorCode, l.error.toString());
    }

    @Test
    public void cancelEndsInOnCancel() throws Exception {
        microphone(5000);
        Listener l = new Listener();
        SpeechEvaluator engine = start(l);
        // Cancelling only after the first onProgress means the cancel hits a recording in
        // progress; 5000 ms of speech keeps it going meanwhile.
        pump(engine, () -> l.recordingStarted);
        engine.cancel();
        pump(engine, () -> l.cancelled);

        assertNull(l.result);
        assertNull(l.error);
        assertNull(l.reason);
    }

    /** As VoiceRecordController.startRecord starts it: the helper's default options with the entity as tag. */
    private static SpeechEvaluator start(Listener l) {
        return OralEvalHelper.evaluate(TEXT, 1.0f, new OralEvalHelper.OralEvalOptions().setTag(TAG), l);
    }

    private static Listener evaluate() throws Exception {
        Listener l = new Listener();
        SpeechEvaluator engine = start(l);
        // Each end callback (onSentencePlay, onPlayback, onResult) sets ended, so one wait serves
        // every outcome.
        pump(engine, () -> l.ended);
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
                // Each step writes one 16-bit little-endian sample into two bytes, and the i + 1
                // bound skips an odd trailing byte. sample keeps counting across reads, so the
                // waveform continues from call to call.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    double t = sample / 16000.0;
                    // Multiplying by 16 converts ms to samples at 16 kHz: 1600 ms is 25,600
                    // samples, and the pause is samples 12,800 to 17,599. The tone's amplitude
                    // swings between 1200 and 6000 at 4 Hz, while outside speech a ±40 signal
                    // keeps the input non-zero.
                    double v = sample < speechMs * 16 && (sample < 800 * 16 || sample >= 1100 * 16)
                            ? 6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * Math.sin(2 * Math.PI * 220 * t)
                            : 40 * Math.sin(sample * 1.3);
                    // Low byte first; the arithmetic shift keeps the sign in the high byte.
                    buf[i] = (byte) ((int) v & 0xff);
                    buf[i + 1] = (byte) ((int) v >> 8);
                }
                return size;
            }
        };
        // Every recorder gets this one source and so shares its sample counter.
        ShadowAudioRecord.setSourceProvider(record -> source);
    }

    /** Runs the engine's worker looper in 50 ms steps of the clock until the condition holds (bounded). */
    private static void pump(SpeechEvaluator engine, Condition until) throws Exception {
        Looper looper = engine.getHandler().getLooper();
        // Caps the wait at 1200 steps of 50 ms looper time, each followed by 5 ms of real sleep so
        // the engine's other threads can progress.
        for (int i = 0; i < 1200 && !until.holds(); i++) {
            // A dead thread's looper is skipped; idleFor on a quitting looper throws, and that is
            // ignored.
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

    /** The app's listener; the result JSON is read into PCResult as the recording controllers read it. */
    static class Listener implements OralEvalHelper.OralEvalListener {
        /**
         * Volatile because the callbacks may run on threads other than the test thread that polls
         * these fields.
         */
        volatile boolean recordingStarted, voiceEnded, cancelled, ended;
        volatile int loudest;
        volatile String audioUrl;
        volatile PCResult result;
        volatile Object tag;
        volatile SpeechEvaluator.ErrorType reason;
        volatile EvalException error;

        @Override
        public void onStart() {
            // This flag records only that onStart was called.
            voiceEnded = true;
        }

        @Override
        public void onProgress(SpeechEvaluator engine, int prec) {
            // The first progress call marks recording as begun, which the cancel test waits on.
            recordingStarted = true;
        }

        @Override
        public void onStop(SpeechEvaluator engine, int recordStatus) {
            // Keeps the highest status reported across calls.
            loudest = Math.max(loudest, recordStatus);
        }

        @Override
        public void onSentencePlay(String json, String audioUrl, SpeechEvaluator.ErrorType et, Object tag) {
            // Gson returns null for a null json, which would leave result null.
            this.result = JsonHp.getGson().fromJson(json, PCResult.class);
            this.audioUrl = audioUrl;
            this.reason = et;
            this.tag = tag;
            ended = true;
        }

        @Override
        public void onPlayback(SpeechEvaluator.ErrorType et, Object tag) {
            this.reason = et;
            ended = true;
        }

        @Override
        public void onResult(SpeechEvaluator engine, EvalException ex, SpeechEvaluator.EvalMode mode, Object tag) {
            this.error = ex;
            ended = true;
        }

        @Override
        public void onCancel() {
            // A cancel sets only this flag, not ended.
            cancelled = true;
        }
    }
}
