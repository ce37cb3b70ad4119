package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.speech.eval.sdk.engine.core.util.ChannelType;
import com.speech.eval.sdk.engine.core.util.ChannelUtils;
import com.speech.eval.sdk.engine.core.util.Logger2;
import com.speech.eval.sdk.engine.core.session.RecognitionContext;

class PrivStartAction implements a_2 {
    final Arbitrator arbitrator;
    final RecognitionContext session;

    PrivStartAction(Arbitrator arbitrator, RecognitionContext session) {
        this.arbitrator = arbitrator;
        this.session = session;
    }

    @Override
    public void a(k task) throws Exception {
        onEnter((Arbitrator.ArbitrationState) task);
    }

    public void onEnter(Arbitrator.ArbitrationState task) throws Exception {

        Logger2.AppLog.info("Arbitrator", "SM>>" + Arbitrator.EngineState.privRunning.toString());

        new OnlinePrivClient(session,
                ChannelUtils.getServer(session.config().getChannelType()==ChannelType.OnlineCH).dns,
                ChannelUtils.getServer(session.config().getChannelType()==ChannelType.OnlineCH).port,false);

        new OfflineEngine(session);

    }

}
