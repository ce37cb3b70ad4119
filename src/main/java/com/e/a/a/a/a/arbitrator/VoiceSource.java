/*
 * Produces paced 16 kHz 16-bit mono frames from a supplied InputStream or from the microphone, for
 * the arbitrator. A state machine over the VoiceReader context drives it: MSG_INIT starts it in
 * endpoint, initialized schedules a read tick, and reading takes one frame and queues another
 * tick. A stop, init failure or read failure ends in stopped. The handler, the state actions and
 * this class share the quit flag, the VAD fields and the reader.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.StateMachine;
import fsm.engine.core.api.Event;
import fsm.engine.core.api.Transitions;
import fsm.engine.core.api.State;
import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.Transition;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import cn.yunzhisheng.vad.VAD;

import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.engine.EventListener;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.EvalFailure;
import com.e.oraleval.core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class VoiceSource implements EventListener {

	/**
	 * At 32000 bytes per second, 200 ms gives 6400 bytes. frameBytes is computed once at class
	 * load, so a later bufferMs change alters tick timing but not the frame size.
	 */
	public static int bufferMs = 200;
	public static int frameBytes = bufferMs * 32000 / 1000;

	/**
	 * Each constructor overwrites this with the newest source; ReadingAction reads keepData
	 * through it.
	 */
	public static VoiceSource instance;
	boolean keepData;
	Handler handler;
	/**
	 * Once true, VoiceSourceHandler and handleEvent ignore further messages and events.
	 */
	boolean quit = false;
	static final String TAG = "VoiceSource";
	static final int MSG_READ_TICK = 1;
	static final int MSG_INIT = 2;
	VAD vad;
	boolean voiceStarted = false;
	/**
	 * Silence limit in ms, and the count of consecutive silent 10 ms slices measured against it;
	 * InitAction resets both and ReadingAction updates them.
	 */
	int silenceLimit = 2000;
	int silentFrames = 0;
	VoiceReader reader;
	StateMachine stateMachine;

	public VoiceSource(RecognitionContext context, InputStream inputVoiceStream,boolean keepData) {
		Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
		instance = this;
		this.keepData = keepData;
		handler = context.createHandler(this.getClass().getSimpleName(), new VoiceSourceHandler(this));
		reader = new VoiceReader();
		// The nesting reads as follows: endpoint goes to initialized on initOk, or ends on
		// initFail or stop. initialized goes to reading on readTick, or ends on stop. reading
		// returns to initialized on readTick, or ends on stop or readFail.
		stateMachine = Transitions.initial(VoiceSourceState.endpoint).transitions(//
			new Transition[] {
			// initializing
			Transitions.on(VoiceSourceEvent.initOk).goTo(VoiceSourceState.initialized)//
					.then(Transitions.on(VoiceSourceEvent.readTick).goTo(VoiceSourceState.reading)//
							.then(Transitions.on(VoiceSourceEvent.readTick).goTo(VoiceSourceState.initialized),//
									Transitions.on(VoiceSourceEvent.stop).end(VoiceSourceState.stopped),//
									Transitions.on(VoiceSourceEvent.readFail).end(VoiceSourceState.stopped))//
							, Transitions.on(VoiceSourceEvent.stop).end(VoiceSourceState.stopped))//
					, Transitions.on(VoiceSourceEvent.initFail).end(VoiceSourceState.stopped)//
					, Transitions.on(VoiceSourceEvent.stop).end(VoiceSourceState.stopped)//
			}//
		);

		stateMachine.onEnter(VoiceSourceState.endpoint, new InitAction(this, inputVoiceStream, context));
		stateMachine.onEnter(VoiceSourceState.initialized, new InitializedAction(this));
		stateMachine.onEnter(VoiceSourceState.stopped, new StoppedAction(this));
		stateMachine.onEnter(VoiceSourceState.reading, new ReadingAction(this, context));
		// start engine
		handler.sendEmptyMessage(MSG_INIT);
	}

	@Override
	public void stop() {
		Logger.AppLog.info(TAG, "quit " + TAG);
		quit = true;
		reader.close();
		// Clearing vad makes ReadingAction skip VAD feeding on any later frame.
		if (vad != null) {
			vad.a();
			vad = null;
		}
	}

	public enum VoiceSourceState implements State {
		endpoint, initialized, reading, stopped
	}

	public enum VoiceSourceEvent implements Event {
		initOk, initFail, readTick, readFail, stop
	}

	public void handleEvent(VoiceSourceEvent skipData, HashMap<String, Object> params) {
		if (quit)
			return;
		// Only stop is acted on, by posting it to the reader; other events are dropped.
		if (skipData.equals(VoiceSourceEvent.stop)) {
			Logger.AppLog.info("LJ", "VoiceSource stop");
			reader.postEvent(VoiceSourceEvent.stop);
		}
	}

	static class VoiceReader extends StateContext {

		VoiceReader() {
			super("c" + TAG);
		}

		InputStream input;
		AudioRecord recorder;
		// state data for reading
		long lastReadTime;
		EvalException failure;
		SpeechEvaluator.ErrorType stopReason = SpeechEvaluator.ErrorType.UserAction;
		int audioSessionId = -1;
		static final byte[] silence = new byte[frameBytes];
		/**
		 * At most five microphone chunks are checked: the first chunk with a non-zero byte
		 * disables the check (-1), while five all-zero chunks in a row throw device error -1001.
		 */
		int allZeroChecks = 5;
		/**
		 * The first two non-positive recorder reads are replaced by silence, and the third throws.
		 */
		int readRetries = 3;

		EvalException open(InputStream inputStream) {
			EvalException errorDuringInit = null;
			// A supplied stream takes precedence and no recorder is created.
			if (inputStream != null) {
				input = inputStream;
			} else {
				try {
					// 32000 bytes is one second of this format. Initialization is awaited for at
					// most two 50 ms sleeps, and a failing startRecording is returned as device
					// error -1001.
					recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
							32000);
					for (int retry = 2; recorder.getState() != AudioRecord.STATE_INITIALIZED && retry > 0; retry--) {
						Thread.sleep(50);
					}
					recorder.startRecording();
					audioSessionId = -1;
					try {
						// Read by reflection on API 16 and up; a failure is only logged and leaves
						// the id at -1.
						if (recorder != null && Build.VERSION.SDK_INT >= 16) {
							Method m = recorder.getClass().getDeclaredMethod("getAudioSessionId");
							audioSessionId = (Integer) m.invoke(recorder);
						}
					} catch (Exception e) {
						Logger.AppLog.error(TAG, "getting audio session id", e);
					}
				} catch (IllegalStateException e) {
					errorDuringInit = new EvalException(EvalException.ErrorSource.Device, -1001, e);
				} catch (Exception e) {
					errorDuringInit = new EvalException(EvalException.ErrorSource.Device, -1001, e);
				}
			}
			return errorDuringInit;
		}

		void setStopReason(SpeechEvaluator.ErrorType noVoice) {
			stopReason = noVoice;
		}

		boolean read(byte[] buf) throws EvalFailure {
			// Loops until buf is full, since one read can return fewer bytes than asked.
			for (int more = buf.length; more > 0;) {
				int bytes = 0;
				if (input != null) {
					try {
						bytes = input.read(buf, buf.length - more, more);
					} catch (IOException e) {
						throw new EvalFailure(new EvalException(EvalException.ErrorSource.Device, -1002, e));
					}
					// A stream that ends mid-frame gets its remainder zero-filled and returns
					// true, which ReadingAction treats as end of input.
					if (bytes <= 0) {
						Logger.AppLog.info(TAG, "input voice stream ended with read return " + bytes);
						System.arraycopy(silence, 0, buf, buf.length - more, more);
						return true;
					}
				} else
					try {
						bytes = recorder.read(buf, buf.length - more, more);
						if (bytes <= 0) {
							if (readRetries > 0)
								--readRetries;
							if (readRetries > 0) {
								// return silence and try again
								Logger.AppLog.warn(TAG, "read returns " + bytes + " time -" + readRetries);
								if (bytes == AudioRecord.ERROR_INVALID_OPERATION) {
									int status = recorder.getState();
									Logger.AppLog.warn(TAG, "audio record status:" + status);
									int audioStatus = recorder.getRecordingState();
									Logger.AppLog.warn(TAG, "is audio recording?" + (audioStatus == 3));
								}
								System.arraycopy(silence, 0, buf, 0, buf.length);
							} else
								throw new EvalFailure(new EvalException(EvalException.ErrorSource.Device, -1001, new RuntimeException("read returns " + bytes)));
						}
						if (allZeroChecks > 0) {
							boolean allZero = true;
							for (int i = buf.length - more; i < (buf.length - more + bytes); ++i) {
								if (buf[i] != 0) {
									allZero = false;
									break;
								}
							}
							if (allZero == false)
								allZeroChecks = -1;
							else {
								--allZeroChecks;
								if (allZeroChecks == 0)
									throw new EvalFailure(new EvalException(EvalException.ErrorSource.Device,
											-1001, new RuntimeException("all zero data from microphone")));
							}
						}
					} catch (EvalFailure failure) {
						throw failure;
					} catch (Exception e) {
						throw new EvalFailure(new EvalException(EvalException.ErrorSource.Device, -1001, e));
					}
				more -= bytes;
			}
			// Updated only after a full frame; remainingDelay measures from here.
			lastReadTime = System.currentTimeMillis();
			return false;
		}

		int remainingDelay() {
			long dur = System.currentTimeMillis() - lastReadTime;
			// For example, a read 50 ms ago gives 200 - 50 - 10 = 140 ms until the next tick, and
			// more than 200 ms ago gives 0.
			return (int) (dur > bufferMs ? 0 : bufferMs - dur - 10);
		}

		void close() {
			// Only the active source is closed and errors are ignored. The fields are nulled, so a
			// second close (from stop after StoppedAction, or the reverse) does nothing.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
				input = null;
			} else if (recorder != null) {
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				try {
					recorder.release();
				} catch (Exception e) {
				}
				recorder = null;
			}
		}
	}

	@Override
	public void handleEvent(Enum event, HashMap params) {
		handleEvent((VoiceSourceEvent) event, params);
	}
}
