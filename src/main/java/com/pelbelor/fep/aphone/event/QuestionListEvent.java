/*
 * Carries a list of questions and an index into it.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.question.QInfoEntity;

import java.util.ArrayList;

/**
 * 题目集合消息
 *
 */
public class QuestionListEvent {
    public ArrayList<QInfoEntity> questions;
    public int index;

    public QuestionListEvent(ArrayList<QInfoEntity> questions, int index) {
        // Keeps the caller's list itself, so later changes to that list show through.
        this.questions = questions;
        this.index = index;
    }
}
