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
 * Maps MiniMax-shaped error responses to {@link LLMException}.
 *
 * <p>Two error envelopes are understood:
 *
 * <ol>
 *   <li><b>OpenAI-shaped errors</b> — body format:
 *       <pre>{"error": {"type": "...", "code": "...", "message": "..."}}</pre>
 *   <li><b>MiniMax-shaped errors</b> — responses carrying a {@code base_resp}
 *       envelope. Body format:
 *       <pre>{"base_resp": {"status_code": 2013, "status_msg": "invalid params (2013)"}}</pre>
 * </ol>
 *
 * <p>Precedence: {@code base_resp} is read first and supplies {@code code} and
 * {@code message}; the {@code error} object only fills in fields that are still
 * missing, and is the sole source of {@code type}. When the body is empty or
 * unparseable we fall back to HTTP-status heuristics so callers can still
 * distinguish auth-failed (401/403), overloaded (429), server-error (5xx) and
 * invalid-request (other 4xx).
 *
 * <p>Note: a {@code base_resp.status_code} of {@code 1000} indicates success;
 * it is still reported as the provider code, but is not used to look up the
 * error type.
 *
 * <p>Error mapping ({@code mapErrorType}):
 * <ul>
 *   <li>{@code base_resp.status_code}:
 *       1001 -> SERVER_ERROR, 1002 -> MODEL_OVERLOADED, 1004 -> AUTHENTICATION_FAILED,
 *       1008 -> AUTHENTICATION_FAILED, 1013 -> SERVER_ERROR, 1027 -> CONTENT_FILTERED,
 *       1039 -> MODEL_OVERLOADED, 1042 -> CONTENT_FILTERED,
 *       1043 -> INVALID_REQUEST, 2013 -> INVALID_REQUEST.
 *       Status {@code 1000} = success and is NOT mapped.
 *   <li>OpenAI-style {@code error.code} values are also mapped
 *       (see {@link #mapErrorType(String)}).
 * </ul>
 */
public class MiniMaxProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(MiniMaxProviderErrorMapper.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "minimax";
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
        String message = null;

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);

                // 1. Capture base_resp first (MiniMax error envelope).
                JsonNode baseResp = root.path("base_resp");
                if (!baseResp.isMissingNode()) {
                    JsonNode sc = baseResp.path("status_code");
                    if (sc.isNumber()) {
                        // Numeric status codes are turned into text so the string switch in
                        // mapErrorType can match them; for example 2013 becomes "2013".
                        code = String.valueOf(sc.asInt());
                    } else if (sc.isTextual()) {
                        code = sc.asText(null);
                    }
                    if (baseResp.has("status_msg")) {
                        // A JSON null status_msg gives null here, which leaves message empty so
                        // error.message can fill it below.
                        message = baseResp.get("status_msg").asText(null);
                    }
                }

                // 2. Then fill remaining gaps from error.* fields (OpenAI-shaped envelope).
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    // Each error.* field is copied only if base_resp left it null, so base_resp
                    // wins when both envelopes are present.
                    if (code == null && err.has("code")) {
                        code = err.get("code").asText(null);
                    }
                    // type is never set from base_resp, so error.type is its only source.
                    if (type == null && err.has("type")) {
                        type = err.get("type").asText(null);
                    }
                    if (message == null && err.has("message")) {
                        message = err.get("message").asText(null);
                    }
                }
            }
        } catch (Exception e) {
            // If parsing fails, code, type and message stay null, and the type falls back to the
            // HTTP status.
            logger.debug("MiniMax error body not parseable as JSON, falling back to status-based mapping: {}",
                    e.getMessage());
        }

        // MiniMax code 1000 = success — don't treat as an error code.
        String codeForLookup = "1000".equals(code) ? null : code;

        // Unknown codes, the success code 1000 and a missing code all go to the HTTP-status
        // fallback.
        LLMException.ErrorType errorType = mapErrorType(codeForLookup)
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        ProviderDetails details = ProviderDetails.builder(providerId())
                .providerCode(code)
                .providerType(type)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        // The original code, including 1000, still appears in the message.
        String fullMessage = composeMessage(message, code, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        if (providerCode == null) {
            return Optional.empty();
        }
        return switch (providerCode) {
            // MiniMax base_resp.status_code values
            case "1001", "1013" -> Optional.of(LLMException.ErrorType.SERVER_ERROR);
            case "1002", "1039" -> Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
            // 1000 = success; do NOT map to an error
            case "1004", "1008" -> Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
            case "1043", "2013" -> Optional.of(LLMException.ErrorType.INVALID_REQUEST);
            case "1027", "1042" -> Optional.of(LLMException.ErrorType.CONTENT_FILTERED);
            // OpenAI-style names (when MiniMax returns them inside error.code)
            case "rate_limit_exceeded" -> Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);
            case "invalid_api_key", "authentication_error" -> Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);
            case "model_not_found" -> Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);
            case "context_length_exceeded" -> Optional.of(LLMException.ErrorType.CONTEXT_TOO_LONG);
            case "invalid_request_error" -> Optional.of(LLMException.ErrorType.INVALID_REQUEST);
            case "content_filter" -> Optional.of(LLMException.ErrorType.CONTENT_FILTERED);
            default -> Optional.empty();
        };
    }

    /**
     * The order of checks matters: 5xx comes first, and 401/403 and 429 are tested before the
     * general 4xx rule. Anything below 400, including 0, is UNKNOWN.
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

    /**
     * Only retry, rate-limit and tracing headers are kept, under lower-cased names. Keys differing
     * only by case collapse into one entry.
     */
    private static Map<String, String> filterRelevantHeaders(Map<String, String> responseHeaders) {
        if (responseHeaders == null || responseHeaders.isEmpty()) {
            return Map.of();
        }
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : responseHeaders.entrySet()) {
            // Locale.ROOT keeps lower-casing independent of the default locale.
            String k = e.getKey().toLowerCase(Locale.ROOT);
            if (k.equals("retry-after")
                    || k.startsWith("x-ratelimit-")
                    || k.equals("x-request-id")
                    || k.equals("x-trace-id")) {
                out.put(k, e.getValue());
            }
        }
        return out;
    }

    /**
     * For example, model "m", status 400, code "2013" and message "invalid params (2013)" give
     * "MiniMax (m) HTTP 400 [2013]: invalid params (2013)".
     */
    private static String composeMessage(String providerMessage, String code, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("MiniMax ");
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
