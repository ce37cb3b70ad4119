/*
 * Carries a mode and an int value; the MODE_ZERO initializer is always overwritten by the only
 * constructor.
 */
package com.pelbelor.fep.aphone.event;

public class ModeEvent {
	
	public int mode = MODE_ZERO;
	
	public int value;
	
	public ModeEvent(int mode, int value) {
		this.mode = mode;
		this.value = value;
	}
	
	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1; 
}
