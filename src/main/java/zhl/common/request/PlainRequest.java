/*
 * Sends the parameters as a URL-encoded form instead of signed JSON; Request.execute also omits
 * the bearer token for this class.
 */
package zhl.common.request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 不签名、不带登录令牌的表单 POST（第三方地址，如订单查询），回复同样按 {code,msg,data} 解析
 */
public class PlainRequest extends Request {

	public PlainRequest(String url, Map<String, Object> params, Response<?> response) {
		super(url, params, response);
	}

	@Override
	protected void writeBody(HttpURLConnection conn) throws IOException {
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		StringBuilder form = new StringBuilder();
		// Keys and values are UTF-8 percent-encoded, with values via String.valueOf, so null
		// becomes "null"; for example {a=1, b="x y"} gives a=1&b=x+y, in map iteration order.
		for (Map.Entry<String, Object> e : getParams().entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		write(conn, form.toString().getBytes("UTF-8"));
	}
}
