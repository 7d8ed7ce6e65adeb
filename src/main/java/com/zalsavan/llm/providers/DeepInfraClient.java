/*
 * Points the shared OpenAI-compatible client at DeepInfra's OpenAI-style path. All shorter
 * constructors delegate to the six-argument one, passing null for anything they do not take. That
 * constructor hands the display name, the DEEPINFRA_API_KEY variable name and the default base to
 * the superclass, checks for a key, and logs initialization.
 */
package com.zalsavan.llm.providers;

/**
 * DeepInfra model-serving client. DeepInfra exposes an OpenAI-compatible chat-completions endpoint,
 * so this is a thin subclass of {@link AbstractOpenAICompatibleClient} that only supplies the
 * provider's env-var names, base URL, and identity — the request/response handling is inherited
 * unchanged.
 */
public class DeepInfraClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://api.deepinfra.com/v1/openai";

    /** Creates a client with default base URL and parameters (temperature 0.7). */
    public DeepInfraClient(String model) {
        // The model-only constructor defaults the temperature to 0.7 and leaves the base URL,
        // top-p, max tokens and explicit key null.
        this(null, model, 0.7f, null, null, null);
    }

    /** Creates a client with default base URL and a custom temperature. */
    public DeepInfraClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    /** Creates a client with default base URL, a custom temperature, and max tokens. */
    public DeepInfraClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a client with default base URL, a custom temperature, a top-p nucleus-sampling cutoff,
     * and max tokens.
     */
    public DeepInfraClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /** Creates a client with a custom base URL, temperature, max tokens, and API key. */
    public DeepInfraClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /** Creates a client with a custom base URL, temperature, top-p, max tokens, and API key. */
    public DeepInfraClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens,
            String apiKey) {
        super("DeepInfra", model, temperature, topP, maxTokens, apiKey, "DEEPINFRA_API_KEY", DEFAULT_BASE_URL,
                baseUrl);
        // The key check comes after the superclass has been given both the explicit key and the
        // variable name, and before initialization is logged.
        requireApiKey("DeepInfra", "DEEPINFRA_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        // This lower-case identifier is separate from the display name "DeepInfra" passed to the
        // superclass.
        return "deepinfra";
    }
}
