/*
 * Carries one integer value in a public, reassignable field.
 */
package com.pelbelor.fep.aphone.event;

public class IntValueEvent {
	public int value;
	
	public IntValueEvent(int value) {
		this.value = value;
	}
}
