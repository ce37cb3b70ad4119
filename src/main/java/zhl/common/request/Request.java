/*
 * One POST call: execute sets timeouts and headers, adds the token, lets the overridable writeBody
 * send the body with a fixed length, and returns the reply as UTF-8 text. Any status other than
 * 200 raises HttpStatusException, and disconnect always runs afterwards. The default body is the
 * JSON of signedParams. Type, tag, cancel flag, cache config and listener are only stored here for
 * the sender to read.
 */
package zhl.common.request;

import android.text.TextUtils;

import com.android.network.CacheConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import zhl.common.utils.HashUtils;
import zhl.common.utils.JsonHp;

/**
 * 一次网络请求：地址、参数和解析回复用的 {@link Response}。
 * 以 JSON 正文 POST，附带签名、登录令牌和 User-Agent；由 {@link RequestSender} 发送。
 */
public class Request {

	/** 回复解析后、回调之前在后台线程执行（补充数据、写库、开始下载等） */
	public interface OnResponseListener {
		void onResponse(Response response);
	}

	/**
	 * Twenty seconds, used for both the connect and read timeouts.
	 */
	static final int TIMEOUT = 20 * 1000;

	private final String url;
	private final Map<String, Object> params;
	private final Response<?> response;
	private int type;
	private Object tag;
	/**
	 * Volatile, so a cancel from one thread is visible to another thread checking isCanceled.
	 */
	private volatile boolean canceled;
	private CacheConfig cacheConfig;
	private OnResponseListener onResponseListener;

	public Request(String url, Map<String, Object> params, Response<?> response) {
		this.url = url;
		this.params = params;
		this.response = response;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public Response<?> getResponse() {
		return response;
	}

	/** 请求编号（ApiRegistry 中登记的编号） */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** 取消后不再回调 */
	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public CacheConfig getCacheConfig() {
		return cacheConfig;
	}

	public void setCacheConfig(CacheConfig cacheConfig) {
		this.cacheConfig = cacheConfig;
	}

	public OnResponseListener getOnResponseListener() {
		return onResponseListener;
	}

	public void setOnResponseListener(OnResponseListener onResponseListener) {
		this.onResponseListener = onResponseListener;
	}

	/** 在当前线程发送请求并返回回复正文；HTTP 状态不是 200 时抛出 {@link HttpStatusException} */
	public String execute() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("User-Agent", UserAgentUtils.getUserAgent(RequestSender.getContext()));
			String token = RequestSender.getAccessToken();
			// Plain requests go to other servers, so the token is never sent with them.
			if (!TextUtils.isEmpty(token) && !(this instanceof PlainRequest)) {
				conn.setRequestProperty("Authorization", "bearer " + token);
			}
			writeBody(conn);
			// Reading the response code completes the exchange; thrown errors still reach the
			// finally that disconnects.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HttpStatusException(status);
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	protected void writeBody(HttpURLConnection conn) throws IOException {
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		write(conn, JsonHp.getGson().toJson(signedParams()).getBytes("UTF-8"));
	}

	/** 参数加上业务编号、客户端编号、时间戳和签名（按键排序的 k=v& 串加密钥取 md5） */
	private Map<String, Object> signedParams() {
		// A TreeMap copy sorts the keys for the signature and leaves the caller's map unchanged;
		// params must be non-null.
		Map<String, Object> body = new TreeMap<String, Object>(params);
		// A business_id supplied by the caller is kept, not replaced.
		if (!body.containsKey("business_id")) {
			body.put("business_id", response.getBusinessId());
		}
		body.put("client_id", response.getClientId());
		// Timestamp in whole seconds.
		body.put("timestamp", System.currentTimeMillis() / 1000);
		StringBuilder text = new StringBuilder();
		// For params {a=1} the text is a=1&business_id=B&client_id=C&timestamp=T& followed by the
		// secret key, in sorted key order.
		for (Map.Entry<String, Object> e : body.entrySet()) {
			text.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		text.append(response.getSecretKey());
		// sign is added after hashing, so it is not part of its own input.
		body.put("sign", HashUtils.md5(text.toString()));
		return body;
	}

	protected static void write(HttpURLConnection conn, byte[] body) throws IOException {
		// Sets Content-Length with no chunking; this has to come before getOutputStream.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads until end of stream in 8 KB chunks and closes the stream even on failure.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** 服务器以非 200 状态回复 */
	public static class HttpStatusException extends IOException {
		/**
		 * The HTTP status code the server sent, for callers that react to particular codes.
		 */
		public final int status;

		HttpStatusException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}
}
