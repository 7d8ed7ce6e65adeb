package com.zalsavan.llm.providers;

import com.zalsavan.annotations.LLMSpec;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.LLMClientSettings;
import com.zalsavan.llm.StandIn;
import com.zalsavan.stubs.ProviderStandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J10: Ollama through the factory, against the stand-in. */
class OllamaClientTest {

    @Test
    void chatStreamToolsAndModels() {
        System.setProperty("OLLAMA_BASE_URL", StandIn.url() + "/ollama");
        OllamaClient client = (OllamaClient) LLMClientFactory.create("ollama", "llama3.2", 0.2f);

        // The last flag is true here, so the spec stream's done chunk must also report 2 input and
        // 4 output tokens.
        ProviderChecks.chatAndStreams(client, true, true);
        ChatResponse call = ProviderChecks.toolCall(client);

        // The history replays the tool call from the previous reply, followed by the tool's
        // answer. The chat that follows therefore has the tool result as its latest content, even
        // though its own message is empty.
        List<Map<String, Object>> history = List.of(
                Map.of("role", "assistant", "content", "", "tool_calls", List.of(call.getToolCalls().get(0))),
                Map.of("role", "tool", "content", "sunny"));
        assertEquals("The tool answered: sunny", client.chat("", Optional.empty(), Optional.of(history), Optional.empty()).getContent());

        assertEquals("stand-in-echo:latest", client.listModels().get(0).id());
    }

    @Test
    void settingsReachTheServer() {
        System.setProperty("OLLAMA_BASE_URL", StandIn.url() + "/ollama");
        // Per the assertions below, the fourth and fifth arguments arrive as frequency_penalty and
        // presence_penalty, Think.ON yields reasoning, and "json" makes the reply a JSON object.
        LLMClient client = LLMClientFactory.create("ollama", "qwen3-settings", 0.2f, null, null,
                new LLMClientSettings("", "", 60000, 1.5f, 0.5f, 3, LLMSpec.Think.ON, "10m", "json"));

        ChatResponse first = client.chat("tell me a story", Optional.empty(), Optional.empty(), Optional.empty());
        Map<?, ?> options = (Map<?, ?>) ProviderStandIn.lastRequest().get("options");
        // The expected values are Doubles, as JSON numbers read back into a map are.
        assertEquals(List.of(1.5, 0.5), List.of(options.get("frequency_penalty"), options.get("presence_penalty")));
        assertEquals("{\"reply\":\"tell me a story\"}", first.getContent());
        assertEquals(Optional.of("Answering in 4 words."), first.getReasoning());
        assertEquals(Optional.of(3), first.getInputTokens());
        // The first request reports no cache read, while the identical second one reports its 3
        // input tokens as read from cache, so these two calls must run in this order.
        assertEquals(Optional.empty(), first.getCacheReadInputTokens());
        assertEquals(Optional.of(3), client.chat("tell me a story", Optional.empty(), Optional.empty(), Optional.empty())
                .getCacheReadInputTokens());

        // A JSON schema given as the format makes the reply fill the schema's city property from
        // the message.
        LLMClient schema = LLMClientFactory.create("ollama", "qwen3-schema", 0.2f, null, null, new LLMClientSettings(
                "", "", 60000, 0f, 0f, 0, LLMSpec.Think.DEFAULT, "", "{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}"));
        assertEquals("{\"city\":\"Paris\"}",
                schema.chat("Paris", Optional.empty(), Optional.empty(), Optional.empty()).getContent());
    }
}
