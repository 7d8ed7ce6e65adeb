package com.zalsavan.llm.providers;

/**
 * Groq API client — thin subclass over
 * {@link AbstractOpenAICompatibleClient}.
 *
 * <p>Groq exposes an OpenAI-compatible REST surface but with its own
 * environment variable and default base URL. The entire wiring lives
 * in the shared base; this class simply supplies the defaults.
 */
public class GroqClient extends AbstractOpenAICompatibleClient {

    /**
     * Default handed to the superclass alongside the caller's baseUrl, which every shorter
     * constructor leaves null.
     */
    private static final String DEFAULT_BASE_URL = "https://api.groq.com/openai/v1";

    public GroqClient(String model) {
        this(null, model, 0.7f, null, null, null);
    }

    public GroqClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public GroqClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public GroqClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public GroqClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /**
     * All constructors end here. Unlike the LM Studio and llama.cpp clients, a key is required. It
     * is checked after super has resolved it from the argument or GROQ_API_KEY.
     */
    public GroqClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        super("Groq", model, temperature, topP, maxTokens, apiKey,
              "GROQ_API_KEY", DEFAULT_BASE_URL, baseUrl);
        requireApiKey("Groq", "GROQ_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "groq";
    }
}
