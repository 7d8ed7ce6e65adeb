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
 * Maps Mistral AI API error responses to {@link LLMException}.
 *
 * <p>Mistral AI's error shape is a <strong>flat</strong> JSON body with no
 * {@code error} wrapper, e.g.:
 *
 * <pre>
 *   {"message":"...", "internal_message":"...", "object":"error",
 *    "type":"invalid_request_error", "param":"messages",
 *    "code":"3001", "correlation_id":"..."}
 *
 *   {"message":{...nested object...},
 *    "internal_message":"...", "object":"error",
 *    "type":"...", "param":"...", "code":"..."}
 * </pre>
 *
 * <p>The {@code code}, {@code type}, {@code param} and {@code message} fields are
 * read from the top level. Only when none of them is present is a nested
 * {@code error} object consulted.
 *
 * <p>The {@code message:} field is sometimes a string and sometimes a full JSON
 * object. When it's an object we stringify it.
 *
 * <p>Error mapping ({@code mapErrorType}):
 * <ul>
 *   <li>{@code authentication_error} / {@code unauthorized} / {@code invalid_api_key}
 *       &rarr; AUTHENTICATION_FAILED;
 *       {@code model_not_found} &rarr; MODEL_NOT_FOUND;
 *       {@code rate_limit_exceeded} / {@code requests_limit_exceeded} &rarr; MODEL_OVERLOADED;
 *       {@code service_unavailable} / {@code service_error} &rarr; SERVER_ERROR;
 *       {@code context_length_exceeded} / {@code max_tokens_exceeded} &rarr; CONTEXT_TOO_LONG;
 *       {@code invalid_request_error} &rarr; INVALID_REQUEST.
 *   <li>{@code code} is looked up first, then {@code type}, with the same vocabulary.
 *   <li>HTTP-status fallback covers the remaining buckets.
 * </ul>
 */
public class MistralProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(MistralProviderErrorMapper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "mistral";
    }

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

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);

                // Mistral shape: top-level fields, not nested
                if (root.has("code")) {
                    // A numeric code such as 3001 is read as "3001". That value has no switch
                    // entry, so the type is used for lookup instead.
                    code = root.get("code").asText(null);
                }
                if (root.has("type")) {
                    type = root.get("type").asText(null);
                }
                if (root.has("param")) {
                    param = root.get("param").asText(null);
                }
                // An object-valued message is skipped here so it doesn't block the error-wrapper
                // fallback. It is stringified further down if nothing else supplies a message.
                if (root.has("message") && root.get("message").isTextual()) {
                    message = root.get("message").asText(null);
                }

                // If no top-level fields were found, fall back to an {"error": {...}} wrapper.
                if (code == null && type == null && param == null && message == null) {
                    JsonNode err = root.path("error");
                    if (!err.isMissingNode()) {
                        if (err.has("code")) {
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

                // Message fallback: if still null but a nested object is present,
                // stringify it for diagnostic visibility.
                if (message == null && root.has("message") && root.get("message").isObject()) {
                    // Produces the compact JSON text of the nested object.
                    message = root.get("message").toString();
                }
            }
        } catch (Exception e) {
            logger.debug("Mistral error body not parseable as JSON, falling back to status-based mapping: {}",
                    e.getMessage());
        }

        // Prefer code; fall back to type as the lookup key.
        final String typeRef = type;
        // Lookup order is code, then type, then HTTP status. For example, code "3001" with type
        // "invalid_request_error" gives INVALID_REQUEST through the type.
        LLMException.ErrorType errorType = mapErrorType(code)
                .orElseGet(() -> mapErrorType(typeRef)
                        .orElseGet(() -> errorTypeFromHttpStatus(httpStatus)));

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
        return switch (providerCode) {
            case "rate_limit_exceeded", "requests_limit_exceeded" ->
                    Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
            case "invalid_api_key", "unauthorized", "authentication_error" ->
                    Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
            case "model_not_found" -> Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
            case "context_length_exceeded", "max_tokens_exceeded" ->
                    Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
            case "service_unavailable", "service_error" ->
                    Optional.of(LLMException.ErrorType.SERVER_ERROR);
            case "invalid_request_error" -> Optional.of(LLMException.ErrorType.INVALID_REQUEST);
            default -> Optional.empty();
        };
    }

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

    /**
     * Keeps retry, rate-limit and request-id headers plus mistral-correlation-id, under
     * lower-cased names.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> responseHeaders) {
        if (responseHeaders == null || responseHeaders.isEmpty()) {
            return Map.of();
        }
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : responseHeaders.entrySet()) {
            String k = e.getKey().toLowerCase(Locale.ROOT);
            if (k.equals("retry-after")
                    || k.startsWith("x-ratelimit-")
                    || k.equals("x-request-id")
                    || k.equals("mistral-correlation-id")) {
                out.put(k, e.getValue());
            }
        }
        return out;
    }

    /**
     * The bracket shows the code if present, otherwise the type, never both.
     */
    private static String composeMessage(String providerMessage, String code, String type, String model,
            int httpStatus) {
        StringBuilder sb = new StringBuilder("Mistral ");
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
