/*
 * Converts a failed Groq response into an LLMException by reading code, type and message from the
 * OpenAI-style error object. Only the code drives classification, through mapErrorType; when it is
 * absent or unrecognised, the HTTP status table decides. The type is recorded in ProviderDetails
 * next to the code, selected headers and the raw body. composeMessage folds the code and message
 * into the exception text.
 */
package com.zalsavan.llm.errors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.ProviderDetails;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps Groq API errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>Errors are read from the OpenAI-style {@code { "error": { ... } }}
 * envelope. Recognised codes:</p>
 * <ul>
 * <li>{@code rate_limit_exceeded} / {@code requests_too_many} —
 *     {@link LLMException.ErrorType#MODEL_OVERLOADED}.</li>
 * <li>{@code model_not_found} — {@link LLMException.ErrorType#MODEL_NOT_FOUND}.</li>
 * <li>{@code context_length_exceeded} — {@link LLMException.ErrorType#CONTEXT_TOO_LONG}.</li>
 * <li>{@code invalid_api_key} / {@code authentication_error} —
 *     {@link LLMException.ErrorType#AUTHENTICATION_FAILED}.</li>
 * <li>{@code invalid_request_error} — {@link LLMException.ErrorType#INVALID_REQUEST}.</li>
 * </ul>
 * <p>Anything else falls back to the HTTP status.</p>
 */
public class GroqProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(GroqProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "groq";
    }

    @Override
    public LLMException map(int httpStatus,
                            Map<String, String> responseHeaders,
                            String responseBody,
                            String model,
                            Throwable cause) {
        // These stay null unless the body parses and has an error object; a parse failure is
        // logged at debug and leaves all three null, so the status fallback applies.
        String code = null;
        String type = null;
        String message = null;

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                // path returns a missing node instead of null when there is no "error" key, so a
                // body like {"detail":"x"} is skipped without a null check; an "error" that is a
                // plain string has no fields and also yields nothing.
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    if (err.has("code")) code = err.get("code").asText(null);
                    if (err.has("type")) type = err.get("type").asText(null);
                    if (err.has("message")) message = err.get("message").asText(null);
                }
            }
        } catch (Exception e) {
            logger.debug("Groq error body not parseable as JSON, "
                    + "falling back to status-based mapping: {}", e.getMessage());
        }

        // The type field is not consulted here: a body with type "invalid_request_error" but no
        // code is classified from the status, so 400 and also 404 both become INVALID_REQUEST.
        LLMException.ErrorType errorType = mapErrorType(code)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        ProviderDetails details = ProviderDetails.builder("groq")
                .providerCode(code)
                .providerType(type)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, code, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        if (providerCode == null) return Optional.empty();
        // Codes are compared exactly and case-sensitively; "Rate_Limit_Exceeded" reaches default
        // and returns empty, handing the decision to the status.
        return switch (providerCode) {
            case "rate_limit_exceeded", "requests_too_many" -> Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
            case "model_not_found" -> Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
            case "context_length_exceeded" -> Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
            case "invalid_api_key", "authentication_error" -> Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
            case "invalid_request_error" -> Optional.of(LLMException.ErrorType.INVALID_REQUEST);
            default -> Optional.empty();
        };
    }

    /**
     * 404 and 408 have no case of their own and land in INVALID_REQUEST; 500 and above are
     * SERVER_ERROR, and statuses below 400, including 0, give UNKNOWN.
     */
    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    /**
     * Keys are lower-cased before matching and storing, so "X-RateLimit-Reset-Tokens" is kept
     * under "x-ratelimit-reset-tokens"; two keys differing only in case collapse into one entry.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after")
                    || lower.equals("x-request-id")
                    || lower.equals("groq-region")
                    || lower.startsWith("x-ratelimit-")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    /**
     * With model "m1", status 429, code "rate_limit_exceeded" and message "slow down", the result
     * is "Groq (m1) HTTP 429 [rate_limit_exceeded]: slow down"; a null model, code or message is
     * left out.
     */
    private static String composeMessage(String providerMessage, String code, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("Groq ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (code != null) sb.append(" [").append(code).append(']');
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
