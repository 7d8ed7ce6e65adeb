package com.zalsavan.llm.providers;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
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

/** J11: Replicate through the factory: submit a prediction, poll it, read its output. */
class ReplicateClientTest {

    @Test
    void predictionIsSubmittedPolledAndRead() {
        StandIn.point("REPLICATE", "/replicate/v1");
        LLMClient client = LLMClientFactory.create("replicate", "meta/llama-3-8b-instruct", 0.5f);
        assertEquals("You said: and now?", client.chat("and now?", Optional.of("be brief"),
                Optional.of(List.of(Map.of("role", "user", "content", "earlier"))), Optional.empty()).getContent());
        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals(List.of("You said: stream me"), pieces.toList());
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: spec me", chunks.filter(ChatChunk::isContent).map(ChatChunk::getContent)
                    .collect(Collectors.joining()));
        }
        LLMException e = assertThrows(LLMException.class, () -> LLMClientFactory.create("replicate", "meta/fail-401", 0.5f)
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.AUTHENTICATION_FAILED, ((LLMException) e.getCause()).getErrorType());
    }
}
