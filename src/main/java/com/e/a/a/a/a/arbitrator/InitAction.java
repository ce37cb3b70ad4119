/*
 * State action run on entering the voice source's endpoint state. It opens the audio input on the
 * reader and posts initOk or initFail, which moves the voice state machine on. When the config
 * enables VAD, it also resets the shared silence-detection fields on the VoiceSource that
 * ReadingAction later updates.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;
import cn.yunzhisheng.vad.VAD;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.Logger;

import java.io.InputStream;

	class InitAction implements StateAction {
		final VoiceSource source;
		final InputStream stream;
		final RecognitionContext context;

		InitAction(VoiceSource voiceSource, InputStream inputStream, RecognitionContext context) {
			source = voiceSource;
			stream = inputStream;
			this.context = context;
		}

		@Override
		public void execute(StateContext state) throws Exception {
			VoiceSource.VoiceReader reader = (VoiceSource.VoiceReader) state;
			handleInit(reader);
		}

		public void handleInit(VoiceSource.VoiceReader reader) throws Exception {
			Logger.AppLog.debug(VoiceSource.TAG, "SM>>" + VoiceSource.VoiceSourceState.endpoint.toString());
			EvalException errorDuringInit = reader.open(stream);
			// The error is kept on the reader so that StoppedAction can report it as
			// exVoiceSourceError.
			if (errorDuringInit != null) {
				reader.failure = errorDuringInit;
				reader.postEvent(VoiceSource.VoiceSourceEvent.initFail);
			} else {
				reader.postEvent(VoiceSource.VoiceSourceEvent.initOk);
			}
			// The VAD fields are set up even after initFail, and they are reset on every init.
			if (context.getConfig().isVadEnabled()) {
				source.vad = new VAD(context.getConfig().getFrontSilenceMs(),context.getConfig().getBackSilenceMs());
				// Front silence is in ms with a floor of 1000; for example, a configured 500
				// becomes 1000, which ReadingAction reaches after 100 silent 10 ms slices.
				source.silenceLimit = context.getConfig().getFrontSilenceMs();
				if(source.silenceLimit<1000){
					source.silenceLimit=1000;
				}
				source.voiceStarted = false;
				source.silentFrames = 0;
			}
		}
	}
