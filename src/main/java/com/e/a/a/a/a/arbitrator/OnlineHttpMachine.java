package com.e.a.a.a.a.arbitrator;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.e.oraleval.core.EvalException;
import com.oraleval.sdk.client.engine.core.http.OnlineHttpClient;
import com.oraleval.sdk.client.engine.core.machine.EventListener;
import com.oraleval.sdk.client.engine.core.machine.RecognitionContext;
import com.oraleval.sdk.client.engine.core.net.UrlUtils;
import com.oraleval.sdk.client.engine.core.util.AudioParams;
import com.oraleval.sdk.client.engine.core.util.EventParams;
import com.oraleval.sdk.client.engine.core.util.Logger2.AppLog;
import com.oraleval.sdk.client.engine.core.util.RequestException;
import com.oraleval.sdk.client.engine.core.util.audio.AudioBuffer;
import com.oraleval.sdk.client.engine.core.util.audio.AudioConsumer;
import com.oraleval.sdk.client.engine.core.util.request.RequestParams;

import a.a.a.a.b_2;
import a.a.a.a.e_2;
import a.a.a.a.f_2;
import a.a.a.a.j;
import a.a.a.a.k;
import a.a.a.a.m;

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
    b_2 stateMachine;
    Handler handler;
    int connectPolls = 0;
    int resultPolls = 0;
    boolean stopped = false;

    public static OnlineHttpMachine instance;
    public OnlineHttpMachine(final RecognitionContext owner, String host) {
    	Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
    	instance = this;
		handler = owner.createHandler(this.getClass().getSimpleName(), new HandlerCallback(this, owner));

		try {
		    session = new HttpSession();
        }catch (Exception e) {
            Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlineHttpError,
                    EventParams.wrap(new EvalException(EvalException.ErrorType.Device, -1003, e), "error"));
            return;
        }
		stateMachine = f_2.a(HttpState.connecting).a(new m[]{
			f_2.a(HttpEvent.connectOK).a(HttpState.sendingVoice).a(
				f_2.a(HttpEvent.getResult).a(HttpState.gettingResult).a(
					f_2.a(HttpEvent.gotResult).b(HttpState.stopped),
					f_2.a(HttpEvent.getResultFailed).b(HttpState.stopped)
				),
				f_2.a(HttpEvent.sendVoiceFailed).b(HttpState.stopped)
			),
			f_2.a(HttpEvent.connectFailed).b(HttpState.stopped)
		});

		stateMachine.a(HttpState.connecting, new ConnectAction(this, host, owner));
		stateMachine.a(HttpState.sendingVoice, new SendVoiceAction(this));
		stateMachine.a(HttpState.gettingResult, new GetResultAction(this));
		stateMachine.a(HttpState.stopped, new StopAction(this));

		stateMachine.a(session);
    }

    @Override
    public void stop() {
        stopped = true;
        session.release();
    }
    
    public enum HttpState implements j {
    	connecting, sendingVoice, gettingResult, stopped
    }
    
    public enum HttpEvent implements e_2 {
    	connectFailed, connectOK, sendVoiceFailed, getResult, gotResult, getResultFailed
    }
    
    public enum ExternalEvent {
        eGetResult
    }

    @Override
    public void onEvent(Enum event, HashMap params) {
        handleExternalEvent((ExternalEvent) event, params);
    }

    public void handleExternalEvent(ExternalEvent event, HashMap params) {
        if (stopped) {
            return;
        }

        AppLog.i(TAG, "to handle external event:" + event);
        if (ExternalEvent.eGetResult.equals(event)) {
				session.setReady(true);
                session.a(HttpEvent.getResult);
        } else {
                AppLog.w(TAG, "unhandled event:" + event);
        }
    }
    
    static class HttpSession extends k {
    	static Pattern IP_PATTERN = Pattern.compile("([0-9.]+){4}");
    	OnlineHttpClient connection;
    	int pollIndex;
    	EvalException error;
    	private String result;
    	private String url;
    	private boolean ready;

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
    			minMs = timeout + 1000;
    		}

			AppLog.d(TAG, "SM>>INFO : host-> " + host);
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
				return new EvalException(EvalException.ErrorType.Network, CODE_CONNECT_ERROR, e);
			}

			return null;
    	}
    	void startVoice() throws RequestException {
    		connection.endVoice();
    	}

    	boolean checkConnected() throws IOException {
    		return connection.isConnected();
    	}
    	
    	// collect voice packages and send to server
		EvalException collectResults() {
			try {
				ArrayList pkgs = new ArrayList<>(AudioBuffer.shared.size() -  pollIndex);
				while (pollIndex < AudioBuffer.shared.size()) {
					pkgs.add(AudioBuffer.shared.get(pollIndex, AudioConsumer.onlineHttp));
					pollIndex++;
				}

				connection.sendVoice(pkgs);
			}catch(Exception e) {
				return new EvalException(EvalException.ErrorType.Network, CODE_LIST_ERROR, e);
			}
			return null;
		}

		public boolean isReady() {
    		return ready;
		}

    	public void release() {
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
			int statusCode = code_obj == null ? 0 : (Integer) code_obj;

			if (exception != null) {
				setError(exception);
			} else {
				if (200 != statusCode && statusCode != 0) {
					if (statusCode == 501) {
						setError(new EvalException(EvalException.ErrorType.Unknown_word, CODE_RESULT_ERROR, new RuntimeException("http code:" + statusCode + " message:" + errorMessage)));
					}else{
						setError(new EvalException(EvalException.ErrorType.Network, CODE_RESULT_ERROR, new RuntimeException("http code:" + statusCode + " message:" + errorMessage)));
					}

				}else if(TextUtils.isEmpty(result)){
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

    	public EvalException getException() {
    		return (EvalException) connection.getResponse().get("exception");
    	}
    }
}
