package com.zalsavan.llm.providers;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J5: Anthropic Messages through the factory, against the stand-in. */
class AnthropicClientTest {

    @Test
    void chatStreamToolUseAndToolResult() {
        StandIn.point("ANTHROPIC", "/anthropic");
        LLMClient client = LLMClientFactory.create("anthropic", "claude-3-5-sonnet-20241022", 0.2f);

        ChatResponse reply = client.chat("hello there", Optional.of("be brief"), Optional.empty(), Optional.empty());
        assertEquals("You said: hello there", reply.getContent());
        assertEquals(Optional.of(4), reply.getInputTokens());
        assertEquals(Optional.of(4), reply.getOutputTokens());

        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: stream me", pieces.collect(Collectors.joining()));
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            List<ChatChunk> list = chunks.toList();
            assertEquals("You said: spec me", list.stream().filter(ChatChunk::isContent)
                    .map(ChatChunk::getContent).collect(Collectors.joining()));
            ChatUsage usage = list.get(list.size() - 1).getUsage().orElseThrow();
            assertEquals(2, usage.inputTokens());
            assertEquals(4, usage.outputTokens());
        }

        ChatResponse call = client.chat("what is get_weather in Paris", Optional.empty(), Optional.empty(),
                Optional.of(OpenAIFamilyTest.WEATHER_TOOL));
        assertEquals("get_weather", call.getToolCalls().get(0).getName());
        assertEquals("what is get_weather in Paris", call.getToolCalls().get(0).getArguments().get("query"));

        List<Map<String, Object>> history = List.of(
                Map.of("role", "assistant", "content", List.of(Map.of("type", "tool_use", "id", "t1",
                        "name", "get_weather", "input", Map.of("query", "Paris")))),
                Map.of("role", "user", "content", List.of(Map.of("type", "tool_result", "tool_use_id", "t1",
                        "content", "sunny"))));
        assertEquals("The tool answered: sunny",
                client.chat("and now?", Optional.empty(), Optional.of(history), Optional.empty()).getContent());
    }
}
