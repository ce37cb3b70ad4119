/*
 * Sign-in state: a sign flag and time, plus rules giving the gold awarded for each sign_time
 * value.
 */
package com.pelbelor.fep.aphone.entity;

import java.util.List;

/**
 * 签到信息
 */
public class SignInInfoEntity {
    public int if_sign;
    public int sign_time;
    public List<SignRule> sign_rule;

    public static class SignRule {
        public int sign_time;
        public int sign_gold;
    }
}
