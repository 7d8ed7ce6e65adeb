package com.zalsavan.llm.errors;

import com.zalsavan.exceptions.LLMException;

import java.util.Map;
import java.util.Optional;

/**
 * Per-provider mapper that converts the HTTP response from a remote LLM
 * provider into a fully-populated LLMException.
 *
 * <p>Implementations are loaded via ServiceLoader and registered in
 * META-INF/services/com.zalsavan.llm.errors.ProviderErrorMapper. Adding a
 * new provider = drop a new mapper class on the classpath.</p>
 *
 * <p>Mappers are stateless and thread-safe.</p>
 */
public interface ProviderErrorMapper {

    /**
     * The provider identifier this mapper handles. Convention: lowercase.
     *
     * Examples: "anthropic", "openai", "google", "bedrock".
     */
    String providerId();

    /**
     * Build a LLMException from the full HTTP response context. Always
     * populates {@code ProviderDetails}; never returns null.
     *
     * @param httpStatus      HTTP status code from the response.
     * @param responseHeaders raw HTTP response headers (case may vary).
     * @param responseBody    raw JSON body (may be null for non-JSON errors,
     *                        e.g. HTML 502 from a load balancer).
     * @param model           model id used in the request, propagated to
     *                        LLMException.modelName.
     * @param cause           optional underlying exception.
     * @return the new LLMException with populated ProviderDetails.
     */
    LLMException map(int httpStatus,
                     Map<String, String> responseHeaders,
                     String responseBody,
                     String model,
                     Throwable cause);

    /**
     * Map a provider-native error code (e.g. "overloaded_error") to the
     * component's normalized ErrorType taxonomy. Returns Optional.empty()
     * for unknown codes so callers can fall back to HTTP-status-based
     * mapping.
     */
    Optional<LLMException.ErrorType> mapErrorType(String providerCode);
}
