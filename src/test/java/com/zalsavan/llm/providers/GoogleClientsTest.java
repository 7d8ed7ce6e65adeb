package com.zalsavan.llm.providers;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.models.chat.ImagePart;
import com.zalsavan.models.chat.TextPart;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J7 and J8: Gemini and Vertex AI through the factory, against the stand-in. */
class GoogleClientsTest {

    @Test
    void geminiChatStreamToolsImagesAndModels() {
        StandIn.point("GEMINI", "/gemini");
        GeminiClient client = (GeminiClient) LLMClientFactory.create("gemini", "gemini-2.5-flash", 0.2f);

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

        ChatResponse seen = client.chat(List.of(new TextPart("look"), new ImagePart("image/png", "iVBORw0KGgo=")),
                Optional.empty(), Optional.empty(), Optional.empty());
        assertEquals("You said: look (with 1 image(s))", seen.getContent());

        assertEquals("stand-in-echo", client.listModels().get(0).id());
    }

    @Test
    void vertexChatAndStream() {
        StandIn.point("VERTEX_AI", "/vertex");
        System.setProperty("VERTEX_AI_PROJECT_ID", "stand-in-project");
        LLMClient client = LLMClientFactory.create("vertex", "gemini-2.5-pro", 0.2f);

        assertEquals("You said: hello there",
                client.chat("hello there", Optional.of("be brief"), Optional.empty(), Optional.empty()).getContent());
        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: stream me", pieces.collect(Collectors.joining()));
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: spec me", chunks.filter(ChatChunk::isContent)
                    .map(ChatChunk::getContent).collect(Collectors.joining()));
        }
    }
}
