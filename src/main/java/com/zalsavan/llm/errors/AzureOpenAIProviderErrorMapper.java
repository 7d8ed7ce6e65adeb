/*
 * Turns a failed Azure OpenAI response into an LLMException. map reads code, type, param and
 * message from the JSON error object, classifies by code alone through mapErrorType, and falls
 * back to the HTTP status when the code is absent or unknown. All four fields go into
 * ProviderDetails together with the status, a filtered set of headers and the raw body, and
 * composeMessage builds the text.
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
 * Mapper for Azure OpenAI. Body shape is the OpenAI-compatible
 * {@code {"error": {...}}} envelope. Azure-specific codes such as
 * {@code DeploymentNotFound}, {@code InvalidApiVersionParameter}, and
 * {@code Unauthorized} extend the standard OpenAI code set.
 */
public class AzureOpenAIProviderErrorMapper implements ProviderErrorMapper {

    private static final Logger logger = LoggerFactory.getLogger(AzureOpenAIProviderErrorMapper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String providerId() {
        return "azure-openai";
    }

    @Override
    public LLMException map(int httpStatus, Map<String, String> responseHeaders, String responseBody,
                            String model, Throwable cause) {
        // All four stay null when the body is null, blank, not JSON or lacks an error object.
        String code = null;
        String type = null;
        String param = null;
        String message = null;

        try {
            if (responseBody != null && !responseBody.isBlank()) {
                JsonNode root = MAPPER.readTree(responseBody);
                JsonNode err = root.path("error");
                if (!err.isMissingNode()) {
                    // asText(null) returns null for a JSON null; a numeric code comes back as its
                    // digits, which match no case in mapErrorType.
                    if (err.has("code")) code = err.get("code").asText(null);
                    if (err.has("type")) type = err.get("type").asText(null);
                    if (err.has("param")) param = err.get("param").asText(null);
                    if (err.has("message")) message = err.get("message").asText(null);
                }
            }
        } catch (Exception e) {
            // Swallowing the failure keeps map from throwing on a non-JSON body; classification
            // then rests on the status alone.
            logger.debug("Azure OpenAI error body not parseable as JSON, falling back to status-based mapping: {}",
                    e.getMessage());
        }

        // Only the code is consulted. The type is stored but never used to classify, so a body
        // with type invalid_request_error and no code is classified by its status.
        ErrorType errorType = mapErrorType(code).orElseGet(() -> errorTypeFromHttpStatus(httpStatus));

        // A status of zero or below is stored as null, and a null body is stored as an empty
        // string.
        ProviderDetails details = ProviderDetails.builder("azure-openai")
                .providerCode(code)
                .providerType(type)
                .providerParam(param)
                .httpStatus(httpStatus > 0 ? httpStatus : null)
                .relevantHeaders(filterRelevantHeaders(responseHeaders))
                .rawBody(responseBody != null ? responseBody : "")
                .build();

        // The bracketed part of the text shows the code, not the type.
        String fullMessage = composeMessage(message, code, model, httpStatus);
        return new LLMException(fullMessage, cause, model, errorType, details);
    }

    @Override
    public Optional<ErrorType> mapErrorType(String providerCode) {
        // Null gives an empty result, so map falls back to the status.
        if (providerCode == null) return Optional.empty();
        return switch (providerCode) {
            // Matching is exact and case-sensitive, so deploymentnotfound maps to nothing.
            case "DeploymentNotFound" -> Optional.of(ErrorType.MODEL_NOT_FOUND);
            case "InvalidApiVersionParameter" -> Optional.of(ErrorType.INVALID_REQUEST);
            case "Unauthorized" -> Optional.of(ErrorType.AUTHENTICATION_FAILED);
            case "context_length_exceeded" -> Optional.of(ErrorType.CONTEXT_TOO_LONG);
            // Quota exhaustion is grouped with rate limiting as MODEL_OVERLOADED.
            case "rate_limit_exceeded", "insufficient_quota" ->
                Optional.of(ErrorType.MODEL_OVERLOADED);
            case "invalid_api_key", "authentication_error" ->
                Optional.of(ErrorType.AUTHENTICATION_FAILED);
            case "model_not_found" -> Optional.of(ErrorType.MODEL_NOT_FOUND);
            case "content_policy_violation", "content_filter" ->
                Optional.of(ErrorType.CONTENT_FILTERED);
            case "invalid_request_error" -> Optional.of(ErrorType.INVALID_REQUEST);
            default -> Optional.empty();
        };
    }

    /**
     * Examples: 500 and 503 give SERVER_ERROR, 403 gives AUTHENTICATION_FAILED, 429 gives
     * MODEL_OVERLOADED, 404 gives INVALID_REQUEST, and 0 or any 2xx or 3xx status gives UNKNOWN.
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
            // Keys are lower-cased before matching and storing, so case variants collapse to one
            // entry; x-ratelimit- is a prefix match that keeps every such header.
            String lower = entry.getKey().toLowerCase(Locale.ROOT);
            if (lower.equals("retry-after") || lower.equals("x-ms-request-id")
                    || lower.equals("apim-request-id") || lower.equals("azureml-model-deployment")
                    || lower.startsWith("x-ratelimit-")) {
                kept.put(lower, entry.getValue());
            }
        }
        return kept;
    }

    /**
     * Example: model gpt, status 429, code rate_limit_exceeded and no message give "Azure OpenAI
     * (gpt) HTTP 429 [rate_limit_exceeded]".
     */
    private static String composeMessage(String providerMessage, String code, String model, int httpStatus) {
        StringBuilder sb = new StringBuilder("Azure OpenAI ");
        if (model != null) sb.append('(').append(model).append(") ");
        sb.append("HTTP ").append(httpStatus);
        if (code != null) sb.append(" [").append(code).append(']');
        if (providerMessage != null) sb.append(": ").append(providerMessage);
        return sb.toString();
    }
}
