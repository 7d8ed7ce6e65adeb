package com.zalsavan.llm.providers;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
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

/** J14: AWS Bedrock (Converse API, API-key bearer) through the factory, against the stand-in. */
class BedrockClientTest {

    @Test
    void converseChatStreamToolsAndErrors() {
        StandIn.point("BEDROCK", "/bedrock");
        LLMClient client = LLMClientFactory.create("bedrock", "us.anthropic.claude-3-haiku:0", 0.2f);
        ChatResponse reply = client.chat("hello bedrock", Optional.of("be brief"),
                Optional.of(List.of(Map.of("role", "system", "content", "and kind"))), Optional.empty());
        assertEquals("You said: hello bedrock", reply.getContent());
        assertEquals(Optional.of(6), reply.getInputTokens());
        assertEquals(Optional.of(4), reply.getOutputTokens());
        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals(List.of("You said: stream me"), pieces.toList());
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: spec me", chunks.filter(ChatChunk::isContent).map(ChatChunk::getContent)
                    .collect(Collectors.joining()));
        }
        ChatResponse call = client.chat("ask get_weather", Optional.empty(), Optional.empty(), Optional.of(OpenAIFamilyTest.WEATHER_TOOL));
        assertEquals("get_weather", call.getToolCalls().get(0).getName());
        assertEquals("ask get_weather", call.getToolCalls().get(0).getArguments().get("query"));

        LLMException e = assertThrows(LLMException.class, () -> LLMClientFactory.create("bedrock", "x.fail-429:0", 0.2f)
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.MODEL_OVERLOADED, e.getErrorType());
    }
}
