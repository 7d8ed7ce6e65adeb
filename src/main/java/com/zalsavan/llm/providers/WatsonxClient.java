/*
 * Sends OpenAI-shaped chat requests to watsonx.ai and parses text and tool calls from the replies,
 * authenticating with an IAM bearer token obtained by exchanging the API key. chat and streamChat
 * share one path inside a retry: buildChatRequest assembles model, project, sampling settings,
 * messages and converted tools; buildHttpRequest adds the version query and calls getIamToken,
 * which reuses the cached token or runs refreshIamToken; the reply is then read by
 * parseChatResponse or, chunk by chunk, by extractStreamContent. The cached token and its expiry
 * are the shared mutable state, refreshed under the lock held by getIamToken. The project id is
 * resolved once in the constructor and goes into every request body.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.utils.RetryUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * IBM watsonx.ai chat client.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>{@code POST /ml/v1/text/chat?version=2024-12-23} — non-streaming chat</li>
 *   <li>{@code POST /ml/v1/text/chat_stream?version=2024-12-23} — SSE streaming</li>
 * </ul>
 *
 * <p>The response shape and the {@code messages} / {@code tools} request body
 * follows the OpenAI convention. What differs is auth (Bearer + IBM IAM token),
 * the mandatory {@code project_id} body parameter, and the {@code version} query
 * parameter.
 *
 * <p>The watsonx API key is exchanged for a short-lived IBM IAM token, which is
 * cached and refreshed shortly before it expires.
 */
public class WatsonxClient extends AbstractLLMClient {

    /**
     * Default host for chat calls; the IAM token endpoint is separate and chosen by iamTokenUrl.
     */
    private static final String DEFAULT_BASE_URL = "https://us-south.ml.cloud.ibm.com";
    private static final String IAM_TOKEN_URL = "https://iam.cloud.ibm.com/identity/token";
    /**
     * Sent as the grant_type form field so the token endpoint treats the request as an API key
     * exchange.
     */
    private static final String IAM_GRANT_TYPE = "urn:ibm:params:oauth:grant-type:apikey";
    /**
     * Appended as the version query parameter to every chat and stream URL.
     */
    private static final String API_VERSION = "2024-12-23";
    // A cached IAM token is refreshed this many seconds before it expires.
    static final long IAM_TOKEN_SAFETY_MARGIN_SECONDS = 300L;

    // JSON envelope (watsonx uses OpenAI-compatible chat request/response shapes).
    private static final String KEY_MODEL_ID = "model_id";
    private static final String KEY_PROJECT_ID = "project_id";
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

    // Roles
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";

    // IAM token response fields
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    /**
     * Resolved once in the constructor and written into every request body as project_id.
     */
    private final String projectId;
    /**
     * Null until the first successful refresh; both cache fields are volatile, so the
     * unsynchronized write in expireCachedIamTokenForTesting is seen by the next getIamToken call.
     */
    private volatile String cachedIamToken;
    /**
     * Starts at EPOCH, so the freshness check fails and the first request always fetches a token.
     */
    private volatile Instant cachedIamTokenExpiresAt = Instant.EPOCH;

    public WatsonxClient(String model) {
        this(null, model, 0.7F, null, null, null, null);
    }

    public WatsonxClient(String model, float temperature) {
        this(null, model, temperature, null, null, null, null);
    }

    public WatsonxClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null, null);
    }

    public WatsonxClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null, null);
    }

    public WatsonxClient(String baseUrl, String model, float temperature, Float topP,
                         Integer maxTokens, String apiKey, String projectId) {
        super(model, temperature, topP, maxTokens, apiKey, "WATSONX_API_KEY", DEFAULT_BASE_URL, baseUrl);
        requireApiKey("Watsonx", "WATSONX_API_KEY");
        this.projectId = resolveProjectId(projectId);
        logInitialization("project=" + this.projectId);
    }

    /**
     * An explicit argument wins even when blank: "" throws without reading WATSONX_PROJECT_ID,
     * while null falls back to that setting; a missing or blank result throws
     * IllegalArgumentException.
     */
    private static String resolveProjectId(String provided) {
        String resolved = provided != null ? provided : EnvLoader.get("WATSONX_PROJECT_ID");
        if (resolved == null || resolved.isBlank()) {
            throw new IllegalArgumentException(
                "Watsonx project ID is required. Set WATSONX_PROJECT_ID environment variable "
                + "or pass projectId parameter.");
        }
        return resolved;
    }

    /** Provider identifier of this client. */
    @Override
    protected String providerId() { return "watsonx"; }

    /**
     * The IAM token is obtained inside the lambda by buildHttpRequest, so every attempt rechecks
     * the cache, and a failed token exchange surfaces as an IOException within the retry, subject
     * to shouldRetry.
     */
    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        try {
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = buildHttpRequest("/ml/v1/text/chat", jsonBody);

                try (Response response = executeRequest(request, "Watsonx")) {
                    return parseChatResponse(objectMapper.readValue(
                        response.body().string(), new TypeReference<>() {}));
                }
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Watsonx Chat API");
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Watsonx chat API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Watsonx chat API", e);
        }
    }

    /**
     * Same request path as chat, but map and filter are lazy Stream steps, so chunk parsing runs
     * as the caller consumes the stream, after executeWithRetry has returned and outside its
     * retries.
     */
    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        try {
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = buildHttpRequest("/ml/v1/text/chat_stream", jsonBody);
                Response response = executeRequest(request, "Watsonx");

                return createSSEStream(response)
                    .map(json -> {
                        try {
                            Map<String, Object> chunk = objectMapper.readValue(json, new TypeReference<>() {});
                            return extractStreamContent(chunk);
                        } catch (IOException e) {
                            logger.warn("Error parsing streaming chunk: errorType={}", e.getClass().getName());
                            // A malformed chunk is logged and becomes "", which the filter drops,
                            // so the stream continues with the next chunk.
                            return "";
                        }
                    })
                    .filter(s -> !s.isEmpty());
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Watsonx Stream Chat API");
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Watsonx streaming chat API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Watsonx streaming chat API", e);
        }
    }

    /**
     * getIamToken may wait on its lock and on a token exchange before the request is built, and
     * its IOException propagates into the caller's retry lambda. The URL is baseUrl, then the
     * path, then ?version= followed by API_VERSION.
     */
    private Request buildHttpRequest(String path, String jsonBody) throws IOException {
        return new Request.Builder()
            .url(baseUrl + path + "?version=" + API_VERSION)
            .header("Authorization", "Bearer " + getIamToken())
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
            .build();
    }

    /** IAM token endpoint: the WATSONX_IAM_URL setting when set, else IBM's. */
    String iamTokenUrl() {
        // Called on every refresh, so the setting is looked up again at each token exchange; a
        // blank value counts as unset.
        String url = EnvLoader.get("WATSONX_IAM_URL");
        return url != null && !url.isBlank() ? url : IAM_TOKEN_URL;
    }

    /**
     * Keeps the token but moves its expiry to EPOCH, so the next getIamToken call fails the
     * freshness check and refreshes.
     */
    void expireCachedIamTokenForTesting() {
        cachedIamTokenExpiresAt = Instant.EPOCH;
    }

    /** Returns the cached IAM token, or fetches a new one if it is missing or about to expire. */
    synchronized String getIamToken() throws IOException {
        // A token is reused only until the safety margin before its expiry: with expires_in 3600
        // received at time T, it is reused until T+3300 and refreshed after that, and a token with
        // expires_in of 300 or less is refreshed on every call. Because the method is
        // synchronized, concurrent callers wait while one refresh runs and then reuse its token.
        Instant now = Instant.now();
        if (cachedIamToken != null
                && now.isBefore(cachedIamTokenExpiresAt.minusSeconds(IAM_TOKEN_SAFETY_MARGIN_SECONDS))) {
            return cachedIamToken;
        }
        return refreshIamToken();
    }

    /**
     * Only called from the synchronized getIamToken, which keeps concurrent refreshes from writing
     * the two cache fields at the same time.
     */
    private String refreshIamToken() throws IOException {
        String url = iamTokenUrl();
        logger.debug("Refreshing watsonx IAM token from {}", url);
        RequestBody form = new FormBody.Builder()
            .add("grant_type", IAM_GRANT_TYPE)
            .add("apikey", apiKey)
            .build();
        Request request = new Request.Builder()
            .url(url)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .post(form)
            .build();
        // Uses httpClient directly rather than executeRequest, so this exchange is not wrapped in
        // executeWithRetry itself; retries come only from the surrounding chat attempt.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx reply throws IOException carrying the status and body, before any
                // cache field is touched, so the previous token and expiry stay in place.
                String body = response.body() != null ? response.body().string() : "<empty>";
                throw new IOException("IBM IAM token exchange failed: HTTP " + response.code() + " \u2014 " + body);
            }
            Map<String, Object> payload = objectMapper.readValue(response.body().string(), new TypeReference<>() {});
            String token = (String) payload.get(KEY_ACCESS_TOKEN);
            Number expiresIn = (Number) payload.get(KEY_EXPIRES_IN);
            // Both fields must be present before anything is cached, so a partial reply never
            // replaces the current token.
            if (token == null || expiresIn == null) {
                throw new IOException("IBM IAM token response missing access_token or expires_in: " + payload);
            }
            cachedIamToken = token;
            cachedIamTokenExpiresAt = Instant.now().plus(Duration.ofSeconds(expiresIn.longValue()));
            logger.debug("Cached watsonx IAM token; expires at {}", cachedIamTokenExpiresAt);
            return token;
        }
    }

    private Map<String, Object> buildChatRequest(String message, Optional<String> systemPrompt,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools) {
        Map<String, Object> requestBody = new HashMap<>();
        // model_id and project_id go into every body; temperature is always sent, while top_p and
        // max_tokens are added only when set.
        requestBody.put(KEY_MODEL_ID, model);
        requestBody.put(KEY_PROJECT_ID, projectId);
        requestBody.put(KEY_TEMPERATURE, temperature);
        if (topP != null) {
            requestBody.put(KEY_TOP_P, topP);
        }
        if (maxTokens != null) {
            requestBody.put(KEY_MAX_TOKENS, maxTokens);
        }

        // Messages — system, history, then current user message
        List<Map<String, Object>> messages = new ArrayList<>();
        systemPrompt.ifPresent(prompt -> {
            Map<String, Object> systemMessage = new HashMap<>();
            systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            systemMessage.put(KEY_CONTENT, prompt);
            messages.add(systemMessage);
        });
        // History maps are added unchanged, with no role mapping or filtering, so they are sent
        // exactly as the caller built them.
        history.ifPresent(messages::addAll);
        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put(KEY_ROLE, ROLE_USER);
        userMessage.put(KEY_CONTENT, message);
        messages.add(userMessage);
        requestBody.put(KEY_MESSAGES, messages);

        // Tools
        tools.ifPresent(t -> requestBody.put(KEY_TOOLS,
            ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(t)));

        return requestBody;
    }

    /**
     * Only the first choice is read; a reply with no choices or no message yields an empty text
     * response.
     */
    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get(KEY_CHOICES);
        if (choices == null || choices.isEmpty()) {
            return ChatResponse.textOnly("");
        }
        Map<String, Object> choice = choices.get(0);
        Map<String, Object> messageMap = (Map<String, Object>) choice.get(KEY_MESSAGE);
        if (messageMap == null) {
            return ChatResponse.textOnly("");
        }

        // getOrDefault substitutes "" only for an absent key, so a reply with "content": null
        // leaves content null.
        String content = (String) messageMap.getOrDefault(KEY_CONTENT, "");

        List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) messageMap.get(KEY_TOOL_CALLS);
        // When tool calls are present they are returned together with any content; entries without
        // a function object are skipped, so a list holding only such entries still yields
        // withToolCalls with an empty list.
        if (toolCallsList != null && !toolCallsList.isEmpty()) {
            List<com.zalsavan.llm.ChatResponse.ToolCall> toolCalls = new ArrayList<>();
            for (Map<String, Object> tc : toolCallsList) {
                Map<String, Object> function = (Map<String, Object>) tc.get(KEY_FUNCTION);
                if (function == null) {
                    continue;
                }
                String name = (String) function.get(KEY_NAME);
                Object args = function.get(KEY_ARGUMENTS);
                Map<String, Object> arguments;
                // Arguments may arrive as a JSON string or as an already parsed object: the string
                // {"city":"Paris"} becomes a one-entry map, a Map is used as is, and unparseable
                // or other values become an empty map.
                if (args instanceof String) {
                    try {
                        arguments = objectMapper.readValue((String) args, new TypeReference<>() {});
                    } catch (IOException e) {
                        logger.warn("Failed to parse tool arguments: errorType={}", e.getClass().getName());
                        arguments = Collections.emptyMap();
                    }
                } else if (args instanceof Map) {
                    arguments = (Map<String, Object>) args;
                } else {
                    arguments = Collections.emptyMap();
                }
                toolCalls.add(new com.zalsavan.llm.ChatResponse.ToolCall(name, arguments));
            }
            return ChatResponse.withToolCalls(content, toolCalls);
        }

        return ChatResponse.textOnly(content);
    }

    /**
     * Each chunk is read along choices[0].delta.content; content that is not a string yields "".
     */
    private String extractStreamContent(Map<String, Object> chunk) {
        List<Map<String, Object>> choices = (List<Map<String, Object>>) chunk.get(KEY_CHOICES);
        if (choices == null || choices.isEmpty()) {
            return "";
        }
        Map<String, Object> choice = choices.get(0);
        // Only delta content is read. Chunks that carry only tool-call deltas, with no content or
        // "content": null, yield "" and are filtered out.
        Map<String, Object> delta = (Map<String, Object>) choice.get(KEY_DELTA);
        if (delta == null) {
            return "";
        }
        Object content = delta.get(KEY_CONTENT);
        return content instanceof String ? (String) content : "";
    }

    /** Returns the configured project id. */
    String getProjectId() { return projectId; }
}
