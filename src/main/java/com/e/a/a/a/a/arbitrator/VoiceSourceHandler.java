/*
 * Dispatches the voice source's handler messages. MSG_INIT starts the state machine on the shared
 * reader, and MSG_READ_TICK posts a readTick that moves the machine between initialized and
 * reading. Messages arriving after quit are dropped, and exceptions are logged so that later
 * messages still run.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Message;

import com.e.oraleval.core.engine.MessageCallback;
import com.e.oraleval.core.util.Logger;

class VoiceSourceHandler implements MessageCallback {
	final VoiceSource source;

	VoiceSourceHandler(VoiceSource voiceSource) {
		this.source = voiceSource;
	}

	@Override
	public void handleMessage(Message msg) {
		if (source.quit) {
			Logger.AppLog.warn(VoiceSource.TAG, "received message " + msg.what + " after handler stopped");
			return;
		}
		try {
			switch (msg.what) {
				case VoiceSource.MSG_READ_TICK :
					source.reader.postEvent(VoiceSource.VoiceSourceEvent.readTick);
					break;
				case VoiceSource.MSG_INIT :
					source.stateMachine.start(source.reader);
					break;
				default :
					Logger.AppLog.error(VoiceSource.TAG, "unknown msg " + msg.what);
					break;
			}
		} catch (Exception e) {
			Logger.AppLog.error(VoiceSource.TAG, "process message " + msg.what, e);
		}
	}
}
