/*
 * Runs the offline evaluation path as a state machine over an OfflineTask. In running, audio
 * packets are copied from the shared pipeline into an OpusSource on a 200 ms poll. An eGetResult
 * event moves it to waittingResult, where the remaining packets are flushed, the source is started
 * and its result map is polled every 50 ms. An error or a found result ends in stopped, which runs
 * OfflineCompletionListener. The constructor publishes the static instance, builds the handler,
 * then starts the machine. stop() blocks further messages and events and releases the opus source.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Handler;
import android.util.Log;

import fsm.engine.core.api.StateMachine;
import fsm.engine.core.api.Event;
import fsm.engine.core.api.Transitions;
import fsm.engine.core.api.State;
import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.Transition;

import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.engine.EventListener;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.offline.OpusSource;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineEngine implements EventListener {

    static final String TAG = "OfflineEngine";

    /**
     * Message codes handled by EngineMessageHandler: result polling and packet collection.
     */
    static final int MSG_CHECK_RESULT = 5;
    static final int MSG_CHECK_OPUS = 6;

    /**
     * Set by the constructor; ArbitratorStopAction stops this instance and clears the reference.
     */
    public static OfflineEngine instance = null;
    Handler handler;
    OfflineTask task;
    StateMachine stateMachine;

    static final int MAX_RETRIES = 50;
    static final int WAIT_INTERVAL = 1000;

    /**
     * Read by EngineMessageHandler and handleExternalEvent to drop work after stop().
     */
    boolean stopped = false;

    @Override
    public void stop() {
        stopped = true;
        task.releaseTask();
    }

    /**
     * Only eGetResult is acted on, posting getResult; other events are logged, and every event is
     * dropped once stopped.
     */
    public void handleExternalEvent(EngineEvent event, HashMap obj) {
        if (!stopped) {
            Logger.AppLog.debug(TAG, "to handle external event:" + event);
            if (EngineEvent.eGetResult.equals(event))
                task.postEvent(TaskResult.getResult);
            else
                Logger.AppLog.error(TAG, "unhandled event:" + event);
        }
    }

    @Override
    public void handleEvent(Enum state, HashMap bundle) {
        // Callers must pass an EngineEvent, otherwise the cast throws ClassCastException.
        handleExternalEvent((EngineEvent) state, bundle);
    }

    public OfflineEngine(RecognitionContext session) {

        Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());

        // A second construction replaces this reference.
        instance = this;

        handler = session.createHandler(this.getClass().getSimpleName(),new EngineMessageHandler(this));

        task = new OfflineTask();

        //配置状态机
        stateMachine = Transitions.initial(EngineState.running)
                .transitions(new Transition[]{
                        Transitions.on(TaskResult.error).end(EngineState.stopped),
                        Transitions.on(TaskResult.getResult).goTo(EngineState.waittingResult)
                                .then(
                                        Transitions.on(TaskResult.error).end(EngineState.stopped),
                                        Transitions.on(TaskResult.gotResult).end(EngineState.stopped)
                                )
                });
        // From running, error ends in stopped and getResult moves to waittingResult; from there,
        // error or gotResult ends in stopped.
        stateMachine.onEnter(EngineState.running, new RunningAction(this,session));
        stateMachine.onEnter(EngineState.waittingResult, new WaitingResultAction(this));
        stateMachine.onEnter(EngineState.stopped, new OfflineCompletionListener(this));
        // Starting enters running, whose action calls task.init and posts to handler, so both must
        // exist before this call.
        stateMachine.start(task);

    }

    public enum EngineEvent {
        eGetResult
    }

    public enum EngineState implements State {
        running,
        waittingResult,
        stopped
    }

    /**
     * error comes from a reported error or a timeout, getResult from an external event, and
     * gotResult once result data is non-empty.
     */
    public enum TaskResult implements Event {
        error,
        getResult,
        gotResult
    }

    /**
     * State-machine context that holds the opus source, the result and error code, and a read
     * position into the shared pipeline's packets.
     */
    static class OfflineTask extends StateContext {
        String resultData;
        SpeechEvaluator.EvalMode errorCode;
        OpusSource opusSource;
        // number of remaining result checks
        int timeoutMs = 20 * 1000;
        /**
         * Count of pipeline packets already passed to opusSource; it only grows, so each packet is
         * handed over once.
         */
        private int readIndex;

        public void setErrorCode(SpeechEvaluator.EvalMode errorCode) {
            this.errorCode = errorCode;
        }


        void init(RecognitionContext session) {

            opusSource = new OpusSource();
            opusSource.init(session.getConfig().getDns(), session.getConfig().getPort());
        }

        void setResultData(String data) {
            resultData = data;
        }

        /**
         * Passes packets from readIndex up to the current size, e.g. size 10 with readIndex 7
         * hands over 3. With no new packets it passes an empty list; any exception passes null
         * instead.
         */
        void collectOpus() {
            try {
                if (AudioPipeline.pipeline.packets.size() - readIndex < 0) {
                    opusSource.setOpusData(null);
                    Logger.AppLog.warn(TAG, "some unknown problem: opus is empty");
                } else {
                    ArrayList tmpBuf = new ArrayList<>(AudioPipeline.pipeline.packets.size() - readIndex);
                    // The size is re-read on each pass, so packets appended during the copy are
                    // included too.
                    while (readIndex < AudioPipeline.pipeline.packets.size()) {
                        tmpBuf.add(AudioPipeline.pipeline.packets.get(readIndex, AudioPipeline.Consumer.offline));
                        readIndex++;
                    }
                    opusSource.setOpusData(tmpBuf);
                }
            } catch (Exception e) {
                opusSource.setOpusData(null);
                Logger.AppLog.warn(TAG, "some unknown problem:", e);
            }

        }


        void startTask() {
            opusSource.start();
        }

        /**
         * Tolerates a null source, so calling it twice is harmless.
         */
        void releaseTask() {
            if (opusSource != null)
                opusSource.release();
            opusSource = null;
        }

        public SpeechEvaluator.EvalMode getErrorCode() {
            return errorCode;
        }

        /**
         * An "error" entry takes precedence and returns true. A "result" entry only stores
         * resultData and returns false, and the caller reads it through getResultData.
         */
        boolean checkError() {

            Map map = opusSource.getResultMap();

            if (map.containsKey("error")) {

                setErrorCode((SpeechEvaluator.EvalMode) map.get("error"));
                return true;
            } else if (map.containsKey("result")) {
                setResultData((String) map.get("result"));
            }
            return false;

        }

        String getResultData() {
            return resultData;
        }

    }
}
