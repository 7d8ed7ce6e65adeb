/*
 * Turns a failed ZhipuAI HTTP response into an LLMException. map first tries to read code, type
 * and message from the JSON error envelope, leaving each null when the body is missing, blank,
 * unparseable or lacks the field. It then picks the error type from the provider code through
 * mapErrorType, falling back to errorTypeFromHttpStatus. It bundles the code, status, a filtered
 * set of headers and the raw body into ProviderDetails, and builds a one-line message with
 * composeMessage. The class holds no mutable state; the shared ObjectMapper is only used for
 * readTree.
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
 * {@link ProviderErrorMapper} for ZhipuAI.
 *
 * <p>Known numeric provider codes are mapped by {@link #mapErrorType(String)}; anything
 * unknown (or an unparseable body) falls back to a mapping based on the HTTP status.
 *
 * <p><b>Thread-safety:</b> stateless / safe.
 */
public class ZhipuAIProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(ZhipuAIProviderErrorMapper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "zhipuai";
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders, String responseBody,
                            String model, Throwable cause) {
        // These stay null unless the body parses and carries the field, and the later steps all
        // accept null.
        String code = null;
        String type = null;
        String message = null;

        // Expected error envelope:
        // {"error":{"code":"1113","message":"...","type":"..."}}
        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                // path yields a missing node instead of null, so a body without an "error" object
                // skips extraction without a null check.
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    if (err.has("code")) {
                        JsonNode codeNode = err.get("code");
                        // Textual and numeric codes are both normalised to a string so
                        // mapErrorType sees the same key; for example {"code":1113} and
                        // {"code":"1113"} both become "1113".
                        if (codeNode.isTextual()) {
                            code = codeNode.asText(null);
                        } else if (codeNode.isNumber()) {
                            code = String.valueOf(codeNode.asInt());
                        }
                    }
                    if (err.has("type")) {
                        type = err.get("type").asText(null);
                    }
                    if (err.has("message")) {
                        message = err.get("message").asText(null);
                    }
                }
            }
        } catch (Exception e) {
            // Parse failures are logged at debug level and swallowed, so a non-JSON body such as
            // an HTML error page still produces an exception mapped from the HTTP status alone.
            logger.debug("ZhipuAI error body not parseable as JSON, falling back to status-based mapping: {}",
                    e.getMessage());
        }

        // The provider code takes precedence; the status decides only when the code is null or
        // unknown.
        LLMException.ErrorType errorType = mapErrorType(code)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        ProviderDetails details = ProviderDetails.builder("zhipuai")
                .providerCode(code)
                .providerType(type)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, code, model, httpStatus);

        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    /**
     * Maps known ZhipuAI numeric codes to {@link LLMException.ErrorType}.
     *
     * @param providerCode the ZhipuAI numeric (string form) error code, may be null
     * @return the mapped {@code ErrorType}, or empty if the code is unknown/null
     */
    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        if (providerCode == null) {
            return Optional.empty();
        }
        // Matching is exact string equality, so a code with whitespace or leading zeros falls to
        // the default and then to status-based mapping; for example "1113" gives MODEL_OVERLOADED,
        // while "01113" does not.
        return switch (providerCode) {
            case "1001", "1002", "1003", "1004" -> Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
            case "1110", "1112", "1113" -> Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
            case "1209", "1210" -> Optional.of(LLMException.ErrorType.INVALID_REQUEST);
            case "1211" -> Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
            case "1213", "1214" -> Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
            case "1300", "1301", "1302" -> Optional.of(LLMException.ErrorType.SERVER_ERROR);
            default -> Optional.empty();
        };
    }

    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        // The order of checks matters: 5xx is tested first, and 408, 409 and 425 are caught before
        // the general 4xx branch. For example, 404 gives INVALID_REQUEST, 409 gives SERVER_ERROR,
        // and 0 or 302 gives UNKNOWN.
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status == 408 || status == 409 || status == 425) return LLMException.ErrorType.SERVER_ERROR;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Keys are lowercased with Locale.ROOT and stored that way, so "Retry-After" is
            // exposed as "retry-after"; if two keys differ only in case, the one iterated last
            // wins.
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after")
                    || lower.equals("x-request-id")
                    || lower.startsWith("x-ratelimit-")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    private static String composeMessage(String providerMessage, String code, String model, int httpStatus) {
        // For example, model "glm-4", status 429, code "1113" and message "busy" yield "ZhipuAI
        // (glm-4) HTTP 429 [1113]: busy"; null parts are simply omitted.
        StringBuilder sb = new StringBuilder("ZhipuAI ");
        if (model != null) {
            sb.append('(').append(model).append(") ");
        }
        sb.append("HTTP ").append(httpStatus);
        if (code != null) {
            sb.append(" [").append(code).append(']');
        }
        if (providerMessage != null) {
            sb.append(": ").append(providerMessage);
        }
        return sb.toString();
    }
}
