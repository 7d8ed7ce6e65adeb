/*
 * Gemini chat client that turns a message made of text, image, audio and video parts, plus an
 * optional system prompt, history and tool definitions, into a Gemini JSON request. The blocking
 * path posts to generateContent and the streaming path posts to streamGenerateContent with
 * server-sent events. Both paths check the API key once, then rebuild and send the request inside
 * a RetryUtils loop governed by shouldRetry. Replies come back as generic maps. The blocking path
 * gathers text, tool calls and token usage, while the streaming path turns each data line into a
 * text piece and hands its usage to a sink. listModels reads the model catalog using the same key
 * header.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.ModelInfo;
import com.zalsavan.models.chat.AudioPart;
import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.models.chat.ImagePart;
import com.zalsavan.models.chat.TextPart;
import com.zalsavan.models.chat.VideoPart;
import com.zalsavan.utils.HttpClientFactory;
import com.zalsavan.utils.RetryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Google Gemini AI client implementation.
 */
public class GeminiClient extends AbstractLLMClient {
  private static final String DEFAULT_BASE_URL =
      "https://generativelanguage.googleapis.com";
  /**
   * The API key travels only in this header, on chat, streaming and listModels calls alike; none
   * of the URLs built here contain it.
   */
  private static final String API_KEY_HEADER =
      "x-goog-api-key";
  // Shared LLM client with HTTP and HTTPS redirects disabled.
  private static final OkHttpClient NO_REDIRECTS =
      HttpClientFactory.getLLMClient()
          .newBuilder()
          .followRedirects(false)
          .followSslRedirects(false)
          .build();

  private static final String DEFAULT_MODEL =
      "gemini-2.5-flash";
  private static final String KEY_CONTENTS =
      "contents";
  private static final String KEY_ROLE = "role";
  private static final String KEY_PARTS = "parts";
  private static final String KEY_TEXT = "text";
  private static final String KEY_INLINE_DATA =
      "inlineData";
  private static final String KEY_MIME_TYPE =
      "mimeType";
  private static final String KEY_DATA = "data";
  private static final String KEY_GENERATION_CONFIG =
      "generationConfig";
  private static final String KEY_TEMPERATURE =
      "temperature";
  private static final String KEY_TOP_P =
      "topP"; // Gemini uses camelCase
  private static final String KEY_MAX_OUTPUT_TOKENS =
      "maxOutputTokens"; // camelCase
  private static final String KEY_TOOLS =
      "tools";
  private static final String KEY_FUNCTION_DECLARATIONS =
      "functionDeclarations"; // camelCase
  private static final String KEY_CANDIDATES =
      "candidates";
  private static final String KEY_CONTENT =
      "content";
  private static final String KEY_FUNCTION_CALL =
      "functionCall"; // camelCase
  private static final String KEY_NAME =
      "name";
  private static final String KEY_ARGS =
      "args";
  private static final String ROLE_USER =
      "user";
  private static final String ROLE_MODEL =
      "model";

  /**
   * Every shorter constructor delegates to the six-argument one, using temperature 0.7 and null
   * for whatever it omits, and leaves a null key or base URL for the superclass to resolve from
   * the names and defaults passed there.
   */
  public GeminiClient() {
    this(null, DEFAULT_MODEL, 0.7f, null, null, null);
  }

  public GeminiClient(String model) {
    this(null, model, 0.7f, null, null, null);
  }

  public GeminiClient(String model, float temperature) {
    this(null, model, temperature, null, null, null);
  }

  public GeminiClient(String model, float temperature, String apiKey) {
    this(null, model, temperature, null, null, apiKey);
  }

  public GeminiClient(String model, float temperature, Float topP, Integer maxTokens) {
    this(null, model, temperature, topP, maxTokens, null);
  }

  public GeminiClient(
      String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
    this(baseUrl, model, temperature, null, maxTokens, apiKey);
  }

  public GeminiClient(
      String baseUrl,
      String model,
      float temperature,
      Float topP,
      Integer maxTokens,
      String apiKey) {
    // NO_REDIRECTS is passed as the HTTP client, so a redirect reply is handed back as it is
    // instead of being followed.
    super(
        model,
        temperature,
        topP,
        maxTokens,
        apiKey,
        "GEMINI_API_KEY",
        DEFAULT_BASE_URL,
        baseUrl,
        NO_REDIRECTS);
    // This check and the log run after super, because only then are the key, model and URL fields
    // it set available.
    requireApiKey("Gemini", "GEMINI_API_KEY");
    logInitialization();
  }

  @Override
  protected String providerId() {
    return "gemini";
  }

  @Override
  protected boolean isRetriableError(int statusCode) {
    // A 429 and every 5xx status are retriable, while other 4xx codes such as 400 or 401 are not,
    // since resending the same request would get the same answer.
    return statusCode == 429
        || statusCode >= 500;
  }

  @Override
  protected boolean shouldRetry(Exception e) {
    // Refused connections and socket timeouts always retry. Other IOExceptions retry only if their
    // message contains one of three case-sensitive phrases, so "Rate Limit" would not match.
    // Exceptions that are not IOExceptions never retry.
    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
      return true;
    }
    if (e instanceof IOException) {
      String message = e.getMessage();
      return message != null
          && (message.contains("Retriable")
              || message.contains("rate limit")
              || message.contains("timeout"));
    }
    return false;
  }

  @Override
  public ChatResponse chat(
      String message,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools) {
    // The string is wrapped as a single TextPart so that text-only and multimodal calls share one
    // request builder.
    return chat(List.of(new TextPart(message)), systemPrompt, history, tools);
  }

  @Override
  public ChatResponse chat(
      List<ContentPart> messageParts,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools) {
    try {
      // The key is stripped and validated once, before the retry loop, so a malformed key fails at
      // once with an LLMException instead of being retried.
      String key = headerSafeKey();
      return RetryUtils.executeWithRetry(
          () -> {
            // The request is built inside the lambda, so every retry attempt serializes and sends
            // a fresh body from the same inputs.
            Map<String, Object> requestBody =
                buildChatRequest(messageParts, systemPrompt, history, tools);
            String jsonBody = objectMapper.writeValueAsString(requestBody);

            // For example, base URL B and model m give B/v1beta/models/m:generateContent.
            String url = String.format("%s/v1beta/models/%s:generateContent", baseUrl, model);

            Request request =
                new Request.Builder()
                    .url(url)
                    .header(API_KEY_HEADER, key)
                    .post(
                        RequestBody.create(jsonBody, MediaType.parse("application/json")))
                    .build();

            // try-with-resources closes the response on every return or throw.
            try (Response response = executeRequest(request, "Gemini")) {
              // The whole reply is read into memory and mapped to nested maps and lists before any
              // field is looked at.
              Map<String, Object> responseMap =
                  objectMapper.readValue(
                      response.body().string(), new TypeReference<Map<String, Object>>() {});
              return parseChatResponse(responseMap);
            }
          },
          maxRetries,
          initialRetryDelay,
          this::shouldRetry,
          "Gemini Multimodal Chat API");
    } catch (LLMException e) {
      // An LLMException passes through unchanged, so errors raised by headerSafeKey or inside the
      // call are not wrapped twice. Anything else is logged by class name only, keeping message
      // text out of the log, and then wrapped.
      throw e;
    } catch (Exception e) {
      logger.error("Error calling Gemini chat API: errorType={}", e.getClass().getName());
      throw new LLMException("Failed to call Gemini chat API", e);
    }
  }

  @Override
  public Stream<String> streamChat(
      String message,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools) {
    // Route through the multimodal streaming implementation with a usage sink.
    return streamChatInternal(
        List.of(new TextPart(message)), systemPrompt, history, tools, ProviderStreams.usageSink(this));
  }

  /** Streams chat chunks with token usage attached. */
  @Override
  public Stream<ChatChunk> streamChatWithSpec(
      String message,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools) {
    // The supplier postpones the streamChat call until withUsage invokes it, which lets
    // ProviderStreams attach usage to the chunks it emits.
    return ProviderStreams.withUsage(
        getModel(), this, () -> streamChat(message, systemPrompt, history, tools));
  }

  @Override
  public Stream<String> streamChat(
      List<ContentPart> messageParts,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools) {
    return streamChatInternal(
        messageParts, systemPrompt, history, tools, ProviderStreams.usageSink(this));
  }

  /**
   * Usage found in any chunk goes to usageSink. The caller must close the returned stream, because
   * the HTTP response is released only in onClose.
   */
  private Stream<String> streamChatInternal(
      List<ContentPart> messageParts,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools,
      Consumer<ChatUsage> usageSink) {
    try {
      String key = headerSafeKey();
      return RetryUtils.executeWithRetry(
          () -> {
            Map<String, Object> requestBody =
                buildChatRequest(messageParts, systemPrompt, history, tools);
            String jsonBody = objectMapper.writeValueAsString(requestBody);

            // alt=sse asks for server-sent events, which is why the lines below are filtered on
            // their "data: " prefix.
            String url =
                String.format(
                    "%s/v1beta/models/%s:streamGenerateContent?alt=sse", baseUrl, model);

            Request request =
                new Request.Builder()
                    .url(url)
                    .header(API_KEY_HEADER, key)
                    .post(RequestBody.create(jsonBody, MediaType.parse("application/json")))
                    .build();

            // The response is not in try-with-resources because the stream reads its body lazily
            // after this lambda returns. Retry therefore covers only sending the request, and
            // errors while reading lines later are not retried.
            Response response = executeRequest(request, "Gemini");

            ResponseBody body = response.body();
            BufferedReader reader =
                new BufferedReader(
                    new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8));

            // Only SSE data lines are kept, their 6-character "data: " prefix is dropped and a
            // "[DONE]" marker is skipped. For example, a line of "data: " followed by a JSON
            // object becomes just the JSON. Blank separator lines never pass the first filter.
            return reader
                .lines()
                .filter(line -> line.startsWith("data: "))
                .map(line -> line.substring(6))
                .filter(line -> !line.equals("[DONE]"))
                .map(
                    line -> {
                      try {
                        Map<String, Object> chunk =
                            objectMapper.readValue(
                                line, new TypeReference<Map<String, Object>>() {});
                        // Report any usage metadata in the chunk before extracting text.
                        ProviderStreams.reportGeminiUsage(chunk, usageSink);
                        return extractTextFromChunk(chunk);
                      } catch (IOException e) {
                        logger.warn("Error parsing streaming chunk: {}", e.getClass().getName());
                        // A malformed chunk is logged by type and becomes "", which the next
                        // filter removes, so one bad line does not end the stream.
                        return "";
                      }
                    })
                .filter(s -> !s.isEmpty())
                .onClose(
                    () -> {
                      try {
                        // Closing the reader and the response releases the body stream and the
                        // connection. Close errors are logged at debug level and never rethrown.
                        reader.close();
                        response.close();
                      } catch (IOException e) {
                        logger.debug("Error closing stream: {}", e.getClass().getName());
                      }
                    });
          },
          maxRetries,
          initialRetryDelay,
          this::shouldRetry,
          "Gemini Multimodal Stream API");
    } catch (LLMException e) {
      throw e;
    } catch (Exception e) {
      // Wrapping works as in chat, but this path writes no error log.
      throw new LLMException("Failed to call Gemini streaming API", e);
    }
  }

  /**
   * Build Gemini API request with support for function calling and multimodal content.
   */
  private Map<String, Object> buildChatRequest(
      List<ContentPart> messageParts,
      Optional<String> systemPrompt,
      Optional<List<Map<String, Object>>> history,
      Optional<List<Map<String, Object>>> tools) {
    Map<String, Object> requestBody = new HashMap<>();

    List<Map<String, Object>> contents = new ArrayList<>();

    // Add system instruction if provided (Gemini uses separate system instruction field)
    systemPrompt.ifPresent(
        prompt ->
            requestBody.put(
                "system_instruction", Map.of(KEY_PARTS, List.of(Map.of(KEY_TEXT, prompt)))));

    // Add conversation history if provided
    if (history.isPresent()) {
      // History entries need "role" and non-null String "content", since the cast and Map.of
      // reject anything else. "assistant" maps to model, and every other role, including null,
      // maps to user. Each entry becomes one text part.
      for (Map<String, Object> msg : history.get()) {
        String role = (String) msg.get("role");
        String content = (String) msg.get("content");

        // Map role to Gemini format (assistant -> model, otherwise user)
        String geminiRole =
            "assistant".equals(role) ? ROLE_MODEL : ROLE_USER;
        contents.add(Map.of(KEY_ROLE, geminiRole, KEY_PARTS, List.of(Map.of(KEY_TEXT, content))));
      }
    }

    // Build user message parts (supporting multimodal)
    List<Map<String, Object>> parts = new ArrayList<>();
    // Image, audio and video parts all become inlineData holding mimeType and data, for example
    // {"inlineData":{"mimeType":"image/png","data":...}}. A ContentPart of any other type is
    // skipped without notice.
    for (ContentPart part : messageParts) {
      if (part instanceof TextPart tp) {
        parts.add(Map.of(KEY_TEXT, tp.text()));
      } else if (part instanceof ImagePart ip) {
        parts.add(Map.of(KEY_INLINE_DATA, Map.of(KEY_MIME_TYPE, ip.mimeType(), KEY_DATA, ip.data())));
      } else if (part instanceof AudioPart ap) {
        parts.add(Map.of(KEY_INLINE_DATA, Map.of(KEY_MIME_TYPE, ap.mimeType(), KEY_DATA, ap.data())));
      } else if (part instanceof VideoPart vp) {
        parts.add(Map.of(KEY_INLINE_DATA, Map.of(KEY_MIME_TYPE, vp.mimeType(), KEY_DATA, vp.data())));
      }
    }
    // The current message always goes last as one user turn, even when parts ends up empty.
    contents.add(Map.of(KEY_ROLE, ROLE_USER, KEY_PARTS, parts));

    requestBody.put(KEY_CONTENTS, contents);

    // Set generation config
    Map<String, Object> generationConfig = new HashMap<>();
    // Temperature is always sent. topP and maxOutputTokens are sent only when set, so otherwise
    // the server's own values apply.
    generationConfig.put(KEY_TEMPERATURE, temperature);
    if (topP != null) {
      generationConfig.put(KEY_TOP_P, topP);
    }
    if (maxTokens != null) {
      generationConfig.put(KEY_MAX_OUTPUT_TOKENS, maxTokens);
    }
    requestBody.put(KEY_GENERATION_CONFIG, generationConfig);

    // Add function calling tools if provided
    if (tools.isPresent() && !tools.get().isEmpty()) {
      // An absent or empty tool list leaves out the tools key entirely.
      requestBody.put(KEY_TOOLS, convertToGeminiTools(tools.get()));
    }

    return requestBody;
  }

  /**
   * Convert OpenAI-style tool definitions into Gemini's {@code functionDeclarations} format.
   *
   * <p>Tool examples are folded into each declaration's description and then stripped
   * before the declarations are collected.
   *
   * @param tools the OpenAI-format tool definitions
   * @return a Gemini {@code tools} array carrying the folded declarations
   */
  private List<Map<String, Object>> convertToGeminiTools(List<Map<String, Object>> tools) {
    List<Map<String, Object>> folded = ToolExampleConverter.foldExamplesIntoDescriptionAndStrip(tools);
    List<Map<String, Object>> functionDeclarations = new ArrayList<>();
    for (Map<String, Object> tool : folded) {
      // Only entries with type "function" and a non-null function map are kept, and that map is
      // passed on unchanged as a declaration. For example, {"type":"function","function":F}
      // contributes F.
      if ("function".equals(tool.get("type"))) {
        @SuppressWarnings("unchecked")
        Map<String, Object> func = (Map<String, Object>) tool.get("function");
        if (func != null) {
          functionDeclarations.add(func);
        }
      }
    }
    // All declarations share one tool object. If none survive, that object is still sent with an
    // empty list.
    return List.of(Map.of(KEY_FUNCTION_DECLARATIONS, functionDeclarations));
  }

  /**
   * Parse Gemini API response including function calling and token usage.
   */
  private ChatResponse parseChatResponse(Map<String, Object> responseMap) {
    // Read token usage first so every return path (text, tool calls, or empty) carries it.
    ChatUsage usage = ProviderUsage.gemini(responseMap.get("usageMetadata"));

    // Only the first candidate is read. A missing candidate, content or parts gives empty text,
    // null tool calls and the usage already read.
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> candidates = (List<Map<String, Object>>) responseMap.get(KEY_CANDIDATES);
    if (candidates == null || candidates.isEmpty()) {
      return ChatResponse.withUsage("", null, usage);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> content = (Map<String, Object>) candidates.get(0).get(KEY_CONTENT);
    if (content == null) {
      return ChatResponse.withUsage("", null, usage);
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> parts = (List<Map<String, Object>>) content.get(KEY_PARTS);
    if (parts == null || parts.isEmpty()) {
      return ChatResponse.withUsage("", null, usage);
    }

    StringBuilder textBuilder = new StringBuilder();
    List<ChatResponse.ToolCall> toolCalls = new ArrayList<>();

    // A part may carry text, a functionCall or both. Text pieces are joined in order with no
    // separator, so "Hel" and "lo" give "Hello".
    for (Map<String, Object> part : parts) {
      if (part.containsKey(KEY_TEXT)) {
        textBuilder.append(part.get(KEY_TEXT));
      }

      if (part.containsKey(KEY_FUNCTION_CALL)) {
        @SuppressWarnings("unchecked")
        Map<String, Object> fc = (Map<String, Object>) part.get(KEY_FUNCTION_CALL);
        // A functionCall without args gets an empty map. In this path toolCalls is an empty list,
        // not null, when no call is present.
        toolCalls.add(
            new ChatResponse.ToolCall(
                (String) fc.get(KEY_NAME),
                (Map<String, Object>) fc.getOrDefault(KEY_ARGS, Collections.emptyMap())));
      }
    }

    return ChatResponse.withUsage(textBuilder.toString(), toolCalls, usage);
  }

  /**
   * Extract text from Gemini streaming chunk.
   */
  private String extractTextFromChunk(Map<String, Object> chunk) {
    // Only the first part of the first candidate is read. A chunk whose first part is a
    // functionCall yields "", which the stream then filters out, and any cast failure also yields
    // "".
    try {
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> candidates = (List<Map<String, Object>>) chunk.get(KEY_CANDIDATES);
      if (candidates == null || candidates.isEmpty()) {
        return "";
      }

      @SuppressWarnings("unchecked")
      Map<String, Object> content = (Map<String, Object>) candidates.get(0).get(KEY_CONTENT);
      if (content == null) {
        return "";
      }

      @SuppressWarnings("unchecked")
      List<Map<String, Object>> parts = (List<Map<String, Object>>) content.get(KEY_PARTS);
      if (parts == null || parts.isEmpty()) {
        return "";
      }

      // A text value that is not a String triggers the ClassCastException handler below and counts
      // as an empty piece.
      return (String) parts.get(0).getOrDefault(KEY_TEXT, "");
    } catch (Exception e) {
      logger.debug("Error extracting text from chunk: {}", e.getClass().getName());
      return "";
    }
  }

  /**
   * This method calls httpClient directly, outside executeRequest and without retry. A non-2xx
   * status becomes an IOException carrying formatApiError text, which is then wrapped as an
   * LLMException.
   */
  public List<ModelInfo> listModels() {
    try {
      // Gemini uses x-goog-api-key header for authentication
      String url = baseUrl + "/v1beta/models";

      Request request = new Request.Builder().url(url).header(API_KEY_HEADER, headerSafeKey()).get().build();

      // try-with-resources releases the response both after the error throw and after a successful
      // parse.
      try (Response response = httpClient.newCall(request).execute()) {
        if (!response.isSuccessful()) {
          String errorBody = response.body() != null ? response.body().string() : "No error details";
          logger.error("Gemini list models API error: status={}", response.code());
          throw new IOException(formatApiError("Gemini", response.code()));
        }

        ResponseBody body = response.body();
        if (body == null) {
          throw new IOException("Response body is null");
        }

        String responseBody = body.string();
        Map<String, Object> responseMap =
            objectMapper.readValue(responseBody, new TypeReference<Map<String, Object>>() {});

        return parseModelsResponse(responseMap);
      }

    } catch (IOException e) {
      logger.error("Error listing Gemini models: errorType={}", e.getClass().getName());
      throw new LLMException("Failed to list Gemini models", e);
    }
  }

  /**
   * Validate the key against header-value rules up front, so a pasted newline or
   * non-ASCII character fails with a clear message instead of a cryptic
   * {@code IllegalArgumentException} from OkHttp.
   */
  private String headerSafeKey() {
    // strip removes surrounding whitespace, such as a trailing newline from a pasted key, so only
    // characters inside the key can fail the check.
    String key = apiKey.strip();
    try {
      // The builder is used only to run OkHttp's header-value validation and is then thrown away.
      new Headers.Builder().set(API_KEY_HEADER, key);
      return key;
    } catch (IllegalArgumentException e) {
      throw new LLMException(
          "Gemini API key has a character an HTTP header cannot carry, such as a line"
              + " break inside it or a non-ASCII character; check the key (GEMINI_API_KEY)");
    }
  }

  private List<ModelInfo> parseModelsResponse(Map<String, Object> responseMap) {
    List<ModelInfo> models = new ArrayList<>();

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> modelList =
        (List<Map<String, Object>>) responseMap.get("models");
    // A reply without a models list gives an empty, mutable list rather than null.
    if (modelList == null || modelList.isEmpty()) {
      return models;
    }

    for (Map<String, Object> modelData : modelList) {
      // Gemini returns name as "models/gemini-pro" - extract just the model name
      String name = (String) modelData.get("name");
      // "models/" is 7 characters, so "models/gemini-pro" becomes "gemini-pro". Names without that
      // prefix, and null, pass through unchanged.
      String modelId = name != null && name.startsWith("models/") ? name.substring(7) : name;

      String displayName = (String) modelData.get("displayName");
      String description = (String) modelData.get("description");
      // Gemini uses inputTokenLimit for context length
      Integer inputTokenLimit = null;
      if (modelData.get("inputTokenLimit") != null) {
        // The value goes through Number because JSON mapping may produce an Integer or a Long.
        inputTokenLimit = ((Number) modelData.get("inputTokenLimit")).intValue();
      }

      // Gemini doesn't use the standard "owned_by" field, so we use "google"
      ModelInfo.Builder builder = ModelInfo.builder(modelId, "gemini").ownedBy("google");

      // Use displayName as description if available
      if (displayName != null) {
        // displayName is preferred, so description is used only when displayName is absent, and
        // the two are never combined.
        builder.description(displayName);
      } else if (description != null) {
        builder.description(description);
      }

      if (inputTokenLimit != null) {
        builder.contextLength(inputTokenLimit);
      }

      models.add(builder.build());
    }

    return models;
  }
}
