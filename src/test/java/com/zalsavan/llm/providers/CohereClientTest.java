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

/** J9: Cohere v1 chat through the factory, against the stand-in. */
class CohereClientTest {

    @Test
    void chatAndStreamWithUsage() {
        StandIn.point("COHERE", "/cohere/v1");
        LLMClient client = LLMClientFactory.create("cohere", "command-r-plus", 0.3f);

        List<Map<String, Object>> history = List.of(Map.of("role", "user", "content", "earlier words"));
        ChatResponse reply = client.chat("hello there", Optional.of("be brief"), Optional.of(history), Optional.empty());
        assertEquals("You said: hello there", reply.getContent());
        assertEquals(Optional.of(6), reply.getInputTokens());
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
    }
}
