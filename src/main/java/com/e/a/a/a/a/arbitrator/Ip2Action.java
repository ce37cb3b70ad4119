package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.Logger2;

	class Ip2Action implements a_2 {

		final Arbitrator arbitrator;
		final RecognitionContext context;

		Ip2Action(Arbitrator arbitrator, RecognitionContext context) {
			this.arbitrator = arbitrator;
			this.context = context;
		}

		@Override
		public void a(k stat) throws Exception {
			Arbitrator.ArbitrationState arbitrationState = (Arbitrator.ArbitrationState) stat;
			handleIp2(arbitrationState);
		}

		public void handleIp2(Arbitrator.ArbitrationState state) throws Exception {
			Logger2.AppLog.debug("Arbitrator", "SM>>" + Arbitrator.EngineState.privRunning_ip_port2.toString());
			Logger2.AppLog.warn("Arbitrator", "switch to ip_port2 from private protocol, caused by:" + arbitrator.arbitrationState.getErrorType());
			// 将上次的connection强制停止掉
			if (OnlinePrivClient.instance != null) {
				OnlinePrivClient.instance.stop();
				OnlinePrivClient.instance = null;
			}
			if (Arbitrator.backupDns == null) {
				new OnlinePrivClient(this.context, ChannelUtils.getPort2Address(state.getDns(),context.getConfig().getChannel()==ChannelType.OnlineCH).host,
						ChannelUtils.getPort2(context.getConfig().getChannel()==ChannelType.OnlineCH),false);
			} else {
				new OnlinePrivClient(this.context, Arbitrator.backupDns,
						ChannelUtils.getPort2(context.getConfig().getChannel()==ChannelType.OnlineCH),false);
			}
			if (state.hasResultFlag()) {
				int delay = AudioPipeline.instance.settings.getResultTimeout() / 6;
				Logger2.AppLog.error("Arbitrator", "delay checking result " + delay);
				arbitrator.handler.sendEmptyMessageDelayed(1, delay);
			}
		}
	}
