/*
 * Runs one online evaluation over HTTP as a small state machine: connect, upload voice packets,
 * fetch the result, then stop and report to the arbitrator. Each state's entry action starts a
 * timed poll on an Android handler. The handler callback then posts the events that move the
 * machine on. All of them share one HttpSession holding the connection, upload position, error and
 * result. An external eGetResult event moves the machine from voice upload to result fetching.
 * Calling stop() or reaching the stopped state sets a flag that turns later messages and external
 * events into no-ops.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.http.OnlineHttpClient;
import com.e.oraleval.core.engine.EventListener;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.net.UrlUtils;
import com.e.oraleval.core.util.AudioParams;
import com.e.oraleval.core.util.EventParams;
import com.e.oraleval.core.util.Logger.AppLog;
import com.e.oraleval.core.util.EvalFailure;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.util.request.RequestParams;

import fsm.engine.core.api.StateMachine;
import fsm.engine.core.api.Event;
import fsm.engine.core.api.Transitions;
import fsm.engine.core.api.State;
import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.Transition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class OnlineHttpMachine implements EventListener {
	static final String TAG = "OnlineHttp";
	static final int MSG_START_RESULT = 1;
	static final int CONNECT_INTERVAL_MS = 100;
	static final int MSG_POLL_CONNECT = 3;
	static final int RESULT_INTERVAL_MS = 200;
	static final int MSG_POLL_RESULT = 5;
	static final int VOICE_INTERVAL_MS = 350;
	static final int MSG_POLL_VOICE = 6;
	public static final int CODE_CONNECT_ERROR = -7;
	public static final int CODE_RESULT_ERROR = -8;
	public static final int CODE_LIST_ERROR = -9;
	static final int TIMEOUT_MS = 1000;
    HttpSession session;
    StateMachine stateMachine;
    Handler handler;
    int connectPolls = 0;
    int resultPolls = 0;
    boolean stopped = false;

    public static OnlineHttpMachine instance;
    public OnlineHttpMachine(final RecognitionContext owner, String host) {
    	Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
    	instance = this;
		handler = owner.createHandler(this.getClass().getSimpleName(), new HttpMessageCallback(this, owner));

		// If the session cannot be created, the arbitrator gets a device error with code -1003.
		// Construction then returns early, and no state machine is built.
		try {
		    session = new HttpSession();
        }catch (Exception e) {
            Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlineHttpError,
                    EventParams.of(new EvalException(EvalException.ErrorSource.Device, -1003, e), "error"));
            return;
        }
		// connecting moves to sendingVoice on connectOK, and sendingVoice moves to gettingResult
		// on getResult. gotResult, getResultFailed, sendVoiceFailed and connectFailed each end in
		// stopped, so success and failure both finish through the stop action.
		stateMachine = Transitions.initial(HttpState.connecting).transitions(new Transition[]{
			Transitions.on(HttpEvent.connectOK).goTo(HttpState.sendingVoice).then(
				Transitions.on(HttpEvent.getResult).goTo(HttpState.gettingResult).then(
					Transitions.on(HttpEvent.gotResult).end(HttpState.stopped),
					Transitions.on(HttpEvent.getResultFailed).end(HttpState.stopped)
				),
				Transitions.on(HttpEvent.sendVoiceFailed).end(HttpState.stopped)
			),
			Transitions.on(HttpEvent.connectFailed).end(HttpState.stopped)
		});

		stateMachine.onEnter(HttpState.connecting, new ConnectAction(this, host, owner));
		stateMachine.onEnter(HttpState.sendingVoice, new SendVoiceAction(this));
		stateMachine.onEnter(HttpState.gettingResult, new GetResultAction(this));
		stateMachine.onEnter(HttpState.stopped, new StopAction(this));

		// The session is the context given to each entry action, and each action casts it back to
		// HttpSession.
		stateMachine.start(session);
    }

    @Override
    public void stop() {
        // The flag is set before the connection is closed, so the callback and external events
        // ignore anything that arrives afterwards.
        stopped = true;
        session.release();
    }
    
    public enum HttpState implements State {
    	connecting, sendingVoice, gettingResult, stopped
    }
    
    public enum HttpEvent implements Event {
    	connectFailed, connectOK, sendVoiceFailed, getResult, gotResult, getResultFailed
    }
    
    public enum ExternalEvent {
        eGetResult
    }

    @Override
    public void handleEvent(Enum event, HashMap params) {
        handleExternalEvent((ExternalEvent) event, params);
    }

    public void handleExternalEvent(ExternalEvent event, HashMap params) {
        if (stopped) {
            return;
        }

        AppLog.info(TAG, "to handle external event:" + event);
        if (ExternalEvent.eGetResult.equals(event)) {
				// The flag is checked by the voice poll. The event is also posted directly, so the
				// switch does not wait for the next 350 ms poll.
				session.setReady(true);
                session.postEvent(HttpEvent.getResult);
        } else {
                AppLog.warn(TAG, "unhandled event:" + event);
        }
    }
    
    static class HttpSession extends StateContext {
    	static Pattern IP_PATTERN = Pattern.compile("([0-9.]+){4}");
    	OnlineHttpClient connection;
    	/**
    	 * Index of the next audio packet to upload. It only moves forward, so each packet is read
    	 * once for this consumer.
    	 */
    	int pollIndex;
    	EvalException error;
    	private String result;
    	private String url;
    	private boolean ready;

    	/**
    	 * Estimated result wait in milliseconds. startConnect sets it, and the result poll
    	 * compares it with the time spent polling.
    	 */
    	int timeout;

    	public void setError(EvalException error) {
    		this.error = error;
    	}

    	public void setUrl(String url) {
    		this.url = url;
    	}

    	public void setReady(boolean ready) {
    		this.ready = ready;
    	}

		boolean isTimedOut(int resultPollTime) {
			return resultPollTime > timeout;
		}

    	void setResult(String result) {
    		this.result = result;
    	}

    	public EvalException getError() {
    		return error;
    	}

    	HttpSession() {
    		super("cOnlineHttp");
    	}

    	EvalException startConnect(String host, String userId, String deviceId, String lang, String sessionId, String startSessionTime, String coefficient, String machineId, String precision, int minMs, AudioParams audioParams) {
    		// estimate operation time first
    		timeout = (((coefficient.length() + 9) / 10) * 1000);
    		if (timeout < 2000) {
    			timeout = 2000;
    		}

    		if (minMs == 0) {
    			// A zero minMs defaults to one second past the estimated timeout, for example 3000
    			// with the floor. The value is passed for both of the first two request
    			// parameters.
    			minMs = timeout + 1000;
    		}

			AppLog.debug(TAG, "SM>>INFO : host-> " + host);
			// Failures while building parameters or opening the client come back as a network
			// error with CODE_CONNECT_ERROR instead of being thrown. An empty lang is replaced by
			// the device id in the request.
			try {
				// set app params
				RequestParams params = RequestParams.create(
					minMs,
					minMs,
					TextUtils.isEmpty(lang) ? deviceId : lang,
					startSessionTime, coefficient, machineId, sessionId, precision, audioParams);
				connection = new OnlineHttpClient(host);
				connection.open(params);
			}catch(Exception e) {
				return new EvalException(EvalException.ErrorSource.Network, CODE_CONNECT_ERROR, e);
			}

			return null;
    	}
    	void startVoice() throws EvalFailure {
    		connection.endVoice();
    	}

    	boolean checkConnected() throws IOException {
    		return connection.isConnected();
    	}
    	
    	// collect voice packages and send to server
		EvalException collectResults() {
			try {
				// Takes each packet from pollIndex up to the pipeline's current size and uploads
				// them in one call, which may be an empty list. pollIndex advances as packets are
				// added, so packets taken before a failed send are not taken again.
				ArrayList pkgs = new ArrayList<>(AudioPipeline.pipeline.packets.size() -  pollIndex);
				while (pollIndex < AudioPipeline.pipeline.packets.size()) {
					pkgs.add(AudioPipeline.pipeline.packets.get(pollIndex, AudioPipeline.Consumer.onlineHttp));
					pollIndex++;
				}

				connection.sendVoice(pkgs);
			}catch(Exception e) {
				return new EvalException(EvalException.ErrorSource.Network, CODE_LIST_ERROR, e);
			}
			return null;
		}

		public boolean isReady() {
    		return ready;
		}

    	public void release() {
    		// The connection is set to null after closing, so a second call does nothing.
    		if (connection != null) {
    			connection.close();
    			connection = null;
    		}
    	}

    	public boolean processResponse() {
			boolean finish = true;
			EvalException exception = (EvalException) connection.getResponse().get("exception");
			String errorMessage = (String) connection.getResponse().get("error");
			String result = (String)connection.getResponse().get("result");
			String url = (String)connection.getResponse().get("url");
			Object code_obj = connection.getResponse().get("code");
			// A missing code counts as 0 and is handled like 200.
			int statusCode = code_obj == null ? 0 : (Integer) code_obj;

			if (exception != null) {
				setError(exception);
			} else {
				// Any other status ends polling with CODE_RESULT_ERROR. A 501 is reported with the
				// Unknown_word source, and every other status with the Network source.
				if (200 != statusCode && statusCode != 0) {
					if (statusCode == 501) {
						setError(new EvalException(EvalException.ErrorSource.Unknown_word, CODE_RESULT_ERROR, new RuntimeException("http code:" + statusCode + " message:" + errorMessage)));
					}else{
						setError(new EvalException(EvalException.ErrorSource.Network, CODE_RESULT_ERROR, new RuntimeException("http code:" + statusCode + " message:" + errorMessage)));
					}

				}else if(TextUtils.isEmpty(result)){
					// No error and no result yet means the server is still working, so the caller
					// polls again.
					finish = false;
				}else{
					setResult(result);
					setUrl(UrlUtils.normalize(url));
				}
			}

			return finish;
    	}

		public String getUrl() {
			return url;
		}

		String getResult() {
    		return result;
    	}

    	/**
    	 * Reads the same exception entry as processResponse, so the voice poll can stop when the
    	 * client reports an upload error.
    	 */
    	public EvalException getException() {
    		return (EvalException) connection.getResponse().get("exception");
    	}
    }
}
