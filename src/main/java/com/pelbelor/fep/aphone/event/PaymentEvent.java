/*
 * Carries only the outcome of a charge or membership action, as one enum value.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 充值相关消息
 *
 */

public class PaymentEvent {
	public PaymentResultType type;
	
	public enum PaymentResultType{
		CHARGE_SUCCESS, CHARGE_FAILD, BUY_MEMBER_SUCCESS, UPDATE_MEMBER_SUCCESS, CHARGE_USER_MONEY
	}
	
	public PaymentEvent(PaymentResultType type){
		this.type = type;
	}
}
