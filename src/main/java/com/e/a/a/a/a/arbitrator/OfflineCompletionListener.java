/*
 * Reports the offline engine's outcome to the current Arbitrator once the engine finishes. It
 * marks the engine as stopped, then forwards an error code as exOfflineError or result data as
 * exOfflineResult. When the task has neither, it sends a made-up Network error instead, so the
 * arbitrator always receives exactly one offline event per run.
 */
package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.util.EventParams;
import com.e.oraleval.core.util.Logger;
import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.action.StateAction;

class OfflineCompletionListener implements StateAction {
    final OfflineEngine engine;

    OfflineCompletionListener(OfflineEngine engine) {
        this.engine = engine;
    }

    @Override
    public void execute(StateContext context) throws Exception {
        // The context must be an OfflineEngine.OfflineTask, or the cast throws ClassCastException.
        onOfflineDone((OfflineEngine.OfflineTask)context);
    }

    public void onOfflineDone(OfflineEngine.OfflineTask task) throws Exception {
        Logger.AppLog.info("OfflineEngine", "SM>>" + OfflineEngine.EngineState.stopped.toString());
        // Set before forwarding, so the engine already reads as stopped while the arbitrator
        // reacts.
        engine.stopped = true;
        // An error code wins over any result data.
        if(task.getErrorCode() != null) {
            Logger.AppLog.error("OfflineEngine", "error:" + task.getErrorCode());
            Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOfflineError, EventParams.of(task.getErrorCode(), "error"));
        } else {
            if(task.getResultData() == null) {
                Logger.AppLog.error("OfflineEngine", "nor error neither result");
                // With neither an error nor a result, a Network error with code -1 is sent so the
                // arbitrator still counts an offline failure.
                Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOfflineError, EventParams.of(new EvalException(EvalException.ErrorSource.Network, -1, new RuntimeException("nor error neither result")), "error"));
                return;
            }

            Logger.AppLog.debug("OfflineEngine", "result:" + task.getResultData());
            Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOfflineResult, EventParams.of(task.getResultData(), "result"));
        }

    }
}
