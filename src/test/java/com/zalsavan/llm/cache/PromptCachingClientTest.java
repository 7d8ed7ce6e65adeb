package com.zalsavan.llm.cache;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J19: cache markers on an Anthropic request, and the cache tokens of its replies in the statistics. */
class PromptCachingClientTest {

    static final List<Map<String, Object>> TOOLS = List.of(Map.of("type", "function", "function",
            Map.of("name", "lookup", "description", "Look up a fact", "parameters", Map.of("type", "object"))));
    static final List<Map<String, Object>> HISTORY = List.of(Map.of("role", "user", "content", "first question"),
            Map.of("role", "assistant", "content", "first answer"), Map.of("role", "user", "content", "second question"));

    @Test
    void markersReachTheRequestAndCacheTokensFeedTheStatistics() {
        StandIn.point("ANTHROPIC", "/anthropic");
        PromptCachingClient client = PromptCachingClient.builder()
                .client(LLMClientFactory.create("anthropic", "claude-sonnet-4-20250514", 0f)).build();

        // Marked: the last tool (5 words) and, with one slot taken by the tools, history entry 1.
        ChatResponse first = client.chat("prompt caching please", Optional.of("be brief"), Optional.of(HISTORY), Optional.of(TOOLS));
        assertEquals(Optional.of(11), first.getCacheCreationInputTokens());
        assertEquals(Optional.of(0), first.getCacheReadInputTokens());
        ChatResponse second = client.chat("prompt caching again", Optional.of("be brief"), Optional.of(HISTORY), Optional.of(TOOLS));
        assertEquals(Optional.of(11), second.getCacheReadInputTokens());
        // The input count includes the cached tokens: 5 uncached words and the 11 read.
        assertEquals(Optional.of(16), second.getInputTokens());

        assertEquals(List.of(2L, 11L, 11L), List.of(client.getRequestCount(),
                client.getTotalCacheReadTokens(), client.getTotalCacheCreationTokens()));
        assertEquals(0.5, client.getCacheHitRate(), 1e-9);
        assertEquals((11 * 0.9 - 11 * 0.25) / 22, client.getEstimatedSavings(), 1e-9);
    }
}
