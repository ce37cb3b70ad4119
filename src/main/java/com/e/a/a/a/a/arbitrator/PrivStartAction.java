/*
 * Entry action for the arbitrator's privRunning state: it starts the private-protocol online task
 * and the offline engine side by side on the same session. The server comes from
 * ChannelUtils.getServer, with the flag set when the channel type is OnlineCH. Neither object is
 * kept here; OfflineEngine registers itself as its static instance, which ArbitratorStopAction
 * later stops.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.Logger;
import com.e.oraleval.core.engine.RecognitionContext;

class PrivStartAction implements StateAction {
    final Arbitrator arbitrator;
    final RecognitionContext session;

    PrivStartAction(Arbitrator arbitrator, RecognitionContext session) {
        this.arbitrator = arbitrator;
        this.session = session;
    }

    @Override
    public void execute(StateContext task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }

    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.privRunning.toString());

        // getServer is called twice with the same flag, once for the dns and once for the port.
        new OnlinePrivTask(session,
                ChannelUtils.getServer(session.getConfig().getChannelType()==ChannelType.OnlineCH).dns,
                ChannelUtils.getServer(session.getConfig().getChannelType()==ChannelType.OnlineCH).port,false);

        new OfflineEngine(session);

    }

}
