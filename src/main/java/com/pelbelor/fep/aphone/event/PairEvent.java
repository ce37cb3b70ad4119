/*
 * Carries two integers, first and second, in public fields.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 成对消息
 *
 */
public class PairEvent {
	public int first;
	public int second;
	public PairEvent(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
