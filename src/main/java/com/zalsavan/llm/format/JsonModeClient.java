/*
 * Wraps another LLMClient so its replies come back as JSON and can be parsed into Java types. The
 * String chat path first tries the delegate's own format support (JsonCapableLLMClient accepting
 * the configured format) and otherwise appends JSON instructions to both the user message and the
 * system prompt. The multimodal and streaming paths carry no response format, so they always
 * add the instructions. chatAs runs chat and then parseResponse, which cuts the JSON out of
 * fences or surrounding prose with extractJson before Jackson reads it. All settings are fixed
 * when the client is built.
 */
package com.zalsavan.llm.format;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.exceptions.ZalsaVanException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.models.chat.ContentPart;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * LLM client wrapper that enables JSON mode for structured responses.
 *
 * <p>This wrapper automatically:
 * <ul>
 *   <li>Adds JSON instructions to prompts when needed</li>
 *   <li>Uses native JSON mode for supported providers (OpenAI, Gemini)</li>
 *   <li>Falls back to prompt engineering for other providers</li>
 *   <li>Extracts and parses JSON from responses</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * // Wrap existing client
 * LLMClient baseClient = ...;
 *
 * JsonModeClient jsonClient = JsonModeClient.wrap(baseClient);
 *
 * // Generate structured response
 * UserProfile user = jsonClient.chatAs(UserProfile.class,
 *     "Generate a random user profile");
 *
 * // With schema validation
 * JsonModeClient strictClient = JsonModeClient.builder()
 *     .client(baseClient)
 *     .responseFormat(ResponseFormat.jsonSchema("UserProfile", UserProfile.class))
 *     .forcePromptEngineering(true)  // Ensure JSON even for Gemini
 *     .build();
 * }</pre>
 *
 * @see ResponseFormat
 */
public class JsonModeClient implements LLMClient {

    /**
     * Every LLMClient call ends at this client, either directly or through chatWithFormat when it
     * is JSON-capable.
     */
    private final LLMClient delegate;
    /**
     * Never null after construction (defaults to jsonObject); when it has a schema, that schema is
     * serialized into the prompt instructions.
     */
    private final ResponseFormat responseFormat;
    /**
     * Shared by both directions: it writes the schema into instruction text and reads model output
     * into target classes.
     */
    private final ObjectMapper objectMapper;
    /**
     * When true, every path skips the native-support checks and always adds the prompt
     * instructions.
     */
    private final boolean forcePromptEngineering;

    private JsonModeClient(Builder builder) {
        // build() fails here with a NullPointerException when no client was set; the other builder
        // fields have fallbacks.
        this.delegate = Objects.requireNonNull(builder.client, "client cannot be null");
        this.responseFormat = builder.responseFormat != null ?
                builder.responseFormat : ResponseFormat.jsonObject();
        this.objectMapper = builder.objectMapper != null ?
                builder.objectMapper : createDefaultMapper();
        this.forcePromptEngineering = builder.forcePromptEngineering;
    }

    private static ObjectMapper createDefaultMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Ignoring unknown properties lets extra fields the model invents pass instead of failing
        // the whole parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Wrap an existing LLM client with default JSON object mode.
     *
     * @param client the client to wrap
     * @return wrapped client
     */
    public static JsonModeClient wrap(LLMClient client) {
        // Uses the jsonObject default format and the default mapper, since both builder fields
        // stay null.
        return builder().client(client).build();
    }

    /**
     * Wrap an existing LLM client with specific response format.
     *
     * @param client the client to wrap
     * @param format response format configuration
     * @return wrapped client
     */
    public static JsonModeClient wrap(LLMClient client, ResponseFormat format) {
        // A null format is accepted here and replaced by jsonObject in the constructor.
        return builder().client(client).responseFormat(format).build();
    }

    /**
     * Create builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    // ==================== LLMClient Implementation ====================

    @Override
    public String getModel() {
        return delegate.getModel();
    }
    @Override
    public float getTemperature() {
        return delegate.getTemperature();
    }
    @Override
    public Optional<Integer> getMaxTokens() {
        return delegate.getMaxTokens();
    }

    /**
     * Native mode sends the message untouched through chatWithFormat; this decision looks only at
     * JsonCapableLLMClient and does not use the model-name checks in supportsNativeJsonMode.
     */
    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {

        // Check if delegate supports native JSON mode
        if (!forcePromptEngineering &&
                delegate instanceof JsonCapableLLMClient jsonClient &&
                jsonClient.supportsFormat(responseFormat)) {
            // Use native JSON mode
            return jsonClient.chatWithFormat(message, systemPrompt, history, tools, responseFormat);
        }

        // Fall back to prompt engineering
        String enhancedMessage = addJsonInstruction(message);
        // Appends the stricter instruction to an existing system prompt, or makes it the whole
        // system prompt when none was given.
        Optional<String> enhancedSystemPrompt = enhanceSystemPrompt(systemPrompt);

        // The reply is returned raw; JSON extraction and parsing only happen in chatAs.
        return delegate.chat(enhancedMessage, enhancedSystemPrompt, history, tools);
    }

    /**
     * Only the system prompt can carry the instruction here because the user input is a list of
     * parts rather than a string. No response format can go with it, so the instruction is added
     * whether or not the delegate has a native JSON mode.
     */
    @Override
    public ChatResponse chat(List<ContentPart> messageParts,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {

        Optional<String> enhancedSystemPrompt = enhanceSystemPrompt(systemPrompt);

        return delegate.chat(messageParts, enhancedSystemPrompt, history, tools);
    }

    @Override
    public java.util.stream.Stream<String> streamChat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {

        // A stream carries no response format either, so like the multimodal path it always gets
        // the instructions; chunks are passed on unparsed, so the caller must join and parse them.
        String enhancedMessage = addJsonInstruction(message);
        Optional<String> enhancedSystemPrompt = enhanceSystemPrompt(systemPrompt);

        return delegate.streamChat(enhancedMessage, enhancedSystemPrompt, history, tools);
    }

    @Override
    public java.util.stream.Stream<com.zalsavan.llm.ChatChunk> streamChatWithSpec(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // Mirrors streamChat so both streaming APIs send identical prompts for the same input.
        String enhancedMessage = addJsonInstruction(message);
        Optional<String> enhancedSystemPrompt = enhanceSystemPrompt(systemPrompt);

        return delegate.streamChatWithSpec(enhancedMessage, enhancedSystemPrompt, history, tools);
    }

    @Override
    public com.zalsavan.llm.LLMCapabilities getCapabilities() {
        return delegate.getCapabilities();
    }

    @Override
    public boolean supportsToolMessages() {
        return delegate.supportsToolMessages();
    }

    // ==================== Structured Response Methods ====================

    /**
     * Chat and parse response to type.
     *
     * @param clazz the type to parse into
     * @param message user message
     * @return parsed object
     */
    public <T> T chatAs(Class<T> clazz, String message) {
        // Each shorter overload fills the missing arguments with empty Optionals and ends in the
        // five-argument form.
        return chatAs(clazz, message, Optional.empty());
    }

    /**
     * Chat with system prompt and parse response.
     */
    public <T> T chatAs(Class<T> clazz, String message, Optional<String> systemPrompt) {
        return chatAs(clazz, message, systemPrompt, Optional.empty(), Optional.empty());
    }

    /**
     * Full chat method with parsing.
     */
    public <T> T chatAs(Class<T> clazz, String message,
                        Optional<String> systemPrompt,
                        Optional<List<Map<String, Object>>> history,
                        Optional<List<Map<String, Object>>> tools) {

        // Going through chat means the same native-or-prompt decision applies to parsed calls.
        ChatResponse response = chat(message, systemPrompt, history, tools);
        // A null or blank reply becomes "{}" in extractJson, so it is parsed as an empty object
        // instead of raising JsonParseException.
        return parseResponse(response.getContent(), clazz);
    }

    /**
     * Parse response content to type.
     */
    public <T> T parseResponse(String json, Class<T> clazz) {
        try {
            // Clean up response if needed
            String cleanJson = extractJson(json);
            // Jackson failures, including mapping errors, are JsonProcessingException and are
            // wrapped below.
            return objectMapper.readValue(cleanJson, clazz);
        } catch (JsonProcessingException e) {
            // The exception keeps the reply as it was before extraction, so the caller can see
            // exactly what the model sent.
            throw new JsonParseException("Failed to parse JSON response to " + clazz.getName(), json, e);
        }
    }

    // ==================== Utility Methods ====================

    /**
     * Get the underlying delegate client.
     */
    public LLMClient getDelegate() {
        return delegate;
    }

    /**
     * Get the configured response format.
     */
    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    /**
     * Check if using native JSON mode (not prompt engineering).
     */
    public boolean supportsNativeJsonMode() {
        // Check delegate's capabilities
        if (delegate instanceof JsonCapableLLMClient jsonClient) {
            // A JsonCapableLLMClient's own answer is final; the name and capability checks below
            // are reached only for other clients.
            return jsonClient.supportsFormat(responseFormat);
        }

        // Lower-casing with Locale.ROOT keeps the match independent of the default locale; for
        // example, "GPT-4o-mini" becomes "gpt-4o-mini", which contains "gpt-4".
        String model = delegate.getModel().toLowerCase(Locale.ROOT);
        // GPT-4 and GPT-3.5 Turbo models are treated as native JSON mode
        if (model.contains("gpt-4") || model.contains("gpt-3.5-turbo")) {
            return true;
        }
        // Gemini models are treated as native JSON mode
        if (model.contains("gemini")) {
            return true;
        }
        // Use capabilities as fallback
        com.zalsavan.llm.LLMCapabilities caps = delegate.getCapabilities();
        // Any other model counts as native only if the delegate reports structured-output support.
        return caps.supportsStructuredOutput();
    }

    // ==================== Private Helpers ====================

    private String addJsonInstruction(String message) {
        // getSchema().get() relies on hasSchema() being true; if the schema cannot be serialized,
        // the generic instruction is used instead of throwing.
        if (responseFormat.hasSchema()) {
            try {
                String schemaJson = objectMapper.writeValueAsString(responseFormat.getSchema().get());
                return message + "\n\nRespond with valid JSON matching this schema:\n" + schemaJson;
            } catch (JsonProcessingException e) {
                return message + "\n\nRespond with valid JSON only.";
            }
        }
        return message + "\n\nRespond with valid JSON only.";
    }

    /**
     * Uses stronger wording than addJsonInstruction and also forbids markdown and explanations; it
     * falls back to the same generic text if the schema cannot be serialized.
     */
    private Optional<String> enhanceSystemPrompt(Optional<String> systemPrompt) {
        String jsonInstruction;
        if (responseFormat.hasSchema()) {
            String schemaInstruction;
            try {
                String schemaJson = objectMapper.writeValueAsString(responseFormat.getSchema().get());
                schemaInstruction = "You must respond with valid JSON matching this schema:\n" +
                        schemaJson + "\n\nNo markdown, no explanations, just pure JSON.";
            } catch (JsonProcessingException e) {
                schemaInstruction = "You must respond with valid JSON only. " +
                        "No markdown, no explanations, just pure JSON.";
            }
            jsonInstruction = schemaInstruction;
        } else {
            jsonInstruction = "You must respond with valid JSON only. " +
                    "No markdown, no explanations, just pure JSON.";
        }

        // The caller's prompt stays first and the instruction follows a blank line; an empty
        // Optional becomes the instruction alone.
        return systemPrompt
                .map(prompt -> prompt + "\n\n" + jsonInstruction)
                .or(() -> Optional.of(jsonInstruction));
    }

    /**
     * The checks run in a fixed order (```json fence, any fence, leading bracket, first bracket)
     * and the first match wins.
     */
    private String extractJson(String content) {
        // Returning "{}" makes empty replies parse to an empty object rather than fail.
        if (content == null || content.isBlank()) {
            return "{}";
        }

        // Remove markdown code blocks if present
        content = content.trim();
        if (content.contains("```json")) {
            // Adding 7 skips the "```json" marker. For "Here:\n```json\n{\"a\":1}\n```", the text
            // between the marker and the next fence trims to {"a":1}.
            int start = content.indexOf("```json") + 7;
            int end = content.indexOf("```", start);
            // If there is no closing fence, indexOf gives -1, this branch is skipped, and the
            // later checks handle the text.
            if (end > start) {
                return content.substring(start, end).trim();
            }
        }
        // A plain fence is used only if its body starts with { or [. An unclosed ```json also
        // lands here, but its body starts with "json", so it is rejected.
        if (content.contains("```")) {
            int start = content.indexOf("```") + 3;
            int end = content.indexOf("```", start);
            if (end > start) {
                String block = content.substring(start, end).trim();
                if (block.startsWith("{") || block.startsWith("[")) {
                    return block;
                }
            }
        }

        // Find JSON object or array
        if (content.startsWith("{") || content.startsWith("[")) {
            return content;
        }

        // Try to find JSON in the content
        int jsonStart = content.indexOf("{");
        int arrayStart = content.indexOf("[");

        if (jsonStart >= 0) {
            if (arrayStart < 0 || jsonStart < arrayStart) {
                return content.substring(jsonStart);
            }
        }
        if (arrayStart >= 0) {
            return content.substring(arrayStart);
        }

        // With no bracket at all, the trimmed text goes to Jackson, which fails and produces
        // JsonParseException.
        return content;
    }

    // ==================== Builder ====================

    public static class Builder {
        /**
         * Null and false fields are resolved to defaults by the JsonModeClient constructor, not
         * here.
         */
        private LLMClient client;
        private ResponseFormat responseFormat;
        private ObjectMapper objectMapper;
        private boolean forcePromptEngineering = false;

        public Builder client(LLMClient client) {
            this.client = client;
            return this;
        }

        /**
         * This and schemaFromClass write the same field, so whichever is called last wins.
         */
        public Builder responseFormat(ResponseFormat format) {
            this.responseFormat = format;
            return this;
        }

        public Builder objectMapper(ObjectMapper mapper) {
            this.objectMapper = mapper;
            return this;
        }

        /**
         * Force prompt engineering even if native JSON mode is supported.
         * Useful for ensuring consistent behavior across providers.
         */
        public Builder forcePromptEngineering(boolean force) {
            this.forcePromptEngineering = force;
            return this;
        }

        /**
         * Convenience method to set schema from class.
         */
        public Builder schemaFromClass(String name, Class<?> clazz) {
            this.responseFormat = ResponseFormat.jsonSchema(name, clazz);
            return this;
        }

        /**
         * Each call makes a new client from the builder's current fields, so later builder changes
         * do not affect clients already built.
         */
        public JsonModeClient build() {
            return new JsonModeClient(this);
        }
    }

    // ==================== Exceptions ====================

    /**
     * Exception thrown when JSON parsing fails.
     */
    public static class JsonParseException extends ZalsaVanException {
        /**
         * The reply before extraction; it can be null when the model returned no content.
         */
        private final String rawContent;

        public JsonParseException(String message, String rawContent, Throwable cause) {
            super(message, cause, false);
            this.rawContent = rawContent;
        }

        public String getRawContent() {
            return rawContent;
        }
    }
}
