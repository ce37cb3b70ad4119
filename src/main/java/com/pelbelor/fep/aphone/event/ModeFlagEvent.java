/*
 * Carries an on/off mode; the no-argument constructor leaves it 0, which equals MODE_OFF.
 */
package com.pelbelor.fep.aphone.event;

public class ModeFlagEvent {
	
	public int mode; 
	
	public ModeFlagEvent() {}
	
	public ModeFlagEvent(int mode) {
		this.mode = mode;
	}
	
	public static final int MODE_ON  = 1;
	public static final int MODE_OFF = 0;
}
