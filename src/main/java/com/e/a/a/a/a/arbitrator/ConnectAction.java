package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.CONNECT_INTERVAL_MS;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_CONNECT;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;

import com.e.oraleval.core.EvalException;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpEvent;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpSession;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpState;
import com.oraleval.sdk.client.engine.core.machine.RecognitionContext;
import com.oraleval.sdk.client.engine.core.util.Logger2.AppLog;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import java.util.UUID;

class ConnectAction implements a_2 {
	final OnlineHttpMachine owner;
	final String host;
	final RecognitionContext config;

	ConnectAction(OnlineHttpMachine h, String host, RecognitionContext env) {
		this.owner = h;
		this.host = host;
		this.config = env;
	}

	@Override
	public void a(k session) throws Exception {
		connect((HttpSession) session);
	}

	public void connect(HttpSession session) throws Exception {
		AppLog.d(TAG, "SM>>" + HttpState.connecting.toString());

		EvalException error = session.startConnect(host, config.getUserId(), config.getDeviceId(),
				config.getConfig().getLang(), UUID.randomUUID().toString(), config.getStartSessionTime(),
				config.getConfig().getCoefficient(), config.getConfig().getMachineId(), config.getConfig().getPrecision(),
				config.getConfig().getMinMs(), config.getConfig().getAudioParams());
		if (error != null) {
			session.setError(error);
			session.b(HttpEvent.connectFailed);
		} else {
			owner.handler.sendEmptyMessageDelayed(MSG_POLL_CONNECT, CONNECT_INTERVAL_MS);
		}
	}
}
