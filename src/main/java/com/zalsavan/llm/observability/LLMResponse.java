package com.zalsavan.llm.observability;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable representation of what the provider returned.
 *
 * <p>Invariants:</p>
 * <ul>
 *   <li>{@code content} is non-null (may be empty, e.g. for a tool-call turn).</li>
 *   <li>{@code toolCalls} is non-null and immutable (empty list for a text-only turn).</li>
 *   <li>{@code reasoningContent} is non-null; {@link Optional#empty()} when there is
 *       no separate reasoning channel.</li>
 * </ul>
 */
public record LLMResponse(
        String content,
        List<ToolCallRequest> toolCalls,
        Optional<String> reasoningContent
) {

    /**
     * Compact constructor: defensive-copy + null-default.
     *
     * @throws NullPointerException if {@code content} or {@code toolCalls} is null
     */
    public LLMResponse {
        // Empty content is accepted, as on a tool-call-only turn.
        Objects.requireNonNull(content, "content cannot be null");
        Objects.requireNonNull(toolCalls, "toolCalls cannot be null");
        reasoningContent = Objects.requireNonNullElse(reasoningContent, Optional.empty());
        // List.copyOf throws NullPointerException if any tool call in the list is null.
        toolCalls = List.copyOf(toolCalls);
    }

    /**
     * Convenience factory for the "text-only" shape (no tool calls, no
     * reasoning channel).
     *
     * @param content non-null response text
     * @return a new {@link LLMResponse} with {@code toolCalls = List.of()}
     *         and {@code reasoningContent = Optional.empty()}
     */
    public static LLMResponse textOnly(String content) {
        // A null content still throws NullPointerException through the constructor.
        return new LLMResponse(content, List.of(), Optional.empty());
    }

    /**
     * A single tool request emitted by the provider.
     *
     * @param name      tool name (non-null, non-blank)
     * @param arguments tool arguments (non-null)
     * @param callId    provider-assigned correlation id, optional
     */
    public record ToolCallRequest(
            String name,
            Map<String, Object> arguments,
            Optional<String> callId
    ) {

        /**
         * Compact constructor: defensive-copy + null-default + blank-guard.
         *
         * @throws NullPointerException     if {@code name} or {@code arguments}
         *                                  is null
         * @throws IllegalArgumentException if {@code name} is blank
         */
        public ToolCallRequest {
            Objects.requireNonNull(name, "name cannot be null");
            Objects.requireNonNull(arguments, "arguments cannot be null");
            callId = Objects.requireNonNullElse(callId, Optional.empty());
            // Map.copyOf throws NullPointerException on any null argument key or value. This copy
            // happens before the blank-name check, so a null entry is reported ahead of a blank
            // name.
            arguments = Map.copyOf(arguments);
            if (name.isBlank()) {
                throw new IllegalArgumentException("name cannot be blank");
            }
        }
    }
}
