/*
 * Carries a player state with a position and, optionally, a duration.
 */
package com.pelbelor.fep.aphone.event;

public class PlayerEvent {
	
	public PlayerEventType type;
	public int position;
	public int duration;
	
	public static enum PlayerEventType {
		PLAYING, PLAYCOMPLETE
	}
	
	/**
	 * Leaves duration at 0.
	 */
	public PlayerEvent(PlayerEventType type, int position) {
		this.type = type;
		this.position = position;
	}
	
	/**
	 * Duration comes before position here: (PLAYING, 5000, 1200) sets duration 5000 and position
	 * 1200.
	 */
	public PlayerEvent(PlayerEventType type, int duration, int position) {
		this.type = type;
		this.duration = duration;
		this.position = position;
	}
}
