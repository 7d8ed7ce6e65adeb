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
 * Mapper for IBM watsonx.ai.
 *
 * This mapper's code-to-ErrorType table is empty — every Watsonx fault routes
 * through the HTTP-status fallback in {@link #map} to a normalized ErrorType.
 *
 * <p>The provider code is preserved in the composed exception message
 * and the raw response body is available for callers that need more detail.</p>
 */
public class WatsonxProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger log = LoggerFactory.getLogger(WatsonxProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "watsonx";
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders,
                            String responseBody, String model, Throwable cause) {

        String code = null;
        String message = null;

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                // Use the first entry of an "errors" array if present,
                // otherwise fall back to a single "error" object.
                JsonNode errors = root.path("errors");
                // An empty "errors" array also falls back to "error"; if neither exists, path()
                // yields a missing node and both fields stay null.
                JsonNode first = (errors.isArray() && !errors.isEmpty()) ? errors.get(0) : root.path("error");
                if (first != null && !first.isMissingNode()) {
                    // asText turns a numeric code into its decimal text, so 42 and "42" are stored
                    // the same way.
                    if (first.has("code")) code = first.get("code").asText(null);
                    if (first.has("message")) message = first.get("message").asText(null);
                }
            }
        } catch (Exception jsonEx) {
            log.debug("Watsonx error body not parseable as JSON, falling back to status-based mapping: {}",
                jsonEx.getMessage());
        }

        // No code-name table, so this always routes through the
        // HTTP-status fallback.
        LLMException.ErrorType errorType = mapErrorType(code)
            .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        // Because mapErrorType is always empty, the code only ends up in details and the message,
        // never in the ErrorType.
        ProviderDetails details = ProviderDetails.builder("watsonx")
            .providerCode(code)
            .httpStatus(httpStatus > 0 ? httpStatus : null)
            .relevantHeaders(filterRelevantHeaders(responseHeaders))
            .rawBody(responseBody != null ? responseBody : "")
            .build();

        String fullMessage = composeMessage(message, code, model, httpStatus);

        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        // No string-enum table for Watsonx — always fall back to HTTP status.
        return Optional.empty();
    }

    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        // Same ladder as Replicate: 402 and other 4xx below the listed codes become
        // INVALID_REQUEST, and anything below 400 is UNKNOWN.
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String lower = e.getKey().toLowerCase(Locale.ROOT);
            // Only an exact match on these two names is kept; there is no rate-limit prefix match
            // for this provider.
            if (lower.equals("retry-after") || lower.equals("x-global-transaction-id")) {
                kept.put(lower, e.getValue());
            }
        }
        return kept;
    }

    private static String composeMessage(String providerMessage, String code, String model, int httpStatus) {
        // Example: model "m", status 400, code "invalid_input", message "x" gives "Watsonx (m)
        // HTTP 400 [invalid_input]: x".
        StringBuilder sb = new StringBuilder("Watsonx ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (code != null) sb.append(" [").append(code).append(']');
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
