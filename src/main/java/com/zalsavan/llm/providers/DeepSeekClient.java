/*
 * Configures the shared OpenAI-compatible client for DeepSeek. The shorter constructors fill in
 * defaults and chain to the six-argument one. That constructor passes the display name,
 * DEEPSEEK_API_KEY and the default base to the superclass, checks for a key, and logs
 * initialization. Whether streamed responses ask for usage depends on the configured base URL,
 * decided once per call to requestsStreamUsage.
 */
package com.zalsavan.llm.providers;

/**
 * DeepSeek model-serving client. DeepSeek exposes an OpenAI-compatible chat-completions endpoint,
 * so this is a thin subclass of {@link AbstractOpenAICompatibleClient} that supplies the
 * provider's env-var names, base URL, and identity, and asks for streamed usage only on the
 * default endpoint.
 */
public class DeepSeekClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://api.deepseek.com/v1";

    /** Creates a client with default base URL and parameters (temperature 0.7). */
    public DeepSeekClient(String model) {
        // The model-only constructor defaults the temperature to 0.7 and passes null for the base
        // URL, top-p, max tokens and explicit key.
        this(null, model, 0.7f, null, null, null);
    }

    /** Creates a client with default base URL and a custom temperature. */
    public DeepSeekClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    /** Creates a client with default base URL, a custom temperature, and max tokens. */
    public DeepSeekClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a client with default base URL, a custom temperature, a top-p nucleus-sampling cutoff,
     * and max tokens.
     */
    public DeepSeekClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /** Creates a client with a custom base URL, temperature, max tokens, and API key. */
    public DeepSeekClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /** Creates a client with a custom base URL, temperature, top-p, max tokens, and API key. */
    public DeepSeekClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens,
            String apiKey) {
        super("DeepSeek", model, temperature, topP, maxTokens, apiKey, "DEEPSEEK_API_KEY", DEFAULT_BASE_URL,
                baseUrl);
        // The key check follows the superclass constructor, which has received both the explicit
        // key and the variable name, and precedes the initialization log.
        requireApiKey("DeepSeek", "DEEPSEEK_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "deepseek";
    }

    /** Streamed usage is requested only when talking to the default endpoint. */
    @Override
    protected boolean requestsStreamUsage() {
        // Returns whatever ProviderStreams.isDefaultBaseUrl decides for the current baseUrl
        // against DEFAULT_BASE_URL, so a custom base given to the constructor can switch off the
        // streamed-usage request.
        return ProviderStreams.isDefaultBaseUrl(
                baseUrl, DEFAULT_BASE_URL);
    }
}
