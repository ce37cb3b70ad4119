/*
 * Carries a single ABCTimeQuizEntity in a public, reassignable field.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;

public class AbcTimeQuizEvent {
	
	public ABCTimeQuizEntity quiz;
	
	public AbcTimeQuizEvent(ABCTimeQuizEntity quiz) {
		this.quiz = quiz;
	}
}
