/*
 * Maps a Claude model identifier to a capability profile that says which sampling parameters a
 * request may carry, whether budget-token and adaptive thinking are accepted, and how thinking is
 * switched off. The of method strips and lower-cases the name and tries the claude-3 naming
 * pattern first, then the tier-first pattern. It then passes the parsed tier, major and minor
 * version to a helper for that tier. A name that matches neither pattern, or whose version falls
 * outside the listed ranges, yields UNKNOWN, so callers always get a profile to query.
 */
package com.zalsavan.llm.providers;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request capabilities of the Claude model families, classified from the model name.
 *
 * <p>Callers should ask for the <em>capability</em> rather than compare model names.</p>
 */
enum ClaudeModelFamily {

    /** claude-3 opus/sonnet/haiku: free sampling, no budget or adaptive thinking, thinking is omitted rather than disabled. */
    CLAUDE_3            (Sampling.ANY,          false, false, ThinkingOff.OMIT),
    /** claude-3-7: budget thinking and an explicit thinking-off. */
    CLAUDE_3_7          (Sampling.ANY,          true,  false, ThinkingOff.DISABLED),
    /** opus 4.0–4.5, sonnet 4.0–4.5, haiku 4.5: at most one sampling parameter. */
    CLAUDE_4            (Sampling.ONE,          true,  false, ThinkingOff.DISABLED),
    /** opus-4-6, sonnet-4-6: budget and adaptive thinking. */
    CLAUDE_4_6          (Sampling.ONE,          true,  true,  ThinkingOff.DISABLED),
    /** opus 4.7, 4.8 and 5.0: adaptive thinking only, no sampling control. */
    OPUS_4_7            (Sampling.NONE,         false, true,  ThinkingOff.DISABLED),
    /** fable-5, mythos-5 and opus-5-5: adaptive thinking only; thinking cannot be turned off. */
    ALWAYS_THINKING     (Sampling.NONE,         false, true,  ThinkingOff.NOT_ALLOWED),
    /** sonnet-5 and haiku-5-5: default sampling only, adaptive thinking. */
    SONNET_5            (Sampling.DEFAULT_ONLY, false, true,  ThinkingOff.DISABLED),
    /** sonnet-5-5: default sampling only; thinking off applies between tool calls. */
    SONNET_5_5          (Sampling.DEFAULT_ONLY, false, true,  ThinkingOff.BETWEEN_TOOLS),
    /** Any model name not recognised. */
    UNKNOWN             (Sampling.NONE,         true,  true,  ThinkingOff.DISABLED);

    /** Which sampling parameters the API will accept. */
    enum Sampling {
        /** Any sampling parameters may be sent. */
        ANY,
        /** At most one sampling parameter may be sent. */
        ONE,
        /** Only the default sampling values are accepted. */
        DEFAULT_ONLY,
        /** No sampling parameters are accepted. */
        NONE
    }

    /** How thinking is turned off on a family. */
    enum ThinkingOff {
        /** Leave the thinking field out to turn thinking off. */
        OMIT,
        /** Thinking can be turned off with {@code disabled}. */
        DISABLED,
        /** Thinking off applies between tool calls. */
        BETWEEN_TOOLS,
        /** Thinking cannot be turned off. */
        NOT_ALLOWED
    }

    // tier, major, optional minor, then an optional eight-digit date or -latest, then an optional @ suffix
    private static final Pattern TIERED            = Pattern.compile(
                "claude-(opus|sonnet|haiku|fable|mythos)-(\\d+)(?:-(\\d{1,2}))?(?:-\\d{8}|-latest)?(?:@.*)?");
    /**
     * Matches the older order, where the generation comes before the tier, such as
     * claude-3-7-sonnet. Optional group 1 holds the minor, so claude-3-opus leaves it null and
     * claude-3-5-sonnet gives "5".
     */
    private static final Pattern CLAUDE_3_ID       = Pattern.compile(
                "claude-3(?:-(\\d{1,2}))?-(opus|sonnet|haiku)(?:-\\d{8}|-latest)?(?:@.*)?");

    /**
     * The four capability values are fixed for each constant by the constructor and are only read
     * through the accessors below.
     */
    private final Sampling sampling;
    private final boolean budget;
    private final boolean adaptive;
    private final ThinkingOff thinkingOff;

    ClaudeModelFamily(Sampling sampling, boolean budget, boolean adaptive, ThinkingOff thinkingOff) {
        this.sampling = sampling;
        this.budget = budget;
        this.adaptive = adaptive;
        this.thinkingOff = thinkingOff;
    }

    /** Which sampling parameters the API will accept. See {@link Sampling}. */
    Sampling sampling()  { return sampling; }

    /** Whether budget-token thinking is accepted. */
    boolean acceptsBudget() { return budget; }

    /** Whether adaptive thinking is accepted. */
    boolean acceptsAdaptive() { return adaptive; }

    /** How thinking is turned off on this family. See {@link ThinkingOff}. */
    ThinkingOff thinkingOff() { return thinkingOff; }

    /**
     * Classifies a model name.
     *
     * @return the family, or {@link #UNKNOWN} — never null
     */
    static ClaudeModelFamily of(String model) {
        // Null, empty and whitespace-only names become UNKNOWN before any matching, so the
        // patterns never see them.
        if (model == null || model.isBlank()) {
            return UNKNOWN;
        }
        // Both patterns are lower-case and are applied with matches(), so the whole stripped,
        // lower-cased name must fit. Locale.ROOT keeps the lower-casing independent of the default
        // locale.
        String id = model.strip().toLowerCase(Locale.ROOT);

        Matcher gen3 = CLAUDE_3_ID.matcher(id);
        if (gen3.matches()) {
            // Only a minor of 7 selects CLAUDE_3_7; a missing minor or any other minor, such as 5,
            // gives CLAUDE_3.
            return "7".equals(gen3.group(1)) ? CLAUDE_3_7 : CLAUDE_3;
        }
        Matcher tiered = TIERED.matcher(id);
        if (!tiered.matches()) {
            return UNKNOWN;
        }
        String tier = tiered.group(1);
        int major = Integer.parseInt(tiered.group(2));
        // A missing minor counts as 0, so claude-opus-4 is treated as 4.0. An eight-digit date
        // suffix is never read as the minor, because the minor group takes at most two digits and
        // must be followed by the end, a hyphenated date, -latest or @.
        int minor = tiered.group(3) == null ? 0 : Integer.parseInt(tiered.group(3));
        return switch (tier) {
            case "opus"   -> opus(major, minor);
            case "sonnet" -> sonnet(major, minor);
            case "haiku"  -> haiku(major, minor);
            // fable and mythos are recognised only at major 5, whatever the minor.
            case "fable", "mythos" ->
                major == 5 ? ALWAYS_THINKING : UNKNOWN;
            default -> UNKNOWN;
        };
    }

    private static ClaudeModelFamily opus(int major, int minor) {
        if (major == 4) {
            if (minor <= 5) return CLAUDE_4;
            // Trace: claude-opus-4-6 gives CLAUDE_4_6, minors 7 and 8 give OPUS_4_7, and minor 9
            // or higher gives UNKNOWN.
            return minor == 6 ? CLAUDE_4_6 : (minor <= 8 ? OPUS_4_7 : UNKNOWN);
        }
        if (major == 5) {
            // Opus 5 recognises only minor 0, which gets OPUS_4_7, and minor 5, which gets
            // ALWAYS_THINKING; claude-opus-5-1 is UNKNOWN.
            return minor == 0 ? OPUS_4_7 : (minor == 5 ? ALWAYS_THINKING : UNKNOWN);
        }
        return UNKNOWN;
    }

    private static ClaudeModelFamily sonnet(int major, int minor) {
        if (major == 4) {
            // Sonnet 4 up to minor 5 shares the CLAUDE_4 profile and sonnet 4-6 gets CLAUDE_4_6.
            // Sonnet 5 has separate profiles for 5.0 and 5.5.
            return minor <= 5 ? CLAUDE_4 : (minor == 6 ? CLAUDE_4_6 : UNKNOWN);
        }
        if (major == 5) {
            return minor == 0 ? SONNET_5 : (minor == 5 ? SONNET_5_5 : UNKNOWN);
        }
        return UNKNOWN;
    }

    private static ClaudeModelFamily haiku(int major, int minor) {
        // Haiku is recognised only at exactly 4.5 and 5.5, so claude-haiku-4 (minor 0) is UNKNOWN.
        // Haiku 5.5 reuses the SONNET_5 profile.
        if (major == 4 && minor == 5) return CLAUDE_4;
        return major == 5 && minor == 5 ? SONNET_5 : UNKNOWN;
    }
}
