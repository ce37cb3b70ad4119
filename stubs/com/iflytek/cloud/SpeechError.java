// Stand-in for iFlytek's SpeechError: an error code and its description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** iFlytek's "no network" error code. */
    public static final int ERROR_NO_NETWORK = 20001;
    /**
     * The code has no getter here, unlike iFlytek's getErrorCode().
     */
    private final int code;

    public SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    public String getErrorDescription() {
        return getMessage();
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (" + code + ")" : getMessage();
    }
}
