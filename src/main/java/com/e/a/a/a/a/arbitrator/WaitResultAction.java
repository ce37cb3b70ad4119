package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.speech.eval.sdk.engine.core.Evaluator;
import com.speech.eval.sdk.engine.core.util.Logger2;

class WaitResultAction implements a_2 {
    final Arbitrator arbitrator;

    WaitResultAction(Arbitrator arbitrator) {
        this.arbitrator = arbitrator;
    }

    @Override
    public void a(k task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }

    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger2.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.waittingResult.toString());

        int wait = ((task.getReason().equals(Evaluator.StopReason.UserAction)) ? 600 : 0);
        arbitrator.handler.sendEmptyMessageDelayed(2, wait);
    }

}
