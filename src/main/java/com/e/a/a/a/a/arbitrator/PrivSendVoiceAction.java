/*
 * Entry action for sendingVoice: it schedules the first MSG_SEND_VOICE 350 ms out, and
 * PrivMessageCallback then sends and reschedules until the result is ready or a send fails.
 */
package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.util.Logger;

import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.action.StateAction;

class PrivSendVoiceAction implements StateAction {
    final OnlinePrivTask owner;

    PrivSendVoiceAction(OnlinePrivTask task) {
        this.owner = task;
    }

    @Override
    public void execute(StateContext session) throws Exception {
        execute((OnlinePrivTask.OnlinePrivSession) session);
    }

    public void execute(OnlinePrivTask.OnlinePrivSession connection) throws Exception {
        Logger.AppLog.info(OnlinePrivTask.TAG, "SM>>" + OnlinePrivTask.OnlinePrivState.sendingVoice.toString());
        owner.handler.sendEmptyMessageDelayed(OnlinePrivTask.MSG_SEND_VOICE, OnlinePrivTask.SEND_VOICE_DELAY_MS);
    }
}
