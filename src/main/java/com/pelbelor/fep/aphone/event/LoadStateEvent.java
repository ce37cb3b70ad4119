/*
 * Carries a load state; the constructor does not set data, which stays null until assigned.
 */
package com.pelbelor.fep.aphone.event;

public class LoadStateEvent {
	
	public LoadState state;
	
	public Object data;

	public LoadStateEvent(LoadState state) {
		this.state = state;
	}
	
	public static enum LoadState {
		LOADING, PAUSE, SUCCESS, FAILURE
	}
}
