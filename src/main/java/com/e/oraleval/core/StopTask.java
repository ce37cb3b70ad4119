/*
 * Worker-thread task, posted by stop(), that sends a stop event to the current Arbitrator and
 * skips it when there is none. Exceptions are logged and swallowed.
 */
package com.e.oraleval.core;

import com.e.a.a.a.a.arbitrator.Arbitrator;
import com.e.oraleval.core.util.Logger;

class StopTask implements Runnable {
    final OralEvalEngine engine;

    StopTask(OralEvalEngine e) {
        this.engine = e;
    }

    @Override
    public void run() {
        try{

            if (Arbitrator.instance != null) {
                Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exStop, null);
            }
        }catch (Exception e)
        {
            Logger.AppLog.error("OralEvalSDK", "ERROR-----ERROR---------------", e);
        }
    }
}
