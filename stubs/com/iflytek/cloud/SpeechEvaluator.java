// Stand-in for iFlytek's online SpeechEvaluator (ISE): the iFlytek cloud cannot be reached here, so every
// evaluation ends with a "no network" SpeechError (on the main thread) and never yields a result.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechEvaluator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean evaluating;

    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startEvaluating(String text, String params, final EvaluatorListener listener) {
        evaluating = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                evaluating = false;
                listener.onError(new SpeechError(SpeechError.ERROR_NO_NETWORK, "无有效的网络连接"));
            }
        });
        return 0;
    }

    public boolean isEvaluating() {
        return evaluating;
    }

    public void stopEvaluating() {
    }

    public void cancel() {
        evaluating = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
