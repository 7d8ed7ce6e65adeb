/*
 * Sends chat turns to Vertex AI's Gemini-style generateContent and streamGenerateContent endpoints
 * and returns the replies as plain text. The constructor fixes the project and location once,
 * falling back to environment settings and a default region, and derives the default host from
 * that location. chat and streamChat share one path inside a retry: buildChatRequest maps history,
 * system prompt and sampling settings into the contents envelope, buildHttpRequest puts project,
 * location and model into the URL, and the reply is read through the first candidate's text parts.
 * Tool definitions are accepted but never sent, and no tool calls are parsed.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.utils.RetryUtils;

import java.io.IOException;
import java.util.ArrayList;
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
 * Google Cloud Vertex AI client. Targets the Gemini-style {@code generateContent} API
 * surface, which Vertex AI exposes for managed Gemini models. Requires GCP project id +
 * region; the configured API key is passed as the Bearer header.
 */
public class VertexAIClient extends AbstractLLMClient {

    /**
     * Fallback region when neither the location argument nor VERTEX_AI_LOCATION is non-blank;
     * because the default host is derived from the location, it also decides the default host.
     */
    private static final String DEFAULT_LOCATION = "us-central1";

    // JSON envelope for the Vertex AI generateContent (Gemini-style) API.
    private static final String KEY_CONTENTS = "contents";
    private static final String KEY_ROLE = "role";
    private static final String KEY_PARTS = "parts";
    private static final String KEY_TEXT = "text";
    private static final String KEY_SYSTEM_INSTRUCTION = "systemInstruction";
    private static final String KEY_GENERATION_CONFIG = "generationConfig";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TOP_P = "topP";
    private static final String KEY_MAX_OUTPUT_TOKENS = "maxOutputTokens";
    /**
     * Keys read back from a reply, along the path candidates[0].content.parts[*].text.
     */
    private static final String KEY_CANDIDATES = "candidates";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_FINISH_REASON = "finishReason";

    // Roles. Vertex AI uses "user"/"model" (not "assistant") in the contents array.
    private static final String ROLE_USER = "user";
    /**
     * Any history role other than assistant, compared case-insensitively, is sent as user, so this
     * constant marks only the model's own turns.
     */
    private static final String ROLE_MODEL = "model";

    /**
     * Both fields are fixed at construction and go into every request path, so one client stays
     * bound to one project and region.
     */
    private final String projectId;
    private final String location;

    public VertexAIClient(String model) {
        this(null, model, 0.7F, null, null, null, null, null);
    }

    public VertexAIClient(String model, float temperature) {
        this(null, model, temperature, null, null, null, null, null);
    }

    public VertexAIClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null, null, null);
    }

    public VertexAIClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null, null, null);
    }

    /**
     * resolveLocation runs twice, once for the default host before super and once for the field;
     * both calls read the same argument and setting, so host and path use the same region.
     */
    public VertexAIClient(String baseUrl, String model, float temperature, Float topP,
                          Integer maxTokens, String apiKey, String projectId, String location) {
        // The default host is built from the resolved location, so a location read from
        // VERTEX_AI_LOCATION changes both the request path and the default host.
        super(model, temperature, topP, maxTokens, apiKey, "VERTEX_AI_API_KEY",
              computeDefaultBaseUrl(resolveLocation(location)), baseUrl);
        requireApiKey("VertexAI", "VERTEX_AI_API_KEY");
        this.projectId = resolveProjectId(projectId);
        this.location = resolveLocation(location);
        logInitialization("project=" + this.projectId + " location=" + this.location);
    }

    /** The location is already resolved, so it is never null or blank. */
    private static String computeDefaultBaseUrl(String location) {
        return "https://" + location + "-aiplatform.googleapis.com";
    }

    /**
     * An explicit argument wins even when blank: passing "" throws here without reading
     * VERTEX_AI_PROJECT_ID, while passing null falls back to that setting; a missing or blank
     * result throws IllegalArgumentException.
     */
    private static String resolveProjectId(String provided) {
        String resolved = provided != null ? provided : EnvLoader.get("VERTEX_AI_PROJECT_ID");
        if (resolved == null || resolved.isBlank()) {
            throw new IllegalArgumentException(
                "Vertex AI project ID is required. Set VERTEX_AI_PROJECT_ID environment "
                + "variable or pass projectId parameter.");
        }
        return resolved;
    }

    /**
     * Unlike the project id, a blank argument counts as absent: passing "  " with
     * VERTEX_AI_LOCATION unset yields the default region, and passing "europe-west4" returns it
     * without reading the setting.
     */
    private static String resolveLocation(String provided) {
        String fromArg = (provided != null && !provided.isBlank()) ? provided : null;
        if (fromArg != null) {
            return fromArg;
        }
        String fromEnv = EnvLoader.get("VERTEX_AI_LOCATION");
        return (fromEnv != null && !fromEnv.isBlank()) ? fromEnv : DEFAULT_LOCATION;
    }

    /** Provider identifier of this client. */
    @Override
    protected String providerId() { return "vertexai"; }

    /** This client never sends tools, so it does not offer function calling. */
    @Override
    public LLMCapabilities getCapabilities() {
        return LLMCapabilities.forClient(this, false);
    }

    /**
     * The tools argument is not sent. A typed LLMException passes through unchanged; any other
     * failure left after retries is rethrown as LLMException.
     */
    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<java.util.List<Map<String, Object>>> history,
                             Optional<java.util.List<Map<String, Object>>> tools) {
        // Everything inside the lambda runs once per attempt, so each retry rebuilds the body and
        // request from the same inputs; try-with-resources closes the response after its body is
        // read as a string. Only the first candidate of the reply is used.
        try {
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                Request request = buildHttpRequest("generateContent", jsonBody);

                try (Response response = executeRequest(request, "VertexAI")) {
                    return parseChatResponse(objectMapper.readValue(
                        response.body().string(), new com.fasterxml.jackson.core.type.TypeReference<>() {}));
                }
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Vertex AI generateContent");
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Vertex AI generateContent API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Vertex AI generateContent API", e);
        }
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<java.util.List<Map<String, Object>>> history,
                                     Optional<java.util.List<Map<String, Object>>> tools) {
        try {
            // map and filter are lazy Stream steps, so chunk parsing runs only as the caller
            // consumes the stream, after executeWithRetry has returned and outside its retries.
            return RetryUtils.executeWithRetry(() -> {
                Map<String, Object> requestBody = buildChatRequest(message, systemPrompt, history);
                String jsonBody = objectMapper.writeValueAsString(requestBody);

                // The method suffix carries the alt=sse query, so the reply arrives as server-sent
                // events that createSSEStream turns into the JSON strings parsed below.
                Request request = buildHttpRequest("streamGenerateContent?alt=sse", jsonBody);
                Response response = executeRequest(request, "VertexAI");

                return createSSEStream(response)
                    .map(json -> {
                        try {
                            Map<String, Object> chunk = objectMapper.readValue(json, new com.fasterxml.jackson.core.type.TypeReference<>() {});
                            return extractStreamContent(chunk);
                        } catch (IOException e) {
                            logger.warn("Error parsing streaming chunk: errorType={}", e.getClass().getName());
                            // A chunk that fails to parse becomes "" and is removed by the filter,
                            // so one malformed event is logged and skipped instead of ending the
                            // stream.
                            return "";
                        }
                    })
                    .filter(s -> !s.isEmpty());
            }, maxRetries, initialRetryDelay, this::shouldRetry, "Vertex AI streamGenerateContent");
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Vertex AI streamGenerateContent API after retries: errorType={}", e.getClass().getName());
            throw new LLMException("Failed to call Vertex AI streamGenerateContent API", e);
        }
    }

    /**
     * The method suffix follows a colon after the model name: with project p1, location
     * europe-west4 and model m, the URL ends in
     * /v1/projects/p1/locations/europe-west4/publishers/google/models/m:generateContent. The API
     * key is sent as the Bearer credential.
     */
    private Request buildHttpRequest(String methodSuffix, String jsonBody) {
        // Path: /v1/projects/{project}/locations/{loc}/publishers/google/models/{model}:{method}
        String url = baseUrl + "/v1/projects/" + projectId + "/locations/" + location
                + "/publishers/google/models/" + model + ":" + methodSuffix;
        return new Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
            .build();
    }

    /**
     * Map.of rejects nulls, so a null message or system prompt throws NullPointerException while
     * the body is built, and chat or streamChat treat it like any other non-LLMException failure.
     */
    private Map<String, Object> buildChatRequest(String message, Optional<String> systemPrompt,
                                                 Optional<java.util.List<Map<String, Object>>> history) {
        Map<String, Object> requestBody = new HashMap<>();

        // Build the contents array (history + current user message). Vertex AI uses
        // "user" or "model" roles, not "assistant", so we map assistant -> model.
        List<Map<String, Object>> contents = new ArrayList<>();
        history.ifPresent(turns -> {
            for (Map<String, Object> turn : turns) {
                Object role = turn.get("role");
                Object content = turn.get("content");
                // Turns missing role or content are skipped rather than sent half-filled; content
                // goes through toString, so non-string content is sent as its string form.
                if (role == null || content == null) continue;
                // Example: role "Assistant" maps to model, while "system" or "tool" map to user,
                // so a system message in history becomes an ordinary user turn.
                String mappedRole = "assistant".equalsIgnoreCase(role.toString()) ? ROLE_MODEL : ROLE_USER;
                contents.add(buildContent(mappedRole, content.toString()));
            }
        });
        // The current message is always the last turn, after all history.
        contents.add(buildContent(ROLE_USER, message));
        requestBody.put(KEY_CONTENTS, contents);

        // Optional system instruction
        systemPrompt.ifPresent(prompt -> {
            Map<String, Object> systemInstruction = new HashMap<>();
            systemInstruction.put(KEY_PARTS, List.of(Map.of(KEY_TEXT, prompt)));
            requestBody.put(KEY_SYSTEM_INSTRUCTION, systemInstruction);
        });

        // Generation config
        Map<String, Object> generationConfig = new HashMap<>();
        // Temperature is always sent; topP and maxOutputTokens are left out of the config when
        // they are null.
        generationConfig.put(KEY_TEMPERATURE, temperature);
        if (topP != null) {
            generationConfig.put(KEY_TOP_P, topP);
        }
        if (maxTokens != null) {
            generationConfig.put(KEY_MAX_OUTPUT_TOKENS, maxTokens);
        }
        requestBody.put(KEY_GENERATION_CONFIG, generationConfig);

        // Tools are not translated; the tools argument of chat/streamChat is ignored.
        return requestBody;
    }

    private Map<String, Object> buildContent(String role, String text) {
        Map<String, Object> turn = new HashMap<>();
        turn.put(KEY_ROLE, role);
        turn.put(KEY_PARTS, List.of(Map.of(KEY_TEXT, text)));
        return turn;
    }

    /**
     * A reply with no candidates yields an empty text response rather than an error.
     */
    private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
        java.util.List<Map<String, Object>> candidates =
            (java.util.List<Map<String, Object>>) responseMap.get(KEY_CANDIDATES);
        if (candidates == null || candidates.isEmpty()) {
            return ChatResponse.textOnly("");
        }
        String text = extractTextFromCandidate(candidates.get(0));
        return ChatResponse.textOnly(text);
    }

    /**
     * Applies the same first-candidate rule to each streaming chunk; the "" returned for an empty
     * chunk lets the caller's filter drop it.
     */
    private String extractStreamContent(Map<String, Object> chunk) {
        java.util.List<Map<String, Object>> candidates =
            (java.util.List<Map<String, Object>>) chunk.get(KEY_CANDIDATES);
        if (candidates == null || candidates.isEmpty()) {
            return "";
        }
        return extractTextFromCandidate(candidates.get(0));
    }

    /**
     * Each missing level (candidate, content or parts) yields ""; otherwise all text parts are
     * joined with no separator and parts without text are skipped. Example: parts [{text: "Hel"},
     * {}, {text: "lo"}] give "Hello".
     */
    private String extractTextFromCandidate(Map<String, Object> candidate) {
        if (candidate == null) {
            return "";
        }
        Map<String, Object> contentMap = (Map<String, Object>) candidate.get(KEY_CONTENT);
        if (contentMap == null) {
            return "";
        }
        java.util.List<Map<String, Object>> parts =
            (java.util.List<Map<String, Object>>) contentMap.get(KEY_PARTS);
        if (parts == null || parts.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> part : parts) {
            Object text = part.get(KEY_TEXT);
            if (text != null) {
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /** Returns the configured GCP project id. */
    String getProjectId() { return projectId; }

    /** Returns the configured region/location. */
    String getLocation() { return location; }
}
