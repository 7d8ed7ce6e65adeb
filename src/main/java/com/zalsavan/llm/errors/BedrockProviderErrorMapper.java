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
 * Maps AWS Bedrock errors to {@link LLMException} +
 * {@link ProviderDetails}.
 *
 * <p>The error code is read from the JSON body ({@code __type} or
 * {@code Code}) or, failing that, from the {@code x-amzn-errortype}
 * header:
 *
 * <ul>
 * <li>{@code AccessDeniedException} / {@code UnrecognizedClientException} /
 *     {@code InvalidSignatureException} / {@code ExpiredTokenException}
 *     -&gt; {@link LLMException.ErrorType#AUTHENTICATION_FAILED}.</li>
 * <li>{@code ResourceNotFoundException} -&gt;
 *     {@link LLMException.ErrorType#MODEL_NOT_FOUND}.</li>
 * <li>{@code ValidationException} -&gt;
 *     {@link LLMException.ErrorType#INVALID_REQUEST}, or
 *     {@link LLMException.ErrorType#CONTEXT_TOO_LONG} when the message
 *     mentions tokens / context length.</li>
 * <li>{@code ThrottlingException} / {@code TooManyRequestsException} /
 *     {@code ServiceQuotaExceededException} /
 *     {@code ProvisionedThroughputExceededException} /
 *     {@code ServiceUnavailableException}
 *     -&gt; {@link LLMException.ErrorType#MODEL_OVERLOADED}.</li>
 * <li>{@code ModelTimeoutException} / {@code InternalServerException} /
 *     {@code InternalFailure} / {@code ModelErrorException} /
 *     {@code ModelStreamErrorException} -&gt;
 *     {@link LLMException.ErrorType#SERVER_ERROR}.</li>
 * <li>Body unparseable / unknown code -&gt; fall back to the HTTP-status table.</li>
 * </ul>
 */
public class BedrockProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(BedrockProviderErrorMapper.class);

    /**
     * One mapper instance is shared by all calls; readTree on a configured ObjectMapper can be
     * called from several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "bedrock";
    }

    @Override
    public LLMException map(int httpStatus,
                            Map<String, String> responseHeaders,
                            String responseBody,
                            String model,
                            Throwable cause) {
        // Both stay null when the body is null, blank, not JSON or has neither shape; later steps
        // treat null as "unknown".
        String code = null;
        String message = null;

        // A parse failure is only logged, so the header and then the HTTP status still decide the
        // type.
        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);

                // Two JSON error shapes are accepted:
                //  - { "__type": "ValidationException", "message": "..." }
                //  - { "Code": "...", "Message": "..." }
                if (root.has("__type")) {
                    // Lowercase fields are read first, so "__type" and "message" win over "Code"
                    // and "Message" when both are present.
                    code = stripTypePrefix(root.get("__type").asText(null));
                }
                if (root.has("message")) {
                    message = root.get("message").asText(null);
                }
                if (code == null && root.has("Code")) {
                    code = root.get("Code").asText(null);
                }
                if (message == null && root.has("Message")) {
                    message = root.get("Message").asText(null);
                }
            }
        } catch (Exception e) {
            logger.debug("Bedrock error body not parseable as JSON, "
                    + "falling back to status-based mapping: {}", e.getMessage());
        }

        // The header is only consulted when the body gave no code; it is stripped the same way as
        // "__type".
        if (code == null && responseHeaders != null) {
            String headerType = responseHeaders.get("x-amzn-errortype");
            if (headerType != null && !headerType.isBlank()) {
                code = stripTypePrefix(headerType);
            }
        }

        // The provider code wins; the HTTP status is only used when no code is known.
        final String messageRef = message;
        // Demotion runs only for a recognised code, so a bare 400 without a code stays
        // INVALID_REQUEST even if its message mentions tokens.
        LLMException.ErrorType errorType = mapErrorType(code)
                .map(et -> demoteToContextOverflow(et, messageRef))
                .orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        // Code and type get the same stripped value; a status of 0 or below is recorded as null
        // and a null body as "".
        ProviderDetails details = ProviderDetails.builder("bedrock")
                .providerCode(code)
                .providerType(code)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        String fullMessage = composeMessage(message, code, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<LLMException.ErrorType> mapErrorType(String providerCode) {
        if (providerCode == null) return Optional.empty();
        // Matching is exact and case-sensitive, so callers must pass a code already stripped of
        // any '#' prefix.
        return switch (providerCode) {
            // Auth / IAM
            case "AccessDeniedException",
                 "UnrecognizedClientException",
                 "InvalidSignatureException",
                 "ExpiredTokenException" -> Optional.of(LLMException.ErrorType.AUTHENTICATION_FAILED);

            // Resource
            case "ResourceNotFoundException" -> Optional.of(LLMException.ErrorType.MODEL_NOT_FOUND);

            // Throttling / capacity
            case "ThrottlingException",
                 "TooManyRequestsException",
                 "ServiceQuotaExceededException",
                 "ProvisionedThroughputExceededException" -> Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);

            // ValidationException may still be demoted to CONTEXT_TOO_LONG
            // based on its message.
            case "ValidationException" -> Optional.of(LLMException.ErrorType.INVALID_REQUEST);

            // Timeout / service availability
            case "ModelTimeoutException" -> Optional.of(LLMException.ErrorType.SERVER_ERROR);
            // Grouped with throttling, not with the server errors, so it is reported as
            // MODEL_OVERLOADED.
            case "ServiceUnavailableException" -> Optional.of(LLMException.ErrorType.MODEL_OVERLOADED);

            // Internal
            case "InternalServerException",
                 "InternalFailure",
                 "ModelErrorException",
                 "ModelStreamErrorException" -> Optional.of(LLMException.ErrorType.SERVER_ERROR);

            default -> Optional.empty();
        };
    }

    /**
     * Turns an {@link LLMException.ErrorType#INVALID_REQUEST} whose message
     * mentions input tokens / context length / input is too long into
     * {@link LLMException.ErrorType#CONTEXT_TOO_LONG}; anything else passes
     * through.
     */
    private static LLMException.ErrorType demoteToContextOverflow(LLMException.ErrorType original, String message) {
        if (original != LLMException.ErrorType.INVALID_REQUEST || message == null) {
            return original;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String lower = message.toLowerCase(Locale.ROOT);
        // Only input tokens count: a message about the maximum tokens to generate is an ordinary
        // bad request.
        if (lower.contains("input token")
                || lower.contains("context length")
                || lower.contains("input is too long")) {
            return LLMException.ErrorType.CONTEXT_TOO_LONG;
        }
        return original;
    }

    /**
     * 408 must be tested before the generic 4xx branch; 404 falls into INVALID_REQUEST here, and
     * anything below 400, including 0, gives UNKNOWN.
     */
    private static LLMException.ErrorType errorTypeFromHttpStatus(int status) {
        if (status >= 500) return LLMException.ErrorType.SERVER_ERROR;
        if (status == 401 || status == 403) return LLMException.ErrorType.AUTHENTICATION_FAILED;
        if (status == 429) return LLMException.ErrorType.MODEL_OVERLOADED;
        if (status == 408) return LLMException.ErrorType.SERVER_ERROR;
        if (status >= 400) return LLMException.ErrorType.INVALID_REQUEST;
        return LLMException.ErrorType.UNKNOWN;
    }

    /**
     * Strips a namespace prefix up to the last {@code '#'}
     * ({@code "com.amazon.coral.service#ValidationException"}) so the
     * switch in {@link #mapErrorType} fires.
     */
    private static String stripTypePrefix(String typeName) {
        if (typeName == null) return null;
        // "com.amazon.coral.service#ValidationException" becomes "ValidationException"; a trailing
        // '#' as in "Foo#" skips this and goes on to the colon rule.
        int hash = typeName.lastIndexOf('#');
        if (hash >= 0 && hash < typeName.length() - 1) {
            return typeName.substring(hash + 1);
        }
        // Otherwise keep only the part before the first colon, if any.
        int colon = typeName.indexOf(':');
        // "ThrottlingException:extra" becomes "ThrottlingException"; a colon at index 0 keeps the
        // whole string.
        if (colon > 0) return typeName.substring(0, colon);
        return typeName;
    }

    private static Map<String, String> filterRelevantHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return Map.of();
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Names compare case-insensitively and are stored lowercased; keys differing only in
            // case collapse to one entry, whichever HashMap iterates last.
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after")
                    || lower.equals("x-amzn-requestid")
                    || lower.equals("x-amzn-errortype")
                    || lower.equals("x-amzn-trace-id")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    /**
     * For example: "Bedrock (m1) HTTP 400 [ValidationException]: Input is too long".
     */
    private static String composeMessage(String providerMessage, String code, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("Bedrock ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (code != null) sb.append(" [").append(code).append(']');
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
