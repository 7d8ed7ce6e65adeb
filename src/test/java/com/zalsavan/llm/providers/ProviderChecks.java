package com.zalsavan.llm.providers;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The chat, stream and tool-call checks every provider test makes against the stand-in. */
final class ProviderChecks {

    static final List<Map<String, Object>> WEATHER_TOOL = List.of(Map.of("type", "function", "function",
            Map.of("name", "get_weather", "description", "Weather for a city",
                    "parameters", Map.of("type", "object", "properties", Map.of("query", Map.of("type", "string"))))));

    private ProviderChecks() {
    }

    /** Chat "hello there" with a system prompt (usage 4/4 if {@code chatUsage}), then {@link #streams}. */
    static List<ChatChunk> chatAndStreams(LLMClient client, boolean chatUsage, boolean streamUsage) {
        ChatResponse reply = client.chat("hello there", Optional.of("be brief"), Optional.empty(), Optional.empty());
        assertEquals("You said: hello there", reply.getContent());
        if (chatUsage) {
            assertEquals(Optional.of(4), reply.getInputTokens());
            assertEquals(Optional.of(4), reply.getOutputTokens());
        }
        return streams(client, false, streamUsage);
    }

    /**
     * streamChat "stream me" (in one piece if {@code onePiece}) and streamChatWithSpec "spec me" (the done chunk's
     * usage 2/4 if {@code usage}); returns the spec stream's chunks.
     */
    static List<ChatChunk> streams(LLMClient client, boolean onePiece, boolean usage) {
        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            List<String> list = pieces.toList();
            assertEquals("You said: stream me", String.join("", list));
            if (onePiece) {
                assertEquals(1, list.size());
            }
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            List<ChatChunk> list = chunks.toList();
            assertEquals("You said: spec me", list.stream().filter(ChatChunk::isContent)
                    .map(ChatChunk::getContent).collect(Collectors.joining()));
            if (usage) {
                ChatUsage done = list.get(list.size() - 1).getUsage().orElseThrow();
                assertEquals(2, done.inputTokens());
                assertEquals(4, done.outputTokens());
            }
            return list;
        }
    }

    /** A user message naming get_weather, with WEATHER_TOOL offered, comes back as a call to it. */
    static ChatResponse toolCall(LLMClient client) {
        ChatResponse call = client.chat("what is get_weather in Paris", Optional.empty(), Optional.empty(),
                Optional.of(WEATHER_TOOL));
        assertEquals("get_weather", call.getToolCalls().get(0).getName());
        assertEquals("what is get_weather in Paris", call.getToolCalls().get(0).getArguments().get("query"));
        return call;
    }
}
