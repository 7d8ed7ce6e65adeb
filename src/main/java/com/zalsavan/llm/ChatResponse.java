package com.zalsavan.llm;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The reply to one chat call: its text (a null text is kept as "", as in a reply that is only
 * tool calls), the tool calls it asks for, the reasoning the model reported and the token usage,
 * when the provider reported them.
 */
public class ChatResponse {

    private final String content;
    private final List<ToolCall> toolCalls;
    private final ChatUsage usage;
    private final String reasoning;

    /** A response without usage or reasoning; null tool calls mean none. */
    public ChatResponse(String content, List<ToolCall> toolCalls) {
        this(content, toolCalls, null, null);
    }

    private ChatResponse(String content, List<ToolCall> toolCalls, ChatUsage usage, String reasoning) {
        this.content = content == null ? "" : content;
        this.toolCalls = toolCalls == null ? List.of() : List.copyOf(toolCalls);
        this.usage = usage;
        this.reasoning = reasoning;
    }

    public static ChatResponse textOnly(String content) {
        return new ChatResponse(content, null);
    }

    public static ChatResponse withToolCalls(String content, List<ToolCall> toolCalls) {
        return new ChatResponse(content, toolCalls);
    }

    /** A response with the usage the provider reported; both toolCalls and usage may be null. */
    public static ChatResponse withUsage(String content, List<ToolCall> toolCalls, ChatUsage usage) {
        return new ChatResponse(content, toolCalls, usage, null);
    }

    /** A copy of this response carrying the given reasoning text (null or empty for none). */
    public ChatResponse withReasoning(String reasoning) {
        return new ChatResponse(content, toolCalls, usage, reasoning);
    }

    public String getContent() {
        return content;
    }

    /** The tool calls, empty when there are none. */
    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public boolean hasToolCalls() {
        return !toolCalls.isEmpty();
    }

    public Optional<String> getReasoning() {
        return Optional.ofNullable(reasoning).filter(r -> !r.isEmpty());
    }

    public Optional<Integer> getInputTokens() {
        return usage == null ? Optional.empty() : Optional.ofNullable(usage.inputTokens());
    }

    public Optional<Integer> getOutputTokens() {
        return usage == null ? Optional.empty() : Optional.ofNullable(usage.outputTokens());
    }

    public Optional<Integer> getCacheReadInputTokens() {
        return usage == null ? Optional.empty() : Optional.ofNullable(usage.cacheReadInputTokens());
    }

    public Optional<Integer> getCacheCreationInputTokens() {
        return usage == null ? Optional.empty() : Optional.ofNullable(usage.cacheCreationInputTokens());
    }

    @Override
    public String toString() {
        return "ChatResponse{content=" + content + ", toolCalls=" + toolCalls + ", usage=" + usage + "}";
    }

    /** A call the model asks the caller to make to one of the offered tools. */
    public static class ToolCall {
        private final String name;
        private final Map<String, Object> arguments;
        private final String id;

        public ToolCall(String name, Map<String, Object> arguments) {
            this(name, arguments, null);
        }

        /** @param id the provider's id for the call, null when it gave none */
        public ToolCall(String name, Map<String, Object> arguments, String id) {
            this.name = name;
            this.arguments = arguments;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public Map<String, Object> getArguments() {
            return arguments;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "ToolCall{name=" + name + ", arguments=" + arguments + (id != null ? ", id=" + id : "") + "}";
        }
    }
}
