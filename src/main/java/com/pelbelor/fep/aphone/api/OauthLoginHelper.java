/*
 * Logs in through OauthApplicationLike and returns a response whose data tells whether the login
 * succeeded.
 */
package com.pelbelor.fep.aphone.api;

import android.content.Context;

import com.lidroid.xutils.exception.HttpException;

import java.io.Serializable;

import zhl.common.oauth.OauthApplicationLike;
import zhl.common.request.Response;

public class OauthLoginHelper
{
	public static Response<Boolean> login(Context applicationContext , Serializable ... params) throws HttpException
	{
		// params[0] and params[1] must both be Strings; an HttpException from the login passes to
		// the caller.
		return OauthApplicationLike.loginOauth(applicationContext, (String)params[0], (String)params[1], new GenericRequest<>(), true);
	}
}
