package com.e.oraleval.core.util;

import com.e.oraleval.core.EvalException;

/**
 * Thrown inside the SDK to carry an {@link EvalException} out of a step.
 */
public class EvalFailure extends Exception {
    private final EvalException error;

    public EvalFailure(EvalException error) {
        super(String.valueOf(error), error.cause);
        this.error = error;
    }

    public EvalException getError() {
        return error;
    }
}
