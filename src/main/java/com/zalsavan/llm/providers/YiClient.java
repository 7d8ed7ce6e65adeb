/*
 * Builds a chat client for the Yi models on an OpenAI-compatible API. Every constructor funnels
 * into the six-argument one, which passes the model settings, the explicit key, the YI_API_KEY
 * variable name and a default endpoint to the superclass, then checks for an API key and logs the
 * setup.
 */
package com.zalsavan.llm.providers;

/**
 * Yi (零一万物) LLM client.
 *
 * <p>Supports the Yi model family from 01.AI with an OpenAI-compatible API.
 * Extends {@link AbstractOpenAICompatibleClient} for shared transport, tool calling,
 * and streaming logic.
 *
 * <p>The API key is read from the {@code YI_API_KEY} environment variable when not
 * passed explicitly.
 */
public class YiClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL = "https://api.lingyiwanwu.com/v1";

    public YiClient(String model) {
        // Uses a default temperature of 0.7 and leaves topP, maxTokens, baseUrl and apiKey null.
        this(null, model, 0.7f, null, null, null);
    }

    public YiClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public YiClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public YiClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public YiClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public YiClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        super("Yi", model, temperature, topP, maxTokens,
                apiKey, "YI_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // Runs after super has received both the explicit key and the YI_API_KEY variable name, so
        // the check applies to whichever key the superclass ended up with.
        requireApiKey("Yi", "YI_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        // Lower-case identifier this subclass reports to the shared base class.
        return "yi";
    }
}
