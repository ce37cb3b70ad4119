package com.e.a.a.a.a.arbitrator;

import a.a.a.a.b_2;
import a.a.a.a.e_2;
import a.a.a.a.f_2;
import a.a.a.a.j;
import a.a.a.a.k;
import a.a.a.a.m;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import cn.yunzhisheng.vad.VAD;

import com.e.oraleval.core.Engine;
import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.engine.EventListener;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.EvalFailure;
import com.e.oraleval.core.util.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class VoiceSource implements EventListener {

	public static int bufferMs = 200;
	public static int frameBytes = bufferMs * 32000 / 1000;

	public static VoiceSource instance;
	boolean keepData;
	Handler handler;
	boolean quit = false;
	static final String TAG = "VoiceSource";
	static final int MSG_READ_TICK = 1;
	static final int MSG_INIT = 2;
	VAD vad;
	boolean voiceStarted = false;
	int silenceLimit = 2000;
	int silentFrames = 0;
	VoiceReader reader;
	b_2 stateMachine;

	public VoiceSource(RecognitionContext context, InputStream inputVoiceStream,boolean keepData) {
		Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
		instance = this;
		this.keepData = keepData;
		handler = context.createHandler(this.getClass().getSimpleName(), new VoiceSourceHandler(this));
		reader = new VoiceReader();
		stateMachine = f_2.a(VoiceSourceState.endpoint).a(//
			new m[] {
			// initializing
			f_2.a(VoiceSourceEvent.initOk).a(VoiceSourceState.initialized)//
					.a(f_2.a(VoiceSourceEvent.readTick).a(VoiceSourceState.reading)//
							.a(f_2.a(VoiceSourceEvent.readTick).a(VoiceSourceState.initialized),//
									f_2.a(VoiceSourceEvent.stop).b(VoiceSourceState.stopped),//
									f_2.a(VoiceSourceEvent.readFail).b(VoiceSourceState.stopped))//
							, f_2.a(VoiceSourceEvent.stop).b(VoiceSourceState.stopped))//
					, f_2.a(VoiceSourceEvent.initFail).b(VoiceSourceState.stopped)//
					, f_2.a(VoiceSourceEvent.stop).b(VoiceSourceState.stopped)//
			}//
		);

		stateMachine.a(VoiceSourceState.endpoint, new InitAction(this, inputVoiceStream, context));
		stateMachine.a(VoiceSourceState.initialized, new InitializedAction(this));
		stateMachine.a(VoiceSourceState.stopped, new StoppedAction(this));
		stateMachine.a(VoiceSourceState.reading, new ReadingAction(this, context));
		// start engine
		handler.sendEmptyMessage(MSG_INIT);
	}

	@Override
	public void stop() {
		Logger2.AppLog.info(TAG, "quit " + TAG);
		quit = true;
		reader.close();
		if (vad != null) {
			vad.a();
			vad = null;
		}
	}

	public enum VoiceSourceState implements j {
		endpoint, initialized, reading, stopped
	}

	public enum VoiceSourceEvent implements e_2 {
		initOk, initFail, readTick, readFail, stop
	}

	public void handleEvent(VoiceSourceEvent skipData, HashMap<String, Object> params) {
		if (quit)
			return;
		if (skipData.equals(VoiceSourceEvent.stop)) {
			Logger2.AppLog.info("LJ", "VoiceSource stop");
			reader.a(VoiceSourceEvent.stop);
		}
	}

	static class VoiceReader extends k {

		VoiceReader() {
			super("c" + TAG);
		}

		InputStream input;
		AudioRecord recorder;
		// state data for reading
		long lastReadTime;
		EvalException failure;
		Engine.StopReason stopReason = Engine.StopReason.UserAction;
		int audioSessionId = -1;
		static final byte[] silence = new byte[frameBytes];
		int allZeroChecks = 5;
		int readRetries = 3;

		EvalException open(InputStream inputStream) {
			EvalException errorDuringInit = null;
			if (inputStream != null) {
				input = inputStream;
			} else {
				try {
					recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
							32000);
					for (int retry = 2; recorder.getState() != AudioRecord.STATE_INITIALIZED && retry > 0; retry--) {
						Thread.sleep(50);
					}
					recorder.startRecording();
					audioSessionId = -1;
					try {
						if (recorder != null && Build.VERSION.SDK_INT >= 16) {
							Method m = recorder.getClass().getDeclaredMethod("getAudioSessionId");
							audioSessionId = (Integer) m.invoke(recorder);
						}
					} catch (Exception e) {
						Logger2.AppLog.error(TAG, "getting audio session id", e);
					}
				} catch (IllegalStateException e) {
					errorDuringInit = new EvalException(EvalException.ErrorKind.Device, -1001, e);
				} catch (Exception e) {
					errorDuringInit = new EvalException(EvalException.ErrorKind.Device, -1001, e);
				}
			}
			return errorDuringInit;
		}

		void setStopReason(Engine.StopReason noVoice) {
			stopReason = noVoice;
		}

		boolean read(byte[] buf) throws EvalFailure {
			for (int more = buf.length; more > 0;) {
				int bytes = 0;
				if (input != null) {
					try {
						bytes = input.read(buf, buf.length - more, more);
					} catch (IOException e) {
						throw new EvalFailure(new EvalException(EvalException.ErrorKind.Device, -1002, e));
					}
					if (bytes <= 0) {
						Logger2.AppLog.info(TAG, "input voice stream ended with read return " + bytes);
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
								Logger2.AppLog.warn(TAG, "read returns " + bytes + " time -" + readRetries);
								if (bytes == AudioRecord.ERROR_INVALID_OPERATION) {
									int status = recorder.getState();
									Logger2.AppLog.warn(TAG, "audio record status:" + status);
									int audioStatus = recorder.getRecordingState();
									Logger2.AppLog.warn(TAG, "is audio recording?" + (audioStatus == 3));
								}
								System.arraycopy(silence, 0, buf, 0, buf.length);
							} else
								throw new EvalFailure(new EvalException(EvalException.ErrorKind.Device, -1001, new RuntimeException("read returns " + bytes)));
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
									throw new EvalFailure(new EvalException(EvalException.ErrorKind.Device,
											-1001, new RuntimeException("all zero data from microphone")));
							}
						}
					} catch (EvalFailure failure) {
						throw failure;
					} catch (Exception e) {
						throw new EvalFailure(new EvalException(EvalException.ErrorKind.Device, -1001, e));
					}
				more -= bytes;
			}
			lastReadTime = System.currentTimeMillis();
			return false;
		}

		int remainingDelay() {
			long dur = System.currentTimeMillis() - lastReadTime;
			return (int) (dur > bufferMs ? 0 : bufferMs - dur - 10);
		}

		void close() {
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
