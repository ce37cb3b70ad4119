/*
 * Serializable membership state for a user: member type, formal or trial status, gold, remaining
 * money and expiry as text.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class UserMemberEntity implements Serializable {
    private static final long serialVersionUID = -435349526160078373L;
    public long uid;
    public int member_type;
    public int status; //1:正式会员，0:试用会员
    public int gold;
    public int remain_money;
    public String expiration_time_str;
}
