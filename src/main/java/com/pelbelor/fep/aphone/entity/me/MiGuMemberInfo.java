/*
 * Holds a user's membership type and expiry text as plain public fields.
 */
package com.pelbelor.fep.aphone.entity.me;

/**
 * 咪咕会员信息
 */
public class MiGuMemberInfo {
    public long uid;
    public int member_type;
    public String expirationTimeStr;
}
