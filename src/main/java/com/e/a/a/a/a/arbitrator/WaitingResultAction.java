/*
 * Entry action for the offline engine's waittingResult state. It ends packet polling, flushes the
 * remaining packets, starts the OpusSource and begins polling for its result every 50 ms.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.util.Logger;

class WaitingResultAction implements StateAction {
    final OfflineEngine engine;

    WaitingResultAction(OfflineEngine engine) {
        this.engine = engine;
    }

    @Override
    public void execute(StateContext task) throws Exception {
        onEnter((OfflineEngine.OfflineTask) task);
    }

    public void onEnter(OfflineEngine.OfflineTask task) throws Exception {
        Logger.AppLog.info(OfflineEngine.TAG, "SM>>" + OfflineEngine.EngineState.waittingResult.toString());
        // Removed first so no packet-collection tick runs after decoding starts.
        engine.handler.removeMessages(OfflineEngine.MSG_CHECK_OPUS);
        // Picks up packets that arrived since the last 200 ms tick, before startTask is called.
        task.collectOpus();
        task.startTask();
        engine.handler.sendEmptyMessageDelayed(OfflineEngine.MSG_CHECK_RESULT, 50);
    }
}
