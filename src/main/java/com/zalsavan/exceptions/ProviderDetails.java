/*
 * Holds what a provider reported about a failed call, built once through its Builder and read-only
 * afterwards. Absent scalar fields come back as empty Optionals, while headers and body are
 * normalised at build time so they are never null.
 */
package com.zalsavan.exceptions;

import java.util.Map;
import java.util.Optional;

/**
 * What a provider said about a failed call: its id, the HTTP status, the provider's own error
 * code, type and parameter, the headers worth keeping and the raw error body.
 */
public final class ProviderDetails {

    private final String provider;
    /**
     * Boxed so that an unknown status stays distinct from any real code such as 0.
     */
    private final Integer httpStatus;
    private final String providerCode;
    private final String providerType;
    private final String providerParam;
    private final Map<String, String> relevantHeaders;
    private final String rawBody;

    private ProviderDetails(Builder b) {
        this.provider = b.provider;
        this.httpStatus = b.httpStatus;
        this.providerCode = b.providerCode;
        this.providerType = b.providerType;
        this.providerParam = b.providerParam;
        // Map.copyOf takes a snapshot, so later changes to the caller's map do not show here. It
        // throws NullPointerException on a null key or value, while a null map becomes an empty
        // one.
        this.relevantHeaders = b.relevantHeaders == null ? Map.of() : Map.copyOf(b.relevantHeaders);
        // A null body becomes "", so rawBody() never returns null.
        this.rawBody = b.rawBody == null ? "" : b.rawBody;
    }

    /**
     * The provider is stored as given, with no null check.
     */
    public static Builder builder(String provider) {
        return new Builder(provider);
    }

    public String provider() {
        return provider;
    }

    public Optional<Integer> httpStatus() {
        return Optional.ofNullable(httpStatus);
    }

    public Optional<String> providerCode() {
        return Optional.ofNullable(providerCode);
    }

    public Optional<String> providerType() {
        return Optional.ofNullable(providerType);
    }

    public Optional<String> providerParam() {
        return Optional.ofNullable(providerParam);
    }

    public Map<String, String> relevantHeaders() {
        return relevantHeaders;
    }

    public String rawBody() {
        return rawBody;
    }

    @Override
    public String toString() {
        // Leaves out the parameter, the headers and the raw body, so a large error body does not
        // end up in log lines.
        return "ProviderDetails{provider=" + provider + ", httpStatus=" + httpStatus
                + ", code=" + providerCode + ", type=" + providerType + "}";
    }

    /** Builder; every field but the provider is optional. */
    public static final class Builder {
        private final String provider;
        private Integer httpStatus;
        private String providerCode;
        private String providerType;
        private String providerParam;
        private Map<String, String> relevantHeaders;
        private String rawBody;

        private Builder(String provider) {
            this.provider = provider;
        }

        public Builder httpStatus(Integer httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        public Builder providerCode(String providerCode) {
            this.providerCode = providerCode;
            return this;
        }

        public Builder providerType(String providerType) {
            this.providerType = providerType;
            return this;
        }

        public Builder providerParam(String providerParam) {
            this.providerParam = providerParam;
            return this;
        }

        /**
         * Kept by reference until build, which copies it.
         */
        public Builder relevantHeaders(Map<String, String> relevantHeaders) {
            this.relevantHeaders = relevantHeaders;
            return this;
        }

        public Builder rawBody(String rawBody) {
            this.rawBody = rawBody;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current fields, so one builder can
         * produce several details that differ only in the fields set between calls.
         */
        public ProviderDetails build() {
            return new ProviderDetails(this);
        }
    }
}
