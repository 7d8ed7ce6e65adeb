/*
 * Sends audio to an OpenAI-style speech endpoint over HTTP and turns the reply into text or a
 * structured result. The constructors settle the model, base URL and API key once, falling back to
 * environment values. `transcribe` and `translate` each build a multipart form inside a retry
 * block, post it, check the status and parse the body according to the chosen `ResponseFormat`.
 * The nested option builders feed those form fields, and `TranscriptionResult` carries what a
 * transcription parse yields. Every failure, from a size check to an HTTP error or a bad JSON
 * body, leaves the public methods as an `LLMException`.
 */
package com.zalsavan.llm.audio;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.exceptions.LLMException;
import com.zalsavan.models.chat.AudioPart;
import com.zalsavan.utils.HttpClientFactory;
import com.zalsavan.utils.RetryUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for OpenAI Whisper API (speech-to-text).
 * Supports transcription and translation of audio files.
 *
 * <p>Usage:</p>
 * <pre>{@code
 * WhisperClient whisper = new WhisperClient();
 *
 * // Simple transcription
 * String text = whisper.transcribe(new File("audio.mp3"));
 *
 * // With options
 * AudioPart audio = AudioPart.fromFile(new File("audio.wav"));
 * TranscriptionResult result = whisper.transcribe(audio,
 *     TranscriptionOptions.builder()
 *         .language("en")
 *         .responseFormat(ResponseFormat.VERBOSE_JSON)
 *         .build());
 *
 * // Translation (to English)
 * String english = whisper.translate(new File("foreign-audio.mp3"));
 * }</pre>
 *
 * <p>Maximum file size: 25 MB</p>
 *
 * @see AudioPart
 */
public class WhisperClient {
    private static final Logger logger = LoggerFactory.getLogger(WhisperClient.class);

    private static final String DEFAULT_BASE_URL = "https://api.openai.com/v1";
    private static final String DEFAULT_MODEL = "whisper-1";
    /**
     * Passed with INITIAL_RETRY_DELAY to RetryUtils by both request methods; how attempts and
     * delays are spaced is decided there.
     */
    private static final int MAX_RETRIES = 3;
    private static final Duration INITIAL_RETRY_DELAY = Duration.ofSeconds(1);
    /**
     * 25 * 1024 * 1024 is 26,214,400 bytes, computed in int and widened to long. The check is
     * strictly greater-than, so a payload of exactly 26,214,400 bytes is still sent.
     */
    private static final long MAX_FILE_SIZE = 25 * 1024 * 1024; // 25 MB

    /**
     * One HTTP client is fetched at class load and shared by every instance and every call.
     */
    private static final OkHttpClient HTTP_CLIENT = HttpClientFactory.getLLMClient();

    private final String baseUrl;
    private final String model;
    /**
     * Sent as a Bearer token in the Authorization header of each request.
     */
    private final String apiKey;
    private final ObjectMapper objectMapper;

    /**
     * Create a Whisper client with default settings and whisper-1 model.
     *
     * @throws IllegalStateException if OPENAI_API_KEY is not set
     */
    public WhisperClient() {
        this(DEFAULT_MODEL);
    }

    /**
     * Create a Whisper client with the specified model.
     *
     * @param model The model to use (default: whisper-1)
     * @throws IllegalStateException if OPENAI_API_KEY is not set
     */
    public WhisperClient(String model) {
        // Passing null for both URL and key makes the full constructor read both from the
        // environment.
        this(null, model, null);
    }

    /**
     * Create a Whisper client with full configuration.
     *
     * @param baseUrl  API base URL
     * @param model    The model to use
     * @param apiKey   OpenAI API key
     */
    public WhisperClient(String baseUrl, String model, String apiKey) {
        // Only null falls back to the default; an empty string is kept as the model name.
        this.model = (model != null) ? model : DEFAULT_MODEL;
        this.objectMapper = new ObjectMapper();

        // Resolve base URL
        if (baseUrl != null && !baseUrl.isBlank()) {
            this.baseUrl = baseUrl;
        } else {
            String envBaseUrl = EnvLoader.get("OPENAI_BASE_URL");
            this.baseUrl = (envBaseUrl != null && !envBaseUrl.isEmpty()) ? envBaseUrl : DEFAULT_BASE_URL;
        }

        // Resolve API key
        if (apiKey != null && !apiKey.isEmpty()) {
            this.apiKey = apiKey;
        } else {
            String envKey = EnvLoader.get("OPENAI_API_KEY");
            if (envKey == null || envKey.isEmpty()) {
                throw new IllegalStateException("OPENAI_API_KEY environment variable is not set");
            }
            this.apiKey = envKey;
        }

        logger.debug("Initialized Whisper client with model: {}", this.model);
    }

    /**
     * Transcribe an audio file to text.
     *
     * @param file Audio file (mp3, wav, m4a, etc.)
     * @return Transcribed text
     */
    public String transcribe(File file) {
        // Uses the default JSON format, so the returned string is the reply's "text" field, or
        // null if the reply had none.
        return transcribe(AudioPart.fromFile(file), TranscriptionOptions.defaults()).getText();
    }

    /**
     * Transcribe an audio part with default options.
     *
     * @param audio Audio content
     * @return Transcription result with text and metadata
     */
    public TranscriptionResult transcribe(AudioPart audio) {
        return transcribe(audio, TranscriptionOptions.defaults());
    }

    /**
     * Transcribe an audio part with custom options.
     *
     * @param audio   Audio content
     * @param options Transcription options
     * @return Transcription result
     */
    public TranscriptionResult transcribe(AudioPart audio, TranscriptionOptions options) {
        try {
            // All request building sits inside the retried lambda, so each attempt reads the audio
            // bytes again and builds a fresh form and request.
            return RetryUtils.executeWithRetry(() -> {
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("model", model);

                // Add audio file
                byte[] audioBytes = audio.getBytes();
                // This check runs inside the lambda. Its IllegalArgumentException reaches the
                // outer catch and leaves as an LLMException, just like a network error.
                if (audioBytes.length > MAX_FILE_SIZE) {
                    throw new IllegalArgumentException("Audio file exceeds 25MB limit");
                }

                // The MIME type picks both the file name and the part's Content-Type. For example,
                // "audio/mpeg" gives "audio.mp3" sent as audio/mpeg.
                String filename = "audio." + getExtension(audio.mimeType());
                bodyBuilder.addFormDataPart("file", filename,
                    RequestBody.create(audioBytes, MediaType.parse(audio.mimeType())));

                // Add optional parameters
                options.getLanguage().ifPresent(lang -> bodyBuilder.addFormDataPart("language", lang));
                options.getPrompt().ifPresent(prompt -> bodyBuilder.addFormDataPart("prompt", prompt));
                // response_format is always sent. The other options are added only when present; a
                // temperature of 0.2f is sent as the string "0.2".
                bodyBuilder.addFormDataPart("response_format", options.getResponseFormat().getValue());
                options.getTemperature().ifPresent(temp -> bodyBuilder.addFormDataPart("temperature", String.valueOf(temp)));

                // Timestamp granularities (for verbose_json)
                if (!options.getTimestampGranularities().isEmpty()) {
                    // Each entry becomes its own part under the same repeated field name. A list
                    // of ["word", "segment"] therefore adds two parts.
                    for (String granularity : options.getTimestampGranularities()) {
                        bodyBuilder.addFormDataPart("timestamp_granularities[]", granularity);
                    }
                }

                Request request = new Request.Builder()
                    .url(baseUrl + "/audio/transcriptions")
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .post(bodyBuilder.build())
                    .build();

                // try-with-resources closes the response once the body has been read and parsed.
                try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    // The body is read before the status check, so error messages can quote the
                    // server's text. A missing body is treated as "".
                    String responseStr = (body != null) ? body.string() : "";

                    if (!response.isSuccessful()) {
                        // A 429 only gets a distinct message; both branches throw IOException into
                        // the retry helper.
                        if (response.code() == 429) {
                            throw new IOException("Rate limit exceeded: " + responseStr);
                        }
                        throw new IOException("Whisper API error (HTTP " + response.code() + "): " + responseStr);
                    }

                    // Parsing runs inside the try and the lambda, so a malformed JSON body goes
                    // through the same retry and wrapping path as an HTTP error.
                    return parseTranscriptionResponse(responseStr, options.getResponseFormat());
                }
            }, MAX_RETRIES, INITIAL_RETRY_DELAY);
        } catch (Exception e) {
            // Every failure is logged once here and rethrown unchecked with the original exception
            // as its cause, so callers never see checked IOExceptions.
            logger.error("Whisper transcription failed: {}", e.getMessage());
            throw new LLMException("Transcription failed: " + e.getMessage(), e);
        }
    }

    /**
     * Translate audio to English text.
     * The audio can be in any supported language.
     *
     * @param file Audio file
     * @return English translation
     */
    public String translate(File file) {
        // The default translation options ask for JSON, so the English text is pulled from the
        // reply's "text" field.
        return translate(AudioPart.fromFile(file), TranslationOptions.defaults());
    }

    /**
     * Translate audio to English text with options.
     *
     * @param audio   Audio content
     * @param options Translation options
     * @return English translation
     */
    public String translate(AudioPart audio, TranslationOptions options) {
        try {
            // Follows the same flow as transcribe but posts to /audio/translations, and sends no
            // language or timestamp fields.
            return RetryUtils.executeWithRetry(() -> {
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("model", model);

                // Add audio file
                byte[] audioBytes = audio.getBytes();
                if (audioBytes.length > MAX_FILE_SIZE) {
                    throw new IllegalArgumentException("Audio file exceeds 25MB limit");
                }

                String filename = "audio." + getExtension(audio.mimeType());
                bodyBuilder.addFormDataPart("file", filename,
                    RequestBody.create(audioBytes, MediaType.parse(audio.mimeType())));

                // Add optional parameters (translation only has prompt, response_format, temperature)
                options.getPrompt().ifPresent(prompt -> bodyBuilder.addFormDataPart("prompt", prompt));
                bodyBuilder.addFormDataPart("response_format", options.getResponseFormat().getValue());
                options.getTemperature().ifPresent(temp -> bodyBuilder.addFormDataPart("temperature", String.valueOf(temp)));

                Request request = new Request.Builder()
                    .url(baseUrl + "/audio/translations")
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .post(bodyBuilder.build())
                    .build();

                try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    String responseStr = (body != null) ? body.string() : "";

                    if (!response.isSuccessful()) {
                        if (response.code() == 429) {
                            throw new IOException("Rate limit exceeded: " + responseStr);
                        }
                        throw new IOException("Whisper API error (HTTP " + response.code() + "): " + responseStr);
                    }

                    // Parse response
                    if (options.getResponseFormat() == ResponseFormat.JSON ||
                        options.getResponseFormat() == ResponseFormat.VERBOSE_JSON) {
                        // Both JSON formats keep only "text", so language, duration and segment
                        // data in a verbose reply are dropped here.
                        Map<String, Object> json = objectMapper.readValue(responseStr, new TypeReference<Map<String, Object>>() {});
                        return (String) json.get("text");
                    }

                    // TEXT, SRT and VTT bodies are returned verbatim, including any subtitle
                    // numbering and timing lines.
                    return responseStr;
                }
            }, MAX_RETRIES, INITIAL_RETRY_DELAY);
        } catch (Exception e) {
            logger.error("Whisper translation failed: {}", e.getMessage());
            throw new LLMException("Translation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Get the configured model name.
     *
     * @return Model name
     */
    public String getModel() {
        return model;
    }

    /**
     * The casts assume Jackson's untyped mapping, where objects become Maps, arrays become Lists
     * and strings stay Strings. Segments and words are kept as raw maps, not typed objects.
     */
    @SuppressWarnings("unchecked")
    private TranscriptionResult parseTranscriptionResponse(String responseStr, ResponseFormat format) throws IOException {
        // A TEXT, SRT or VTT body becomes the result's text unparsed, with no language, duration
        // or timestamps.
        if (format == ResponseFormat.TEXT || format == ResponseFormat.SRT || format == ResponseFormat.VTT) {
            // Plain text response
            return TranscriptionResult.textOnly(responseStr);
        }

        // JSON response
        Map<String, Object> json = objectMapper.readValue(responseStr, new TypeReference<Map<String, Object>>() {});
        // Yields null when the reply has no "text" key; a non-string value there would fail the
        // cast with ClassCastException.
        String text = (String) json.get("text");

        if (format == ResponseFormat.JSON) {
            return TranscriptionResult.textOnly(text);
        }

        // Verbose JSON with full details
        String language = (String) json.get("language");
        // Casting to Number accepts both integer and decimal JSON values, so "duration": 12
        // becomes 12.0. A missing key leaves it null, which getDuration reports as empty.
        Double duration = json.get("duration") != null ? ((Number) json.get("duration")).doubleValue() : null;
        // A missing "segments" or "words" key yields null here, which the result constructor turns
        // into an empty list.
        List<Map<String, Object>> segments = (List<Map<String, Object>>) json.get("segments");
        List<Map<String, Object>> words = (List<Map<String, Object>>) json.get("words");

        return new TranscriptionResult(text, language, duration, segments, words);
    }

    private String getExtension(String mimeType) {
        // Matches exact strings only. Any other type, such as "audio/x-wav", falls to "mp3",
        // though the part's Content-Type still carries the original MIME type.
        return switch (mimeType) {
            case "audio/mp3", "audio/mpeg" -> "mp3";
            case "audio/wav" -> "wav";
            case "audio/m4a" -> "m4a";
            case "audio/webm" -> "webm";
            case "audio/ogg" -> "ogg";
            case "audio/flac" -> "flac";
            default -> "mp3";
        };
    }

    /**
     * Create a builder for a Whisper client.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link WhisperClient}.
     */
    public static class Builder {
        private String baseUrl;
        /**
         * Fields left unset reach the constructor as null, so build() resolves the URL and key
         * from the environment and can throw IllegalStateException.
         */
        private String model = DEFAULT_MODEL;
        private String apiKey;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public WhisperClient build() {
            return new WhisperClient(baseUrl, model, apiKey);
        }
    }

    /**
     * Response format for transcription.
     */
    public enum ResponseFormat {
        /**
         * Each constant carries the exact string sent as the response_format form field.
         */
        JSON("json"),
        TEXT("text"),
        SRT("srt"),
        VERBOSE_JSON("verbose_json"),
        VTT("vtt");

        private final String value;

        ResponseFormat(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Options for transcription requests.
     */
    public static class TranscriptionOptions {
        /**
         * Values are taken from the builder at build time. The granularity list reference is
         * stored as passed, not copied.
         */
        private final String language;
        private final String prompt;
        private final ResponseFormat responseFormat;
        private final Float temperature;
        private final List<String> timestampGranularities;

        private TranscriptionOptions(Builder builder) {
            this.language = builder.language;
            this.prompt = builder.prompt;
            this.responseFormat = builder.responseFormat;
            this.temperature = builder.temperature;
            this.timestampGranularities = builder.timestampGranularities;
        }

        /**
         * Gives JSON format, no language, prompt or temperature, and an empty granularity list.
         */
        public static TranscriptionOptions defaults() {
            return builder().build();
        }

        public Optional<String> getLanguage() {
            return Optional.ofNullable(language);
        }

        public Optional<String> getPrompt() {
            return Optional.ofNullable(prompt);
        }

        public ResponseFormat getResponseFormat() {
            return responseFormat;
        }

        /**
         * Temperature is boxed so that "not set" (empty) differs from an explicit 0.0.
         */
        public Optional<Float> getTemperature() {
            return Optional.ofNullable(temperature);
        }

        public List<String> getTimestampGranularities() {
            return timestampGranularities;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String language;
            private String prompt;
            /**
             * JSON is the default, so plain builds produce a text-only result.
             */
            private ResponseFormat responseFormat = ResponseFormat.JSON;
            private Float temperature;
            /**
             * Starts as an empty list, so no timestamp fields are sent unless some are set.
             */
            private List<String> timestampGranularities = List.of();

            public Builder language(String language) {
                this.language = language;
                return this;
            }

            public Builder prompt(String prompt) {
                this.prompt = prompt;
                return this;
            }

            public Builder responseFormat(ResponseFormat format) {
                this.responseFormat = format;
                return this;
            }

            /**
             * Takes a primitive, so once a temperature is set this builder cannot clear it again.
             */
            public Builder temperature(float temperature) {
                this.temperature = temperature;
                return this;
            }

            public Builder timestampGranularities(List<String> granularities) {
                this.timestampGranularities = granularities;
                return this;
            }

            public TranscriptionOptions build() {
                return new TranscriptionOptions(this);
            }
        }
    }

    /**
     * Options for translation requests.
     */
    public static class TranslationOptions {
        /**
         * Holds only prompt, format and temperature, matching the fields that translate sends.
         */
        private final String prompt;
        private final ResponseFormat responseFormat;
        private final Float temperature;

        private TranslationOptions(Builder builder) {
            this.prompt = builder.prompt;
            this.responseFormat = builder.responseFormat;
            this.temperature = builder.temperature;
        }

        public static TranslationOptions defaults() {
            return builder().build();
        }

        public Optional<String> getPrompt() {
            return Optional.ofNullable(prompt);
        }

        public ResponseFormat getResponseFormat() {
            return responseFormat;
        }

        public Optional<Float> getTemperature() {
            return Optional.ofNullable(temperature);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String prompt;
            /**
             * JSON by default, so translate extracts the "text" field unless another format is
             * chosen.
             */
            private ResponseFormat responseFormat = ResponseFormat.JSON;
            private Float temperature;

            public Builder prompt(String prompt) {
                this.prompt = prompt;
                return this;
            }

            public Builder responseFormat(ResponseFormat format) {
                this.responseFormat = format;
                return this;
            }

            public Builder temperature(float temperature) {
                this.temperature = temperature;
                return this;
            }

            public TranslationOptions build() {
                return new TranslationOptions(this);
            }
        }
    }

    /**
     * Result of a transcription request.
     */
    public static class TranscriptionResult {
        /**
         * Text is always set from the reply. Language and duration come only from VERBOSE_JSON,
         * and segments and words are empty lists otherwise.
         */
        private final String text;
        private final String language;
        private final Double duration;
        private final List<Map<String, Object>> segments;
        private final List<Map<String, Object>> words;

        public TranscriptionResult(String text, String language, Double duration,
                                   List<Map<String, Object>> segments, List<Map<String, Object>> words) {
            this.text = text;
            this.language = language;
            this.duration = duration;
            // Null lists become empty ones, so hasSegments, hasWords and callers iterating the
            // lists need no null checks.
            this.segments = (segments != null) ? segments : List.of();
            this.words = (words != null) ? words : List.of();
        }

        /**
         * Create a result with text only.
         */
        public static TranscriptionResult textOnly(String text) {
            // Used for the TEXT, SRT, VTT and JSON formats, which carry no metadata.
            return new TranscriptionResult(text, null, null, null, null);
        }

        public String getText() {
            return text;
        }

        public Optional<String> getLanguage() {
            return Optional.ofNullable(language);
        }

        public Optional<Double> getDuration() {
            return Optional.ofNullable(duration);
        }

        public List<Map<String, Object>> getSegments() {
            return segments;
        }

        public List<Map<String, Object>> getWords() {
            return words;
        }

        /**
         * Check if segment-level timestamps are available.
         */
        public boolean hasSegments() {
            // For parsed results, this can be true only with VERBOSE_JSON when the reply contained
            // a non-empty "segments" array.
            return !segments.isEmpty();
        }

        /**
         * Check if word-level timestamps are available.
         */
        public boolean hasWords() {
            // For parsed results, this can be true only with VERBOSE_JSON when the reply contained
            // a non-empty "words" array.
            return !words.isEmpty();
        }
    }
}
