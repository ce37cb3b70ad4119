/*
 * Carries one integer progress value in a public field.
 */
package com.pelbelor.fep.aphone.event;

public class ProgressEvent {
	
	public int progress;
	
	public ProgressEvent(int progress) {
		this.progress = progress;
	}
}
