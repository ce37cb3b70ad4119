/*
 * Runs on entry to the voice-sending state and only schedules the first voice poll. After that,
 * the message callback uploads new packets every 350 ms until the session is ready or an error
 * occurs.
 */
package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_VOICE;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;

import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpSession;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpState;
import com.e.oraleval.core.util.Logger.AppLog;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

class SendVoiceAction implements StateAction {
	final OnlineHttpMachine owner;
	
	SendVoiceAction(OnlineHttpMachine she) {
		this.owner = she;
	}

	@Override
	public void execute(StateContext session) throws Exception {
        sendVoice((HttpSession) session);
	}

	public void sendVoice(HttpSession session) throws Exception {
		AppLog.debug(TAG, "SM>>" + HttpState.sendingVoice.toString());
		// The literal 350 equals VOICE_INTERVAL_MS, which the callback uses for later polls.
		owner.handler.sendEmptyMessageDelayed(MSG_POLL_VOICE, 350);
}
}
