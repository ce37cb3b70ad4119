package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.Engine;

	class CancelTask implements Runnable {
		final Arbitrator arbitrator;
		final Engine.Listener event;

		CancelTask(Arbitrator arbitrator, Engine.Listener cancel) {
			this.arbitrator=arbitrator;
			this.event=cancel;
		}

		@Override
		public void run() {
			event.onCancel();
		}
	}
