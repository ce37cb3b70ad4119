/*
 * Carries one page of questions, whether loading finished, and a total count.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.question.QInfoEntity;

import java.util.List;

public class QuestionPageEvent {
	
	public int page;
	public boolean finished;
	public List<QInfoEntity> questions;
	public int total;
	
	/**
	 * Arguments come as page, questions, finished, total, which differs from the field order.
	 */
	public QuestionPageEvent(int page, List<QInfoEntity> questions, boolean finished,int total) {
		this.page = page;
		this.finished = finished;
		this.questions = questions;
		this.total = total;
	}
}
