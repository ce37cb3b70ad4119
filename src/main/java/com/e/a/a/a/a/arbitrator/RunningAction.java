package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.speech.eval.sdk.engine.core.session.RecognitionContext;
import com.speech.eval.sdk.engine.core.util.Logger2;

class RunningAction implements a_2 {
    final OfflineEngine engine;
    final RecognitionContext session;

    RunningAction(OfflineEngine engine, RecognitionContext session) {
        this.engine = engine;
        this.session = session;
    }

    @Override
    public void a(k task) throws Exception {
        onEnter((OfflineEngine.OfflineTask) task);
    }

    public void onEnter(OfflineEngine.OfflineTask task) throws Exception {
        Logger2.AppLog.info(OfflineEngine.TAG, "SM>>" + OfflineEngine.EngineState.running.toString());
        task.init(session);
        engine.handler.sendEmptyMessageDelayed(OfflineEngine.MSG_CHECK_OPUS, 200);
    }
}
