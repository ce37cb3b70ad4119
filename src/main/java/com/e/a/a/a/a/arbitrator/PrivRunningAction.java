/*
 * On entering the privRunning state, starts an OnlinePrivTask against the first endpoint, with
 * true as the last argument (Ip2Action passes false in the same position).
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;
import android.text.TextUtils;

import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.Logger;

	class PrivRunningAction implements StateAction {

		final Arbitrator arbitrator;
		final RecognitionContext context;

		PrivRunningAction(Arbitrator arbitrator, RecognitionContext context) {
			this.arbitrator = arbitrator;
			this.context = context;
		}

		@Override
		public void execute(StateContext state) throws Exception {
			Arbitrator.ArbitrationState arbitrationState = (Arbitrator.ArbitrationState) state;
			handleStart(arbitrationState);
		}

		public void handleStart(Arbitrator.ArbitrationState state) throws Exception {
			Logger.AppLog.debug("Arbitrator", "SM>>" + Arbitrator.EngineState.privRunning.toString());
			// The context's own server wins only when its host is non-empty and its port is
			// positive. An empty host or a port of 0 falls back to the built-in port-1 host and
			// port, chosen by whether the channel type is OnlineCH.
			if (!TextUtils.isEmpty(context.getServerHost()) && context.getServerPort() > 0){
				new OnlinePrivTask(context, context.getServerHost(), context.getServerPort(), true);
			}else{
				new OnlinePrivTask(context, ChannelUtils.getPort1Address(context.getConfig().getChannelType()==ChannelType.OnlineCH).host,
						ChannelUtils.getPort1Address(context.getConfig().getChannelType()==ChannelType.OnlineCH).port,true);
			}
		}
	}
