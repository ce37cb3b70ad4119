package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.e.oraleval.core.util.Logger2;

	class InitializedAction implements a_2 {
		final VoiceSource source;

		InitializedAction(VoiceSource voiceSource) {
			source = voiceSource;
		}

		@Override
		public void a(k state) throws Exception {
			VoiceSource.VoiceReader reader = (VoiceSource.VoiceReader) state;
			handleInitialized(reader);
		}

		public void handleInitialized(VoiceSource.VoiceReader reader) throws Exception {
			Logger2.AppLog.debug(VoiceSource.TAG, "SM>>" + VoiceSource.VoiceSourceState.initialized.toString());
			source.handler.sendEmptyMessageDelayed(VoiceSource.MSG_READ_TICK, reader.remainingDelay());
		}
	}
