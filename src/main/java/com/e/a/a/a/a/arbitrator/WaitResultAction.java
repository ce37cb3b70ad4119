/*
 * Entry action for the arbitrator's waittingResult state. It schedules arbitrator message 2 after
 * 600 ms when the stop reason is UserAction, and with no delay for any other reason.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.util.Logger;

class WaitResultAction implements StateAction {
    final Arbitrator arbitrator;

    WaitResultAction(Arbitrator arbitrator) {
        this.arbitrator = arbitrator;
    }

    @Override
    public void execute(StateContext task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }

    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.waittingResult.toString());

        // equals is called on the stop reason itself, so a null reason throws.
        int wait = ((task.getStopReason().equals(SpeechEvaluator.ErrorType.UserAction)) ? 600 : 0);
        arbitrator.handler.sendEmptyMessageDelayed(2, wait);
    }

}
