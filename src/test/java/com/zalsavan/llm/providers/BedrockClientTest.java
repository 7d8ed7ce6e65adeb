/*
 * Runs a Bedrock client, built through the factory, through chat with a system prompt plus a
 * system-role history entry, and checks the reply and token counts. It then runs the shared stream
 * and tool checks. Last, a model named with fail-429 must surface as MODEL_OVERLOADED.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J14: AWS Bedrock (Converse API, API-key bearer) through the factory, against the stand-in. */
class BedrockClientTest {

    @Test
    void converseChatStreamToolsAndErrors() {
        StandIn.point("BEDROCK", "/bedrock");
        LLMClient client = LLMClientFactory.create("bedrock", "us.anthropic.claude-3-haiku:0", 0.2f);
        // Both a system prompt and a history entry with role system go into the request, and the
        // reply echoes only the prompt.
        ChatResponse reply = client.chat("hello bedrock", Optional.of("be brief"),
                Optional.of(List.of(Map.of("role", "system", "content", "and kind"))), Optional.empty());
        assertEquals("You said: hello bedrock", reply.getContent());
        assertEquals(Optional.of(6), reply.getInputTokens());
        assertEquals(Optional.of(4), reply.getOutputTokens());
        ProviderChecks.streams(client, true, false);
        ProviderChecks.toolCall(client);

        LLMException e = assertThrows(LLMException.class, () -> LLMClientFactory.create("bedrock", "x.fail-429:0", 0.2f)
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.MODEL_OVERLOADED, e.getErrorType());
    }
}
