/*
 * Holds the cache marker attached to content; the enum has one kind, built only through
 * ephemeral(), and getTypeValue gives the string written under the "type" key of a cache_control
 * map.
 */
package com.zalsavan.llm.cache;

/**
 * Cache control configuration for API requests.
 * Used to mark content blocks for caching.
 */
public class CacheControl {

    private final Type type;

    public enum Type {
        EPHEMERAL("ephemeral");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Private, so every instance comes from ephemeral() and type is never null.
     */
    private CacheControl(Type type) {
        this.type = type;
    }

    public static CacheControl ephemeral() {
        return new CacheControl(Type.EPHEMERAL);
    }

    public Type getType() {
        return type;
    }

    public String getTypeValue() {
        return type.getValue();
    }

    @Override
    public String toString() {
        return "CacheControl{type=" + type.getValue() + "}";
    }
}
