/*
 * Carries one integer index in a public, reassignable field.
 */
package com.pelbelor.fep.aphone.event;

public class IndexEvent {
	
	public int index;
	
	public IndexEvent(int index) {
		this.index = index;
	}
}
