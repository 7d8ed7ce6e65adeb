/*
 * Runs one test that drives MiniMax and Zhipu clients from the factory through chat, both stream
 * kinds, JSON-object format and a tool call. It then checks two provider-specific behaviours:
 * MiniMax's reasoning split on a streamed think block, and Zhipu vision with an image part. Both
 * providers share one loop because each client is cast to JsonCapableLLMClient.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.llm.format.JsonCapableLLMClient;
import com.zalsavan.llm.format.ResponseFormat;
import com.zalsavan.models.chat.ImagePart;
import com.zalsavan.models.chat.TextPart;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J13: MiniMax and ZhipuAI through the factory: chat, streams, JSON format, tools; Zhipu vision. */
class MiniMaxZhipuTest {

    @Test
    void miniMaxAndZhipuChatStreamJsonAndTools() {
        StandIn.point("MINIMAX", "/minimax/v1");
        StandIn.point("ZHIPUAI", "/zhipu/api/paas/v4");
        for (Map.Entry<String, String> provider : Map.of("minimax", "MiniMax-M1", "zhipu", "glm-4-plus").entrySet()) {
            // The cast fails with ClassCastException, before any request is sent, if the factory
            // returns a client without chatWithFormat.
            var client = (JsonCapableLLMClient) LLMClientFactory.create(provider.getKey(), provider.getValue(), 0.5f);
            // The flags check chat usage (4 in, 4 out) but not the spec stream's done-chunk usage.
            ProviderChecks.chatAndStreams(client, true, false);
            assertEquals("{\"reply\":\"list colors\"}", client.chatWithFormat("list colors", Optional.empty(),
                    Optional.empty(), Optional.empty(), ResponseFormat.jsonObject()).getContent());
            ProviderChecks.toolCall(client);
        }
        // With reasoning split on, a think block spread over several stream pieces is left out whole.
        MiniMaxClient split = MiniMaxClient.builder().baseUrl(StandIn.url() + "/minimax/v1").apiKey("k").reasoningSplit(true).build();
        try (Stream<String> pieces = split.streamChat("<think>weigh the options</think> hi", Optional.empty(), Optional.empty(), Optional.empty())) {
            // The think block is dropped, but the space after its closing tag stays, which is why
            // two spaces follow the colon.
            assertEquals("You said:  hi", String.join("", pieces.toList()));
        }
        var vision = LLMClientFactory.create("zhipu", "glm-4v-plus", 0.5f);
        // The echoed reply counts the image parts, so one ImagePart gives "(with 1 image(s))".
        assertEquals("You said: what is this (with 1 image(s))", vision.chat(List.of(new TextPart("what is this"),
                new ImagePart("image/png", "iVBORw0KGgo=")), Optional.empty(), Optional.empty(), Optional.empty()).getContent());
    }
}
