/*
 * Sends chat requests to the Anthropic Messages API over OkHttp, either as one blocking call that
 * returns a ChatResponse or as a server-sent-event stream of text and thinking pieces. The
 * constructor decides once which thinking, effort, temperature and top_p fields may be sent, based
 * on the model's ClaudeModelFamily and the reasoning settings. It stores those decisions in final
 * fields, and buildChatRequest only renders them. Each call rebuilds the body inside RetryUtils,
 * wraps it with headers in buildHttpRequest, executes it, and parses the JSON into a response or
 * stream pieces. When ephemeral caching is on, the system prompt and recent user turns get
 * cache_control markers, and the prompt-caching beta is added to the anthropic-beta header. The
 * nested Builder collects the same options and hands them to the canonical constructor, where all
 * validation happens.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClientSettings;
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
 * Client for Anthropic Claude API.
 * Supports Claude's beta features through custom header configuration.
 */
public class AnthropicClient extends AbstractLLMClient {
    
    /**
     * Passed to the superclass together with the caller's baseUrl, which may be null; requests go
     * to the resolved baseUrl plus "/v1/messages".
     */
    private static final String DEFAULT_BASE_URL = "https://api.anthropic.com";
    /**
     * Sent unchanged as the anthropic-version header on every request built by buildHttpRequest.
     */
    private static final String API_VERSION = "2023-06-01";
    /**
     * Used when maxTokens is null. It also bounds the thinking budget, which must stay below it:
     * with this default, a budget of 4096 is refused and 4095 is accepted.
     */
    private static final int DEFAULT_MAX_TOKENS = 4096;
    
    // JSON field names
    private static final String KEY_MODEL = "model";
    /**
     * Set to true by the streaming path and false by chat, so the same body builder serves both.
     */
    private static final String KEY_STREAM = "stream";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_SYSTEM = "system";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TEXT = "text";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TOP_P = "top_p";
    private static final String KEY_MAX_TOKENS = "max_tokens";
    // Reasoning configuration
    private static final String KEY_THINKING = "thinking";
    /**
     * Wraps the effort level as {"effort": level}; it is only written when a LOW, MEDIUM or HIGH
     * level was resolved.
     */
    private static final String KEY_OUTPUT_CONFIG = "output_config";
    private static final String KEY_EFFORT = "effort";
    private static final String KEY_BUDGET_TOKENS = "budget_tokens";
    private static final String KEY_DISPLAY = "display";

    /**
     * Lowest thinking budget accepted.
     */
    private static final int MIN_BUDGET_TOKENS = 1024;
    /**
     * Only written when the converted tool list is non-empty, so an empty tools Optional and an
     * empty list give the same body.
     */
    private static final String KEY_TOOLS = "tools";
    /**
     * Type of the response content block that parseChatResponse turns into a ToolCall.
     */
    private static final String KEY_TOOL_USE = "tool_use";
    private static final String KEY_NAME = "name";
    private static final String KEY_INPUT = "input";
    private static final String KEY_DELTA = "delta";
    /**
     * Delta types read by extractStreamPieces; any other delta type yields no piece.
     */
    private static final String TYPE_TEXT_DELTA = "text_delta";
    private static final String TYPE_THINKING = "thinking";
    private static final String TYPE_THINKING_DELTA = "thinking_delta";
    /**
     * Role of the appended current message, and the only role applyHistoryCacheMarkers will mark.
     */
    private static final String ROLE_USER = "user";
    
    // Beta feature identifiers
    public static final String BETA_ADVANCED_TOOL_USE = "advanced-tool-use-2025-11-20";
    public static final String BETA_WEB_SEARCH = "web-search-2025-03-05";
    public static final String BETA_PROMPT_CACHING = "prompt-caching-2024-07-31";
    public static final String BETA_COMPUTER_USE = "computer-use-2024-10-22";
    
    // Tool types
    public static final String TOOL_TYPE_SEARCH_REGEX = "tool_search_tool_regex_20251119";
    public static final String TOOL_TYPE_CODE_EXECUTION = "code_execution_20250825";
    public static final String TOOL_TYPE_WEB_SEARCH = "web_search";
    
    /**
     * Immutable list joined with commas into the anthropic-beta header. It always contains the
     * prompt-caching beta when ephemeral caching is enabled.
     */
    private final List<String> betas;
    /** Whether the system prompt and recent user turns are marked with cache_control. */
    private final boolean enableEphemeralCaching;
    /** How many recent user turns to mark with cache_control. */
    private final int cacheLastNTurns;
    /** Anthropic thinking config object, or null when no thinking field is sent. */
    private final Map<String, Object> thinking;
    /** Anthropic effort level, sent under output_config; null when no level is sent. */
    private final String effort;
    /** Whether temperature may be sent at all on this resolved thinking state. */
    private final boolean sendTemperature;
    /** Whether top_p should be sent on this resolved thinking state. */
    private final boolean sendTopP;
    
    // Maximum number of cache_control blocks Anthropic accepts per request
    private static final int MAX_CACHE_BREAKPOINTS = 4;

    // cache_control payload key for breakpoint markers
    private static final String KEY_CACHE_CONTROL = "cache_control";
    /**
     * The only cache type this client writes; every marker is the map {"type": "ephemeral"}.
     */
    private static final String CACHE_TYPE_EPHEMERAL = "ephemeral";
    // Message key asking for the message's last content block to be cache-marked
    private static final String KEY_DECORATOR_CACHE_CONTROL = "_cache_control";

    /**
     * The 0.7 default matches the value the constructor treats as "not chosen" when a model takes
     * only one sampling parameter.
     */
    public AnthropicClient(String model) {
        this(model, 0.7f, null);
    }
    
    public AnthropicClient(String model, float temperature) {
        this(model, temperature, null);
    }
    
    /**
     * All short constructors funnel into the canonical one with no betas, caching off, 3 cached
     * turns and default settings.
     */
    public AnthropicClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null, List.of());
    }
    
    /**
     * Constructor with optional top-p.
     */
    public AnthropicClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null, List.of());
    }
    
    /**
     * Constructor with custom base URL and API key.
     */
    public AnthropicClient(String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey, List.of());
    }
    
    /**
     * Constructor with custom betas including top-p.
     */
    public AnthropicClient(String baseUrl, String model, float temperature, Float topP, Integer maxTokens, String apiKey, List<String> betas) {
        // Caching stays off here, so the 3 turns only matter if a caller enables caching through a
        // longer constructor or the Builder.
        this(baseUrl, model, temperature, topP, maxTokens, apiKey, betas, false, 3);
    }
    
    /**
     * Full constructor with ephemeral caching configuration.
     *
     * @param baseUrl custom base URL (null for default)
     * @param model Claude model name
     * @param temperature sampling temperature
     * @param topP nucleus sampling (optional)
     * @param maxTokens maximum response tokens (null for default)
     * @param apiKey API key (null to resolve from environment)
     * @param betas beta feature flags
     * @param enableEphemeralCaching mark the system prompt and recent user turns with cache_control
     * @param cacheLastNTurns number of recent user turns to mark with cache_control (0 disables marking)
     */
    public AnthropicClient(String baseUrl,
                          String model,
                          float temperature,
                          Float topP,
                          Integer maxTokens,
                          String apiKey,
                          List<String> betas,
                          boolean enableEphemeralCaching,
                          int cacheLastNTurns) {
        // A null settings value is also accepted by the canonical constructor, which falls back to
        // the same defaults.
        this(baseUrl, model, temperature, topP, maxTokens, apiKey, betas, enableEphemeralCaching,
                cacheLastNTurns, LLMClientSettings.defaults());
    }

    /**
     * Canonical constructor. Use {@link #builder()} for the fluent API.
     *
     * <p>Resolves the Claude family that owns {@code model} through {@link ClaudeModelFamily},
     * and derives the thinking and sampling parameters sent from it.
     *
     * <p>A reasoning level is sent as adaptive thinking with an effort; a reasoning budget is
     * sent as enabled thinking with {@code budget_tokens}. Sampling parameters the model does not
     * take are dropped, and a configured one that is dropped is logged.
     *
     * @throws IllegalArgumentException when the configuration is internally contradictory, or
     *         asks for a capability the model does not have
     */
    public AnthropicClient(String baseUrl,
                          String model,
                          float temperature,
                          Float topP,
                          Integer maxTokens,
                          String apiKey,
                          List<String> betas,
                          boolean enableEphemeralCaching,
                          int cacheLastNTurns,
                          LLMClientSettings settings) {
        // maxTokens is resolved before anything else, because the budget check below compares
        // against this.maxTokens rather than the raw argument.
        super(model, temperature, topP, maxTokens != null ? maxTokens : DEFAULT_MAX_TOKENS, apiKey,
                "ANTHROPIC_API_KEY", DEFAULT_BASE_URL, baseUrl);
        // Runs right after the superclass resolved the key from the argument or the
        // ANTHROPIC_API_KEY variable, before any option below is validated.
        requireApiKey("Anthropic", "ANTHROPIC_API_KEY");

        this.enableEphemeralCaching = enableEphemeralCaching;
        // Checked here as well as in the Builder, because the public constructors can be called
        // directly.
        if (cacheLastNTurns < 0) {
            throw new IllegalArgumentException("cacheLastNTurns cannot be negative: " + cacheLastNTurns);
        }
        this.cacheLastNTurns = cacheLastNTurns;

        // The caller's list is copied so that adding the caching beta never changes it; a null
        // list counts as empty, and duplicates already in it are kept.
        List<String> effectiveBetas = betas != null ? new ArrayList<>(betas) : new ArrayList<>();
        // If ephemeral caching is enabled, ensure the prompt caching beta header is present
        if (enableEphemeralCaching && !effectiveBetas.contains(BETA_PROMPT_CACHING)) {
            // Added at most once, so a caller who listed the caching beta and also enabled caching
            // still sends it only once.
            effectiveBetas.add(BETA_PROMPT_CACHING);
        }
        // List.copyOf makes the list immutable and rejects null elements, so a directly passed
        // list with a null entry fails here; the Builder filters those out.
        this.betas = List.copyOf(effectiveBetas);

        // Both the level and the budget are read from these settings; the level is compared with
        // DEFAULT and the budget with -1.
        LLMClientSettings resolved = settings == null ? LLMClientSettings.defaults() : settings;
        // Uses this.model as resolved by the superclass; the family decides the budget, adaptive,
        // thinking-off and sampling rules below.
        ClaudeModelFamily family = ClaudeModelFamily.of(this.model);
        LLMSpec.Reasoning reasoning = resolved.reasoning();
        int budget = resolved.reasoningBudgetTokens();

        // Two ways to ask for thinking: a budget (-1 when unset) or a level. Setting both is refused.
        if (budget != -1) {
            if (reasoning != LLMSpec.Reasoning.DEFAULT) {
                throw new IllegalArgumentException("reasoning=" + reasoning + " and reasoningBudgetTokens=" + budget
                        + " are two ways to ask for thinking: set one. A level is for models from the 4.6 generation on,"
                        + " a budget for older ones.");
            }
            // The error text points to whichever form the family accepts, or says the model does
            // not think when it accepts neither.
            if (!family.acceptsBudget()) {
                throw new IllegalArgumentException("Claude model '" + this.model
                        + "' takes no thinking budget (reasoningBudgetTokens=" + budget + "): "
                        + (family.acceptsAdaptive()
                            ? "use reasoning = LOW, MEDIUM or HIGH."
                            : "this model does not think."));
            }
            // Both bounds apply: the floor is MIN_BUDGET_TOKENS, and the ceiling is exclusive, so
            // the budget must leave room in maxTokens for the answer itself.
            if (budget < MIN_BUDGET_TOKENS || budget >= this.maxTokens) {
                throw new IllegalArgumentException("Anthropic reasoningBudgetTokens must be at least "
                        + MIN_BUDGET_TOKENS + " and below maxTokens (" + this.maxTokens + "): " + budget);
            }
            // An immutable map built once and reused by every request from this client.
            this.thinking = Map.of("type", "enabled", "budget_tokens", budget);
            this.effort = null;
        } else {
            this.thinking = switch (reasoning) {
                // DEFAULT sends neither a thinking field nor an effort, leaving the model's own
                // default in place.
                case DEFAULT -> null;
                // How to turn thinking off depends on the family; a level the model
                // cannot honour is refused here rather than sent
                case NONE -> thinkingOff(family, this.model);
                // All three levels send the same thinking map; only the effort chosen below tells
                // them apart.
                case LOW, MEDIUM, HIGH -> {
                    if (!family.acceptsAdaptive()) {
                        throw new IllegalArgumentException("Claude model '" + this.model
                                + "' has no adaptive thinking, so reasoning=" + reasoning + " cannot be sent: "
                                + (family.acceptsBudget()
                                    ? "use reasoningBudgetTokens instead."
                                    : "this model does not think."));
                    }
                    // Thinking is asked to be displayed summarized
                    yield Map.of("type", "adaptive", "display", "summarized");
                }
            };
            // NONE sends no effort even when thinkingOff produced a thinking map, so NONE never
            // counts as thinking below.
            this.effort = switch (reasoning) {
                case DEFAULT, NONE -> null;
                case LOW -> "low";
                case MEDIUM -> "medium";
                case HIGH -> "high";
            };
        }

        // Sampling parameters are withheld while thinking is on.
        boolean thinkingOn = budget != -1 || effort != null;
        // With Sampling.NONE, both send flags end up false through the else branch, and any
        // non-default value is then warned about.
        ClaudeModelFamily.Sampling sampling =
                thinkingOn ? ClaudeModelFamily.Sampling.NONE : family.sampling();
        // Only reached when thinking is off, the family takes a single sampling parameter, and the
        // caller set top_p.
        if (sampling == ClaudeModelFamily.Sampling.ONE && topP != null) {
            // The model takes temperature or top_p, not both. The default temperature (0.7)
            // cannot be told apart from an explicit 0.7, so it gives way to top_p; any other
            // temperature together with top_p is refused.
            if (temperature != 0.7f) {
                throw new IllegalArgumentException("temperature=" + temperature + " and top_p=" + topP
                        + " are both set, and Claude model '" + this.model
                        + "' takes one of them, not both: set one."
                        + " Leave temperature at its default (0.7) to send top_p.");
            }
            // top_p wins and the default temperature is not sent; the info log records that
            // choice.
            this.sendTemperature = false;
            this.sendTopP = true;
            logger.info("Claude model {} takes temperature or top_p, not both: top_p ({}) is sent and the default"
                    + " temperature ({}) is not.", this.model, topP, temperature);
        } else {
            // temperature goes to models taking one or any sampling parameter; top_p only to
            // models taking both.
            this.sendTemperature = sampling == ClaudeModelFamily.Sampling.ANY
                    || sampling == ClaudeModelFamily.Sampling.ONE;
            // top_p needs both a configured value and a family that takes any parameter; a ONE
            // family with top_p was already handled above.
            this.sendTopP = topP != null && sampling == ClaudeModelFamily.Sampling.ANY;
            // Say when a configured sampling parameter is not sent, so a change of model
            // cannot quietly discard behaviour the caller thought they had.
            boolean dropsTemperature = !sendTemperature && temperature != 1.0f;
            boolean dropsTopP = !sendTopP && topP != null;
            // An unknown model gets no sampling parameters at all, so that is always logged.
            if (dropsTemperature || dropsTopP
                    || (!thinkingOn && family == ClaudeModelFamily.UNKNOWN)) {
                logger.warn("Claude model {} {}: temperature ({}) and top_p ({}) as configured are not sent.",
                        this.model, samplingReason(thinkingOn, family), temperature, topP);
            }
        }
        
        // The log line lists the final betas, including an added caching beta, and mentions
        // caching only when it is on.
        if (!this.betas.isEmpty()) {
            logInitialization("betas: " + this.betas + (enableEphemeralCaching ? ", ephemeral caching: last " + cacheLastNTurns + " turns" : ""));
        } else {
            logInitialization();
        }
    }

    /**
     * Returns the thinking config that turns thinking off for the family, or null when the
     * thinking field is left out. A family that cannot turn thinking off is refused.
     */
    private static Map<String, Object> thinkingOff(ClaudeModelFamily family, String model) {
        // OMIT gives null, which renders exactly like DEFAULT; DISABLED and BETWEEN_TOOLS send
        // their type; NOT_ALLOWED refuses NONE while the client is being built.
        return switch (family.thinkingOff()) {
            case OMIT -> null;
            case DISABLED -> Map.of("type", "disabled");
            case BETWEEN_TOOLS -> Map.of("type", "between_tools");
            case NOT_ALLOWED -> throw new IllegalArgumentException("Claude model '" + model
                    + "' cannot turn thinking off, so reasoning=NONE cannot be sent: use reasoning = LOW.");
        };
    }

    /**
     * Says why a configured temperature or top_p was not sent - because the model took none, or
     * because thinking forbade them.
     */
    private static String samplingReason(boolean thinkingOn, ClaudeModelFamily family) {
        // Thinking is checked first, because while thinking is on no family receives sampling
        // parameters, whatever its own rule.
        if (thinkingOn) {
            return "takes no sampling parameters while it thinks";
        }
        // Only used for the warning text; the sampling decision itself comes from
        // family.sampling().
        return switch (family) {
            case UNKNOWN -> "is not a model this client knows, so it sends no sampling parameters";
            case SONNET_5, SONNET_5_5 ->
                    "takes sampling parameters only at their defaults, so it sends none";
            default -> "takes no sampling parameters";
        };
    }
    
    /**
     * Creates a new builder for AnthropicClient.
     */
    public static Builder builder() {
        // Each call returns a fresh builder with its own defaults and its own betas list.
        return new Builder();
    }

    @Override
    protected String providerId() {
        // Provider identifier returned to the superclass.
        return "anthropic";
    }
    
    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                           Optional<List<Map<String, Object>>> history,
                           Optional<List<Map<String, Object>>> tools) {
        // The whole lambda is retried, so the body is rebuilt on each attempt. Building it never
        // changes the caller's history maps, because messages are converted into new maps and the
        // marked blocks are copied.
        try {
            return RetryUtils.executeWithRetry(
                () -> {
                    Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, false);
                    String jsonBody = objectMapper.writeValueAsString(requestBody);

                    Request request = buildHttpRequest(jsonBody);

                    // try-with-resources closes the response after the body string has been read,
                    // whether or not parsing succeeds.
                    try (Response response = executeRequest(request, "Anthropic")) {
                        Map<String, Object> responseMap = objectMapper.readValue(
                            response.body().string(),
                            new TypeReference<Map<String, Object>>() {}
                        );
                        return parseChatResponse(responseMap);
                    }
                },
                maxRetries,
                initialRetryDelay,
                this::shouldRetry,
                "Anthropic Messages API"
            );
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Anthropic Messages API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Anthropic Messages API", e);
        }
    }
    
    /**
     * Usage events are sent to the client's usage sink, and only text content reaches the returned
     * stream.
     */
    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                   Optional<List<Map<String, Object>>> history,
                                   Optional<List<Map<String, Object>>> tools) {
        // Content only; usage goes to the client's usage sink
        return ProviderStreams.contentOnly(
                openStream(message, systemPrompt, history, tools, ProviderStreams.usageSink(this)));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> history,
                                                Optional<List<Map<String, Object>>> tools) {
        // A subclass that re-implemented streamChat is routed through its own streamChat
        if (ProviderStreams.overridesStreamChat(this, AnthropicClient.class)) {
            return ProviderStreams.withUsage(getModel(), this,
                    () -> streamChat(message, systemPrompt, history, tools));
        }
        // Anthropic interleaves thinking_delta with text_delta; both are passed on
        return ProviderStreams.withReasoning(getModel(),
                usage -> openStream(message, systemPrompt, history, tools, usage));
    }

    private Stream<ProviderStreams.Piece> openStream(String message,
                                                     Optional<String> systemPrompt,
                                                     Optional<List<Map<String, Object>>> history,
                                                     Optional<List<Map<String, Object>>> tools,
                                                     Consumer<ChatUsage> usageSink) {
        try {
            // The retry covers building the body and opening the HTTP response. The returned
            // Stream is lazy, so failures while reading lines later reach the consumer and are not
            // retried.
            return RetryUtils.executeWithRetry(
                () -> {
                    Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history, tools, true);
                    // Usage counts collected across the stream's events
                    Map<String, Object> streamUsage = new HashMap<>();
                    String jsonBody = objectMapper.writeValueAsString(requestBody);

                    Request request = buildHttpRequest(jsonBody);

                    // This response is not closed here: its ownership passes to the returned
                    // stream's onClose, so the caller must close the stream to release the
                    // connection.
                    Response response = executeRequest(request, "Anthropic");
                    ResponseBody body = response.body();

                    // Read the SSE body line by line
                    // Note: Stream must be properly closed to prevent resource leak
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)
                    );
                    // Nothing is read until the stream is consumed. Lines without the "data: "
                    // prefix, such as event names and blank separators, are dropped.
                    return reader.lines()
                        .filter(line -> line.startsWith("data: "))
                        .map(line -> {
                            try {
                                // Six characters is the length of "data: ", so only the JSON
                                // payload is parsed.
                                String json = line.substring(6); // Remove "data: " prefix
                                Map<String, Object> chunk = objectMapper.readValue(
                                    json,
                                    new TypeReference<Map<String, Object>>() {}
                                );
                                // Usage is reported for every data event before content is
                                // extracted, including events that carry no delta.
                                ProviderStreams.reportAnthropicUsage(chunk, streamUsage, usageSink);
                                return extractStreamPieces(chunk);
                            } catch (IOException e) {
                                logger.warn("Error parsing streaming chunk: errorType={}", e.getClass().getName());
                                return Stream.<ProviderStreams.Piece>empty();
                            }
                        })
                        .flatMap(pieces -> pieces)
                        .onClose(() -> {
                            try {
                                reader.close();
                                response.close();
                            } catch (IOException e) {
                                logger.debug("Error closing stream: {}", e.getClass().getName());
                            }
                        });
                },
                maxRetries,
                initialRetryDelay,
                this::shouldRetry,
                "Anthropic Stream Messages API"
            );
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Anthropic streaming Messages API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Anthropic streaming Messages API", e);
        }
    }
    
    /**
     * Builds HTTP request with Anthropic-specific headers.
     */
    private Request buildHttpRequest(String jsonBody) {
        // The key, the API version and the JSON content type are set on every request; header()
        // replaces any earlier value with the same name.
        Request.Builder requestBuilder = new Request.Builder()
            .url(baseUrl + "/v1/messages")
            .header("x-api-key", apiKey)
            .header("anthropic-version", API_VERSION)
            .header("Content-Type", "application/json");
        
        // Add beta features header if any betas are configured
        if (!betas.isEmpty()) {
            // All betas travel in one comma-separated header value, in the order they were added.
            requestBuilder.header("anthropic-beta", String.join(",", betas));
        }
        
        return requestBuilder
            .post(RequestBody.create(jsonBody, 
                MediaType.parse("application/json")))
            .build();
    }
    
    /**
     * Builds the Claude API request body (Messages API format).
     */
    private Map<String, Object> buildChatRequest(String message, Optional<String> systemPrompt, 
                                                Optional<List<Map<String, Object>>> history, 
                                                Optional<List<Map<String, Object>>> tools,
                                                boolean stream) {
        // A new mutable map for each call; the constructor's decisions are the only state read
        // from fields.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put(KEY_MODEL, model);
        requestBody.put(KEY_STREAM, stream);
        
        // Whether the model takes either was settled in the constructor, so this only
        // renders what was already decided.
        if (thinking != null) {
            requestBody.put(KEY_THINKING, thinking);
        }
        if (effort != null) {
            requestBody.put(KEY_OUTPUT_CONFIG, Map.of(KEY_EFFORT, effort));
        }

        // Sampling parameters are sent only where the constructor allowed them.
        if (sendTemperature) {
            requestBody.put(KEY_TEMPERATURE, temperature);
        }
        if (sendTopP) {
            requestBody.put(KEY_TOP_P, topP);
        }
        // max_tokens is always sent, since the constructor replaced a null with the default.
        requestBody.put(KEY_MAX_TOKENS, maxTokens);
        
        // System prompt - Claude uses separate 'system' field, not in messages array.
        // When caching is enabled it is sent as an array of content blocks, since the string
        // form cannot take cache_control markers, with the system block marked ephemeral.
        systemPrompt.ifPresent(prompt -> {
            if (enableEphemeralCaching) {
                requestBody.put(KEY_SYSTEM, List.of(textBlockWithCacheControl(prompt)));
            } else {
                requestBody.put(KEY_SYSTEM, prompt);
            }
        });
        
        // Messages array (conversation history)
        List<Map<String, Object>> messages = new ArrayList<>();
        // History keeps its order, and each entry's own role is copied, so roles other than user
        // and assistant pass through as given.
        history.ifPresent(h -> {
            // Honor the "role" field in each history message - don't assume user/assistant
            for (Map<String, Object> msg : h) {
                messages.add(convertToClaudeMessage(msg));
            }
        });
        
        // Ephemeral-caching mode: mark the last N user turns of the conversation history as
        // cacheable, so the stable history prefix is a cache hit on the next turn.
        if (enableEphemeralCaching) {
            applyHistoryCacheMarkers(messages);
        }
        
        // Current user message (simple string content for now)
        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put(KEY_ROLE, ROLE_USER);
        userMessage.put(KEY_CONTENT, message);
        messages.add(userMessage);
        
        requestBody.put(KEY_MESSAGES, messages);
        
        // Tools
        tools.ifPresent(t -> {
            List<Map<String, Object>> claudeTools = convertToClaudeTools(t);
            if (!claudeTools.isEmpty()) {
                requestBody.put(KEY_TOOLS, claudeTools);
            }
        });
        
        return requestBody;
    }
    
    /**
     * Converts a message map to Claude API format: its role and content, with the content
     * cache-marked when the message carries the cache marker key.
     */
    private Map<String, Object> convertToClaudeMessage(Map<String, Object> msg) {
        // Only role and content are copied; every other key in the history message is dropped from
        // the request.
        Map<String, Object> converted = new HashMap<>();
        converted.put(KEY_ROLE, msg.get(KEY_ROLE));
        Object content = msg.get(KEY_CONTENT);
        // Marked message: its terminal content block gets cache_control
        if (msg.containsKey(KEY_DECORATOR_CACHE_CONTROL)) {
            // A marked message gets its content reshaped before applyHistoryCacheMarkers runs,
            // which may then mark the same last block again.
            content = withCacheControl(content);
        }
        converted.put(KEY_CONTENT, content);
        return converted;
    }

    /**
     * Returns content re-shaped so its final block carries {@code cache_control: ephemeral}.
     */
    @SuppressWarnings("unchecked")
    private static Object withCacheControl(Object content) {
        // String content becomes a one-element block list, because a plain string cannot carry
        // cache_control.
        if (content instanceof String text) {
            return List.of(textBlockWithCacheControl(text));
        }
        // Every block is cast to a map and shallow-copied, so the caller's blocks stay untouched
        // and a non-map block fails with ClassCastException. An empty list, null or any other type
        // is returned as is.
        if (content instanceof List<?> blocks && !blocks.isEmpty()) {
            List<Map<String, Object>> copy = new ArrayList<>();
            for (Object block : blocks) {
                copy.add(new HashMap<String, Object>((Map<String, Object>) block));
            }
            copy.get(copy.size() - 1).put(KEY_CACHE_CONTROL, Map.of("type", CACHE_TYPE_EPHEMERAL));
            return copy;
        }
        return content;
    }
    
    /**
     * Builds a single Anthropic text content block carrying an ephemeral cache_control marker.
     */
    private static Map<String, Object> textBlockWithCacheControl(String text) {
        // Produces {type: text, text: ..., cache_control: {type: ephemeral}}, used for both the
        // system prompt and promoted string turns.
        Map<String, Object> block = new HashMap<>();
        block.put(KEY_TYPE, KEY_TEXT);
        block.put(KEY_TEXT, text);
        block.put(KEY_CACHE_CONTROL, Map.of("type", CACHE_TYPE_EPHEMERAL));
        return block;
    }
    
    /**
     * Marks up to {@code cacheLastNTurns} of the most recent user turns in the logical
     * conversation history as ephemeral-cacheable breakpoints.
     *
     * <p>Placement strategy: walk the history from the end and mark the trailing content block
     * of each of the most recent user-role messages. Marking the *last* user turn caches the
     * whole stable prefix up to and including that turn; the next request's breakpoint then
     * sits one turn later so the previous breakpoint becomes a cache <em>read</em> and the
     * newly-cached region grows. The count is capped at {@value #MAX_CACHE_BREAKPOINTS} minus
     * the system breakpoint managed separately.
     *
     * @param messages the mutable message list built from history (user turn appended after)
     */
    @SuppressWarnings("unchecked")
    private void applyHistoryCacheMarkers(List<Map<String, Object>> messages) {
        // Reserve one breakpoint for the system block (separately marked).
        int historyMarkBudget = Math.min(cacheLastNTurns, MAX_CACHE_BREAKPOINTS - 1);
        if (historyMarkBudget <= 0 || messages.isEmpty()) {
            return;
        }
        int marked = 0;
        // The walk runs from the newest message backward and stops once the budget is spent, so
        // only the most recent user turns are marked.
        for (int i = messages.size() - 1; i >= 0 && marked < historyMarkBudget; i--) {
            Map<String, Object> msg = messages.get(i);
            // Non-user messages are passed over without using any of the budget.
            if (!ROLE_USER.equals(msg.get(KEY_ROLE))) {
                continue;
            }
            Object content = msg.get(KEY_CONTENT);
            // With history [user "a", assistant "b", user "c"] and a setting of 1, only "c"
            // becomes a marked block and "a" stays a string.
            if (content instanceof String text) {
                // Promote string content to a single block carrying the ephemeral marker.
                msg.put(KEY_CONTENT, List.of(textBlockWithCacheControl(text)));
            } else if (content instanceof List<?> blocks && !blocks.isEmpty()) {
                List<Map<String, Object>> copy = new ArrayList<>((List<Map<String, Object>>) blocks);
                Map<String, Object> last = new HashMap<>(copy.get(copy.size() - 1));
                last.put(KEY_CACHE_CONTROL, Map.of("type", CACHE_TYPE_EPHEMERAL));
                copy.set(copy.size() - 1, last);
                msg.put(KEY_CONTENT, copy);
            } else {
                continue;
            }
            marked++;
        }
    }
    
    /**
     * Converts standard tool format to Claude tools format.
     */
    private List<Map<String, Object>> convertToClaudeTools(List<Map<String, Object>> tools) {
        // Conversion is delegated entirely to AnthropicToolConverter.
        return AnthropicToolConverter.convertToClaudeTools(tools);
    }
    
    /**
     * Parses Claude Messages API response.
     * Surfaces token usage ({@code usage}) onto the returned message when present.
     */
    @SuppressWarnings("unchecked")
    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        // Usage is parsed before the content check, so even an empty reply carries its token
        // counts.
        ChatUsage usage = ProviderUsage.anthropic(responseMap.get("usage"));
        
        List<Map<String, Object>> content = (List<Map<String, Object>>) responseMap.get(KEY_CONTENT);
        
        // An empty reply returns null tool calls, not an empty list, and no reasoning.
        if (content == null || content.isEmpty()) {
            return ChatResponse.withUsage("", null, usage);
        }
        
        StringBuilder textContent = new StringBuilder();
        StringBuilder thinking = new StringBuilder();
        List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();
        
        // Blocks are read in order. Several text blocks are joined with no separator, and any
        // other block type is ignored.
        for (Map<String, Object> block : content) {
            String type = (String) block.get(KEY_TYPE);
            
            if (KEY_TEXT.equals(type)) {
                textContent.append((String) block.getOrDefault(KEY_TEXT, ""));
            } else if (TYPE_THINKING.equals(type)
                       && block.get(TYPE_THINKING) instanceof String blockThinking) {
                thinking.append(blockThinking);
            } else if (KEY_TOOL_USE.equals(type)) {
                String name = (String) block.get(KEY_NAME);
                Map<String, Object> input = (Map<String, Object>) block.get(KEY_INPUT);
                // A tool_use block without a name is dropped; a missing input becomes an empty
                // map. No other field of the block is kept.
                if (name != null) {
                    toolCalls.add(new ChatResponse.ToolCall(name, 
                        input != null ? input : Collections.<String, Object>emptyMap()));
                }
            }
        }
        
        String text = textContent.toString();
        // Reasoning is always attached, as an empty string when the reply had no thinking blocks.
        return ChatResponse.withUsage(text, toolCalls, usage).withReasoning(thinking.toString());
    }

    /**
     * Extracts a text delta and/or a thinking delta from one SSE chunk. Reasoning and
     * answer travel as separate delta types within the same event stream.
     */
    private Stream<ProviderStreams.Piece> extractStreamPieces(Map<String, Object> chunk) {
        // Only content_block_delta events with a map delta produce pieces; other event types still
        // had their usage reported before this method ran.
        if (!"content_block_delta".equals(chunk.get(KEY_TYPE))
                || !(chunk.get(KEY_DELTA) instanceof Map<?, ?> delta)) {
            return Stream.empty();
        }
        Object deltaType = delta.get(KEY_TYPE);
        if (TYPE_TEXT_DELTA.equals(deltaType)) {
            // In both calls, the first argument to pieces carries thinking and the second carries
            // text; a non-string value is passed as null.
            return ProviderStreams.pieces(null,
                    delta.get(KEY_TEXT) instanceof String text ? text : null);
        }
        if (TYPE_THINKING_DELTA.equals(deltaType)) {
            return ProviderStreams.pieces(
                    delta.get(TYPE_THINKING) instanceof String text ? text : null, null);
        }
        return Stream.empty();
    }
    
    /**
     * Gets the configured beta features.
     */
    public List<String> getBetas() {
        // Returns the immutable list built in the constructor, including any beta added for
        // caching.
        return betas;
    }
    
    /**
     * Checks if this client has any beta features enabled.
     */
    public boolean hasBetas() {
        return !betas.isEmpty();
    }
    
    /**
     * Builder class for AnthropicClient.
     */
    public static class Builder {
        private String baseUrl;
        /**
         * Default model used when the builder's model is never set.
         */
        private String model = "claude-sonnet-4-20250514";  // Claude Sonnet 4 default
        /**
         * The default matches the 0.7f literal that the constructor checks when a model takes only
         * one sampling parameter.
         */
        private float temperature = 0.7f;
        private Float topP;
        /**
         * Left null so that the constructor substitutes DEFAULT_MAX_TOKENS.
         */
        private Integer maxTokens;
        private String apiKey;
        /**
         * The constructor copies this list, so betas added after build() do not affect a client
         * that was already built.
         */
        private final List<String> betas = new ArrayList<>();
        private boolean enableEphemeralCaching = false;
        private int cacheLastNTurns = 3;
        private LLMSpec.Reasoning reasoning = LLMSpec.Reasoning.DEFAULT;
        /**
         * -1 means no budget, the value the constructor tests to choose between the budget path
         * and the level path.
         */
        private int reasoningBudgetTokens = -1;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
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
        
        public Builder topP(float topP) {
            this.topP = topP;
            return this;
        }

        /** Sets the maximum tokens to generate. */
        public Builder maxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        /**
         * Adds a beta feature flag.
         */
        public Builder beta(String betaFeature) {
            // Null and blank flags are ignored, while duplicates are kept in the order they were
            // added.
            if (betaFeature != null && !betaFeature.isBlank()) {
                betas.add(betaFeature);
            }
            return this;
        }
        
        /**
         * Adds multiple beta feature flags.
         */
        public Builder betas(List<String> betaFeatures) {
            if (betaFeatures != null) {
                betaFeatures.stream()
                    .filter(b -> b != null && !b.isBlank())
                    .forEach(this.betas::add);
            }
            return this;
        }
        
        /**
         * Adds the advanced tool use beta.
         */
        public Builder withAdvancedToolUse() {
            return beta(BETA_ADVANCED_TOOL_USE);
        }
        
        /**
         * Enables web search capability.
         */
        public Builder withWebSearch() {
            return beta(BETA_WEB_SEARCH);
        }
        
        /**
         * Adds the prompt caching beta and enables ephemeral cache marking.
         */
        public Builder withPromptCaching() {
            // Adding the beta here is redundant with the constructor, which adds it whenever
            // caching is enabled, but the effect is the same.
            beta(BETA_PROMPT_CACHING);
            this.enableEphemeralCaching = true;
            return this;
        }
        
        /**
         * Enables ephemeral cache marking. The system prompt is marked, and conversation-history
         * breakpoints are placed on recent user turns (see {@link #cacheLastNTurns(int)}) so the
         * growing history prefix is a cache hit on follow-up turns.
         *
         * @param enable true to enable ephemeral cache marking
         * @return this builder
         */
        public Builder enableEphemeralCaching(boolean enable) {
            // Enabling without calling withPromptCaching still sends the caching beta, because the
            // constructor adds it.
            this.enableEphemeralCaching = enable;
            return this;
        }
        
        /**
         * Sets how many recent user turns get an ephemeral {@code cache_control} breakpoint when
         * caching is enabled ({@link #enableEphemeralCaching(boolean)} /
         * {@link #withPromptCaching()}).
         *
         * <p>Default is {@code 3}. {@code 0} disables history breakpoints entirely (only the
         * system block is marked). Values above 3 are capped at 3, within Anthropic's
         * 4-breakpoint budget.
         *
         * @param n number of recent user turns to mark (&gt;= 0)
         * @return this builder
         * @throws IllegalArgumentException if {@code n < 0}
         */
        public Builder cacheLastNTurns(int n) {
            // Rejected right away here, so a negative value fails before build() is ever reached.
            if (n < 0) {
                throw new IllegalArgumentException("cacheLastNTurns cannot be negative: " + n);
            }
            this.cacheLastNTurns = n;
            return this;
        }
        
        /**
         * Enables computer use capability.
         */
        public Builder withComputerUse() {
            return beta(BETA_COMPUTER_USE);
        }

        /**
         * Sets how much the model may think. A level the model cannot take is refused when the
         * client is built.
         */
        public Builder reasoning(LLMSpec.Reasoning reasoning) {
            // Stored only; whether the model can take this level is checked by the constructor
            // during build().
            this.reasoning = reasoning;
            return this;
        }

        /**
         * The thinking budget for a model that takes one rather than a level.
         */
        public Builder reasoningBudgetTokens(int budgetTokens) {
            this.reasoningBudgetTokens = budgetTokens;
            return this;
        }

        /**
         * Builds the AnthropicClient instance.
         */
        public AnthropicClient build() {
            // All validation happens here, so any IllegalArgumentException for contradictory
            // reasoning, budget or sampling options comes from build().
            return new AnthropicClient(baseUrl, model, temperature, topP, maxTokens, apiKey, betas,
                    enableEphemeralCaching, cacheLastNTurns,
                    LLMClientSettings.defaults().withReasoning(reasoning, reasoningBudgetTokens));
        }
    }
    
    /**
     * Helper method to create a tool definition for tool search.
     */
    public static Map<String, Object> createToolSearchTool() {
        // Map.of returns an immutable map, so a caller who wants extra fields must copy it first.
        return Map.of(
            "type", TOOL_TYPE_SEARCH_REGEX,
            "name", "tool_search_tool_regex"
        );
    }
    
    /**
     * Helper method to create a code execution tool definition.
     */
    public static Map<String, Object> createCodeExecutionTool() {
        return Map.of(
            "type", TOOL_TYPE_CODE_EXECUTION,
            "name", "code_execution"
        );
    }
    
    /**
     * Helper method to create a web search tool.
     */
    public static Map<String, Object> createWebSearchTool() {
        return Map.of(
            "type", TOOL_TYPE_WEB_SEARCH,
            "name", "web_search"
        );
    }
    
    /**
     * Helper method to create a web search tool with domain restrictions.
     */
    public static Map<String, Object> createWebSearchTool(List<String> allowedDomains, List<String> blockedDomains) {
        Map<String, Object> tool = new HashMap<>();
        tool.put("type", TOOL_TYPE_WEB_SEARCH);
        tool.put("name", "web_search");
        // A null or empty domain list leaves its field out, and the lists are put into the map as
        // passed.
        if (allowedDomains != null && !allowedDomains.isEmpty()) {
            tool.put("allowed_domains", allowedDomains);
        }
        if (blockedDomains != null && !blockedDomains.isEmpty()) {
            tool.put("blocked_domains", blockedDomains);
        }
        return tool;
    }
    
    /**
     * Creates a tool that code execution may call.
     */
    public static Map<String, Object> createProgrammaticTool(String name, String description, 
                                                              Map<String, Object> inputSchema) {
        Map<String, Object> tool = new HashMap<>();
        tool.put("name", name);
        tool.put("description", description);
        tool.put("input_schema", inputSchema);
        // Only the code-execution tool type is listed as an allowed caller.
        tool.put("allowed_callers", List.of(TOOL_TYPE_CODE_EXECUTION));
        return tool;
    }
    
    /**
     * Creates a deferred tool that won't be loaded upfront.
     */
    public static Map<String, Object> createDeferredTool(String name, String description, 
                                                          Map<String, Object> inputSchema) {
        Map<String, Object> tool = new HashMap<>();
        tool.put("name", name);
        tool.put("description", description);
        tool.put("input_schema", inputSchema);
        // Marks the tool with defer_loading true; nothing else in this client reads that flag.
        tool.put("defer_loading", true);
        return tool;
    }
    
    /**
     * Checks if advanced tool use is enabled.
     */
    public boolean hasAdvancedToolUse() {
        // These checks only look at the betas list, so hasPromptCaching is true whenever ephemeral
        // caching is enabled, because the constructor adds that beta.
        return betas.contains(BETA_ADVANCED_TOOL_USE);
    }
    
    /**
     * Checks if web search is enabled.
     */
    public boolean hasWebSearch() {
        return betas.contains(BETA_WEB_SEARCH);
    }
    
    /**
     * Checks if prompt caching is enabled.
     */
    public boolean hasPromptCaching() {
        return betas.contains(BETA_PROMPT_CACHING);
    }
}
