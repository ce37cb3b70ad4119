/*
 * Entry action for the offline engine's running state. It builds the task's OpusSource from the
 * session config, then schedules the first MSG_CHECK_OPUS 200 ms later to start
 * EngineMessageHandler's repeating packet collection.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.Logger;

class RunningAction implements StateAction {
    final OfflineEngine engine;
    final RecognitionContext session;

    RunningAction(OfflineEngine engine, RecognitionContext session) {
        this.engine = engine;
        this.session = session;
    }

    @Override
    public void execute(StateContext task) throws Exception {
        onEnter((OfflineEngine.OfflineTask) task);
    }

    public void onEnter(OfflineEngine.OfflineTask task) throws Exception {
        Logger.AppLog.info(OfflineEngine.TAG, "SM>>" + OfflineEngine.EngineState.running.toString());
        // Must come before the poll, because collectOpus and checkError dereference opusSource.
        task.init(session);
        engine.handler.sendEmptyMessageDelayed(OfflineEngine.MSG_CHECK_OPUS, 200);
    }
}
