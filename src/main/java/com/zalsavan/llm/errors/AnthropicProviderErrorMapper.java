/*
 * Turns a failed Anthropic Messages API response into an LLMException. map reads error.type and
 * error.message from the JSON body and classifies the error through mapErrorType, falling back to
 * errorTypeFromHttpStatus when the type is missing or unknown. It then puts the type, the status,
 * a filtered set of headers and the raw body into ProviderDetails, and composeMessage builds the
 * text. No per-call state is kept in fields.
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
 * Mapper for Anthropic's Messages API. Response body shape:
 * <pre>{@code
 * {"error": {"type": "invalid_request_error", "message": "..."}}
 * }</pre>
 * <p>
 * Maps the snake_case {@code error.type} to {@link ErrorType}. Anthropic has
 * no dedicated context-length code, so an {@code invalid_request_error} whose
 * message mentions "max tokens" is treated as a context-too-long error.
 */
public class AnthropicProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(AnthropicProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "anthropic";
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders, String responseBody,
                            String model, Throwable cause) {
        // Both stay null when the body is null, blank, not JSON or has no error object; a null
        // type leaves the HTTP status to decide the ErrorType.
        String type = null;
        String message = null;

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    // asText(null) yields null for a JSON null, so an explicit null field behaves
                    // like an absent one.
                    if (err.has("type")) type = err.get("type").asText(null);
                    if (err.has("message")) message = err.get("message").asText(null);
                }
            }
        } catch (Exception e) {
            // The parse failure is logged and swallowed, so a malformed body still produces an
            // exception built from the status and the raw body.
            logger.debug("Anthropic error body not parseable as JSON, falling back to status-based mapping: {}",
                    e.getMessage());
        }

        // The body's type wins over the status: an overloaded_error sent with HTTP 529 becomes
        // MODEL_OVERLOADED, not SERVER_ERROR.
        ErrorType errorType = mapErrorType(type).orElseGet(() -> errorTypeFromHttpStatus(httpStatus));
        // The check ignores case and also applies when INVALID_REQUEST came from the status; for
        // example, HTTP 400 with an unknown type and the message "Max Tokens exceeded" ends as
        // CONTEXT_TOO_LONG.
        if (errorType == ErrorType.INVALID_REQUEST && message != null
                && message.toLowerCase(Locale.ROOT).contains("max tokens")) {
            errorType = ErrorType.CONTEXT_TOO_LONG;
        }

        // A status of zero or below is recorded as null, and a null body is stored as an empty
        // string.
        ProviderDetails details = ProviderDetails.builder("anthropic")
                .providerType(type)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, type, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<ErrorType> mapErrorType(String providerCode) {
        // An empty result makes map fall back to the HTTP status.
        if (providerCode == null) return Optional.empty();
        return switch (providerCode) {
            case "authentication_error", "permission_error" ->
                Optional.of(ErrorType.AUTHENTICATION_FAILED);
            case "not_found_error" -> Optional.of(ErrorType.MODEL_NOT_FOUND);
            case "rate_limit_error", "overloaded_error" ->
                Optional.of(ErrorType.MODEL_OVERLOADED);
            case "api_error" -> Optional.of(ErrorType.SERVER_ERROR);
            case "invalid_request_error" -> Optional.of(ErrorType.INVALID_REQUEST);
            default -> Optional.empty();
        };
    }

    /**
     * Order matters: 401 and 403 are tested before the general 4xx branch, so 403 is
     * AUTHENTICATION_FAILED, 404 is INVALID_REQUEST, and anything below 400, including 0, is
     * UNKNOWN.
     */
    private static ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) return ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return ErrorType.MODEL_OVERLOADED;
        if (status >= 400) return ErrorType.INVALID_REQUEST;
        return ErrorType.UNKNOWN;
    }

    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Names are matched and stored in lower case, so Retry-After and retry-after collapse
            // to one key and whichever comes later in iteration order wins.
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after") || lower.startsWith("anthropic-ratelimit-")
                    || lower.equals("request-id") || lower.equals("anthropic-version")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    /**
     * Null parts are skipped, but the status is always printed: model m1, status 400, type
     * invalid_request_error and message bad give "Anthropic (m1) HTTP 400 [invalid_request_error]:
     * bad".
     */
    private static String composeMessage(String providerMessage, String type, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("Anthropic ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (type != null) sb.append(" [").append(type).append(']');
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
