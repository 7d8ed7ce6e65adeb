package com.zalsavan.exceptions;

import java.util.Optional;

/**
 * Failure of an LLM call. Exceptions built by a provider error mapper carry the provider's
 * details; the others have none. The error type is never null: constructors without one use
 * {@link ErrorType#UNKNOWN}.
 */
public class LLMException extends ZalsaVanException {

    /** Provider-neutral classification of a failure. */
    public enum ErrorType {
        CONTEXT_TOO_LONG,
        MODEL_OVERLOADED,
        AUTHENTICATION_FAILED,
        MODEL_NOT_FOUND,
        CONTENT_FILTERED,
        INVALID_REQUEST,
        SERVER_ERROR,
        UNKNOWN
    }

    private final String model;
    private final ErrorType errorType;
    private final ProviderDetails providerDetails;

    public LLMException(String message) {
        this(message, null, null, ErrorType.UNKNOWN, null);
    }

    public LLMException(String message, Throwable cause) {
        this(message, cause, null, ErrorType.UNKNOWN, null);
    }

    public LLMException(String message, Throwable cause, String model, ErrorType errorType) {
        this(message, cause, model, errorType, null);
    }

    public LLMException(String message, Throwable cause, String model, ErrorType errorType,
                        ProviderDetails providerDetails) {
        super(message, cause, errorType == ErrorType.MODEL_OVERLOADED || errorType == ErrorType.SERVER_ERROR);
        this.model = model;
        this.errorType = errorType != null ? errorType : ErrorType.UNKNOWN;
        this.providerDetails = providerDetails;
    }

    public String getModel() {
        return model;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /** Empty when the exception was not built from a provider's error response. */
    public Optional<ProviderDetails> getProviderDetails() {
        return Optional.ofNullable(providerDetails);
    }
}
