package com.zalsavan.llm.observability;

import java.util.Objects;
import java.util.Optional;

/**
 * Captured error information for a failed LLM call.
 *
 * <p>Present only when the call did not complete successfully. The
 * {@code errorClass} is the fully-qualified Java class name of the
 * underlying throwable so consumers can route on type without parsing the
 * human-readable {@link #errorMessage}.
 *
 * @param errorClass           fully-qualified class name of the throwable
 * @param errorMessage         human-readable message; never null (use empty
 *                             string to signal absence)
 * @param httpStatus           HTTP status code, or 0 when no HTTP status is
 *                             available (e.g., transport-layer failures)
 * @param providerErrorCode    provider-specific error code (e.g., OpenAI's
 *                             {@code "context_length_exceeded"}), or empty
 *                             if not provided by the upstream
 * @param retryable            {@code true} if the failure was classified
 *                             as transient
 */
public record ErrorInfo(
        String errorClass,
        String errorMessage,
        int httpStatus,
        Optional<String> providerErrorCode,
        boolean retryable) {

    public ErrorInfo {
        Objects.requireNonNull(errorClass, "errorClass cannot be null");
        Objects.requireNonNull(errorMessage, "errorMessage cannot be null");
        // A null Optional is normalised to empty rather than rejected, unlike the two string
        // fields.
        providerErrorCode = Objects.requireNonNullElse(providerErrorCode, Optional.empty());
        // 0 means no HTTP status; only negative values are rejected, with no upper bound.
        if (httpStatus < 0) {
            throw new IllegalArgumentException(
                    "httpStatus cannot be negative (use 0 for transport-layer failures): " + httpStatus);
        }
    }

    /** Convenience: capture a Throwable as an {@link ErrorInfo}. */
    public static ErrorInfo from(Throwable t, int httpStatus, String providerErrorCode, boolean retryable) {
        // The runtime class name is used, so subclasses report their own name. A null message
        // becomes "" to satisfy the constructor.
        Objects.requireNonNull(t, "throwable cannot be null");
        return new ErrorInfo(
                t.getClass().getName(),
                t.getMessage() == null ? "" : t.getMessage(),
                httpStatus,
                Optional.ofNullable(providerErrorCode),
                retryable);
    }
}
