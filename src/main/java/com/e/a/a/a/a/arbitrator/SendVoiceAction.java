package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_VOICE;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;

import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpSession;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpState;
import com.oraleval.sdk.client.engine.core.util.Logger2.AppLog;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

class SendVoiceAction implements a_2 {
	final OnlineHttpMachine owner;
	
	SendVoiceAction(OnlineHttpMachine she) {
		this.owner = she;
	}

	@Override
	public void a(k session) throws Exception {
        sendVoice((HttpSession) session);
	}

	public void sendVoice(HttpSession session) throws Exception {
		AppLog.d(TAG, "SM>>" + HttpState.sendingVoice.toString());
		owner.handler.sendEmptyMessageDelayed(MSG_POLL_VOICE, 350);
}
}
