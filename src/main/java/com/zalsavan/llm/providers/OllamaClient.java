/*
 * Sends chat requests to an Ollama server's chat endpoint, either as one blocking JSON reply or as
 * a stream of newline-delimited JSON objects, and turns the replies into ChatResponse values or
 * streamed text and reasoning pieces. The constructor fixes every per-request setting once; chat
 * and openStream then each run the same steps under RetryUtils: buildChatRequest, serialize,
 * measure the prompt with promptChars, buildHttpRequest, then execute. Replies go through
 * parseChatResponse or the line mapper, usage is pulled out, and warnIfTruncated compares the
 * measured prompt with the token count the server reports. listModels is a separate call that
 * reads the tag list without retry.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.util.RawValue;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClientSettings;
import com.zalsavan.llm.ModelInfo;
import com.zalsavan.utils.RetryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Ollama LLM client implementation.
 */
public class OllamaClient extends AbstractLLMClient {

    /**
     * Passed to the superclass together with the caller's baseUrl; how the two combine is settled
     * there, and later code reads the resolved this.baseUrl.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost:11434";

    /**
     * Field names of the chat and tags JSON bodies; renaming one changes what is sent to or read
     * from the server.
     */
    private static final String KEY_MODEL = "model";
    private static final String KEY_STREAM = "stream";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_THINKING = "thinking";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TOP_P = "top_p";
    private static final String KEY_NUM_PREDICT = "num_predict";
    private static final String KEY_NUM_CTX = "num_ctx";
    private static final String KEY_FREQUENCY_PENALTY = "frequency_penalty";
    private static final String KEY_PRESENCE_PENALTY = "presence_penalty";
    private static final String KEY_TOOLS = "tools";
    private static final String KEY_THINK = "think";
    private static final String KEY_KEEP_ALIVE = "keep_alive";
    /**
     * Used with matches(), so the whole value must be an optionally signed run of ASCII digits:
     * "300" and "-1" match and are sent as numbers, while "5m" does not and is sent as a string.
     */
    private static final Pattern KEEP_ALIVE_SECONDS =
            Pattern.compile("[+-]?[0-9]+");
    private static final String KEY_FORMAT = "format";
    private static final String FORMAT_JSON = "json";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TOOL_CALLS = "tool_calls";
    private static final String KEY_FUNCTION = "function";
    private static final String KEY_NAME = "name";
    private static final String KEY_ARGUMENTS = "arguments";
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";
    private static final String ROLE_TOOL = "tool";
    private static final String KEY_ID = "id";
    private static final String KEY_DONE = "done";
    private static final String KEY_PROMPT_EVAL_COUNT = "prompt_eval_count";
    private static final String KEY_PROMPT_EVAL_CACHED_COUNT = "prompt_eval_cached_count";
    private static final String KEY_EVAL_COUNT = "eval_count";
    private static final String KEY_REMOTE_HOST = "remote_host";
    private static final String KEY_REMOTE_MODEL = "remote_model";

    /**
     * Characters per prompt token assumed pessimistically when judging whether Ollama
     * truncated the prompt; {@link #ESTIMATED_CHARS_PER_TOKEN} only sets the expected
     * token count reported in the warning.
     */
    private static final long TRUNCATION_CHARS_PER_TOKEN = 10;
    /**
     * Example: 8,000 prompt characters are reported as about 2,000 expected tokens.
     */
    private static final long ESTIMATED_CHARS_PER_TOKEN = 4;

    /**
     * Zero or less leaves num_ctx out of the request so the server keeps its own window.
     */
    private final int numCtx;
    // Sampling penalties from the client settings; 0.0 (the default) sends none.
    private final float frequencyPenalty;
    private final float presencePenalty;
    /**
     * Read by a switch in buildChatRequest; DEFAULT sends no think key at all.
     */
    private final LLMSpec.Think think;
    /**
     * An empty value means no keep_alive key; the isEmpty check needs this to be non-null.
     */
    private final String keepAlive;
    /**
     * A RawValue makes Jackson write the schema text verbatim as JSON rather than as a quoted
     * string.
     */
    private final Object format; // null, String "json", or a raw JSON schema
    /**
     * Only read by warnIfTruncated, where it turns the truncation check off.
     */
    private final boolean cloudModel;

    /**
     * All shorter constructors fall through to the full one with temperature 0.7 by default, no
     * topP, maxTokens or apiKey unless given, and default settings.
     */
    public OllamaClient(String model) {
        this(null, model, 0.7f, null, null, null);
    }

    public OllamaClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public OllamaClient(String baseUrl, String model, float temperature,
            Integer maxTokens) {
        this(baseUrl, model, temperature, null, maxTokens, null);
    }

    public OllamaClient(String baseUrl, String model, float temperature,
            Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public OllamaClient(String baseUrl, String model, float temperature, Float topP,
            Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, topP, maxTokens, apiKey, LLMClientSettings.defaults());
    }

    public OllamaClient(String baseUrl, String model, float temperature, Float topP,
            Integer maxTokens, String apiKey, LLMClientSettings settings) {
        // super runs first, so this.model, this.baseUrl and this.apiKey already exist when the
        // cloud checks below read them.
        super(model, temperature, topP, maxTokens, apiKey, "OLLAMA_API_KEY", DEFAULT_BASE_URL, baseUrl,
                httpClientForTimeout(settings.timeoutMs()));
        this.numCtx = settings.numCtx();
        this.frequencyPenalty = settings.frequencyPenalty();
        this.presencePenalty = settings.presencePenalty();
        this.think = settings.effectiveThink();
        // Any value other than -1 is rejected, so -1 is the only accepted value; the check runs
        // after super, so the HTTP client has already been created when it throws.
        if (settings.reasoningBudgetTokens() != -1) {
            throw new IllegalArgumentException("Ollama takes no reasoning budget: reasoningBudgetTokens="
                    + settings.reasoningBudgetTokens() + " is only wired for provider anthropic.");
        }
        this.keepAlive = settings.keepAlive();
        // Blank = not requested; "json" = the plain JSON mode; anything else is passed
        // through as a raw JSON schema.
        String format = settings.format();
        // "" gives null and no format key, "json" gives the constant string, and a schema
        // text such as an object type definition gives a RawValue; settings.format() must not be
        // null.
        this.format = format.isEmpty() ? null
                : FORMAT_JSON.equals(format) ? FORMAT_JSON : new RawValue(format);

        // Cloud model: served by ollama.com, or a model name ending in ":cloud" / "-cloud".
        String lowerModelName = this.model.toLowerCase(Locale.ROOT);
        this.cloudModel = this.baseUrl.contains("ollama.com")
                || lowerModelName.endsWith(":cloud")
                || lowerModelName.endsWith("-cloud");

        // Log initialization (safe - no secrets)
        boolean isCloud = this.apiKey != null || this.baseUrl.contains("ollama.com");
        if (isCloud) {
            logInitialization("CLOUD mode");
            if (this.apiKey == null) {
                logger.warn("Cloud mode detected but no API key provided. Requests may fail.");
            }
        } else {
            logInitialization("LOCAL mode");
        }
    }

    @Override
    protected String providerId() {
        return "ollama";
    }

    /**
     * Tells callers that history may hold tool-role messages; buildChatRequest uses a trailing
     * tool message to decide whether a user turn is added.
     */
    @Override
    public boolean supportsToolMessages() {
        return true;
    }

    /**
     * ConnectException and SocketTimeoutException are both IOExceptions, so the net rule is that
     * any IOException is retried and any other exception ends the retries.
     */
    @Override
    protected boolean shouldRetry(Exception e) {
        // Ollama server may not be running yet
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return true;
        }
        // IOExceptions may indicate transient network issues
        return e instanceof IOException;
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools) {
        // Each retry attempt rebuilds the body and request from scratch, so no state is carried
        // between attempts.
        try {
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, false);
                String jsonBody = objectMapper.writeValueAsString(requestBody);
                long promptChars = promptChars(requestBody);

                Request request = buildHttpRequest(jsonBody);

                try (Response response = executeRequest(request, "Ollama")) {
                    // The body is read whole into a string, and try-with-resources closes the
                    // response even when parsing fails.
                    Map<String, Object> responseMap = objectMapper.readValue(
                        response.body().string(),
                        new TypeReference<Map<String, Object>>() {}
                    );
                    // Runs before parsing, on the same map, so the warning is logged even if
                    // building the ChatResponse later fails.
                    warnIfTruncated(promptChars, responseMap);
                    return parseChatResponse(responseMap);
                }
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Ollama Chat API");
        } catch (LLMException e) {
            // Already an LLMException - don't double-wrap.
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Ollama chat API after retries: errorType={}", e.getClass().getName());
            // Checked failures and non-LLM runtime failures are wrapped once here; LLMExceptions
            // pass through the earlier catch unchanged.
            throw new LLMException("Failed to call Ollama chat API", e);
        }
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools) {
        // The content-only view projects the capture stream: ONE streaming implementation.
        return ProviderStreams.contentOnly(openStream(
                message, systemPrompt, history, tools, ProviderStreams.usageSink(this)));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // A subclass overriding streamChat has its stream wrapped with usage tracking.
        if (ProviderStreams.overridesStreamChat(this, OllamaClient.class)) {
            return ProviderStreams.withUsage(getModel(), this, () -> streamChat(message, systemPrompt, history, tools));
        }
        return ProviderStreams.withReasoning(getModel(),
                sink -> openStream(message, systemPrompt, history, tools, sink));
    }

    /**
     * Streaming loop routed through {@link ProviderStreams}: the {@code content} field becomes
     * text and the {@code thinking} field becomes reasoning. Closing the stream closes the
     * reader and the response.
     */
    private Stream<ProviderStreams.Piece> openStream(String message, Optional<String> systemPrompt,
                                                              Optional<List<Map<String, Object>>> history,
                                                              Optional<List<Map<String, Object>>> tools,
                                                              Consumer<ChatUsage> usageSink) {
        try {
            // The retry covers only opening the connection and receiving the response headers: the
            // returned Stream is lazy, so read or parse errors that happen while it is consumed
            // are never retried.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, true);
                String jsonBody = objectMapper.writeValueAsString(requestBody);
                long promptChars = promptChars(requestBody);

                Request request = buildHttpRequest(jsonBody);

                // The response is not closed here; ownership passes to the returned stream, and
                // the caller must close that stream to release the connection.
                Response response = executeRequest(request, "Ollama");
                ResponseBody body = response.body();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)
                );

                // Each line is one JSON object; lines are read only as the caller pulls elements.
                return reader.lines()
                    .map(line -> {
                        try {
                            Map<String, Object> chunk = objectMapper.readValue(line,
                                new TypeReference<Map<String, Object>>() {});
                            // Final stats chunk: the only usage Ollama reports on a stream.
                            if (Boolean.TRUE.equals(chunk.get(KEY_DONE))) {
                                ChatUsage usage = usage(chunk);
                                if (usage != null) {
                                    usageSink.accept(usage);
                                }
                                warnIfTruncated(promptChars, chunk);
                            }
                            Map<String, Object> messageMap = (Map<String, Object>) chunk.get(KEY_MESSAGE);
                            if (messageMap != null) {
                                // The thinking field is the sole reasoning producer.
                                Object thinking = messageMap.get(KEY_THINKING);
                                return ProviderStreams.pieces(
                                        thinking instanceof String text ? text : null,
                                        (String) messageMap.getOrDefault(KEY_CONTENT, ""));
                            }
                            return Stream.<ProviderStreams.Piece>empty();
                        } catch (IOException e) {
                            logger.warn("Error parsing streaming chunk: errorType={}", e.getClass().getName());
                            return Stream.<ProviderStreams.Piece>empty();
                        }
                    })
                    .flatMap(java.util.function.Function.identity())
                    .onClose(() -> {
                        try {
                            // The reader is closed before the response because the reader wraps
                            // the response body's byte stream.
                            reader.close();
                            response.close();
                        } catch (IOException e) {
                            logger.debug("Error closing stream: {}", e.getClass().getName());
                        }
                    });
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Ollama Stream Chat API");
        } catch (LLMException e) {
            // Already an LLMException - don't double-wrap.
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Ollama streaming chat API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Ollama streaming chat API", e);
        }
    }

    private Request buildHttpRequest(String jsonBody) {
        // Every chat call is a POST to baseUrl plus "/api/chat" with a JSON body.
        var requestBuilder = new Request.Builder()
            .url(baseUrl + "/api/chat")
            .post(RequestBody.create(jsonBody,
                MediaType.parse("application/json")));

        // Add API key for cloud mode
        if (apiKey != null) {
            // The bearer header is sent whenever an API key is set, whether or not the host is
            // local.
            requestBuilder.header("Authorization", "Bearer " + apiKey);
        }

        return requestBuilder.build();
    }

    private Map<String, Object> buildChatRequest(String message,
                                                          Optional<String> systemPrompt, Optional<List<Map<String, Object>>> history,
                                                          Optional<List<Map<String, Object>>> tools, boolean stream) {
        // A HashMap, so key order in the serialized JSON is not fixed; the server reads the keys
        // by name.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put(KEY_MODEL, model);
        requestBody.put(KEY_STREAM, stream);

        // Message order is system prompt, then history, then the new user turn.
        List<Map<String, Object>> messages = new ArrayList<>();

        systemPrompt.ifPresent(prompt -> {
            Map<String, Object> systemMessage = new HashMap<>();
            systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            systemMessage.put(KEY_CONTENT, prompt);
            messages.add(systemMessage);
        });

        // Each history entry goes through toOllamaMessage; entries without a tool_calls list are
        // forwarded as the same map object.
        history.ifPresent(h -> h.forEach(msg -> messages.add(toOllamaMessage(msg))));

        // Right after tool results in history, an empty message adds no user turn.
        Map<String, Object> last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        // Example: history ending in a tool-role message plus an empty or null message adds no
        // user turn, so the model answers the tool results directly; in every other case a user
        // turn is added, even when its content is null or empty.
        boolean afterToolResults = last != null && ROLE_TOOL.equals(last.get(KEY_ROLE));
        if (!afterToolResults || (message != null && !message.isEmpty())) {
            Map<String, Object> userMessage = new HashMap<>();
            userMessage.put(KEY_ROLE, ROLE_USER);
            userMessage.put(KEY_CONTENT, message);
            messages.add(userMessage);
        }

        requestBody.put(KEY_MESSAGES, messages);

        // All runtime options ride one options object.
        Map<String, Object> options = new HashMap<>();
        // Temperature is always sent; the other options are sent only when set.
        options.put(KEY_TEMPERATURE, temperature);
        if (topP != null) {
            options.put(KEY_TOP_P, topP);
        }
        if (maxTokens != null) {
            options.put(KEY_NUM_PREDICT, maxTokens);
        }
        if (numCtx > 0) {
            options.put(KEY_NUM_CTX, numCtx);
        }
        if (frequencyPenalty != 0.0f) {
            options.put(KEY_FREQUENCY_PENALTY, frequencyPenalty);
        }
        if (presencePenalty != 0.0f) {
            options.put(KEY_PRESENCE_PENALTY, presencePenalty);
        }
        requestBody.put(KEY_OPTIONS, options);

        // The switch covers every Think value, so a new constant would have to be handled here
        // before this compiles.
        Boolean thinkFlag = switch (think) {
            case DEFAULT -> null; // model default: request no toggle
            case ON -> Boolean.TRUE;
            case OFF -> Boolean.FALSE;
        };
        if (thinkFlag != null) {
            requestBody.put(KEY_THINK, thinkFlag);
        }

        // Digits-only means seconds and is sent as a JSON number; anything else as a string.
        if (!keepAlive.isEmpty()) {
            // BigInteger accepts the optional sign and any length, so "+5" becomes 5 and a very
            // long digit string cannot overflow.
            requestBody.put(KEY_KEEP_ALIVE, KEEP_ALIVE_SECONDS.matcher(keepAlive).matches()
                    ? new BigInteger(keepAlive) : keepAlive);
        }
        if (format != null) {
            requestBody.put(KEY_FORMAT, format);
        }

        // Tools are converted before being stored, so promptChars later measures the converted
        // definitions that are actually sent.
        tools.ifPresent(t -> requestBody.put(KEY_TOOLS, ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(t)));

        return requestBody;
    }

    /**
     * Maps a history entry to the Ollama wire format. Assistant tool-call entries (native
     * {@code tool_calls}) normalize to {@code {function: {name, arguments}}} here.
     */
    private static Map<String, Object> toOllamaMessage(Map<String, Object> msg) {
        // A null message, or one whose tool_calls is absent or not a List, is returned unchanged.
        if (msg == null || !(msg.get(KEY_TOOL_CALLS) instanceof List<?> calls)) {
            return msg;
        }

        List<Object> mapped = new ArrayList<>(calls.size());
        for (Object call : calls) {
            // ChatResponse.ToolCall objects become {function: {name, arguments}} plus id when
            // present; their arguments are copied as they are, even when null.
            if (call instanceof ChatResponse.ToolCall tc) {
                Map<String, Object> function = new LinkedHashMap<>();
                function.put(KEY_NAME, tc.getName());
                function.put(KEY_ARGUMENTS, tc.getArguments());

                Map<String, Object> wire = new LinkedHashMap<>();
                wire.put(KEY_FUNCTION, function);
                if (tc.getId() != null) {
                    wire.put(KEY_ID, tc.getId());
                }
                mapped.add(wire);
            } else if (call instanceof Map<?, ?> legacy && legacy.containsKey(KEY_NAME)
                    && !legacy.containsKey(KEY_FUNCTION)) {
                // Flat {name, arguments} shape - normalize to the wire shape instead of forwarding it raw.
                Map<String, Object> function = new LinkedHashMap<>();
                function.put(KEY_NAME, legacy.get(KEY_NAME));
                function.put(KEY_ARGUMENTS, legacy.get(KEY_ARGUMENTS) == null ? Map.of() : legacy.get(KEY_ARGUMENTS));

                Map<String, Object> wire = new LinkedHashMap<>();
                wire.put(KEY_FUNCTION, function);
                if (legacy.get(KEY_ID) != null) {
                    wire.put(KEY_ID, legacy.get(KEY_ID));
                }
                mapped.add(wire);
            } else {
                mapped.add(call);
            }
        }

        // The converted message is a copy that keeps the original key order, so the caller's
        // history map is never changed.
        Map<String, Object> converted = new LinkedHashMap<>(msg);
        converted.put(KEY_TOOL_CALLS, mapped);
        return converted;
    }

    /**
     * Prompt size in characters: the content of every message sent plus the serialized
     * tool definitions.
     */
    private long promptChars(Map<String, Object> requestBody) throws IOException {
        long chars = 0;
        // Only text content counts; a message whose content is null or not a CharSequence adds
        // nothing. Lengths are UTF-16 char counts, not bytes.
        for (Object m : (List<?>) requestBody.get(KEY_MESSAGES)) {
            if (m instanceof Map<?, ?> msg && msg.get(KEY_CONTENT) instanceof CharSequence text) {
                chars += text.length();
            }
        }
        Object tools = requestBody.get(KEY_TOOLS);
        if (tools != null) {
            // Tools count by their full serialized JSON length, quotes and braces included.
            chars += objectMapper.writeValueAsString(tools).length();
        }
        return chars;
    }

    /**
     * Best-effort truncation check: warns when the evaluated token count is inconsistent with
     * the prompt size under the pessimistic {@link #TRUNCATION_CHARS_PER_TOKEN} floor. The
     * check runs only when the response reports both {@code prompt_eval_cached_count} and
     * {@code prompt_eval_count}.
     */
    private void warnIfTruncated(long promptChars, Map<String, Object> finalResponse) {
        // Cloud models and proxied responses (remote_host/remote_model) are tokenized
        // remotely and are not judged against the local estimate.
        if (cloudModel || finalResponse.get(KEY_REMOTE_HOST) != null || finalResponse.get(KEY_REMOTE_MODEL) != null) {
            return;
        }
        // The prompt's tokens are the evaluated ones plus those reused from the cache. A response
        // that lacks the cached count skips the check entirely.
        if (finalResponse.get(KEY_PROMPT_EVAL_CACHED_COUNT) instanceof Number cached
                && finalResponse.get(KEY_PROMPT_EVAL_COUNT) instanceof Number evaled) {
            long evaledTokens = evaled.longValue() + cached.longValue();
            // Example: 50,000 characters with 3,000 evaluated tokens gives a limit of 10 × 3,000 =
            // 30,000, which is below 50,000, so it warns and reports about 12,500 tokens expected;
            // a count of 0 is never judged.
            if (evaledTokens > 0 && promptChars > TRUNCATION_CHARS_PER_TOKEN * evaledTokens) {
                logger.warn("Ollama model '{}' evaluated {} prompt tokens for {} characters of input "
                                + "(about {} tokens expected); Ollama likely dropped the oldest "
                                + "messages to fit its context window ({}). Set "
                                + "@LLMSpec(numCtx = ...) to a window that fits the conversation.",
                        model, evaledTokens, promptChars, promptChars / ESTIMATED_CHARS_PER_TOKEN,
                        numCtx > 0 ? "num_ctx=" + numCtx : "server default, numCtx not set");
            }
        }
    }

    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        // Usage is read before the message check, so a reply without a message still carries its
        // counts.
        ChatUsage usage = usage(responseMap);
        Map<String, Object> messageMap = (Map<String, Object>) responseMap.get(KEY_MESSAGE);
        if (messageMap == null) {
            // A reply without a message yields empty content and no tool calls, and no reasoning
            // is attached.
            return ChatResponse.withUsage("", null, usage);
        }

        String content = (String) messageMap.getOrDefault(KEY_CONTENT, "");
        // Native thinking field - the sole reasoning producer.
        String thinking = messageMap.get(KEY_THINKING) instanceof String t ? t : null;
        // An empty list is treated like an absent one, so the result then has null rather than
        // empty tool calls.
        List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) messageMap.get(KEY_TOOL_CALLS);

        if (toolCallsList != null && !toolCallsList.isEmpty()) {
            List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();
            for (Map<String, Object> tc : toolCallsList) {
                Map<String, Object> function = (Map<String, Object>) tc.get(KEY_FUNCTION);
                // An entry without a function object is dropped without a log.
                if (function != null) {
                    String name = (String) function.get(KEY_NAME);
                    Object args = function.get(KEY_ARGUMENTS);

                    Map<String, Object> arguments;
                    // String arguments are parsed as a JSON object; text that fails to parse
                    // becomes an empty map after a warning, so one bad call does not fail the
                    // whole reply.
                    if (args instanceof String) {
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

                    // Preserve the wire "id" so tool results can reference the call that produced them.
                    String id = tc.get(KEY_ID) instanceof String s ? s : null;
                    toolCalls.add(new ChatResponse.ToolCall(name, arguments, id));
                }
            }
            return ChatResponse.withUsage(content, toolCalls, usage).withReasoning(thinking);
        }
        return ChatResponse.withUsage(content, null, usage).withReasoning(thinking);
    }

    private static ChatUsage usage(Map<String, Object> response) {
        // Builds usage from the prompt, completion and cached-prompt counts with the third field
        // null; callers treat a null result as no usage reported.
        return ProviderUsage.reported(new ChatUsage(
                ProviderUsage.count(response, KEY_PROMPT_EVAL_COUNT), ProviderUsage.count(response, KEY_EVAL_COUNT),
                null, ProviderUsage.count(response, KEY_PROMPT_EVAL_CACHED_COUNT)));
    }

    /**
     * Unlike chat, this uses httpClient directly with no retry and no executeRequest, and every
     * failure returns an empty list instead of throwing.
     */
    public List<ModelInfo> listModels() {
        try {
            Request request = new Request.Builder()
                .url(baseUrl + "/api/tags")
                .get()
                .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    logger.warn("Failed to list Ollama models: HTTP {}", response.code());
                    // A non-2xx status logs its code and yields an empty list.
                    return List.of();
                }

                var body = response.body();
                if (body == null) {
                    return List.of();
                }
                String responseBody = body.string();
                Map<String, Object> result = objectMapper.readValue(responseBody,
                    new TypeReference<Map<String, Object>>() {});

                List<Map<String, Object>> modelsData =
                    (List<Map<String, Object>>) result.get("models");
                // A body without a models array yields an empty list rather than an error.
                if (modelsData == null) {
                    return List.of();
                }

                List<ModelInfo> models = new ArrayList<>();
                for (Map<String, Object> modelData : modelsData) {
                    String name = (String) modelData.get("name");
                    Number sizeNum = (Number) modelData.get("size");
                    String modifiedAt = (String) modelData.get("modified_at");

                    Map<String, Object> details = (Map<String, Object>) modelData.get("details");
                    String family = null;
                    if (details != null) {
                        family = (String) details.get("family");
                    }

                    // Starts at the current time so a missing or unparseable modified_at still
                    // gives a creation time; a parse failure is logged only at trace level.
                    Instant modified = Instant.now();
                    if (modifiedAt != null) {
                        try {
                            modified = Instant.parse(modifiedAt);
                        } catch (Exception e) {
                            logger.trace("Could not parse Ollama modified_at '{}' for model '{}': {}", modifiedAt, name, e.toString());
                        }
                    }

                    // A missing size becomes 0 and a missing family becomes "unknown", so each
                    // entry always has both set.
                    long sizeBytes = sizeNum != null ? sizeNum.longValue() : 0L;

                    models.add(ModelInfo.builder(name, "ollama")
                        .created(modified).sizeBytes(sizeBytes)
                        .family(family != null ? family : "unknown").build());
                }
                return models;
            }
        } catch (ConnectException e) {
            logger.debug("Ollama not running at {}", baseUrl);
            return List.of();
        } catch (IOException e) {
            logger.error("Error listing Ollama models: {}", e.getClass().getName());
            return List.of();
        }
    }

    @Override
    public String getProviderName() {
        // Returns the same identifier as providerId.
        return "ollama";
    }
}
