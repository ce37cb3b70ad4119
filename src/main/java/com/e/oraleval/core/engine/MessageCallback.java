package com.e.oraleval.core.engine;

import android.os.Message;

/**
 * Handles the messages of a handler made by {@link RecognitionContext#createHandler}.
 */
public interface MessageCallback {

    void handleMessage(Message msg);
}
