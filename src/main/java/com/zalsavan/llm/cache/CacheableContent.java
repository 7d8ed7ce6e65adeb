/*
 * Models message content as either one text value or an ordered list of text blocks, never both,
 * and turns it into the request shape. Single text may carry one cache marker for the whole value,
 * while block content carries markers per block, added through the Builder. toApiFormat returns a
 * plain String for unmarked text, a map with a cache_control entry for marked text, and a list of
 * block maps for block content. isCacheable reports whether any marker exists at either level.
 */
package com.zalsavan.llm.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Represents content that can be cached.
 */
public class CacheableContent {

    private final String text;
    private final List<ContentBlock> blocks;
    private final CacheControl cacheControl;

    /**
     * Text form: blocks stays null so isSimple is true, and toApiFormat takes its text branch;
     * cacheControl may be null here.
     */
    private CacheableContent(String text, CacheControl cacheControl) {
        this.text = text;
        this.blocks = null;
        this.cacheControl = cacheControl;
    }

    /**
     * List.copyOf snapshots the builder's list, so later addText calls on the same builder do not
     * change this content; the whole-content marker stays null because markers live on the blocks.
     */
    private CacheableContent(List<ContentBlock> blocks) {
        this.text = null;
        this.blocks = List.copyOf(blocks);
        this.cacheControl = null;
    }

    /**
     * Create simple cacheable content from text.
     */
    public static CacheableContent of(String text) {
        // With no marker, toApiFormat returns the bare String rather than a map.
        return new CacheableContent(text, null);
    }

    /**
     * Create cacheable content with specified cache control.
     */
    public static CacheableContent of(String text, CacheControl cacheControl) {
        return new CacheableContent(text, cacheControl);
    }

    /**
     * Create from multiple content blocks.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Optional<String> getText() {
        return Optional.ofNullable(text);
    }

    public Optional<List<ContentBlock>> getBlocks() {
        return Optional.ofNullable(blocks);
    }

    public Optional<CacheControl> getCacheControl() {
        return Optional.ofNullable(cacheControl);
    }

    /**
     * For block content this is true if even one block is marked; for example, blocks [unmarked,
     * ephemeral] give true.
     */
    public boolean isCacheable() {
        if (cacheControl != null) return true;
        if (blocks != null) {
            return blocks.stream().anyMatch(b -> b.getCacheControl().isPresent());
        }
        return false;
    }

    public boolean isSimple() {
        return text != null && blocks == null;
    }

    /**
     * Convert to API-compatible format.
     */
    public Object toApiFormat() {
        // Text is checked first, so the text branch wins whenever text is set.
        if (text != null) {
            if (cacheControl != null) {
                return Map.of(
                    "type", "text",
                    "text", text,
                    "cache_control", Map.of("type", cacheControl.getTypeValue())
                );
            }
            return text;
        }
        if (blocks != null) {
            return blocks.stream()
                .map(ContentBlock::toApiFormat)
                .toList();
        }
        // Reached only when of was given a null text, since blocks is then null too.
        return "";
    }

    /**
     * Individual content block within a message.
     */
    public static class ContentBlock {
        private final String type;
        private final String text;
        private final CacheControl cacheControl;

        public ContentBlock(String type, String text, CacheControl cacheControl) {
            this.type = type;
            this.text = text;
            this.cacheControl = cacheControl;
        }

        public String getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public Optional<CacheControl> getCacheControl() {
            return Optional.ofNullable(cacheControl);
        }

        /**
         * Map.of rejects null values, so a null type or text makes this throw
         * NullPointerException.
         */
        public Map<String, Object> toApiFormat() {
            if (cacheControl != null) {
                return Map.of(
                    "type", type,
                    "text", text,
                    "cache_control", Map.of("type", cacheControl.getTypeValue())
                );
            }
            return Map.of("type", type, "text", text);
        }
    }

    /**
     * Builder for multi-block content.
     */
    public static class Builder {
        /**
         * build copies this list, so one builder can keep adding blocks and build again.
         */
        private final ArrayList<ContentBlock> blocks = new ArrayList<>();

        public Builder addText(String text) {
            blocks.add(new ContentBlock("text", text, null));
            return this;
        }

        public Builder addText(String text, CacheControl cacheControl) {
            blocks.add(new ContentBlock("text", text, cacheControl));
            return this;
        }

        public CacheableContent build() {
            return new CacheableContent(blocks);
        }
    }
}
