package com.zalsavan.llm.providers;

/**
 * Llama.cpp server client — thin subclass over
 * {@link AbstractOpenAICompatibleClient}.
 *
 * <p>Targets the default local {@code llama.cpp} HTTP endpoint. The
 * API key is resolved from {@code LLAMACPP_API_KEY} but is optional
 * for local deployments.
 */
public class LlamaCppServerClient extends AbstractOpenAICompatibleClient {

    /**
     * Local llama.cpp server on port 8080 under /v1, handed to the superclass; every shorter
     * constructor passes null for baseUrl.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/v1";

    public LlamaCppServerClient(String model) {
        this(null, model, 0.7f, null, null, null);
    }

    public LlamaCppServerClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public LlamaCppServerClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public LlamaCppServerClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public LlamaCppServerClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /**
     * Has no requireApiKey call, so construction succeeds with no LLAMACPP_API_KEY set. Every
     * shorter constructor funnels here, passing null for the settings it omits.
     */
    public LlamaCppServerClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        super("llama.cpp", model, temperature, topP, maxTokens, apiKey,
              "LLAMACPP_API_KEY", DEFAULT_BASE_URL, baseUrl);
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "llamacpp";
    }
}
