package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.SpeechEvaluator2;

	class CancelTask implements Runnable {
		final Arbitrator arbitrator;
		final SpeechEvaluator2.EvalListener event;

		CancelTask(Arbitrator arbitrator, SpeechEvaluator2.EvalListener cancel) {
			this.arbitrator=arbitrator;
			this.event=cancel;
		}

		@Override
		public void run() {
			event.onCancel();
		}
	}
