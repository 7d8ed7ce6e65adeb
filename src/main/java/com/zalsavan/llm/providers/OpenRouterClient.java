package com.zalsavan.llm.providers;

import com.zalsavan.config.EnvLoader;

import java.util.Locale;

import okhttp3.Request;

/**
 * OpenRouter client built on the shared OpenAI-compatible base. It adds only attribution and beta
 * headers.
 */
public class OpenRouterClient extends AbstractOpenAICompatibleClient {
    private static final String DEFAULT_BASE_URL = "https://openrouter.ai/api/v1";

    // Optional site attribution headers
    private final String siteUrl;
    private final String siteName;

    // Anthropic fine-grained tool streaming beta header
    private boolean fineGrainedToolStreaming;
    public static final String BETA_FINE_GRAINED_TOOL_STREAMING = "fine-grained-tool-streaming-2025-05-14";

    /**
     * Checks if model ID refers to a Claude model on OpenRouter.
     */
    static boolean isClaudeModel(String modelId) {
        // Null or blank IDs never count as Claude models.
        if (modelId == null || modelId.isBlank()) return false;
        // Locale.ROOT keeps the match independent of the JVM default locale, for example a Turkish
        // locale that lowercases "I" differently.
        String s = modelId.toLowerCase(Locale.ROOT);
        // Loose substring match: "anthropic/claude-sonnet-4" matches, and so does any ID merely
        // containing "opus" or "haiku".
        return s.contains("claude") || s.contains("anthropic")
            || s.contains("haiku") || s.contains("sonnet") || s.contains("opus");
    }

    public OpenRouterClient(String model) {
        // Defaults are temperature 0.7 and no top-p, token cap, explicit key or site headers.
        this(model, 0.7F, null, null, null, null, null);
    }

    public OpenRouterClient(String model, float temperature) {
        this(model, temperature, null, null, null, null, null);
    }

    public OpenRouterClient(String model, float temperature, Integer maxTokens) {
        this(model, temperature, null, maxTokens, null, null, null);
    }

    /**
     * Creates an OpenRouter client with a top-p cap.
     * API key is read from OPENROUTER_API_KEY environment variable.
     *
     * @param model The model to use (e.g., "anthropic/claude-sonnet-4")
     * @param temperature Temperature for response generation (0.0 to 2.0)
     * @param topP Nucleus sampling cap (0.0 to 1.0)
     * @param maxTokens Maximum tokens to generate
     */
    public OpenRouterClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(model, temperature, topP, maxTokens, null, null, null);
    }

    /**
     * Creates an OpenRouter client with optional API key and site attribution headers.
     *
     * @param model The model to use (e.g., "anthropic/claude-sonnet-4")
     * @param temperature Temperature for response generation (0.0 to 2.0)
     * @param maxTokens Maximum tokens to generate
     * @param apiKey OpenRouter API key (optional - if null, uses OPENROUTER_API_KEY env var)
     * @param siteUrl Optional URL for OpenRouter rankings (HTTP-Referer header)
     * @param siteName Optional name for OpenRouter rankings (X-Title header)
     */
    public OpenRouterClient(String model, float temperature, Integer maxTokens,
                          String apiKey, String siteUrl, String siteName) {
        this(model, temperature, null, maxTokens, apiKey, siteUrl, siteName);
    }

    /**
     * Creates an OpenRouter client with a top-p cap and optional site attribution headers.
     *
     * @param topP Nucleus sampling cap (0.0 to 1.0)
     */
    public OpenRouterClient(String model, float temperature, Float topP, Integer maxTokens,
                          String apiKey, String siteUrl, String siteName) {
        // Passes null as the base URL override; no constructor here accepts one.
        super("OpenRouter", model, temperature, topP, maxTokens, apiKey, "OPENROUTER_API_KEY", DEFAULT_BASE_URL, null);
        // Runs after super so it checks the key the base class received.
        requireApiKey("OpenRouter", "OPENROUTER_API_KEY");
        // Site attribution headers: explicit value, then env var, else none.
        this.siteUrl = resolveEnv(siteUrl, "OPENROUTER_SITE_URL");
        this.siteName = resolveEnv(siteName, "OPENROUTER_SITE_NAME");
        // Auto-enable fine-grained tool streaming for Claude models on OpenRouter
        this.fineGrainedToolStreaming = isClaudeModel(model);
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "openrouter";
    }

    @Override
    protected void addProviderHeaders(Request.Builder requestBuilder) {
        // OpenRouter site attribution headers
        if (siteUrl != null) {
            // header() replaces any existing value, so each attribution header appears at most
            // once.
            requestBuilder.header("HTTP-Referer", siteUrl);
        }
        if (siteName != null) {
            requestBuilder.header("X-Title", siteName);
        }
        // Anthropic fine-grained tool streaming beta
        if (fineGrainedToolStreaming) {
            // Added whenever the flag is set, regardless of the current model ID.
            requestBuilder.header("x-anthropic-beta", BETA_FINE_GRAINED_TOOL_STREAMING);
        }
    }

    /**
     * Enable or disable the fine-grained tool streaming beta header for Claude models.
     *
     * @param enabled true to enable, false to disable
     * @return this client for chaining
     */
    public OpenRouterClient setFineGrainedToolStreaming(boolean enabled) {
        // Affects only requests built after this call.
        this.fineGrainedToolStreaming = enabled;
        return this;
    }

    /**
     * Check if fine-grained tool streaming is enabled.
     */
    public boolean isFineGrainedToolStreamingEnabled() {
        return fineGrainedToolStreaming;
    }

    /** Resolves a configuration value, preferring the explicit value, then an env var (EnvLoader). */
    private static String resolveEnv(String value, String envVar) {
        // A blank explicit value falls back to the env var. A blank env value becomes null, so no
        // header is added.
        if (value != null && !value.isBlank()) return value;
        String env = EnvLoader.get(envVar);
        return (env == null || env.isBlank()) ? null : env;
    }
}
