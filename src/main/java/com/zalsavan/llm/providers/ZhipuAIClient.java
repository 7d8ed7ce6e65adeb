/*
 * Sends chat requests for GLM models to an OpenAI-style /chat/completions endpoint, in plain,
 * vision and streaming forms. Each public call builds a request map with buildChatRequest or
 * buildMultimodalRequest, serializes it with the inherited objectMapper, posts it with a bearer
 * key and parses the JSON reply. parseChatResponse turns a full reply into a ChatResponse, and
 * extractStreamContent pulls the text out of each streamed chunk. All three request paths run
 * inside RetryUtils.executeWithRetry; they let LLMException through unchanged and wrap any other
 * failure in one. The model, temperature, topP, maxTokens, apiKey and baseUrl fields set at
 * construction are shared by every request, and Builder is another route into the same
 * constructor.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.format.JsonCapableLLMClient;
import com.zalsavan.llm.format.ResponseFormat;
import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.models.chat.ImagePart;
import com.zalsavan.models.chat.TextPart;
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
import java.util.function.Consumer;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * ZhipuAI GLM API Client Implementation
 *
 * This client provides integration with ZhipuAI's GLM model family, supporting both
 * text-only and vision models.
 *
 * Key Features:
 * - Vision model support (GLM-4V series)
 * - Native tool/function calling
 * - Streaming support
 * - Native JSON mode
 * - Retry on failed requests
 */
public class ZhipuAIClient extends AbstractLLMClient implements JsonCapableLLMClient {

    /**
     * Passed to the superclass along with the caller's baseUrl; every request appends
     * /chat/completions to the resulting baseUrl field.
     */
    private static final String DEFAULT_BASE_URL = "https://open.bigmodel.cn/api/paas/v4";

    // JSON keys and values
    private static final String KEY_MODEL = "model";
    /**
     * Keys of the request and response JSON maps; changing one changes the wire format on every
     * path that uses it.
     */
    private static final String KEY_STREAM = "stream";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TOP_P = "top_p";
    private static final String KEY_MAX_TOKENS = "max_tokens";
    private static final String KEY_TOOLS = "tools";
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TOOL_CALLS = "tool_calls";
    private static final String KEY_FUNCTION = "function";
    private static final String KEY_NAME = "name";
    private static final String KEY_ARGUMENTS = "arguments";
    private static final String KEY_DELTA = "delta";
    private static final String KEY_RESPONSE_FORMAT = "response_format";
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";

    public ZhipuAIClient(String model) {
        // Uses a default temperature of 0.7 and reaches the full constructor with topP, baseUrl
        // and apiKey null.
        this(model, 0.7f, null);
    }

    public ZhipuAIClient(String model, float temperature) {
        this(model, temperature, null);
    }

    public ZhipuAIClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public ZhipuAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public ZhipuAIClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public ZhipuAIClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey) {
        // Temperature is clamped into [0, 1] before it is stored, so 1.5 becomes 1.0 and -0.2
        // becomes 0.0. topP and maxTokens are stored as given, and a null value keeps them out of
        // the request later.
        super(model, Math.max(0.0f, Math.min(1.0f, temperature)), topP, maxTokens,
                apiKey, "ZHIPUAI_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // Checked at construction, after super has been given both the explicit key and the
        // ZHIPUAI_API_KEY variable name.
        requireApiKey("ZhipuAI", "ZHIPUAI_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "zhipuai";
    }

    @Override
    public ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // Plain chat is the formatted path with a null format, which adds no response_format
        // field.
        return chatWithFormat(message, systemPrompt, history, tools, null);
    }

    @Override
    public ChatResponse chatWithFormat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools,
            ResponseFormat format) {
        try {
            // The whole build, serialize, send and parse sequence is inside the retry lambda, so
            // any attempt the helper makes starts from a freshly built request.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, false, format);

                String jsonBody = objectMapper.writeValueAsString(requestBody);
                Request request = new Request.Builder()
                        .url(baseUrl + "/chat/completions")
                        .addHeader("Authorization", "Bearer " + apiKey)
                        .addHeader("Content-Type", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                        .build();

                // try-with-resources closes the response once the body has been read into a
                // string. A missing body becomes an empty string, which Jackson cannot parse, so
                // that failure is wrapped below.
                try (Response response = executeRequest(request, "ZhipuAI")) {
                    ResponseBody body = response.body();
                    String responseStr = body != null ? body.string() : "";
                    Map<String, Object> responseMap = objectMapper.readValue(responseStr,
                            new TypeReference<Map<String, Object>>() {});
                    return parseChatResponse(responseMap);
                }
            }, maxRetries, initialRetryDelay);
        } catch (LLMException e) {
            // An LLMException is rethrown as is so it is not wrapped twice. Any other exception is
            // logged by class name only and wrapped with its message and cause.
            throw e;
        } catch (Exception e) {
            logger.error("ZhipuAI chat failed: {}", e.getClass().getName());
            throw new LLMException("Chat failed: " + e.getMessage(), e);
        }
    }

    @Override
    public ChatResponse chat(
            List<ContentPart> messageParts,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {

        // This check sits outside the try block, so the UnsupportedOperationException reaches the
        // caller directly, unwrapped, and no request is sent.
        if (!isVisionModel()) {
            throw new UnsupportedOperationException("Model " + model + " does not support vision. Use glm-4v-plus or glm-4v-flash.");
        }

        try {
            return RetryUtils.executeWithRetry(() -> {
                // Uses the same send and parse sequence as chatWithFormat, but the body comes from
                // buildMultimodalRequest, so it is never streamed and carries no response_format.
                Map<String, Object> requestBody = buildMultimodalRequest(messageParts, systemPrompt, history, tools);

                String jsonBody = objectMapper.writeValueAsString(requestBody);
                Request request = new Request.Builder()
                        .url(baseUrl + "/chat/completions")
                        .addHeader("Authorization", "Bearer " + apiKey)
                        .addHeader("Content-Type", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                        .build();

                try (Response response = executeRequest(request, "ZhipuAI")) {
                    ResponseBody body = response.body();
                    String responseStr = body != null ? body.string() : "";
                    Map<String, Object> responseMap = objectMapper.readValue(responseStr,
                            new TypeReference<Map<String, Object>>() {});
                    return parseChatResponse(responseMap);
                }
            }, maxRetries, initialRetryDelay);
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("ZhipuAI multimodal chat failed: {}", e.getClass().getName());
            throw new LLMException("Multimodal chat failed: " + e.getMessage(), e);
        }
    }

    @Override
    public Stream<String> streamChat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // Streams text deltas, and any usage found in the chunks goes to the sink that
        // ProviderStreams.usageSink builds for this client.
        return openStream(message, systemPrompt, history, tools, ProviderStreams.usageSink(this));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // Hands the model name, this client and a supplier of the plain text stream to
        // ProviderStreams.withUsage.
        return ProviderStreams.withUsage(getModel(), this,
                () -> streamChat(message, systemPrompt, history, tools));
    }

    /** Opens a streaming request; each SSE chunk is checked for usage data, which is reported to {@code usageSink}. */
    private Stream<String> openStream(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools,
            Consumer<ChatUsage> usageSink) {
        try {
            return RetryUtils.executeWithRetry(() -> {
                // Sets stream=true with a null format, so JSON mode is never requested on the
                // streaming path.
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, true, null);

                String jsonBody = objectMapper.writeValueAsString(requestBody);
                Request request = new Request.Builder()
                        .url(baseUrl + "/chat/completions")
                        .addHeader("Authorization", "Bearer " + apiKey)
                        .addHeader("Content-Type", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                        .build();

                // Not in try-with-resources: the returned Stream reads the body lazily, so the
                // response must stay open until the Stream's onClose handler runs. Callers must
                // close the Stream to release it.
                Response response = executeRequest(request, "ZhipuAI");

                ResponseBody body = response.body();
                // With no body there is nothing to read, so the response is closed at once and an
                // empty stream is returned.
                if (body == null) {
                    response.close();
                    return Stream.empty();
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8));

                // Retries and the catch blocks cover only opening the connection. Read errors that
                // occur while the caller consumes lines surface later as UncheckedIOException from
                // BufferedReader.lines.
                return reader.lines()
                        .filter(line -> line.startsWith("data: ") && !line.equals("data: [DONE]"))
                        .map(line -> {
                            try {
                                // Six is the length of the "data: " prefix, so "data: {...}"
                                // yields "{...}".
                                String json = line.substring(6);
                                Map<String, Object> chunk = objectMapper.readValue(
                                        json, new TypeReference<Map<String, Object>>() {});
                                // Usage is reported before content is extracted, so a chunk that
                                // carries usage but no text still reaches the sink, even though
                                // the next filter drops it.
                                ProviderStreams.reportOpenAIUsage(chunk, usageSink);
                                return extractStreamContent(chunk);
                            } catch (IOException e) {
                                // A malformed chunk becomes an empty string, and the next filter
                                // drops it, so it does not end the stream.
                                return "";
                            }
                        })
                        .filter(content -> !content.isEmpty())
                        .onClose(() -> {
                            // Closes the reader first, then the response. A failure while closing
                            // is only logged at debug level.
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
            logger.error("ZhipuAI stream chat failed: {}", e.getClass().getName());
            throw new LLMException("Stream chat failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean supportsFormat(ResponseFormat format) {
        // Null and plain text need no extra request field; of all other types, only JSON_OBJECT is
        // reported as supported.
        if (format == null || format.isText()) return true;
        return format.getType() == ResponseFormat.Type.JSON_OBJECT;
    }

    public boolean isVisionModel() {
        // Decided purely from the model name: glm-4v-plus matches "4v", while glm-4-plus matches
        // neither substring and is rejected by the multimodal chat.
        return model.contains("4v") || model.contains("vision");
    }

    public boolean isCodeModel() {
        // Name-based like isVisionModel; any model name containing "code" counts as a code model.
        return model.contains("codegeex") || model.contains("code");
    }

    private Map<String, Object> buildChatRequest(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools,
            boolean stream,
            ResponseFormat format) {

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

        // Message order is the system prompt, then the history entries as given, then the new user
        // message last.
        List<Map<String, Object>> messages = new ArrayList<>();

        if (systemPrompt.isPresent()) {
            Map<String, Object> systemMessage = new HashMap<>();
            systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            systemMessage.put(KEY_CONTENT, systemPrompt.get());
            messages.add(systemMessage);
        }

        if (history.isPresent()) {
            // History maps are appended by reference and are not validated, so they are sent in
            // whatever shape the caller built.
            messages.addAll(history.get());
        }

        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put(KEY_ROLE, ROLE_USER);
        userMessage.put(KEY_CONTENT, message);
        messages.add(userMessage);

        requestBody.put(KEY_MESSAGES, messages);

        // Fold agent-authored tool examples into the description and strip the
        // non-standard {@code examples} field before sending.
        if (tools.isPresent()) {
            requestBody.put(KEY_TOOLS, ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(tools.get()));
        }

        // Add native JSON mode if requested
        if (format != null && !format.isText()) {
            // Every non-null, non-text format is sent as type json_object; nothing else from the
            // format is forwarded.
            requestBody.put(KEY_RESPONSE_FORMAT, Map.of("type", "json_object"));
        }

        return requestBody;
    }

    private Map<String, Object> buildMultimodalRequest(
            List<ContentPart> messageParts,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put(KEY_MODEL, model);
        // Multimodal requests are never streamed, and this path adds no response_format.
        requestBody.put(KEY_STREAM, false);
        requestBody.put(KEY_TEMPERATURE, temperature);
        if (topP != null) {
            requestBody.put(KEY_TOP_P, topP);
        }

        if (maxTokens != null) {
            requestBody.put(KEY_MAX_TOKENS, maxTokens);
        }

        List<Map<String, Object>> messages = new ArrayList<>();

        if (systemPrompt.isPresent()) {
            Map<String, Object> systemMessage = new HashMap<>();
            systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            systemMessage.put(KEY_CONTENT, systemPrompt.get());
            messages.add(systemMessage);
        }

        if (history.isPresent()) {
            messages.addAll(history.get());
        }

        List<Map<String, Object>> contentParts = new ArrayList<>();
        // Only TextPart and ImagePart are translated; any other ContentPart subtype is skipped
        // without error.
        for (ContentPart part : messageParts) {
            if (part instanceof TextPart textPart) {
                contentParts.add(Map.of("type", "text", "text", textPart.text()));
            } else if (part instanceof ImagePart imagePart) {
                Map<String, Object> imageUrl = new HashMap<>();
                String data = imagePart.data();
                // Null or empty data still adds an image_url part, but with an empty object and no
                // url key.
                if (data != null && !data.isEmpty()) {
                    if (data.startsWith("http://") || data.startsWith("https://")) {
                        imageUrl.put("url", data);
                    } else {
                        String mimeType = imagePart.mimeType() != null ? imagePart.mimeType() : "image/jpeg";
                        imageUrl.put("url", "data:" + mimeType + ";base64," + data);
                    }
                }
                contentParts.add(Map.of("type", "image_url", "image_url", imageUrl));
            }
        }

        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put(KEY_ROLE, ROLE_USER);
        // Content here is the list of typed parts rather than a single string.
        userMessage.put(KEY_CONTENT, contentParts);
        messages.add(userMessage);

        requestBody.put(KEY_MESSAGES, messages);

        // Fold agent-authored examples into the description and strip the non-standard
        // {@code examples} field. See buildChatRequest.
        if (tools.isPresent()) {
            requestBody.put(KEY_TOOLS, ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(tools.get()));
        }

        return requestBody;
    }

    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        // Usage is read before the choices so that every return path, including the empty ones,
        // carries it.
        ChatUsage usage = ProviderUsage.openAI(responseMap.get("usage"));
        List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get(KEY_CHOICES);

        if (choices != null && !choices.isEmpty()) {
            // Only the first choice is used; any further choices are ignored.
            Map<String, Object> choice = choices.get(0);
            Map<String, Object> messageMap = (Map<String, Object>) choice.get(KEY_MESSAGE);

            if (messageMap == null) {
                // A choice with no message gives empty content and no tool calls.
                return ChatResponse.withUsage("", null, usage);
            }

            String content = (String) messageMap.getOrDefault(KEY_CONTENT, "");

            List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) messageMap.get(KEY_TOOL_CALLS);
            if (toolCallsList != null && !toolCallsList.isEmpty()) {
                List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();

                for (Map<String, Object> tc : toolCallsList) {
                    Map<String, Object> function = (Map<String, Object>) tc.get(KEY_FUNCTION);
                    // Entries without a function object are skipped, so the result can hold fewer
                    // calls than the reply listed.
                    if (function != null) {
                        String name = (String) function.get(KEY_NAME);
                        Object args = function.get(KEY_ARGUMENTS);
                        Map<String, Object> arguments;
                        // Arguments may arrive as a JSON string or as an already-decoded object. A
                        // string that fails to parse is logged by exception type only and gives an
                        // empty map, so the call is still returned.
                        if (args instanceof String) {
                            try {
                                arguments = objectMapper.readValue((String) args,
                                        new TypeReference<Map<String, Object>>() {});
                            } catch (IOException e) {
                                logger.warn("Failed to parse tool arguments: errorType={}",
                                        e.getClass().getName());
                                arguments = Collections.emptyMap();
                            }
                        } else if (args instanceof Map) {
                            arguments = (Map<String, Object>) args;
                        } else {
                            // Missing arguments, or arguments of any other type, become an empty
                            // map.
                            arguments = Collections.emptyMap();
                        }
                        toolCalls.add(new ChatResponse.ToolCall(name, arguments));
                    }
                }

                return ChatResponse.withUsage(content, toolCalls, usage);
            }

            // With no tool calls the list is null, not empty.
            return ChatResponse.withUsage(content, null, usage);
        }

        // A reply without choices gives empty content, but the usage is kept.
        return ChatResponse.withUsage("", null, usage);
    }

    private String extractStreamContent(Map<String, Object> chunk) {
        List<Map<String, Object>> choices = (List<Map<String, Object>>) chunk.get(KEY_CHOICES);

        // Streaming chunks carry a delta instead of a message, and only the first choice's delta
        // is read.
        if (choices != null && !choices.isEmpty()) {
            Map<String, Object> choice = choices.get(0);
            Map<String, Object> delta = (Map<String, Object>) choice.get(KEY_DELTA);

            if (delta == null) {
                return "";
            }

            // A delta may carry "content": null (e.g. tool-call chunks)
            Object content = delta.get(KEY_CONTENT);
            return content instanceof String text ? text : "";
        }

        return "";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the same settings as the full constructor and passes them through it in build, so
     * the temperature clamp and the API key check run at build time.
     */
    public static class Builder {
        private String baseUrl;
        /**
         * Defaults apply when a setter is not called: model glm-4-plus and temperature 0.7, while
         * baseUrl, topP, maxTokens and apiKey start null.
         */
        private String model = "glm-4-plus";
        private float temperature = 0.7f;
        private Float topP;
        private Integer maxTokens;
        private String apiKey;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder temperature(float temperature) {
            // Not validated here; an out-of-range value is clamped only when build calls the
            // constructor.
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

        public ZhipuAIClient build() {
            return new ZhipuAIClient(baseUrl, model, temperature, topP, maxTokens, apiKey);
        }
    }
}
