/*
 * Handles the poll messages of OnlinePrivTask on its handler, reading the shared session and
 * posting state-machine events when a step finishes, fails or times out. Most cases either
 * reschedule their own message after a poll interval or post one event, and a retry counter on the
 * task sets how long they wait. Messages arriving after stop() are dropped, and an exception
 * escaping a case is only logged, so it neither posts a failure event nor reschedules.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Message;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.protocol.Response;
import com.e.oraleval.core.engine.MessageCallback;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.Logger;

class PrivMessageCallback implements MessageCallback {
    final OnlinePrivTask owner;
    final RecognitionContext context;

    PrivMessageCallback(OnlinePrivTask task, RecognitionContext context) {
        this.owner = task;
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // stop() sets this flag before closing the channel, so queued messages do not read a
        // closed session.
        if (owner.stopped) {
            Logger.AppLog.error(OnlinePrivTask.TAG, "received message " + msg.what + " after handler stopped");
            return;
        }
        try {
            switch (msg.what) {
                case OnlinePrivTask.MSG_CHECK_DNS:
                    // DnsAction schedules the first check, then retries 0 to 19 each reschedule;
                    // at 20 the check fails, so about 21 checks at 50 ms, a little over one
                    // second, run before dnsFailed.
                    if (owner.connection.getHostAddress2() != null) {
                        owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.dnsOK);
                    } else {
                        //address not filled in yet, poll again up to 20 times
                        if (owner.dnsRetries < 20)
                        {
                            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_CHECK_DNS, OnlinePrivTask.DNS_POLL_MS);
                            owner.dnsRetries++;
                        } else {
                            owner.connection.setError(new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_GENERIC, new RuntimeException("resolve domain timeout")));
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.dnsFailed);
                        }

                    }
                    break;
                case OnlinePrivTask.MSG_CHECK_CONNECT:
                    boolean connected;
                    try {
                        // finishConnect throwing ends the machine with connectFailed at once
                        // rather than retrying.
                        connected = owner.connection.isConnected();
                    } catch (Exception e) {
                        owner.connection.setError(new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_GENERIC, e));
                        owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.connectFailed);
                        return;
                    }
                    if (connected) {
                        owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.connectOK);
                    } else {
                        // Example with a 3000 ms connect timeout: retries 0 to 29 reschedule, and
                        // the check at 30 fails because 30 × 100 is not below 3000, about 3.1 s
                        // after the connect began.
                        if (owner.connectRetries * OnlinePrivTask.CONNECT_POLL_MS < context.getConfig().getConnectTimeout()) {
                            owner.connectRetries++;
                            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_CHECK_CONNECT, OnlinePrivTask.CONNECT_POLL_MS);
                        } else {
                            owner.connection.setError(new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_GENERIC, new RuntimeException("connect timeout " + owner.connectRetries * OnlinePrivTask.CONNECT_POLL_MS)));
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.connectFailed);
                        }
                    }
                    break;
                case OnlinePrivTask.MSG_START:
                    Response startResponse = new Response();
                    // readResponse also returns null for a partial response; only valid marks a
                    // complete reply.
                    EvalException error = owner.connection.readResponse(startResponse);
                    if (error != null) {
                        owner.connection.setError(error);
                        owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.startFailed);
                        return;
                    }
                    if (startResponse.valid) {
                        // Code 0 accepts the start; the device id, and in high-quality mode the
                        // app key, are kept in the session for later steps.
                        if (startResponse.code == 0x0) {
                            owner.connection.setDeviceId(startResponse.getDeviceId());
                            if(owner.needResult){
                                owner.connection.setAppKey(startResponse.getAppKey());
                            }
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.startOK);
                        } else//设备验证结果失败
                        {
                            // 0xe006 is reported as Unknown_word with -2001; any other non-zero
                            // code is passed on as a server error.
                            if ( startResponse.code == 0xe006){
                                owner.connection.setError(new EvalException(EvalException.ErrorSource.Unknown_word, -2001, new RuntimeException("start response error, code:" + startResponse.code)));
                            }else{
                                owner.connection.setError(new EvalException(EvalException.ErrorSource.Server, startResponse.code, new RuntimeException("start response error, code:" + startResponse.code)));
                            }
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.startFailed);
                        }
                    } else {
                        // Example with the default 1000 ms limit: reads at startRetries 0 to 5
                        // reschedule, and at 6 the 1200 ms product exceeds the limit, so seven
                        // reads span about 1.4 s.
                        if (owner.connection.isConnectTimeout(owner.startRetries * OnlinePrivTask.START_POLL_MS)) {
                            owner.connection.setError(new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_READ, new RuntimeException("start timeout in " + owner.startRetries * OnlinePrivTask.START_POLL_MS)));
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.startFailed);
                        } else {
                            owner.startRetries++;
                            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_START, OnlinePrivTask.START_POLL_MS);
                        }
                    }
                    break;
                case OnlinePrivTask.MSG_CHECK_RESULT:
                    //wait until the start response polling is over
                    if (owner.handler.hasMessages(OnlinePrivTask.MSG_START)) {
                        owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_CHECK_RESULT, OnlinePrivTask.START_POLL_MS);
                        return;
                    }
                    Response stopResponse = new Response();
                    error = owner.connection.readResultData(stopResponse);
                    if (error != null) {
                        owner.connection.setError(error);
                        owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.getResultFailed);
                        return;
                    }
                    if (stopResponse.valid) {
                        if (stopResponse.code == 0x0) {
                            // The server's result key is stored first and, in high-quality mode,
                            // replaced by the fixed RESULT_CODE_KEY.
                            owner.connection.setResultKey(stopResponse.resultKey);
                            if (owner.needResult) {
                                owner.connection.setResultKey(owner.connection.RESULT_CODE_KEY);
                            }

                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.gotResult);
                        } else//识别结果失败
                        {
                            owner.connection.setError(new EvalException(EvalException.ErrorSource.Server, stopResponse.code, new RuntimeException("stop response error, code:" + stopResponse.code)));
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.getResultFailed);
                        }
                    } else {
                        // Same limit scheme as the start poll, against stopTimeoutMs: with 3000
                        // ms, 15 retries give 3000 and continue, and the check at 16 retries, 3200
                        // ms, fails.
                        if (owner.connection.isStopTimeout(owner.stopRetries * OnlinePrivTask.START_POLL_MS)) {
                            owner.connection.setError(new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_RESPONSE_READ, new RuntimeException("stop timeout in " + owner.stopRetries * OnlinePrivTask.START_POLL_MS)));
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.getResultFailed);
                        } else {
                            owner.stopRetries++;
                            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_CHECK_RESULT, OnlinePrivTask.START_POLL_MS);
                        }
                    }
                    break;
                case OnlinePrivTask.MSG_SEND_VOICE:
                    // Sends whatever packets have arrived since the last run; this loop ends with
                    // getResult once resultReady is set, or with sendVoiceFailed.
                    EvalException err = owner.connection.sendVoiceData();
                    if (err != null) {
                        owner.connection.setError(err);
                        owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.sendVoiceFailed);
                    } else//come to try to get result
                    {
                        if (owner.connection.isResultReady()) {
                            owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.getResult);
                        } else {
                            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_SEND_VOICE, OnlinePrivTask.SEND_VOICE_DELAY_MS);
                        }
                    }
                    break;
                case OnlinePrivTask.MSG_STOP_WAIT:
                    // sendStop throws EvalFailure on a write error, which lands in the outer catch
                    // and is only logged.
                    boolean sent = owner.connection.sendStop();
                    if (!sent) {
                        owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_STOP_WAIT, OnlinePrivTask.START_POLL_MS);
                    }
                    break;
                // Posts getResult directly, without the resultReady check that MSG_SEND_VOICE
                // makes.
                case OnlinePrivTask.MSG_GET_RESULT:
                    owner.connection.postEvent(OnlinePrivTask.OnlinePrivEvent.getResult);
                    break;
                default:
                    Logger.AppLog.warn(OnlinePrivTask.TAG, "unknown msg " + msg.what);
                    break;
            }
        } catch (Exception e) {
            Logger.AppLog.warn(OnlinePrivTask.TAG, "process message " + msg.what, e);
        }

    }
}
