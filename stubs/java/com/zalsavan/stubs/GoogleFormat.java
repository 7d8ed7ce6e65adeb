package com.zalsavan.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the Google generateContent format, as Gemini ({@code /v1beta/models/{m}:generateContent},
 * {@code :streamGenerateContent?alt=sse}, {@code GET /v1beta/models}) and Vertex AI
 * ({@code /v1/projects/{p}/locations/{l}/publishers/google/models/{m}:...}) speak it. The model
 * comes from the path.
 */
final class GoogleFormat {

    private GoogleFormat() {}

    @SuppressWarnings("unchecked")
    static void handle(ProviderStandIn.Call call) throws Exception {
        String path = call.path();
        if (path.endsWith("/v1beta/models")) {
            // The model list holds only this one fixed entry and ignores pageSize and pageToken,
            // unlike Gemini, which pages its list.
            call.json(200, Map.of("models", List.of(Map.of("name", "models/stand-in-echo",
                    "displayName", "Stand-in echo", "description", "Echoes what it is told",
                    "inputTokenLimit", 32768, "supportedGenerationMethods", List.of("generateContent")))));
            return;
        }
        int colon = path.lastIndexOf(':');
        String model = path.substring(path.lastIndexOf("/models/") + "/models/".length(), colon);
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, Map.of("error", Map.of("code", status, "status", errorStatus(status),
                    "message", "Stand-in failure " + status + " for model " + model)));
            return;
        }
        // generationConfig is not read, so responseMimeType, responseSchema and maxOutputTokens
        // have no effect here, unlike Gemini, which returns JSON or caps the output when they are
        // set.
        Map<String, Object> body = call.jsonBody();
        Object instruction = body.containsKey("system_instruction") ? body.get("system_instruction") : body.get("systemInstruction");
        String system = instruction instanceof Map<?, ?> i ? textOf(i.get("parts")) : null;
        List<String> history = new ArrayList<>();
        String user = null;
        String toolResult = null;
        int images = 0;
        List<Object> contents = body.get("contents") instanceof List<?> list ? (List<Object>) list : List.of();
        for (int i = 0; i < contents.size(); i++) {
            Map<String, Object> content = (Map<String, Object>) contents.get(i);
            Object parts = content.get("parts");
            for (Object part : parts instanceof List<?> p ? p : List.of()) {
                if (part instanceof Map<?, ?> p && p.get("functionResponse") instanceof Map<?, ?> response) {
                    toolResult = ProviderStandIn.JSON.writeValueAsString(response.get("response"));
                } else if (part instanceof Map<?, ?> p && p.containsKey("inlineData") && i == contents.size() - 1) {
                    images++;
                }
            }
            if (i == contents.size() - 1 && "user".equals(content.get("role"))) {
                user = textOf(parts);
            } else {
                history.add(textOf(parts));
            }
        }
        List<String> toolNames = new ArrayList<>();
        for (Object tool : body.get("tools") instanceof List<?> tools ? tools : List.of()) {
            if (tool instanceof Map<?, ?> t && t.get("functionDeclarations") instanceof List<?> declarations) {
                for (Object declaration : declarations) {
                    toolNames.add(String.valueOf(((Map<String, Object>) declaration).get("name")));
                }
            }
        }
        Reply reply = Reply.to(Conversation.read(model, system, history, user, toolNames, toolResult, false, null, images));
        Map<String, Object> usage = Map.of("promptTokenCount", reply.inputTokens(),
                "candidatesTokenCount", reply.outputTokens(), "totalTokenCount", reply.inputTokens() + reply.outputTokens());
        if (!path.endsWith(":streamGenerateContent")) {
            call.json(200, response(model, parts(reply, reply.text()), usage));
            return;
        }
        List<Object> events = new ArrayList<>();
        List<String> pieces = reply.pieces();
        for (int i = 0; i < pieces.size() - 1; i++) {
            events.add(response(model, List.of(Map.of("text", pieces.get(i))), null));
        }
        events.add(response(model, parts(reply, pieces.isEmpty() ? null : pieces.get(pieces.size() - 1)), usage));
        call.sse(events, false);
    }

    /** A function call part, or a text part. */
    private static List<Object> parts(Reply reply, String text) {
        return List.of(reply.isToolCall()
                ? Map.of("functionCall", Map.of("name", reply.toolName(), "args", reply.toolArguments()))
                : Map.of("text", text == null ? "" : text));
    }

    /** A GenerateContentResponse; usage only on the last frame of a stream. */
    private static Map<String, Object> response(String model, List<Object> parts, Map<String, Object> usage) {
        Map<String, Object> candidate = new HashMap<>(Map.of("index", 0, "content", Map.of("role", "model", "parts", parts)));
        Map<String, Object> response = new HashMap<>(Map.of("candidates", List.of(candidate), "modelVersion", model));
        if (usage != null) {
            // finishReason is always STOP here; Gemini also reports MAX_TOKENS, SAFETY and other
            // reasons.
            candidate.put("finishReason", "STOP");
            response.put("usageMetadata", usage);
        }
        return response;
    }

    /** The text parts joined with spaces. */
    private static String textOf(Object parts) {
        List<String> texts = new ArrayList<>();
        for (Object part : parts instanceof List<?> list ? list : List.of()) {
            if (part instanceof Map<?, ?> p && p.get("text") instanceof String text) {
                texts.add(text);
            }
        }
        return String.join(" ", texts);
    }

    private static String errorStatus(int status) {
        return switch (status) {
            case 401 -> "UNAUTHENTICATED";
            case 403 -> "PERMISSION_DENIED";
            case 404 -> "NOT_FOUND";
            case 429 -> "RESOURCE_EXHAUSTED";
            case 503 -> "UNAVAILABLE";
            case 504 -> "DEADLINE_EXCEEDED";
            default -> status >= 500 ? "INTERNAL" : "INVALID_ARGUMENT";
        };
    }
}
