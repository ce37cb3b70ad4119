package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.CODE_CONNECT_ERROR;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.CODE_RESULT_ERROR;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.CONNECT_INTERVAL_MS;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_CONNECT;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_RESULT;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_POLL_VOICE;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.MSG_START_RESULT;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.RESULT_INTERVAL_MS;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;
import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.VOICE_INTERVAL_MS;

import android.os.Message;

import com.e.oraleval.core.EvalException;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpEvent;
import com.oraleval.sdk.client.engine.core.machine.MessageCallback;
import com.oraleval.sdk.client.engine.core.machine.RecognitionContext;
import com.oraleval.sdk.client.engine.core.util.Logger2.AppLog;

class HandlerCallback implements MessageCallback {
	final OnlineHttpMachine owner;
	final RecognitionContext machine;

	HandlerCallback(OnlineHttpMachine h, RecognitionContext owner) {
		this.owner = h;
		this.machine = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (owner.stopped) {
			AppLog.w(TAG, "received message " + msg.what + " after handler stopped");
			return;
		}
		try {
			switch(msg.what) {
				case MSG_START_RESULT:
					owner.session.b(HttpEvent.getResult);
					break;
				case MSG_POLL_RESULT:
					boolean nextCheck = owner.session.processResponse();
					if (nextCheck) {
						owner.session.b(HttpEvent.gotResult);
					} else {
						boolean timeout = owner.session.isTimedOut(owner.resultPolls * RESULT_INTERVAL_MS);
						if (timeout) {
							owner.session.setError(new EvalException(EvalException.ErrorType.Network, CODE_RESULT_ERROR,
									new RuntimeException("stop timeout in " + owner.resultPolls * RESULT_INTERVAL_MS)));
							owner.session.b(HttpEvent.getResultFailed);
							break;
						}
						owner.resultPolls++;
						owner.handler.sendEmptyMessageDelayed(MSG_POLL_RESULT, RESULT_INTERVAL_MS);
					}
					break;
				case MSG_POLL_VOICE:
                    // if error during get result, finish session, notify machine
                    EvalException error = owner.session.getException();
                    if (error != null) {
                        owner.session.setError(error);
                        owner.session.b(HttpEvent.sendVoiceFailed);
                        break;
                    }
					// send voices
					EvalException listError = owner.session.collectResults();
					if (listError != null) {
                        owner.session.setError(listError);
                        owner.session.b(HttpEvent.sendVoiceFailed);
                        break;
					}
					if(owner.session.isReady()) {
						owner.session.b(HttpEvent.getResult);
						break;
					}
				    owner.handler.sendEmptyMessageDelayed(MSG_POLL_VOICE, VOICE_INTERVAL_MS);
					break;
				case MSG_POLL_CONNECT:
					boolean connected = false;
					try {
						connected = owner.session.checkConnected();
					}catch(Exception e) {
						owner.session.setError(new EvalException(EvalException.ErrorType.Network, CODE_CONNECT_ERROR, e));
						owner.session.b(HttpEvent.connectFailed);
						break;
					}
					
					if(connected) {
						owner.session.b(HttpEvent.connectOK);
					}else {
						if(owner.connectPolls * CONNECT_INTERVAL_MS < machine.getConfig().getConnectTimeout()) {
							owner.connectPolls++;
							owner.handler.sendEmptyMessageDelayed(MSG_POLL_CONNECT, CONNECT_INTERVAL_MS);
						}else {
							owner.session.setError(new EvalException(EvalException.ErrorType.Network, CODE_CONNECT_ERROR,
									new RuntimeException("connect timeout " + owner.connectPolls * CONNECT_INTERVAL_MS)));
							owner.session.b(HttpEvent.connectFailed);
						}
					}
					break;
				default: 
					AppLog.e(TAG, "unknown msg " + msg.what);
					break;
			}
		}catch(Exception e) {
			AppLog.e(TAG, "process message " + msg.what, e);
		}
	}
}
