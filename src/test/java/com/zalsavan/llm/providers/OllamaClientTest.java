package com.zalsavan.llm.providers;

import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.LLMClientSettings;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J10: Ollama through the factory, against the stand-in. */
class OllamaClientTest {

    @Test
    void chatStreamToolsAndModels() {
        System.setProperty("OLLAMA_BASE_URL", StandIn.url() + "/ollama");
        OllamaClient client = (OllamaClient) LLMClientFactory.create("ollama", "llama3.2", 0.2f);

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
                Map.of("role", "assistant", "content", "", "tool_calls", List.of(call.getToolCalls().get(0))),
                Map.of("role", "tool", "content", "sunny"));
        assertEquals("The tool answered: sunny", client.chat("", Optional.empty(), Optional.of(history), Optional.empty()).getContent());

        assertEquals("stand-in-echo:latest", client.listModels().get(0).id());
    }

    @Test
    void settingsReachTheServer() {
        System.setProperty("OLLAMA_BASE_URL", StandIn.url() + "/ollama");
        LLMClient client = LLMClientFactory.create("ollama", "qwen3-settings", 0.2f, null, null,
                new LLMClientSettings("", "", 60000, 0f, 0f, 3, LLMSpec.Think.ON, "10m", "json"));

        ChatResponse first = client.chat("tell me a story", Optional.empty(), Optional.empty(), Optional.empty());
        assertEquals("{\"reply\":\"tell me a story\"}", first.getContent());
        assertEquals(Optional.of("Answering in 4 words."), first.getReasoning());
        assertEquals(Optional.of(3), first.getInputTokens());
        assertEquals(Optional.empty(), first.getCacheReadInputTokens());
        assertEquals(Optional.of(3), client.chat("tell me a story", Optional.empty(), Optional.empty(), Optional.empty())
                .getCacheReadInputTokens());

        LLMClient schema = LLMClientFactory.create("ollama", "qwen3-schema", 0.2f, null, null, new LLMClientSettings(
                "", "", 60000, 0f, 0f, 0, LLMSpec.Think.DEFAULT, "", "{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}"));
        assertEquals("{\"city\":\"Paris\"}",
                schema.chat("Paris", Optional.empty(), Optional.empty(), Optional.empty()).getContent());
    }
}
