/*
 * On entering stopped, the voice source sets quit so that queued ticks and events are ignored and
 * closes its input. It then reports to the arbitrator either the stored failure as
 * exVoiceSourceError or the stop reason as exVoiceSourceEnd.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.util.EventParams;
import com.e.oraleval.core.util.Logger;

	class StoppedAction implements StateAction {

		final VoiceSource source;

		StoppedAction(VoiceSource voiceSource) {
			source=voiceSource;
		}

		@Override
		public void execute(StateContext state) throws Exception {
			VoiceSource.VoiceReader reader = (VoiceSource.VoiceReader) state;
			handleStopped(reader);

		}

		public void handleStopped(VoiceSource.VoiceReader reader) throws Exception {
			Logger.AppLog.debug(VoiceSource.TAG, "SM>>" + VoiceSource.VoiceSourceState.stopped.toString());
			source.quit = true;
			reader.close();
			// stopReason stays UserAction unless ReadingAction set NoVoice, VoiceEnd or
			// InputStreamEnd.
			if (reader.failure != null)
				Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exVoiceSourceError, EventParams.of(reader.failure, "error"));
			else
				Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exVoiceSourceEnd, EventParams.of(reader.stopReason, "reason"));
		}

	}
