package com.zalsavan.llm.providers;

/**
 * Cerebras LLM client implementation.
 *
 * <p>The Cerebras API is OpenAI-compatible.</p>
 */
public class CerebrasClient extends AbstractOpenAICompatibleClient {

    /**
     * This URL is used whenever the caller passes a null baseUrl.
     */
    private static final String DEFAULT_BASE_URL = "https://api.cerebras.ai/v1";

    /**
     * Creates a CerebrasClient with the specified model.
     *
     * @param model The model to use
     */
    public CerebrasClient(String model) {
        // Every constructor delegates to the full one. The default temperature is 0.7, and topP,
        // maxTokens and apiKey are null.
        this(null, model, 0.7f, null, null, null);
    }

    /**
     * Creates a CerebrasClient with the specified model and temperature.
     *
     * @param model The model to use
     * @param temperature Controls randomness in responses
     */
    public CerebrasClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    /**
     * Creates a CerebrasClient with the specified model, temperature, and max tokens.
     *
     * @param model The model to use
     * @param temperature Controls randomness in responses
     * @param maxTokens Maximum tokens to generate (null for no limit)
     */
    public CerebrasClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a CerebrasClient with full parameter control.
     *
     * @param model The model to use
     * @param temperature Controls randomness in responses
     * @param topP Nucleus sampling parameter
     * @param maxTokens Maximum tokens to generate (null for no limit)
     */
    public CerebrasClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /**
     * Creates a CerebrasClient with custom base URL.
     *
     * @param baseUrl Custom base URL (null for default Cerebras endpoint)
     * @param model The model to use
     * @param temperature Controls randomness in responses
     * @param maxTokens Maximum tokens to generate (null for no limit)
     * @param apiKey API key (null to use environment variable)
     */
    public CerebrasClient(String baseUrl, String model, float temperature,
                          Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /**
     * Creates a CerebrasClient with full configuration.
     */
    public CerebrasClient(String baseUrl, String model, float temperature, Float topP,
                   Integer maxTokens, String apiKey) {
        // The arguments are the display name, the environment variable to read when apiKey is
        // null, the default URL, and the caller's URL override.
        super(
                "Cerebras",
                model,
                temperature,
                topP,
                maxTokens,
                apiKey,
                "CEREBRAS_API_KEY",
                DEFAULT_BASE_URL,
                baseUrl
        );

        // This runs after super, so it sees the key the base class resolved from either the
        // argument or CEREBRAS_API_KEY.
        requireApiKey("Cerebras", "CEREBRAS_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        // The lowercase id is kept separate from the display name "Cerebras" passed to super.
        return "cerebras";
    }
}
