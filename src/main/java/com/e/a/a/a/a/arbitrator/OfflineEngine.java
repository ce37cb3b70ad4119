package com.e.a.a.a.a.arbitrator;

import android.os.Handler;
import android.util.Log;

import a.a.a.a.b_2;
import a.a.a.a.e_2;
import a.a.a.a.f_2;
import a.a.a.a.j;
import a.a.a.a.k;
import a.a.a.a.m;

import com.speech.eval.sdk.engine.core.Evaluator;
import com.speech.eval.sdk.engine.core.session.EventListener;
import com.speech.eval.sdk.engine.core.session.RecognitionContext;
import com.speech.eval.sdk.engine.core.offline.OpusSource;
import com.speech.eval.sdk.engine.core.util.AudioPipeline;
import com.speech.eval.sdk.engine.core.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineEngine implements EventListener {

    static final String TAG = "OfflineEngine";

    static final int MSG_CHECK_RESULT = 5;
    static final int MSG_CHECK_OPUS = 6;

    public static OfflineEngine instance = null;
    Handler handler;
    OfflineTask task;
    b_2 stateMachine;

    static final int MAX_RETRIES = 50;
    static final int WAIT_INTERVAL = 1000;

    boolean stopped = false;

    @Override
    public void stop() {
        stopped = true;
        task.releaseTask();
    }

    public void handleExternalEvent(EngineEvent event, HashMap obj) {
        if (!stopped) {
            Logger2.AppLog.debug(TAG, "to handle external event:" + event);
            if (EngineEvent.eGetResult.equals(event))
                task.a(TaskResult.getResult);
            else
                Logger2.AppLog.error(TAG, "unhandled event:" + event);
        }
    }

    @Override
    public void onEvent(Enum state, HashMap bundle) {
        handleExternalEvent((EngineEvent) state, bundle);
    }

    public OfflineEngine(RecognitionContext session) {

        Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());

        instance = this;

        handler = session.createHandler(this.getClass().getSimpleName(),new EngineMessageHandler(this));

        task = new OfflineTask();

        //配置状态机
        stateMachine = f_2.a(EngineState.running)
                .a(new m[]{
                        f_2.a(TaskResult.error).b(EngineState.stopped),
                        f_2.a(TaskResult.getResult).a(EngineState.waittingResult)
                                .a(
                                        f_2.a(TaskResult.error).b(EngineState.stopped),
                                        f_2.a(TaskResult.gotResult).b(EngineState.stopped)
                                )
                });
        stateMachine.a(EngineState.running, new RunningAction(this,session));
        stateMachine.a(EngineState.waittingResult, new WaitingResultAction(this));
        stateMachine.a(EngineState.stopped, new OfflineCompletionListener(this));
        stateMachine.a(task);

    }

    public enum EngineEvent {
        eGetResult
    }

    public enum EngineState implements j {
        running,
        waittingResult,
        stopped
    }

    public enum TaskResult implements e_2 {
        error,
        getResult,
        gotResult
    }

    static class OfflineTask extends k {
        String resultData;
        Evaluator.ErrorCode errorCode;
        OpusSource opusSource;
        // number of remaining result checks
        int timeoutMs = 20 * 1000;
        private int readIndex;

        public void setErrorCode(Evaluator.ErrorCode errorCode) {
            this.errorCode = errorCode;
        }


        void init(RecognitionContext session) {

            opusSource = new OpusSource();
            opusSource.init(session.config().getDns(), session.config().getPort());
        }

        void setResultData(String data) {
            resultData = data;
        }

        void collectOpus() {
            try {
                if (AudioPipeline.recorder.buffer.size() - readIndex < 0) {
                    opusSource.setOpusData(null);
                    Logger2.AppLog.warn(TAG, "some unknown problem: opus is empty");
                } else {
                    ArrayList tmpBuf = new ArrayList<>(AudioPipeline.recorder.buffer.size() - readIndex);
                    while (readIndex < AudioPipeline.recorder.buffer.size()) {
                        tmpBuf.add(AudioPipeline.recorder.buffer.get(readIndex, AudioPipeline.ReadMode.offline));
                        readIndex++;
                    }
                    opusSource.setOpusData(tmpBuf);
                }
            } catch (Exception e) {
                opusSource.setOpusData(null);
                Logger2.AppLog.warn(TAG, "some unknown problem:", e);
            }

        }


        void startTask() {
            opusSource.start();
        }

        void releaseTask() {
            if (opusSource != null)
                opusSource.release();
            opusSource = null;
        }

        public Evaluator.ErrorCode getErrorCode() {
            return errorCode;
        }

        boolean checkError() {

            Map map = opusSource.getResultMap();

            if (map.containsKey("error")) {

                setErrorCode((Evaluator.ErrorCode) map.get("error"));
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
