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

    @Test
    void openAIChatStreamToolsFormatAndModels() {
        StandIn.point("OPENAI", "/openai/v1");
        OpenAIClient client = (OpenAIClient) LLMClientFactory.create("openai", "gpt-4o", 0.2f);

        List<ChatChunk> list = ProviderChecks.chatAndStreams(client, true, false);
        // The first spec chunk must be neither content nor done, so some other kind of chunk opens
        // the stream before any text.
        assertFalse(list.get(0).isContent() || list.get(0).isDone());
        assertTrue(list.get(list.size() - 1).isDone());
        ProviderChecks.toolCall(client);

        ChatResponse json = client.chatWithFormat("list colors", Optional.empty(), Optional.empty(), Optional.empty(),
                ResponseFormat.jsonObject());
        assertEquals("{\"reply\":\"list colors\"}", json.getContent());

        assertEquals("stand-in-echo", client.listModels().get(0).id());
    }

    @Test
    void compatibleProvidersReachTheStandIn() {
        Map<String, String> prefixes = Map.of("groq", "GROQ", "mistral", "MISTRAL", "deepseek", "DEEPSEEK",
                "together", "TOGETHER", "xai", "XAI", "openrouter", "OPENROUTER", "cerebras", "CEREBRAS");
        // Map.of has no fixed iteration order, so each provider must pass whichever one was set up
        // before it.
        prefixes.forEach((provider, prefix) -> {
            StandIn.point(prefix, "/" + provider + "/v1");
            LLMClient client = LLMClientFactory.create(provider, "some-model", 0.5f);
            assertEquals("You said: hi " + provider,
                    client.chat("hi " + provider, Optional.empty(), Optional.empty(), Optional.empty()).getContent());
        });
        System.setProperty("VLLM_BASE_URL", StandIn.url() + "/vllm/v1");
        LLMClient vllm = LLMClientFactory.create("vllm", "local-model", 0.5f);
        try (Stream<ChatChunk> chunks = vllm.streamChatWithSpec("local run", Optional.empty(), Optional.empty(), Optional.empty())) {
            // Only content chunks are joined, so the done chunk and any other chunk kinds leave
            // the echo unchanged.
            assertEquals("You said: local run", chunks.filter(ChatChunk::isContent).map(ChatChunk::getContent)
                    .collect(Collectors.joining()));
        }
    }
}
