/*
 * Carries a long time value and whether timing has finished.
 */
package com.pelbelor.fep.aphone.event;

public class TimeEvent {
	
	public long time;
	public boolean finished;
	
	public TimeEvent(long time, boolean finished) {
		this.time = time;
		this.finished = finished;
	}
}
