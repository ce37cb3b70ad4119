/*
 * Carries one primitive boolean flag, which unlike a boxed value cannot be null.
 */
package com.pelbelor.fep.aphone.event;

public class FlagEvent {
	
	public boolean flag;
	
	public FlagEvent(boolean flag) {
		this.flag = flag;
	}
}
