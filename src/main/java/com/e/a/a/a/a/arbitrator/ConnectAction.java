/*
 * Runs on entry to the connecting state. It opens the HTTP session with identity, language and
 * audio settings from the recognition context, then either fails the machine at once or hands off
 * to timed connection polling in the message callback.
 */
package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.CONNECT_INTERVAL_MS;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_CONNECT;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;

import com.e.oraleval.core.EvalException;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpEvent;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpSession;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpState;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.Logger.AppLog;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import java.util.UUID;

class ConnectAction implements StateAction {
	final OnlineHttpMachine owner;
	final String host;
	final RecognitionContext config;

	ConnectAction(OnlineHttpMachine h, String host, RecognitionContext env) {
		this.owner = h;
		this.host = host;
		this.config = env;
	}

	@Override
	public void execute(StateContext session) throws Exception {
		connect((HttpSession) session);
	}

	public void connect(HttpSession session) throws Exception {
		AppLog.debug(TAG, "SM>>" + HttpState.connecting.toString());

		// A new random session id is made for each connect attempt. startConnect reports failure
		// by returning an exception rather than throwing, so null means the client was opened.
		EvalException error = session.startConnect(host, config.getUserId(), config.getDeviceId(),
				config.getConfig().getLang(), UUID.randomUUID().toString(), config.getStartSessionTime(),
				config.getConfig().getCoefficient(), config.getConfig().getMachineId(), config.getConfig().getPrecision(),
				config.getConfig().getMinMs(), config.getConfig().getAudioParams());
		if (error != null) {
			session.setError(error);
			session.postEvent(HttpEvent.connectFailed);
		} else {
			// Success here only means the request was opened. The first connection check runs 100
			// ms later, and the callback keeps polling until the client is connected, fails, or
			// passes the configured connect timeout.
			owner.handler.sendEmptyMessageDelayed(MSG_POLL_CONNECT, CONNECT_INTERVAL_MS);
		}
	}
}
