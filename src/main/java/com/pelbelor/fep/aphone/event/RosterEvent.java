/*
 * Carries a RosterInfoEntity together with the name of a class as a string.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.mclass.RosterInfoEntity;

/**
 * 班级名单事件
 *
 */
public class RosterEvent {
	public RosterInfoEntity roster;
	
	public String className;
	
	public RosterEvent(RosterInfoEntity roster, String className) {
		this.roster = roster;
		this.className = className;
	}
}
