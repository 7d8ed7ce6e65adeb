package com.zalsavan.llm.providers;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.llm.format.ResponseFormat;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J3 and J4: OpenAI and the OpenAI-compatible providers through the factory, against the stand-in. */
class OpenAIFamilyTest {

    static final List<Map<String, Object>> WEATHER_TOOL = List.of(Map.of("type", "function", "function",
            Map.of("name", "get_weather", "description", "Weather for a city",
                    "parameters", Map.of("type", "object", "properties", Map.of("query", Map.of("type", "string"))))));

    @Test
    void openAIChatStreamToolsFormatAndModels() {
        StandIn.point("OPENAI", "/openai/v1");
        OpenAIClient client = (OpenAIClient) LLMClientFactory.create("openai", "gpt-4o", 0.2f);

        ChatResponse reply = client.chat("hello there", Optional.of("be brief"), Optional.empty(), Optional.empty());
        assertEquals("You said: hello there", reply.getContent());
        assertEquals(Optional.of(4), reply.getInputTokens());
        assertEquals(Optional.of(4), reply.getOutputTokens());

        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: stream me", pieces.collect(Collectors.joining()));
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            List<ChatChunk> list = chunks.toList();
            assertFalse(list.get(0).isContent() || list.get(0).isDone());
            assertTrue(list.get(list.size() - 1).isDone());
            assertEquals("You said: spec me", list.stream().filter(ChatChunk::isContent)
                    .map(ChatChunk::getContent).collect(Collectors.joining()));
        }

        ChatResponse call = client.chat("what is get_weather in Paris", Optional.empty(), Optional.empty(), Optional.of(WEATHER_TOOL));
        assertEquals("get_weather", call.getToolCalls().get(0).getName());
        assertEquals("what is get_weather in Paris", call.getToolCalls().get(0).getArguments().get("query"));

        ChatResponse json = client.chatWithFormat("list colors", Optional.empty(), Optional.empty(), Optional.empty(),
                ResponseFormat.jsonObject());
        assertEquals("{\"reply\":\"list colors\"}", json.getContent());

        assertEquals("stand-in-echo", client.listModels().get(0).id());
    }

    @Test
    void compatibleProvidersReachTheStandIn() {
        Map<String, String> prefixes = Map.of("groq", "GROQ", "mistral", "MISTRAL", "deepseek", "DEEPSEEK",
                "together", "TOGETHER", "xai", "XAI", "openrouter", "OPENROUTER", "cerebras", "CEREBRAS");
        prefixes.forEach((provider, prefix) -> {
            StandIn.point(prefix, "/" + provider + "/v1");
            LLMClient client = LLMClientFactory.create(provider, "some-model", 0.5f);
            assertEquals("You said: hi " + provider,
                    client.chat("hi " + provider, Optional.empty(), Optional.empty(), Optional.empty()).getContent());
        });
        System.setProperty("VLLM_BASE_URL", StandIn.url() + "/vllm/v1");
        LLMClient vllm = LLMClientFactory.create("vllm", "local-model", 0.5f);
        try (Stream<ChatChunk> chunks = vllm.streamChatWithSpec("local run", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: local run", chunks.filter(ChatChunk::isContent).map(ChatChunk::getContent)
                    .collect(Collectors.joining()));
        }
    }
}
