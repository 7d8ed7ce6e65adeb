package com.zalsavan.llm.providers;

/**
 * xAI Grok client. xAI's chat completions endpoint is OpenAI-compatible, so this
 * provider extends {@link AbstractOpenAICompatibleClient}; the only differences
 * from the base are the default base URL, the API key environment variable, and
 * the provider id.
 */
public class XAIGrokClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://api.x.ai/v1";

    public XAIGrokClient(String model) {
        this(null, model, 0.7F, null, null, null);
    }

    public XAIGrokClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public XAIGrokClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public XAIGrokClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /**
     * Same as the full constructor but without topP.
     */
    public XAIGrokClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public XAIGrokClient(String baseUrl, String model, float temperature, Float topP,
                         Integer maxTokens, String apiKey) {
        // The first argument is the display name. The key is read from XAI_API_KEY when apiKey is
        // null.
        super("xAI Grok", model, temperature, topP, maxTokens, apiKey,
              "XAI_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // Construction fails here if no API key was given or found.
        requireApiKey("XAI", "XAI_API_KEY");
        logInitialization();
    }

    /** Provider identifier of this client. */
    @Override
    protected String providerId() { return "xai"; }
}
