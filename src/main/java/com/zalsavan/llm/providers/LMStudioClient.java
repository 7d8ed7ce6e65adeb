/*
 * Builds an LM Studio client in which every shorter constructor delegates to the six-argument one,
 * supplying null for the base URL, top-p, max tokens and API key, and 0.7 as the temperature where
 * none is given. The full constructor passes a display name, the key's environment variable and
 * the local default URL, together with any caller URL, to the shared base class.
 */
package com.zalsavan.llm.providers;

/**
 * LM Studio local client — thin subclass over
 * {@link AbstractOpenAICompatibleClient}.
 *
 * <p>Targets the default LM Studio HTTP endpoint. API key is resolved
 * from {@code LMSTUDIO_API_KEY} but is optional.
 */
public class LMStudioClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "http://localhost:1234/v1";

    public LMStudioClient(String model) {
        this(null, model, 0.7f, null, null, null);
    }

    public LMStudioClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public LMStudioClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public LMStudioClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public LMStudioClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public LMStudioClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        super("LM Studio", model, temperature, topP, maxTokens, apiKey,
              "LMSTUDIO_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // Unlike the Groq client, there is no requireApiKey call here, so construction proceeds
        // even without a key.
        logInitialization();
    }

    @Override
    protected String providerId() {
        // This lowercase id is separate from the display name "LM Studio" passed to super.
        return "lmstudio";
    }
}
