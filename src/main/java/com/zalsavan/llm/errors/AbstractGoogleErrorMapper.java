/*
 * Turns a failed Google API response into an LLMException by parsing the JSON error envelope,
 * classifying it by its status string with an HTTP-status fallback, and attaching ProviderDetails.
 * map drives the whole path: parse, then mapErrorType or errorTypeFromHttpStatus, then a
 * context-length refinement, then header filtering and message composition. Subclasses only supply
 * the provider id and display name through the constructor. The Jackson mapper and logger are
 * static, and each call works only from its own arguments and the two final fields.
 */
package com.zalsavan.llm.errors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.LLMException.ErrorType;
import com.zalsavan.exceptions.ProviderDetails;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for Google error mapping. The REST error envelope is
 * {@code {"error":{"code":N,"status":"STATUS_CODE","message":"..."}}}; {@code Retry-After} and {@code x-goog-*}
 * headers are kept. Subclasses supply the provider id and the display name used in messages.
 *
 * <p>
 * Google's status strings are gRPC-style upper-case names (`UNAUTHENTICATED`, `RESOURCE_EXHAUSTED`, ...), so the
 * status-to-{@link ErrorType} map is unambiguous and lives here. {@code RESOURCE_EXHAUSTED} maps to
 * {@link ErrorType#MODEL_OVERLOADED}, the bucket the framework uses for rate-limit / quota failures.
 */
public abstract class AbstractGoogleErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(AbstractGoogleErrorMapper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String providerId;
    /** Human-friendly prefix for exception messages. */
    private final String displayName;

    protected AbstractGoogleErrorMapper(String providerId, String displayName) {
        this.providerId = providerId;
        this.displayName = displayName;
    }

    @Override
    public final String providerId() {
        return providerId;
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders, String responseBody, String model,
            Throwable cause) {

        // 1. Parse the provider error envelope. Google uses {"error":{"code":N,"status":"X","message":"..."}}.
        String status = null;
        String message = null;
        Integer codeFromBody = null;
        // Any parse failure is logged at debug level and leaves status, message and code null, so
        // classification falls back to the HTTP status.
        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    if (err.has("status"))
                        status = err.get("status").asText(null);
                    if (err.has("message"))
                        message = err.get("message").asText(null);
                    // The body code is kept only when it is an integer; it is used as the HTTP
                    // status, for the details and the fallback classification, when the caller
                    // passes zero or less.
                    if (err.has("code") && err.get("code").isInt())
                        codeFromBody = err.get("code").asInt();
                }
            }
        } catch (Exception e) {
            logger.debug("{} error body not parseable as JSON, falling back to status-based mapping: {}", displayName,
                    e.getMessage());
        }

        // 2. Classify. Status first, HTTP status (or the body code when there is none) as the fallback.
        int fallbackStatus = httpStatus > 0 || codeFromBody == null ? httpStatus : codeFromBody;
        LLMException.ErrorType errorType = mapErrorType(status)
                .orElseGet(() -> errorTypeFromHttpStatus(fallbackStatus));

        // Refine: oversized prompts arrive as INVALID_ARGUMENT — disambiguate via context hint.
        if (errorType == LLMException.ErrorType.INVALID_REQUEST && message != null
                && containsContextHint(message.toLowerCase(Locale.ROOT))) {
            // An INVALID_REQUEST whose message mentions token, context length, input is too long
            // or exceeds the maximum becomes CONTEXT_TOO_LONG, whether INVALID_REQUEST came from
            // the status string or from the 4xx fallback.
            errorType = LLMException.ErrorType.CONTEXT_TOO_LONG;
        }

        // 3. Build details.
        ProviderDetails details = ProviderDetails.builder(providerId).providerType(status)
                .httpStatus(httpStatus > 0 ? Integer.valueOf(httpStatus) : codeFromBody)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        // For example, status RESOURCE_EXHAUSTED, model m, HTTP 429 and message Quota exceeded
        // give the display name followed by (m) HTTP 429 [RESOURCE_EXHAUSTED]: Quota exceeded.
        String fullMessage = composeMessage(message, status, model, httpStatus);

        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<ErrorType> mapErrorType(String providerCode) {
        // Matching is exact and case-sensitive; null or any unlisted status returns empty, so map
        // uses the HTTP status instead.
        if (providerCode == null) {
            return Optional.empty();
        }
        return switch (providerCode) {
            // Auth & IAM
            case "UNAUTHENTICATED", "PERMISSION_DENIED" -> Optional.of(ErrorType.AUTHENTICATION_FAILED);

            // Resource / model lookup.
            case "NOT_FOUND" -> Optional.of(ErrorType.MODEL_NOT_FOUND);

            // Quota / rate limit and service-side overload both map to MODEL_OVERLOADED.
            case "RESOURCE_EXHAUSTED", "UNAVAILABLE" -> Optional.of(ErrorType.MODEL_OVERLOADED);

            // Server-side / transport.
            case "INTERNAL", "DEADLINE_EXCEEDED" -> Optional.of(ErrorType.SERVER_ERROR);

            // Caller error — bad argument / out of range / precondition violated.
            case "INVALID_ARGUMENT", "FAILED_PRECONDITION", "OUT_OF_RANGE" -> Optional.of(ErrorType.INVALID_REQUEST);

            default -> Optional.empty();
        };
    }

    /** Coarse HTTP-status fallback for when the body lacks a recognizable {@code status}. */
    private static ErrorType errorTypeFromHttpStatus(int status) {
        // Order matters: 5xx is tested first, and 408, 409 and 425 must be caught before the
        // general 4xx branch. A 404 with no recognizable status therefore becomes INVALID_REQUEST,
        // while 0 or any value below 400 is UNKNOWN.
        if (status >= 500)
            return ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403)
            return ErrorType.AUTHENTICATION_FAILED;
        if (status == 429)
            return ErrorType.MODEL_OVERLOADED;
        if (status == 408 || status == 409 || status == 425)
            return ErrorType.SERVER_ERROR; // timeout / conflict / too-early
        if (status >= 400)
            return ErrorType.INVALID_REQUEST;
        return ErrorType.UNKNOWN;
    }

    /**
     * Heuristic for context-too-long messages in the INVALID_ARGUMENT bucket. Many INVALID_ARGUMENT causes also
     * contain the word "token", so the marker set is intentionally generous.
     */
    private static boolean containsContextHint(String lower) {
        // The input must already be lower-cased; map lower-cases the message with Locale.ROOT
        // before calling this.
        return lower.contains("token") || lower.contains("context length") || lower.contains("input is too long")
                || lower.contains("exceeds the maximum");
    }

    /** Keep only {@code Retry-After} and {@code x-goog-*} headers, with lower-cased names. */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        // Returns an immutable empty map for null or empty input and a new HashMap otherwise.
        // Names are lower-cased with Locale.ROOT so Retry-After and retry-after both match, and a
        // later key that differs only in case overwrites the earlier one.
        if (headers == null || headers.isEmpty()) {
            return Map.of();
        }
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after") || lower.startsWith("x-goog-")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    private String composeMessage(String providerMessage, String status, String model, int httpStatus) {
        // Each part is appended only when present, so a failure with no body yields just the
        // display name and the HTTP status.
        StringBuilder sb = new StringBuilder(displayName).append(' ');
        if (model != null) {
            sb.append('(').append(model).append(") ");
        }
        sb.append("HTTP ").append(httpStatus);
        if (status != null) {
            sb.append(" [").append(status).append(']');
        }
        if (providerMessage != null) {
            sb.append(": ").append(providerMessage);
        }
        return sb.toString();
    }
}
