/*
 * Answers OpenAI chat and model-list requests with replies that Reply computes from the request;
 * no model generates them, and a model named fail-NNN gets that HTTP status.
 */
package com.zalsavan.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the OpenAI chat-completions format ({@code POST .../chat/completions}, blocking and
 * SSE, and {@code GET .../models}), which OpenAI, Azure OpenAI, MiniMax, ZhipuAI and the
 * OpenAI-compatible providers speak. Watsonx reuses {@link #conversation} and {@link #message}.
 */
final class OpenAIFormat {

    private OpenAIFormat() {}

    static void chat(ProviderStandIn.Call call) throws Exception {
        Map<String, Object> body = call.jsonBody();
        String model = body.get("model") instanceof String m ? m : deploymentOf(call.path());
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, error(status, model));
            return;
        }
        Conversation conversation = conversation(model, body);
        Reply reply = Reply.to(conversation);
        if (!Boolean.TRUE.equals(body.get("stream"))) {
            call.json(200, completion(model, reply));
            return;
        }
        // All chunks go out in one response body after the whole list is built, and none carries
        // the assistant role, whereas OpenAI sends chunks as they are produced and gives the role
        // in the first delta.
        List<Object> events = new ArrayList<>();
        for (String piece : reply.pieces()) {
            events.add(chunk(model, Map.of("content", piece), null));
        }
        // A tool call has no text, so its stream carries no tool_calls delta, only this finish
        // reason, whereas OpenAI streams the call's name and arguments.
        events.add(chunk(model, Map.of(), reply.isToolCall() ? "tool_calls" : "stop"));
        if (body.get("stream_options") instanceof Map<?, ?> options && Boolean.TRUE.equals(options.get("include_usage"))) {
            Map<String, Object> last = new HashMap<>(Map.of("id", "chatcmpl-stand-in", "object", "chat.completion.chunk",
                    "model", model, "choices", List.of()));
            last.put("usage", usage(reply));
            events.add(last);
        }
        if (model.contains("stream-cut")) {
            call.cutOff();
        }
        call.sse(events, true);
    }

    /** The model list: one entry, the stand-in's echo model. */
    static void models(ProviderStandIn.Call call) throws Exception {
        // One fixed model whatever the caller, unlike OpenAI, which lists the models the account
        // can use.
        call.json(200, Map.of("object", "list", "data", List.of(
                Map.of("id", "stand-in-echo", "object", "model", "owned_by", "stand-in", "created", 1_700_000_000))));
    }

    /** Reads an OpenAI-shaped request body: messages (text or content parts), tools and response_format. */
    @SuppressWarnings("unchecked")
    static Conversation conversation(String model, Map<String, Object> body) {
        String system = null;
        String user = null;
        String toolResult = null;
        int images = 0;
        List<String> history = new ArrayList<>();
        List<Object> messages = body.get("messages") instanceof List<?> list ? (List<Object>) list : List.of();
        for (int i = 0; i < messages.size(); i++) {
            if (!(messages.get(i) instanceof Map<?, ?> message)) {
                continue;
            }
            Object role = message.get("role");
            String text = textOf(message.get("content"));
            if ("system".equals(role) || "developer".equals(role)) {
                system = text;
            } else if (i == messages.size() - 1 && "user".equals(role)) {
                user = text;
                images = imagesOf(message.get("content"));
            } else {
                history.add(text);
                if ("tool".equals(role)) {
                    toolResult = text;
                }
            }
        }
        List<String> toolNames = new ArrayList<>();
        if (body.get("tools") instanceof List<?> tools) {
            for (Object tool : tools) {
                if (tool instanceof Map<?, ?> t && t.get("function") instanceof Map<?, ?> function) {
                    toolNames.add(String.valueOf(function.get("name")));
                }
            }
        }
        boolean json = false;
        Map<String, Object> schema = null;
        if (body.get("response_format") instanceof Map<?, ?> format && !"text".equals(format.get("type"))) {
            json = true;
            if (format.get("json_schema") instanceof Map<?, ?> jsonSchema && jsonSchema.get("schema") instanceof Map<?, ?> s) {
                schema = (Map<String, Object>) s;
            }
        }
        return Conversation.read(model, system, history, user, toolNames, toolResult, json, schema, images);
    }

    /** The assistant message of a blocking reply. */
    static Map<String, Object> message(Reply reply) {
        Map<String, Object> message = new HashMap<>();
        message.put("role", "assistant");
        message.put("content", reply.text());
        if (reply.isToolCall()) {
            message.put("tool_calls", List.of(Map.of("id", "call_stand_in", "type", "function",
                    "function", Map.of("name", reply.toolName(), "arguments", reply.argumentsJson()))));
        }
        return message;
    }

    /**
     * These counts are whitespace-separated words from Reply, not the tokenizer tokens OpenAI
     * reports.
     */
    static Map<String, Object> usage(Reply reply) {
        return Map.of("prompt_tokens", reply.inputTokens(), "completion_tokens", reply.outputTokens(),
                "total_tokens", reply.inputTokens() + reply.outputTokens());
    }

    /** The OpenAI error body; the code says what the status means. */
    static Map<String, Object> error(int status, String model) {
        String code = switch (status) {
            case 401, 403 -> "invalid_api_key";
            case 404 -> "model_not_found";
            case 429 -> "rate_limit_exceeded";
            default -> status >= 500 ? "server_error" : "invalid_request_error";
        };
        return Map.of("error", Map.of("message", "Stand-in failure " + status + " for model " + model,
                "type", status >= 500 ? "server_error" : "invalid_request_error", "code", code));
    }

    private static Map<String, Object> completion(String model, Reply reply) {
        return Map.of("id", "chatcmpl-stand-in", "object", "chat.completion", "model", model,
                "choices", List.of(Map.of("index", 0, "message", message(reply),
                        "finish_reason", reply.isToolCall() ? "tool_calls" : "stop")),
                "usage", usage(reply));
    }

    private static Map<String, Object> chunk(String model, Map<String, Object> delta, String finishReason) {
        Map<String, Object> choice = new HashMap<>(Map.of("index", 0, "delta", delta));
        choice.put("finish_reason", finishReason);
        return Map.of("id", "chatcmpl-stand-in", "object", "chat.completion.chunk", "model", model,
                "choices", List.of(choice));
    }

    /** Azure's deployment name from {@code /openai/deployments/{name}/...}, or "unknown". */
    private static String deploymentOf(String path) {
        String marker = "/deployments/";
        int at = path.indexOf(marker);
        return at < 0 ? "unknown" : path.substring(at + marker.length(), path.indexOf('/', at + marker.length()));
    }

    /** The text of a message's content: a string, or the text parts of a content array. */
    static String textOf(Object content) {
        if (content instanceof List<?> parts) {
            StringBuilder text = new StringBuilder();
            for (Object part : parts) {
                if (part instanceof Map<?, ?> p && p.get("text") instanceof String t) {
                    text.append(text.length() > 0 ? " " : "").append(t);
                }
            }
            return text.toString();
        }
        return content == null ? "" : content.toString();
    }

    private static int imagesOf(Object content) {
        int images = 0;
        if (content instanceof List<?> parts) {
            for (Object part : parts) {
                if (part instanceof Map<?, ?> p && "image_url".equals(p.get("type"))) {
                    images++;
                }
            }
        }
        return images;
    }
}
