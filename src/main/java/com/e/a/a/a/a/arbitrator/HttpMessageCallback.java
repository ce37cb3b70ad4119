/*
 * Drives the machine's timed polling. Each handler message checks one condition on the shared
 * session, then either posts a state-machine event or schedules itself again after its interval.
 * Connect polling runs until connected or past the configured timeout. Voice polling uploads new
 * packets until the session is ready. Result polling reads the response until it finishes or the
 * session's estimated timeout passes. The poll counters live on the owning machine.
 */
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
import com.e.oraleval.core.engine.MessageCallback;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.Logger.AppLog;

class HttpMessageCallback implements MessageCallback {
	final OnlineHttpMachine owner;
	final RecognitionContext machine;

	HttpMessageCallback(OnlineHttpMachine h, RecognitionContext owner) {
		this.owner = h;
		this.machine = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		// Once the machine has stopped, delayed messages still in the queue are dropped, so no
		// event reaches a finished machine.
		if (owner.stopped) {
			AppLog.warn(TAG, "received message " + msg.what + " after handler stopped");
			return;
		}
		try {
			switch(msg.what) {
				case MSG_START_RESULT:
					owner.session.postEvent(HttpEvent.getResult);
					break;
				case MSG_POLL_RESULT:
					// True means the response is complete, with either a result or an error stored
					// on the session. Both cases post gotResult, and the stop action decides which
					// one to report.
					boolean nextCheck = owner.session.processResponse();
					if (nextCheck) {
						owner.session.postEvent(HttpEvent.gotResult);
					} else {
						// With the 2000 ms minimum timeout, resultPolls 0 to 10 give 0 to 2000 ms,
						// which is not over the limit. At 11 the product is 2200, which exceeds
						// it, and the fetch fails.
						boolean timeout = owner.session.isTimedOut(owner.resultPolls * RESULT_INTERVAL_MS);
						if (timeout) {
							owner.session.setError(new EvalException(EvalException.ErrorSource.Network, CODE_RESULT_ERROR,
									new RuntimeException("stop timeout in " + owner.resultPolls * RESULT_INTERVAL_MS)));
							owner.session.postEvent(HttpEvent.getResultFailed);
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
                        owner.session.postEvent(HttpEvent.sendVoiceFailed);
                        break;
                    }
					// send voices
					EvalException listError = owner.session.collectResults();
					if (listError != null) {
                        owner.session.setError(listError);
                        owner.session.postEvent(HttpEvent.sendVoiceFailed);
                        break;
					}
					// The ready flag is set by the external eGetResult event. Until then this loop
					// keeps uploading every 350 ms.
					if(owner.session.isReady()) {
						owner.session.postEvent(HttpEvent.getResult);
						break;
					}
				    owner.handler.sendEmptyMessageDelayed(MSG_POLL_VOICE, VOICE_INTERVAL_MS);
					break;
				case MSG_POLL_CONNECT:
					boolean connected = false;
					try {
						connected = owner.session.checkConnected();
					}catch(Exception e) {
						owner.session.setError(new EvalException(EvalException.ErrorSource.Network, CODE_CONNECT_ERROR, e));
						owner.session.postEvent(HttpEvent.connectFailed);
						break;
					}
					
					if(connected) {
						owner.session.postEvent(HttpEvent.connectOK);
					}else {
						// With a 1000 ms connect timeout, connectPolls 0 to 9 schedule another
						// check. At 10 the product is 1000, which is no longer below the limit, so
						// the eleventh failed check ends the connect.
						if(owner.connectPolls * CONNECT_INTERVAL_MS < machine.getConfig().getConnectTimeout()) {
							owner.connectPolls++;
							owner.handler.sendEmptyMessageDelayed(MSG_POLL_CONNECT, CONNECT_INTERVAL_MS);
						}else {
							owner.session.setError(new EvalException(EvalException.ErrorSource.Network, CODE_CONNECT_ERROR,
									new RuntimeException("connect timeout " + owner.connectPolls * CONNECT_INTERVAL_MS)));
							owner.session.postEvent(HttpEvent.connectFailed);
						}
					}
					break;
				default: 
					AppLog.error(TAG, "unknown msg " + msg.what);
					break;
			}
		}catch(Exception e) {
			AppLog.error(TAG, "process message " + msg.what, e);
		}
	}
}
