/*
 * Carries an int value and a private code read via getCode, such as TYPE_FLAG.
 */
package com.pelbelor.fep.aphone.event;

public class ValueEvent {
	public int value;
	
	private int code;
	
	public ValueEvent(int code, int value) {
		this.code = code;
		this.value = value;
	}
	
	public static final int TYPE_FLAG = 1;

	public int getCode() {

		return code;
	}
}
