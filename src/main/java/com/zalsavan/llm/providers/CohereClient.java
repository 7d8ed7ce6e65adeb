/*
 * Sends chat requests to Cohere's v1 chat endpoint, either as a single blocking call or as a
 * lazily read stream of text chunks. Both paths build the same request map through
 * buildChatRequest, which differs only in the stream flag. Both also run their build-and-send
 * steps inside RetryUtils.executeWithRetry, so every attempt rebuilds the body and the request.
 * Credentials, sampling values and retry settings come from superclass fields set by the
 * six-argument constructor, which every other constructor calls. Token usage is read from the
 * response's meta object for blocking calls and from individual events when streaming.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.utils.RetryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
 * Cohere chat API client.
 * <p>
 * Cohere uses its own chat API request format.
 * <p>
 * The system prompt is sent using the Cohere-specific {@code preamble} parameter.
 * <p>
 * Example usage:
 *
 * <pre>{@code
 * CohereClient client = new CohereClient("command-r-plus");
 * ChatResponse response = client.chat(
 *         "What is machine learning?",
 *         Optional.of("You are a helpful assistant."),
 *         Optional.empty(),
 *         Optional.empty());
 * }</pre>
 */
public class CohereClient extends AbstractLLMClient {

    /**
     * Given to the superclass as the default base; requests append /chat to whichever base the
     * client holds.
     */
    private static final String DEFAULT_BASE_URL = "https://api.cohere.com/v1";

    // Request / response field keys used across this client.
    private static final String KEY_MODEL        = "model";
    private static final String KEY_MESSAGE      = "message";
    private static final String KEY_CHAT_HISTORY = "chat_history";
    private static final String KEY_PREAMBLE     = "preamble";
    private static final String KEY_TEMPERATURE  = "temperature";
    private static final String KEY_P            = "p";
    private static final String KEY_MAX_TOKENS   = "max_tokens";
    private static final String KEY_STREAM       = "stream";
    private static final String KEY_TEXT         = "text";

    // Conversation-history turn fields, the tools key and role wire values.
    private static final String KEY_ROLE         = "role";
    private static final String KEY_HISTORY_MESSAGE = "message";
    private static final String KEY_TOOLS        = "tools";
    private static final String ROLE_USER        = "USER";
    private static final String ROLE_CHATBOT     = "CHATBOT";

    /**
     * Creates a new Cohere client with default base URL.
     *
     * @param model the model name (e.g., "command-r-plus", "command")
     */
    public CohereClient(String model) {
        // The shortest constructor defaults the temperature to 0.3 and passes null for the base
        // URL, top-p, max tokens and explicit key.
        this(null, model, 0.3f, null, null, null);
    }

    /**
     * Creates a new Cohere client with default base URL and custom parameters.
     *
     * @param model       the model name
     * @param temperature the temperature
     * @param maxTokens   the max tokens
     */
    public CohereClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    /**
     * Creates a new Cohere client with a custom top-p sampling cutoff.
     *
     * @param model       the model name
     * @param temperature the temperature
     * @param topP        the top-p nucleus-sampling cutoff; {@code null} omits it
     * @param maxTokens   the max tokens
     */
    public CohereClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    /**
     * Creates a new Cohere client.
     *
     * @param baseUrl     custom base URL (or null for default)
     * @param model       the model name
     * @param temperature the temperature
     * @param maxTokens   the max tokens
     * @param apiKey      the API key
     */
    public CohereClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    /**
     * Creates a new Cohere client with a custom top-p sampling cutoff.
     *
     * @param baseUrl     custom base URL (or null for default)
     * @param model       the model name
     * @param temperature the temperature
     * @param topP        the top-p nucleus-sampling cutoff; {@code null} omits it
     * @param maxTokens   the max tokens
     * @param apiKey      the API key
     */
    public CohereClient(String baseUrl, String model, float temperature, Float topP,
            Integer maxTokens, String apiKey) {
        super(model, temperature, topP, maxTokens, apiKey, "COHERE_API_KEY", DEFAULT_BASE_URL,
                baseUrl);
        // The key check runs after the superclass constructor has received both the explicit key
        // and the variable name, and before initialization is logged.
        requireApiKey("Cohere", "COHERE_API_KEY");
        logInitialization();
    }

    @Override
    protected String providerId() {
        return "cohere";
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools) {
        try {
            // Each attempt rebuilds the request map and the HTTP request from the same arguments.
            // Failures are retried as shouldRetry decides, up to maxRetries, starting from
            // initialRetryDelay.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history,
                        tools, false);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = new Request.Builder().url(baseUrl + "/chat")
                        .header("Authorization", "Bearer " + apiKey)
                        .header("Content-Type", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json"))).build();

                // try-with-resources closes the response once the body has been read, on success
                // and on failure.
                try (Response response = executeRequest(request, "Cohere")) {
                    Map<String, Object> responseMap = objectMapper.readValue(
                            response.body().string(), new TypeReference<Map<String, Object>>() {
                            });
                    // A response without a text field yields an empty reply instead of null; the
                    // cast expects text to be a JSON string.
                    String text = (String) responseMap.getOrDefault("text", "");
                    // Each tool call the model asks for: {"name": ..., "parameters": {...}}.
                    List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();
                    for (Object call : responseMap.get("tool_calls") instanceof List<?> calls ? calls : List.of()) {
                        Map<String, Object> tc = (Map<String, Object>) call;
                        toolCalls.add(new ChatResponse.ToolCall((String) tc.get("name"), (Map<String, Object>) tc.get("parameters")));
                    }
                    // The raw meta value, null when the field is missing, is handed to
                    // ProviderUsage.cohere to build the usage.
                    return ChatResponse.withUsage(text, toolCalls,
                            ProviderUsage.cohere(responseMap.get("meta")));
                }
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Cohere Chat API");
        } catch (LLMException e) {
            // An LLMException, whether thrown by executeRequest or by the retry loop, propagates
            // unchanged. Any other exception is logged by its class name only and then wrapped
            // once.
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Cohere chat API: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Cohere chat API", e);
        }
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // The plain text stream gets its usage callback from ProviderStreams.usageSink for this
        // client.
        return openStream(message, systemPrompt, history, tools,
                ProviderStreams.usageSink(this));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // Delegates to streamChat through ProviderStreams.withUsage, giving it the model name and
        // this client; the supplier leaves the moment of opening the connection to that helper.
        return ProviderStreams.withUsage(getModel(), this,
                () -> streamChat(message, systemPrompt, history, tools));
    }

    /**
     * Retry covers only building the request and opening the response. The returned Stream reads
     * lines lazily, so a failure while the caller consumes it is not retried. The caller owns the
     * stream and must close it to release the reader and the HTTP response.
     */
    private Stream<String> openStream(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools,
            Consumer<ChatUsage> usageSink) {
        try {
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history,
                        tools, true);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = new Request.Builder().url(baseUrl + "/chat")
                        .header("Authorization", "Bearer " + apiKey)
                        .header("Content-Type", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json"))).build();

                // Unlike in chat, the response is not closed here; it stays open for the lazily
                // read stream and is closed only by the onClose handler below.
                Response response = executeRequest(request, "Cohere");
                ResponseBody body = response.body();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8));

                // Each line is one JSON event; only text-generation events carry output text.
                return reader.lines().map(line -> {
                    try {
                        Map<String, Object> chunk = objectMapper.readValue(line,
                                new TypeReference<Map<String, Object>>() {
                                });
                        // Usage is reported for every parsed event before the type check, so usage
                        // carried by events that hold no text still reaches the sink.
                        ProviderStreams.reportCohereUsage(chunk, usageSink);
                        String eventType = (String) chunk.get("event_type");
                        // Events of any other type become empty strings, which the filter below
                        // drops. For example, a text-generation event with text "Hel" yields
                        // "Hel", while an event of another type yields nothing.
                        if (!"text-generation".equals(eventType)) {
                            return "";
                        }
                        return (String) chunk.get(KEY_TEXT);
                    } catch (IOException e) {
                        // A line that does not parse as JSON, such as an empty line, is skipped
                        // rather than ending the stream.
                        return "";
                    }
                }).filter(s -> !s.isEmpty()).onClose(() -> {
                    try {
                        // The reader is closed first, then the response, releasing the body stream
                        // and the connection; a failure while closing is only logged at debug
                        // level.
                        reader.close();
                        response.close();
                    } catch (IOException e) {
                        logger.debug("Error closing stream: {}", e.getClass().getName());
                    }
                });
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Cohere Stream Chat API");
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Cohere streaming chat API: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Cohere streaming chat API", e);
        }
    }

    /**
     * Builds the chat request body for Cohere.
     */
    private Map<String, Object> buildChatRequest(String message, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools,
            boolean stream) {
        // A fresh mutable map is built on each call, so retry attempts never share request state.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put(KEY_MODEL, model);
        requestBody.put(KEY_MESSAGE, message);
        requestBody.put(KEY_STREAM, stream);
        // Temperature is always sent, while p and max_tokens are added only when they are
        // non-null.
        requestBody.put(KEY_TEMPERATURE, temperature);
        if (topP != null) {
            requestBody.put(KEY_P, topP);
        }
        if (maxTokens != null) {
            requestBody.put(KEY_MAX_TOKENS, maxTokens);
        }

        // Add system prompt using preamble parameter
        systemPrompt.ifPresent(prompt -> requestBody.put(KEY_PREAMBLE, prompt));

        // Convert history to Cohere format
        if (history.isPresent() && !history.get().isEmpty()) {
            List<Map<String, String>> cohereHistory = new ArrayList<>();
            for (Map<String, Object> msg : history.get()) {
                String role = (String) msg.get(KEY_ROLE);
                String content = (String) msg.get("content");
                Map<String, String> histMsg = new HashMap<>();
                // Only the exact role "user" maps to USER; every other role, including assistant,
                // system or a missing role, becomes CHATBOT. Content must be a String or null for
                // the cast above to succeed.
                histMsg.put(KEY_ROLE, "user".equals(role) ? ROLE_USER : ROLE_CHATBOT);
                histMsg.put(KEY_HISTORY_MESSAGE, content);
                cohereHistory.add(histMsg);
            }
            requestBody.put(KEY_CHAT_HISTORY, cohereHistory);
        }

        // Add tools
        if (tools.isPresent() && !tools.get().isEmpty()) {
            // If no tool survives conversion, for example when every entry is a non-function tool,
            // the tools key is left out.
            List<Map<String, Object>> cohereTools = CohereToolConverter
                    .convertToCohereTools(tools.get());
            if (!cohereTools.isEmpty()) {
                requestBody.put(KEY_TOOLS, cohereTools);
            }
        }

        return requestBody;
    }

    /**
     * Handles error responses from Cohere API.
     */
    private void handleError(Response response) throws IOException {
        ResponseBody errorBody = response.body();
        String errorMessage = errorBody != null ? errorBody.string() : "Unknown error";
        logger.error("Cohere API error: status={}", response.code());

        // A 429 or any 5xx status produces an IOException whose message marks the code as
        // retriable. Other codes carry the body text, or "Unknown error" when there is no body,
        // formatted by formatApiError.
        if (response.code() == 429 || response.code() >= 500) {
            throw new IOException("Retriable error code: " + response.code());
        }
        throw new IOException(formatApiError("Cohere", response.code(), errorMessage));
    }
}
