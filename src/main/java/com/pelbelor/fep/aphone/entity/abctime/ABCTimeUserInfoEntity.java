/*
 * Holds the tokens and third-party user id for a signed-in user; the fixed serialVersionUID keeps
 * saved copies readable.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class ABCTimeUserInfoEntity implements Serializable
{
    private static final long serialVersionUID = -11L;

    public String access_token;//abctime app返回的access_token
    public String abc_user_id;//第三方用户ID
    public String token;//应用token
}
