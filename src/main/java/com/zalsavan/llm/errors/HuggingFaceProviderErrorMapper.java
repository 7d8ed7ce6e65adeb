/*
 * Converts a failed HuggingFace Inference response into an LLMException. map pulls a message out
 * of the error field and classifies it with ordered substring checks. It uses the HTTP status only
 * when no check matches. mapErrorType runs any given string through the same classifier, and
 * ProviderDetails gets the status, a lower-cased subset of headers and the raw body, but no
 * provider code.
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
 * Maps HuggingFace Inference errors to {@link LLMException} +
 * {@link ProviderDetails}.
 *
 * <p>The error message is read from the {@code error} field and classified
 * by substring checks (model loading, auth, rate limit, context length,
 * not found). When nothing matches, the HTTP status decides.
 */
public class HuggingFaceProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(HuggingFaceProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "huggingface";
    }

    @Override
    public LLMException map(int httpStatus,
                            Map<String, String> responseHeaders,
                            String responseBody,
                            String model,
                            Throwable cause) {
        // A null message (no error field, a non-JSON body or a blank body) lets the status decide;
        // e.g. a 503 with an HTML page becomes SERVER_ERROR.
        String message = parseErrorMessage(responseBody);
        LLMException.ErrorType errorType = classifyByMessage(message)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        ProviderDetails details = ProviderDetails.builder("huggingface")
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        // The argument is treated as message text rather than looked up as a code; null or blank
        // returns empty.
        return classifyByMessage(providerCode);
    }

    /**
     * Classify HuggingFace errors from a free-form message. Order matters:
     * a model-loading message is checked before the auth, rate-limit,
     * context and not-found substrings.
     */
    private static Optional<LLMException.ErrorType> classifyByMessage(String message) {
        if (message == null || message.isBlank()) return Optional.empty();
        // Lower-casing with Locale.ROOT lets every pattern be written in lower case; "Model X is
        // currently loading" matches the first group and is MODEL_OVERLOADED.
        String lower = message.toLowerCase(Locale.ROOT);

        // Model still loading - transient.
        if (lower.contains("loading") || lower.contains("currently loading")) {
            // The plain "loading" test already catches every "currently loading" message, and it
            // also claims any other text containing "loading" before the later groups run.
            return Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
        }
        // Authentication.
        if (lower.contains("authorization")
                || lower.contains("api token")
                || lower.contains("invalid token")) {
            return Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
        }
        // Rate limit / quota.
        if (lower.contains("rate limit")
                || lower.contains("too many requests")
                || lower.contains("quota")) {
            // This group is reached only when no loading or auth pattern hit; "Rate limit reached"
            // gives MODEL_OVERLOADED, the same category as a model that is still loading.
            return Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
        }
        // Context / input length.
        if (lower.contains("too many tokens")
                || lower.contains("input is too long")
                || lower.contains("context length")
                || lower.contains("max length")) {
            // "Input is too long for this model" is CONTEXT_TOO_LONG; a message that also contains
            // "not found" still lands here, because this group is checked first.
            return Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
        }
        // Model not found / repo not found.
        if (lower.contains("not found")
                || lower.contains("does not exist")
                || lower.contains("repository not found")) {
            // "Repository not found" already matches the broad "not found" test, so any remaining
            // message containing "not found" becomes MODEL_NOT_FOUND.
            return Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
        }

        return Optional.empty();
    }

    /**
     * Each status hits at most one branch: 502 is SERVER_ERROR, 404 MODEL_NOT_FOUND, 429
     * MODEL_OVERLOADED, 422 INVALID_REQUEST, and anything under 400, including 0, is UNKNOWN.
     */
    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 404) return LLMException.ErrorType.MODEL_NOT_FOUND;
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    /**
     * Extracts the error message from the body. Two JSON shapes are read:
     * <ul>
     * <li>{@code {"error": "..."}}</li>
     * <li>{@code {"error": {"message": "..."}}}</li>
     * </ul>
     * Any other shape, or a body that is not JSON, yields {@code null}.
     */
    private static String parseErrorMessage(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            JsonNode root = MAPPER.readTree(body);
            JsonNode err = root.path("error");
            if (err.isMissingNode()) return null;
            if (err.isTextual()) return err.asText();
            // asText turns a non-string message into text, so a numeric message 42 becomes "42";
            // an error object without a message returns null.
            if (err.isObject() && err.has("message")) return err.get("message").asText();
            return null;
        } catch (Exception e) {
            logger.debug("HuggingFace error body not parseable as JSON: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Only the listed names are kept, stored lower-cased, so "X-Compute-Time" becomes
     * "x-compute-time"; a null or empty input gives an empty map.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after")
                    || lower.equals("x-request-id")
                    || lower.equals("x-compute-type")
                    || lower.equals("x-compute-time")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    private static String composeMessage(String providerMessage, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("HuggingFace ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        // With model "m", status 503 and message "Model is loading", the result is "HuggingFace
        // (m) HTTP 503: Model is loading"; a null or blank message is omitted.
        if (providerMessage != null && !providerMessage.isBlank()) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
