package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.e.oraleval.core.EvalException;
import com.speech.eval.sdk.engine.core.Evaluator;
import com.speech.eval.sdk.engine.core.util.AudioPipeline;
import com.speech.eval.sdk.engine.core.util.Logger2;
import com.speech.eval.sdk.engine.core.session.RecognitionContext;

class StopAction2 implements a_2 {
    final Arbitrator arbitrator;
    final RecognitionContext session;

    StopAction2(Arbitrator arbitrator, RecognitionContext session) {
        this.arbitrator = arbitrator;
        this.session = session;
    }

    @Override
    public void a(k task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }

    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger2.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.stopped.toString());

        arbitrator.ignoreEvents = true;

        VoiceSource.instance.stop();
        VoiceSource.instance = null;
        EvalException exceptionSource = arbitrator.arbitrationState.getErrorType();
        Evaluator.ErrorCode errorCode = arbitrator.arbitrationState.getCallback();
        String tmpSessionId = arbitrator.arbitrationState.getSessionId();
        String tmpResult = arbitrator.arbitrationState.getResult();
        Evaluator.StopReason reason = arbitrator.arbitrationState.getReason();
        Evaluator.ResultCallback listener = session.getCallback();
        String url = arbitrator.arbitrationState.getUrl();


        if (OnlineHttpMachine.current != null) {
            OnlineHttpMachine.current.stop();
            OnlineHttpMachine.current = null;
        }
        if (OnlinePrivClient.instance != null) {
            OnlinePrivClient.instance.stop();
            OnlinePrivClient.instance = null;
        }
        if (OfflineEngine.instance != null) {
            OfflineEngine.instance.stop();
            OfflineEngine.instance = null;
        }

        AudioPipeline.recorder.release();
        AudioPipeline.recorder = null;

        session.release();


        Thread t = new Thread(new StopRunnable(this,tmpSessionId,listener,url,reason,tmpResult,exceptionSource,errorCode));
        t.start();

    }
}
