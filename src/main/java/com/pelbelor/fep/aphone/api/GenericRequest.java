/*
 * Provides the Response subclass that the request factories here all use. It returns the fixed
 * client id, app key, secret key and business id the base class asks for, and turns a parameter
 * map into a Request. Most requestWith helpers pass ServerConfig.getBaseUrl() to createRequest,
 * which works out the final URL from the "op" and "op_path" entries before handing off to the base
 * class; requestWithHostG builds a PathRequest instead. T, given as a Class or a TypeToken, is the
 * type the reply is parsed into.
 */
package com.pelbelor.fep.aphone.api;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.PlainRequest;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.ServerConfig;

public class GenericRequest<T> extends Response<T> {

	public GenericRequest() {
		super();
	}

	public GenericRequest(Class<T> clz) {
		super(clz);
	}

	public GenericRequest(TypeToken<T> typeToken) {
		super(typeToken);
	}

	@Override
	public String getSecretKey() {
		return "YOUR_SECRET_KEY";
	}

	@Override
	public String getClientId() {
		return "gjeng";
	}

	@Override
	public String getAppKey() {
		return "YOUR_APP_KEY";
	}

	@Override
	public int getBusinessId() {
		return 12;
	}

	public Request request(Map<String, Object> parameters) {
		return createRequest(parameters, ServerConfig.getBaseUrl());
	}

	public Request requestByOpPath(Map<String, Object> parameters) {
		// If op_path is present the base URL is used, because createRequest appends the path to
		// it; if not, the separate op base URL is passed, and only an "op" entry can change it.
		return parameters.containsKey("op_path") ? createRequest(parameters,
				ServerConfig.getBaseUrl()) : createRequest(parameters, ServerConfig.getOpBaseUrl());
	}

	public Request requestWithHostC(Map<String, Object> parameters) {
		return createRequest(parameters, ServerConfig.getBaseUrl());
	}

	public Request requestWithHostD(Map<String, Object> parameters) {
		return createRequest(parameters, ServerConfig.getBaseUrl());
	}

	public Request requestWithHostE(Map<String, Object> parameters) {
		return createRequest(parameters, ServerConfig.getBaseUrl());
	}

	public Request requestWithHostF(Map<String, Object> parameters) {
		return createRequest(parameters, ServerConfig.getBaseUrl());
	}

	public Request requestWithHostG(Map<String, Object> parameters) {
		// Unlike the other helpers, this starts from getPathBaseUrl and builds a PathRequest
		// through buildPathRequest, with no "op" lookup.
		return buildPathRequest(parameters,
				ServerConfig.getPathBaseUrl());
	}

	public Request requestWithHostH(Map<String, Object> parameters) {
		return createRequest(parameters, ServerConfig.getBaseUrl());
	}

	public Request requestWithHostI(Map<String, Object> parameters) {
		return createRequest(parameters, ServerConfig.getBaseUrl());
	}

	// "op" picks a configured URL; a non-empty "op_path" replaces it with the base URL plus that path
	@Override
	public Request createRequest(Map<String, Object> params, String baseUrl) {
		String url = baseUrl;
		// The "op" value is resolved through UrlConfigManager; if the result is null, url keeps
		// baseUrl.
		if (params.get("op") != null) {
			String target = UrlConfigManager.resolveUrl(baseUrl, params.get("op").toString());
			if (target != null) {
				url = target;
			}
		}

		// This step runs after the op lookup and builds on baseUrl, not on the resolved url, so
		// op_path wins when both keys are set. For example, "mall.gift.givegift" gives baseUrl +
		// "/mall/gift/givegift", while an empty op_path keeps the op result.
		if (params.get("op_path") != null) {
			String target = params.get("op_path").toString();
			if (!TextUtils.isEmpty(target)) {
				url = baseUrl + "/" + target.replace(".", "/");
			}
		}
		// Neither key is removed, so op and op_path are passed on to the base class along with the
		// other fields.
		return super.createRequest(params, url);
	}

	/**
	 * Applies the same op_path-to-path rule as createRequest, but does not look up "op".
	 */
	public Request buildPathRequest(Map<String, Object> params, String baseUrl) {
		if (params.get("op_path") != null) {
			String target = params.get("op_path").toString();
			if (!TextUtils.isEmpty(target)) {
				baseUrl = baseUrl + "/" + target.replace(".", "/");
			}
		}
		return new zhl.common.request.PathRequest(baseUrl, params, this);
	}

	/**
	 * Wraps the map in a PlainRequest with the URL unchanged; neither op nor op_path is
	 * interpreted.
	 */
	public Request buildPlainRequest(Map<String, Object> params, String baseUrl) {
		return new PlainRequest(baseUrl, params, this);
	}
}
