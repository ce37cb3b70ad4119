/*
 * Worker-thread task, posted by cancel(), that sends a cancel event to the current Arbitrator when
 * one exists; exceptions are logged and swallowed.
 */
package com.e.oraleval.core;

import com.e.a.a.a.a.arbitrator.Arbitrator;
import com.e.oraleval.core.util.Logger;

class CancelTask implements Runnable {
    final OralEvalEngine engine;

    CancelTask(OralEvalEngine e) {
        this.engine = e;
    }

    @Override
    public void run() {
        try {
            // release() sets this field to null, so a cancel task that runs afterwards sends
            // nothing.
            if (Arbitrator.instance != null) {
                Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exCancel, null);
            }
        }catch (Exception e)
    {
        Logger.AppLog.error("OralEvalSDK", "ERROR-----ERROR---------------", e);
    }
    }
}
