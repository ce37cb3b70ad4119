/*
 * Downloads a URL into a file as the perform step that n.run calls on a queue thread. When resume
 * is on and the file exists, its length becomes the start of a Range request: a 206 reply appends
 * to the file and a 200 reply rewrites it. Progress goes through post, so it reaches the listener
 * on the main thread and stops after cancel. IO failures are wrapped in w, which n.run delivers to
 * the error listener.
 */
package com.android.a.a;

import com.android.a.n;
import com.android.a.q;
import com.android.a.w;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载请求：GET 地址写入目标文件，可断点续传（Range），进度与结果在主线程回调
 */
public class g extends n<File> {

	private static final int TIMEOUT = 20 * 1000;
	private static final long PROGRESS_INTERVAL = 200;

	private final String url;
	private final String destPath;
	private final boolean resume;
	private q.c_2 progressListener;

	public g(String url, String destPath, q.b_2<File> listener, q.a_2 errorListener) {
		this(0, url, destPath, false, listener, errorListener);
	}

	/** method 只支持 0（GET） */
	public g(int method, String url, String destPath, boolean resume, q.b_2<File> listener, q.a_2 errorListener) {
		super(listener, errorListener);
		this.url = url;
		this.destPath = destPath;
		this.resume = resume;
	}

	/** 设置进度回调 */
	public g a(q.c_2 progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	@Override
	protected File perform() throws w {
		File dest = new File(destPath);
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		// With 1000 bytes already on disk the request asks for bytes=1000-; otherwise no Range
		// header is sent and the download starts at 0.
		long start = resume && dest.isFile() ? dest.length() : 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
				throw new w("HTTP " + status + " " + url);
			}
			// A 200 reply carries the whole body even when Range was sent, so the file is
			// rewritten and counting restarts at 0.
			boolean append = status == HttpURLConnection.HTTP_PARTIAL;
			long done = append ? start : 0;
			long length = conn.getContentLengthLong();
			// The content length covers only the remaining bytes: 1000 on disk plus 4000 announced
			// gives a total of 5000, and an unknown length (-1) gives 0.
			long total = length < 0 ? 0 : length + done;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dest, append);
			try {
				byte[] buffer = new byte[8192];
				long lastReport = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read, and the partial file stays on disk.
					if (isCanceled()) {
						throw new w("canceled");
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					if (now - lastReport >= PROGRESS_INTERVAL) {
						lastReport = now;
						progress(false, total, done);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// When the total was unknown, the bytes done are reported as the total.
			progress(true, total == 0 ? done : total, done);
			return dest;
		} catch (IOException e) {
			throw new w(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void progress(final boolean done, final long total, final long downloaded) {
		final q.c_2 listener = progressListener;
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.a(done, total, downloaded);
				}
			});
		}
	}
}
