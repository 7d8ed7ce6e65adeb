package com.zalsavan.config;

/**
 * Reads a setting by name from, in this order: the JVM system property ({@code -DNAME=...}),
 * the shared {@link KeyStore} file, and the process environment. The first place that holds a
 * value wins.
 */
public final class EnvLoader {

    private EnvLoader() {}

    /** The value of {@code name}, or null when no place holds it. */
    public static String get(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            value = KeyStore.shared().get(name);
        }
        if (value == null) {
            value = System.getenv(name);
        }
        return value;
    }

    /** The value of {@code name}, or {@code defaultValue} when no place holds it. */
    public static String get(String name, String defaultValue) {
        String value = get(name);
        return value != null ? value : defaultValue;
    }
}
