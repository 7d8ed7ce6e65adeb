/*
 * Turns a failed response from an OpenAI-shaped API into an LLMException. map parses the error
 * envelope, classifies it by error.code through mapErrorType with an HTTP-status fallback, keeps
 * the headers useful for recovery and composes a readable message. Subclasses pass only their
 * provider id and display name to the constructor. They may override mapErrorType to add codes,
 * because map calls it virtually. Each call works only from its arguments; the JSON mapper and
 * logger are shared static fields.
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
 * Shared base for the "OpenAI-shape" error mapping. Such endpoints emit the same
 * {@code {"error":{"code":"...","type":"...","message":"...","param":"..."}}} envelope and the
 * same {@code x-ratelimit-*} / {@code Retry-After} headers, so the parsing is done here once
 * rather than copied into each adapter.
 *
 * <p>Each subclass supplies a provider id (the {@link ProviderDetails} tag) and a display name
 * used as the message prefix. {@link #mapErrorType(String)} translates {@code error.code} strings
 * into the framework's error types.
 *
 * <p>Design stance: this is a translation layer, not a rate-limit- or retry-policy engine. The job
 * of a mapper is to produce an {@link LLMException} with enough data in the right bucket that
 * downstream policy can decide.
 */
public abstract class AbstractOpenAICompatibleErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(AbstractOpenAICompatibleErrorMapper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String providerId;
    /** Human-friendly prefix for exception messages. */
    private final String displayName;

    protected AbstractOpenAICompatibleErrorMapper(String providerId, String displayName) {
        this.providerId = providerId;
        this.displayName = displayName;
    }

    @Override
    public final String providerId() {
        return providerId;
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders,
                            String responseBody, String model, Throwable cause) {

        // 1. Parse the provider error envelope. Missing fields are tolerated — we fall back on HTTP status.
        String code = null;
        String type = null;
        String param = null;
        String message = null;
        // A malformed body is logged at debug level and treated like an empty one, so all four
        // fields stay null and the HTTP status decides the type.
        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    // asText renders a non-text code as text, so a numeric code such as 429
                    // becomes the string 429, which no case in mapErrorType matches.
                    if (err.has("code")) code = err.get("code").asText(null);
                    if (err.has("type")) type = err.get("type").asText(null);
                    if (err.has("param")) param = err.get("param").asText(null);
                    if (err.has("message")) message = err.get("message").asText(null);
                }
            }
        } catch (Exception e) {
            logger.debug("{} error body not parseable as JSON, falling back to status-based mapping: {}",
                    displayName, e.getMessage());
        }

        // 2. Classify. Provider code first, HTTP status as the fallback.
        LLMException.ErrorType errorType = mapErrorType(code)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        // 3. Build ProviderDetails with only the headers relevant to recovery.
        ProviderDetails details = ProviderDetails.builder(providerId)
                .providerCode(code)
                .providerType(type)
                .providerParam(param)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        // The bracketed tag shows the code when there is one and the type otherwise; the recorded
        // httpStatus is null when the caller passes zero or less.
        String fullMessage = composeMessage(message, code, type, model, httpStatus);

        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    /**
     * Default translation for OpenAI-compatible {@code error.code} strings. Subclasses can call
     * {@code super.mapErrorType(providerCode)} to get the common buckets and then override /
     * extend for provider-specific codes.
     */
    @Override
    public Optional<ErrorType> mapErrorType(String providerCode) {
        // map passes only error.code here and never classifies type, so a body with a type but no
        // code is classified by its HTTP status alone.
        if (providerCode == null) return Optional.empty();
        return switch (providerCode) {
            // Token window breach.
            case "context_length_exceeded" -> Optional.of(ErrorType.CONTEXT_TOO_LONG);

            // Rate limits / quota. All treated as MODEL_OVERLOADED per the framework convention
            // (recovery posture is the same).
            case "rate_limit_exceeded", "insufficient_quota" -> Optional.of(ErrorType.MODEL_OVERLOADED);

            // Auth-layer failures.
            case "invalid_api_key", "authentication_error" -> Optional.of(ErrorType.AUTHENTICATION_FAILED);

            case "model_not_found" -> Optional.of(ErrorType.MODEL_NOT_FOUND);

            // Safety-filtered content.
            case "content_filter", "content_policy_violation" -> Optional.of(ErrorType.CONTENT_FILTERED);

            // Schema violation — bad param, bad structure.
            case "invalid_request_error" -> Optional.of(ErrorType.INVALID_REQUEST);

            // An unknown code returns empty, so map falls back to errorTypeFromHttpStatus; a 400
            // with code foo becomes INVALID_REQUEST.
            default -> Optional.empty();
        };
    }

    /** Coarse HTTP-status fallback for when the body is unparseable or carries no recognizable code. */
    private static ErrorType errorTypeFromHttpStatus(int status) {
        // Server errors are tested first, and 408, 409 and 425 are caught before the general 4xx
        // branch; a 402 lands in INVALID_REQUEST, and anything under 400, including 0, is UNKNOWN.
        if (status >= 500) return ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return ErrorType.MODEL_OVERLOADED;
        if (status == 408 || status == 409 || status == 425) return ErrorType.SERVER_ERROR; // timeout / conflict / too-early
        if (status >= 400) return ErrorType.INVALID_REQUEST;
        return ErrorType.UNKNOWN;
    }

    /**
     * Pick out only the headers actually useful for downstream policy. Do not copy the whole map
     * — most headers are cache/routing noise.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Names are lower-cased with Locale.ROOT before matching, so
            // X-RateLimit-Remaining-Requests is stored as x-ratelimit-remaining-requests; a later
            // key that differs only in case overwrites the earlier one.
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after")
                    || lower.equals("x-request-id")
                    || lower.startsWith("x-ratelimit-")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    private String composeMessage(String providerMessage, String code, String type,
                                  String model, int httpStatus) {
        StringBuilder sb = new StringBuilder(displayName).append(' ');
        // For example, model m, HTTP 429, code rate_limit_exceeded and message Slow down give the
        // display name followed by (m) HTTP 429 [rate_limit_exceeded]: Slow down.
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (code != null) sb.append(" [").append(code).append(']');
        else if (type != null) sb.append(" [").append(type).append(']');
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
