package com.zalsavan.llm.errors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.ProviderDetails;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps Ollama error responses to {@link LLMException}.
 *
 * <p>Ollama errors carry only a free-text message, no code field:
 *
 * <pre>{"error":"&lt;message&gt;"}</pre>
 *
 * <p>An object-shaped {@code {"error":{"message":"..."}}} body is also accepted.
 *
 * <p>This mapper is best-effort. It pattern-matches the free-text error
 * message to guess a typed {@code LLMException} reason. When no pattern
 * matches, the error type is derived from the HTTP status instead.
 *
 * <p>Message-pattern dictionary:
 * <ul>
 *   <li>{@code "not found"} / {@code "no such model"} / {@code "try pulling"}
 *       &rarr; MODEL_NOT_FOUND.
 *   <li>{@code "context"} / {@code "exceeds"} / {@code "token"}
 *       &rarr; CONTEXT_TOO_LONG.
 *   <li>{@code "out of memory"} / {@code "vram"} / {@code "oom"}
 *       &rarr; MODEL_OVERLOADED.
 *   <li>otherwise HTTP-status fallback.
 * </ul>
 */
public class OllamaProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(OllamaProviderErrorMapper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "ollama";
    }

    @Override
    public LLMException map(
            int httpStatus,
            Map<String, String> responseHeaders,
            String responseBody,
            String model,
            Throwable cause) {

        // This free-text message serves both as the lookup key and as the displayed message.
        String message = parseErrorMessage(responseBody);

        // Only the message is matched, because Ollama bodies carry no code field.
        LLMException.ErrorType errorType = mapErrorType(message)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        ProviderDetails details = ProviderDetails.builder(providerId())
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(Map.of())
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        // Ollama has no machine-readable error code, so we pattern-match the message.
        // The mapErrorType signature accepts the message string passed in.
        if (providerCode == null || providerCode.isBlank()) {
            return Optional.empty();
        }
        // Matching is a case-insensitive substring test. Broad words such as "token" or "context"
        // anywhere in the message select CONTEXT_TOO_LONG.
        String m = providerCode.toLowerCase(Locale.ROOT);
        // The first matching group wins. For example, "model x not found, try pulling it" gives
        // MODEL_NOT_FOUND even if it also mentions tokens.
        if (m.contains("not found") || m.contains("no such model") || m.contains("try pulling")) {
            return Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
        }
        if (m.contains("context") || m.contains("exceeds") || m.contains("token")) {
            return Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
        }
        if (m.contains("out of memory") || m.contains("vram") || m.contains("oom")) {
            return Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
        }
        return Optional.empty();
    }

    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        // 503 is tested before the general 5xx rule so it maps to MODEL_OVERLOADED. There is no
        // 429 case, so 429 gives INVALID_REQUEST.
        if (status == 503) {
            return LLMException.ErrorType.MODEL_OVERLOADED;
        }
        if (status >= 500) {
            return LLMException.ErrorType.SERVER_ERROR;
        }
        if (status == 401 || status == 403) {
            return LLMException.ErrorType.AUTHENTICATION_FAILED;
        }
        if (status >= 400) {
            return LLMException.ErrorType.INVALID_REQUEST;
        }
        return LLMException.ErrorType.UNKNOWN;
    }

    // Handles both the string shape ({"error":"msg"}) and the object shape
    // ({"error":{"message":"msg",...}}).
    private static String parseErrorMessage(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonNode root = MAPPER.readTree(body);
            JsonNode err = root.path("error");
            if (err.isMissingNode()) {
                return null;
            }
            if (err.isTextual()) {
                return err.asText();
            }
            if (err.isObject() && err.has("message")) {
                return err.get("message").asText();
            }
            // Numbers, arrays and objects without a message field all yield null, which leads to
            // the HTTP-status fallback.
            return null;
        } catch (Exception e) {
            logger.debug("Ollama error body not parseable as JSON, falling back to status-based mapping: {}",
                    e.getMessage());
            return null;
        }
    }

    private static String composeMessage(String providerMessage, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("Ollama ");
        if (model != null) {
            sb.append('(').append(model).append(") ");
        }
        sb.append("HTTP ").append(httpStatus);
        // A blank message is left out, so the text ends at the status.
        if (providerMessage != null && !providerMessage.isBlank()) {
            sb.append(": ").append(providerMessage);
        }
        return sb.toString();
    }
}
