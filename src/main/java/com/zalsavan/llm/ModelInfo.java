/*
 * Describes one model from a provider's model list as an immutable record, built either directly
 * or through a builder. The builder starts from the id and provider and sets the optional fields
 * one by one, and any optional field left unset stays null in the record.
 */
package com.zalsavan.llm;

import java.time.Instant;

/**
 * A model a provider offers, as its model list describes it. Fields the provider did not
 * report are null.
 */
public record ModelInfo(String id, String provider, String ownedBy, Instant created, Long sizeBytes,
                        String family, String description, Integer contextLength) {

    /**
     * Id and provider are fixed here; every other field starts null until its setter is called.
     */
    public static Builder builder(String id, String provider) {
        return new Builder(id, provider);
    }

    /** Builder for {@link ModelInfo}. */
    public static final class Builder {
        private final String id;
        private final String provider;
        private String ownedBy;
        private Instant created;
        private Long sizeBytes;
        private String family;
        private String description;
        private Integer contextLength;

        private Builder(String id, String provider) {
            this.id = id;
            this.provider = provider;
        }

        public Builder ownedBy(String ownedBy) {
            this.ownedBy = ownedBy;
            return this;
        }

        public Builder created(Instant created) {
            this.created = created;
            return this;
        }

        /**
         * The primitive argument is boxed into the Long field, so a size once set is never null,
         * and an unset size stays null.
         */
        public Builder sizeBytes(long sizeBytes) {
            this.sizeBytes = sizeBytes;
            return this;
        }

        public Builder family(String family) {
            this.family = family;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Boxed into the Integer field the same way as sizeBytes, so only an unset length is null.
         */
        public Builder contextLength(int contextLength) {
            this.contextLength = contextLength;
            return this;
        }

        /**
         * Each call builds a new record from the builder's current fields.
         */
        public ModelInfo build() {
            return new ModelInfo(id, provider, ownedBy, created, sizeBytes, family, description, contextLength);
        }
    }
}
