/*
 * Turns a failed Cohere HTTP response into an LLMException that carries a category, a readable
 * message and ProviderDetails. map reads the top-level textual message from the JSON body and
 * classifies it with ordered substring checks. It falls back to the HTTP status only when no check
 * matches. Headers are cut down to a small lower-cased set, and the raw body is kept, with a null
 * body stored as an empty string.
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
 * Maps Cohere errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>The error body is read as a flat JSON object, with no nested
 * {@code { "error": {...} }} envelope:
 *
 * <pre>
 * { "id": "...", "message": "..." }
 * </pre>
 *
 * Only the textual {@code message} field is read. Classification is done
 * with a small set of substring checks on that message and falls back to
 * HTTP-status mapping when nothing matches.
 */
public class CohereProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(CohereProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "cohere";
    }

    @Override
    public LLMException map(int httpStatus,
                            Map<String, String> responseHeaders,
                            String responseBody,
                            String model,
                            Throwable cause) {
        // A null result (blank, non-JSON or non-textual body) makes classifyByMessage return
        // empty, so the status alone decides; e.g. a 404 with an HTML body becomes
        // MODEL_NOT_FOUND.
        String message = parseMessage(responseBody);
        LLMException.ErrorType errorType = classifyByMessage(message)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        // No providerCode or providerType is set, because only the message is read from the body;
        // a status of zero or less is stored as null rather than as a number.
        ProviderDetails details = ProviderDetails.builder("cohere")
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        // There is no error-code field; the given string is classified
        // as a message text.
        return classifyByMessage(providerCode);
    }

    /**
     * Checks run in a fixed order and the first hit wins, so a message that matches several groups
     * takes the earliest; "rate limit on tokens per minute" is MODEL_OVERLOADED, not
     * CONTEXT_TOO_LONG, and "invalid api token" is AUTHENTICATION_FAILED even though it contains
     * "token".
     */
    private static Optional<LLMException.ErrorType> classifyByMessage(String message) {
        if (message == null || message.isBlank()) return Optional.empty();
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale, which is
        // why every pattern below is written in lower case.
        String lower = message.toLowerCase(Locale.ROOT);

        // Authentication
        if (lower.contains("api key")
                || lower.contains("api token")
                || lower.contains("unauthorized")
                || lower.contains("authentication")) {
            return Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
        }
        // Rate limit / quota
        if (lower.contains("rate limit")
                || lower.contains("too many requests")
                || lower.contains("quota")) {
            return Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
        }
        // Unknown model
        if (lower.contains("model not found")
                || lower.contains("invalid model")) {
            return Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
        }
        // Context overflow
        if (lower.contains("token")
                || lower.contains("context length")
                || lower.contains("too long")
                || lower.contains("max_tokens")) {
            // The bare "token" test matches any message mentioning tokens that the auth,
            // rate-limit and model groups did not already claim, so its place after them decides
            // the outcome.
            return Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
        }

        return Optional.empty();
    }

    /**
     * Ranges are tested from the top: 503 hits the first check and is SERVER_ERROR, 404 is
     * MODEL_NOT_FOUND, 418 falls to INVALID_REQUEST, and anything below 400, including 0, is
     * UNKNOWN.
     */
    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status == 404) return LLMException.ErrorType.MODEL_NOT_FOUND;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    private static String parseMessage(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            JsonNode root = MAPPER.readTree(body);
            if (!root.has("message")) return null;
            JsonNode msg = root.get("message");
            // A message that is an object, array, number or JSON null yields null rather than its
            // text form, so only string messages are classified or shown.
            if (!msg.isTextual()) return null;
            return msg.asText();
        } catch (Exception e) {
            logger.debug("Cohere error body not parseable as JSON: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Keys are matched and stored lower-cased, so "X-RateLimit-Remaining" is kept as
     * "x-ratelimit-remaining"; keys differing only in case collapse into one entry, and a null or
     * empty map gives an empty map.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after")
                    || lower.equals("x-request-id")
                    || lower.equals("x-api-warning")
                    || lower.startsWith("x-ratelimit-")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    private static String composeMessage(String providerMessage, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("Cohere ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        // A blank message is dropped: model "m", status 429 and message "" give "Cohere (m) HTTP
        // 429".
        if (providerMessage != null && !providerMessage.isBlank()) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
