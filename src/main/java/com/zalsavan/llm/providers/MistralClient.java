/*
 * Builds a Mistral client on the shared OpenAI-compatible base. Every shorter constructor fills
 * its missing options with null, and temperature with 0.7, then delegates to the six-argument
 * constructor. That constructor passes the provider name, key variable name and both base URLs to
 * the superclass, then checks the key and logs.
 */
package com.zalsavan.llm.providers;

public class MistralClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://api.mistral.ai/v1";

    public MistralClient(String model) {
        // Only the model is given, so base URL, top-p, max tokens and API key all go through as
        // null.
        this(null, model, 0.7f, null, null, null);
    }

    public MistralClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public MistralClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public MistralClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public MistralClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public MistralClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        super("Mistral", model, temperature, topP, maxTokens, apiKey,
                "MISTRAL_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // This runs after super(...), which Java requires to come first.
        requireApiKey("Mistral", "MISTRAL_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() { return "mistral"; }
}
