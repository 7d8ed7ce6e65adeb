package com.zalsavan.llm.observability;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Streaming-specific timing metrics.
 *
 * @param firstChunkAt instant the first chunk arrived
 * @param timeToFirstToken duration from call start to first chunk received
 * @param chunkCount total number of chunks received
 * @param interChunkP50 median inter-chunk interval
 * @param interChunkP99 99th-percentile inter-chunk interval
 */
public record StreamMetrics(
    Instant firstChunkAt,
    Duration timeToFirstToken,
    long chunkCount,
    Duration interChunkP50,
    Duration interChunkP99) {

  /**
   * Only chunkCount and timeToFirstToken are range-checked, and zero passes both checks. The
   * inter-chunk durations are only checked for null.
   */
  public StreamMetrics {
    Objects.requireNonNull(firstChunkAt, "firstChunkAt cannot be null");
    Objects.requireNonNull(timeToFirstToken, "timeToFirstToken cannot be null");
    Objects.requireNonNull(interChunkP50, "interChunkP50 cannot be null");
    Objects.requireNonNull(interChunkP99, "interChunkP99 cannot be null");
    if (chunkCount < 0) {
      throw new IllegalArgumentException(
          "chunkCount cannot be negative: " + chunkCount);
    }
    if (timeToFirstToken.isNegative()) {
      throw new IllegalArgumentException(
          "timeToFirstToken cannot be negative: " + timeToFirstToken);
    }
  }
}
