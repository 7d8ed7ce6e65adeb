/*
 * Turns an OpenAI HTTP error response into an LLMException. map reads the {"error":{...}} envelope
 * into code, type, param and message, and classifies the error by code through mapErrorType, or by
 * HTTP status when the code gives no answer. It keeps the parsed fields, selected headers and the
 * raw body in ProviderDetails, and builds a one-line message. A body that fails to parse is logged
 * at debug level and leaves every field null, so the status fallback still applies.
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
 * Maps OpenAI error responses to LLMException.
 */
public class OpenAIProviderErrorMapper implements ProviderErrorMapper {
    
    private static final Logger logger = LoggerFactory.getLogger(OpenAIProviderErrorMapper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    @Override
    public String providerId() {
        // This id is passed to ProviderDetails.builder, so it tags every exception this mapper
        // produces.
        return "openai";
    }
    
    /**
     * Map OpenAI error response to LLMException.
     *
     * <p>OpenAI wraps errors in a single envelope ({@code {"error":{...}}}).
     * The {@code code}, {@code type}, {@code param} and {@code message} fields
     * are read from it; the first three are kept as {@link ProviderDetails}
     * fields. Any other fields remain available only through the raw body.
     */
    @Override
    public LLMException map(
            int httpStatus,
            Map<String, String> responseHeaders,
            String responseBody,
            String model,
            Throwable cause) {

        String code = null;
        String type = null;
        String param = null;
        String message = null;

        // A null or blank body skips parsing, and a parse failure is caught below, so map always
        // returns an exception and never throws on bad JSON.
        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                // path returns a missing node rather than null, so a body without an "error" key
                // leaves all four fields null.
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    if (err.has("code")) {
                        // asText(null) turns a numeric code into its text form, so 123 becomes
                        // "123".
                        code = err.get("code").asText(null);
                    }
                    if (err.has("type")) {
                        type = err.get("type").asText(null);
                    }
                    if (err.has("param")) {
                        param = err.get("param").asText(null);
                    }
                    if (err.has("message")) {
                        message = err.get("message").asText(null);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("OpenAI error body not parseable as JSON, falling back to status-based mapping: {}",
                    e.getMessage());
        }

        // Only code is looked up, not type. A body with type "invalid_request_error" and no code
        // therefore falls through to the status buckets, and with HTTP 404 it yields
        // INVALID_REQUEST.
        LLMException.ErrorType errorType = mapErrorType(code)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        // A status of zero or below is stored as null, and a null body is stored as an empty
        // string.
        ProviderDetails details = ProviderDetails.builder(providerId())
                .providerCode(code)
                .providerType(type)
                .providerParam(param)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, code, type, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }
    
    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        if (providerCode == null) {
            return Optional.empty();
        }
        // Matching is exact and case-sensitive. Unknown codes return empty so the caller can fall
        // back to the HTTP status.
        return switch (providerCode) {
            case "context_length_exceeded" -> Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
            case "rate_limit_exceeded", "insufficient_quota" -> Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
            case "invalid_api_key", "authentication_error" -> Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
            case "model_not_found" -> Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
            case "content_filter", "content_policy_violation" -> Optional.of(LLMException.ErrorType.CONTENT_FILTERED);
            case "invalid_request_error" -> Optional.of(LLMException.ErrorType.INVALID_REQUEST);
            default -> Optional.empty();
        };
    }

    /**
     * The order of these checks matters. Anything 500 or above is SERVER_ERROR, so 503 never
     * reaches the 4xx checks. 401, 403 and 429 are picked out before the general 4xx bucket, so
     * 418 becomes INVALID_REQUEST. Any status below 400, including 0, becomes UNKNOWN.
     */
    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) {
            return LLMException.ErrorType.SERVER_ERROR;
        }
        if (status == 401 || status == 403) {
            return LLMException.ErrorType.AUTHENTICATION_FAILED;
        }
        if (status == 429) {
            return LLMException.ErrorType.MODEL_OVERLOADED;
        }
        if (status >= 400) {
            return LLMException.ErrorType.INVALID_REQUEST;
        }
        return LLMException.ErrorType.UNKNOWN;
    }

    private static Map<String, String> filterRelevantHeaders(Map<String, String> responseHeaders) {
        if (responseHeaders == null || responseHeaders.isEmpty()) {
            return Map.of();
        }
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : responseHeaders.entrySet()) {
            // Keys are lower-cased before comparison, so matching ignores case and the stored key
            // is lower case. Two input keys that differ only in case collapse to one entry.
            String k = e.getKey().toLowerCase(Locale.ROOT);
            if (k.equals("retry-after")
                    || k.equals("x-ratelimit-remaining-tokens")
                    || k.equals("x-ratelimit-reset-tokens")
                    || k.equals("x-ratelimit-remaining-requests")
                    || k.equals("x-request-id")
                    || k.equals("openai-version")) {
                out.put(k, e.getValue());
            }
        }
        return out;
    }

    private static String composeMessage(String providerMessage, String code, String type, String model,
            int httpStatus) {
        // With model "m", status 429, code "rate_limit_exceeded" and message "Slow down", the
        // result is "OpenAI (m) HTTP 429 [rate_limit_exceeded]: Slow down". The type is bracketed
        // only when the code is null.
        StringBuilder sb = new StringBuilder("OpenAI ");
        if (model != null) {
            sb.append('(').append(model).append(") ");
        }
        sb.append("HTTP ").append(httpStatus);
        if (code != null) {
            sb.append(" [").append(code).append(']');
        } else if (type != null) {
            sb.append(" [").append(type).append(']');
        }
        if (providerMessage != null) {
            sb.append(": ").append(providerMessage);
        }
        return sb.toString();
    }
}
