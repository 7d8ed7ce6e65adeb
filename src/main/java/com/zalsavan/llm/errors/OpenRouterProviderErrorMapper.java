/*
 * Turns an OpenRouter error response into an LLMException. map parses the JSON body for
 * error.message, error.code and error.metadata.provider_name, then picks an ErrorType from a
 * textual code via mapErrorType, or else from an HTTP-status table. A numeric error.code replaces
 * the transport status in three places: that fallback, the status stored in ProviderDetails and
 * the status shown in the message. Parse failures are only logged at debug, so a non-JSON body
 * still yields an exception classified by status. Headers are reduced to retry, request-id,
 * model-id and rate-limit entries under lowercased names.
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
 * Mapper for OpenRouter.
 *
 * OpenRouter is a proxy that routes to many upstream providers, so its
 * response body has a different shape from the OpenAI-compatible family:
 *
 * <pre>{@code
 * {
 *   "error": {
 *     "code": 429,                            // numeric HTTP-ish code (or string)
 *     "message": "Rate limit exceeded",
 *     "metadata": {
 *       "provider_name": "anthropic"          // upstream that rejected
 *     }
 *   }
 * }
 * }</pre>
 *
 * <p>The metadata block, the relevant rate-limit + routing headers,
 * and the double-status rule (top-level HTTP status vs nested
 * code) are all OpenRouter-specific.</p>
 */
public class OpenRouterProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger log = LoggerFactory.getLogger(OpenRouterProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "openrouter";
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders,
                            String responseBody, String model, Throwable cause) {

        String upstreamProvider = null;
        String code = null;
        String message = null;
        // Set only when error.code is a JSON integer; a textual code goes to code instead, so at
        // most one of the two is ever filled.
        Integer codeAsHttp = null;

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    if (err.has("message")) message = err.get("message").asText(null);

                    JsonNode codeNode = err.get("code");
                    if (codeNode != null) {
                        // A code such as 429.0, or one too large for an int, is neither int nor
                        // text and is ignored.
                        if (codeNode.isInt()) {
                            codeAsHttp = codeNode.asInt();
                        } else if (codeNode.isTextual()) {
                            code = codeNode.asText(null);
                        }
                    }

                    JsonNode meta = err.get("metadata");
                    if (meta != null && meta.has("provider_name")) {
                        upstreamProvider = meta.get("provider_name").asText(null);
                    }
                }
            }
        } catch (Exception jsonEx) {
            // A non-JSON body such as an HTML page lands here; all extracted fields stay null and
            // classification uses httpStatus alone.
            log.debug("OpenRouter error body not parseable as JSON, falling back to status-based mapping: {}",
                jsonEx.getMessage());
        }

        // If the body had a numeric 'code', it overrides httpStatus for the
        // status-based fallback. Otherwise the top-level HTTP status is used.
        int effectiveStatus = httpStatus;
        // Example: transport status 200 with body code 402 gives effectiveStatus 402, which the
        // status table maps to MODEL_OVERLOADED and the message prints as HTTP 402.
        if (codeAsHttp != null) {
            effectiveStatus = codeAsHttp;
        }

        // Effectively-final copy for use inside the lambda.
        int statusForFallback = effectiveStatus;
        // A recognised textual code wins over status: "context_length_exceeded" with status 500
        // gives CONTEXT_TOO_LONG, not SERVER_ERROR. Unknown or absent codes fall through to the
        // status table.
        LLMException.ErrorType errorType = mapErrorType(code)
            .orElseGet(() -> errorTypeFromHttpStatus(statusForFallback));

        // A status of zero or below is stored as null, and a null body is stored as an empty
        // string.
        ProviderDetails details = ProviderDetails.builder("openrouter")
            .providerCode(code)
            .providerType(upstreamProvider)
            .httpStatus(effectiveStatus > 0 ? effectiveStatus : null)
            .relevantHeaders(filterRelevantHeaders(responseHeaders))
            .rawBody(responseBody != null ? responseBody : "")
            .build();

        String fullMessage = composeMessage(message, code, upstreamProvider, model, effectiveStatus);

        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        if (providerCode == null) return Optional.empty();
        // Matching is exact and case-sensitive. Rate limiting and missing credits both become
        // MODEL_OVERLOADED, in line with the 402 and 429 branches of the status table.
        switch (providerCode) {
            case "rate_limit_exceeded":
            case "insufficient_credits":
                return Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
            case "context_length_exceeded":
                return Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
            case "model_not_found":
                return Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
            case "invalid_api_key":
            case "authentication_error":
                return Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
            case "invalid_request_error":
                return Optional.of(LLMException.ErrorType.INVALID_REQUEST);
            default:
                return Optional.empty();
        }
    }

    /**
     * Order matters: 5xx is tested first, then 401/403, 402 and 429, then any other 4xx as
     * INVALID_REQUEST. Statuses below 400, including 0, give UNKNOWN.
     */
    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 402) return LLMException.ErrorType.MODEL_OVERLOADED; // out of credits
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    /**
     * Returns an empty immutable map for null or empty input, otherwise a new HashMap with
     * lowercased keys. If two input keys differ only in case, the one iterated last wins.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String lower = e.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after")
                || lower.equals("x-or-request-id")
                || lower.equals("openrouter-model-id")
                || lower.startsWith("x-ratelimit-")) {
                kept.put(lower, e.getValue());
            }
        }
        return kept;
    }

    /**
     * Example: model "m", status 429, code "rate_limit_exceeded", upstream "anthropic" and message
     * "Slow down" give "OpenRouter (m) HTTP 429 [rate_limit_exceeded] via anthropic: Slow down".
     */
    private static String composeMessage(String providerMessage, String code, String upstream, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("OpenRouter ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (code != null) sb.append(" [").append(code).append(']');
        if (upstream != null) sb.append(" via ").append(upstream);
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
