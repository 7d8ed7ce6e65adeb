/*
 * Configures the shared OpenAI-compatible client for the Fireworks inference endpoint. Every
 * shorter constructor chains to the six-argument one with nulls for what it omits. That
 * constructor gives the display name, FIREWORKS_API_KEY and the default base to the superclass,
 * checks for a key, and logs initialization. requestsStreamUsage compares the configured base with
 * the default, so streamed usage is asked for only on the provider's own endpoint.
 */
package com.zalsavan.llm.providers;

/**
 * Fireworks.ai model-serving client. Fireworks exposes an OpenAI-compatible chat-completions
 * endpoint, so this is a thin subclass of {@link AbstractOpenAICompatibleClient} that supplies
 * the provider's env-var names, base URL, and identity, and asks for streamed usage only on the
 * default endpoint.
 */
public class FireworksAIClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://api.fireworks.ai/inference/v1";

    /** Creates a client with default base URL and parameters (temperature 0.7). */
    public FireworksAIClient(String model) {
        // The model-only constructor defaults the temperature to 0.7 and leaves the base URL,
        // top-p, max tokens and explicit key null.
        this(null, model, 0.7f, null, null, null);
    }

    /** Creates a client with default base URL and a custom temperature. */
    public FireworksAIClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    /** Creates a client with default base URL, a custom temperature, and max tokens. */
    public FireworksAIClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a client with default base URL, a custom temperature, a top-p nucleus-sampling cutoff,
     * and max tokens.
     */
    public FireworksAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /** Creates a client with a custom base URL, temperature, max tokens, and API key. */
    public FireworksAIClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /** Creates a client with a custom base URL, temperature, top-p, max tokens, and API key. */
    public FireworksAIClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens,
            String apiKey) {
        super("Fireworks.ai", model, temperature, topP, maxTokens, apiKey, "FIREWORKS_API_KEY", DEFAULT_BASE_URL,
                baseUrl);
        // The key check runs once the superclass holds the explicit key and the variable name, and
        // before initialization is logged.
        requireApiKey("Fireworks", "FIREWORKS_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "fireworks";
    }

    /** Streamed usage is requested only when talking to the default endpoint. */
    @Override
    protected boolean requestsStreamUsage() {
        // The decision is delegated to ProviderStreams.isDefaultBaseUrl with the current baseUrl
        // and DEFAULT_BASE_URL, so a custom base passed to the constructor can turn the
        // streamed-usage request off.
        return ProviderStreams.isDefaultBaseUrl(
                baseUrl, DEFAULT_BASE_URL);
    }
}
