/*
 * The prediction is finished before the 201 answer goes out, so a GET for it says succeeded at
 * once, whereas Replicate runs it in the background and passes through starting and processing.
 */
package com.zalsavan.stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN: Replicate predictions. {@code POST .../models/{owner}/{name}/predictions} with
 * {@code input.prompt} (the chat flattened to "System: ...\n\nUser: ...\n\nAssistant:") computes
 * the reply at once, keeps it, and answers a "starting" prediction whose {@code urls.get} points
 * back here; {@code GET .../predictions/{id}} then answers it as "succeeded".
 */
final class ReplicateFormat {

    private static final Map<String, Map<String, Object>> PREDICTIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private ReplicateFormat() {}

    @SuppressWarnings("unchecked")
    static void handle(ProviderStandIn.Call call) throws Exception {
        String path = call.path();
        int models = path.indexOf("/models/");
        if ("GET".equals(call.method())) {
            Map<String, Object> prediction = PREDICTIONS.get(path.substring(path.lastIndexOf('/') + 1));
            call.json(prediction == null ? 404 : 200, prediction == null ? Map.of("detail", "Not found.") : prediction);
            return;
        }
        if (models < 0) {
            call.json(404, Map.of("detail", "Not found."));
            return;
        }
        String model = path.substring(models + "/models/".length(), path.length() - "/predictions".length());
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, Map.of("title", "Stand-in failure", "status", status,
                    "detail", "Stand-in failure " + status + " for model " + model));
            return;
        }
        Map<String, Object> input = call.jsonBody().get("input") instanceof Map<?, ?> m
                ? new HashMap<>((Map<String, Object>) m) : Map.of();
        String prompt = String.valueOf(input.getOrDefault("prompt", ""));
        String system = prompt.startsWith("System: ") && prompt.contains("\n\n")
                ? prompt.substring("System: ".length(), prompt.indexOf("\n\n")) : null;
        int userAt = prompt.lastIndexOf("User: ");
        int end = prompt.lastIndexOf("\n\nAssistant:");
        String user = userAt < 0 ? prompt : prompt.substring(userAt + "User: ".length(), end > userAt ? end : prompt.length());
        String earlier = userAt < 0 ? "" : prompt.substring(system == null ? 0 : prompt.indexOf("\n\n"), userAt);
        Reply reply = Reply.to(Conversation.read(model, system, List.of(earlier), user, List.of(), null, false, null, 0));

        String id = "stand-in-" + NEXT_ID.getAndIncrement();
        String get = call.baseUrl + path.substring(0, models) + "/predictions/" + id;
        PREDICTIONS.put(id, Map.of("id", id, "model", model, "input", input, "status", "succeeded",
                "output", reply.pieces(), "urls", Map.of("get", get),
                "metrics", Map.of("input_token_count", reply.inputTokens(), "output_token_count", reply.outputTokens())));
        call.json(201, Map.of("id", id, "model", model, "input", input, "status", "starting", "urls", Map.of("get", get)));
    }
}
