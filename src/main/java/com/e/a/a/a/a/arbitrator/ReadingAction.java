/*
 * Runs each time the voice source enters reading. It pulls one frame from the reader, forwards it
 * to the arbitrator as external voice data and queues the next read tick. When VAD is set up, it
 * counts silent 10 ms slices to stop the source for no voice or for the end of speech. Stops and
 * read failures are posted on the reader and move the voice machine to stopped.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.EvalFailure;
import com.e.oraleval.core.util.EventParams;
import com.e.oraleval.core.util.Logger;

import java.util.HashMap;

	class ReadingAction implements StateAction {

		final VoiceSource source;
		final RecognitionContext context;
		ReadingAction(VoiceSource voiceSource, RecognitionContext context) {
			source=voiceSource;
			this.context=context;
		}

		@Override
		public void execute(StateContext state) throws Exception {
			VoiceSource.VoiceReader reader = (VoiceSource.VoiceReader) state;
			handleReading(reader);
		}

		public void handleReading(VoiceSource.VoiceReader reader) throws Exception {
			Logger.AppLog.debug(VoiceSource.TAG, "SM>>" + VoiceSource.VoiceSourceState.reading.toString());
			try {
				// With the defaults, frameBytes is 6400 (200 ms of 16 kHz 16-bit mono), so each
				// frame yields 20 VAD slices.
				byte[] voiceData = new byte[VoiceSource.frameBytes];
				boolean isEndPort = reader.read(voiceData);
				// If a stop follows, StoppedAction sets quit and VoiceSourceHandler drops this
				// queued tick.
				source.handler.sendEmptyMessage(VoiceSource.MSG_READ_TICK);
				// keepData, read through VoiceSource.instance, picks exOpusData over exVoiceData;
				// both carry the frame and the recorder session id, which stays -1 for stream
				// input.
				if(VoiceSource.instance.keepData){
					HashMap<String, Object> param = EventParams.of(voiceData, "voiceData");
					param.put("audioSessionId", source.reader.audioSessionId);
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOpusData, param);
					// At end of input, the zero-padded frame is still forwarded before the stop,
					// and VAD is skipped for it.
					if(isEndPort){
						source.reader.setStopReason( SpeechEvaluator.ErrorType.InputStreamEnd);
						reader.postEvent(VoiceSource.VoiceSourceEvent.stop);
						return;
					}
				}else{
					HashMap<String, Object> param = EventParams.of(voiceData, "voiceData");
					param.put("audioSessionId", source.reader.audioSessionId);
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exVoiceData, param);
					if(isEndPort){
						source.reader.setStopReason( SpeechEvaluator.ErrorType.InputStreamEnd);
						reader.postEvent(VoiceSource.VoiceSourceEvent.stop);
						return;
					}

				}
				if (source.vad != null) {
					// feed the VAD with 320-byte (10 ms) frames
					for (int frames = 0; (frames + 1) * 320<=voiceData.length; ++frames) {
						byte[] vadData = new byte[320];
						System.arraycopy(voiceData, frames * 320, vadData, 0, 320);
						if(vadData.length==320){
							int result = source.vad.a(vadData);
							if (source.voiceStarted == false) {
								if (result == 0) {
									++source.silentFrames;
									// silenceLimit is in ms and each slice counts 10 ms, so with
									// the 1000 ms floor, 100 silent slices before any voice stop
									// the source with NoVoice.
									if (source.silentFrames * 10 >= source.silenceLimit) {
										source.reader.setStopReason( SpeechEvaluator.ErrorType.NoVoice);
										reader.postEvent(VoiceSource.VoiceSourceEvent.stop);
										return;
									}
								} else {
									source.voiceStarted = true;
									source.silentFrames = 0;
									source.silenceLimit = context.getConfig().getBackSilenceMs();//默认延长endpoint时间
									// Once voice starts, the limit becomes back silence clamped to
									// 20..3000 ms; for example, 5000 becomes 3000, which is 300
									// slices or 15 frames.
									if(source.silenceLimit>3000){
										source.silenceLimit=3000;
									}
									if(source.silenceLimit<20){
										source.silenceLimit=20;
									}
								}
							} else {
								if (result == 0) {
									++source.silentFrames;
									if (source.silentFrames * 10 >= source.silenceLimit) {
										source.reader.setStopReason( SpeechEvaluator.ErrorType.VoiceEnd);
										reader.postEvent(VoiceSource.VoiceSourceEvent.stop);
										return;
									}
								} else {
									// Any voiced slice resets the count, so only continuous
									// trailing silence ends the utterance.
									source.silentFrames = 0;
								}
							}
						}
					}
				}
			} catch (EvalFailure e) {
				// The error kept here is what StoppedAction reports after readFail.
				reader.failure = e.getError();
				reader.postEvent(VoiceSource.VoiceSourceEvent.readFail);
				Logger.AppLog.error(VoiceSource.TAG, "reading", e.getError().cause);
			}
		}

	}
