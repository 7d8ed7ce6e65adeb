/*
 * Converts a Replicate error response into an LLMException. map reads a message from the body's
 * top-level detail, error or title field and classifies purely by HTTP status. It records the
 * status, filtered headers and raw body in ProviderDetails. mapErrorType always reports no match,
 * so there is no code-based path. A body that fails to parse only loses the message;
 * classification and details are unaffected.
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
 * Mapper for Replicate.
 *
 * <p>The human-readable message is taken from the first non-null of the
 * top-level {@code detail}, {@code error} or {@code title} fields.</p>
 *
 * <p>Replicate doesn't return a string-enum {@code code} field, so
 * {@link #mapErrorType(String)} always returns {@code Optional.empty()} here.
 * All classification flows through the HTTP status fallback in {@link #map}.</p>
 */
public class ReplicateProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger log = LoggerFactory.getLogger(ReplicateProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "replicate";
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders,
                            String responseBody, String model, Throwable cause) {

        String message = null;

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                // hasNonNull skips fields that are absent or JSON null, so
                // {"detail":null,"error":"x"} yields message "x". The first present field in
                // detail, error, title order wins, and later ones are not read.
                if (root.hasNonNull("detail")) {
                    message = root.get("detail").asText(null);
                } else if (root.hasNonNull("error")) {
                    message = root.get("error").asText(null);
                } else if (root.hasNonNull("title")) {
                    message = root.get("title").asText(null);
                }
            }
        } catch (Exception jsonEx) {
            log.debug("Replicate error body not parseable as JSON, falling back to status-based mapping: {}",
                jsonEx.getMessage());
        }

        // No code field, so errorType is always status-driven.
        LLMException.ErrorType errorType = errorTypeFromHttpStatus(httpStatus);

        // A status of zero or below is stored as null, and a null body as an empty string; unlike
        // other mappers, no provider code is set.
        ProviderDetails details = ProviderDetails.builder("replicate")
            .httpStatus(httpStatus > 0 ? httpStatus : null)
            .relevantHeaders(filterRelevantHeaders(responseHeaders))
            .rawBody(responseBody != null ? responseBody : "")
            .build();

        String fullMessage = composeMessage(message, model, httpStatus);

        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        // No machine-readable code field; classification flows through HTTP status.
        return Optional.empty();
    }

    /**
     * Unlike OpenRouter there is no 402 case, so 402 reaches the 4xx branch and gives
     * INVALID_REQUEST. Statuses below 400, including 0, give UNKNOWN.
     */
    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    /**
     * Keeps retry-after and any header starting with ratelimit- (no x- prefix) under lowercased
     * names; null or empty input gives an empty immutable map.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String lower = e.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after") || lower.startsWith("ratelimit-")) {
                kept.put(lower, e.getValue());
            }
        }
        return kept;
    }

    /**
     * Example: model "flux", status 422 and message "Invalid input" give "Replicate (flux) HTTP
     * 422: Invalid input"; with a null model the parenthesised part is omitted.
     */
    private static String composeMessage(String providerMessage, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("Replicate ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
