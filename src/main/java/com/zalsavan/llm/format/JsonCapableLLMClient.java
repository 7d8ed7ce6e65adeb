package com.zalsavan.llm.format;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Extension of LLMClient that adds JSON and structured output capabilities.
 * This interface allows LLM providers to explicitly support response format constraints.
 *
 * <p>Example implementation:
 * <pre>{@code
 * public class OpenAIClient implements JsonCapableLLMClient {
 *     @Override
 *     public ChatResponse chatWithFormat(String message, Optional<String> systemPrompt,
 *             Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools,
 *             ResponseFormat format) {
 *         // Use format.toOpenAIFormat() to pass to API
 *     }
 * }
 * }</pre>
 *
 */
public interface JsonCapableLLMClient extends LLMClient {

    /**
     * Sends a chat message with specific response format requirements.
     *
     * @param message the user message
     * @param systemPrompt optional system prompt
     * @param conversationHistory optional conversation history
     * @param tools optional tool definitions
     * @param format the desired response format
     * @return the chat response with formatted content
     */
    ChatResponse chatWithFormat(
        String message,
        Optional<String> systemPrompt,
        Optional<List<Map<String, Object>>> conversationHistory,
        Optional<List<Map<String, Object>>> tools,
        ResponseFormat format
    );

    /**
     * Checks if this client supports a specific response format.
     *
     * <p>Default implementation checks for basic JSON support.
     * Override to add support for more advanced formats.
     *
     * @param format the response format to check
     * @return true if the format is supported, false otherwise
     */
    default boolean supportsFormat(ResponseFormat format) {
        // The default accepts only TEXT and JSON_OBJECT. A JSON_SCHEMA format is therefore
        // reported as unsupported, and JsonModeClient falls back to prompt instructions unless an
        // implementation overrides this. A null format throws NullPointerException.
        return format.getType() == ResponseFormat.Type.TEXT ||
               format.getType() == ResponseFormat.Type.JSON_OBJECT;
    }

    /**
     * Sends a chat message requesting JSON object response.
     * Convenience method for simple JSON mode.
     *
     * @param message the user message
     * @return the chat response with JSON content
     */
    default ChatResponse chatJson(String message) {
        // All three optional inputs are empty, so no system prompt, history or tools reach the
        // provider. Only the JSON_OBJECT format is applied.
        return chatWithFormat(
            message,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            ResponseFormat.jsonObject()
        );
    }

    /**
     * Sends a chat message requesting JSON object response with system prompt.
     *
     * @param message the user message
     * @param systemPrompt the system prompt
     * @return the chat response with JSON content
     */
    default ChatResponse chatJson(String message, String systemPrompt) {
        // Optional.of throws NullPointerException for a null system prompt. To omit the prompt,
        // call chatWithFormat with Optional.empty().
        return chatWithFormat(
            message,
            Optional.of(systemPrompt),
            Optional.empty(),
            Optional.empty(),
            ResponseFormat.jsonObject()
        );
    }

    /**
     * Sends a chat message with JSON schema constraint.
     *
     * @param message the user message
     * @param schemaName the schema name
     * @param schema the JSON schema definition
     * @return the chat response with schema-compliant JSON
     */
    default ChatResponse chatWithSchema(
        String message,
        String schemaName,
        Map<String, Object> schema
    ) {
        // ResponseFormat.jsonSchema rejects a null or blank name and a null or empty schema with
        // IllegalArgumentException before any request is made. Strict mode is always on here.
        return chatWithFormat(
            message,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            ResponseFormat.jsonSchema(schemaName, schema)
        );
    }

    /**
     * Sends a chat message with JSON schema constraint from a class.
     *
     * @param message the user message
     * @param schemaName the schema name
     * @param clazz the class to generate schema from
     * @return the chat response with schema-compliant JSON
     */
    default ChatResponse chatWithSchema(
        String message,
        String schemaName,
        Class<?> clazz
    ) {
        // The schema is generated from the class first. It then passes the same name and emptiness
        // checks, with strict mode on.
        return chatWithFormat(
            message,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            ResponseFormat.jsonSchema(schemaName, clazz)
        );
    }
}
