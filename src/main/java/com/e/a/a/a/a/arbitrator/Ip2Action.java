/*
 * Runs when arbitration switches from the private protocol to the second address and port. It
 * stops and clears any running OnlinePrivTask, then starts a new one aimed at the port-2 endpoint
 * for the configured channel type. If a result was already awaited, it also schedules a delayed
 * stop on the arbitrator's handler.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.Logger;

	class Ip2Action implements StateAction {

		final Arbitrator arbitrator;
		final RecognitionContext context;

		Ip2Action(Arbitrator arbitrator, RecognitionContext context) {
			this.arbitrator = arbitrator;
			this.context = context;
		}

		@Override
		public void execute(StateContext stat) throws Exception {
			Arbitrator.ArbitrationState arbitrationState = (Arbitrator.ArbitrationState) stat;
			handleIp2(arbitrationState);
		}

		public void handleIp2(Arbitrator.ArbitrationState state) throws Exception {
			Logger.AppLog.debug("Arbitrator", "SM>>" + Arbitrator.EngineState.privRunning_ip_port2.toString());
			Logger.AppLog.warn("Arbitrator", "switch to ip_port2 from private protocol, caused by:" + arbitrator.arbitrationState.getErrorType());
			// 将上次的connection强制停止掉
			if (OnlinePrivTask.instance != null) {
				OnlinePrivTask.instance.stop();
				OnlinePrivTask.instance = null;
			}
			// A set backupDns is used as the host; otherwise the port-2 address is derived from
			// the state's DNS. The last argument is false here, while PrivRunningAction passes
			// true, and StoppedReportAction reads it back as client.primary for OnlineCH.
			if (Arbitrator.backupDns == null) {
				new OnlinePrivTask(this.context, ChannelUtils.getPort2Address(state.getDns(),context.getConfig().getChannelType()==ChannelType.OnlineCH).host,
						ChannelUtils.getPort2(context.getConfig().getChannelType()==ChannelType.OnlineCH),false);
			} else {
				new OnlinePrivTask(this.context, Arbitrator.backupDns,
						ChannelUtils.getPort2(context.getConfig().getChannelType()==ChannelType.OnlineCH),false);
			}
			if (state.hasResultFlag()) {
				// ArbitratorHandler turns message 1 into a stop event; with integer division, a
				// 6000 ms result timeout gives a delay of 1000 ms.
				int delay = AudioPipeline.pipeline.settings.getResultTimeout() / 6;
				Logger.AppLog.error("Arbitrator", "delay checking result " + delay);
				arbitrator.handler.sendEmptyMessageDelayed(1, delay);
			}
		}
	}
