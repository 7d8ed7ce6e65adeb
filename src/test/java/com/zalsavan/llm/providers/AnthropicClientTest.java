/*
 * Builds an Anthropic client through the factory, pointed at StandIn, and runs the shared
 * ProviderChecks for chat, streams and tool calls. It then sends a history in Anthropic's
 * content-block form, an assistant tool_use followed by its tool_result, and expects the reply to
 * quote the result. Last, the web search tool from AnthropicClient goes in the tools list and
 * comes back as a tool call of that name.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J5: Anthropic Messages through the factory, against the stand-in. */
class AnthropicClientTest {

    @Test
    void chatStreamToolUseAndToolResult() {
        StandIn.point("ANTHROPIC", "/anthropic");
        LLMClient client = LLMClientFactory.create("anthropic", "claude-3-5-sonnet-20241022", 0.2f);

        ProviderChecks.chatAndStreams(client, true, true);
        ProviderChecks.toolCall(client);

        // The tool_result refers by tool_use_id to the tool_use with id t1 in the message before
        // it.
        List<Map<String, Object>> history = List.of(
                Map.of("role", "assistant", "content", List.of(Map.of("type", "tool_use", "id", "t1",
                        "name", "get_weather", "input", Map.of("query", "Paris")))),
                Map.of("role", "user", "content", List.of(Map.of("type", "tool_result", "tool_use_id", "t1",
                        "content", "sunny"))));
        assertEquals("The tool answered: sunny",
                client.chat("and now?", Optional.empty(), Optional.of(history), Optional.empty()).getContent());

        // Anthropic's own tools reach the request as they are.
        assertEquals("web_search", client.chat("use web_search for news", Optional.empty(), Optional.empty(),
                Optional.of(List.of(AnthropicClient.createWebSearchTool()))).getToolCalls().get(0).getName());
    }
}
