/*
 * On entering the initialized state, schedules the next read tick so that reads are paced about
 * one buffer apart. remainingDelay subtracts the time since the last full read from bufferMs, and
 * the tick then moves the machine into reading.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.util.Logger;

	class InitializedAction implements StateAction {
		final VoiceSource source;

		InitializedAction(VoiceSource voiceSource) {
			source = voiceSource;
		}

		@Override
		public void execute(StateContext state) throws Exception {
			VoiceSource.VoiceReader reader = (VoiceSource.VoiceReader) state;
			handleInitialized(reader);
		}

		public void handleInitialized(VoiceSource.VoiceReader reader) throws Exception {
			Logger.AppLog.debug(VoiceSource.TAG, "SM>>" + VoiceSource.VoiceSourceState.initialized.toString());
			source.handler.sendEmptyMessageDelayed(VoiceSource.MSG_READ_TICK, reader.remainingDelay());
		}
	}
