/*
 * Entry action for connecting: it begins a non-blocking connect to the first stored address and
 * hands the wait over to MSG_CHECK_CONNECT polling.
 */
package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.util.Logger;

import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.action.StateAction;

class PrivConnectAction implements StateAction {
    final OnlinePrivTask owner;

    PrivConnectAction(OnlinePrivTask task) {
        this.owner = task;
    }

    @Override
    public void execute(StateContext session) throws Exception {
        execute((OnlinePrivTask.OnlinePrivSession) session);
    }

    public void execute(OnlinePrivTask.OnlinePrivSession connection) throws Exception {
        Logger.AppLog.info(OnlinePrivTask.TAG, "SM>>" + OnlinePrivTask.OnlinePrivState.connecting.toString());
        // A failure while opening stores the error and ends the machine; otherwise the first
        // completion check runs 100 ms later.
        EvalException ee = connection.connect();
        if (ee != null) {
            connection.setError(ee);
            connection.postEvent(OnlinePrivTask.OnlinePrivEvent.connectFailed);
        } else {
            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_CHECK_CONNECT, OnlinePrivTask.CONNECT_POLL_MS);
        }
    }
}
