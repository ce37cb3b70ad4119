/*
 * Started on a new thread when an engine is built while a VoiceSource instance exists. It gives
 * the listener Device error -1002 with mode WRONG_STATE.
 */
package com.e.oraleval.core;

class WrongStateNotifier implements Runnable {
    final OralEvalEngine engine;
    final SpeechEvaluator.EvalListener listener;
    WrongStateNotifier(OralEvalEngine e, SpeechEvaluator.EvalListener l) {
        engine =e;
        listener=l;
    }

    @Override
    public void run() {
        listener.onEvalResult(engine, new EvalException(EvalException.ErrorSource.Device,-1002,new Throwable()), SpeechEvaluator.EvalMode.WRONG_STATE);
    }
}
