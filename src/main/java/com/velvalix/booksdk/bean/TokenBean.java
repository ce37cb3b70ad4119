/*
 * Access-token response holding an error code and message, the token and its expiry time in
 * milliseconds, all readable only through getters.
 */
package com.velvalix.booksdk.bean;

/**
 * 获取 access_token 的返回
 */
public class TokenBean {
    private String errcode;
    private String errmsg;
    private String access_token;
    /** token 有效期截止时间(毫秒) */
    private long active_time;

    public String getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getAccess_token() {
        return access_token;
    }

    public long getActive_time() {
        return active_time;
    }
}
