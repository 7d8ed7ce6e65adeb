/*
 * Configures the shared OpenAI-compatible client for Hunyuan. Each constructor funnels into the
 * six-argument one, which passes the display name, the key's environment variable name, the
 * default base URL and any override to the superclass. It then requires an API key and logs the
 * setup.
 */
package com.zalsavan.llm.providers;

public class TencentHunyuanClient extends AbstractOpenAICompatibleClient {

    private static final String DEFAULT_BASE_URL =
            "https://api.hunyuan.cloud.tencent.com/v1";

    public TencentHunyuanClient(String model) {
        // Unset arguments default to temperature 0.7, with baseUrl, topP, maxTokens and apiKey all
        // null.
        this(null, model, 0.7f, null, null, null);
    }

    public TencentHunyuanClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public TencentHunyuanClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public TencentHunyuanClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public TencentHunyuanClient(String baseUrl, String model,
                               float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public TencentHunyuanClient(String baseUrl, String model,
                               float temperature, Float topP,
                               Integer maxTokens, String apiKey) {
        super("Hunyuan", model, temperature, topP, maxTokens, apiKey,
              "HUNYUAN_API_KEY", DEFAULT_BASE_URL, baseUrl);

        // Called only after super has received the explicit key and the environment variable name.
        requireApiKey("Hunyuan", "HUNYUAN_API_KEY");

        logInitialization();
    }

    @Override
    protected String providerId() {
        // A short identifier, distinct from the display name "Hunyuan" passed to super.
        return "hunyuan";
    }
}
