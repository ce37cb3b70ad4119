/*
 * Carries one StudentInfoProcessEntity in a public, reassignable field.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.me.StudentInfoProcessEntity;

/**
 * 学生测试信息事件
 *
 */
public class StudentInfoEvent {
	public StudentInfoProcessEntity info;
	
	public StudentInfoEvent(StudentInfoProcessEntity info) {
		this.info = info;
	}
}
