/*
 * Sends chat requests to MiniMax's OpenAI-style /chat/completions endpoint, either as one blocking
 * call or as a server-sent-event stream of text pieces. Both paths build the same JSON body
 * through buildChatRequest, post it with a bearer key, and run each attempt inside
 * RetryUtils.executeWithRetry. The blocking path maps the first choice into a ChatResponse with
 * tool calls and usage, while the stream path maps each data line through extractStreamContent and
 * reports usage to a sink. When reasoningSplit is on, both paths strip <think>…</think> blocks
 * from the returned text. All settings are fixed at construction: every public constructor and the
 * nested Builder end in the eight-argument constructor.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.format.JsonCapableLLMClient;
import com.zalsavan.utils.RetryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
import okhttp3.ResponseBody;

/**
 * MiniMax LLM 客户端
 *
 * 环境变量：
 * - MINIMAX_API_KEY: API 密钥
 * - MINIMAX_GROUP_ID: Group ID（可选）
 *
 */
public class MiniMaxClient extends AbstractLLMClient implements JsonCapableLLMClient {

    /**
     * Handed to the superclass together with the caller's baseUrl, which may be null;
     * CHINA_BASE_URL is used only by forChina.
     */
    private static final String DEFAULT_BASE_URL = "https://api.minimax.io/v1";
    private static final String CHINA_BASE_URL = "https://api.minimaxi.com/v1";

    // 请求常量
    private static final String KEY_MODEL = "model";
    private static final String KEY_STREAM = "stream";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TOP_P = "top_p";
    private static final String KEY_MAX_TOKENS = "max_tokens";
    private static final String KEY_TOOLS = "tools";

    // 响应及其他键
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TOOL_CALLS = "tool_calls";
    private static final String KEY_FUNCTION = "function";
    private static final String KEY_NAME = "name";
    private static final String KEY_ARGUMENTS = "arguments";
    private static final String KEY_DELTA = "delta";
    private static final String KEY_RESPONSE_FORMAT = "response_format";
    /**
     * reasoning_split is added to a request only when the reasoningSplit flag is set and the model
     * name contains "m2".
     */
    private static final String KEY_REASONING_SPLIT = "reasoning_split";

    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";

    /**
     * Taken from the constructor argument when non-empty, otherwise from MINIMAX_GROUP_ID; in this
     * class it is only exposed through getGroupId and is not put into any request body.
     */
    private final String groupId;
    /**
     * Drives two separate behaviours: whether reasoning_split is requested, and whether <think>
     * blocks are removed from returned text. Removal happens for any model name, while the request
     * key also needs supportsReasoningSplit.
     */
    private final boolean reasoningSplit;


    /**
     * 默认构造函数
     */
    public MiniMaxClient(String model) {
        // Defaults are temperature 0.7, no top_p and no max_tokens; base URL, key and group id are
        // left null so they fall back to their defaults and environment variables.
        this(model, 0.7f, null);
    }

    /**
     * 指定 temperature 的构造函数
     */
    public MiniMaxClient(String model, float temperature) {
        this(model, temperature, null);
    }

    /**
     * 指定 temperature 和 maxTokens 的构造函数
     */
    public MiniMaxClient(String model, float temperature, Integer maxTokens) {
        // The key is passed as null here; the core constructor hands the superclass the
        // MINIMAX_API_KEY variable name alongside it.
        this(null, model, temperature, null, maxTokens, null, null, false);
    }

    /**
     * 指定 topP 和 maxTokens 的构造函数
     */
    public MiniMaxClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null, null, false);
    }

    /**
     * 完整构造函数
     */
    public MiniMaxClient(String baseUrl, String model, float temperature,
                        Integer maxTokens, String apiKey, String groupId,
                        boolean reasoningSplit) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey, groupId, reasoningSplit);
    }

    /**
     * 核心构造函数
     */
    public MiniMaxClient(String baseUrl, String model, float temperature,
                        Float topP, Integer maxTokens, String apiKey,
                        String groupId, boolean reasoningSplit) {
        // Temperature is clamped to 0..1 before it reaches the superclass, so 1.5 becomes 1.0 and
        // -0.2 becomes 0.0; the Builder does no clamping of its own and relies on this line.
        super(model, Math.max(0.0f, Math.min(1.0f, temperature)), topP,
                maxTokens, apiKey, "MINIMAX_API_KEY", DEFAULT_BASE_URL, baseUrl);

        // 验证 API Key
        requireApiKey("MiniMax", "MINIMAX_API_KEY");

        this.reasoningSplit = reasoningSplit;

        // Group ID 可选
        if (groupId != null && !groupId.isEmpty()) {
            this.groupId = groupId;
        } else {
            this.groupId = EnvLoader.get("MINIMAX_GROUP_ID");
        }

        // Runs last, after every field of this class has been assigned.
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "minimax";
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                            Optional<List<Map<String, Object>>> history,
                            Optional<List<Map<String, Object>>> tools) {
        // A null format makes buildChatRequest add no response_format key, so the reply is plain
        // text.
        return chatWithFormat(message, systemPrompt, history, tools, null);
    }

    @Override
    public ChatResponse chatWithFormat(String message, Optional<String> systemPrompt,
                                      Optional<List<Map<String, Object>>> history,
                                      Optional<List<Map<String, Object>>> tools,
                                      com.zalsavan.llm.format.ResponseFormat format) {
        try {
            // The body and Request are rebuilt inside the lambda, so every retry attempt
            // serialises and sends a fresh request.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, false, format);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = new Request.Builder()
                        .url(baseUrl + "/chat/completions")
                        .addHeader("Authorization", "Bearer " + apiKey)
                        .addHeader("Content-Type", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                        .build();

                // try-with-resources closes the response once the body has been read fully into a
                // string. A missing body becomes "", which Jackson rejects as having no content,
                // so the exception leaves the attempt like any other failure.
                try (Response response = executeRequest(request, "MiniMax")) {
                    ResponseBody body = response.body();
                    String responseStr = body != null ? body.string() : "";
                    Map<String, Object> responseMap = objectMapper.readValue(responseStr, new TypeReference<Map<String, Object>>() {});
                    return parseChatResponse(responseMap);
                }
            }, maxRetries, initialRetryDelay);
        } catch (LLMException e) {
            // An LLMException raised inside the attempt is rethrown unchanged so it is not wrapped
            // a second time; any other exception is wrapped below.
            throw e;
        } catch (Exception e) {
            // Only the exception class name is logged; the message travels in the thrown
            // LLMException.
            logger.error("MiniMax chat failed: {}", e.getClass().getName());
            throw new LLMException("Chat failed: " + e.getMessage(), e);
        }
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // The plain text stream still reports token usage, through the sink
        // ProviderStreams.usageSink builds for this client.
        return openStream(message, systemPrompt, history, tools, ProviderStreams.usageSink(this));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> history,
                                                Optional<List<Map<String, Object>>> tools) {
        // Wraps streamChat rather than calling openStream directly, so both stream variants share
        // one request path.
        return ProviderStreams.withUsage(getModel(), this,
                () -> streamChat(message, systemPrompt, history, tools));
    }

    /**
     * Opens the SSE stream and forwards OpenAI {@code usage} via {@code usageSink}; shared by streamChat and streamChatWithSpec.
     */
    private Stream<String> openStream(String message, Optional<String> systemPrompt,
                                      Optional<List<Map<String, Object>>> history,
                                      Optional<List<Map<String, Object>>> tools,
                                      java.util.function.Consumer<com.zalsavan.llm.ChatUsage> usageSink) {
        try {
            // The retry covers only building the request, sending it and receiving the response;
            // lines are read lazily after the Stream is returned, so read failures surface while
            // the caller consumes it, outside both the retry and the catch blocks below.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, true, null);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = new Request.Builder()
                        .url(baseUrl + "/chat/completions")
                        .addHeader("Authorization", "Bearer " + apiKey)
                        .addHeader("Content-Type", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                        .build();

                // The response is deliberately not closed here because the returned Stream reads
                // from its body; the caller owns it and must close the Stream (for example with
                // try-with-resources) so that onClose releases the connection.
                Response response = executeRequest(request, "MiniMax");
                ResponseBody body = response.body();
                // With no body there is nothing to stream, so the response is closed at once and
                // an empty Stream is returned.
                if (body == null) {
                    response.close();
                    return Stream.empty();
                }

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8));
                // Whether a <think> block is open at the end of the chunks read so far.
                boolean[] inThink = {false};

                return reader.lines()
                        .filter(line -> line.startsWith("data: ") && !line.equals("data: [DONE]"))
                        .map(line -> {
                            try {
                                String json = line.substring(6);
                                Map<String, Object> chunk = objectMapper.readValue(json,
                                    new TypeReference<Map<String, Object>>() {});
                                // Usage is reported before text is extracted, so a final chunk
                                // carrying only usage still reaches the sink, then yields "" and
                                // is filtered out.
                                ProviderStreams.reportOpenAIUsage(chunk, usageSink);
                                return extractStreamContent(chunk, inThink);
                            } catch (IOException e) {
                                // A line that is not valid JSON becomes "" and is dropped by the
                                // next filter, so one malformed chunk does not end the stream.
                                return "";
                            }
                        })
                        .filter(content -> !content.isEmpty())
                        .onClose(() -> {
                            try {
                                reader.close();
                                response.close();
                            } catch (IOException e) {
                                logger.debug("Error closing stream: {}", e.getClass().getName());
                            }
                        });
            }, maxRetries, initialRetryDelay);
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("MiniMax stream chat failed: {}", e.getClass().getName());
            throw new LLMException("Stream chat failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean supportsFormat(com.zalsavan.llm.format.ResponseFormat format) {
        // A null or text format is always accepted, matching buildChatRequest, which adds nothing
        // for either.
        if (format == null || format.isText()) {
            return true;
        }
        // MiniMax supports OpenAI-compatible modes: text and json_object
        return format.getType() == com.zalsavan.llm.format.ResponseFormat.Type.JSON_OBJECT;
    }

    /**
     * 检查模型是否支持扩展上下文
     *
     * @return 是否支持
     */
    public boolean supportsExtendedContext() {
        // A substring test on the lower-cased name: "MiniMax-M2" becomes "minimax-m2", which
        // contains "m2", so the result is true.
        String lower = model.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("m2") || lower.contains("m2.1");
    }

    /**
     * 检查模型是否支持推理分离
     *
     * @return 是否支持
     */
    public boolean supportsReasoningSplit() {
        String lower = model.toLowerCase(java.util.Locale.ROOT);
        // Same substring test, so any name containing "m2" in any case qualifies and a name
        // without it gives false.
        return lower.contains("m2");
    }

    /**
     * 获取 Group ID
     *
     * @return Group ID 或 Optional.empty()
     */
    public Optional<String> getGroupId() {
        return Optional.ofNullable(groupId);
    }

    /**
     * 构建聊天请求
     */
    private Map<String, Object> buildChatRequest(String message, Optional<String> systemPrompt,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools,
                                                 boolean stream,
                                                 com.zalsavan.llm.format.ResponseFormat format) {
        // Temperature and stream are always sent; top_p and max_tokens only when set. The HashMap
        // gives no fixed key order in the JSON.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put(KEY_MODEL, model);
        requestBody.put(KEY_STREAM, stream);
        requestBody.put(KEY_TEMPERATURE, temperature);

        if (topP != null) {
            requestBody.put(KEY_TOP_P, topP);
        }
        if (maxTokens != null) {
            requestBody.put(KEY_MAX_TOKENS, maxTokens);
        }

        // MiniMax M2 特有的 reasoning_split 功能
        if (reasoningSplit && supportsReasoningSplit()) {
            requestBody.put(KEY_REASONING_SPLIT, true);
        }

        // 构建消息列表
        List<Map<String, Object>> messages = new ArrayList<>();
        // Message order is the optional system prompt, then the history maps as given and added by
        // reference without checks, then the current user message last.
        systemPrompt.ifPresent(prompt -> {
            Map<String, Object> systemMessage = new HashMap<>();
            systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            systemMessage.put(KEY_CONTENT, prompt);
            messages.add(systemMessage);
        });
        history.ifPresent(messages::addAll);
        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put(KEY_ROLE, ROLE_USER);
        userMessage.put(KEY_CONTENT, message);
        messages.add(userMessage);
        requestBody.put(KEY_MESSAGES, messages);

        // 添加工具
        tools.ifPresent(t -> requestBody.put(KEY_TOOLS,
                ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(t)));

        // Structured output: any non-text format is sent as json_object
        if (format != null && !format.isText()) {
            requestBody.put(KEY_RESPONSE_FORMAT, Map.of("type", "json_object"));
        }

        return requestBody;
    }

    /**
     * 解析聊天响应
     */
    @SuppressWarnings("unchecked")
    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        // Usage is parsed first so that even responses with no choices or no message still carry
        // it.
        com.zalsavan.llm.ChatUsage usage =
                com.zalsavan.llm.providers.ProviderUsage.openAI(responseMap.get("usage"));
        List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get(KEY_CHOICES);
        // Missing or empty choices give empty content and no tool calls instead of an error.
        if (choices == null || choices.isEmpty()) {
            return ChatResponse.withUsage("", null, usage);
        }

        // Only the first choice is read; any further choices are ignored.
        Map<String, Object> choice = choices.get(0);
        Map<String, Object> messageMap = (Map<String, Object>) choice.get(KEY_MESSAGE);
        if (messageMap == null) {
            return ChatResponse.withUsage("", null, usage);
        }

        // If the key is present with a JSON null value, getOrDefault returns null, not "", so
        // content can reach ChatResponse as null.
        String content = (String) messageMap.getOrDefault(KEY_CONTENT, "");

        // 如果启用了 reasoning_split，移除 <think> 标签
        if (reasoningSplit && content != null && content.contains("<think>")) {
            content = removeThinkingBlocks(content);
        }

        List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) messageMap.get(KEY_TOOL_CALLS);
        if (toolCallsList != null && !toolCallsList.isEmpty()) {
            List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();
            for (Map<String, Object> tc : toolCallsList) {
                Map<String, Object> function = (Map<String, Object>) tc.get(KEY_FUNCTION);
                // Entries without a function object are skipped, so the returned list can be
                // shorter than tool_calls.
                if (function != null) {
                    String name = (String) function.get(KEY_NAME);
                    Object args = function.get(KEY_ARGUMENTS);
                    Map<String, Object> arguments;
                    // Arguments may arrive as a JSON string or already as an object; an
                    // unparseable string or any other type becomes an empty map, so the call is
                    // still reported rather than failing the response.
                    if (args instanceof String argStr) {
                        try {
                            arguments = objectMapper.readValue(argStr, new TypeReference<Map<String, Object>>() {});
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
            // Text content is returned alongside the tool calls, not dropped.
            return ChatResponse.withUsage(content, toolCalls, usage);
        }

        return ChatResponse.withUsage(content, null, usage);
    }

    /**
     * 从流式块中提取内容
     */
    @SuppressWarnings("unchecked")
    private String extractStreamContent(Map<String, Object> chunk, boolean[] inThink) {
        // Same first-choice walk as parseChatResponse, but on delta; any missing level yields ""
        // so the stream filter drops the chunk.
        List<Map<String, Object>> choices = (List<Map<String, Object>>) chunk.get(KEY_CHOICES);
        if (choices != null && !choices.isEmpty()) {
            Map<String, Object> choice = choices.get(0);
            Map<String, Object> delta = (Map<String, Object>) choice.get(KEY_DELTA);
            if (delta == null) {
                return "";
            }

            String content = (String) delta.getOrDefault(KEY_CONTENT, "");
            if (content == null) {
                return "";
            }

            // 如果启用了 reasoning_split，移除 <think> 标签
            if (reasoningSplit) {
                content = removeThinkingBlocks(content, inThink);
            }

            return content;
        }
        return "";
    }

    /**
     * 移除思维块标签
     */
    private String removeThinkingBlocks(String content) {
        // The lazy [\s\S]*? spans newlines and stops at the first closing tag, so
        // "<think>a</think>x<think>b</think>y" becomes "xy"; an opening tag without a closing tag
        // is left in place.
        return content.replaceAll("<think>[\\s\\S]*?</think>", "").trim();
    }

    /**
     * The stream form: inThink carries an open block from one chunk to the next, so a block
     * spread over several chunks is left out whole.
     */
    private String removeThinkingBlocks(String content, boolean[] inThink) {
        StringBuilder kept = new StringBuilder();
        int from = 0;
        while (from < content.length()) {
            String tag = inThink[0] ? "</think>" : "<think>";
            int at = content.indexOf(tag, from);
            if (!inThink[0]) {
                kept.append(content, from, at < 0 ? content.length() : at);
            }
            if (at < 0) {
                break;
            }
            from = at + tag.length();
            inThink[0] = !inThink[0];
        }
        return kept.toString();
    }

    /**
     * 创建中国区域客户端
     *
     * @param model 模型名称
     * @return MiniMaxClient 实例
     */
    public static MiniMaxClient forChina(String model) {
        // Everything apart from the base URL and model keeps the Builder defaults: temperature
        // 0.7, reasoning split off, and key and group id left null.
        return builder()
                .baseUrl(CHINA_BASE_URL)
                .model(model)
                .build();
    }

    /**
     * Builder 模式
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String baseUrl;
        /**
         * With this default model, reasoningSplit(true) alone is enough for requests to carry
         * reasoning_split.
         */
        private String model = "MiniMax-M2";
        private float temperature = 0.7f;
        private Float topP;
        private Integer maxTokens;
        private String apiKey;
        private String groupId;
        /**
         * Values are stored unchecked until build; clamping and the key check happen in the
         * constructor.
         */
        private boolean reasoningSplit = false;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder temperature(float temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder topP(Float topP) {
            this.topP = topP;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder reasoningSplit(boolean enabled) {
            this.reasoningSplit = enabled;
            return this;
        }

        public MiniMaxClient build() {
            // Each call creates a new client from the current values, so one Builder can produce
            // several clients.
            return new MiniMaxClient(baseUrl, model, temperature, topP, maxTokens,
                    apiKey, groupId, reasoningSplit);
        }
    }
}
