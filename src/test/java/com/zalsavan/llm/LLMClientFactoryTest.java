/*
 * Checks how LLMClientFactory turns a provider label, a model name and settings into a configured
 * client. It covers which class each label and alias yields, what capabilities the result reports,
 * which inputs create refuses, and how the annotation, role-metadata, spec-source and
 * provider-interface entry points reach the same factory. No test here sends a request: every
 * client is only built and then inspected. The @BeforeAll hook runs before any test and fills the
 * system properties the clients are configured from.
 */
package com.zalsavan.llm;

import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.llm.cache.CachedLLMClient;
import com.zalsavan.llm.providers.*;
import com.zalsavan.metadata.RoleSpecReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J1 and J2: the factory's entry points and the rules of create. */
class LLMClientFactoryTest {

    @BeforeAll
    static void keys() {
        // Sets <PREFIX>_API_KEY as a system property for each provider prefix, so that any
        // provider in the table below that looks for a key finds one.
        for (String key : new String[] {"OPENAI", "ANTHROPIC", "GEMINI", "GROQ", "MISTRAL", "COHERE", "OPENROUTER",
                "BEDROCK", "HUGGINGFACE", "ZHIPUAI", "MINIMAX", "CEREBRAS", "NVIDIA", "DEEPINFRA", "FIREWORKS",
                "TOGETHER", "XAI", "WATSONX", "VERTEX_AI", "REPLICATE", "DEEPSEEK", "PERPLEXITY", "DATABRICKS",
                "DASHSCOPE", "HUNYUAN", "YI", "AZURE_OPENAI"}) {
            System.setProperty(key + "_API_KEY", "test-key");
        }
        // Some providers need more than a key: a project id, an endpoint or a deployment id. These
        // values only have to be present, since nothing here makes a call.
        System.setProperty("WATSONX_PROJECT_ID", "project");
        System.setProperty("VERTEX_AI_PROJECT_ID", "project");
        System.setProperty("AZURE_OPENAI_ENDPOINT", "http://127.0.0.1:1");
        System.setProperty("AZURE_OPENAI_DEPLOYMENT_ID", "deployment");
        System.setProperty("HUGGINGFACE_ENDPOINT", "http://127.0.0.1:1");
        System.setProperty("DATABRICKS_BASE_URL", "http://127.0.0.1:1");
    }

    @Test
    void everyLabelAndAliasBuildsItsClient() {
        // The keys mix canonical names with aliases such as "claude", "aws", "nim" and "01.ai".
        // The padded, mixed-case " OpenAI " shows that the label is matched regardless of
        // surrounding spaces and case. Map.ofEntries has no fixed iteration order, so each
        // assertion passes its provider as the failure message.
        Map<String, Class<?>> expected = Map.ofEntries(
                Map.entry("ollama", OllamaClient.class), Map.entry(" OpenAI ", OpenAIClient.class),
                Map.entry("claude", AnthropicClient.class), Map.entry("google", GeminiClient.class),
                Map.entry("groq", GroqClient.class), Map.entry("mistral", MistralClient.class),
                Map.entry("cohere", CohereClient.class), Map.entry("openrouter", OpenRouterClient.class),
                Map.entry("azure-openai", AzureOpenAIClient.class), Map.entry("aws", BedrockClient.class),
                Map.entry("hf", HuggingFaceClient.class), Map.entry("glm", ZhipuAIClient.class),
                Map.entry("minimax", MiniMaxClient.class), Map.entry("cerebras", CerebrasClient.class),
                Map.entry("nim", NvidiaNIMClient.class), Map.entry("deep-infra", DeepInfraClient.class),
                Map.entry("fireworks-ai", FireworksAIClient.class), Map.entry("together-ai", TogetherAIClient.class),
                Map.entry("grok", XAIGrokClient.class), Map.entry("ibm", WatsonxClient.class),
                Map.entry("vertex-ai", VertexAIClient.class), Map.entry("deepseek", DeepSeekClient.class),
                Map.entry("lm-studio", LMStudioClient.class), Map.entry("pplx", PerplexityClient.class),
                Map.entry("mosaic", DatabricksClient.class), Map.entry("alibaba", QwenCloudClient.class),
                Map.entry("llama.cpp", LlamaCppServerClient.class), Map.entry("vllm", VLLMClient.class),
                Map.entry("tencent-hunyuan", TencentHunyuanClient.class), Map.entry("01.ai", YiClient.class));
        expected.forEach((provider, type) -> {
            String model = provider.equals("replicate") ? "owner/name" : "some-model";
            // The five-argument create sets temperature 0.3, max tokens 100 and top-p 0.9.
            // Temperature and top-p are read back through the common LLMClient getters, so every
            // provider must carry them unchanged.
            LLMClient client = LLMClientFactory.create(provider, model, 0.3f, 100, 0.9f);
            assertEquals(type, client.getClass(), provider);
            assertEquals(0.3f, client.getTemperature(), provider);
            assertEquals(Optional.of(0.9f), client.getTopP(), provider);
            assertFalse(client.getProviderName().isBlank(), provider);
        });
        // Replicate is built apart from the table, with a model id in owner/name form.
        assertEquals(ReplicateClient.class, LLMClientFactory.create("replicate", "owner/name", 0.5f).getClass());
        // A null provider label falls back to Ollama.
        assertEquals(OllamaClient.class, LLMClientFactory.create(null, "llama3.2", 0.5f).getClass());
    }

    @Test
    void capabilitiesReportWhatTheProjectKnowsOfAClient() {
        // A dated model id still reports 128,000 input tokens and costs of 0.0025 and 0.01 per
        // thousand input and output tokens.
        LLMCapabilities openai = LLMClientFactory.create("openai", "gpt-4o-2024-08-06", 0.5f).getCapabilities();
        assertEquals("openai", openai.getProviderName());
        assertEquals(Optional.of(0.0025), openai.getInputCostPer1KTokens());
        assertEquals(Optional.of(0.01), openai.getOutputCostPer1KTokens());
        assertEquals(128_000, openai.getMaxInputTokens());
        assertTrue(openai.supportsStructuredOutput() && openai.supportsFunctionCalling() && !openai.supportsVision());

        LLMCapabilities zhipu = LLMClientFactory.create("zhipu", "glm-4v-plus", 0.5f).getCapabilities();
        assertTrue(zhipu.supportsVision() && zhipu.supportsStructuredOutput());
        // A model the project has no data for reports zero input tokens, empty costs and neither
        // function calling nor structured output, instead of failing.
        LLMCapabilities replicate = LLMClientFactory.create("replicate", "owner/name", 0.5f).getCapabilities();
        assertFalse(replicate.supportsFunctionCalling() || replicate.supportsStructuredOutput());
        assertEquals(0, replicate.getMaxInputTokens());
        assertEquals(Optional.empty(), replicate.getInputCostPer1KTokens());
        // A provider name can differ from the label that selects it: "azure" reports
        // "azureopenai".
        assertEquals("azureopenai", LLMClientFactory.create("azure", "ignored", 0.5f).getProviderName());

        // A decorator reports the provider of the client it wraps.
        LLMClient cached = CachedLLMClient.wrap(LLMClientFactory.create("groq", "llama-3.1-8b-instant", 0.5f)).build();
        assertEquals("groq", cached.getProviderName());
    }

    @Test
    void createRejectsBadInput() {
        // An unknown label fails with a message that starts with the label; more text may follow
        // it.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> LLMClientFactory.create("nope", "m", 0.5f)).getMessage().startsWith("Unknown LLM provider: nope"));
        // The blank-model message wins even though "nope" is also unknown, so the model check runs
        // before the provider lookup.
        assertEquals("Model name cannot be null or blank", assertThrows(IllegalArgumentException.class,
                () -> LLMClientFactory.create("nope", " ", 0.5f)).getMessage());
        // Of these settings only numCtx, the sixth argument, is set (to 4096), and the openai
        // provider refuses it.
        LLMClientSettings numCtx = new LLMClientSettings("", "", 60_000, 0f, 0f, 4096,
                LLMSpec.Think.DEFAULT, "", "", LLMSpec.Reasoning.DEFAULT, -1);
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> LLMClientFactory.create("openai", "gpt-4o", 0.5f, null, null, numCtx))
                .getMessage().contains("numCtx is only wired for provider 'ollama'"));
        // Same shape with the first argument, an endpoint override, set; gemini refuses a custom
        // endpoint.
        LLMClientSettings endpoint = new LLMClientSettings("http://127.0.0.1:1", "", 60_000, 0f, 0f, 0,
                LLMSpec.Think.DEFAULT, "", "", LLMSpec.Reasoning.DEFAULT, -1);
        assertThrows(IllegalArgumentException.class,
                () -> LLMClientFactory.create("gemini", "gemini-2.5-pro", 0.5f, null, null, endpoint));
        // withReasoning applied to the defaults asks for a HIGH reasoning level, which gemini also
        // refuses.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> LLMClientFactory.create("gemini", "g", 0.5f, null, null,
                        LLMClientSettings.defaults().withReasoning(LLMSpec.Reasoning.HIGH, -1)))
                .getMessage().contains("reasoning is only wired"));
        // The second argument names the variable the key is read from. Naming one that is not set
        // fails inside create, before any call.
        LLMClientSettings missingKey = new LLMClientSettings("", "NO_SUCH_KEY_VAR", 60_000, 0f, 0f, 0,
                LLMSpec.Think.DEFAULT, "", "", LLMSpec.Reasoning.DEFAULT, -1);
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> LLMClientFactory.create("openai", "gpt-4o", 0.5f, null, null, missingKey))
                .getMessage().contains("apiKeyEnv 'NO_SUCH_KEY_VAR' is not set"));
    }

    /**
     * Sets every field that fromAnnotationAppliesTheSpec reads back, so endpoint, timeout and
     * frequency penalty must all reach the concrete OpenAIClient.
     */
    @RoleSpec(llm = @LLMSpec(provider = LLMSpec.Provider.OPENAI, model = "gpt-4o", temperature = 0.2f,
            maxTokens = 256, topP = 0.8f, endpoint = "http://127.0.0.1:9/v1", timeoutMs = 5000,
            frequencyPenalty = 0.5f, systemPrompt = "ignored"))
    static class OpenAIRole {}

    @RoleSpec(llm = @LLMSpec(provider = LLMSpec.Provider.ANTHROPIC, model = "claude-sonnet-4-20250514",
            temperature = 1.0f, reasoningBudgetTokens = 2048))
    static class AnthropicRole {}

    /**
     * A role with no model: both fromAnnotation and fromSpec return null for it instead of
     * throwing.
     */
    @RoleSpec
    static class NoModelRole {}

    @Test
    void fromAnnotationAppliesTheSpec() {
        // The cast holds because the spec names OPENAI; getBaseUrl, getCallTimeoutMs and
        // getFrequencyPenalty are read from the concrete class.
        OpenAIClient client = (OpenAIClient) LLMClientFactory.fromAnnotation(OpenAIRole.class);
        assertEquals("gpt-4o", client.getModel());
        assertEquals(0.2f, client.getTemperature());
        assertEquals(Optional.of(256), client.getMaxTokens());
        assertEquals(Optional.of(0.8f), client.getTopP());
        assertEquals("http://127.0.0.1:9/v1", client.getBaseUrl());
        assertEquals(5000, client.getCallTimeoutMs());
        assertEquals(0.5f, client.getFrequencyPenalty());
        assertNull(LLMClientFactory.fromAnnotation(NoModelRole.class));
        // A class with no @RoleSpec at all also yields null.
        assertNull(LLMClientFactory.fromAnnotation(String.class));
    }

    @Test
    void fromSpecUsesTheMetadataOfARole() {
        // fromSpec takes the metadata RoleSpecReader produced, not the class. A spec that sets no
        // topP leaves the client's top-p empty.
        RoleSpecReader.RoleSpec metadata = RoleSpecReader.read(AnthropicRole.class);
        LLMClient client = LLMClientFactory.fromSpec(metadata);
        assertInstanceOf(AnthropicClient.class, client);
        assertEquals("claude-sonnet-4-20250514", client.getModel());
        assertEquals(1.0f, client.getTemperature());
        assertEquals(Optional.empty(), client.getTopP());
        assertNull(LLMClientFactory.fromSpec(RoleSpecReader.read(NoModelRole.class)));
    }

    /**
     * A minimal LLMSpecSource whose record components supply the model, temperature and reasoning
     * settings.
     */
    record Config(String model, Float temperature, LLMSpec.Reasoning reasoning, int reasoningBudgetTokens)
            implements LLMSpecSource {}

    @Test
    void fromSpecSourceAndTheProviderStrategy() {
        LLMClient client = LLMClientFactory.fromSpecSource(new Config("gpt-4o-mini", null, LLMSpec.Reasoning.DEFAULT, -1), "openai");
        // A null temperature falls back to 0.7.
        assertEquals(0.7f, client.getTemperature());
        // Without a model there is nothing to build, so null comes back rather than an exception.
        assertNull(LLMClientFactory.fromSpecSource(new Config(null, 0.1f, LLMSpec.Reasoning.DEFAULT, -1), "openai"));
        assertThrows(IllegalArgumentException.class, () -> LLMClientFactory.fromSpecSource(
                new Config("gemini-2.5-pro", 0.1f, LLMSpec.Reasoning.HIGH, -1), "gemini"));

        // LLMClientFactoryProvider exposes the factory through the LLMClientProvider interface,
        // taking either explicit arguments or an LLMSpec. A null spec throws NullPointerException
        // rather than returning null.
        LLMClientProvider provider = new LLMClientFactoryProvider();
        LLMClient groq = provider.create("groq", "llama-3.3-70b-versatile", 0.4f, 64, null);
        assertInstanceOf(GroqClient.class, groq);
        assertEquals(Optional.of(64), groq.getMaxTokens());
        LLMClient fromSpec = provider.create(OpenAIRole.class.getAnnotation(RoleSpec.class).llm());
        assertEquals("gpt-4o", fromSpec.getModel());
        assertThrows(NullPointerException.class, () -> provider.create((LLMSpec) null));
    }
}
