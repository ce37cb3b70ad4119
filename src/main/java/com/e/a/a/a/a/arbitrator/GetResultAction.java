/*
 * Runs on entry to the result-fetching state. It stops the voice polling loop, uploads any packets
 * still waiting, calls endVoice on the connection, and starts polling for the server's result
 * every 200 ms.
 */
package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_VOICE;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.RESULT_INTERVAL_MS;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;

import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpSession;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpState;
import com.e.oraleval.core.util.Logger.AppLog;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

class GetResultAction implements StateAction {
	final OnlineHttpMachine owner;

	GetResultAction(OnlineHttpMachine h) {
		this.owner = h;
	}

	@Override
	public void execute(StateContext session) throws Exception {
        fetchResult((HttpSession) session);
	}

	public void fetchResult(HttpSession session) throws Exception {
		AppLog.debug(TAG, "SM>>" + HttpState.gettingResult.toString());
		// The pending voice poll is cancelled first, so that loop cannot send packets or post
		// events after the upload has ended.
		owner.handler.removeMessages(MSG_POLL_VOICE);
		// send voice
		session.collectResults();
		session.startVoice();

		owner.handler.sendEmptyMessageDelayed(OnlineHttpMachine.MSG_POLL_RESULT, RESULT_INTERVAL_MS);

}
}
