/*
 * Sends one chat turn to Bedrock's Converse API and maps the reply back to a ChatResponse. chat
 * builds the request body inside the retry lambda, posts it through the inherited request helper
 * and parses the JSON reply, while streamChat simply reuses chat. buildConverseRequest and
 * toToolSpecs translate the caller's role/content history and function-style tools into Converse
 * shapes. parseConverseResponse reads text, tool calls and token usage back out. Model, sampling
 * settings, key and base URL come from the inherited fields set by the constructor.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.utils.RetryUtils;

import java.net.URLEncoder;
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

/**
 * Calls the AWS Bedrock Runtime Converse API ({@code POST {base}/model/{modelId}/converse})
 * with a Bedrock API key sent as a bearer token, so no AWS SDK or request signing is needed.
 * The key comes from {@code BEDROCK_API_KEY}; the base URL from {@code BEDROCK_BASE_URL}, else
 * the runtime endpoint of the region given to the constructor, of {@code AWS_REGION}, or of
 * us-east-1. Tools are sent as a {@code toolConfig}, and the reply's {@code toolUse} blocks
 * come back as tool calls. There is no token-level streaming: {@code streamChat} returns the
 * whole reply as one element.
 */
public class BedrockClient extends AbstractLLMClient {

    private static final String DEFAULT_REGION = "us-east-1";

    public BedrockClient(String model, float temperature, Float topP, Integer maxTokens, String region) {
        super(model, temperature, topP, maxTokens, null, "BEDROCK_API_KEY",
                "https://bedrock-runtime." + resolveRegion(region) + ".amazonaws.com", null);
        // Runs after super, so the key the superclass loaded under BEDROCK_API_KEY is the one
        // checked.
        requireApiKey("Bedrock", "BEDROCK_API_KEY");
        // resolveRegion is evaluated a second time here and gives the same region as the URL while
        // AWS_REGION is unchanged.
        logInitialization("region=" + resolveRegion(region));
    }

    /** The given region, else AWS_REGION, else us-east-1. */
    private static String resolveRegion(String region) {
        // A blank region counts as absent and falls back just like null.
        if (region != null && !region.isBlank()) {
            return region;
        }
        return EnvLoader.get("AWS_REGION", DEFAULT_REGION);
    }

    @Override
    protected String providerId() {
        return "bedrock";
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        try {
            // The body is serialized and the request built inside the lambda, so each retry
            // attempt sends a fresh request; shouldRetry decides which failures are retried, up to
            // maxRetries.
            return RetryUtils.executeWithRetry(() -> {
                String jsonBody = objectMapper.writeValueAsString(
                        buildConverseRequest(message, systemPrompt, history, tools));
                Request request = new Request.Builder()
                        .url(baseUrl + "/model/" + URLEncoder.encode(model, StandardCharsets.UTF_8) + "/converse")
                        .header("Authorization", "Bearer " + apiKey)
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                        .build();
                // try-with-resources closes the response and its body after parsing, whether
                // parsing succeeds or fails.
                try (Response response = executeRequest(request, "Bedrock")) {
                    return parseConverseResponse(objectMapper.readValue(response.body().string(),
                            new TypeReference<Map<String, Object>>() {}));
                }
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Bedrock Converse API");
        } catch (LLMException e) {
            // An LLMException is rethrown as is, so errors already raised inside the call are not
            // wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Only the exception class is logged, not its message.
            logger.error("Error calling Bedrock Converse API: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Bedrock Converse API", e);
        }
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        String content = chat(message, systemPrompt, history, tools).getContent();
        // The whole reply becomes a single element, and an empty reply gives an empty stream
        // rather than one empty string.
        return content.isEmpty() ? Stream.empty() : Stream.of(content);
    }

    /**
     * Builds the Converse body. System turns of the history join the system prompt; user and
     * assistant turns become text messages; other turns are skipped.
     */
    private Map<String, Object> buildConverseRequest(String message, Optional<String> systemPrompt,
                                                     Optional<List<Map<String, Object>>> history,
                                                     Optional<List<Map<String, Object>>> tools) {
        List<Map<String, Object>> system = new ArrayList<>();
        systemPrompt.ifPresent(sp -> system.add(Map.of("text", sp)));
        List<Map<String, Object>> messages = new ArrayList<>();
        // History order is kept, and the new message is always appended last as a user turn.
        // Example: system prompt "A" and history [system "B", user "hi", assistant "hello", tool
        // "x"] give system [A, B] and messages [user hi, assistant hello, user message], with the
        // tool turn dropped.
        for (Map<String, Object> turn : history.orElse(List.of())) {
            Object role = turn.get("role");
            Object content = turn.get("content");
            // Turns with no content are skipped whatever their role.
            if (content == null) {
                continue;
            }
            if ("system".equals(role)) {
                system.add(Map.of("text", content.toString()));
            } else if ("user".equals(role) || "assistant".equals(role)) {
                // Content is sent through toString, so non-string content becomes its string form,
                // as a single text block per turn.
                messages.add(Map.of("role", role, "content", List.of(Map.of("text", content.toString()))));
            }
        }
        messages.add(Map.of("role", "user", "content", List.of(Map.of("text", message))));

        Map<String, Object> inferenceConfig = new HashMap<>();
        // Temperature is always sent; topP and maxTokens are sent only when set, so Bedrock
        // applies its own defaults otherwise.
        inferenceConfig.put("temperature", temperature);
        if (topP != null) {
            inferenceConfig.put("topP", topP);
        }
        if (maxTokens != null) {
            inferenceConfig.put("maxTokens", maxTokens);
        }

        Map<String, Object> body = new HashMap<>();
        body.put("messages", messages);
        body.put("inferenceConfig", inferenceConfig);
        // The system list is left out of the body rather than sent empty.
        if (!system.isEmpty()) {
            body.put("system", system);
        }
        List<Map<String, Object>> toolSpecs = toToolSpecs(tools.orElse(List.of()));
        // toolConfig is added only when at least one tool was converted.
        if (!toolSpecs.isEmpty()) {
            body.put("toolConfig", Map.of("tools", toolSpecs));
        }
        return body;
    }

    /** OpenAI-shaped function tools, examples folded into descriptions, as Converse toolSpecs. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toToolSpecs(List<Map<String, Object>> tools) {
        List<Map<String, Object>> specs = new ArrayList<>();
        // Tool examples are folded into the descriptions before conversion; entries without a
        // function map are skipped.
        for (Map<String, Object> tool : ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(tools)) {
            if (!(tool.get("function") instanceof Map<?, ?> function)) {
                continue;
            }
            Map<String, Object> spec = new HashMap<>();
            spec.put("name", function.get("name"));
            if (function.get("description") != null) {
                spec.put("description", function.get("description"));
            }
            Object parameters = function.get("parameters");
            // A function with no parameters gets the minimal schema {"type": "object"} as its
            // inputSchema.
            spec.put("inputSchema", Map.of("json", parameters != null ? parameters : Map.of("type", "object")));
            specs.add(Map.of("toolSpec", spec));
        }
        return specs;
    }

    /**
     * Reads {@code output.message.content}: text blocks are joined into the content, toolUse
     * blocks become tool calls. Usage comes from {@code usage}.
     */
    @SuppressWarnings("unchecked")
    private static ChatResponse parseConverseResponse(Map<String, Object> response) {
        StringBuilder text = new StringBuilder();
        List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();
        // Any missing or mistyped level of output.message.content leaves the text empty and the
        // tool calls empty.
        if (response.get("output") instanceof Map<?, ?> output
                && output.get("message") instanceof Map<?, ?> message
                && message.get("content") instanceof List<?> blocks) {
            for (Object block : blocks) {
                if (!(block instanceof Map<?, ?> map)) {
                    continue;
                }
                if (map.get("text") instanceof String piece) {
                    // Text blocks are concatenated in block order with no separator.
                    text.append(piece);
                } else if (map.get("toolUse") instanceof Map<?, ?> toolUse) {
                    // A toolUse without an input map gets an empty argument map.
                    Map<String, Object> input = toolUse.get("input") instanceof Map<?, ?> args
                            ? (Map<String, Object>) args : Collections.emptyMap();
                    // String.valueOf turns a missing name into the string "null"; a missing
                    // toolUseId gives a null id.
                    toolCalls.add(new ChatResponse.ToolCall(String.valueOf(toolUse.get("name")), input,
                            toolUse.get("toolUseId") != null ? toolUse.get("toolUseId").toString() : null));
                }
            }
        }
        ChatUsage usage = null;
        if (response.get("usage") instanceof Map<?, ?> counts) {
            // Bedrock's inputTokens, outputTokens, cacheWriteInputTokens and cacheReadInputTokens
            // fill the input, output, cache-creation and cache-read counts, and reported turns a
            // usage with no count at all into null.
            usage = ProviderUsage.reported(new ChatUsage(ProviderUsage.count(counts, "inputTokens"),
                    ProviderUsage.count(counts, "outputTokens"), ProviderUsage.count(counts, "cacheWriteInputTokens"),
                    ProviderUsage.count(counts, "cacheReadInputTokens")));
        }
        // Tool calls are passed as null rather than an empty list when the reply has none.
        return ChatResponse.withUsage(text.toString(), toolCalls.isEmpty() ? null : toolCalls, usage);
    }
}
