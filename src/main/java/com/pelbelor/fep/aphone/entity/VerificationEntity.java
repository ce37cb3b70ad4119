/*
 * Verification code check response holding a single integer result.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class VerificationEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public int result;  //验证码验证结果(0:无效验码,不通过,1:有效验证码,通过)
}
