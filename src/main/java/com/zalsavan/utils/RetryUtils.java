package com.zalsavan.utils;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an operation again after a failure the caller's predicate accepts, waiting between
 * attempts with a delay that starts at the initial delay and doubles each time. A failure the
 * predicate rejects, or the last one once the retries are spent, is rethrown unchanged.
 */
public final class RetryUtils {

    private static final Logger logger = LoggerFactory.getLogger(RetryUtils.class);

    private RetryUtils() {}

    /**
     * Retries I/O failures ({@link IOException}) only.
     */
    public static <T> T executeWithRetry(Callable<T> operation, int maxRetries, Duration initialDelay)
            throws Exception {
        return executeWithRetry(operation, maxRetries, initialDelay, e -> e instanceof IOException, "operation");
    }

    /**
     * @param maxRetries    how many times the operation may run again after its first attempt
     * @param initialDelay  the wait before the first retry; each later wait doubles
     * @param shouldRetry   decides whether a failure gets another attempt
     * @param operationName names the operation in log lines
     */
    public static <T> T executeWithRetry(Callable<T> operation, int maxRetries, Duration initialDelay,
                                         Predicate<Exception> shouldRetry, String operationName)
            throws Exception {
        long delayMs = initialDelay.toMillis();
        for (int attempt = 0; ; attempt++) {
            try {
                return operation.call();
            } catch (Exception e) {
                if (attempt >= maxRetries || !shouldRetry.test(e)) {
                    throw e;
                }
                logger.warn("{} failed (attempt {} of {}), retrying in {} ms: {}",
                        operationName, attempt + 1, maxRetries + 1, delayMs, e.getMessage());
                Thread.sleep(delayMs);
                delayMs *= 2;
            }
        }
    }
}
