package com.e.oraleval.core;

class EmptyParamNotifier implements Runnable {
    final OralEvalEngine engine;
    final OralEvalSDK.EvalListener listener;
    EmptyParamNotifier(OralEvalEngine e, OralEvalSDK.EvalListener l) {
        engine =e;
        listener=l;
    }

    @Override
    public void run() {
        listener.onResult(engine, new EvalException(EvalException.Category.Device, 65527,new Throwable()), OralEvalSDK.PlayMode.NOERROR);
    }
}
