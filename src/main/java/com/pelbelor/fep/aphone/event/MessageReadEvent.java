/*
 * Carries which read action happened and, where it concerns one message, that message's id.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 消息已读
 *
 */

public class MessageReadEvent {
	public MessageReadType type;
	public int messageId;
	public enum MessageReadType{
		Read_One_System_Msg,Read_All_Type_Msg
	}

	public MessageReadEvent(MessageReadType type, int messageId) {
		this.type = type;
		this.messageId = messageId;
	}
	/**
	 * Leaves messageId at its default of 0.
	 */
	public MessageReadEvent(MessageReadType type) {
		this.type = type;
	}
}
