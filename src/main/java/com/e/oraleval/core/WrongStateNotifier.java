package com.e.oraleval.core;

class WrongStateNotifier implements Runnable {
    final OralEvalEngine engine;
    final OralEvalSDK.EvalListener listener;
    WrongStateNotifier(OralEvalEngine e, OralEvalSDK.EvalListener l) {
        engine =e;
        listener=l;
    }

    @Override
    public void run() {
        listener.onResult(engine, new EvalException(EvalException.Category.Device,-1002,new Throwable()), OralEvalSDK.PlayMode.WRONG_STATE);
    }
}
