/*
 * Routes messages from the arbitrator's handler into the arbitration state machine. Message 1
 * posts a stop event and message 2 requests results. Every message is dropped with a warning once
 * the arbitrator's ignoreEvents flag is set.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Message;

import com.e.oraleval.core.engine.MessageCallback;
import com.e.oraleval.core.util.Logger;

class ArbitratorHandler implements MessageCallback {
	final Arbitrator arbitrator;

	ArbitratorHandler(Arbitrator arbitrator) {
		this.arbitrator = arbitrator;
	}

	@Override
	public void handleMessage(Message msg) {
		if (arbitrator.ignoreEvents) {
			Logger.AppLog.warn("Arbitrator", "received message " + msg.what + " after handler stopped");
			return;
		}
		// Any exception is logged here, so the handler still serves later messages.
		try {
			switch (msg.what) {
				case 1 :
					arbitrator.arbitrationState.postEvent(Arbitrator.EngineEvent.stop);
					break;
				case 2 :
					arbitrator.arbitrationState.requestResults();
					break;
				default :
					Logger.AppLog.error("Arbitrator", "unknown msg " + msg.what);
					break;
			}
		} catch (Exception e) {
			Logger.AppLog.error("Arbitrator", "process message " + msg.what, e);
		}
	}

}
