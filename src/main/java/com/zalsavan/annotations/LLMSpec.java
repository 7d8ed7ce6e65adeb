package com.zalsavan.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The LLM a role uses, written as {@code @RoleSpec(llm = @LLMSpec(...))} and turned into a
 * client by {@code LLMClientFactory.fromAnnotation}. Every element has a neutral default, so a
 * spec without a model configures nothing.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface LLMSpec {

    /** Providers by name; each constant's lower-cased name is one of the factory's labels. */
    enum Provider {
        OLLAMA, OPENAI, ANTHROPIC, CLAUDE, GEMINI, GOOGLE, GROQ, MISTRAL, COHERE, OPENROUTER,
        AZURE, AZUREOPENAI, BEDROCK, AWS, HUGGINGFACE, HF, ZHIPU, GLM, MINIMAX, CEREBRAS, NVIDIA, NIM,
        DEEPINFRA, FIREWORKS, FIREWORKSAI, TOGETHER, TOGETHERAI, XAI, GROK, WATSONX, IBM, VERTEXAI, VERTEX,
        REPLICATE, DEEPSEEK, LMSTUDIO, PERPLEXITY, PPLX, DATABRICKS, MOSAIC, QWEN, DASHSCOPE, ALIBABA,
        LLAMACPP, VLLM, HUNYUAN, TENCENT, YI
    }

    /** Whether an Ollama thinking model thinks; DEFAULT leaves it to the model. */
    enum Think { DEFAULT, ON, OFF }

    /** Reasoning effort; DEFAULT leaves it to the provider. */
    enum Reasoning { DEFAULT, NONE, LOW, MEDIUM, HIGH }

    Provider provider() default Provider.OLLAMA;

    /** The model; blank means no LLM is configured. */
    String model() default "";

    /** Sampling temperature, in [0, 2]. */
    float temperature() default 0.7f;

    /** Maximum tokens to generate; 0 or less means the client's default. */
    int maxTokens() default 0;

    /** Nucleus sampling, in [0, 1]; 1.0 means the provider's default. */
    float topP() default 1.0f;

    /** Base URL override; "" means the client's default. */
    String endpoint() default "";

    /** Name of the setting that holds the API key; "" means the provider's own. */
    String apiKeyEnv() default "";

    /** Request timeout in milliseconds, greater than 0. */
    int timeoutMs() default 60_000;

    /** In [-2, 2]; 0 is neutral. */
    float frequencyPenalty() default 0.0f;

    /** In [-2, 2]; 0 is neutral. */
    float presencePenalty() default 0.0f;

    /** Ollama context window; 0 means the model's default. */
    int numCtx() default 0;

    Think think() default Think.DEFAULT;

    /** Ollama keep-alive duration; "" means the server's default. */
    String keepAlive() default "";

    /** Ollama output format: "", "json" or a JSON-object schema. */
    String format() default "";

    Reasoning reasoning() default Reasoning.DEFAULT;

    /** Anthropic thinking budget in tokens; -1 means unset. */
    int reasoningBudgetTokens() default -1;

    /** Not applied yet; a warning is logged when set. */
    String fallbackModel() default "";

    /** Not applied yet; a warning is logged when set. */
    boolean streaming() default false;

    /** Not applied yet; a warning is logged when set. */
    String systemPrompt() default "";
}
