package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.speech.eval.sdk.engine.core.util.Logger2;

class WaitingResultAction implements a_2 {
    final OfflineEngine engine;

    WaitingResultAction(OfflineEngine engine) {
        this.engine = engine;
    }

    @Override
    public void a(k task) throws Exception {
        onEnter((OfflineEngine.OfflineTask) task);
    }

    public void onEnter(OfflineEngine.OfflineTask task) throws Exception {
        Logger2.AppLog.info(OfflineEngine.TAG, "SM>>" + OfflineEngine.EngineState.waittingResult.toString());
        engine.handler.removeMessages(OfflineEngine.MSG_CHECK_OPUS);
        task.collectOpus();
        task.startTask();
        engine.handler.sendEmptyMessageDelayed(OfflineEngine.MSG_CHECK_RESULT, 50);
    }
}
