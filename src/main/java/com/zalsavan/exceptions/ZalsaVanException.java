package com.zalsavan.exceptions;

/**
 * Base unchecked exception of the library. Carries whether the failed operation may be retried.
 */
public class ZalsaVanException extends RuntimeException {

    private final boolean retryable;

    public ZalsaVanException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public ZalsaVanException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    /** Whether the operation that failed may succeed when tried again. */
    public boolean isRetryable() {
        return retryable;
    }
}
