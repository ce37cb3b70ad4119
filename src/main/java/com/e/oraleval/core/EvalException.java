package com.e.oraleval.core;

/**
 * Why an evaluation failed: where the error came from, its code and the underlying cause.
 */
public class EvalException {

    public enum ErrorSource {
        Device, Network, Server, Unknown_word
    }

    public final ErrorSource kind;
    public final int errorCode;
    public final Throwable cause;

    public EvalException(ErrorSource kind, int errorCode, Throwable cause) {
        this.kind = kind;
        this.errorCode = errorCode;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return kind + ":" + errorCode;
    }
}
