/*
 * Action for the session's gettingResult state. It removes pending message 6 from the task
 * handler, flushes the remaining voice data, resets the session and sends the stop request. It
 * then queues delayed messages, and a failed stop send becomes getResultFailed.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.util.Logger;

		class ResultPollAction implements StateAction {

			final OnlinePrivTask client;

			ResultPollAction(OnlinePrivTask onlinePrivClient) {
				client=onlinePrivClient;
			}

			@Override
			public void execute(StateContext state) throws Exception {
				OnlinePrivTask.OnlinePrivSession connection = (OnlinePrivTask.OnlinePrivSession) state;
				handleState(connection);
			}

			public void handleState(OnlinePrivTask.OnlinePrivSession state) throws Exception {
				Logger.AppLog.debug("OnlinePriv", "SM>>" + OnlinePrivTask.OnlinePrivState.gettingResult.toString());
				client.handler.removeMessages(6);
				state.sendVoiceData();
				state.reset();
				try {
					// Message 7 is queued only when sendStop returns false, and message 5 either
					// way. Exceptions from sendVoiceData or reset fall outside this try and reach
					// the caller.
					if (!state.sendStop())
						client.handler.sendEmptyMessageDelayed(7, 200);
					client.handler.sendEmptyMessageDelayed(5, 200);
				} catch (Exception e) {
					state.postEvent(OnlinePrivTask.OnlinePrivEvent.getResultFailed);
				}
			}

		}
