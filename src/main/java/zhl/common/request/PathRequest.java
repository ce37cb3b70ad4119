/*
 * Upload request that replaces the JSON body with a multipart/form-data body built in memory.
 * Because it overrides writeBody, the parameters are not signed, while the headers and status
 * handling of execute still apply.
 */
package zhl.common.request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 上传请求：multipart/form-data，File 类型的参数作为文件，其余作为表单字段
 */
public class PathRequest extends Request {

	private static final String BOUNDARY = "----zhlFormBoundary7MA4YWxkTrZu0gW";

	public PathRequest(String url, Map<String, Object> params, Response<?> response) {
		super(url, params, response);
	}

	@Override
	protected void writeBody(HttpURLConnection conn) throws IOException {
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each parameter becomes one part opened by a boundary line; a File value is sent with its
		// file name and raw bytes, and any other value as its string form, so null becomes the
		// text null.
		for (Map.Entry<String, Object> e : getParams().entrySet()) {
			body.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
			if (e.getValue() instanceof File) {
				File file = (File) e.getValue();
				body.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// The whole file is read into memory, and readAll closes the stream.
				body.write(readAll(new FileInputStream(file)));
			} else {
				body.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue())
						.getBytes("UTF-8"));
			}
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary with trailing dashes ends the body; an empty map produces only this
		// line.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		write(conn, body.toByteArray());
	}
}
