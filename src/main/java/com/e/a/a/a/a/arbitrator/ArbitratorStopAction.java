/*
 * Runs when the arbitrator enters its stopped state and tears down the recognition run. It sets
 * ignoreEvents, then stops each engine singleton (voice source, HTTP machine, private-protocol
 * task, offline engine) and clears its static reference. Next it releases the shared audio
 * pipeline and the session. The outcome fields of the arbitration state are read into locals
 * before any teardown and passed to a new thread running StopRunnable, which reports them to the
 * listener.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.util.Logger;
import com.e.oraleval.core.engine.RecognitionContext;

class ArbitratorStopAction implements StateAction {
    final Arbitrator arbitrator;
    final RecognitionContext session;

    ArbitratorStopAction(Arbitrator arbitrator, RecognitionContext session) {
        this.arbitrator = arbitrator;
        this.session = session;
    }

    @Override
    public void execute(StateContext task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }

    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.stopped.toString());

        // Set before any engine is stopped, so the flag is already in place while teardown runs.
        arbitrator.ignoreEvents = true;

        VoiceSource.instance.stop();
        VoiceSource.instance = null;
        // Snapshot taken before teardown; the background thread gets these values rather than
        // reading the state after release.
        EvalException exceptionSource = arbitrator.arbitrationState.getErrorType();
        SpeechEvaluator.EvalMode errorCode = arbitrator.arbitrationState.getCallback();
        String tmpSessionId = arbitrator.arbitrationState.getSessionId();
        String tmpResult = arbitrator.arbitrationState.getResult();
        SpeechEvaluator.ErrorType reason = arbitrator.arbitrationState.getStopReason();
        SpeechEvaluator.EvalListener listener = session.getAudioSink();
        String url = arbitrator.arbitrationState.getUrl();


        // The null checks skip engines that are not currently held; clearing each reference means
        // a later start builds a fresh instance.
        if (OnlineHttpMachine.instance != null) {
            OnlineHttpMachine.instance.stop();
            OnlineHttpMachine.instance = null;
        }
        if (OnlinePrivTask.instance != null) {
            OnlinePrivTask.instance.stop();
            OnlinePrivTask.instance = null;
        }
        if (OfflineEngine.instance != null) {
            OfflineEngine.instance.stop();
            OfflineEngine.instance = null;
        }

        // Released only after the engines stop, because OfflineTask.collectOpus reads packets from
        // this pipeline.
        AudioPipeline.pipeline.release();
        AudioPipeline.pipeline = null;

        session.release();


        // Reporting runs on a separate thread, so onEnter returns without waiting for listener
        // callbacks.
        Thread t = new Thread(new StopRunnable(this,tmpSessionId,listener,url,reason,tmpResult,exceptionSource,errorCode));
        t.start();

    }
}
