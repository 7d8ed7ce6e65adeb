package com.zalsavan.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: IBM watsonx.ai. The IAM token exchange ({@code POST .../identity/token}, a form with
 * grant_type and apikey) issues a token derived from the key; the chat endpoints
 * ({@code POST /ml/v1/text/chat} and {@code /ml/v1/text/chat_stream}) take an OpenAI-shaped body
 * with model_id and project_id, want a token this stand-in issued, and answer in the OpenAI shape.
 */
final class WatsonxFormat {

    private static final String TOKEN_PREFIX = "stand-in-iam-";

    private WatsonxFormat() {}

    static void token(ProviderStandIn.Call call) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(call.bytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String apiKey = form.get("apikey");
        if (apiKey == null || apiKey.isBlank()) {
            call.json(400, Map.of("errorCode", "BXNIM0415E", "errorMessage", "Provided API key could not be found."));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        call.json(200, Map.of("access_token", TOKEN_PREFIX + Integer.toHexString(apiKey.hashCode()),
                "refresh_token", "not_supported", "token_type", "Bearer", "expires_in", 3600,
                "expiration", now + 3600, "scope", "ibm openid"));
    }

    static void chat(ProviderStandIn.Call call) throws Exception {
        String authorization = call.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer " + TOKEN_PREFIX)) {
            call.json(401, error(401, "authentication_token_not_valid", "No IAM token from the stand-in"));
            return;
        }
        Map<String, Object> body = call.jsonBody();
        // The project_id is never read here, whereas watsonx requires a project or space id.
        String model = String.valueOf(body.get("model_id"));
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, error(status, status == 429 ? "too_many_requests" : status >= 500
                    ? "internal_server_error" : "invalid_request", "Stand-in failure " + status + " for model " + model));
            return;
        }
        Reply reply = Reply.to(OpenAIFormat.conversation(model, body));
        String finish = reply.isToolCall() ? "tool_calls" : "stop";
        if (!call.path().endsWith("chat_stream")) {
            call.json(200, Map.of("id", "chat-stand-in", "model_id", model, "created", System.currentTimeMillis() / 1000,
                    "choices", List.of(Map.of("index", 0, "message", OpenAIFormat.message(reply), "finish_reason", finish)),
                    "usage", OpenAIFormat.usage(reply)));
            return;
        }
        List<Object> events = new ArrayList<>();
        for (String piece : reply.pieces()) {
            events.add(chunk(model, Map.of("role", "assistant", "content", piece), null));
        }
        Map<String, Object> delta = new HashMap<>();
        if (reply.isToolCall()) {
            delta.put("content", null);
            delta.put("tool_calls", List.of(Map.of("index", 0, "id", "call_stand_in", "type", "function",
                    "function", Map.of("name", reply.toolName(), "arguments", reply.argumentsJson()))));
        }
        Map<String, Object> last = new HashMap<>(chunk(model, delta, finish));
        last.put("usage", OpenAIFormat.usage(reply));
        events.add(last);
        call.sse(events, false);
    }

    /** A stream chunk; a tool call's delta carries {@code "content": null}. */
    private static Map<String, Object> chunk(String model, Map<String, Object> delta, String finishReason) {
        Map<String, Object> choice = new HashMap<>(Map.of("index", 0, "delta", delta));
        choice.put("finish_reason", finishReason);
        return Map.of("id", "chat-stand-in", "model_id", model, "choices", List.of(choice));
    }

    private static Map<String, Object> error(int status, String code, String message) {
        return Map.of("errors", List.of(Map.of("code", code, "message", message)),
                "trace", "stand-in-trace", "status_code", status);
    }
}
