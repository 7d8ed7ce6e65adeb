package com.zalsavan.llm;

import java.util.Optional;

/**
 * One element of a streamed reply. A stream is one start chunk, then content and reasoning
 * chunks, then one done chunk carrying the finish reason and the usage, when reported.
 */
public final class ChatChunk {

    /** Why the model stopped. */
    public enum FinishReason { STOP, TOOL_CALLS, ERROR }

    private enum Kind { START, CONTENT, REASONING, DONE }

    private final Kind kind;
    private final String text;
    private final FinishReason finishReason;
    private final ChatUsage usage;

    private ChatChunk(Kind kind, String text, FinishReason finishReason, ChatUsage usage) {
        this.kind = kind;
        this.text = text;
        this.finishReason = finishReason;
        this.usage = usage;
    }

    /** Opens a stream; {@code responseId} may be null. */
    public static ChatChunk start(String model, String responseId) {
        return new ChatChunk(Kind.START, model, null, null);
    }

    /**
     * A piece of the reply's text.
     *
     * @param choice the choice the text belongs to (0 for the only one); not kept
     * @param index  the position of this piece among the content chunks, from 0; not kept
     */
    public static ChatChunk content(String text, int choice, int index) {
        return new ChatChunk(Kind.CONTENT, text, null, null);
    }

    /** A piece of the model's reasoning, kept apart from the reply's text. */
    public static ChatChunk reasoning(String text) {
        return new ChatChunk(Kind.REASONING, text, null, null);
    }

    /**
     * Closes a stream; {@code usage} is null when the provider reported none. A reason of
     * {@link FinishReason#ERROR} makes it an error chunk rather than a done chunk.
     */
    public static ChatChunk done(FinishReason reason, ChatUsage usage) {
        return new ChatChunk(Kind.DONE, null, reason, usage);
    }

    public boolean isContent() {
        return kind == Kind.CONTENT;
    }

    public boolean isReasoning() {
        return kind == Kind.REASONING;
    }

    /** A chunk that ends the stream normally; a done chunk with {@link FinishReason#ERROR} is an error chunk. */
    public boolean isDone() {
        return kind == Kind.DONE && finishReason != FinishReason.ERROR;
    }

    /** Whether this chunk ends the stream on an error ({@code done(ERROR, ...)}). */
    public boolean isError() {
        return kind == Kind.DONE && finishReason == FinishReason.ERROR;
    }

    /** The text of a content chunk, null for the other kinds. */
    public String getContent() {
        return kind == Kind.CONTENT ? text : null;
    }

    public Optional<String> getReasoning() {
        return kind == Kind.REASONING ? Optional.ofNullable(text) : Optional.empty();
    }

    public Optional<ChatUsage> getUsage() {
        return Optional.ofNullable(usage);
    }

    @Override
    public String toString() {
        return "ChatChunk{" + kind + (text != null ? ", " + text : "")
                + (finishReason != null ? ", " + finishReason : "") + (usage != null ? ", " + usage : "") + "}";
    }
}
