package com.zalsavan.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the AWS Bedrock Runtime Converse API, {@code POST .../model/{modelId}/converse} with
 * the model id URL-encoded in the path: messages of content blocks ({@code text}, {@code image},
 * {@code toolResult}), {@code system} blocks and {@code toolConfig.tools[].toolSpec}. Errors carry
 * the {@code x-amzn-errortype} header and a {@code {"__type", "message"}} body.
 */
final class BedrockFormat {

    private BedrockFormat() {}

    static void converse(ProviderStandIn.Call call) throws Exception {
        String raw = call.exchange.getRequestURI().getRawPath();
        int at = raw.indexOf("/model/") + "/model/".length();
        String model = URLDecoder.decode(raw.substring(at, raw.length() - "/converse".length()), StandardCharsets.UTF_8);
        int status = Reply.failureStatus(model);
        if (status > 0) {
            String type = switch (status) {
                case 403 -> "AccessDeniedException";
                case 404 -> "ResourceNotFoundException";
                case 408 -> "ModelTimeoutException";
                case 429 -> "ThrottlingException";
                case 503 -> "ServiceUnavailableException";
                default -> status >= 500 ? "InternalServerException" : "ValidationException";
            };
            call.exchange.getResponseHeaders().set("x-amzn-errortype", type + ":http://internal.amazon.com/coral/com.amazon.bedrock/");
            call.json(status, Map.of("__type", type, "message", "Stand-in failure " + status + " for model " + model));
            return;
        }
        Map<String, Object> body = call.jsonBody();
        String system = body.get("system") instanceof List<?> blocks ? OpenAIFormat.textOf(blocks) : null;
        List<String> history = new ArrayList<>();
        String user = null;
        String toolResult = null;
        int images = 0;
        List<?> messages = body.get("messages") instanceof List<?> list ? list : List.of();
        for (int i = 0; i < messages.size(); i++) {
            if (!(messages.get(i) instanceof Map<?, ?> message) || !(message.get("content") instanceof List<?> blocks)) {
                continue;
            }
            for (Object block : blocks) {
                if (block instanceof Map<?, ?> b && b.get("toolResult") instanceof Map<?, ?> result
                        && result.get("content") instanceof List<?> parts) {
                    toolResult = OpenAIFormat.textOf(parts);
                } else if (block instanceof Map<?, ?> b && b.containsKey("image") && i == messages.size() - 1) {
                    images++;
                }
            }
            if (i == messages.size() - 1 && "user".equals(message.get("role"))) {
                user = OpenAIFormat.textOf(blocks);
            } else {
                history.add(OpenAIFormat.textOf(blocks));
            }
        }
        List<String> toolNames = new ArrayList<>();
        if (body.get("toolConfig") instanceof Map<?, ?> config && config.get("tools") instanceof List<?> tools) {
            for (Object tool : tools) {
                if (tool instanceof Map<?, ?> t && t.get("toolSpec") instanceof Map<?, ?> spec) {
                    toolNames.add(String.valueOf(spec.get("name")));
                }
            }
        }
        // inferenceConfig (maxTokens, temperature, stopSequences) is not read, unlike Bedrock,
        // which applies it.
        Reply reply = Reply.to(Conversation.read(model, system, history, user, toolNames, toolResult, false, null, images));
        // The toolUseId is the same fixed string on every reply, where Bedrock gives each tool use
        // its own id.
        Object content = reply.isToolCall()
                ? Map.of("toolUse", Map.of("toolUseId", "tooluse_stand_in", "name", reply.toolName(), "input", reply.toolArguments()))
                : Map.of("text", reply.text());
        // latencyMs is fixed at 1 here rather than the measured time.
        call.json(200, Map.of(
                "output", Map.of("message", Map.of("role", "assistant", "content", List.of(content))),
                "stopReason", reply.isToolCall() ? "tool_use" : "end_turn",
                "usage", Map.of("inputTokens", reply.inputTokens(), "outputTokens", reply.outputTokens(),
                        "totalTokens", reply.inputTokens() + reply.outputTokens()),
                "metrics", Map.of("latencyMs", 1)));
    }
}
