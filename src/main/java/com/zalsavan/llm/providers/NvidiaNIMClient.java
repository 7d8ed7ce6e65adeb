/*
 * Builds an NVIDIA NIM client on the shared OpenAI-compatible base. Every shorter constructor
 * fills its missing options with null, and temperature with 0.7, then delegates to the
 * six-argument constructor. That constructor passes the display name, key variable name and both
 * base URLs to the superclass, then checks the key and logs.
 */
package com.zalsavan.llm.providers;

public class NvidiaNIMClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://integrate.api.nvidia.com/v1";

    public NvidiaNIMClient(String model) {
        // Only the model is given, so base URL, top-p, max tokens and API key all go through as
        // null.
        this(null, model, 0.7f, null, null, null);
    }

    public NvidiaNIMClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public NvidiaNIMClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public NvidiaNIMClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public NvidiaNIMClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public NvidiaNIMClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        super("NVIDIA NIM", model, temperature, topP, maxTokens, apiKey,
                "NVIDIA_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // The label here is "NVIDIA" while super received "NVIDIA NIM"; both calls name the same
        // NVIDIA_API_KEY variable.
        requireApiKey("NVIDIA", "NVIDIA_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() { return "nvidia"; }
}
