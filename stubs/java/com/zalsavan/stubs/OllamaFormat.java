package com.zalsavan.stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN: the Ollama format ({@code POST .../api/chat}, blocking and as an NDJSON stream, which is
 * Ollama's default when {@code stream} is absent; {@code GET .../api/tags}). The request's settings
 * act as on a server: {@code format} asks for JSON (or a schema), {@code think: true} adds the
 * message's {@code thinking}, {@code options.num_ctx} caps the prompt tokens evaluated, and a
 * non-zero {@code keep_alive} keeps the model loaded, so that the next request's leading messages
 * that match the previous ones count as {@code prompt_eval_cached_count}; a zero one unloads it.
 */
final class OllamaFormat {

    /** The prompt texts of the last request per model kept loaded by keep_alive. */
    private static final Map<String, List<String>> LOADED = new ConcurrentHashMap<>();

    private OllamaFormat() {}

    @SuppressWarnings("unchecked")
    static void handle(ProviderStandIn.Call call) throws Exception {
        if (call.path().endsWith("/api/tags")) {
            // Only this one fixed model is listed, without the digest field Ollama gives each
            // model.
            call.json(200, Map.of("models", List.of(Map.of("name", "stand-in-echo:latest", "model", "stand-in-echo:latest",
                    "modified_at", "2024-01-01T00:00:00Z", "size", 1_000_000,
                    "details", Map.of("family", "stand-in", "format", "gguf")))));
            return;
        }
        Map<String, Object> body = call.jsonBody();
        String model = String.valueOf(body.get("model"));
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, Map.of("error", "Stand-in failure " + status + " for model " + model));
            return;
        }
        String system = null;
        String user = null;
        String toolResult = null;
        int images = 0;
        List<String> history = new ArrayList<>();
        List<Object> messages = body.get("messages") instanceof List<?> list ? (List<Object>) list : List.of();
        for (int i = 0; i < messages.size(); i++) {
            Map<String, Object> message = (Map<String, Object>) messages.get(i);
            Object role = message.get("role");
            String text = message.get("content") instanceof String c ? c : "";
            if ("system".equals(role)) {
                system = text;
            } else if (i == messages.size() - 1 && "user".equals(role)) {
                user = text;
                images = message.get("images") instanceof List<?> l ? l.size() : 0;
            } else {
                history.add(text);
                if ("tool".equals(role)) {
                    toolResult = text;
                }
            }
        }
        List<String> toolNames = new ArrayList<>();
        for (Object tool : body.get("tools") instanceof List<?> tools ? tools : List.of()) {
            if (tool instanceof Map<?, ?> t && t.get("function") instanceof Map<?, ?> function) {
                toolNames.add(String.valueOf(function.get("name")));
            }
        }
        Object format = body.get("format");
        Conversation conversation = Conversation.read(model, system, history, user, toolNames, toolResult,
                format != null, format instanceof Map ? (Map<String, Object>) format : null, images);
        Reply reply = Reply.to(conversation);

        // Only num_ctx is read from options; num_predict, temperature and the other options have
        // no effect here, unlike Ollama.
        int numCtx = body.get("options") instanceof Map<?, ?> o && o.get("num_ctx") instanceof Number n ? n.intValue() : 0;
        int prompt = numCtx > 0 ? Math.min(reply.inputTokens(), numCtx) : reply.inputTokens();
        Object keepAlive = body.get("keep_alive");
        List<String> loaded = LOADED.get(model);
        int cached = 0;
        for (int i = 0; loaded != null && i < Math.min(loaded.size(), conversation.texts().size())
                && loaded.get(i).equals(conversation.texts().get(i)); i++) {
            cached += Reply.words(loaded.get(i));
        }
        // The keep_alive duration never expires here, and an absent keep_alive leaves the entry as
        // it was, whereas Ollama unloads the model once the duration, five minutes by default,
        // runs out.
        if (keepAlive != null && !String.valueOf(keepAlive).matches("[+-]?0+[a-z]*")) {
            LOADED.put(model, conversation.texts());
        } else if (keepAlive != null) {
            LOADED.remove(model);
        }
        String thinking = Boolean.TRUE.equals(body.get("think"))
                ? (reply.isToolCall() ? "Calling " + reply.toolName() + "." : "Answering in " + reply.outputTokens() + " words.")
                : null;

        Map<String, Object> last = line(model, reply.isToolCall() ? "" : reply.text(), null);
        if (reply.isToolCall()) {
            ((Map<String, Object>) last.get("message")).put("tool_calls", List.of(Map.of("function",
                    Map.of("name", reply.toolName(), "arguments", reply.toolArguments()))));
        }
        // The final line lacks the total_duration, load_duration, prompt_eval_duration and
        // eval_duration timings that Ollama reports.
        last.put("done", true);
        last.put("done_reason", "stop");
        last.put("prompt_eval_count", prompt);
        last.put("eval_count", reply.outputTokens());
        if (cached > 0) {
            last.put("prompt_eval_cached_count", Math.min(cached, prompt));
        }
        if (!Boolean.FALSE.equals(body.get("stream"))) {
            List<Object> lines = new ArrayList<>();
            if (thinking != null) {
                lines.add(line(model, "", thinking));
            }
            for (String piece : reply.pieces()) {
                lines.add(line(model, piece, null));
            }
            ((Map<String, Object>) last.get("message")).put("content", "");
            lines.add(last);
            call.ndjson(lines);
            return;
        }
        if (thinking != null) {
            ((Map<String, Object>) last.get("message")).put("thinking", thinking);
        }
        call.json(200, last);
    }

    private static Map<String, Object> line(String model, String content, String thinking) {
        Map<String, Object> message = new HashMap<>(Map.of("role", "assistant", "content", content));
        if (thinking != null) {
            message.put("thinking", thinking);
        }
        return new HashMap<>(Map.of("model", model, "created_at", Instant.now().toString(),
                "message", message, "done", false));
    }
}
