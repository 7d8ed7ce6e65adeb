/*
 * Runs a Cohere client, built through the factory, through chat with a system prompt and one
 * earlier user turn, and checks the echoed reply and token counts. It then runs the shared stream
 * and tool checks.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J9: Cohere v1 chat through the factory, against the stand-in. */
class CohereClientTest {

    @Test
    void chatAndStreamWithUsage() {
        StandIn.point("COHERE", "/cohere/v1");
        LLMClient client = LLMClientFactory.create("cohere", "command-r-plus", 0.3f);

        List<Map<String, Object>> history = List.of(Map.of("role", "user", "content", "earlier words"));
        // The history's earlier user turn is sent along, but the reply echoes only the new prompt.
        ChatResponse reply = client.chat("hello there", Optional.of("be brief"), Optional.of(history), Optional.empty());
        assertEquals("You said: hello there", reply.getContent());
        assertEquals(Optional.of(6), reply.getInputTokens());
        assertEquals(Optional.of(4), reply.getOutputTokens());
        ProviderChecks.streams(client, false, true);
        ProviderChecks.toolCall(client);
    }
}
