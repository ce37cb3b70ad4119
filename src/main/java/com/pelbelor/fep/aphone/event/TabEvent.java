/*
 * Carries one of three TabType values in a public field.
 */
package com.pelbelor.fep.aphone.event;

public class TabEvent {
	
	public TabType tab;
	
	public TabEvent(TabType tab) {
		this.tab = tab;
	}
	
	public enum TabType {
		Tab_Outward, Tab_Junior, Tab_Teacher
	}

	}
