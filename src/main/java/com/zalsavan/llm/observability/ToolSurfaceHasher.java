package com.zalsavan.llm.observability;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link ToolSurface} from a raw {@code List<Map<String,Object>>}
 * tools argument.
 *
 * <p>Extracts the tool <em>name</em> from the schema if present
 * ({@code "function.name"} within a nested function descriptor, or a
 * top-level {@code "name"}), and serializes the schema map to stable canonical
 * JSON via a {@link SerializationFeature#ORDER_MAP_ENTRIES_BY_KEYS}-enabled
 * {@link ObjectMapper}. Tools lacking a name fall back to a synthetic
 * {@code "tool[i]"} label so lockstep with the schemas list is preserved.
 */
public final class ToolSurfaceHasher {

  /**
   * Map keys are sorted during serialization, so two schemas with the same content give the same
   * JSON and hash regardless of map insertion order.
   */
  private static final ObjectMapper SORTED_MAPPER =
      new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

  private ToolSurfaceHasher() {}

  /**
   * Compute a {@link ToolSurface} from raw tool definitions.
   *
   * @param tools provider-shaped tool descriptions; may be {@code null}
   * @return {@link ToolSurface#empty()} if {@code tools} is null/empty;
   *         otherwise a populated ToolSurface with a stable SHA-256 over
   *         the (name, schema) pair set
   */
  public static ToolSurface from(List<Map<String, Object>> tools) {
    // Both null and empty input map to the shared empty surface with its constant hash.
    if (tools == null || tools.isEmpty()) {
      return ToolSurface.empty();
    }

    List<String> names = new ArrayList<>(tools.size());
    List<String> schemas = new ArrayList<>(tools.size());
    for (int i = 0; i < tools.size(); i++) {
      Map<String, Object> tool = tools.get(i);
      // Each tool adds exactly one name and one schema, so the two lists stay the same length as
      // ToolSurface.of requires.
      names.add(extractName(tool, i));
      schemas.add(canonicalJson(tool));
    }
    return ToolSurface.of(names, schemas);
  }

  private static String extractName(Map<String, Object> tool, int index) {
    // A null entry still gets a name, and its schema serializes as the JSON null.
    if (tool == null) {
      return "tool[" + index + "]";
    }
    // Nested shape: { "type":"function", "function": { "name": ... } }
    Object fn = tool.get("function");
    // A nested function.name takes precedence over a top-level name. A blank or non-string value
    // falls through to the next option.
    if (fn instanceof Map<?, ?> fnMap) {
      Object name = fnMap.get("name");
      if (name instanceof String s && !s.isBlank()) {
        return s;
      }
    }
    // Flat shape: { "name": ..., "description": ... }
    Object name = tool.get("name");
    if (name instanceof String s && !s.isBlank()) {
      return s;
    }
    // For example, the third unnamed tool is labelled "tool[2]".
    return "tool[" + index + "]";
  }

  private static String canonicalJson(Map<String, Object> tool) {
    // If serialization fails, the map's string form is used instead, so from() does not throw on
    // unserializable values.
    try {
      return SORTED_MAPPER.writeValueAsString(tool);
    } catch (JsonProcessingException e) {
      // Fall back to the map's string form if serialization fails.
      return String.valueOf(tool);
    }
  }
}
