/*
 * Carries whether a question was added or deleted, the question itself and an index.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.question.QInfoEntity;

public class QuestionChangeEvent {
	
	public QuestionChangeType type;
	public QInfoEntity question;
	public int index;
	
	/**
	 * Leaves index at its default 0, so a receiver cannot tell it apart from a given index of 0.
	 */
	public QuestionChangeEvent(QuestionChangeType type, QInfoEntity question) {
		this.type = type;
		this.question = question;
	}
	
	public QuestionChangeEvent(QuestionChangeType type, QInfoEntity question, int index) {
		this.type = type;
		this.question = question;
		this.index = index;
	}

	public enum QuestionChangeType {
		Question_Add, Question_Delete
	}
}
