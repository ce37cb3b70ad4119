/*
 * Carries one DubCommentEntity, stored by reference in a public field.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.dubbing.DubCommentEntity;

/**
 * 配音秀评论事件
 */
public class DubCommentEvent {
	public DubCommentEntity comment;
	public DubCommentEvent(DubCommentEntity comment) {
		this.comment = comment;
	}
}
