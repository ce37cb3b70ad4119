/*
 * Entry action for the arbitrator's httpRunning state. It stops the private-protocol task and
 * starts an OnlineHttpMachine. With fallback enabled, it increments the shared sessionCount and
 * picks one of three URLs by count mod 3; e.g. count 3 becomes 4, giving index 1. Otherwise it
 * uses the configured URL if that is non-blank, else the default for the channel type. Finally it
 * cancels any pending message 1 and, if the state has a result flag, reschedules it.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.Logger;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.engine.RecognitionContext;

class SwitchToHttpAction implements StateAction {
    final Arbitrator arbitrator;
    final RecognitionContext session;

    SwitchToHttpAction(Arbitrator arbitrator, RecognitionContext session) {
        this.arbitrator = arbitrator;
        this.session = session;
    }

    @Override
    public void execute(StateContext task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }


    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.httpRunning.toString());
        Logger.AppLog.error("Arbitrator", "switch to http from private protocol, caused by:" + arbitrator.arbitrationState.getErrorType());

        // Only stopped here; the static reference stays until ArbitratorStopAction stops and
        // clears it.
        if (OnlinePrivTask.instance != null)
            OnlinePrivTask.instance.stop();

        if (session.getConfig().isFallback()) {
            Arbitrator.sessionCount++;
            new OnlineHttpMachine(session, ChannelUtils.getUrl(Arbitrator.sessionCount % 3, (session.getConfig().getChannelType() == ChannelType.OnlineCH ? true : false)));
        } else {
            // A URL of only whitespace counts as blank and falls through to the default.
            if (session.getConfig().getUrl() != null && session.getConfig().getUrl().trim().length() > 0)
                new OnlineHttpMachine(session, session.getConfig().getUrl());
            else
                new OnlineHttpMachine(session, ChannelUtils.getDefaultUrl((session.getConfig().getChannelType() == ChannelType.OnlineCH ? true : false)));
        }


        // message 1 checks for a result
        arbitrator.handler.removeMessages(1);
        // Integer division truncates, e.g. a 6000 ms result timeout gives a 1000 ms delay, and 100
        // ms gives 16.
        if (task.hasResultFlag()) {
            int delay = AudioPipeline.pipeline.settings.getResultTimeout() / 6;
            Logger.AppLog.warn("Arbitrator", "delay checking result " + delay);
            arbitrator.handler.sendEmptyMessageDelayed(1, delay);
        }
    }
}
