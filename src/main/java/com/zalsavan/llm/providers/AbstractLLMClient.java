package com.zalsavan.llm.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientSettings;
import com.zalsavan.llm.errors.ProviderErrorMapper;
import com.zalsavan.llm.errors.ProviderErrorMappers;
import com.zalsavan.utils.HttpClientFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for {@link LLMClient} implementations.
 *
 * <p>This class carries the cross-cutting contracts shared by the
 * per-provider clients:
 *
 * <ul>
 *   <li><b>HTTP client</b> — defaults to
 *   {@link HttpClientFactory#getLLMClient()} so connection pools and
 *   related settings are shared across providers.</li>
 *   <li><b>Retry config</b> — retriable status codes and a default of
 *   three attempts with a one-second initial delay.</li>
 *   <li><b>Config fields</b> — {@code model}, {@code temperature},
 *   {@code topP}, {@code maxTokens} are stored here with their getters.</li>
 *   <li><b>HTTP error handling</b> — {@link #executeRequest} maps
 *   non-2xx responses to typed exceptions or provider-tagged
 *   {@link IOException}s.</li>
 *   <li><b>SSE streaming</b> — {@link #createSSEStream} handles the
 *   common Server-Sent Events stream filter + close semantics.</li>
 *   <li><b>Logging</b> — a single {@code logger} keyed on the concrete
 *   class.</li>
 * </ul>
 *
 * <p>Subclasses still implement {@link #chat} and {@link #streamChat};
 * the chat-request body shapes and response-parsing conventions
 * stay per-provider.</p>
 */
public abstract class AbstractLLMClient implements LLMClient {

    /**
     * getClass() names the logger after the concrete subclass, not after this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * HTTP client shared across every provider, taken from the
     * centralized {@link HttpClientFactory}.
     */
    private static final OkHttpClient DEFAULT_HTTP_CLIENT = HttpClientFactory.getLLMClient();

    /**
     * Instance HTTP client used for execute/streaming calls. Defaults to
     * {@link #DEFAULT_HTTP_CLIENT}; providers may pass a timeout-bound
     * derived client from {@link #httpClientForTimeout}.
     */
    protected final OkHttpClient httpClient;

    /** Retry config shared across providers. */
    protected static final int DEFAULT_MAX_RETRIES = 3;
    protected static final Duration DEFAULT_INITIAL_RETRY_DELAY = Duration.ofSeconds(1);
    /**
     * These codes are consulted only when no ProviderErrorMapper is registered for the provider.
     */
    protected static final Set<Integer> RETRIABLE_STATUS_CODES = Set.of(
        408, 425, 429, 500, 502, 503, 504, 529
    );

    /** Shared config fields. */
    protected final String model;
    protected final float temperature;
    protected final Float topP;
    protected final Integer maxTokens;
    protected final String apiKey;
    protected final String baseUrl;

    /** Shared ObjectMapper; subclasses must not mutate. */
    protected static final ObjectMapper SHARED_OBJECT_MAPPER = new ObjectMapper();
    /**
     * Every instance points at the same mapper object, which is why subclasses must not
     * reconfigure it.
     */
    protected final ObjectMapper objectMapper;

    protected final int maxRetries;
    protected final Duration initialRetryDelay;

    protected AbstractLLMClient(String model, float temperature, Integer maxTokens,
                                String apiKey, String envKeyName,
                                String defaultBaseUrl) {
        this(model, temperature, null, maxTokens, apiKey, envKeyName, defaultBaseUrl, null, null);
    }

    protected AbstractLLMClient(String model, float temperature, Integer maxTokens,
                                String apiKey, String envKeyName,
                                String defaultBaseUrl, String customBaseUrl) {
        this(model, temperature, null, maxTokens, apiKey, envKeyName, defaultBaseUrl, customBaseUrl, null);
    }

    protected AbstractLLMClient(String model, float temperature, Float topP, Integer maxTokens,
                                String apiKey, String envKeyName,
                                String defaultBaseUrl, String customBaseUrl) {
        this(model, temperature, topP, maxTokens, apiKey, envKeyName, defaultBaseUrl, customBaseUrl, null);
    }

    /**
     * Validates the model name, stores the sampling settings, and resolves
     * the base URL ({@code customBaseUrl} → provider-scoped env var
     * → {@code defaultBaseUrl}).
     *
     * <p>The provider-scoped env var is derived from {@code envKeyName}
     * by replacing a trailing {@code _API_KEY} with {@code _BASE_URL}
     * (e.g. {@code OPENAI_API_KEY → OPENAI_BASE_URL}).</p>
     *
     * <p>When {@code httpClient} is {@code null}, the shared default
     * client is used.</p>
     */
    protected AbstractLLMClient(String model, float temperature, Float topP, Integer maxTokens,
                                String apiKey, String envKeyName,
                                String defaultBaseUrl, String customBaseUrl,
                                OkHttpClient httpClient) {
        // Blank names are rejected along with null, so "  " fails here rather than at request
        // time.
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("Model name cannot be null or blank");
        }
        // envKeyName must be non-null because deriveBaseUrlEnvName calls endsWith on it before any
        // lookup happens.
        Objects.requireNonNull(envKeyName,
            "envKeyName cannot be null — providers must declare their API-key env var");
        Objects.requireNonNull(defaultBaseUrl,
            "defaultBaseUrl cannot be null — providers must supply a fallback endpoint");

        this.model = model;
        this.temperature = temperature;
        this.topP = topP;
        this.maxTokens = maxTokens;
        // A null argument selects the shared client and its connection pool.
        this.httpClient = httpClient != null ? httpClient : DEFAULT_HTTP_CLIENT;
        this.objectMapper = SHARED_OBJECT_MAPPER;
        this.maxRetries = DEFAULT_MAX_RETRIES;
        this.initialRetryDelay = DEFAULT_INITIAL_RETRY_DELAY;
        this.baseUrl = resolveBaseUrl(customBaseUrl, defaultBaseUrl, deriveBaseUrlEnvName(envKeyName));
        this.apiKey = resolveApiKey(apiKey, envKeyName);
    }

    /**
     * Resolve the effective base URL using the precedence chain:
     * explicit override → {@code <PROVIDER>_BASE_URL} env var →
     * hardcoded default.
     */
    private String resolveBaseUrl(String customBaseUrl, String defaultBaseUrl, String envVarName) {
        // A blank override counts as absent, so "" falls through to the env var and then to the
        // default.
        if (customBaseUrl != null && !customBaseUrl.isBlank()) {
            return customBaseUrl;
        }
        String envBaseUrl = EnvLoader.get(envVarName);
        if (envBaseUrl != null && !envBaseUrl.isBlank()) {
            return envBaseUrl;
        }
        return defaultBaseUrl;
    }

    /**
     * Resolve the effective API key: explicit value, then the env var,
     * otherwise {@code null}. Subclasses that need a key call
     * {@link #requireApiKey}.
     */
    private String resolveApiKey(String providedApiKey, String envKeyName) {
        // A blank key from either source resolves to null, so requireApiKey treats "" the same as
        // missing.
        if (providedApiKey != null && !providedApiKey.isBlank()) {
            return providedApiKey;
        }
        String envApiKey = EnvLoader.get(envKeyName);
        if (envApiKey != null && !envApiKey.isBlank()) {
            return envApiKey;
        }
        return null;
    }

    /**
     * Derives the provider-scoped base-URL env-var name from the
     * API-key env var name by replacing a trailing {@code _API_KEY}
     * suffix with {@code _BASE_URL}. Falls back to simple append when
     * the suffix isn't present.
     */
    private static String deriveBaseUrlEnvName(String envKeyName) {
        // "_API_KEY" is 8 characters, so OPENAI_API_KEY (14 characters) keeps its first 6 and
        // becomes OPENAI_BASE_URL. A name without the suffix, such as FOO_TOKEN, becomes
        // FOO_TOKEN_BASE_URL.
        if (envKeyName.endsWith("_API_KEY")) {
            return envKeyName.substring(0, envKeyName.length() - "_API_KEY".length()) + "_BASE_URL";
        }
        return envKeyName + "_BASE_URL";
    }

    /**
     * Throws {@link IllegalArgumentException} if the resolved API key
     * is missing. Called by subclasses whose provider requires a key.
     */
    protected void requireApiKey(String providerName, String envKeyHint) {
        if (apiKey == null) {
            throw new IllegalArgumentException(
                providerName + " API key is required. Set " + envKeyHint
                    + " environment variable or pass apiKey parameter."
            );
        }
    }

    /** Returns the concrete base URL this client posts to (env override or default). */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Per-provider HTTP client whose call, read, write and connect
     * timeouts equal {@code timeoutMs}, or {@code null} when no override
     * is needed (non-positive value or 60000 ms). Derived from the
     * shared client via {@code newBuilder()} so the connection pool and
     * other settings are reused.
     */
    protected static OkHttpClient httpClientForTimeout(int timeoutMs) {
        // A null return makes the constructor fall back to the shared client, so non-positive
        // values and exactly 60000 ms both reuse it. For example, 30000 gives a derived client
        // with a 30-second limit on the whole call and on each of read, write and connect.
        if (timeoutMs <= 0 || timeoutMs == LLMClientSettings.DEFAULT_TIMEOUT_MS) {
            return null;
        }
        Duration timeout = Duration.ofMillis(timeoutMs);
        return DEFAULT_HTTP_CLIENT.newBuilder()
            .callTimeout(timeout)
            .readTimeout(timeout)
            .writeTimeout(timeout)
            .connectTimeout(timeout)
            .build();
    }

    /** The effective {@code OkHttpClient.callTimeoutMillis}. */
    public int getCallTimeoutMs() {
        // A value of 0 means OkHttp applies no overall call timeout.
        return httpClient.callTimeoutMillis();
    }

    /** Returns the model identifier. */
    @Override
    public String getModel() {
        return model;
    }

    /** Returns the sampling temperature. */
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

    /**
     * Checks whether the supplied HTTP status code qualifies for the
     * retry loop shared across providers.
     */
    protected boolean isRetriableError(int statusCode) {
        return RETRIABLE_STATUS_CODES.contains(statusCode);
    }

    /**
     * Returns {@code true} when the thrown {@link Exception} looks like
     * a connection / timeout / rate-limit that merits another retry.
     *
     * <p>Typed exception classes ({@link ConnectException},
     * {@link SocketTimeoutException}) are checked first; other
     * {@link IOException}s are matched on their message, which covers
     * the messages raised by {@link #executeRequest}.</p>
     */
    protected boolean shouldRetry(Exception e) {
        // Connect and socket-timeout exceptions retry whatever their message says. Any
        // non-IOException never retries.
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return true;
        }
        if (!(e instanceof IOException)) {
            return false;
        }
        String msg = e.getMessage();
        // The substring match is case-sensitive, and a null message never retries.
        return msg != null && (msg.contains("Retriable") || msg.contains("rate limit")
            || msg.contains("timeout") || msg.contains("loading"));
    }

    /**
     * Formats a standard error message used by subclasses when the
     * response body is worth embedding:
     * {@code "Provider API error: <code> - <body>"}.
     */
    protected String formatApiError(String providerName, int statusCode, String body) {
        return String.format("%s API error: %d - %s", providerName, statusCode, body);
    }

    /**
     * Convenience overload that skips the response body.
     */
    protected String formatApiError(String providerName, int statusCode) {
        return String.format("%s API error: %d", providerName, statusCode);
    }

    /**
     * Logs the standard "{ProviderName} initialized" line.
     */
    protected void logInitialization() {
        logger.info("{} initialized with model: {} (temp: {})",
            getClass().getSimpleName(), model, temperature);
    }

    /**
     * Extended initialization log used by subclasses that have
     * provider-specific details to surface.
     */
    protected void logInitialization(String additionalContext) {
        logger.info("{} initialized with model: {} (temp: {}, {})",
            getClass().getSimpleName(), model, temperature, additionalContext);
    }

    /**
     * Stable key used by {@link ProviderErrorMappers#forProvider} to
     * look up this client's {@link ProviderErrorMapper}. Subclasses
     * override to return their provider identifier (e.g.
     * {@code "openai"} / {@code "anthropic"}). When {@code null},
     * {@link #executeRequest} falls back to the human-readable
     * {@code providerName} param in lower case.
     */
    protected String providerId() {
        return null;
    }

    /** The {@link #providerId()} when set, else a name derived from the class. */
    @Override
    public String getProviderName() {
        String id = providerId();
        return id != null && !id.isBlank() ? id : LLMCapabilities.nameOf(getClass());
    }

    private String lookupKey(String providerName) {
        String id = providerId();
        // A blank providerId is ignored, just like null. A null providerName with no id gives a
        // null lookup key.
        if (id != null && !id.isBlank()) {
            return id;
        }
        return providerName == null ? null : providerName.toLowerCase(Locale.ROOT);
    }

    /**
     * Executes an HTTP request, performing fail-fast error handling
     * suitable for wrapping inside a subclass's retry loop.
     *
     * <p>Success responses keep their open {@link Response} (caller
     * closes it). Non-2xx responses are read and closed; when a
     * {@link ProviderErrorMapper} is registered for the provider, its
     * typed {@link LLMException} is thrown. Otherwise retriable status
     * codes raise a retriable {@link IOException} and non-retriable
     * statuses raise a provider-tagged {@link IOException} with the
     * response body.</p>
     *
     * @param request HTTP request to execute
     * @param providerName Human-readable provider name used in error messages
     * @return Open, non-null {@link Response}
     * @throws IOException on any transport or non-2xx terminal failure
     */
    protected Response executeRequest(Request request, String providerName) throws IOException {
        Response response = httpClient.newCall(request).execute();

        if (!response.isSuccessful()) {
            int code = response.code();
            ResponseBody errorBody = response.body();
            // The body is read before the response is closed; it cannot be read after the close. A
            // missing body becomes an empty message.
            String errorMessage = errorBody != null ? errorBody.string() : "";

            // Snapshot headers BEFORE closing the response — mapper
            // reads Retry-After / x-ratelimit-reset from this map.
            Map<String, String> headerSnapshot = snapshotHeaders(response);
            // Closing here releases the connection on every error path, because all three branches
            // below throw.
            response.close();

            logger.error("{} API error: status={}", providerName, code);

            // Prefer the typed-exception mapper when one is registered
            // for this provider; unregistered providers get the
            // untyped IOException below.
            Optional<ProviderErrorMapper> mapper =
                ProviderErrorMappers.forProvider(lookupKey(providerName));
            // When a mapper is registered, its exception is thrown for every status code and the
            // retriable/non-retriable split below is never reached.
            if (mapper.isPresent()) {
                LLMException typed = mapper.get()
                    .map(code, headerSnapshot, errorMessage, getModel(), /* providerJsonRequestId */ null);
                throw typed;
            }

            if (isRetriableError(code)) {
                // The "Retriable" prefix matters because shouldRetry matches on that substring, so
                // changing this wording stops these status codes from being retried.
                throw new IOException("Retriable error code: " + code);
            }
            // The message embeds the response body, and shouldRetry scans the whole message. A
            // non-retriable status still counts as retriable if its body contains "rate limit",
            // "timeout" or "loading".
            throw new IOException(formatApiError(providerName, code, errorMessage));
        }

        ResponseBody body = response.body();
        // The response is closed before throwing, so a success status with no body does not leak
        // the connection.
        if (body == null) {
            response.close();
            throw new IOException("Response body is null");
        }
        // The caller now owns the open response and must close it.
        return response;
    }

    /**
     * Copy the response headers that a mapper might want to read into
     * a small {@link Map} with lower-cased names. Done eagerly because
     * the {@link Response} is closed before {@link #executeRequest}
     * surfaces the typed exception.
     */
    private static Map<String, String> snapshotHeaders(Response response) {
        LinkedHashMap<String, String> snap = new LinkedHashMap<>();
        Headers headers = response.headers();
        // Only one value per header name is kept, under the lower-cased name. Insertion order
        // follows the order in which names are iterated.
        for (String name : headers.names()) {
            String v = headers.get(name);
            if (v != null) {
                snap.put(name.toLowerCase(Locale.ROOT), v);
            }
        }
        return snap;
    }

    /**
     * Creates a {@link Stream} of SSE payload strings from an
     * already-open {@link Response}. The stream:
     *
     * <ul>
     *   <li>Filters lines starting with {@code data: }.</li>
     *   <li>Strips the {@code data: } prefix.</li>
     *   <li>Drops the {@code [DONE]} sentinel.</li>
     *   <li>Closes both the reader and the owning {@link Response}
     *       on {@link Stream#close()}.</li>
     * </ul>
     *
     * <p>Caller is responsible for parsing each payload into the
     * chunk shape their provider uses. No buffering or retry is
     * applied at this layer.</p>
     *
     * @param response Open response body from {@link #executeRequest}
     * @return Stream of JSON strings
     */
    protected Stream<String> createSSEStream(Response response) {
        // The body is assumed non-null; executeRequest never returns a response without a body.
        ResponseBody body = response.body();
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)
        );

        // The prefix is exactly six characters, including the space: "data: {...}" becomes
        // "{...}", and a line reading "data:{...}" with no space is dropped. The lines are read
        // lazily as the caller consumes the stream.
        return reader.lines()
            .filter(line -> line.startsWith("data: "))
            .map(line -> line.substring(6))
            .filter(json -> !json.equals("[DONE]"))
            .onClose(() -> {
                try {
                    reader.close();
                    response.close();
                } catch (IOException e) {
                    // Stream close is best-effort; log only.
                    logger.debug("Error closing SSE stream: {}", e.getClass().getName());
                }
            });
    }
}
