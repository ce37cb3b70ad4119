/*
 * Entry action for dnsing: it moves straight on when an address is already stored, and otherwise
 * starts the MSG_CHECK_DNS poll.
 */
package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.util.Logger;

import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.action.StateAction;

class DnsAction implements StateAction {
    final OnlinePrivTask owner;

    DnsAction(OnlinePrivTask task) {
        this.owner = task;
    }

    @Override
    public void execute(StateContext session) throws Exception {
        execute((OnlinePrivTask.OnlinePrivSession) session);
    }

    public void execute(OnlinePrivTask.OnlinePrivSession connection) throws Exception {
        Logger.AppLog.info(OnlinePrivTask.TAG, "SM>>" + OnlinePrivTask.OnlinePrivState.dnsing.toString());
        // A literal IP address is stored by the session constructor, so that case posts dnsOK here
        // without any polling.
        if (connection.getHostAddress2() != null) {
            connection.postEvent(OnlinePrivTask.OnlinePrivEvent.dnsOK);
        } else {
            owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_CHECK_DNS, OnlinePrivTask.DNS_POLL_MS);
        }
    }
}
