package com.zalsavan.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The process-wide key store: a plain properties file of {@code NAME=value} lines at
 * {@code ~/.zalsavan/keys.properties}. It is read on each lookup, so edits apply without a
 * restart; a missing or unreadable file holds no keys.
 */
public final class KeyStore {

    private static final KeyStore SHARED =
            new KeyStore(Path.of(System.getProperty("user.home"), ".zalsavan", "keys.properties"));

    private final Path file;

    KeyStore(Path file) {
        this.file = file;
    }

    public static KeyStore shared() {
        return SHARED;
    }

    /** The properties file this store reads. */
    public Path file() {
        return file;
    }

    /** The value stored under {@code name}, or null when the file or the entry is absent. */
    public String get(String name) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(name);
    }
}
