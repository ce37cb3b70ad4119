package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;
import android.text.TextUtils;

import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.Logger2;

	class PrivRunningAction implements a_2 {

		final Arbitrator arbitrator;
		final RecognitionContext context;

		PrivRunningAction(Arbitrator arbitrator, RecognitionContext context) {
			this.arbitrator = arbitrator;
			this.context = context;
		}

		@Override
		public void a(k state) throws Exception {
			Arbitrator.ArbitrationState arbitrationState = (Arbitrator.ArbitrationState) state;
			handleStart(arbitrationState);
		}

		public void handleStart(Arbitrator.ArbitrationState state) throws Exception {
			Logger2.AppLog.debug("Arbitrator", "SM>>" + Arbitrator.EngineState.privRunning.toString());
			if (!TextUtils.isEmpty(context.getServerHost()) && context.getServerPort() > 0){
				new OnlinePrivClient(context, context.getServerHost(), context.getServerPort(), true);
			}else{
				new OnlinePrivClient(context, ChannelUtils.getPort1Address(context.getConfig().getChannel()==ChannelType.OnlineCH).host,
						ChannelUtils.getPort1Address(context.getConfig().getChannel()==ChannelType.OnlineCH).port,true);
			}
		}
	}
