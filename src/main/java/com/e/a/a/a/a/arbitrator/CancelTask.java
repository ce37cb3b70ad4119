/*
 * Runnable whose run only calls onCancel on the listener passed to the constructor, so the
 * cancellation reaches that listener on whichever thread runs the task.
 */
package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.SpeechEvaluator;

	class CancelTask implements Runnable {
		final Arbitrator arbitrator;
		final SpeechEvaluator.EvalListener event;

		CancelTask(Arbitrator arbitrator, SpeechEvaluator.EvalListener cancel) {
			this.arbitrator=arbitrator;
			this.event=cancel;
		}

		@Override
		public void run() {
			event.onCancel();
		}
	}
