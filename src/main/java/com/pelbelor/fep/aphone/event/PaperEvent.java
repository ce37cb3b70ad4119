/*
 * Carries a single PaperEntity in a public, reassignable field.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.question.PaperEntity;

public class PaperEvent {
	
	public PaperEntity paper;
	
	public PaperEvent(PaperEntity paper) {
		this.paper = paper;
	}
}
