// Stand-in for the app's backend server (plain, on loopback): answers each request from a data folder the run
// supplies, stores uploads, records what it received. It grants nothing by itself: what it answers is the data folder's.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP server on a free 127.0.0.1 port. For a request to path P (the op_path with '.' as '/'; for the op
 * endpoint "op" the body's "op" value is appended the same way), in the first data folder that holds P:
 * <ul>
 * <li>{@code data/P.json} is answered as the {code,msg,data} reply (status 200, or the number in {@code data/P.status});
 * {@value #BASE} in it stands for this server's base URL, for the files it serves; {@code data/P.N.json}, where there is
 * one, answers the N-th request to P instead (N from 1: a reply that changes as the user goes on);</li>
 * <li>else {@code data/P} is served as it is (a file to download; honours "Range: bytes=N-");</li>
 * <li>else 404.</li>
 * </ul>
 * multipart file parts are stored under {@link #getUploadDir()}. Every request is recorded ({@link #received()}).
 * Run alone: {@code java standin.backend.BackendServer <data folder>...} prints the base URL.
 */
public class BackendServer {

	/** One request as received */
	public static class Received {
		public final String method;
		public final String path;
		public final String authorization;
		public final String body;

		Received(String method, String path, String authorization, String body) {
			this.method = method;
			this.path = path;
			this.authorization = authorization;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " /" + path + " " + body;
		}
	}

	/** In a reply, stands for the server's base URL (for the address of a file it serves) */
	public static final String BASE = "${base}";
	private static final Pattern OP = Pattern.compile("\"op\"\\s*:\\s*\"([^\"]+)\"");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final File[] dataDirs;
	private final File uploadDir;
	private final HttpServer server;
	private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	private final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

	/** dataDirs: the data folders, looked up in this order */
	public BackendServer(File... dataDirs) throws IOException {
		this.dataDirs = dataDirs;
		this.uploadDir = Files.createTempDirectory("backend-uploads").toFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public File getUploadDir() {
		return uploadDir;
	}

	public List<Received> received() {
		synchronized (received) {
			return new ArrayList<Received>(received);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String text;
			if (contentType != null && contentType.startsWith("multipart/form-data")) {
				text = storeUpload(contentType, body);
			} else {
				text = new String(body, StandardCharsets.UTF_8);
			}
			Matcher op = OP.matcher(text);
			if (path.equals("op") && op.find()) {
				path = path + "/" + op.group(1).replace('.', '/');
			}
			received.add(new Received(exchange.getRequestMethod(), path,
					exchange.getRequestHeaders().getFirst("Authorization"), text));
			File dataDir = dataDirs[0];
			for (File dir : dataDirs) {
				if (new File(dir, path + ".json").isFile() || new File(dir, path).isFile()) {
					dataDir = dir;
					break;
				}
			}
			File reply = new File(dataDir, path + ".json");
			File nth = new File(dataDir, path + "." + counts.merge(path, 1, Integer::sum) + ".json");
			if (nth.isFile()) {
				reply = nth;
			}
			File file = new File(dataDir, path);
			if (reply.isFile()) {
				File status = new File(dataDir, path + ".status");
				int code = status.isFile() ? Integer.parseInt(read(status).trim()) : 200;
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				send(exchange, code, read(reply).replace(BASE, getBaseUrl()).getBytes(StandardCharsets.UTF_8));
			} else if (file.isFile()) {
				serveFile(exchange, file);
			} else {
				send(exchange, 404, ("no reply for /" + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, File file) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		long start = m != null && m.matches() ? Long.parseLong(m.group(1)) : 0;
		if (start >= file.length()) {
			start = 0;
		}
		byte[] bytes = new byte[(int) (file.length() - start)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(bytes);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (start > 0) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		}
		send(exchange, start > 0 ? 206 : 200, bytes);
	}

	/** Stores the file parts; returns the other fields as "name=value" lines (recorded as the body) */
	private String storeUpload(String contentType, byte[] body) throws IOException {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		StringBuilder fields = new StringBuilder();
		for (String part : raw.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String value = part.substring(split + 4, part.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			if (fileName.find()) {
				Files.write(new File(uploadDir, fileName.group(1)).toPath(), value.getBytes(StandardCharsets.ISO_8859_1));
				fields.append(name.group(1)).append("=@").append(fileName.group(1)).append('\n');
			} else {
				fields.append(name.group(1)).append('=')
						.append(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append('\n');
			}
		}
		return fields.toString();
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		File[] dirs = new File[args.length];
		for (int i = 0; i < args.length; i++) {
			dirs[i] = new File(args[i]);
		}
		BackendServer server = new BackendServer(dirs);
		System.out.println(server.getBaseUrl());
	}
}
