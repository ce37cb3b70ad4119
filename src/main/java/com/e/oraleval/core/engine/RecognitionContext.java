package com.e.oraleval.core.engine;

import android.os.Handler;

import com.e.oraleval.core.SpeechEvalEngine;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;

/**
 * What the SDK's parts (arbitrator, voice source, channels) get from the running evaluation.
 */
public interface RecognitionContext extends SpeechEvaluator {

    /** A handler on the evaluation's worker thread that passes its messages to the callback. */
    Handler createHandler(String type, MessageCallback callback);

    SpeechEvalEngine.Config getConfig();

    EvalListener getAudioSink();

    String getAppKey();

    String getDeviceId();

    String getSessionId();

    int getRetryCount();

    String getUserAgent();

    String getVersion();

    /** The scoring server's host, from the setting. */
    default String getServerHost() {
        // The flag is true only for OnlineCH. Host and port each look up the address separately.
        return ChannelUtils.getPort1Address(getConfig().getChannelType() == ChannelType.OnlineCH).host;
    }

    /** The scoring server's port, from the setting. */
    default int getServerPort() {
        return ChannelUtils.getPort1Address(getConfig().getChannelType() == ChannelType.OnlineCH).port;
    }

    /** The app gives no user id. */
    default String getUserId() {
        return null;
    }

    /** When the session started, in ms. */
    default String getStartSessionTime() {
        // Read anew on each call, so two calls in one session can give different times.
        return String.valueOf(System.currentTimeMillis());
    }

    /** The audio session sent at start; none is known before the recording starts. */
    default String getAudioSessionId() {
        // An empty string, not null.
        return "";
    }

    /** Called before the result is handed to the listener. */
    default void reset() {
    }
}
