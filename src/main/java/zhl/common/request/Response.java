/*
 * Parses the common reply envelope and supplies the settings a Request reads for signing: secret
 * key, client id, app key and business id, which are empty or zero here unless a subclass
 * overrides them. createRequest and buildRequest tie a new Request to this object, so the reply is
 * later parsed back into it.
 */
package zhl.common.request;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import zhl.common.utils.JsonHp;
import zhl.common.utils.ServerConfig;

/**
 * 请求的回复 {"code":0,"msg":"...","data":...}：code 为 0 表示成功，data 按构造时给的
 * Class 或 TypeToken 用 Gson 解析。子类（GenericRequest）同时负责生成请求。
 */
public class Response<T> {

	private final Type dataType;
	private int code;
	private String message;
	private T data;

	public Response() {
		// With no type, data is never parsed and stays null; only code and message are read.
		dataType = null;
	}

	public Response(Class<T> clz) {
		dataType = clz;
	}

	/**
	 * A TypeToken carries generic types, such as a typed list, that a Class cannot express.
	 */
	public Response(TypeToken<T> typeToken) {
		dataType = typeToken.getType();
	}

	public static Gson getGson() {
		return JsonHp.getGson();
	}

	public String getSecretKey() {
		return "";
	}

	public String getClientId() {
		return "";
	}

	public String getAppKey() {
		return "";
	}

	public int getBusinessId() {
		return 0;
	}

	public Request createRequest(Map<String, Object> params, String url) {
		return new Request(url, params, this);
	}

	public Request buildRequest(Map<String, Object> params) {
		return createRequest(params, ServerConfig.getBaseUrl());
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	/** 解析回复正文；不是 {code,msg,data} 或成功回复的 data 不合类型时抛出 RuntimeException */
	public void setRawContent(String content) {
		// Throws if the content is not a JSON object or has no integer code.
		JsonObject root = JsonParser.parseString(content).getAsJsonObject();
		code = root.get("code").getAsInt();
		JsonElement msg = root.get("msg");
		// A missing or null msg becomes an empty string.
		message = msg == null || msg.isJsonNull() ? "" : msg.getAsString();
		// Cleared first, so data from an earlier parse into the same object never survives.
		data = null;
		JsonElement value = root.get("data");
		if (dataType == null || value == null || value.isJsonNull()) {
			return;
		}
		try {
			// A String target with an object or array value keeps the raw JSON text, so {"a":1} is
			// stored as that string instead of failing.
			if (dataType == String.class && !value.isJsonPrimitive()) {
				data = (T) value.toString();
			} else {
				data = getGson().fromJson(value, dataType);
			}
		} catch (RuntimeException e) {
			// Bad data is an error only on success; with a failure code it is ignored and data
			// stays null.
			if (code == 0) {
				throw e;
			}
		}
	}
}
