/*
 * Holds two message counts; the fixed serialVersionUID keeps Java serialization from computing
 * one.
 */
package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/**
 * 描述: 学生消息记录
 */
public class StudentMessageCountEntity implements Serializable {
	private static final long serialVersionUID = 1L;
    
    public int class_message_count; // 班级消息数量
    public int gift_message_count; // 礼物消息数量

}
