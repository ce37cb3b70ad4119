/*
 * Android Handler bound to a chosen Looper that passes every message to a MessageCallback.
 * createHandler() builds one on the engine worker thread's Looper.
 */
package com.e.oraleval.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.e.oraleval.core.engine.MessageCallback;

class ForwardingHandler extends Handler {
    final OralEvalEngine engine;
    final MessageCallback listener;
    ForwardingHandler(OralEvalEngine e, Looper l,MessageCallback listener) {
        super(l);
        this.engine = e;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        listener.handleMessage(msg);
    }
}
