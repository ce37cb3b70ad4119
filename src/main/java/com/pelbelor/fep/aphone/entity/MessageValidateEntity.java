/*
 * Verification result: a code, the user id, and has_password set to 1 when a password exists.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 验证结果实体
 * 
 */
public class MessageValidateEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public int uid;
	public int has_password;//为1，则设置了密码，为0则没有设置
}
