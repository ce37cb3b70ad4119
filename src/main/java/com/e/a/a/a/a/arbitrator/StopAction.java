/*
 * Runs on entry to the stopped state and reports the outcome to the arbitrator. A stored error is
 * sent as exOnlineHttpError, and a result is sent with its normalized url as exOnlineHttpResult. A
 * session with neither is reported as a network error.
 */
package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;

import com.e.oraleval.core.EvalException;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpSession;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpState;
import com.e.oraleval.core.util.EventParams;
import com.e.oraleval.core.util.Logger.AppLog;

import fsm.engine.core.api.action.StateAction;
import fsm.engine.core.api.StateContext;

import java.util.HashMap;

class StopAction implements StateAction {
	final OnlineHttpMachine owner;
	
	StopAction(OnlineHttpMachine h) {
		this.owner = h;
	}

	@Override
	public void execute(StateContext session) throws Exception {
        finish((HttpSession) session);
    }

	public void finish(HttpSession session) throws Exception {
		AppLog.debug(TAG, "SM>>" + HttpState.stopped.toString());
		// notify machine finish
		owner.stopped = true;
		// The error is checked first, so a session holding both an error and a result reports only
		// the error.
		if (session.getError() != null) {
			AppLog.error(TAG, "error:" + session.getError(), session.getError().cause);
			Arbitrator.instance.handleExternalEvent(
					Arbitrator.ExternalEvent.exOnlineHttpError,
					EventParams.of(session.getError(), "error"));
		} else {
			// Reached when the machine ends with neither an error nor a result, which is reported
			// with CODE_RESULT_ERROR.
			if (session.getResult() == null) {
				AppLog.error(TAG, "nor error neither result");
				Arbitrator.instance.handleExternalEvent(
						Arbitrator.ExternalEvent.exOnlineHttpError,
						EventParams.of(
								new EvalException(EvalException.ErrorSource.Network, OnlineHttpMachine.CODE_RESULT_ERROR,
										new RuntimeException("nor error neither result")), "error"));
				return;
			}
			AppLog.info(TAG, "result:" + session.getResult());
			// 进行拼装业务方需要的结果数据
			HashMap extra = EventParams.of(session.getResult(), "result");
			extra.put("url", session.getUrl());
			Arbitrator.instance.handleExternalEvent(
					Arbitrator.ExternalEvent.exOnlineHttpResult, extra);
		}
	}
}
