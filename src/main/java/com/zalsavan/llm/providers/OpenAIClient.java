/*
 * Sends chat requests to an OpenAI-style chat completions endpoint and turns the JSON replies into
 * ChatResponse objects or text streams. Every entry point builds its body through
 * buildChatRequest, with buildChatRequestWithFormat adding response_format on top. It sends that
 * body through buildHttpRequest and runs the exchange inside RetryUtils, so each attempt rebuilds
 * the request from scratch. The model name steers the body: a reasoning level replaces the
 * sampling fields, and models starting with o1 drop sampling, tools and response_format and take a
 * developer role for the system prompt. Streaming forwards the terminal usage frame to the sink
 * ProviderStreams hands this client, which is how streamChatWithSpec gets usage into its done
 * chunk.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClientSettings;
import com.zalsavan.llm.ModelInfo;
import com.zalsavan.llm.format.JsonCapableLLMClient;
import com.zalsavan.llm.format.ResponseFormat;
import com.zalsavan.utils.RetryUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client for OpenAI chat completions API.
 * Implements the LLMClient interface for OpenAI's GPT models.
 *
 * <p>This client uses OkHttp for HTTP requests and Jackson for JSON parsing.</p>
 *
 * <p>Supports custom base URLs for OpenAI-compatible APIs.</p>
 */
public class OpenAIClient extends AbstractLLMClient implements JsonCapableLLMClient {

    private static final String DEFAULT_BASE_URL = "https://api.openai.com/v1";

    /**
     * JSON field names of the chat completions request and response bodies, shared by the builders
     * and parsers below.
     */
    private static final String KEY_MODEL = "model";
    private static final String KEY_STREAM = "stream";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TEMPERATURE = "temperature";
    /**
     * The maxTokens setting is sent under this name rather than max_tokens.
     */
    private static final String KEY_MAX_COMPLETION_TOKENS = "max_completion_tokens";
    private static final String KEY_TOOLS = "tools";
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TOOL_CALLS = "tool_calls";
    private static final String KEY_FUNCTION = "function";
    private static final String KEY_NAME = "name";
    private static final String KEY_ARGUMENTS = "arguments";
    private static final String KEY_DELTA = "delta";
    private static final String KEY_RESPONSE_FORMAT = "response_format";
    private static final String KEY_TOP_P = "top_p";
    private static final String KEY_FREQUENCY_PENALTY = "frequency_penalty";
    private static final String KEY_REASONING_EFFORT = "reasoning_effort";
    private static final String KEY_PRESENCE_PENALTY = "presence_penalty";

    // OpenAI message roles (distinct from the generic ChatMessage Role enum)
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";

    /**
     * Null when neither the constructor nor OPENAI_ORG_ID supplies a non-blank value, in which
     * case no organization header is sent.
     */
    private final String organizationId;
    // Sampling penalties from the client settings.
    private final float frequencyPenalty;
    private final float presencePenalty;
    // The reasoning level as OpenAI's reasoning_effort token; null sends none.
    private final String reasoningEffort;

    /**
     * Creates an OpenAI client with default temperature (0.7).
     *
     * @param model The model to use (e.g., "gpt-4o-mini", "gpt-4-turbo")
     */
    public OpenAIClient(String model) {
        this(model, 0.7f, null);
    }

    /**
     * Creates an OpenAI client with specified temperature.
     *
     * @param model The model to use
     * @param temperature Temperature for sampling (0.0 to 2.0)
     */
    public OpenAIClient(String model, float temperature) {
        this(model, temperature, null);
    }

    /**
     * Creates an OpenAI client with temperature and max tokens.
     *
     * @param model The model to use
     * @param temperature Temperature for sampling (0.0 to 2.0)
     * @param maxTokens Maximum tokens for completion (null for default)
     */
    public OpenAIClient(String model, float temperature, Integer maxTokens) {
        // Nulls for base URL, API key and organization ID leave each to its default or environment
        // fallback.
        this(null, model, temperature, null, maxTokens, null, null);
    }

    /**
     * Creates an OpenAI client with temperature, top_p, and max tokens.
     *
     * @param model The model to use
     * @param temperature Temperature for sampling (0.0 to 2.0)
     * @param topP Nucleus sampling parameter (null to inherit the spec/provider default)
     * @param maxTokens Maximum tokens for completion (null for default)
     */
    public OpenAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null, null);
    }

    /**
     * Creates a fully configured OpenAI client (every LLM setting at its default).
     *
     * @param baseUrl Custom base URL for the API (null for the official OpenAI endpoint)
     * @param model The model to use
     * @param temperature Temperature for sampling (0.0 to 2.0)
     * @param topP Nucleus sampling parameter (null to inherit the spec/provider default)
     * @param maxTokens Maximum tokens for completion (null for default)
     * @param apiKey API key (null for the OPENAI_API_KEY env var)
     * @param organizationId OpenAI organization ID (null for the OPENAI_ORG_ID env var)
     */
    public OpenAIClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens,
            String apiKey, String organizationId) {
        this(baseUrl, model, temperature, topP, maxTokens, apiKey, organizationId, LLMClientSettings.defaults());
    }

    /**
     * Creates a fully configured OpenAI client — the constructor every other one delegates to.
     *
     * @param baseUrl Custom base URL for the API (null for the official OpenAI endpoint)
     * @param model The model to use
     * @param temperature Temperature for sampling (0.0 to 2.0)
     * @param topP Nucleus sampling parameter (null to inherit the spec/provider default)
     * @param maxTokens Maximum tokens for completion (null for default)
     * @param apiKey API key (null for the OPENAI_API_KEY env var)
     * @param organizationId OpenAI organization ID (null for the OPENAI_ORG_ID env var)
     * @param settings the spec-level settings for this provider (penalties, reasoning and timeout)
     */
    public OpenAIClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens,
            String apiKey, String organizationId, LLMClientSettings settings) {
        // The HTTP client is built from the settings' timeout; the base class receives the default
        // base URL, the caller's base URL and the env var name for the key.
        super(model, temperature, topP, maxTokens, apiKey, "OPENAI_API_KEY", DEFAULT_BASE_URL, baseUrl,
                httpClientForTimeout(settings.timeoutMs()));
        // Checked right after super, before the organization ID and settings are read.
        requireApiKey("OpenAI", "OPENAI_API_KEY");

        // A blank or missing argument falls back to OPENAI_ORG_ID; if that is also blank or unset
        // the field stays null.
        this.organizationId = resolveEnv(organizationId, "OPENAI_ORG_ID");
        this.frequencyPenalty = settings.frequencyPenalty();
        this.presencePenalty = settings.presencePenalty();
        // One token per reasoning level. OpenAI has no budget token, so a set budget is rejected below.
        this.reasoningEffort = switch (settings.reasoning()) {
            case DEFAULT -> null;
            case NONE -> "none";
            case LOW -> "low";
            case MEDIUM -> "medium";
            case HIGH -> "high";
        };
        // Only a warning: temperature 1.0 with no top_p counts as untouched. For example,
        // temperature 0.7 with reasoning LOW logs this, and buildChatRequest still leaves
        // temperature out.
        if (reasoningEffort != null && (temperature != 1.0f || topP != null)) {
            logger.warn("reasoning={} is set, so temperature ({}) and top_p ({}) are not sent: reasoning models reject them (model {}).",
                    settings.reasoning(), temperature, topP, this.model);
        }
        // -1 marks an unset budget; any other value, including 0, aborts construction.
        if (settings.reasoningBudgetTokens() != -1) {
            throw new IllegalArgumentException(
                    "OpenAI takes no reasoning budget: reasoningBudgetTokens="
                            + settings.reasoningBudgetTokens() + " is only wired for provider anthropic.");
        }

        // Reached only once every check above has passed.
        logInitialization();
    }

    /** The request's {@code frequency_penalty}; {@code 0.0} (the default) sends none. */
    public float getFrequencyPenalty() {
        return frequencyPenalty;
    }

    /** The request's {@code presence_penalty}; {@code 0.0} (the default) sends none. */
    public float getPresencePenalty() {
        return presencePenalty;
    }

    /** Resolves a config value, falling back to an env var; null only when both are unset. */
    private static String resolveEnv(String value, String envVar) {
        // A blank value counts as unset, so "  " with OPENAI_ORG_ID set returns the env value; a
        // blank env value also yields null.
        if (value != null && !value.isBlank()) {
            return value;
        }
        String envValue = EnvLoader.get(envVar);
        return (envValue != null && !envValue.isBlank()) ? envValue : null;
    }

    @Override
    protected String providerId() {
        return "openai";
    }

    /**
     * Execute a consultation with tools and optional conversation history for function calling.
     *
     * @param message      The user's question or request
     * @param systemPrompt Optional system prompt
     * @param history      Optional conversation history (alternating user/assistant messages)
     * @param tools        Optional tools for function calling
     * @return Response containing text and optional tool calls
     */
    @Override
    public ChatResponse chat(
        String message,
        Optional<String> systemPrompt,
        Optional<List<Map<String, Object>>> history,
        Optional<List<Map<String, Object>>> tools
    ) {
        try {
            // Each attempt runs the whole lambda, so the body and HTTP request are rebuilt every
            // time; shouldRetry decides which failures get another attempt.
            return RetryUtils.executeWithRetry(() -> {
                // Build request body
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, false);

                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = buildHttpRequest(jsonBody);

                // try-with-resources closes the response even when reading or parsing throws, so a
                // failed attempt does not leave a connection open before the next try.
                try (Response response = executeRequest(request, "OpenAI")) {

                    String responseBody = response.body().string();
                    Map<String, Object> responseMap = objectMapper.readValue(responseBody,
                        new TypeReference<Map<String, Object>>() {});

                    return parseChatResponse(responseMap);
                }
            }, maxRetries, initialRetryDelay, this::shouldRetry, "OpenAI Chat API");
        } catch (LLMException e) {
            // Already an LLMException, rethrow as is
            throw e;
        } catch (Exception e) {
            // Reached once RetryUtils gives up; LLMException passes through the catch above
            // unchanged, and anything else is wrapped so callers see one exception type.
            logger.error("Error calling OpenAI chat API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call OpenAI chat API", e);
        }
    }

    /**
     * Stream a consultation with OpenAI.
     *
     * <p>The terminal usage frame is forwarded to the usage sink of the spec stream in flight
     * for this client, if any ({@code ProviderStreams.usageSink}); otherwise it is dropped.</p>
     *
     * @param message      The user's question or request
     * @param systemPrompt Optional system prompt
     * @param history      Optional conversation history (alternating user/assistant messages)
     * @param tools        Optional tools for function calling
     * @return Stream of text chunks as they are received
     */
    @Override
    public Stream<String> streamChat(
        String message,
        Optional<String> systemPrompt,
        Optional<List<Map<String, Object>>> history,
        Optional<List<Map<String, Object>>> tools
    ) {
        // The sink is fetched once per call and synchronously, while streamChatWithSpec's context
        // is still set on this thread. Outside such a call it is a no-op and usage is dropped.
        // Each fetch counts as one opened upstream.
        return openStream(message, systemPrompt, history, tools, ProviderStreams.usageSink(this));
    }

    /**
     * Structured streaming: the {@code done} chunk carries OpenAI's terminal usage frame as
     * the response's usage.
     *
     * @param message      The user's question or request
     * @param systemPrompt Optional system prompt
     * @param history      Optional conversation history (alternating user/assistant messages)
     * @param tools        Optional tools for function calling
     */
    @Override
    public Stream<ChatChunk> streamChatWithSpec(
        String message,
        Optional<String> systemPrompt,
        Optional<List<Map<String, Object>>> history,
        Optional<List<Map<String, Object>>> tools
    ) {
        // Running streamChat inside ProviderStreams.withUsage lets its usageSink lookup find this
        // spec stream's sink; the done chunk reads the forwarded usage only after the text has
        // been consumed.
        return ProviderStreams.withUsage(getModel(), this, () ->
                streamChat(message, systemPrompt, history, tools));
    }

    /**
     * Whether the request asks OpenAI for its terminal usage frame: only when the base URL is
     * the official OpenAI endpoint.
     */
    boolean requestsStreamUsage() {
        // Hosts at a custom base URL get no stream_options, so their streams never report usage
        // here; the default URL with a trailing slash still matches.
        return ProviderStreams.isDefaultBaseUrl(baseUrl, DEFAULT_BASE_URL);
    }

    /**
     * Opens the SSE stream, forwarding the terminal usage frame to {@code usageSink}.
     */
    private Stream<String> openStream(
        String message,
        Optional<String> systemPrompt,
        Optional<List<Map<String, Object>>> history,
        Optional<List<Map<String, Object>>> tools,
        Consumer<ChatUsage> usageSink
    ) {
        try {
            // Only opening the stream is retried: the mapping below is lazy, so errors while
            // reading chunks surface during consumption, outside the retry.
            return RetryUtils.executeWithRetry(() -> {
                // Build request body using helper method
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, true);

                // Added here rather than in buildChatRequest so non-streaming and format requests
                // never carry stream_options.
                if (requestsStreamUsage()) {
                    ProviderStreams.requestUsage(requestBody);
                }

                // Convert to JSON
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = buildHttpRequest(jsonBody);

                // Not closed here: the returned stream keeps reading from this response after the
                // method returns.
                Response response = executeRequest(request, "OpenAI");

                return createSSEStream(response)
                    .map(data -> {
                        try {
                            Map<String, Object> chunkMap = objectMapper.readValue(data,
                                new TypeReference<Map<String, Object>>() {});
                            // Forward the terminal usage frame; mid-stream frames carry "usage": null
                            ProviderStreams.reportOpenAIUsage(chunkMap, usageSink);
                            // Usage is forwarded before the text is extracted. A frame without
                            // choices, such as one carrying only usage, yields an empty string and
                            // the filter below drops it.
                            return extractStreamContent(chunkMap);
                        } catch (IOException e) {
                                logger.warn("Error parsing streaming chunk: errorType={}", e.getClass().getName());
                            // A malformed frame is logged and becomes an empty string, which the
                            // filter removes, so one bad frame does not end the stream.
                            return "";
                        }
                    })
                    .filter(text -> !text.isEmpty());

            }, maxRetries, initialRetryDelay, this::shouldRetry, "OpenAI Stream Chat API");
        } catch (LLMException e) {
            // Already an LLMException, rethrow as is
            throw e;
        } catch (Exception e) {
            logger.error("Error calling OpenAI streaming chat API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call OpenAI streaming chat API", e);
        }
    }

    /**
     * Build the HTTP request with authorization headers.
     */
    private Request buildHttpRequest(String jsonBody) {
        // Every chat entry point posts to the chat completions path under baseUrl with bearer auth
        // and a JSON body.
        Request.Builder requestBuilder = new Request.Builder()
            .url(baseUrl + "/chat/completions")
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "application/json")
            .post(RequestBody.create(jsonBody, MediaType.parse("application/json")));

        // Add organization ID if present
        if (organizationId != null) {
            // resolveEnv already turned blank values into null, so a null check is enough here.
            requestBuilder.header("OpenAI-Organization", organizationId);
        }

        return requestBuilder.build();
    }

    /**
     * Build the chat completion request body.
     */
    private Map<String, Object> buildChatRequest(
        String message,
        Optional<String> systemPrompt,
        Optional<List<Map<String, Object>>> history,
        Optional<List<Map<String, Object>>> tools,
        boolean stream
    ) {
        // A HashMap, so field order in the serialized JSON is not fixed; the steps below and
        // buildChatRequestWithFormat all add to this same map.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put(KEY_MODEL, model);
        requestBody.put(KEY_STREAM, stream);

        // A reasoning level replaces `temperature`/`top_p`. With it absent, o1 models send
        // neither; other models send temperature plus any caller top_p.
        if (reasoningEffort != null) {
            // A reasoning budget is rejected for this provider at construction,
            // so reasoningEffort is the whole of it here.
            requestBody.put(KEY_REASONING_EFFORT, reasoningEffort);
        } else if (!model.startsWith("o1")) {
            // Reasoning DEFAULT, model gpt-4o, temperature 0.7 and topP null send temperature 0.7
            // and no top_p. Model o1-mini sends neither, and reasoning LOW sends only
            // reasoning_effort "low".
            requestBody.put(KEY_TEMPERATURE, temperature);
            if (topP != null) {
                requestBody.put(KEY_TOP_P, topP);
            }
        }

        if (maxTokens != null) {
            // Null leaves the completion limit to the server.
            requestBody.put(KEY_MAX_COMPLETION_TOKENS, maxTokens);
        }

        // Sampling penalties from spec settings, sent only when nonzero.
        if (frequencyPenalty != 0.0f) {
            // 0.0 is treated as unset, so an explicit zero penalty is never sent.
            requestBody.put(KEY_FREQUENCY_PENALTY, frequencyPenalty);
        }
        if (presencePenalty != 0.0f) {
            requestBody.put(KEY_PRESENCE_PENALTY, presencePenalty);
        }

        List<Map<String, Object>> messages = new ArrayList<>();

        // Add system message. o1 models take "developer" as the system-equivalent role.
        systemPrompt.ifPresent(prompt -> {
            Map<String, Object> systemMessage = new HashMap<>();
            // The prefix check matches any model id beginning with o1, for example o1-mini.
            if (model.startsWith("o1")) {
                systemMessage.put(KEY_ROLE, "developer");
            } else {
                systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            }
            systemMessage.put(KEY_CONTENT, prompt);
            messages.add(systemMessage);
        });

        // Add conversation history (alternating user/assistant messages with optional tool_calls)
        history.ifPresent(messages::addAll);

        // Add current user message
        Map<String, Object> userMessage = new HashMap<>();
        // The current message always comes last, after the system prompt and the history, which is
        // appended unchanged in the caller's order.
        userMessage.put(KEY_ROLE, ROLE_USER);
        userMessage.put(KEY_CONTENT, message);
        messages.add(userMessage);

        requestBody.put(KEY_MESSAGES, messages);

        // Add tools when provided, except for o1 models.
        if (!model.startsWith("o1")) {
            // Tools are dropped without notice for o1 models; other models get the list as
            // rewritten by ToolExampleConverter.
            tools.ifPresent(t -> requestBody.put(KEY_TOOLS,
                ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(t)));
        }

        return requestBody;
    }

    /**
     * Parse the chat completion response.
     *
     * <p>The response {@code usage} block becomes a {@link ChatUsage} on the returned
     * {@link ChatResponse}.</p>
     */
    @SuppressWarnings("unchecked")
    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {

        // Usage is parsed before the choices, so even a reply with no choices keeps its token
        // counts.
        ChatUsage usage = ProviderUsage.openAI(responseMap.get("usage"));

        List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get(KEY_CHOICES);
        if (choices == null || choices.isEmpty()) {
            // No choices gives empty text and a null tool-call list, unlike the empty list a
            // normal reply without tool calls gets.
            return ChatResponse.withUsage("", null, usage);
        }

        // Only the first choice is read; any others are ignored.
        Map<String, Object> choice = choices.get(0);
        Map<String, Object> messageMap = (Map<String, Object>) choice.get(KEY_MESSAGE);
        if (messageMap == null) {
            return ChatResponse.withUsage("", null, usage);
        }

        // Get text content
        String content = (String) messageMap.getOrDefault(KEY_CONTENT, "");

        // Get tool calls if present
        List<ChatResponse.ToolCall> toolCalls = Collections.emptyList();
        List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) messageMap.get(KEY_TOOL_CALLS);

        // toolCalls stays the shared empty list unless at least one tool call is present; entries
        // without a function object are skipped.
        if (toolCallsList != null && !toolCallsList.isEmpty()) {
            toolCalls = new ArrayList<>();
            for (Map<String, Object> tc : toolCallsList) {
                Map<String, Object> function = (Map<String, Object>) tc.get(KEY_FUNCTION);
                if (function != null) {
                    String name = (String) function.get(KEY_NAME);
                    Object args = function.get(KEY_ARGUMENTS);

                    Map<String, Object> arguments;
                    // Arguments may arrive as a JSON string or an already decoded map. Anything
                    // else, or a string that fails to parse, becomes an empty map so the call is
                    // still reported by name.
                    if (args instanceof String) {
                        // OpenAI returns arguments as JSON string
                        try {
                            arguments = objectMapper.readValue((String) args,
                                new TypeReference<Map<String, Object>>() {});
                        } catch (IOException e) {
                            logger.warn("Failed to parse tool arguments: errorType={}", e.getClass().getName());
                            arguments = Collections.emptyMap();
                        }
                    } else if (args instanceof Map) {
                        arguments = (Map<String, Object>) args;
                    } else {
                        arguments = Collections.emptyMap();
                    }

                    toolCalls.add(new ChatResponse.ToolCall(name, arguments));
                }
            }
        }

        return ChatResponse.withUsage(content, toolCalls, usage);
    }

    /**
     * Extract content delta from streaming chunk.
     */
    @SuppressWarnings("unchecked")
    private String extractStreamContent(Map<String, Object> chunk) {
        // Same walk as parseChatResponse, but over delta; a missing level at any point yields an
        // empty string, which openStream filters out.
        List<Map<String, Object>> choices = (List<Map<String, Object>>) chunk.get(KEY_CHOICES);
        if (choices == null || choices.isEmpty()) {
            return "";
        }

        Map<String, Object> choice = choices.get(0);
        Map<String, Object> delta = (Map<String, Object>) choice.get(KEY_DELTA);
        if (delta == null) {
            return "";
        }

        // Tool-call deltas carry "content": null
        Object content = delta.get(KEY_CONTENT);
        // Only a string counts; null or any other type yields an empty string.
        return content instanceof String ? (String) content : "";
    }

    /**
     * Execute a chat request with a custom response format.
     *
     * @param message      The user's message
     * @param systemPrompt Optional system prompt
     * @param history      Optional conversation history
     * @param tools        Optional tools for function calling
     * @param format       Response format specification (JSON, JSON_SCHEMA, etc.)
     * @return Chat response with formatted content
     */
    @Override
    @SuppressWarnings("unchecked")
    public ChatResponse chatWithFormat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools,
            ResponseFormat format
    ) {
        try {
            // Same flow as chat, but the body comes from buildChatRequestWithFormat and RetryUtils
            // is called without a retry predicate or label.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequestWithFormat(
                        message, systemPrompt, history, tools, false, format);

                String jsonBody = objectMapper.writeValueAsString(requestBody);
                Request request = buildHttpRequest(jsonBody);

                try (Response response = executeRequest(request, "OpenAI")) {
                    String responseBody = response.body().string();
                    Map<String, Object> responseMap = objectMapper.readValue(responseBody,
                            new TypeReference<Map<String, Object>>() {});
                    return parseChatResponse(responseMap);
                }
            }, maxRetries, initialRetryDelay);
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("OpenAI chat failed: {}", e.getClass().getName());
            // Unlike chat, the wrapped exception's message includes the cause's message.
            throw new LLMException("Chat failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean supportsFormat(ResponseFormat format) {
        // A null or text format is always accepted, even for o1 models, since it adds nothing to
        // the request.
        if (format == null || format.isText()) {
            return true;
        }
        // o1 models don't support response_format.
        if (model.startsWith("o1")) {
            return false;
        }
        // JSON_SCHEMA is restricted to newer models.
        if (format.getType() == ResponseFormat.Type.JSON_SCHEMA) {
            // Substring match, so gpt-4o-mini qualifies for JSON_SCHEMA while gpt-3.5-turbo does
            // not; plain JSON is allowed for every non-o1 model.
            return model.contains("gpt-4o") || model.contains("gpt-4-turbo");
        }
        return true;
    }

    /**
     * Build chat request with response format.
     */
    private Map<String, Object> buildChatRequestWithFormat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools,
            boolean stream,
            ResponseFormat format
    ) {
        // The stream flag is passed through unchanged; chatWithFormat only ever passes false.
        Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, stream);

        // Add response_format if not o1 model
        if (format != null && !format.isText() && !model.startsWith("o1")) {
            // For o1 models the format is dropped without notice, consistent with supportsFormat
            // returning false for them.
            requestBody.put(KEY_RESPONSE_FORMAT, format.toOpenAIFormat());
        }

        return requestBody;
    }

    /**
     * List all OpenAI models accessible by the API key.
     * Calls the /models endpoint under the base URL.
     *
     * @return List of available models
     */
    public List<ModelInfo> listModels() {
        try {
            // Unlike the chat calls this has no retry and goes straight through httpClient. Every
            // handled failure returns an empty list instead of throwing.
            Request.Builder requestBuilder = new Request.Builder()
                .url(baseUrl + "/models")
                .get()
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json");

            // Add organization ID if present
            if (organizationId != null && !organizationId.isBlank()) {
                // Here a blank ID is also skipped, and addHeader is used instead of header.
                requestBuilder.addHeader("OpenAI-Organization", organizationId);
            }

            try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
                if (!response.isSuccessful()) {
                    logger.warn("Failed to list OpenAI models: HTTP {}", response.code());
                    // A non-success status is only logged with its code.
                    return List.of();
                }

                ResponseBody body = response.body();
                if (body == null) {
                    return List.of();
                }

                Map<String, Object> result = objectMapper.readValue(body.string(),
                    new TypeReference<Map<String, Object>>() {});

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");

                if (data == null) {
                    return List.of();
                }

                List<ModelInfo> models = new ArrayList<>();
                for (Map<String, Object> modelData : data) {
                    String id = (String) modelData.get("id");
                    String ownedBy = (String) modelData.get("owned_by");
                    // created is read as epoch seconds; a missing value falls back to the current
                    // time, so those entries get a different time on each call.
                    Number createdNum = (Number) modelData.get("created");

                    Instant created = createdNum != null
                        ? Instant.ofEpochSecond(createdNum.longValue())
                        : Instant.now();

                    // A missing owned_by is recorded as "openai".
                    models.add(ModelInfo.builder(id, "openai")
                        .ownedBy(ownedBy != null ? ownedBy : "openai")
                        .created(created)
                        .build());
                }

                // Sort models by ID for consistent output
                models.sort((a, b) -> a.id().compareTo(b.id()));
                // Natural string order on the id, so gpt-4 sorts before gpt-4o.
                return models;
            }
        } catch (IOException e) {
            logger.error("Error listing OpenAI models: {}", e.getClass().getName());
            // Only IOException is caught here; runtime failures such as a field of an unexpected
            // type propagate to the caller.
            return List.of();
        }
    }

    @Override
    public String getProviderName() {
        // Same id that providerId returns.
        return "openai";
    }
}
