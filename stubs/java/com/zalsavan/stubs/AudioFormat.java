package com.zalsavan.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.sampled.AudioSystem;

/**
 * STAND-IN: the OpenAI audio endpoints ({@code POST .../audio/transcriptions} and
 * {@code .../audio/translations}, multipart/form-data). The uploaded file is really transcribed:
 * sox converts it to 16 kHz mono 16-bit WAV and Debian's pocketsphinx ({@code
 * pocketsphinx_continuous}, US-English model) recognises it. Translation gives the same English
 * text. The answer follows response_format: json, text, verbose_json, srt or vtt. Without the
 * tools the stand-in answers 500 with the reason.
 */
final class AudioFormat {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private AudioFormat() {}

    static void handle(ProviderStandIn.Call call) throws Exception {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        String body = at < 0 ? "" : new String(call.bytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = "audio";
        for (String part : at < 0 ? new String[0]
                : body.split(Pattern.quote("--" + type.substring(at + "boundary=".length()).replace("\"", "")))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            Matcher fileMatch = FILENAME.matcher(part.substring(0, headersEnd));
            if (fileMatch.find()) {
                fileName = fileMatch.group(1).replaceAll("[^A-Za-z0-9.]", "_");
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        // Only the model and response_format fields are read here, so language, prompt,
        // temperature and timestamp_granularities have no effect, whereas the OpenAI API applies
        // them.
        String model = fields.getOrDefault("model", "");
        int status = Reply.failureStatus(model);
        if (status > 0) {
            call.json(status, OpenAIFormat.error(status, model));
            return;
        }
        if (file == null) {
            call.json(400, Map.of("error", Map.of("message", "No audio file in a multipart/form-data body",
                    "type", "invalid_request_error", "code", "invalid_request_error")));
            return;
        }
        Path dir = Files.createTempDirectory("stand-in-audio");
        try {
            Path input = dir.resolve("upload-" + fileName);
            Path wav = dir.resolve("speech.wav");
            Files.write(input, file);
            run(dir, "sox", input.toString(), "-r", "16000", "-c", "1", "-b", "16", wav.toString());
            String recognised = run(dir, "pocketsphinx_continuous", "-infile", wav.toString(), "-time", "yes");
            double duration = AudioSystem.getAudioFileFormat(wav.toFile()).getFrameLength() / 16000.0;
            answer(call, recognised, duration, fields.getOrDefault("response_format", "json"));
        } catch (IOException e) {
            call.json(500, Map.of("error", Map.of("message", "Stand-in cannot transcribe: " + e.getMessage(),
                    "type", "server_error", "code", "server_error")));
        } finally {
            try (var files = Files.list(dir)) {
                files.forEach(f -> f.toFile().delete());
            }
            Files.delete(dir);
        }
    }

    /**
     * Reads pocketsphinx's output (with -time yes: each utterance's text on a line, then one
     * "word start end confidence" line per word) into segments and words, and answers them.
     */
    private static void answer(ProviderStandIn.Call call, String recognised, double duration, String format)
            throws IOException {
        List<Map<String, Object>> segments = new ArrayList<>();
        List<Map<String, Object>> words = new ArrayList<>();
        Map<String, Object> segment = null;
        for (String line : recognised.split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && f[1].matches("[\\d.]+") && f[2].matches("[\\d.]+")) {
                if (segment != null && !f[0].startsWith("<") && !f[0].startsWith("[")) {
                    double start = Double.parseDouble(f[1]);
                    double end = Double.parseDouble(f[2]);
                    words.add(Map.of("word", f[0].replaceAll("\\(\\d+\\)$", ""), "start", start, "end", end));
                    segment.putIfAbsent("start", start);
                    segment.put("end", end);
                }
            } else if (!line.isBlank()) {
                // Each segment here carries only id, text, start and end, while OpenAI's
                // verbose_json segments also carry seek, tokens, temperature and log-probability
                // fields.
                segment = new LinkedHashMap<>(Map.of("id", segments.size(), "text", line.trim()));
                segments.add(segment);
            }
        }
        segments.removeIf(s -> !s.containsKey("start"));
        StringBuilder text = new StringBuilder();
        StringBuilder srt = new StringBuilder();
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < segments.size(); i++) {
            Map<String, Object> s = segments.get(i);
            text.append(text.length() > 0 ? " " : "").append(s.get("text"));
            String span = time((Double) s.get("start"), ",") + " --> " + time((Double) s.get("end"), ",");
            srt.append(i + 1).append('\n').append(span).append('\n').append(s.get("text")).append("\n\n");
            vtt.append(span.replace(',', '.')).append('\n').append(s.get("text")).append("\n\n");
        }
        switch (format) {
            case "text" -> call.send(200, "text/plain", (text + "\n").getBytes(StandardCharsets.UTF_8));
            case "srt" -> call.send(200, "text/plain", srt.toString().getBytes(StandardCharsets.UTF_8));
            case "vtt" -> call.send(200, "text/vtt", vtt.toString().getBytes(StandardCharsets.UTF_8));
            // The language is always english and the words list is always included here, while
            // OpenAI detects the language and lists words only when timestamp_granularities asks
            // for them.
            case "verbose_json" -> call.json(200, Map.of("task", call.path().endsWith("translations") ? "translate" : "transcribe",
                    "language", "english", "duration", duration, "text", text.toString(), "segments", segments, "words", words));
            // Any unrecognised response_format falls back to json here, where OpenAI answers 400.
            default -> call.json(200, Map.of("text", text.toString()));
        }
    }

    private static String time(double seconds, String separator) {
        long ms = Math.round(seconds * 1000);
        return String.format("%02d:%02d:%02d%s%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, separator, ms % 1000);
    }

    /** Runs a command, giving its standard output, or failing with the reason. */
    private static String run(Path dir, String... command) throws IOException, InterruptedException {
        Path errors = dir.resolve("stderr.txt");
        Process process;
        try {
            process = new ProcessBuilder(command).redirectError(errors.toFile()).start();
        } catch (IOException e) {
            throw new IOException(command[0] + " cannot run (apt-get install sox pocketsphinx pocketsphinx-en-us): "
                    + e.getMessage());
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            String log = Files.readString(errors).trim();
            throw new IOException(command[0] + " failed: " + log.substring(Math.max(0, log.length() - 500)));
        }
        return out;
    }
}
