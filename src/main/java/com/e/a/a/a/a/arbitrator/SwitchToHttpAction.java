package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.speech.eval.sdk.engine.core.util.ChannelType;
import com.speech.eval.sdk.engine.core.util.ChannelUtils;
import com.speech.eval.sdk.engine.core.util.Logger2;
import com.speech.eval.sdk.engine.core.util.AudioPipeline;
import com.speech.eval.sdk.engine.core.session.RecognitionContext;

class SwitchToHttpAction implements a_2 {
    final Arbitrator arbitrator;
    final RecognitionContext session;

    SwitchToHttpAction(Arbitrator arbitrator, RecognitionContext session) {
        this.arbitrator = arbitrator;
        this.session = session;
    }

    @Override
    public void a(k task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }


    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger2.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.httpRunning.toString());
        Logger2.AppLog.error("Arbitrator", "switch to http from private protocol, caused by:" + arbitrator.arbitrationState.getErrorType());

        if (OnlinePrivClient.instance != null)
            OnlinePrivClient.instance.stop();

        if (session.config().isFallback()) {
            Arbitrator.sessionCount++;
            new OnlineHttpMachine(session, ChannelUtils.getUrl(Arbitrator.sessionCount % 3, (session.config().getChannelType() == ChannelType.OnlineCH ? true : false)));
        } else {
            if (session.config().getUrl() != null && session.config().getUrl().trim().length() > 0)
                new OnlineHttpMachine(session, session.config().getUrl());
            else
                new OnlineHttpMachine(session, ChannelUtils.getDefaultUrl((session.config().getChannelType() == ChannelType.OnlineCH ? true : false)));
        }


        // message 1 checks for a result
        arbitrator.handler.removeMessages(1);
        if (task.hasResultFlag()) {
            int delay = AudioPipeline.recorder.timer.getDuration() / 6;
            Logger2.AppLog.warn("Arbitrator", "delay checking result " + delay);
            arbitrator.handler.sendEmptyMessageDelayed(1, delay);
        }
    }
}
