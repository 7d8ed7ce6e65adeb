/*
 * Sends one chat turn to Replicate. It flattens the system prompt, history and message into a
 * single text prompt, submits a prediction, polls the prediction's get URL with a growing delay
 * until it reaches a terminal status, and returns the output as text. The constructor splits the
 * model identifier into owner, name and optional version once. runPrediction uses those parts to
 * build the submit URL and body. pollForCompletion hands back the terminal payload as a JSON
 * string, and extractOutput parses it again to raise on failure or to join the output pieces.
 * streamChat reuses chat and emits the whole answer as at most one element.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReplicateClient extends AbstractLLMClient {

    private static final String DEFAULT_BASE_URL = "https://api.replicate.com/v1";

    /**
     * The first sleep before a poll; each later sleep doubles, capped by MAX_POLL_INTERVAL_MILLIS,
     * giving 500, 1000, 2000, 4000, 8000, 16000, 30000, 30000 and so on.
     */
    private static final long INITIAL_POLL_INTERVAL_MILLIS = 500L;

    private static final long MAX_POLL_INTERVAL_MILLIS = 30_000L;

    /**
     * The ten-minute budget is counted from when polling starts and is checked before each sleep.
     * The real wait can therefore run past it by up to one sleep plus one request.
     */
    private static final long OVERALL_POLL_TIMEOUT_MILLIS = 600_000L;

    private static final String KEY_VERSION = "version";
    private static final String KEY_INPUT = "input";
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TOP_P = "top_p";
    /**
     * The token cap is sent under this key inside the input object.
     */
    private static final String KEY_MAX_TOKENS = "max_new_tokens";

    private static final String KEY_STATUS = "status";
    private static final String KEY_OUTPUT = "output";
    private static final String KEY_ERROR = "error";
    private static final String KEY_URLS = "urls";
    private static final String KEY_URL_GET = "get";
    /**
     * Only these three statuses stop polling. Any other value, including a missing status read as
     * "", keeps the loop going.
     */
    private static final String STATUS_SUCCEEDED = "succeeded";
    private static final String STATUS_FAILED = "failed";
    private static final String STATUS_CANCELED = "canceled";

    private final String modelOwner;
    private final String modelName;
    /**
     * Null when the identifier has no ":version" suffix; the request body then carries no version
     * key.
     */
    private final String pinnedVersion;

    public ReplicateClient(String model) {
        // Defaults are temperature 0.7, with topP and the token cap left null. The base URL and
        // key are also null here, and are handed to the superclass together with the key's
        // environment variable name and the default base URL.
        this(null, model, 0.7f, null, null, null);
    }

    public ReplicateClient(String model, float temperature) {
        this(null, model, temperature, null, null, null);
    }

    public ReplicateClient(String model, float temperature, Integer maxTokens) {
        this(null, model, temperature, null, maxTokens, null);
    }

    public ReplicateClient(String model, float temperature, Float topP, Integer maxTokens) {
        this(null, model, temperature, topP, maxTokens, null);
    }

    public ReplicateClient(String baseUrl, String model, float temperature,
                            Integer maxTokens, String apiKey) {
        this(baseUrl, model, temperature, null, maxTokens, apiKey);
    }

    public ReplicateClient(String baseUrl, String model, float temperature, Float topP,
                            Integer maxTokens, String apiKey) {
        super(model, temperature, topP, maxTokens, apiKey,
                "REPLICATE_API_KEY", DEFAULT_BASE_URL, baseUrl);
        requireApiKey("Replicate", "REPLICATE_API_KEY");

        // A malformed identifier throws IllegalArgumentException here, so no client is built.
        String[] parts = parseModelIdentifier(model);
        this.modelOwner = parts[0];
        this.modelName = parts[1];
        this.pinnedVersion = parts[2];

        logInitialization("owner=" + modelOwner + " name=" + modelName
                + (pinnedVersion != null ? " version=" + pinnedVersion : " version=latest"));
    }

    /**
     * Splits at the first '/' and then at the first ':' after it. "meta/llama" gives [meta, llama,
     * null], and "meta/llama:abc" gives [meta, llama, abc]. "/x", "meta/", "meta/:v" and "meta/x:"
     * are all rejected. Further slashes stay in the name, and anything after the first colon
     * becomes the version.
     */
    private static String[] parseModelIdentifier(String model) {
        int slash = model.indexOf('/');
        if (slash <= 0 || slash == model.length() - 1) {
            throw new IllegalArgumentException(
                    "Replicate model identifier must be 'owner/name' or "
                            + "'owner/name:version', got: " + model);
        }
        String owner = model.substring(0, slash);
        String rest = model.substring(slash + 1);
        int colon = rest.indexOf(':');
        if (colon < 0) {
            return new String[] { owner, rest, null };
        }
        if (colon == 0 || colon == rest.length() - 1) {
            throw new IllegalArgumentException(
                    "Replicate model version, if specified, must be non-empty: " + model);
        }
        return new String[] { owner, rest.substring(0, colon), rest.substring(colon + 1) };
    }

    @Override
    protected String providerId() {
        return "replicate";
    }

    /** This client never sends tools, so it does not offer function calling. */
    @Override
    public LLMCapabilities getCapabilities() {
        return LLMCapabilities.forClient(this, false);
    }

    @Override
    public ChatResponse chat(String message,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        try {
            // A typed LLMException passes through; any other failure, including a poll timeout or
            // an interrupted sleep, is wrapped in LLMException. The log records only the class.
            String prompt = renderPromptFromHistory(message, systemPrompt, history);
            // Blocks until the prediction reaches a terminal status or polling times out.
            String predictionResultJson = runPrediction(prompt);
            String output = extractOutput(predictionResultJson);
            return ChatResponse.textOnly(output);
        } catch (LLMException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error calling Replicate prediction API: errorType={}",
                    e.getClass().getName());
            throw new LLMException("Failed to call Replicate prediction API", e);
        }
    }

    @Override
    public Stream<String> streamChat(String message,
                                      Optional<String> systemPrompt,
                                      Optional<List<Map<String, Object>>> history,
                                      Optional<List<Map<String, Object>>> tools) {
        // Runs the full blocking chat and then wraps the result, so nothing is emitted until the
        // whole answer is back. A null or empty answer yields an empty stream.
        ChatResponse response = chat(message, systemPrompt, history, tools);
        String content = response.getContent();
        return (content == null || content.isEmpty())
                ? Stream.empty()
                : Stream.of(content);
    }

    /**
     * With system "Be brief", history [{role:user, content:hi}, {role:assistant, content:hello}]
     * and message "How?", the result is "System: Be brief\n\nUser: hi\n\nAssistant: hello\n\nUser:
     * How?\n\nAssistant:". Turns that lack a role or content are dropped silently.
     */
    private String renderPromptFromHistory(String message,
                                            Optional<String> systemPrompt,
                                            Optional<List<Map<String, Object>>> history) {
        StringBuilder sb = new StringBuilder();
        systemPrompt.ifPresent(sp ->
                sb.append("System: ").append(sp).append("\n\n"));
        history.ifPresent(turns -> {
            for (Map<String, Object> turn : turns) {
                Object role = turn.get("role");
                Object content = turn.get("content");
                if (role == null || content == null) {
                    continue;
                }
                sb.append(capitalise(role.toString())).append(": ")
                        .append(content).append("\n\n");
            }
        });
        // Ending on "Assistant:" leaves the prompt open for the model's reply.
        sb.append("User: ").append(message).append("\n\n").append("Assistant:");
        return sb.toString();
    }

    /**
     * Only the first character changes: "user" becomes "User", "ASSISTANT" stays as it is, and an
     * empty string is returned unchanged.
     */
    private static String capitalise(String s) {
        if (s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String runPrediction(String prompt) throws IOException, InterruptedException {
        // Temperature is always sent; topP and the token cap are sent only when set. Because this
        // is a HashMap, the key order in the JSON is unspecified.
        Map<String, Object> input = new HashMap<>();
        input.put(KEY_PROMPT, prompt);
        input.put(KEY_TEMPERATURE, temperature);
        if (topP != null) {
            input.put(KEY_TOP_P, topP);
        }
        if (maxTokens != null) {
            input.put(KEY_MAX_TOKENS, maxTokens);
        }

        Map<String, Object> body = new HashMap<>();
        // Without a pinned version the body holds only the input, and the model-scoped endpoint
        // chooses which version runs.
        if (pinnedVersion != null) {
            body.put(KEY_VERSION, pinnedVersion);
        }
        body.put(KEY_INPUT, input);

        String jsonBody = objectMapper.writeValueAsString(body);
        // Built as {baseUrl}/models/{owner}/{name}/predictions.
        String submitUrl = baseUrl + "/models/" + modelOwner + "/" + modelName + "/predictions";

        Request submitRequest = new Request.Builder()
                .url(submitUrl)
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                .build();

        Map<String, Object> initial;
        // try-with-resources closes the response after its body has been read in full.
        try (Response response = executeRequest(submitRequest, "Replicate")) {
            initial = objectMapper.readValue(response.body().string(),
                    new TypeReference<Map<String, Object>>() {});
        }
        // The submit response may already be terminal, in which case no poll request is sent.
        return pollForCompletion(initial);
    }

    /**
     * Returns the terminal payload serialised back to JSON for extractOutput. urls.get is needed
     * only when the first response is not yet terminal.
     */
    private String pollForCompletion(Map<String, Object> initial) throws IOException, InterruptedException {
        Object statusObj = initial.get(KEY_STATUS);
        String status = statusObj != null ? statusObj.toString() : "";
        if (isTerminal(status)) {
            return objectMapper.writeValueAsString(initial);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> urls = (Map<String, Object>) initial.get(KEY_URLS);
        if (urls == null || urls.get(KEY_URL_GET) == null) {
            throw new IOException("Replicate prediction response missing urls.get, can't poll: " + initial);
        }
        String pollUrl = urls.get(KEY_URL_GET).toString();

        long startTime = System.currentTimeMillis();
        long pollInterval = INITIAL_POLL_INTERVAL_MILLIS;
        while (true) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Checked before each sleep, so a timeout reports the last status seen.
            if (elapsed > OVERALL_POLL_TIMEOUT_MILLIS) {
                throw new IOException("Replicate prediction did not complete within "
                        + OVERALL_POLL_TIMEOUT_MILLIS + "ms (status=" + status + ")");
            }
            Thread.sleep(pollInterval);
            // The delay grows only after the sleep, so the first poll waits the initial 500 ms.
            pollInterval = Math.min(pollInterval * 2, MAX_POLL_INTERVAL_MILLIS);

            Request pollRequest = new Request.Builder()
                    .url(pollUrl)
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Accept", "application/json")
                    .get()
                    .build();

            Map<String, Object> payload;
            try (Response response = executeRequest(pollRequest, "Replicate")) {
                payload = objectMapper.readValue(response.body().string(),
                        new TypeReference<Map<String, Object>>() {});
            }
            // A missing status reads as "" and polling continues.
            status = payload.getOrDefault(KEY_STATUS, "").toString();
            if (isTerminal(status)) {
                return objectMapper.writeValueAsString(payload);
            }
        }
    }

    private static boolean isTerminal(String status) {
        return STATUS_SUCCEEDED.equals(status)
                || STATUS_FAILED.equals(status)
                || STATUS_CANCELED.equals(status);
    }

    /**
     * Parses the terminal JSON again. Failed or canceled predictions raise an IOException that
     * includes the error field if one is present, and chat wraps it in LLMException.
     */
    private String extractOutput(String predictionResultJson) throws IOException {
        Map<String, Object> payload = objectMapper.readValue(predictionResultJson,
                new TypeReference<Map<String, Object>>() {});
        String status = payload.getOrDefault(KEY_STATUS, "").toString();
        if (STATUS_FAILED.equals(status) || STATUS_CANCELED.equals(status)) {
            Object error = payload.get(KEY_ERROR);
            throw new IOException("Replicate prediction " + status
                    + (error != null ? ": " + error : ""));
        }
        Object output = payload.get(KEY_OUTPUT);
        if (output == null) {
            return "";
        }
        // A string output is returned as is.
        if (output instanceof String) {
            return (String) output;
        }
        // A list is joined with no separator and its null entries are skipped, so ["Hel", "lo",
        // null, "!"] becomes "Hello!".
        if (output instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object piece : (List<?>) output) {
                if (piece != null) {
                    sb.append(piece);
                }
            }
            return sb.toString();
        }
        // Any other shape, such as an object or a number, is returned as JSON text.
        return objectMapper.writeValueAsString(output);
    }

    /**
     * Package-private accessors for the parts parsed from the model identifier.
     */
    String getModelOwner() {
        return modelOwner;
    }

    String getModelName() {
        return modelName;
    }

    String getPinnedVersion() {
        return pinnedVersion;
    }
}
