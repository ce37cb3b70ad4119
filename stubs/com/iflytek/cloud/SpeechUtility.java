// Stand-in for iFlytek's SpeechUtility: takes the app id; there is no iFlytek cloud here.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static final SpeechUtility INSTANCE = new SpeechUtility();

    /**
     * Ignores both arguments, unlike iFlytek's, which sets up the engine.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        return INSTANCE;
    }
}
