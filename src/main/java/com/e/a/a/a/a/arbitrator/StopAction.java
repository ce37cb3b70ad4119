package com.e.a.a.a.a.arbitrator;

import static com.e.a.a.a.a.arbitrator.OnlineHttpMachine.TAG;

import com.e.oraleval.core.EvalException;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpSession;
import com.e.a.a.a.a.arbitrator.OnlineHttpMachine.HttpState;
import com.oraleval.sdk.client.engine.core.util.EventParams;
import com.oraleval.sdk.client.engine.core.util.Logger2.AppLog;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import java.util.HashMap;

class StopAction implements a_2 {
	final OnlineHttpMachine owner;
	
	StopAction(OnlineHttpMachine h) {
		this.owner = h;
	}

	@Override
	public void a(k session) throws Exception {
        finish((HttpSession) session);
    }

	public void finish(HttpSession session) throws Exception {
		AppLog.d(TAG, "SM>>" + HttpState.stopped.toString());
		// notify machine finish
		owner.stopped = true;
		if (session.getError() != null) {
			AppLog.e(TAG, "error:" + session.getError(), session.getError().cause);
			Arbitrator.instance.handleExternalEvent(
					Arbitrator.ExternalEvent.exOnlineHttpError,
					EventParams.wrap(session.getError(), "error"));
		} else {
			if (session.getResult() == null) {
				AppLog.e(TAG, "nor error neither result");
				Arbitrator.instance.handleExternalEvent(
						Arbitrator.ExternalEvent.exOnlineHttpError,
						EventParams.wrap(
								new EvalException(EvalException.ErrorType.Network, OnlineHttpMachine.CODE_RESULT_ERROR,
										new RuntimeException("nor error neither result")), "error"));
			}
			AppLog.i(TAG, "result:" + session.getResult());
			// 进行拼装业务方需要的结果数据
			HashMap extra = EventParams.wrap(session.getResult(), "result");
			extra.put("url", session.getUrl());
			Arbitrator.instance.handleExternalEvent(
					Arbitrator.ExternalEvent.exOnlineHttpResult, extra);
		}
	}
}
