package com.zalsavan.utils;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Tells a decorator how a lazily read stream ended: read to its end, or failed while the caller
 * was reading it. A stream the caller leaves early reports neither.
 */
public final class StreamEnds {

    private StreamEnds() {}

    /**
     * The same elements as {@code stream}, read lazily; {@code onEnd} runs when its last element
     * has been read, and {@code onFailure} gets an exception the stream throws before it is
     * rethrown. Closing the result closes {@code stream}.
     */
    public static <T> Stream<T> watch(Stream<T> stream, Runnable onEnd, Consumer<RuntimeException> onFailure) {
        Iterator<T> source = stream.iterator();
        Iterator<T> watched = new Iterator<>() {
            @Override
            public boolean hasNext() {
                boolean more;
                try {
                    more = source.hasNext();
                } catch (RuntimeException e) {
                    onFailure.accept(e);
                    throw e;
                }
                if (!more) {
                    onEnd.run();
                }
                return more;
            }

            @Override
            public T next() {
                return source.next();
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(watched, Spliterator.ORDERED), false)
                .onClose(stream::close);
    }
}
