/*
 * Started on a new thread by the engine constructor when a JSON config has an empty domain. It
 * hands the listener Device error 65527 with mode NOERROR.
 */
package com.e.oraleval.core;

class EmptyCredentialNotifier implements Runnable {
    final OralEvalEngine engine;
    final SpeechEvaluator.EvalListener listener;
    EmptyCredentialNotifier(OralEvalEngine e, SpeechEvaluator.EvalListener l) {
        engine =e;
        listener=l;
    }

    @Override
    public void run() {
        listener.onEvalResult(engine, new EvalException(EvalException.ErrorSource.Device, 65527,new Throwable()), SpeechEvaluator.EvalMode.NOERROR);
    }
}
