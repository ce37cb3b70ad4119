/*
 * Posted by the engine constructor, so the engine's Arbitrator is built on the worker thread.
 */
package com.e.oraleval.core;

import com.e.a.a.a.a.arbitrator.Arbitrator;

class EngineStarter implements Runnable {
    final OralEvalEngine engine;

    EngineStarter(OralEvalEngine e) {
        this.engine = e;
    }

    @Override
    public void run() {
        new Arbitrator(engine);
    }
}
