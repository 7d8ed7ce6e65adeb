package com.zalsavan.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the Cohere v1 chat format ({@code POST .../chat}), blocking and as an NDJSON stream.
 */
final class CohereFormat {

    private CohereFormat() {}

    static void chat(ProviderStandIn.Call call) throws Exception {
        Map<String, Object> body = call.jsonBody();
        String model = String.valueOf(body.get("model"));
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, Map.of("message", "Stand-in failure " + status + " for model " + model));
            return;
        }
        List<String> history = new ArrayList<>();
        for (Object turn : body.get("chat_history") instanceof List<?> turns ? turns : List.of()) {
            history.add(turn instanceof Map<?, ?> t && t.get("message") instanceof String m ? m : "");
        }
        List<String> toolNames = new ArrayList<>();
        for (Object tool : body.get("tools") instanceof List<?> tools ? tools : List.of()) {
            if (tool instanceof Map<?, ?> t) {
                toolNames.add(String.valueOf(t.get("name")));
            }
        }
        String toolResult = null;
        if (body.get("tool_results") instanceof List<?> results && !results.isEmpty()
                && results.get(results.size() - 1) instanceof Map<?, ?> last) {
            toolResult = ProviderStandIn.JSON.writeValueAsString(last.get("outputs"));
        }
        String system = body.get("preamble") instanceof String p ? p : null;
        String user = body.get("message") instanceof String m ? m : null;
        Reply reply = Reply.to(Conversation.read(model, system, history, user, toolNames, toolResult, false, null, 0));

        Map<String, Object> response = new HashMap<>();
        // Both ids are the same fixed string on every reply, where Cohere gives each response and
        // generation its own id.
        response.put("response_id", "stand-in");
        response.put("generation_id", "stand-in");
        response.put("text", reply.isToolCall() ? "" : reply.text());
        // finish_reason is always COMPLETE here and max_tokens is not read, while Cohere reports
        // MAX_TOKENS when the output limit is hit.
        response.put("finish_reason", "COMPLETE");
        response.put("meta", Map.of("api_version", Map.of("version", "1"), "billed_units",
                Map.of("input_tokens", reply.inputTokens(), "output_tokens", reply.outputTokens())));
        if (reply.isToolCall()) {
            response.put("tool_calls", List.of(Map.of("name", reply.toolName(), "parameters", reply.toolArguments())));
        }
        if (!Boolean.TRUE.equals(body.get("stream"))) {
            call.json(200, response);
            return;
        }
        List<Object> lines = new ArrayList<>();
        lines.add(Map.of("is_finished", false, "event_type", "stream-start", "generation_id", "stand-in"));
        for (String piece : reply.pieces()) {
            lines.add(Map.of("is_finished", false, "event_type", "text-generation", "text", piece));
        }
        if (reply.isToolCall()) {
            lines.add(Map.of("is_finished", false, "event_type", "tool-calls-generation", "text", "",
                    "tool_calls", response.get("tool_calls")));
        }
        lines.add(Map.of("is_finished", true, "event_type", "stream-end", "finish_reason", "COMPLETE",
                "response", response));
        call.ndjson(lines);
    }
}
