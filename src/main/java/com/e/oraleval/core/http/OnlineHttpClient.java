/*
 * Collects voice packets in memory and, when endVoice is called, posts them as one
 * multipart/form-data request on a new thread. open must come first, because post reads the text,
 * mode, timeouts and header values from the stored RequestParams. The reply is not returned but
 * put into a concurrent map that callers poll: result and an optional url, or error, together with
 * code, or only exception on failure. close disconnects whatever connection post has opened by
 * then.
 */
package com.e.oraleval.core.http;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.util.request.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP channel: the voice is gathered, then posted in one multipart request (text, mode, voice) on a thread of
 * its own; {@link #getResponse()} holds what came back: "exception", "error", "result", "url", "code".
 */
public class OnlineHttpClient {
    private static final String BOUNDARY = "----OralEvalBoundary";
    private final String url;
    private RequestParams params;
    private final ByteArrayOutputStream voice = new ByteArrayOutputStream();
    private final Map<String, Object> response = new ConcurrentHashMap<>();
    /**
     * Volatile so that close, called from another thread, sees the connection set by the post
     * thread.
     */
    private volatile HttpURLConnection connection;

    public OnlineHttpClient(String url) {
        this.url = url;
    }

    public void open(RequestParams params) {
        this.params = params;
    }

    /** Nothing is sent before the voice has ended. */
    public boolean isConnected() {
        return true;
    }

    /**
     * Synchronized with the copy in post, so the body gets either all or none of the packets from
     * one call.
     */
    public synchronized void sendVoice(List<byte[]> packets) {
        for (byte[] packet : packets) {
            voice.write(packet, 0, packet.length);
        }
    }

    public void endVoice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post();
            }
        }, "OralEvalSDK-http").start();
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    public void close() {
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private void post() {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            part(body, "text", params.text.getBytes(StandardCharsets.UTF_8));
            part(body, "mode", params.mode.getBytes(StandardCharsets.UTF_8));
            synchronized (this) {
                part(body, "voice", voice.toByteArray());
            }
            // The closing boundary, with two trailing dashes, ends the multipart body.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(params.connectTimeoutMs);
            c.setReadTimeout(params.readTimeoutMs);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            c.setRequestProperty("session-id", params.sessionId);
            c.setRequestProperty("device-id", params.deviceId);
            c.setRequestProperty("score-coefficient", params.coefficient);
            OutputStream out = c.getOutputStream();
            body.writeTo(out);
            out.close();

            int code = c.getResponseCode();
            // A non-200 reply reads the error stream, which can be null, and the reply text is
            // then empty.
            InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    text.write(buf, 0, n);
                }
                in.close();
            }
            String reply = text.toString("UTF-8");
            if (code == 200) {
                response.put("result", reply);
                String audioUrl = c.getHeaderField("audio-url");
                if (audioUrl != null) {
                    response.put("url", audioUrl);
                }
            } else {
                response.put("error", reply);
            }
            // Stored last, so a reader that sees code can also read the result and url, or the
            // error, put before it.
            response.put("code", code);
        } catch (Exception e) {
            // Any failure while building, sending or reading, including a missing params field,
            // ends here as a Network error with code -1.
            response.put("exception", new EvalException(EvalException.ErrorSource.Network, -1, e));
        }
    }

    private static void part(ByteArrayOutputStream body, String name, byte[] value) throws java.io.IOException {
        // Each part is a boundary line, a Content-Disposition header naming the field, a blank
        // line, the raw value bytes and a closing CRLF, with no per-part Content-Type.
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(value);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
