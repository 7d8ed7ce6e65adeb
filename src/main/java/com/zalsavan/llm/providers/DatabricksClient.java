/*
 * Configures the shared OpenAI-compatible client for Databricks serving endpoints. Every
 * convenience constructor fills in defaults and chains to the six-argument one. That constructor
 * gives the display name, the DATABRICKS_API_KEY variable name and the default base to the
 * superclass, checks that a key is available, and logs initialization.
 */
package com.zalsavan.llm.providers;

/**
 * Databricks model-serving client. Databricks exposes an OpenAI-compatible chat-completions
 * endpoint, so this is a thin subclass of {@link AbstractOpenAICompatibleClient} that only supplies
 * the provider's env-var names, base URL, and identity — the request/response handling is inherited
 * unchanged.
 */
public class DatabricksClient extends AbstractOpenAICompatibleClient {

    /** Placeholder default host; callers should supply their own workspace URL via {@code baseUrl}. */
    private static final String DEFAULT_BASE_URL = "https://example.cloud.databricks.com/serving-endpoints";

    /** Creates a client with default base URL and parameters (temperature 0.7). */
    public DatabricksClient(String model) {
        // The convenience constructors pass null for the base URL, top-p, max tokens and explicit
        // key, so only the values they are given differ from the defaults.
        this(null, model, 0.7f, null, null, null);
    }

    /** Creates a client with default base URL and a custom temperature. */
    public DatabricksClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    /** Creates a client with default base URL, a custom temperature, and max tokens. */
    public DatabricksClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a client with default base URL, a custom temperature, a top-p nucleus-sampling cutoff,
     * and max tokens.
     */
    public DatabricksClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /** Creates a client with a custom base URL, temperature, max tokens, and API key. */
    public DatabricksClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /** Creates a client with a custom base URL, temperature, top-p, max tokens, and API key. */
    public DatabricksClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens,
            String apiKey) {
        super("Databricks", model, temperature, topP, maxTokens, apiKey, "DATABRICKS_API_KEY", DEFAULT_BASE_URL,
                baseUrl);
        // The key check runs after the superclass constructor has received both the explicit key
        // and the variable name, and before initialization is logged.
        requireApiKey("Databricks", "DATABRICKS_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        // This identifier is returned to the shared client code; it is separate from the display
        // name "Databricks" given to the superclass.
        return "databricks";
    }
}
