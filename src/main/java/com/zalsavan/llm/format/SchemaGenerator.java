/*
 * Turns a Java type into a JSON-schema map by recursive descent. generateSchema starts schemaOf
 * with an empty in-progress list, and schemaOf dispatches on the kind of reflected type, recursing
 * for element, value and property types. The in-progress list is shared across the whole walk and
 * holds the classes whose properties are being described, which is how a self-referencing type
 * ends as a plain object instead of recursing forever. Schemas are LinkedHashMaps, so properties
 * keep the order in which they were found.
 */
package com.zalsavan.llm.format;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the JSON schema of a Java type from its record components or, for other classes, its
 * non-static fields. Objects are strict: every property is required and no other is allowed.
 * Strings, numbers, booleans, enums, arrays, collections, maps and nested types are described;
 * a type already being described (a cycle) becomes a plain object.
 */
public final class SchemaGenerator {

    private SchemaGenerator() {}

    /**
     * The schema of {@code clazz}; empty for a class with no properties, which
     * {@link ResponseFormat#jsonSchema(String, Map)} rejects.
     */
    public static Map<String, Object> generateSchema(Class<?> clazz) {
        // Example: record Point(int x, int y) yields type object, properties x and y each of type
        // integer, required [x, y] and additionalProperties false.
        Map<String, Object> schema = schemaOf(clazz, new ArrayList<>());
        // Only an object whose properties map is empty is replaced; a scalar class such as String
        // still returns {"type": "string"}.
        boolean emptyObject = "object".equals(schema.get("type"))
                && schema.get("properties") instanceof Map<?, ?> properties && properties.isEmpty();
        return emptyObject ? Map.of() : schema;
    }

    private static Map<String, Object> schemaOf(Type type, List<Class<?>> inProgress) {
        Map<String, Object> schema = new LinkedHashMap<>();
        if (type instanceof ParameterizedType parameterized) {
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();
            // For a parameterized Collection the first type argument describes the items, so
            // List<String> becomes an array of strings.
            if (Collection.class.isAssignableFrom(raw)) {
                schema.put("type", "array");
                schema.put("items", schemaOf(arguments[0], inProgress));
                return schema;
            }
            // For a parameterized Map only the value type, the second argument, is described under
            // additionalProperties, so Map<String, Integer> becomes an object whose extra
            // properties are integers.
            if (Map.class.isAssignableFrom(raw)) {
                schema.put("type", "object");
                schema.put("additionalProperties", schemaOf(arguments[1], inProgress));
                return schema;
            }
            // Any other parameterized type is described by its raw class, so its type arguments
            // are dropped.
            return schemaOf(raw, inProgress);
        }
        if (type instanceof GenericArrayType array) {
            schema.put("type", "array");
            schema.put("items", schemaOf(array.getGenericComponentType(), inProgress));
            return schema;
        }
        // Type variables and wildcards reach here and are described as any object.
        if (!(type instanceof Class<?> clazz)) {
            schema.put("type", "object");
            return schema;
        }
        // char and Character are caught here, before the primitive check of the number branch, so
        // they become strings.
        if (clazz == String.class || clazz == char.class || clazz == Character.class
                || clazz == UUID.class || Temporal.class.isAssignableFrom(clazz)) {
            schema.put("type", "string");
        } else if (clazz == boolean.class || clazz == Boolean.class) {
            schema.put("type", "boolean");
        } else if (clazz == int.class || clazz == long.class || clazz == short.class || clazz == byte.class
                || clazz == Integer.class || clazz == Long.class || clazz == Short.class || clazz == Byte.class
                || clazz == java.math.BigInteger.class) {
            schema.put("type", "integer");
        } else if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) {
            schema.put("type", "number");
        } else if (clazz.isEnum()) {
            schema.put("type", "string");
            // Enum values are listed by toString, so an enum that overrides toString lists those
            // strings rather than its constant names.
            schema.put("enum", Arrays.stream(clazz.getEnumConstants()).map(Object::toString).toList());
        } else if (clazz.isArray()) {
            schema.put("type", "array");
            schema.put("items", schemaOf(clazz.getComponentType(), inProgress));
        } else if (Collection.class.isAssignableFrom(clazz)) {
            schema.put("type", "array");
            // A raw Collection has no element type to inspect, so items is the empty schema, which
            // allows anything.
            schema.put("items", Map.of());
        } else if (Map.class.isAssignableFrom(clazz) || clazz == Object.class || inProgress.contains(clazz)) {
            schema.put("type", "object");
        } else {
            // The class is added before its properties are walked and removed after, so only an
            // enclosing path counts as a cycle; a class used twice side by side is described in
            // full both times.
            inProgress.add(clazz);
            Map<String, Object> properties = new LinkedHashMap<>();
            if (clazz.isRecord()) {
                for (RecordComponent component : clazz.getRecordComponents()) {
                    properties.put(component.getName(), schemaOf(component.getGenericType(), inProgress));
                }
            } else {
                // Walks from the class up through its superclasses; putIfAbsent keeps the first
                // field found, so a subclass field hides a superclass field of the same name.
                for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                                && !Modifier.isTransient(field.getModifiers())) {
                            properties.putIfAbsent(field.getName(), schemaOf(field.getGenericType(), inProgress));
                        }
                    }
                }
            }
            inProgress.remove(clazz);
            schema.put("type", "object");
            schema.put("properties", properties);
            // Every property is listed as required, matching the strict additionalProperties
            // false.
            schema.put("required", List.copyOf(properties.keySet()));
            schema.put("additionalProperties", false);
        }
        return schema;
    }
}
