/*
 * Carries one PkEventType value, either PK or EMIGRATED.
 */
package com.pelbelor.fep.aphone.event;

/**
 * PK 场景事件
 */
public class PkEvent {
	public PkEventType type;
	
	public enum PkEventType {
		PK, EMIGRATED
	}
	
	public PkEvent(PkEventType type) {
		this.type = type;
	}
}
