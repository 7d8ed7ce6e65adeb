/*
 * Configures the shared OpenAI-compatible client for Together.ai. Every constructor delegates to
 * the six-argument one, which hands the display name, the key's environment variable name, the
 * default base URL and any override to the superclass. It then requires an API key and logs the
 * setup.
 */
package com.zalsavan.llm.providers;

public class TogetherAIClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://api.together.xyz/v1";

    public TogetherAIClient(String model) {
        // Unset arguments default to temperature 0.7, with baseUrl, topP, maxTokens and apiKey
        // null.
        this(null, model, 0.7f, null, null, null);
    }

    public TogetherAIClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public TogetherAIClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public TogetherAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public TogetherAIClient(String baseUrl, String model,
                           float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public TogetherAIClient(String baseUrl, String model,
                           float temperature, Float topP,
                           Integer maxTokens, String apiKey) {
        super("Together.ai", model, temperature, topP, maxTokens, apiKey,
              "TOGETHER_API_KEY", DEFAULT_BASE_URL, baseUrl);

        // This check uses the label "Together", while the superclass was given "Together.ai".
        requireApiKey("Together", "TOGETHER_API_KEY");

        logInitialization();
    }

    @Override
    protected String providerId() {
        // A short identifier, separate from the display name.
        return "together";
    }
}
