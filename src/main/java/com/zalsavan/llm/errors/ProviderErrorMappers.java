package com.zalsavan.llm.errors;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static, thread-safe lookup for {@link ProviderErrorMapper} instances.
 *
 * <p>First call performs a {@link ServiceLoader#load} sweep against the
 * classpath and caches the result in an immutable map keyed by the
 * lowercased {@link ProviderErrorMapper#providerId()}. Subsequent calls are
 * map lookups. If two mappers declare the same providerId, the one loaded
 * last replaces the earlier one and a warning is logged.</p>
 */
public final class ProviderErrorMappers {

    private static final Logger log = LoggerFactory.getLogger(ProviderErrorMappers.class);

    private ProviderErrorMappers() {}

    /**
     * Volatile so a map published by cache() or cleared by reload() is seen by other threads
     * without taking the lock.
     */
    private static volatile Map<String, ProviderErrorMapper> CACHE;

    /**
     * @return the mapper registered for {@code providerId}, or
     *         {@link Optional#empty()} if no mapper is on the classpath.
     *         A null id returns empty (doesn't throw).
     */
    public static Optional<ProviderErrorMapper> forProvider(String providerId) {
        if (providerId == null) {
            return Optional.empty();
        }
        // Keys were lowercased with Locale.ROOT at load time, so "OpenAI" finds "openai".
        return Optional.ofNullable(cache().get(providerId.toLowerCase(Locale.ROOT)));
    }

    /** Drops the cached mappers so the next lookup reloads them. */
    public static void reload() {
        // Lookups already holding the old map finish with it; the next cache() call rescans the
        // classpath.
        CACHE = null;
    }

    private static Map<String, ProviderErrorMapper> cache() {
        // Classic double-checked lock with volatile read for safe publication.
        Map<String, ProviderErrorMapper> local = CACHE;
        if (local == null) {
            synchronized (ProviderErrorMappers.class) {
                local = CACHE;
                if (local == null) {
                    local = loadMappers();
                    CACHE = local;
                }
            }
        }
        return local;
    }

    private static Map<String, ProviderErrorMapper> loadMappers() {
        Map<String, ProviderErrorMapper> map = new HashMap<>();
        // ServiceLoader iteration order decides which mapper survives a duplicate id.
        for (ProviderErrorMapper m : ServiceLoader.load(ProviderErrorMapper.class)) {
            String id = m.providerId();
            if (id == null || id.isBlank()) {
                log.warn("ProviderErrorMapper {} returned null/blank providerId — ignoring", m.getClass().getName());
                continue;
            }
            String key = id.toLowerCase(Locale.ROOT);
            ProviderErrorMapper prev = map.put(key, m);
            if (prev != null) {
                log.warn("Duplicate ProviderErrorMapper for provider '{}': {} replaced by {}",
                    key, prev.getClass().getName(), m.getClass().getName());
            }
        }
        log.debug("Loaded {} ProviderErrorMapper(s): {}", map.size(), map.keySet());
        // An immutable copy, so the published map cannot change once other threads read it.
        return Map.copyOf(map);
    }
}
