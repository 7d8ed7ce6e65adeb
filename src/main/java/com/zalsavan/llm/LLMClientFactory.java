/*
 * Turns a provider name, model and sampling values into a concrete LLMClient, choosing the client
 * class by normalized provider name and its aliases. Every entry point ends in the six-argument
 * create: the shorter overloads fill in null maxTokens, null topP and default settings, and
 * fromSpec, fromSpecSource, fromAnnotation and fromLLMSpec first map role metadata or annotation
 * values onto those arguments. That create validates the model, then rejects any non-default
 * LLMClientSettings the chosen provider would not use, and only then dispatches. Most per-provider
 * helpers just call a constructor, while Ollama, OpenAI, LM Studio, llama.cpp and vLLM also read
 * base URLs or keys through EnvLoader.
 */
package com.zalsavan.llm;

import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.config.KeyStore;
import com.zalsavan.llm.providers.AnthropicClient;
import com.zalsavan.llm.providers.AzureOpenAIClient;
import com.zalsavan.llm.providers.BedrockClient;
import com.zalsavan.llm.providers.CerebrasClient;
import com.zalsavan.llm.providers.CohereClient;
import com.zalsavan.llm.providers.DatabricksClient;
import com.zalsavan.llm.providers.DeepInfraClient;
import com.zalsavan.llm.providers.DeepSeekClient;
import com.zalsavan.llm.providers.FireworksAIClient;
import com.zalsavan.llm.providers.GeminiClient;
import com.zalsavan.llm.providers.GroqClient;
import com.zalsavan.llm.providers.HuggingFaceClient;
import com.zalsavan.llm.providers.LMStudioClient;
import com.zalsavan.llm.providers.LlamaCppServerClient;
import com.zalsavan.llm.providers.MiniMaxClient;
import com.zalsavan.llm.providers.MistralClient;
import com.zalsavan.llm.providers.NvidiaNIMClient;
import com.zalsavan.llm.providers.OllamaClient;
import com.zalsavan.llm.providers.OpenAIClient;
import com.zalsavan.llm.providers.OpenRouterClient;
import com.zalsavan.llm.providers.PerplexityClient;
import com.zalsavan.llm.providers.QwenCloudClient;
import com.zalsavan.llm.providers.ReplicateClient;
import com.zalsavan.llm.providers.TencentHunyuanClient;
import com.zalsavan.llm.providers.TogetherAIClient;
import com.zalsavan.llm.providers.VLLMClient;
import com.zalsavan.llm.providers.VertexAIClient;
import com.zalsavan.llm.providers.WatsonxClient;
import com.zalsavan.llm.providers.XAIGrokClient;
import com.zalsavan.llm.providers.YiClient;
import com.zalsavan.llm.providers.ZhipuAIClient;
import com.zalsavan.metadata.RoleSpecReader;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating LLM clients based on provider configuration.
 *
 * <p>Creates the appropriate LLM client from a provider name, from role metadata,
 * or from an @LLMSpec annotation. A null provider falls back to Ollama.
 *
 * <p><b>Supported providers:</b> ollama, openai, anthropic, gemini, groq, mistral, cohere,
 * openrouter, azure, bedrock, huggingface, zhipu, minimax, cerebras, nvidia, deepinfra,
 * fireworks, together, xai, watsonx, vertexai, replicate, deepseek, lmstudio, perplexity,
 * databricks, qwen, llamacpp, vllm, hunyuan, yi.
 *
 * @see RoleSpecReader.RoleSpec
 */
public final class LLMClientFactory {

    /**
     * Shared by all static methods: debug traces for each creation and one warning for unapplied
     * annotation fields.
     */
    private static final Logger logger = LoggerFactory.getLogger(LLMClientFactory.class);

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private LLMClientFactory() {}

    /**
     * Creates an LLM client based on provider name and configuration.
     *
     * @param provider Provider name (openai, anthropic, gemini, ollama, lmstudio, etc.)
     * @param model Model name (e.g., "gpt-4o", "claude-3-sonnet-20240229", "gemini-1.5-pro")
     * @param temperature Generation temperature
     * @return LLM client instance
     * @throws IllegalArgumentException if provider is unknown or model is null
     */
    public static LLMClient create(String provider, String model, float temperature) {
        // Passes null maxTokens so the chain reaches the full create with client defaults for
        // tokens, topP and settings.
        return create(provider, model, temperature, null);
    }

    /**
     * Creates an LLM client with explicit maxTokens.
     *
     * @param provider Provider name (openai, anthropic, gemini, bedrock, azure, etc.)
     * @param model Model name identifier
     * @param temperature Generation temperature
     * @param maxTokens Maximum tokens to generate (null for default)
     * @return LLM client instance
     * @throws IllegalArgumentException if provider is unknown or model is null
     */
    public static LLMClient create(String provider, String model, float temperature, Integer maxTokens) {
        // Adds a null topP and continues down the overload chain.
        return create(provider, model, temperature, maxTokens, null);
    }

    /**
     * Creates an LLM client with explicit maxTokens and topP.
     *
     * @param provider Provider name
     * @param model Model name identifier
     * @param temperature Generation temperature
     * @param maxTokens Maximum tokens to generate (null for default)
     * @param topP Nucleus sampling parameter (null for default)
     * @return LLM client instance
     * @throws IllegalArgumentException if provider is unknown or model is null
     */
    public static LLMClient create(String provider, String model, float temperature, Integer maxTokens, Float topP) {
        // Default settings never trip the provider checks in the full create, so these shorter
        // overloads accept any known provider.
        return create(provider, model, temperature, maxTokens, topP, LLMClientSettings.defaults());
    }

    /**
     * Creates an LLM client with explicit maxTokens, topP, AND {@link LLMClientSettings} — the
     * transport overrides (endpoint, API-key env indirection, timeout, frequency / presence
     * penalties) and the provider-specific options.
     *
     * <p>{@link #create(String, String, float, Integer, Float)} delegates here with
     * {@link LLMClientSettings#defaults()}.</p>
     *
     * <p>Non-default settings are only accepted for providers whose client wires them:
     * numCtx, think, keepAlive and format for Ollama; reasoningBudgetTokens for Anthropic;
     * reasoning for OpenAI, Anthropic and Ollama; the transport overrides for OpenAI and Ollama.
     * Other providers throw {@link IllegalArgumentException} rather than silently dropping the
     * value. Unknown providers also throw.</p>
     *
     * @param provider provider name (see class-level list)
     * @param model model name identifier
     * @param temperature generation temperature
     * @param maxTokens maximum tokens to generate (null for default)
     * @param topP nucleus sampling parameter (null for default)
     * @param settings optional overrides (see {@link LLMClientSettings}); null means defaults
     * @return a new {@link LLMClient} instance
     * @throws IllegalArgumentException on unknown provider, null/blank model, or
     *         non-default {@code settings} on a non-wired provider
     */
    public static LLMClient create(String provider, String model, float temperature,
                                   Integer maxTokens, Float topP, LLMClientSettings settings) {
        // The model check runs before the provider is looked at, so a blank model fails with this
        // message even when the provider is unknown.
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("Model name cannot be null or blank");
        }

        // A null settings argument behaves exactly like LLMClientSettings.defaults().
        LLMClientSettings resolved = (settings == null) ? LLMClientSettings.defaults() : settings;
        // Lowercases with the root locale, then trims, so " OpenAI " becomes "openai"; a null
        // provider is treated as "ollama" and therefore passes the Ollama-only checks below.
        String normalizedProvider = provider != null ? provider.toLowerCase(Locale.ROOT).trim() : "ollama";

        // Reject settings the chosen provider would silently ignore.
        if (resolved.numCtx() != 0 && !"ollama".equals(normalizedProvider)) {
            // These checks run before the switch, so an unknown provider with numCtx set gets this
            // settings error instead of the unknown-provider one; messages quote the caller's raw
            // provider string, not the normalized one.
            throw new IllegalArgumentException(
                    "@LLMSpec numCtx is only wired for provider 'ollama', not '" + provider + "'.");
        }
        // Any think value other than DEFAULT counts as set, including an explicit choice to
        // disable thinking.
        if (resolved.think() != LLMSpec.Think.DEFAULT && !"ollama".equals(normalizedProvider)) {
            throw new IllegalArgumentException(
                    "@LLMSpec think is only wired for provider 'ollama', not '" + provider + "'.");
        }
        // keepAlive and format use the empty string as their unset value.
        if (!resolved.keepAlive().isEmpty() && !"ollama".equals(normalizedProvider)) {
            throw new IllegalArgumentException(
                    "@LLMSpec keepAlive is only wired for provider 'ollama', not '" + provider + "'.");
        }
        if (!resolved.format().isEmpty() && !"ollama".equals(normalizedProvider)) {
            throw new IllegalArgumentException(
                    "@LLMSpec format is only wired for provider 'ollama', not '" + provider + "'.");
        }
        // -1 is the unset value for the budget; both "anthropic" and its alias "claude" accept it.
        if (resolved.reasoningBudgetTokens() != -1 && !isAnthropic(normalizedProvider)) {
            throw new IllegalArgumentException(
                    "@LLMSpec reasoningBudgetTokens is only wired for provider anthropic, not '" + provider + "'.");
        }
        // Reasoning is accepted for openai, anthropic, claude and ollama, so a reasoning value
        // alone does not make Gemini or others usable here.
        if (resolved.reasoning() != LLMSpec.Reasoning.DEFAULT && !isReasoningProvider(normalizedProvider)) {
            throw new IllegalArgumentException(
                    "@LLMSpec reasoning is only wired for providers openai, anthropic, ollama, not '"
                            + provider + "'.");
        }
        // Reasoning fields are excluded from this broader check, since they were validated just
        // above; because the field-specific checks throw first, a misplaced Ollama field is
        // reported by its own message rather than this one.
        if (hasNonDefaultTransport(resolved) && !isTransportProvider(normalizedProvider)) {
            throw new IllegalArgumentException(
                    "@LLMSpec endpoint/apiKeyEnv/timeoutMs/frequencyPenalty/presencePenalty are not wired "
                            + "for provider '" + provider + "' (TAN-3637 Phase 1: openai, ollama).");
        }

        // Logs the normalized provider and the resolved settings, never the raw argument.
        logger.debug("Creating LLM client: provider={}, model={}, temperature={}, topP={}, settings={}",
                normalizedProvider, model, temperature, topP, resolved);

        // Only Ollama, OpenAI and Anthropic receive the settings object; for every other case the
        // checks above leave only default settings, so nothing is dropped.
        LLMClient client = switch (normalizedProvider) {
            case "ollama" -> createOllamaClient(model, temperature, topP, maxTokens, resolved);
            case "openai" -> createOpenAIClient(model, temperature, topP, maxTokens, resolved);
            case "anthropic", "claude" -> createAnthropicClient(model, temperature, topP, maxTokens, resolved);
            case "gemini", "google" -> createGeminiClient(model, temperature, topP, maxTokens);
            case "groq" -> createGroqClient(model, temperature, topP, maxTokens);
            case "mistral" -> createMistralClient(model, temperature, topP, maxTokens);
            case "cohere" -> createCohereClient(model, temperature, topP, maxTokens);
            case "openrouter" -> createOpenRouterClient(model, temperature, topP, maxTokens);
            case "azure", "azure-openai", "azureopenai" -> createAzureOpenAIClient(model, temperature, topP, maxTokens);
            case "bedrock", "aws" -> createBedrockClient(model, temperature, topP, maxTokens);
            case "huggingface", "hf" -> createHuggingFaceClient(model, temperature, topP, maxTokens);
            case "zhipu", "glm" -> createZhipuAIClient(model, temperature, topP, maxTokens);
            case "minimax" -> createMiniMaxClient(model, temperature, topP, maxTokens);
            case "cerebras" -> createCerebrasClient(model, temperature, topP, maxTokens);
            case "nvidia", "nvidia-nim", "nim" -> createNvidiaNIMClient(model, temperature, topP, maxTokens);
            case "deepinfra", "deep-infra" -> createDeepInfraClient(model, temperature, topP, maxTokens);
            case "fireworks", "fireworksai", "fireworks-ai" -> createFireworksAIClient(model, temperature, topP, maxTokens);
            case "together", "togetherai", "together-ai" -> createTogetherAIClient(model, temperature, topP, maxTokens);
            case "xai", "grok", "xai-grok" -> createXAIGrokClient(model, temperature, topP, maxTokens);
            case "watsonx", "ibm" -> createWatsonxClient(model, temperature, topP, maxTokens);
            case "vertexai", "vertex-ai", "vertex" -> createVertexAIClient(model, temperature, topP, maxTokens);
            case "replicate" -> createReplicateClient(model, temperature, topP, maxTokens);
            case "deepseek" -> createDeepSeekClient(model, temperature, topP, maxTokens);
            case "lmstudio", "lm-studio" -> createLMStudioClient(model, temperature, topP, maxTokens);
            case "perplexity", "pplx" -> createPerplexityClient(model, temperature, topP, maxTokens);
            case "databricks", "mosaic" -> createDatabricksClient(model, temperature, topP, maxTokens);
            case "qwen", "dashscope", "alibaba" -> createQwenCloudClient(model, temperature, topP, maxTokens);
            case "llamacpp", "llama-cpp", "llama.cpp" -> createLlamaCppServerClient(model, temperature, topP, maxTokens);
            case "vllm" -> createVLLMClient(model, temperature, topP, maxTokens);
            case "hunyuan", "tencent", "tencent-hunyuan" -> createTencentHunyuanClient(model, temperature, topP, maxTokens);
            case "yi", "01ai", "01.ai" -> createYiClient(model, temperature, topP, maxTokens);
            // Reached only for names that match no label or alias.
            default -> throw new IllegalArgumentException(
                    "Unknown LLM provider: " + provider + ". " +
                    "Supported providers: ollama, openai, anthropic, gemini, groq, mistral, cohere, " +
                    "openrouter, azure, bedrock, huggingface, zhipu, minimax, " +
                    "nvidia, xai, vertexai, replicate, deepseek, lmstudio, " +
                    "perplexity, databricks, qwen, llamacpp, vllm, hunyuan, yi, " +
                    "cerebras, togetherai, fireworks, deepinfra, watsonx");
        };

        // Logged only after the client constructor returned without throwing.
        logger.debug("Created {} client for model: {}", normalizedProvider, model);
        return client;
    }

    /**
     * Creates an LLM client based on role metadata from a @RoleSpec-annotated class.
     *
     * <p>If the metadata contains LLM configuration from @LLMSpec, uses that.
     * Otherwise returns null (caller should use default/fallback).
     *
     * @param metadata Role metadata from RoleSpecReader
     * @return LLM client, or null if no LLM config or no model in metadata
     */
    public static LLMClient fromSpec(RoleSpecReader.RoleSpec metadata) {
        // A missing or spec-less metadata object yields null rather than an exception, leaving the
        // fallback choice to the caller.
        if (metadata == null || !metadata.hasLlmSpec()) {
            logger.debug("No LLM config in metadata");
            return null;
        }

        String provider = metadata.getLlmProvider();
        String model = metadata.getLlmModel();
        float temperature = metadata.getLlmTemperature();
        int maxTokens = metadata.getLlmMaxTokens();
        float topP = metadata.getLlmTopP();

        // A blank model returns null here, whereas create would throw for the same input.
        if (model == null || model.isBlank()) {
            logger.debug("LLM model is empty in metadata");
            return null;
        }

        // maxTokens of 0 or less becomes null and a topP exactly equal to 1.0f becomes null, so
        // both fall back to client defaults; e.g. maxTokens 0 and topP 1.0 give create(p, m, t,
        // null, null, …). Only think, reasoning and the reasoning budget come from metadata, and
        // the other fields are fixed literals, so a non-default think on a non-Ollama provider
        // still throws from create.
        return create(provider, model, temperature,
                maxTokens > 0 ? maxTokens : null,
                topP != 1.0f ? topP : null,
                new LLMClientSettings("", "", LLMClientSettings.DEFAULT_TIMEOUT_MS, 0f, 0f, 0,
                        metadata.getLlmThink(), "", "",
                        metadata.getLlmReasoning(),
                        metadata.getLlmReasoningBudgetTokens()));
    }

    /**
     * Creates an LLM client from an {@link LLMSpecSource}.
     *
     * <p>Maps the source values to LLM client configuration; temperature defaults to 0.7
     * when null.
     *
     * @param config configuration source (null returns null)
     * @param provider provider name (e.g., "openai", "ollama", "anthropic")
     * @return LLM client, or null if config or its model is null
     */
    public static LLMClient fromSpecSource(LLMSpecSource config, String provider) {
        // Only a null model returns null; a blank model is passed on and makes create throw.
        if (config == null || config.model() == null) {
            return null;
        }
        // A missing temperature becomes 0.7f, and only the reasoning fields are carried into
        // settings, so reasoning on a provider outside the four accepted names throws.
        Float temp = config.temperature();
        return create(
                provider,
                config.model(),
                temp != null ? temp : 0.7f,
                null,
                null,
                LLMClientSettings.defaults().withReasoning(
                        config.reasoning(), config.reasoningBudgetTokens()));
    }

    /**
     * Creates an LLM client from a class's {@link RoleSpec @RoleSpec} annotation
     * &rarr; {@link com.zalsavan.annotations.LLMSpec}.
     *
     * <p>Primary factory method for annotation-based LLM configuration:
     * <ol>
     *   <li>Checks if class has @RoleSpec (reads nested {@code @LLMSpec llm}).</li>
     *   <li>Extracts provider, model, temperature, maxTokens, topP from that.</li>
     *   <li>Creates appropriate LLM client via provider factory.</li>
     * </ol>
     *
     * <p>The unapplied fields ({@code fallbackModel}, {@code streaming}, {@code systemPrompt})
     * are warn-logged and ignored.
     *
     * @param clazz Role/agent class to inspect
     * @return LLM client configured from @LLMSpec, or null if the class has no LLM config
     */
    public static LLMClient fromAnnotation(Class<?> clazz) {
        // A null class returns null, like a class with no annotation.
        if (clazz == null) return null;

        // Classes without @RoleSpec give null so callers can choose their own default.
        RoleSpec roleSpec = clazz.getAnnotation(RoleSpec.class);
        if (roleSpec == null) {
            logger.debug("No @RoleSpec annotation on {}", clazz.getSimpleName());
            return null;
        }

        // The nested @LLMSpec is always present on @RoleSpec, so an unconfigured spec is detected
        // by its blank model.
        LLMSpec llmSpec = roleSpec.llm();
        String model = llmSpec.model();
        if (model == null || model.isBlank()) {
            logger.debug("No LLM model configured in @RoleSpec for {}", clazz.getSimpleName());
            return null;
        }

        // fallbackModel, streaming and systemPrompt are not applied; warn when they are set.
        if (!llmSpec.fallbackModel().isBlank() || llmSpec.streaming() || !llmSpec.systemPrompt().isBlank()) {
            // These fields are only warned about; the client is still created without them.
            logger.warn("Ignoring Phase 2 @LLMSpec fields on {} (fallbackModel/streaming/systemPrompt) — TAN-3637",
                    clazz.getSimpleName());
        }

        logger.debug("Creating LLM from @RoleSpec on {}", clazz.getSimpleName());
        // All remaining mapping and validation happens in fromLLMSpec and create.
        return fromLLMSpec(llmSpec);
    }

    /** Converts an {@link LLMSpec} into a concrete client via the provider factory. */
    static LLMClient fromLLMSpec(LLMSpec llmSpec) {
        // The provider enum constant's name is lowercased with the root locale, so it must spell
        // one of the switch labels or aliases in create to resolve.
        String provider = llmSpec.provider().name().toLowerCase(Locale.ROOT);
        String model = llmSpec.model();
        float temperature = llmSpec.temperature();
        int maxTokens = llmSpec.maxTokens();
        float topP = llmSpec.topP();
        // Unlike fromSpec, every extra field of the annotation is carried over, so transport or
        // Ollama options on the wrong provider make create throw.
        LLMClientSettings extras = LLMClientSettings.from(llmSpec);

        logger.debug("Creating LLM from @LLMSpec: provider={}, model={}, temperature={}, maxTokens={}, topP={}, "
                        + "endpoint={}, apiKeyEnv={}, timeoutMs={}, frequencyPenalty={}, presencePenalty={}, "
                        + "numCtx={}, think={}, keepAlive={}, format={}, reasoning={}, reasoningBudgetTokens={}",
                provider, model, temperature, maxTokens, topP,
                extras.endpoint(), extras.apiKeyEnv(), extras.timeoutMs(),
                extras.frequencyPenalty(), extras.presencePenalty(),
                extras.numCtx(), extras.think(), extras.keepAlive(), extras.format(),
                extras.reasoning(), extras.reasoningBudgetTokens());

        // Uses the same mapping as fromSpec: maxTokens of 0 or less and topP of exactly 1.0f
        // become null.
        return create(provider,
                model,
                temperature,
                maxTokens > 0 ? maxTokens : null,
                topP != 1.0f ? topP : null,
                extras);
    }

    /**
     * Returns {@code true} when the settings carry any non-default value other than
     * reasoning and reasoningBudgetTokens, which are reset to their defaults before the check.
     */
    private static boolean hasNonDefaultTransport(LLMClientSettings settings) {
        // Resetting reasoning and the budget first means a settings object that differs from
        // defaults only in those two fields reports false.
        return settings.withReasoning(LLMSpec.Reasoning.DEFAULT, -1).hasNonDefault();
    }

    /**
     * Matches the normalized name and its single alias.
     */
    private static boolean isAnthropic(String provider) {
        return "anthropic".equals(provider) || "claude".equals(provider);
    }

    /**
     * Expects an already normalized name; aliases not listed here, such as "google", return false.
     */
    private static boolean isReasoningProvider(String provider) {
        return switch (provider) {
            case "openai", "anthropic", "claude", "ollama" -> true;
            default -> false;
        };
    }

    /** Providers whose client wires the transport overrides (endpoint / apiKeyEnv / etc.). */
    private static boolean isTransportProvider(String provider) {
        // Transport overrides such as endpoint and apiKeyEnv are honoured only for these two
        // names.
        return "openai".equals(provider) || "ollama".equals(provider);
    }

    private static LLMClient createOllamaClient(String model, float temperature, Float topP, Integer maxTokens,
                                                LLMClientSettings settings) {
        // An explicit endpoint wins; otherwise OLLAMA_BASE_URL is read, with a local default when
        // it is unset.
        String baseUrl = !settings.endpoint().isEmpty()
                ? settings.endpoint()
                : EnvLoader.get("OLLAMA_BASE_URL", "http://localhost:11434");
        // Goes through resolveApiKey so a named apiKeyEnv overrides OLLAMA_API_KEY.
        String apiKey = resolveApiKey(settings, "OLLAMA_API_KEY");
        return new OllamaClient(baseUrl, model, temperature, topP, maxTokens, apiKey, settings);
    }

    private static LLMClient createOpenAIClient(String model, float temperature, Float topP, Integer maxTokens,
                                                LLMClientSettings settings) {
        String apiKey = resolveApiKey(settings, "OPENAI_API_KEY");
        // An empty endpoint is passed as null, leaving the choice of URL to the OpenAI client.
        String endpoint = settings.endpoint().isEmpty() ? null : settings.endpoint();
        return new OpenAIClient(endpoint, model, temperature, topP, maxTokens, apiKey, null, settings);
    }

    /**
     * Resolves the API key for a {@link LLMClientSettings}-aware call. When
     * {@code settings.apiKeyEnv()} is non-empty, the value is read from that variable and the
     * default key is ignored; otherwise the caller-supplied default key name is used.
     *
     * @throws IllegalArgumentException when {@code settings.apiKeyEnv()} names a variable that
     *         is unset or blank
     */
    private static String resolveApiKey(LLMClientSettings settings, String defaultEnv) {
        // With no override the default variable is read as is, with no check that it is set.
        if (settings.apiKeyEnv().isEmpty()) {
            return EnvLoader.get(defaultEnv);
        }
        String name = settings.apiKeyEnv();
        String key = EnvLoader.get(name);
        // A named override must resolve to a non-blank value; otherwise this fails early, and the
        // message lists the system property, the shared key store file and the process environment
        // as the places that were searched.
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException(
                    "apiKeyEnv '" + name + "' is not set: not as -D" + name
                            + ", not in " + KeyStore.shared().file()
                            + ", not in the process environment");
        }
        return key;
    }

    private static LLMClient createAnthropicClient(String model, float temperature, Float topP, Integer maxTokens,
                                                   LLMClientSettings settings) {
        // No key is resolved here, and apiKeyEnv was already rejected for Anthropic, so null is
        // passed to the client.
        String apiKey = null;
        return new AnthropicClient(null, model, temperature, topP, maxTokens,
                apiKey, List.of(), false, 3, settings);
    }

    private static LLMClient createGeminiClient(String model, float temperature, Float topP, Integer maxTokens) {
        // Gemini and the similar helpers below forward only model and sampling values; any
        // settings were required to be defaults.
        return new GeminiClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createGroqClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new GroqClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createMistralClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new MistralClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createCohereClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new CohereClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createOpenRouterClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new OpenRouterClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createAzureOpenAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        // The model argument is not forwarded; the client comes from AzureOpenAIClient.fromEnv,
        // which receives only the sampling values.
        return AzureOpenAIClient.fromEnv(temperature, topP, maxTokens);
    }

    private static LLMClient createBedrockClient(String model, float temperature, Float topP, Integer maxTokens) {
        // The final constructor argument is passed as null.
        return new BedrockClient(model, temperature, topP, maxTokens, null);
    }

    private static LLMClient createHuggingFaceClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new HuggingFaceClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createZhipuAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new ZhipuAIClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createMiniMaxClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new MiniMaxClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createCerebrasClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new CerebrasClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createNvidiaNIMClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new NvidiaNIMClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createDeepInfraClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new DeepInfraClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createFireworksAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new FireworksAIClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createTogetherAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new TogetherAIClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createXAIGrokClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new XAIGrokClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createWatsonxClient(String model, float temperature, Float topP, Integer maxTokens) {
        // Only model and sampling values are supplied; the other constructor arguments are null.
        return new WatsonxClient(null, model, temperature, topP, maxTokens, null, null);
    }
    private static LLMClient createVertexAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        // Same pattern as Watsonx: everything besides model and sampling is null.
        return new VertexAIClient(null, model, temperature, topP, maxTokens, null, null, null);
    }
    private static LLMClient createReplicateClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new ReplicateClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createDeepSeekClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new DeepSeekClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createLMStudioClient(String model, float temperature, Float topP, Integer maxTokens) {
        // Base URL comes from LMSTUDIO_BASE_URL with a local default; the key may be absent.
        String baseUrl = EnvLoader.get("LMSTUDIO_BASE_URL", "http://localhost:1234/v1");
        String apiKey = EnvLoader.get("LMSTUDIO_API_KEY");
        return new LMStudioClient(baseUrl, model, temperature, topP, maxTokens, apiKey);
    }

    private static LLMClient createPerplexityClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new PerplexityClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createDatabricksClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new DatabricksClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createQwenCloudClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new QwenCloudClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createLlamaCppServerClient(String model, float temperature, Float topP, Integer maxTokens) {
        // Same environment lookup pattern as LM Studio, using the LLAMACPP variables.
        String baseUrl = EnvLoader.get("LLAMACPP_BASE_URL", "http://localhost:8080/v1");
        String apiKey = EnvLoader.get("LLAMACPP_API_KEY");
        return new LlamaCppServerClient(baseUrl, model, temperature, topP, maxTokens, apiKey);
    }

    private static LLMClient createVLLMClient(String model, float temperature, Float topP, Integer maxTokens) {
        // Same pattern again with the VLLM variables.
        String baseUrl = EnvLoader.get("VLLM_BASE_URL", "http://localhost:8000/v1");
        String apiKey = EnvLoader.get("VLLM_API_KEY");
        return new VLLMClient(baseUrl, model, temperature, topP, maxTokens, apiKey);
    }

    private static LLMClient createTencentHunyuanClient(String model, float temperature, Float topP, Integer maxTokens) {
        return new TencentHunyuanClient(model, temperature, topP, maxTokens);
    }

    private static LLMClient createYiClient(String model, float temperature, Float topP, Integer maxTokens) {
        // Reached through the "yi", "01ai" and "01.ai" labels.
        return new YiClient(model, temperature, topP, maxTokens);
    }
}
