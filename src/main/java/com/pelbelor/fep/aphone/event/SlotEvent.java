/*
 * Carries a slot code and, for scored slots, a score, rank and count.
 */
package com.pelbelor.fep.aphone.event;

public class SlotEvent {
	
	/**
	 * -1 means no slot was given, which is what the no-argument constructor leaves.
	 */
	public int slot = -1;
	public int score;
	public int rank;
	public int count;
	
	public SlotEvent() {}
	
	public SlotEvent(int slot) {
		this.slot = slot;
	}
	
	public SlotEvent(int score, int rank, int count) {
		this.score = score;
		this.rank = rank;
		this.count = count;
		// Always tags score results with 100, the same value as SLOT_START.
		this.slot  = 100;
	}
	
	public static final int SLOT_START = 100;
	public static final int SLOT_END   = 200;
}
