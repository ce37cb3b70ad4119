package com.e.oraleval.core;

class WrongStateNotifier implements Runnable {
    final OralEvalEngine engine;
    final SpeechEvaluator2.EvalListener listener;
    WrongStateNotifier(OralEvalEngine e, SpeechEvaluator2.EvalListener l) {
        engine =e;
        listener=l;
    }

    @Override
    public void run() {
        listener.onEvalResult(engine, new EvalException(EvalException.ErrorSource.Device,-1002,new Throwable()), SpeechEvaluator2.EvalMode.WRONG_STATE);
    }
}
