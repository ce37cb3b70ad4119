/*
 * Action for the online session's stopped state. It marks the OnlinePrivTask stopped and turns the
 * session outcome into exactly one arbitrator event. Errors are classified by the session's last
 * event, a result is sent with its key and endpoint details, and a session with neither is
 * reported as an unknown network error. Error and result reports both carry the host address and a
 * flag saying whether the first port was used.
 */
package com.e.a.a.a.a.arbitrator;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.EventParams;
import com.e.oraleval.core.util.Logger;

import java.util.HashMap;

	class StoppedReportAction implements StateAction {

		final OnlinePrivTask client;

		/**
		 * safeAddrPortIndex is only compared with port 2 in port_is_ip_port1, and only for
		 * channels other than OnlineCH.
		 */
		StoppedReportAction(OnlinePrivTask onlinePrivClient, RecognitionContext context,int safeAddrPortIndex) {
			this.client = onlinePrivClient;
			this.context = context;
			this.portIndex=safeAddrPortIndex;
		}
		final RecognitionContext context;
		final int portIndex;
		@Override
		public void execute(StateContext state) throws Exception {
			OnlinePrivTask.OnlinePrivSession connection = (OnlinePrivTask.OnlinePrivSession) state;
			handleResult(connection);
		}

		public void handleResult(OnlinePrivTask.OnlinePrivSession state) throws Exception {

			Logger.AppLog.debug("OnlinePriv", "SM>>" + OnlinePrivTask.OnlinePrivState.stopped.toString());
			client.stopped = true;
			if (state.getError() != null) {
				Logger.AppLog.error("OnlinePriv", "error:" + state.getError(), state.getError().cause);
				HashMap<String, Object> p = EventParams.of(state.getError(), "error");
				p.put("dns", state.getHostAddress2());
				p.put("port", port_is_ip_port1());
				
				// Only dnsFailed and connectFailed get their own events; any other last event,
				// such as getResultFailed, maps to exOnlinePrivError_other.
				if (state.getLastEvent().equals(OnlinePrivTask.OnlinePrivEvent.dnsFailed)) {
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_dns, p);
				} else if (state.getLastEvent().equals(OnlinePrivTask.OnlinePrivEvent.connectFailed)) {
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_conn, p);
				} else {
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_other, p);
				}
			} else {
				if (state.getResultKey() == null) {
					Logger.AppLog.error("OnlinePriv", "nor error neither result");
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_other, EventParams.of(new EvalException(
							EvalException.ErrorSource.Network, -1, new RuntimeException("unknown")), "error"));
				} else {
					Logger.AppLog.info("OnlinePriv", "result:" + state.getResultKey());
					HashMap<String, Object> p = EventParams.of(state.getResultKey(), "result");
					p.put("url", state.getDeviceId());
					p.put("online_result_url", state.getAppKey());
					p.put("dns", state.getHostAddress2());
					p.put("port", port_is_ip_port1());
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivResult, p);
				}
			}
		}

		/** @return whether the first address/port pair was used */
		private boolean port_is_ip_port1() {
			// For OnlineCH, the task's primary flag decides, so a task started by Ip2Action
			// reports false. For other channels, the result is false only when portIndex equals
			// the non-CH port 2, and true otherwise.
			boolean toIp_port1 = true;
			if (context.getConfig().getChannelType() == ChannelType.OnlineCH)
				toIp_port1 = client.primary;
			else{
				if(portIndex==ChannelUtils.getPort2(context.getConfig().getChannelType()==ChannelType.OnlineCH))
					toIp_port1=false;
			}
			return toIp_port1;
		}

	}
