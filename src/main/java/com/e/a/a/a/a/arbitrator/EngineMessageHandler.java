/*
 * Drives the offline engine's two polling loops on its handler. MSG_CHECK_OPUS copies newly
 * arrived audio packets into the task every 200 ms. MSG_CHECK_RESULT polls every 50 ms for a
 * result while counting down timeoutMs. Each tick first checks the task's result map, and an error
 * posts TaskResult.error to the state machine. Once the engine is stopped, messages are only
 * logged.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Message;
import android.text.TextUtils;

import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.engine.MessageCallback;
import com.e.oraleval.core.util.Logger;

class EngineMessageHandler implements MessageCallback {
    final OfflineEngine engine;

    EngineMessageHandler(OfflineEngine engine) {
        this.engine = engine;
    }

    @Override
    public void handleMessage(Message msg) {
        // stop() releases the task's opus source and sets it to null, so handling a late message
        // would dereference null in checkError.
        if (engine.stopped) {
            Logger.AppLog.error(OfflineEngine.TAG, "received message " + msg.what + " after handler stopped");
        } else {
            switch (msg.what) {
                case OfflineEngine.MSG_CHECK_OPUS:
                    if (engine.task.checkError()) {
                        engine.task.postEvent(OfflineEngine.TaskResult.error);
                    } else {
                        engine.task.collectOpus();
                        // The loop reschedules itself until an error is posted or
                        // WaitingResultAction removes this message.
                        engine.handler.sendEmptyMessageDelayed(OfflineEngine.MSG_CHECK_OPUS, 200);
                    }
                    break;
                case OfflineEngine.MSG_CHECK_RESULT:
                    if (engine.task.checkError()) {
                        engine.task.postEvent(OfflineEngine.TaskResult.error);
                    } else if(!TextUtils.isEmpty(engine.task.getResultData())) {
                        engine.task.postEvent(OfflineEngine.TaskResult.gotResult);
                    } else {
                        // timeoutMs counts remaining polls, not milliseconds. Starting at 20000
                        // with at least 50 ms per poll gives at least 20000 × 50 ms = 1000 s
                        // before TIMEOUT is set.
                        if (engine.task.timeoutMs > 0) {
                            engine.task.timeoutMs--;
                            engine.handler.sendEmptyMessageDelayed(OfflineEngine.MSG_CHECK_RESULT, 50);
                        } else {
                            engine.task.setErrorCode(SpeechEvaluator.EvalMode.TIMEOUT);
                            engine.task.postEvent(OfflineEngine.TaskResult.error);
                        }
                    }
                    break;
                default:
                    Logger.AppLog.warn(OfflineEngine.TAG, "unknown msg " + msg.what);

            }
        }
    }
}
