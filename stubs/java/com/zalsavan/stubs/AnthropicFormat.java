/*
 * Answers Anthropic Messages requests, blocking or as SSE events, by echoing the conversation and
 * reporting word-based usage with prompt caching.
 */
package com.zalsavan.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN: the Anthropic Messages format ({@code POST .../v1/messages}, blocking and SSE).
 * Prompt caching is computed from the request: the blocks (tools, then system, then messages)
 * up to one carrying {@code cache_control} form a cached prefix; the first request with that
 * prefix reports its words as cache_creation_input_tokens, a later one as cache_read_input_tokens.
 */
final class AnthropicFormat {

    /** The cached prefixes seen so far, across requests. */
    private static final Set<String> CACHED_PREFIXES = ConcurrentHashMap.newKeySet();

    private AnthropicFormat() {}

    @SuppressWarnings("unchecked")
    static void messages(ProviderStandIn.Call call) throws Exception {
        // max_tokens is never read here, so a request without it succeeds, whereas the real API
        // requires it.
        Map<String, Object> body = call.jsonBody();
        String model = String.valueOf(body.get("model"));
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, Map.of("type", "error", "error", Map.of("type", errorType(status),
                    "message", "Stand-in failure " + status + " for model " + model)));
            return;
        }
        // Every block in cache order, as [text, block without cache_control, marked?]
        List<Object[]> blocks = new ArrayList<>();
        List<String> toolNames = new ArrayList<>();
        for (Object tool : body.get("tools") instanceof List<?> tools ? tools : List.of()) {
            if (tool instanceof Map<?, ?> t) {
                toolNames.add(String.valueOf(t.get("name")));
                blocks.add(block(t.get("name") + " " + (t.get("description") instanceof String d ? d : ""),
                        (Map<String, Object>) t));
            }
        }
        String system = null;
        if (body.get("system") instanceof List<?> systemBlocks) {
            for (Object b : systemBlocks) {
                blocks.add(block(textOf(b), (Map<String, Object>) b));
            }
            system = textOf(systemBlocks);
        } else if (body.get("system") instanceof String s) {
            blocks.add(block(s, Map.of("type", "text", "text", s)));
            system = s;
        }
        List<String> history = new ArrayList<>();
        String user = null;
        String toolResult = null;
        int images = 0;
        List<Object> messages = body.get("messages") instanceof List<?> list ? (List<Object>) list : List.of();
        for (int i = 0; i < messages.size(); i++) {
            Map<String, Object> message = (Map<String, Object>) messages.get(i);
            Object content = message.get("content");
            for (Object b : content instanceof List<?> parts ? parts : List.of(Map.of("type", "text", "text", textOf(content)))) {
                blocks.add(block(textOf(b), (Map<String, Object>) b));
                if (b instanceof Map<?, ?> part && "tool_result".equals(part.get("type"))) {
                    toolResult = textOf(part.get("content"));
                } else if (b instanceof Map<?, ?> part && "image".equals(part.get("type")) && i == messages.size() - 1) {
                    images++;
                }
            }
            if (i == messages.size() - 1 && "user".equals(message.get("role"))) {
                user = textOf(content);
            } else {
                history.add(textOf(content));
            }
        }
        Reply reply = Reply.to(Conversation.read(model, system, history, user, toolNames, toolResult, false, null, images));
        Map<String, Object> usage = usage(model, blocks, reply);

        if (!Boolean.TRUE.equals(body.get("stream"))) {
            Map<String, Object> response = new LinkedHashMap<>(message(model));
            response.put("content", reply.isToolCall()
                    ? List.of(Map.of("type", "tool_use", "id", "toolu_stand_in", "name", reply.toolName(),
                            "input", reply.toolArguments()))
                    : List.of(Map.of("type", "text", "text", reply.text())));
            response.put("stop_reason", reply.isToolCall() ? "tool_use" : "end_turn");
            response.put("usage", usage);
            call.json(200, response);
            return;
        }
        Map<String, Object> start = new LinkedHashMap<>(message(model));
        start.put("content", List.of());
        Map<String, Object> startUsage = new HashMap<>(usage);
        startUsage.put("output_tokens", 1);
        start.put("usage", startUsage);
        List<Object> events = new ArrayList<>();
        events.add(Map.of("type", "message_start", "message", start));
        if (reply.isToolCall()) {
            events.add(Map.of("type", "content_block_start", "index", 0, "content_block",
                    Map.of("type", "tool_use", "id", "toolu_stand_in", "name", reply.toolName(), "input", Map.of())));
            // The whole argument JSON goes in a single input_json_delta, whereas the real API may
            // split it across several deltas.
            events.add(Map.of("type", "content_block_delta", "index", 0,
                    "delta", Map.of("type", "input_json_delta", "partial_json", reply.argumentsJson())));
        } else {
            events.add(Map.of("type", "content_block_start", "index", 0,
                    "content_block", Map.of("type", "text", "text", "")));
            for (String piece : reply.pieces()) {
                events.add(Map.of("type", "content_block_delta", "index", 0,
                        "delta", Map.of("type", "text_delta", "text", piece)));
            }
        }
        events.add(Map.of("type", "content_block_stop", "index", 0));
        events.add(Map.of("type", "message_delta",
                "delta", Map.of("stop_reason", reply.isToolCall() ? "tool_use" : "end_turn"),
                "usage", Map.of("output_tokens", reply.outputTokens())));
        events.add(Map.of("type", "message_stop"));
        call.sse(events, false);
    }

    private static Map<String, Object> message(String model) {
        // Every message gets the same id here, as every tool_use block gets toolu_stand_in,
        // whereas the real API gives each its own id.
        return Map.of("id", "msg_stand_in", "type", "message", "role", "assistant", "model", model);
    }

    /**
     * The usage: the longest cached prefix seen before is read, the rest up to the last
     * cache_control block is created, and input_tokens counts the words of neither.
     */
    private static Map<String, Object> usage(String model, List<Object[]> blocks, Reply reply) throws Exception {
        StringBuilder prefix = new StringBuilder(model);
        int words = 0;
        int read = 0;
        int marked = 0;
        boolean lastSeen = true;
        for (Object[] b : blocks) {
            prefix.append(ProviderStandIn.JSON.writeValueAsString(b[1]));
            words += Reply.words((String) b[0]);
            if ((Boolean) b[2]) {
                // Any marked prefix is cached here, however short, and for as long as the process
                // runs, whereas the real API caches only prefixes above a minimum length and lets
                // them expire.
                lastSeen = !CACHED_PREFIXES.add(prefix.toString());
                read = lastSeen ? words : read;
                marked = words;
            }
        }
        int created = lastSeen ? 0 : marked - read;
        Map<String, Object> usage = new HashMap<>();
        usage.put("input_tokens", words - read - created);
        usage.put("output_tokens", reply.outputTokens());
        usage.put("cache_creation_input_tokens", created);
        usage.put("cache_read_input_tokens", read);
        return usage;
    }

    /** [words' text, the block without its cache_control, whether it carried one]. */
    private static Object[] block(String text, Map<String, Object> block) {
        Map<String, Object> copy = new HashMap<>(block);
        boolean marked = copy.remove("cache_control") != null;
        return new Object[] {text, copy, marked};
    }

    /** The text of a string, of a block (text or tool_result content), or of a list of blocks. */
    private static String textOf(Object content) {
        if (content instanceof List<?> parts) {
            List<String> texts = new ArrayList<>();
            for (Object part : parts) {
                String text = textOf(part);
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
            return String.join(" ", texts);
        }
        if (content instanceof Map<?, ?> block) {
            return block.get("text") instanceof String t ? t
                    : "tool_result".equals(block.get("type")) ? textOf(block.get("content")) : "";
        }
        return content == null ? "" : content.toString();
    }

    private static String errorType(int status) {
        return switch (status) {
            case 401 -> "authentication_error";
            case 403 -> "permission_error";
            case 404 -> "not_found_error";
            case 413 -> "request_too_large";
            case 429 -> "rate_limit_error";
            case 529 -> "overloaded_error";
            default -> status >= 500 ? "api_error" : "invalid_request_error";
        };
    }
}
