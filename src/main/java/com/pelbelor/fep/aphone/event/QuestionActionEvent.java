/*
 * Carries a question action type with optional untyped data.
 */
package com.pelbelor.fep.aphone.event;

public class QuestionActionEvent {
	
	public QuestionActionType type;
	public Object data;
	
	public enum QuestionActionType {
		QUESTION_NEXT, QUESTION_SUB_NEXT_DONE, QUESTION_SUBMIT, QUESTION_GO_PAGE, QUESTION_CHECK_ANSWER, QUESTION_BROWSE_FINISH
	}
	
	public QuestionActionEvent(QuestionActionType type, Object data) {
		this.type = type;
		this.data = data;
	}
	
	/**
	 * Leaves data null, so a receiver must check it before use.
	 */
	public QuestionActionEvent(QuestionActionType type) {
		this.type = type;
	}
}
