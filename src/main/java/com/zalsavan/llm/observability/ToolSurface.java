package com.zalsavan.llm.observability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Immutable, lockstep pair of tool names and full schemas exposed in an LLM call.
 *
 * <p>The {@link #toolSchemas()} list carries the canonical JSON of each tool's
 * schema, while {@link #toolNames()} is a parallel list of just the names.
 * {@link #surfaceHash()} is the SHA-256 of the name-sorted (name, schema) pairs.
 *
 * <p>Empty calls (no tools advertised) use {@link #empty()}, which yields a
 * constant hash.
 *
 * @param toolNames tool names in advertised order
 * @param toolSchemas canonical-JSON schemas, parallel to {@code toolNames}
 * @param surfaceHash SHA-256 of the pair-set
 */
public record ToolSurface(
    List<String> toolNames,
    List<String> toolSchemas,
    String surfaceHash) {

  /**
   * Compact constructor: defensive-copies the lists and validates that
   * {@code toolNames} and {@code toolSchemas} are the same length.
   */
  public ToolSurface {
    Objects.requireNonNull(toolNames, "toolNames cannot be null");
    Objects.requireNonNull(toolSchemas, "toolSchemas cannot be null");
    Objects.requireNonNull(surfaceHash, "surfaceHash cannot be null");

    toolNames = List.copyOf(toolNames);
    toolSchemas = List.copyOf(toolSchemas);

    if (toolNames.size() != toolSchemas.size()) {
      throw new IllegalArgumentException(
          "toolNames and toolSchemas must be the same length; got "
              + toolNames.size() + " vs " + toolSchemas.size());
    }
    if (surfaceHash.isBlank()) {
      throw new IllegalArgumentException("surfaceHash cannot be blank");
    }
  }

  /**
   * Static factory for the empty-tool-surface case.
   *
   * @return ToolSurface with no names, schemas, and the canonical SHA-256
   *         hash of "the empty (name, schema) pair set", which is stable
   *         across all calls in the process lifetime.
   */
  public static ToolSurface empty() {
    return new ToolSurface(List.of(), List.of(), computeHash(List.of(), List.of()));
  }

  /**
   * Static factory; computes the surface hash from the supplied pairs.
   *
   * @param names tool names, same length as {@code schemas}
   * @param schemas canonical-JSON schemas, same length as {@code names}
   * @return new ToolSurface with a computed {@code surfaceHash}
   */
  public static ToolSurface of(List<String> names, List<String> schemas) {
    Objects.requireNonNull(names, "names cannot be null");
    Objects.requireNonNull(schemas, "schemas cannot be null");
    if (names.size() != schemas.size()) {
      throw new IllegalArgumentException(
          "names and schemas must be the same length; got "
              + names.size() + " vs " + schemas.size());
    }
    return new ToolSurface(names, schemas, computeHash(names, schemas));
  }

  /**
   * Computes a stable hash over the (name, schema) pair set. Order-independent:
   * a surface with the same tools in a different advertised order yields the
   * same hash. Changing a schema's content changes the hash.
   */
  private static String computeHash(List<String> names, List<String> schemas) {
    // Sort pairs by name so the hash is order-independent.
    List<int[]> order = new ArrayList<>(names.size());
    for (int i = 0; i < names.size(); i++) {
      order.add(new int[] {i});
    }
    order.sort((a, b) -> names.get(a[0]).compareTo(names.get(b[0])));

    StringBuilder sb = new StringBuilder();
    for (int[] idx : order) {
      int i = idx[0];
      sb.append(names.get(i)).append('\u0000').append(schemas.get(i)).append('\u0001');
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] digest = md.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is guaranteed to exist on every JVM.
      throw new IllegalStateException("SHA-256 not available", e);
    }
  }
}
