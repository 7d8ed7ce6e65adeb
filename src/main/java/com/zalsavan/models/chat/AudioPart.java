package com.zalsavan.models.chat;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

/** An audio part: {@code data} is base64 audio data of the given MIME type. */
public record AudioPart(String mimeType, String data) implements ContentPart {

    private static final Map<String, String> MIME_BY_EXTENSION = Map.of(
            "mp3", "audio/mpeg",
            "wav", "audio/wav",
            "m4a", "audio/m4a",
            "webm", "audio/webm",
            "ogg", "audio/ogg",
            "flac", "audio/flac");

    /**
     * Reads an audio file, taking the MIME type from its extension.
     *
     * @throws UncheckedIOException when the file cannot be read
     */
    public static AudioPart fromFile(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        try {
            return new AudioPart(MIME_BY_EXTENSION.getOrDefault(extension, "application/octet-stream"),
                    Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read audio file " + file, e);
        }
    }

    /** The decoded audio bytes. */
    public byte[] getBytes() {
        return Base64.getDecoder().decode(data);
    }
}
