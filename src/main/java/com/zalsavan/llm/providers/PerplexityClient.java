package com.zalsavan.llm.providers;

/**
 * Perplexity client on the shared OpenAI-compatible base, with no provider-specific headers.
 */
public class PerplexityClient extends AbstractOpenAICompatibleClient {
    private static final String DEFAULT_BASE_URL = "https://api.perplexity.ai";
    
    public PerplexityClient(String model) {
        // Passes null for baseUrl, topP, maxTokens and apiKey, with a temperature of 0.7.
        this(null, model, 0.7F, null, null, null);
    }
    
    public PerplexityClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }
    
    public PerplexityClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a Perplexity client with a top-p cap.
     * API key is read from PERPLEXITY_API_KEY environment variable.
     *
     * @param model The model to use
     * @param temperature Temperature for response generation (0.0 to 2.0)
     * @param topP Nucleus sampling cap (0.0 to 1.0)
     * @param maxTokens Maximum tokens to generate
     */
    public PerplexityClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public PerplexityClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public PerplexityClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        // The "Perplexity" label and env var name are passed both to super and to requireApiKey
        // below.
        super("Perplexity", model, temperature, topP, maxTokens, apiKey, "PERPLEXITY_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // Runs after super so it checks the key the base class received.
        requireApiKey("Perplexity", "PERPLEXITY_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        // Provider ID string as returned here; it is not derived from the class name.
        return "perplexity";
    }
}
