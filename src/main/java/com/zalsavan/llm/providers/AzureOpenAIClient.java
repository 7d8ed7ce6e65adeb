/*
 * Sends chat requests to an Azure OpenAI chat-completions endpoint and turns the JSON replies into
 * ChatResponse objects or streams of text deltas. Factory methods validate settings and call one
 * private constructor that fixes the endpoint, deployment, API version and authentication for the
 * client's lifetime. Each call runs buildChatRequest, then buildRequest (which picks the URL from
 * the API version), then the HTTP call inside RetryUtils.executeWithRetry. Failed responses go
 * through handleErrorResponse, which throws exceptions that shouldRetry either accepts by their
 * "Retriable" message text or rejects. Streaming replies are read lazily as server-sent-event
 * lines, so the caller must close the returned Stream.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.errors.ProviderErrorMapper;
import com.zalsavan.llm.errors.ProviderErrorMappers;
import com.zalsavan.utils.HttpClientFactory;
import com.zalsavan.utils.RetryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure OpenAI Service client implementation.
 *
 * <p>By default uses the Azure OpenAI v1 API, which omits the api-version parameter.
 * Dated API versions use the deployment-scoped URL instead.
 *
 * <p>API Format:
 * <pre>
 * POST https://{resource}.openai.azure.com/openai/v1/chat/completions
 * POST https://{resource}.openai.azure.com/openai/deployments/{deployment}/chat/completions?api-version={version}
 * </pre>
 *
 * <p>Supports both API Key and Azure AD Bearer token authentication.
 * Supports tool/function calling and streaming.
 *
 * <p>Example usage with API Key:
 * <pre>{@code
 * AzureOpenAIClient client = AzureOpenAIClient.withApiKey(
 *     "https://my-resource.openai.azure.com",
 *     "your-api-key",
 *     "gpt-4o-mini"
 * );
 * }</pre>
 *
 * <p>Example usage with Azure AD Bearer token:
 * <pre>{@code
 * AzureOpenAIClient client = AzureOpenAIClient.withAzureAD(
 *     "https://my-resource.openai.azure.com",
 *     "your-azure-ad-token",
 *     "gpt-4o-mini"
 * );
 * }</pre>
 */
public class AzureOpenAIClient implements LLMClient {
    private static final Logger logger = LoggerFactory.getLogger(AzureOpenAIClient.class);

    /**
     * The version used when none is given; it also selects the deployment-less URL and is left out
     * of the query string.
     */
    private static final String DEFAULT_API_VERSION = "v1";
    /**
     * Passed to every RetryUtils.executeWithRetry call in this class, for both the plain and the
     * streaming request.
     */
    private static final int MAX_RETRIES = 3;
    private static final Duration INITIAL_RETRY_DELAY = Duration.ofSeconds(1);
    private static final String KEY_STREAM = "stream";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TOP_P = "top_p";
    private static final String KEY_MODEL = "model";
    private static final String KEY_MAX_COMPLETION_TOKENS = "max_completion_tokens";
    private static final String KEY_TOOLS = "tools";
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TOOL_CALLS = "tool_calls";
    private static final String KEY_FUNCTION = "function";
    private static final String KEY_NAME = "name";
    private static final String KEY_ARGUMENTS = "arguments";
    private static final String KEY_DELTA = "delta";
    private static final String KEY_ERROR = "error";
    private static final String KEY_CODE = "code";
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";
    /**
     * Error codes compared with the "code" field of the JSON error object in handleErrorResponse.
     */
    private static final String ERROR_CONTENT_FILTER = "content_filter";
    private static final String ERROR_RATE_LIMIT = "rate_limit_exceeded";

    private static final String ERROR_TOKENS_LIMIT = "tokens_limit_exceeded";
    /**
     * One static OkHttp client shared by every instance, so all Azure clients draw on the same
     * connection pool that HttpClientFactory supplies.
     */
    private static final OkHttpClient HTTP_CLIENT = HttpClientFactory.getLLMClient();

    private final String endpoint;
    private final String deploymentId;
    private final String apiVersion;
    private final String apiKey;
    private final String azureAdToken;
    /**
     * Decides which header buildRequest adds; only the credential that matches this type is
     * non-null when it is set through the public factories.
     */
    private final AuthType authType;
    private final float temperature;
    /**
     * Boxed so null can mean "leave out of the request"; temperature is primitive and is therefore
     * always sent.
     */
    private final Float topP;
    private final Integer maxTokens;

    private final ObjectMapper objectMapper;

    /**
     * Authentication type for Azure OpenAI.
     */
    public enum AuthType {
        API_KEY,
        AZURE_AD
    }

    /**
     * Every public factory ends here, so these checks hold for all instances whichever route was
     * taken.
     */
    private AzureOpenAIClient(String endpoint, String deploymentId, String apiVersion, 
                             String apiKey, String azureAdToken, AuthType authType,
                             float temperature, Float topP, Integer maxTokens) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("Azure OpenAI endpoint is required");
        }
        if (deploymentId == null || deploymentId.isBlank()) {
            throw new IllegalArgumentException("Deployment ID is required");
        }
        if (authType == null) {
            throw new IllegalArgumentException("Authentication type is required");
        }
        // The credential is checked against the chosen auth type, so an API_KEY client with only
        // an Azure AD token is rejected here.
        if (authType == AuthType.API_KEY && (apiKey == null || apiKey.isBlank())) {
            throw new IllegalArgumentException("API key is required for API_KEY authentication");
        }
        if (authType == AuthType.AZURE_AD && (azureAdToken == null || azureAdToken.isBlank())) {
            throw new IllegalArgumentException("Azure AD token is required for AZURE_AD authentication");
        }

        // Only one trailing slash is removed, so a base URL ending in "/" becomes the bare host,
        // and buildApiUrl can always append paths that start with "/openai" without doubling the
        // slash.
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        this.deploymentId = deploymentId;
        // A null or blank version becomes "v1", so isDatedVersion and buildApiUrl never see an
        // empty string.
        this.apiVersion = apiVersion != null && !apiVersion.isBlank() ? apiVersion : DEFAULT_API_VERSION;
        this.apiKey = apiKey;
        this.azureAdToken = azureAdToken;
        this.authType = authType;
        this.temperature = temperature;
        this.topP = topP;
        this.maxTokens = maxTokens;

        this.objectMapper = new ObjectMapper();

        // Only the endpoint, deployment, version and auth type are logged; the key and token never
        // are.
        logger.info("AzureOpenAIClient initialized - endpoint: {}, deployment: {}, apiVersion: {}, authType: {}",
                this.endpoint, deploymentId, this.apiVersion, authType);
    }

    /**
     * Create a client from environment variables (API Key).
     * Uses default temperature of 0.7.
     *
     * @return The client
     */
    public static AzureOpenAIClient fromEnv() {
        // Default temperature of 0.7 with no top-p and no token limit.
        return fromEnv(0.7f, null);
    }

    /**
     * Create a client from environment variables (API Key) with custom temperature.
     *
     * <p>Environment variables:
     * <ul>
     *   <li>AZURE_OPENAI_ENDPOINT (required) - e.g., "https://my-resource.openai.azure.com"</li>
     *   <li>AZURE_OPENAI_DEPLOYMENT_ID (required) - The deployment name to use</li>
     *   <li>AZURE_OPENAI_API_KEY (required) - Azure OpenAI API key</li>
     *   <li>AZURE_OPENAI_API_VERSION (optional) - API version (default: v1)</li>
     * </ul>
     *
     * <p>Example .env file:
     * <pre>{@code
     * AZURE_OPENAI_ENDPOINT=https://my-resource.openai.azure.com
     * AZURE_OPENAI_DEPLOYMENT_ID=gpt-4o
     * AZURE_OPENAI_API_KEY=your-api-key-here
     * AZURE_OPENAI_API_VERSION=v1
     * }</pre>
     *
     * @param temperature The temperature for the client
     * @return The client
     */
    public static AzureOpenAIClient fromEnv(float temperature) {
        return fromEnv(temperature, null);
    }

    /**
     * Create a client from environment variables (API Key) with custom temperature and max completion tokens.
     *
     * @param temperature The temperature for the client
     * @param maxTokens The maximum number of tokens to generate (controls response length, can be null)
     * @return The client
     */
    public static AzureOpenAIClient fromEnv(float temperature, Integer maxTokens) {
        return fromEnv(temperature, null, maxTokens);
    }

    /**
     * Reads the four variables and passes a possibly null API version to the constructor, which
     * falls back to "v1"; the three required values are checked here first so the error names the
     * missing variable.
     */
    public static AzureOpenAIClient fromEnv(float temperature, Float topP, Integer maxTokens) {
        String endpoint = EnvLoader.get("AZURE_OPENAI_ENDPOINT");
        String deploymentId = EnvLoader.get("AZURE_OPENAI_DEPLOYMENT_ID");
        String apiKey = EnvLoader.get("AZURE_OPENAI_API_KEY");
        String apiVersion = EnvLoader.get("AZURE_OPENAI_API_VERSION");

        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("AZURE_OPENAI_ENDPOINT environment variable is required");
        }
        if (deploymentId == null || deploymentId.isBlank()) {
            throw new IllegalArgumentException("AZURE_OPENAI_DEPLOYMENT_ID environment variable is required");
        }

        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("AZURE_OPENAI_API_KEY environment variable is required");
        }

        // Environment-based clients always use API key authentication; there is no environment
        // path to AZURE_AD.
        return new AzureOpenAIClient(endpoint, deploymentId, apiVersion, apiKey, null, AuthType.API_KEY, 
                                    temperature, topP, maxTokens);
    }

    /**
     * Create a client with API key authentication.
     *
     * @param endpoint Azure OpenAI endpoint (e.g., "https://my-resource.openai.azure.com")
     * @param apiKey Azure OpenAI API key
     * @param deploymentId Deployment name
     * @return The client
     */
    public static AzureOpenAIClient withApiKey(String endpoint, String apiKey, String deploymentId) {
        return withApiKey(endpoint, apiKey, deploymentId, null, 0.7f, null);
    }

    /**
     * Create a client with API key authentication, custom temperature, API version, and max tokens.
     *
     * @param endpoint Azure OpenAI endpoint (e.g., "https://my-resource.openai.azure.com")
     * @param apiKey Azure OpenAI API key
     * @param deploymentId Deployment name
     * @param apiVersion API version (e.g., "v1" or "2024-08-01-preview")
     * @param temperature Temperature for generation
     * @param maxTokens Maximum tokens (can be null)
     * @return The client
     */
    public static AzureOpenAIClient withApiKey(String endpoint, String apiKey, String deploymentId,
                                              String apiVersion, float temperature, Integer maxTokens) {
        // Checked before the constructor so the message is the short "API key is required"; top-p
        // is always null on this path.
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("API key is required");
        }
        return new AzureOpenAIClient(endpoint, deploymentId, apiVersion, apiKey, null, 
                                    AuthType.API_KEY, temperature, null, maxTokens);
    }

    /**
     * Create a client with Azure AD Bearer token authentication.
     *
     * @param endpoint Azure OpenAI endpoint
     * @param azureAdToken Azure AD Bearer token
     * @param deploymentId Deployment name
     * @return The client
     */
    public static AzureOpenAIClient withAzureAD(String endpoint, String azureAdToken, String deploymentId) {
        return withAzureAD(endpoint, azureAdToken, deploymentId, null, 0.7f, null);
    }

    /**
     * Create a client with Azure AD Bearer token authentication, custom temperature, API version, and max tokens.
     *
     * @param endpoint Azure OpenAI endpoint
     * @param azureAdToken Azure AD Bearer token
     * @param deploymentId Deployment name
     * @param apiVersion API version (e.g., "v1" or "2024-08-01-preview")
     * @param temperature Temperature for generation
     * @param maxTokens Maximum tokens (can be null)
     * @return The client
     */
    public static AzureOpenAIClient withAzureAD(String endpoint, String azureAdToken, String deploymentId,
                                               String apiVersion, float temperature, Integer maxTokens) {
        // As with withApiKey, the token is checked early, and top-p cannot be set through this
        // factory.
        if (azureAdToken == null || azureAdToken.isBlank()) {
            throw new IllegalArgumentException("Azure AD token is required");
        }
        return new AzureOpenAIClient(endpoint, deploymentId, apiVersion, null, azureAdToken, 
                                    AuthType.AZURE_AD, temperature, null, maxTokens);
    }

    @Override
    public String getModel() {
        // The deployment id is reported as the model because it is what selects the model in both
        // URL styles.
        return deploymentId;
    }

    @Override
    public float getTemperature() {
        return temperature;
    }

    @Override
    public Optional<Float> getTopP() {
        return Optional.ofNullable(topP);
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return Optional.ofNullable(maxTokens);
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                            Optional<List<Map<String, Object>>> history,
                            Optional<List<Map<String, Object>>> tools) {
        try {
            // The request body and Request are rebuilt inside the lambda, so each retry attempt
            // sends a fresh body; try-with-resources closes the response once handleResponse has
            // read it.
            return RetryUtils.executeWithRetry(
                () -> {
                    Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, false);
                    String jsonBody = objectMapper.writeValueAsString(requestBody);
                    Request request = buildRequest(jsonBody);

                    try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                        return handleResponse(response);
                    }
                },
                MAX_RETRIES,
                INITIAL_RETRY_DELAY,
                this::shouldRetry,
                "Azure OpenAI Chat API"
            );
        } catch (LLMException e) {
            // LLMException is rethrown unchanged so a mapped, typed error is not wrapped a second
            // time by the generic handler below.
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Azure OpenAI chat API after retries: errorType={}", e.getClass().getName());
            // Any other failure left after the retries, including a non-retried IOException, ends
            // up as a plain LLMException with the cause attached.
            throw new LLMException("Failed to call Azure OpenAI chat API", e);
        }
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                    Optional<List<Map<String, Object>>> history,
                                    Optional<List<Map<String, Object>>> tools) {
        // Usage (when present) is reported to the sink as chunks are read.
        return openStream(message, systemPrompt, history, tools, ProviderStreams.usageSink(this));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> history,
                                                Optional<List<Map<String, Object>>> tools) {
        // getModel() is the deployment id.
        return ProviderStreams.withUsage(getModel(), this,
                () -> streamChat(message, systemPrompt, history, tools));
    }

    /**
     * Whether streaming requests ask for per-chunk usage. Non-dated versions
     * always do; dated versions only from {@code 2024-09-01} on.
     */
    boolean requestsStreamUsage() {
        // isDatedVersion guarantees the string starts with ten characters of the form yyyy-mm-dd,
        // so substring(0, 10) cannot fail, and fixed-width digits compare correctly as text.
        // Example: "2024-08-01-preview" gives "2024-08-01", which is below "2024-09-01", so false;
        // "2024-10-21" gives true; "v1" is not dated, so true.
        return !isDatedVersion()
            || apiVersion.substring(0, 10).compareTo("2024-09-01") >= 0;
    }

    private boolean isDatedVersion() {
        // Any version starting with a yyyy-mm-dd date counts as dated, with any suffix after it,
        // such as "-preview".
        return apiVersion.matches("\\d{4}-\\d{2}-\\d{2}.*");
    }

    private Stream<String> openStream(String message, Optional<String> systemPrompt,
                                      Optional<List<Map<String, Object>>> history,
                                      Optional<List<Map<String, Object>>> tools,
                                      Consumer<ChatUsage> usageSink) {
        // Retry covers the initial connection only; chunk parse errors are logged and skipped.
        try {
            // The lambda returns as soon as the lazy Stream is built, so only connection and
            // status failures are retried; read errors that happen while the caller consumes lines
            // are not.
            return RetryUtils.executeWithRetry(
                () -> {
                    Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, true);
                    // Usage is only asked for when the API version accepts it; ProviderStreams
                    // changes requestBody before it is serialized, so this must run before
                    // writeValueAsString.
                    if (requestsStreamUsage()) {
                        ProviderStreams.requestUsage(requestBody);
                    }
                    String jsonBody = objectMapper.writeValueAsString(requestBody);
                    Request request = buildRequest(jsonBody);

                    // Not in try-with-resources, because the body has to stay open after this
                    // lambda returns; ownership passes to the Stream's onClose handler on success
                    // or to the catch below on failure.
                    Response response = HTTP_CLIENT.newCall(request).execute();

                    try {
                        if (!response.isSuccessful()) {
                            // handleErrorResponse always ends by throwing, so a failed status
                            // never reaches the stream-building code.
                            handleErrorResponse(response);
                            throw new IOException("Azure OpenAI API error: " + response.code());
                        }

                        ResponseBody body = response.body();
                        if (body == null) {
                            throw new IOException("Response body is null");
                        }

                        BufferedReader reader = new BufferedReader(
                            new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)
                        );

                        // Only SSE data lines are kept, which drops blank separators, comments and
                        // other event fields, and the "[DONE]" end marker is skipped before any
                        // JSON parsing.
                        return reader.lines()
                            .filter(line -> line.startsWith("data: ") && !line.equals("data: [DONE]"))
                            .map(line -> {
                                try {
                                    // Six is the length of the "data: " prefix the filter above
                                    // requires.
                                    String json = line.substring(6);
                                    Map<String, Object> chunk = objectMapper.readValue(json,
                                        new TypeReference<Map<String, Object>>() {});
                                    // Usage is reported before content is taken, so a final chunk
                                    // that carries only usage still reaches the sink even though
                                    // it yields no text.
                                    ProviderStreams.reportOpenAIUsage(chunk, usageSink);
                                    return extractStreamContent(chunk);
                                } catch (IOException e) {
                                    logger.warn("Error parsing streaming chunk: errorType={}", e.getClass().getName());
                                    // An unparseable chunk becomes "" and is then dropped by the
                                    // next filter, so one bad line does not end the stream.
                                    return "";
                                }
                            })
                            .filter(s -> !s.isEmpty())
                            .onClose(() -> {
                                try {
                                    reader.close();
                                    response.close();
                                } catch (IOException e) {
                                    logger.debug("Error closing stream: {}", e.getClass().getName());
                                }
                            });
                    } catch (Exception e) {
                        // Closes the connection on any failure before the Stream exists, because
                        // no onClose handler has been attached yet to do it.
                        response.close();
                        throw e;
                    }
                },
                MAX_RETRIES,
                INITIAL_RETRY_DELAY,
                this::shouldRetry,
                "Azure OpenAI Stream Chat API"
            );
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Azure OpenAI streaming chat API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Azure OpenAI streaming chat API", e);
        }
    }

    /**
     * Package-private, and it builds the URL on every request from final fields. Example: version
     * "2024-08-01-preview" with deployment "gpt-4o" gives
     * "/openai/deployments/gpt-4o/chat/completions?api-version=2024-08-01-preview" after the
     * endpoint.
     */
    String buildApiUrl() {
        if (isDatedVersion()) {
            // Dated versions use the deployment-scoped URL.
            return String.format("%s/openai/deployments/%s/chat/completions?api-version=%s",
                    endpoint, deploymentId, apiVersion);
        }
        // GA v1 (the default): deployment-less URL. The model is selected by
        // the `model` field in the request body.
        String url = endpoint + "/openai/v1/chat/completions";
        // The default version is omitted from the URL.
        return DEFAULT_API_VERSION.equals(apiVersion) ? url : url + "?api-version=" + apiVersion;
    }
    
    private Request buildRequest(String jsonBody) {
        Request.Builder requestBuilder = new Request.Builder()
            .url(buildApiUrl())
            .header("Content-Type", "application/json")
            .post(RequestBody.create(jsonBody, MediaType.parse("application/json")));

        // Add authentication header based on auth type
        if (authType == AuthType.API_KEY) {
            // API key clients send the key in the "api-key" header, never as a Bearer token.
            requestBuilder.header("api-key", apiKey);
        } else {
            // AZURE_AD
            requestBuilder.header("Authorization", "Bearer " + azureAdToken);
        }
        
        return requestBuilder.build();
    }
    
    private Map<String, Object> buildChatRequest(String message, Optional<String> systemPrompt,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools,
                                                 boolean stream) {
        // The map is rebuilt on every call and is never shared, so openStream may add fields to it
        // without affecting other requests.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put(KEY_STREAM, stream);
        requestBody.put(KEY_TEMPERATURE, temperature);
        
        if (topP != null) {
            requestBody.put(KEY_TOP_P, topP);
        }
        // This must stay in step with buildApiUrl: a dated version names the deployment in the
        // URL, a non-dated one names it here.
        if (!isDatedVersion()) {
            // GA v1 selects the model via this field (deployment-less URL).
            requestBody.put(KEY_MODEL, deploymentId);
        }
        if (maxTokens != null) {
            // The limit is sent as max_completion_tokens, not max_tokens, and only when one is
            // configured.
            requestBody.put(KEY_MAX_COMPLETION_TOKENS, maxTokens);
        }
        
        // Build messages array
        List<Map<String, Object>> messages = new ArrayList<>();
        
        // Add system prompt if provided
        systemPrompt.ifPresent(prompt -> {
            Map<String, Object> systemMessage = new HashMap<>();
            systemMessage.put(KEY_ROLE, ROLE_SYSTEM);
            systemMessage.put(KEY_CONTENT, prompt);
            messages.add(systemMessage);
        });
        
        // Add history if provided
        history.ifPresent(messages::addAll);
        
        // Add user message
        Map<String, Object> userMessage = new HashMap<>();
        // The new user message always goes last, even when history is empty or absent.
        userMessage.put(KEY_ROLE, ROLE_USER);
        userMessage.put(KEY_CONTENT, message);
        messages.add(userMessage);
        
        requestBody.put(KEY_MESSAGES, messages);
        
        // Add tools if provided. Tool `examples` are folded into the
        // description and the field is stripped — see ToolExampleConverter.
        tools.ifPresent(t -> requestBody.put(KEY_TOOLS,
                ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(t)));

        return requestBody;
    }
    
    /**
     * Used only by chat; the whole body is read into memory before parsing, unlike the streaming
     * path.
     */
    private ChatResponse handleResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            handleErrorResponse(response);
            throw new IOException("Azure OpenAI API error: " + response.code());
        }
        
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Response body is null");
        }
        
        // Reading the body consumes it, which is fine because the response is closed by the
        // caller's try-with-resources right after.
        String responseBody = body.string();
        Map<String, Object> responseMap = objectMapper.readValue(responseBody,
            new TypeReference<Map<String, Object>>() {});
        
        return parseChatResponse(responseMap);
    }
    
    private void handleErrorResponse(Response response) throws IOException {
        ResponseBody errorBody = response.body();
        // The body can be read only once, so it is kept as a string and reused for both the JSON
        // parse and the mapped exception text.
        String errorMessage = errorBody != null ? errorBody.string() : "Unknown error";

        // Snapshot the response headers up-front for the mapped exception.
        Map<String, String> headerSnapshot = snapshotHeaders(response);

        // A body that isn't JSON makes readValue throw a JsonProcessingException, which the catch
        // below swallows so the status-code handling still runs; the retriable rate-limit
        // IOException passes it.
        try {
            Map<String, Object> errorMap = objectMapper.readValue(errorMessage,
                new TypeReference<Map<String, Object>>() {});

            @SuppressWarnings("unchecked")
            Map<String, Object> error = (Map<String, Object>) errorMap.get(KEY_ERROR);

            if (error != null) {
                String code = (String) error.get(KEY_CODE);
                String message = (String) error.get(KEY_MESSAGE);

                // A content-filter error is always final: it leaves through its own catch below,
                // and shouldRetry rejects its type.
                if (ERROR_CONTENT_FILTER.equals(code)) {
                    logger.error("Azure OpenAI content filter triggered: status={}", response.code());
                    throw new AzureContentFilterException(
                        "Content was filtered by Azure OpenAI: " + message);
                }

                if (ERROR_RATE_LIMIT.equals(code)) {
                    logger.warn("Azure OpenAI rate limit exceeded: status={}", response.code());
                    throw new IOException("Retriable: Rate limit exceeded");
                }
            }
        } catch (AzureContentFilterException e) {
            // Rethrown separately so the IOException catch below cannot swallow it.
            throw e;
        } catch (JsonProcessingException e) {
            // fall through to standard error handling
        }

        logger.error("Azure OpenAI API error: status={}", response.code());

        // Retry is chosen by HTTP status: 429 and the 500, 502, 503 and 504 codes become
        // IOExceptions whose message starts with "Retriable", which shouldRetry accepts.
        if (isRetriableError(response.code())) {
            throw new IOException("Retriable error code: " + response.code());
        }

        // Map to a typed LLMException with context preserved.
        throw mapToLLMException(response.code(), headerSnapshot, errorMessage, null);
    }

    /**
     * Translate a non-2xx HTTP response to the appropriate typed
     * {@link LLMException} subclass, preserving status code, headers, body
     * and the underlying cause. Uses the {@code "azure-openai"} provider
     * mapper when one is registered, otherwise a plain {@link LLMException}.
     */
    private LLMException mapToLLMException(int httpStatus,
                                            Map<String, String> headers,
                                            String body,
                                            Throwable cause) {
        // The mapper is looked up on each error rather than cached, so a mapper registered after
        // this client was built is still used.
        Optional<ProviderErrorMapper> mapper = ProviderErrorMappers.forProvider("azure-openai");
        if (mapper.isPresent()) {
            // The configured deployment id is passed as the model.
            return mapper.get().map(httpStatus, headers, body, deploymentId, cause);
        }
        // Without a mapper, the status and the full raw body are put into the message, e.g. "Azure
        // OpenAI HTTP 404: " followed by the body.
        return new LLMException(
                "Azure OpenAI HTTP " + httpStatus + ": " + body, cause);
    }

    private static Map<String, String> snapshotHeaders(Response response) {
        // Lower-cased header names with their first value, in insertion order.
        LinkedHashMap<String, String> snap = new LinkedHashMap<>();
        Headers h = response.headers();
        for (String name : h.names()) {
            String first = h.get(name);
            if (first != null) {
                // Names are lower-cased with Locale.ROOT so keys do not depend on the server's
                // casing or on the JVM's default locale.
                snap.put(name.toLowerCase(Locale.ROOT), first);
            }
        }
        return snap;
    }
    
    /**
     * Check if HTTP error code is retriable.
     */
    private boolean isRetriableError(int statusCode) {
        // 429 is rate limiting and the 5xx codes are transient server or gateway failures; other
        // 4xx codes are treated as permanent.
        return statusCode == 429 || statusCode == 500 || statusCode == 502 || 
               statusCode == 503 || statusCode == 504;
    }
    
    /**
     * Determine if an exception should trigger a retry.
     */
    private boolean shouldRetry(Exception e) {
        // Retry on network issues
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            // Connection failures and timeouts are retried regardless of their message text.
            return true;
        }
        
        // Don't retry content filter errors
        if (e instanceof AzureContentFilterException) {
            return false;
        }
        
        // Retry on IOException with retriable nature
        if (e instanceof IOException) {
            String message = e.getMessage();
            // The retry decision rests on message text: handleErrorResponse's retriable throws
            // start with "Retriable", while "Response body is null" and JSON parse errors do not
            // contain it, so they are not retried.
            return message != null && message.contains("Retriable");
        }
        
        // Anything that is not an IOException, including mapped LLMExceptions, stops the retries
        // at once.
        return false;
    }
    
    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        // Chat-completions usage shape (prompt_tokens/completion_tokens).
        ChatUsage usage = ProviderUsage.openAI(responseMap.get("usage"));
        List<Map<String, Object>> choices = (List<Map<String, Object>>) responseMap.get(KEY_CHOICES);

        if (choices == null || choices.isEmpty()) {
            return ChatResponse.withUsage("", null, usage);
        }

        // Only the first choice is used; any further choices in the reply are ignored.
        Map<String, Object> choice = choices.get(0);
        Map<String, Object> messageMap = (Map<String, Object>) choice.get(KEY_MESSAGE);

        if (messageMap == null) {
            return ChatResponse.withUsage("", null, usage);
        }

        // Extract content (may be null if only tool calls)
        Object contentObj = messageMap.get(KEY_CONTENT);
        // A tool-call-only reply has null content, which becomes "" so callers never get null
        // text.
        String content = contentObj != null ? (String) contentObj : "";

        // Check for tool calls
        List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) messageMap.get(KEY_TOOL_CALLS);
        if (toolCallsList != null && !toolCallsList.isEmpty()) {
            List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();
            // Entries without a "function" object are skipped, so the result can be an empty but
            // non-null list when none of them has one.
            for (Map<String, Object> tc : toolCallsList) {
                Map<String, Object> function = (Map<String, Object>) tc.get(KEY_FUNCTION);
                if (function != null) {
                    String name = (String) function.get(KEY_NAME);
                    Object args = function.get(KEY_ARGUMENTS);

                    // Arguments might be a JSON string or Map
                    Map<String, Object> arguments;
                    // Arguments usually arrive as a JSON-encoded string; malformed JSON gives an
                    // empty map and a warning instead of failing the whole reply.
                    if (args instanceof String) {
                        try {
                            arguments = objectMapper.readValue((String) args,
                                new TypeReference<Map<String, Object>>() {});
                        } catch (IOException e) {
                            logger.warn("Failed to parse tool arguments: errorType={}", e.getClass().getName());
                            arguments = Collections.emptyMap();
                        }
                    } else if (args instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> argsMap = (Map<String, Object>) args;
                        arguments = argsMap;
                    } else {
                        // Null or any other type of arguments also becomes an empty map, so
                        // ToolCall never receives null arguments.
                        arguments = Collections.emptyMap();
                    }

                    toolCalls.add(new ChatResponse.ToolCall(name, arguments));
                }
            }
            return ChatResponse.withUsage(content, toolCalls, usage);
        }

        return ChatResponse.withUsage(content, null, usage);
    }

    /**
     * Takes only delta.content of the first choice; chunks with just a role, tool-call deltas or
     * usage give "", which openStream then drops.
     */
    private String extractStreamContent(Map<String, Object> chunk) {
        List<Map<String, Object>> choices = (List<Map<String, Object>>) chunk.get(KEY_CHOICES);
        
        if (choices == null || choices.isEmpty()) {
            return "";
        }
        
        Map<String, Object> choice = choices.get(0);
        Map<String, Object> delta = (Map<String, Object>) choice.get(KEY_DELTA);
        
        if (delta == null) {
            return "";
        }
        
        Object contentObj = delta.get(KEY_CONTENT);
        return contentObj != null ? (String) contentObj : "";
    }
    
    /**
     * Gets the configured endpoint URL.
     *
     * @return The Azure OpenAI endpoint URL
     */
    public String getEndpoint() {
        return endpoint;
    }
    
    /**
     * Gets the configured deployment ID.
     *
     * @return The Azure OpenAI deployment ID
     */
    public String getDeploymentId() {
        return deploymentId;
    }
    
    /**
     * Gets the configured API version.
     *
     * @return The Azure OpenAI API version
     */
    public String getApiVersion() {
        return apiVersion;
    }
    
    /**
     * Gets the authentication type.
     *
     * @return The authentication type
     */
    public AuthType getAuthType() {
        return authType;
    }
    
    /**
     * Exception thrown when Azure OpenAI content filter triggers.
     */
    public static class AzureContentFilterException extends ZalsaVanException {
        /**
         * Passes false as the second ZalsaVanException argument; retries are also ruled out by
         * shouldRetry, which returns false for this type.
         */
        public AzureContentFilterException(String message) {
            super(message, false);
        }
    }
}
