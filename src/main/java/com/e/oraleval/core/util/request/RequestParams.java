package com.e.oraleval.core.util.request;

import com.e.oraleval.core.util.AudioParams;

/**
 * What an HTTP evaluation request carries besides the voice (the start time and the audio format are not sent).
 */
public class RequestParams {
    public int connectTimeoutMs;
    public int readTimeoutMs;
    public String deviceId;
    public String text;
    public String mode;
    public String sessionId;
    public String coefficient;

    public static RequestParams create(int connectTimeoutMs, int readTimeoutMs, String deviceId, String startTime,
                                       String text, String mode, String sessionId, String coefficient,
                                       AudioParams audioParams) {
        RequestParams p = new RequestParams();
        p.connectTimeoutMs = connectTimeoutMs;
        p.readTimeoutMs = readTimeoutMs;
        p.deviceId = deviceId;
        p.text = text;
        p.mode = mode;
        p.sessionId = sessionId;
        p.coefficient = coefficient;
        return p;
    }
}
