/*
 * Pairs a login state, success or logged out, with an untyped data object.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 用户登录消息
 *
 */
public class LoginEvent {
	public LoginEventType type;
	public Object data;
	public enum LoginEventType{
		LOGIN_SUCC,LOGIN_OUT
	}
	
	public LoginEvent(LoginEventType type, Object data) {
		this.type = type;
		this.data = data;
	}
}
