package com.zalsavan.llm.providers;

/**
 * Client for Alibaba Qwen via DashScope (Model Studio) using its
 * OpenAI-compatible endpoint.
 */
public class QwenCloudClient extends AbstractOpenAICompatibleClient {

    // Defaults to the international endpoint.
    private static final String DEFAULT_BASE_URL = "https://dashscope-intl.aliyuncs.com/compatible-mode/v1";

    // API key defaults to the DASHSCOPE_API_KEY environment variable
    public QwenCloudClient(String model) {
        // Passes null for baseUrl, topP, maxTokens and apiKey, with a temperature of 0.7.
        this(null, model, 0.7F, null, null, null);
    }

    public QwenCloudClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public QwenCloudClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a DashScope client with a top-p cap.
     * API key is read from DASHSCOPE_API_KEY environment variable.
     *
     * @param model The model to use (e.g., "qwen-max")
     * @param temperature Temperature for response generation (0.0 to 2.0)
     * @param topP Nucleus sampling cap (0.0 to 1.0)
     * @param maxTokens Maximum tokens to generate
     */
    public QwenCloudClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /**
     * Convenience form without top-p; it forwards null for topP.
     */
    public QwenCloudClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public QwenCloudClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        // The label is "DashScope", not "Qwen", and that label is what requireApiKey reports.
        super("DashScope", model, temperature, topP, maxTokens, apiKey, "DASHSCOPE_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // Runs after super so it checks the key the base class received.
        requireApiKey("DashScope", "DASHSCOPE_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        // The ID is "dashscope", matching the label rather than the class name.
        return "dashscope";
    }
}
