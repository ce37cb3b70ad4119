package com.e.a.a.a.a.arbitrator;

import a.a.a.a.a.a_2;
import a.a.a.a.k;

import com.e.oraleval.core.util.Logger2;

		class ResultPollAction implements a_2 {

			final OnlinePrivClient client;

			ResultPollAction(OnlinePrivClient onlinePrivClient) {
				client=onlinePrivClient;
			}

			@Override
			public void a(k state) throws Exception {
				OnlinePrivClient.Connection connection = (OnlinePrivClient.Connection) state;
				handleState(connection);
			}

			public void handleState(OnlinePrivClient.Connection state) throws Exception {
				Logger2.AppLog.debug("OnlinePriv", "SM>>" + OnlinePrivClient.State.gettingResult.toString());
				client.handler.removeMessages(6);
				state.sendVoiceData();
				state.reset();
				try {
					if (!state.sendStop())
						client.handler.sendEmptyMessageDelayed(7, 200);
					client.handler.sendEmptyMessageDelayed(5, 200);
				} catch (Exception e) {
					state.b(OnlinePrivClient.Trigger.getResultFailed);
				}
			}

		}
