/*
 * Entry action for starting: it sends the start request built from the recognition context and
 * leaves the reply to MSG_START polling.
 */
package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.Logger;

import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.action.StateAction;

import java.util.UUID;

class StartAction implements StateAction {
    final OnlinePrivTask owner;
    final RecognitionContext context;

    StartAction(OnlinePrivTask task, RecognitionContext context) {
        this.owner = task;
        this.context = context;
    }

    @Override
    public void execute(StateContext session) throws Exception {
        execute((OnlinePrivTask.OnlinePrivSession) session);
    }

    public void execute(OnlinePrivTask.OnlinePrivSession connection) throws Exception {
        Logger.AppLog.info(OnlinePrivTask.TAG, "SM>>" + OnlinePrivTask.OnlinePrivState.starting.toString());
        // The app key is masked in this log line; host, port, device id and type are written in
        // clear.
        Logger.AppLog.info(OnlinePrivTask.TAG, "SM>>INFO : host-> "+owner.host+":"+owner.port+" deviceID-> "+context.getDeviceId()+"appkey-> ***"+"type-> "+context.getConfig().getType());
        // A fresh random UUID goes in as the user id on each start, and sendStartRequest also sets
        // the start and result timeouts that the later polls compare against.
        EvalException eex = connection.sendStartRequest(context.getAudioSessionId(), context.getDeviceId(), context.getConfig().getProduct(), UUID.randomUUID().toString(), context.getAppKey(), context.getConfig().getLanguage(), context.getConfig().getType(), owner.host, owner.port);
        // A failed write ends the machine through startFailed; otherwise the first read of the
        // reply happens 200 ms later.
        if (eex != null) {
            connection.setError(eex);
            connection.postEvent(OnlinePrivTask.OnlinePrivEvent.startFailed);
        } else {
            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_START, OnlinePrivTask.START_POLL_MS);
        }
    }
}
