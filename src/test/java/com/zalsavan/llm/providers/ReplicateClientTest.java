/*
 * Tests the Replicate client from the factory. It covers a chat with a system prompt and one
 * earlier history message, and the shared stream checks with the plain stream in a single piece.
 * It also checks the typed error raised for a model that fails with 401.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J11: Replicate through the factory: submit a prediction, poll it, read its output. */
class ReplicateClientTest {

    @Test
    void predictionIsSubmittedPolledAndRead() {
        StandIn.point("REPLICATE", "/replicate/v1");
        LLMClient client = LLMClientFactory.create("replicate", "meta/llama-3-8b-instruct", 0.5f);
        assertEquals("You said: and now?", client.chat("and now?", Optional.of("be brief"),
                Optional.of(List.of(Map.of("role", "user", "content", "earlier"))), Optional.empty()).getContent());
        // With onePiece true, the plain stream must yield the whole reply as one string; stream
        // usage is not checked.
        ProviderChecks.streams(client, true, false);
        LLMException e = assertThrows(LLMException.class, () -> LLMClientFactory.create("replicate", "meta/fail-401", 0.5f)
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.AUTHENTICATION_FAILED, e.getErrorType());
        // The 401 shows up both as AUTHENTICATION_FAILED and as the HTTP status in the provider
        // details.
        assertEquals(Optional.of(401), e.getProviderDetails().orElseThrow().httpStatus());
    }
}
