/*
 * Configures the shared OpenAI-compatible client for a vLLM server, defaulting to a local base URL
 * unless one is given. All constructors end in the six-argument one, which passes the display
 * name, the key's environment variable name and the URLs to the superclass. Unlike the hosted
 * clients, it does not call requireApiKey.
 */
package com.zalsavan.llm.providers;

public class VLLMClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "http://localhost:8000/v1";

    public VLLMClient(String model) {
        // Unset arguments default to temperature 0.7, with baseUrl, topP, maxTokens and apiKey
        // null.
        this(null, model, 0.7f, null, null, null);
    }

    public VLLMClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public VLLMClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public VLLMClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public VLLMClient(String baseUrl, String model,
                     float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public VLLMClient(String baseUrl, String model,
                     float temperature, Float topP,
                     Integer maxTokens, String apiKey) {
        super("vLLM", model, temperature, topP, maxTokens, apiKey,
              "VLLM_API_KEY", DEFAULT_BASE_URL, baseUrl);


        // There is no requireApiKey call before this, so construction goes ahead even when no key
        // is configured.
        logInitialization();
    }

    @Override
    protected String providerId() {
        // A short identifier, separate from the display name "vLLM".
        return "vllm";
    }
}
