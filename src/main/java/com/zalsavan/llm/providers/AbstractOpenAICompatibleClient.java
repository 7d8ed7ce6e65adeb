/*
 * Implements blocking and streaming chat for OpenAI-style chat-completions endpoints, using
 * AbstractLLMClient's HTTP, JSON and retry settings. A call builds a request map with
 * buildChatRequest, serialises it, and sends it through buildHttpRequest and executeRequest inside
 * RetryUtils. The reply becomes a ChatResponse, or a stream of reasoning and content pieces parsed
 * from server-sent events. Token usage is read from the response body, or for streams is handed to
 * a sink that ProviderStreams supplies. Subclasses adjust the behaviour by overriding the
 * protected hooks for headers, request fields, parsing and stream usage.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.utils.RetryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OpenAI 兼容 API 的抽象基类实现。
 * <p>
 * 专注于 OpenAI 兼容 API 的特殊处理：
 * </p>
 * <ul>
 *   <li>使用兼容的请求/响应格式</li>
 *   <li>统一的工具调用协议（function calling）</li>
 *   <li>统一的流式响应解析（SSE）</li>
 *   <li>可通过子类覆写适配各提供商的特殊字段</li>
 * </ul>
 * <p>
 * 子类只需要提供配置即可复用完整的请求/响应处理逻辑。
 * </p>
 *
 * @see AbstractLLMClient
 */
public abstract class AbstractOpenAICompatibleClient extends AbstractLLMClient {

    // OpenAI API 请求字段名定义
    protected static final String KEY_MODEL = "model";
    /**
     * Wire field names shared by request building and response parsing; subclasses reuse them when
     * they override those steps.
     */
    protected static final String KEY_STREAM = "stream";
    protected static final String KEY_MESSAGES = "messages";
    protected static final String KEY_ROLE = "role";
    protected static final String KEY_CONTENT = "content";
    protected static final String KEY_TEMPERATURE = "temperature";
    protected static final String KEY_TOP_P = "top_p";
    protected static final String KEY_MAX_TOKENS = "max_tokens";
    protected static final String KEY_TOOLS = "tools";

    // OpenAI API 响应字段名定义
    protected static final String KEY_CHOICES = "choices";
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_TOOL_CALLS = "tool_calls";
    protected static final String KEY_FUNCTION = "function";
    protected static final String KEY_NAME = "name";
    protected static final String KEY_ARGUMENTS = "arguments";
    protected static final String KEY_DELTA = "delta";
    // 推理内容字段
    protected static final String KEY_REASONING_CONTENT = "reasoning_content";

    // OpenAI API 角色定义
    protected static final String ROLE_SYSTEM = "system";
    protected static final String ROLE_USER = "user";
    protected static final String ROLE_ASSISTANT = "assistant";

    /**
     * LLM 提供商名称，用于日志和错误消息。
     */
    protected final String providerName;

    /**
     * providerName is kept only for log and error text; every other argument goes unchanged to
     * AbstractLLMClient.
     */
    protected AbstractOpenAICompatibleClient(String providerName, String model, float temperature, Float topP, 
            Integer maxTokens, String apiKey, String envKeyName, String defaultBaseUrl, String customBaseUrl) {
        super(model, temperature, topP, maxTokens, apiKey, envKeyName, defaultBaseUrl, customBaseUrl);
        this.providerName = providerName;
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // An LLMException passes through untouched; any other failure left after retries is logged
        // by class name only and wrapped, so callers see a single exception type.
        try {
            // Each attempt rebuilds, reserialises and resends the whole request; shouldRetry
            // decides which failures get another try, up to maxRetries, starting from
            // initialRetryDelay.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, false);
                String jsonBody = objectMapper.writeValueAsString(requestBody);
                Request request = buildHttpRequest(jsonBody);

                // try-with-resources closes the HTTP response once the body has been read into a
                // string, whether or not parsing then succeeds.
                try (Response response = executeRequest(request, providerName)) {
                    String responseStr = response.body().string();
                    Map<String, Object> responseMap = objectMapper.readValue(responseStr,
                            new TypeReference<Map<String, Object>>() {});
                    return parseChatResponse(responseMap);
                }
            }, maxRetries, initialRetryDelay, this::shouldRetry, providerName + " Chat API");

        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling {} chat API after retries: errorType={}", providerName, e.getClass().getName());
            throw new LLMException("Failed to call " + providerName + " chat API", e);
        }
    }

    /**
     * Drops reasoning pieces and emits only content, while usage goes to the sink from
     * ProviderStreams.usageSink(this).
     */
    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // 文本读：只取 content，usage 经 usageSink 上报
        return ProviderStreams.contentOnly(openStream(message, systemPrompt, history, tools, ProviderStreams.usageSink(this)));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> history,
                                                Optional<List<Map<String, Object>>> tools) {
        // 子类覆写了 streamChat 时走它，以保留子类的包装逻辑；否则走下方原生流
        if (ProviderStreams.overridesStreamChat(this, AbstractOpenAICompatibleClient.class)) {
            // The overridden streamChat yields plain strings, so no reasoning pieces reach the
            // caller on this path.
            return ProviderStreams.withUsage(getModel(), this, () -> streamChat(message, systemPrompt, history, tools));
        }
        // SSE 解析 reasoning_content 与 content，usage 经 sink 上报
        return ProviderStreams.withReasoning(getModel(), sink -> openStream(message, systemPrompt, history, tools, sink));
    }

    /**
     * 是否在流式请求中请求尾部 usage 块。默认 false，子类可覆写。
     */
    protected boolean requestsStreamUsage() {
        // When a subclass returns true, openStream adds the usage request to the body before
        // serialising it, so the provider can send a trailing usage chunk.
        return false;
    }

    /** 流式 SSE 解析：分别提取 reasoning_content 与 content；usage 经 sink 上报。 */
    private Stream<ProviderStreams.Piece> openStream(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools,
            java.util.function.Consumer<ChatUsage> usageSink) {
        // The retry covers building the request and opening the connection; the map below runs
        // lazily as the caller consumes the stream, so per-chunk parsing happens outside the
        // retry.
        try {
            return RetryUtils.executeWithRetry(() -> {
        Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, true);
        if (requestsStreamUsage()) {
            ProviderStreams.requestUsage(requestBody);  // 请求尾部 usage 块
        }
        String jsonBody = objectMapper.writeValueAsString(requestBody);

        Request request = buildHttpRequest(jsonBody);

        // The response is not closed here because it is handed to createSSEStream, which the
        // returned stream reads from.
        Response response = executeRequest(request, providerName);
        return createSSEStream(response)
                .map(json -> {
                    try {
                        Map<String, Object> chunk = objectMapper.readValue(json,
                                new TypeReference<Map<String, Object>>() {});
                        // Usage is reported as each chunk is parsed, so it reaches the sink only
                        // while the stream is being read.
                        ProviderStreams.reportOpenAIUsage(chunk, usageSink);
                        // Reasoning and content are extracted independently, so each event yields
                        // zero or more pieces, which the flatMap below flattens into one stream.
                        return ProviderStreams.pieces(extractStreamReasoning(chunk), extractStreamContent(chunk));
                    } catch (IOException e) {
                        logger.warn("Error parsing streaming chunk: errorType={}", e.getClass().getName());
                        // A chunk that is not valid JSON is logged and dropped, and the stream
                        // goes on with the next event.
                        return Stream.<ProviderStreams.Piece>empty();
                    }
                })
                .flatMap(pieces -> pieces);
            }, maxRetries, initialRetryDelay, this::shouldRetry, providerName + " Stream Chat API");
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling {} streaming chat API after retries: errorType={}", providerName, e.getClass().getName());
            throw new LLMException("Failed to call " + providerName + " streaming chat API", e);
        }
    }

    /**
     * 构建 HTTP 请求。
     * <p>
     * 默认实现使用 Bearer Token 认证，适用于大多数 OpenAI 兼容 API。
     * 子类可以覆写此方法来自定义认证方式或添加额外的请求头。
     * </p>
     *
     * @param jsonBody 请求体 JSON 字符串
     * @return 配置好的 HTTP 请求
     */
    protected Request buildHttpRequest(String jsonBody) {
        // The endpoint is baseUrl followed by /chat/completions, so a base ending in a slash gives
        // a doubled slash. The default headers are set before addProviderHeaders, and OkHttp's
        // header() replaces an existing value, so an override can replace Authorization as well as
        // add headers.
        Request.Builder builder = new Request.Builder()
                .url(baseUrl + "/chat/completions")
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(jsonBody, MediaType.parse("application/json")));
        
        // 供子类添加额外的请求头
        addProviderHeaders(builder);
        
        return builder.build();
    }

    /**
     * 为请求添加提供商特定的请求头。
     * <p>
     * 默认实现不添加额外请求头。子类可以覆写此方法来添加额外的请求头。
     * </p>
     *
     * @param builder HTTP 请求构建器
     */
    protected void addProviderHeaders(Request.Builder builder) {
        // 默认不添加额外请求头
        // 子类可以覆写此方法来添加额外的请求头
    }

    /**
     * 构建 OpenAI 兼容的聊天请求。
     */
    protected Map<String, Object> buildChatRequest(String message, Optional<String> systemPrompt,
                                                     Optional<List<Map<String, Object>>> history,
                                                     Optional<List<Map<String, Object>>> tools,
                                                     boolean stream) {
        // A new body map and messages list are built on every call, so retry attempts do not share
        // request state built here.
        Map<String, Object> requestBody = new HashMap<>();

        requestBody.put(KEY_MODEL, model);
        requestBody.put(KEY_STREAM, stream);
        // temperature is always sent, while top_p and max_tokens are added only when they are
        // configured (non-null).
        requestBody.put(KEY_TEMPERATURE, temperature);

        // Add optional parameters if set
        if (topP != null) {
            requestBody.put(KEY_TOP_P, topP);
        }
        if (maxTokens != null) {
            requestBody.put(KEY_MAX_TOKENS, maxTokens);
        }

        // Build messages array
        List<Map<String, Object>> messages = new ArrayList<>();

        // Message order is fixed: the optional system prompt, then the history entries as given,
        // then the new user message last.
        systemPrompt.ifPresent(prompt -> {
            Map<String, Object> systemMessage = new HashMap<>();
            systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            systemMessage.put(KEY_CONTENT, prompt);
            messages.add(systemMessage);
        });

        // History maps are added by reference without validation, so they must already use the
        // message shape the provider expects.
        history.ifPresent(messages::addAll);

        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put(KEY_ROLE, ROLE_USER);
        userMessage.put(KEY_CONTENT, message);
        messages.add(userMessage);

        requestBody.put(KEY_MESSAGES, messages);

        // 将工具的 examples 折入 description 并移除该字段
        tools.ifPresent(t -> requestBody.put(KEY_TOOLS, ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(t)));

        return requestBody;
    }

    /**
     * 解析 OpenAI 兼容的聊天响应。
     */
    protected ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        // Usage is read before any shape checks, so that even a response with no choices or no
        // message still carries it.
        ChatUsage usage = ProviderUsage.openAI(responseMap.get("usage"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get(KEY_CHOICES);

        if (choices == null || choices.isEmpty()) {
            return ChatResponse.withUsage("", null, usage);
        }

        // Only the first choice is used; any further choices are ignored.
        Map<String, Object> choice = choices.get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> messageMap = (Map<String, Object>) choice.get(KEY_MESSAGE);

        if (messageMap == null) {
            return ChatResponse.withUsage("", null, usage);
        }

        // Content falls back to an empty string when the key is absent; the reasoning read next is
        // kept only if it is a string, otherwise null.
        String content = (String) messageMap.getOrDefault(KEY_CONTENT, "");
        // Extract reasoning_content
        String reasoning = messageMap.get(KEY_REASONING_CONTENT) instanceof String rc ? rc : null;

        // 处理工具调用
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) messageMap.get(KEY_TOOL_CALLS);

        // A non-empty tool_calls list produces one ToolCall per entry that has a function object;
        // entries without one are skipped, so the result can hold fewer calls than the list.
        if (toolCallsList != null && !toolCallsList.isEmpty()) {
            List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();

            for (Map<String, Object> tc : toolCallsList) {
                @SuppressWarnings("unchecked")
                Map<String, Object> function = (Map<String, Object>) tc.get(KEY_FUNCTION);

                if (function != null) {
                    String name = (String) function.get(KEY_NAME);
                    Object args = function.get(KEY_ARGUMENTS);
                    Map<String, Object> arguments;

                    // Arguments arrive either as JSON text, which is parsed, or as an already
                    // decoded object; for example the text {"q":"x"} becomes a map with key q.
                    if (args instanceof String) {
                        try {
                            arguments = objectMapper.readValue((String) args,
                                    new TypeReference<Map<String, Object>>() {});
                        } catch (IOException e) {
                            logger.warn("Failed to parse tool arguments: errorType={}", e.getClass().getName());
                            // Argument text that cannot be parsed becomes an empty map instead of
                            // failing the whole response.
                            arguments = Collections.emptyMap();
                        }
                    } else if (args instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> argsMap = (Map<String, Object>) args;
                        arguments = argsMap;
                    } else {
                        // Missing or non-object arguments also become an empty map.
                        arguments = Collections.emptyMap();
                    }

                    toolCalls.add(new ChatResponse.ToolCall(name, arguments));
                }
            }

            // Replies with and without tool calls both keep content, usage and reasoning; only the
            // tool-call list differs, and it is null when there are none.
            return ChatResponse.withUsage(content, toolCalls, usage).withReasoning(reasoning);
        }

        return ChatResponse.withUsage(content, null, usage).withReasoning(reasoning);
    }

    /**
     * 从流式 chunk 提取内容。
     */
    protected String extractStreamContent(Map<String, Object> chunk) {
        // Reads choices[0].delta.content; a chunk with no choices or no delta, or with no content
        // key, yields an empty string.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> choices = (List<Map<String, Object>>) chunk.get(KEY_CHOICES);

        if (choices == null || choices.isEmpty()) {
            return "";
        }

        Map<String, Object> choice = choices.get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> delta = (Map<String, Object>) choice.get(KEY_DELTA);

        if (delta == null) {
            return "";
        }

        return (String) delta.getOrDefault(KEY_CONTENT, "");
    }

    /**
     * 从流式 chunk 提取 reasoning 增量（delta.reasoning_content）。
     * 无则 null。
     */
    protected String extractStreamReasoning(Map<String, Object> chunk) {
        // Uses pattern matching instead of casts, so an unexpected shape at any level yields null
        // instead of a ClassCastException.
        if (chunk.get(KEY_CHOICES) instanceof List<?> choices && !choices.isEmpty()
                && choices.get(0) instanceof Map<?, ?> choice
                && choice.get(KEY_DELTA) instanceof Map<?, ?> delta) {
            return delta.get(KEY_REASONING_CONTENT) instanceof String rc ? rc : null;
        }
        return null;
    }
}
