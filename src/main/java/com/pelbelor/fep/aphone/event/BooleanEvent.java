/*
 * Carries one boxed Boolean, which may be null as well as true or false.
 */
package com.pelbelor.fep.aphone.event;

public class BooleanEvent {
	public Boolean value;
	
	public BooleanEvent(Boolean value) {
		this.value = value;
	}
}
