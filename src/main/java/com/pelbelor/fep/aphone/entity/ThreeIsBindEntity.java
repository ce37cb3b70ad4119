/*
 * Third-party login binding response with token, refresh token, type, scope, lifetime and user id.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 第三方登录绑定返回信息
 */
public class ThreeIsBindEntity implements Serializable {
    public int expires_in;//  授权码有效期
    public String refresh_token;
    public long user_id;//   用户id
    public String scope;
    public String token_type;
    public String token;//   登录的授权码
}
