/*
 * Turns a config record's default instance into two texts: a starter YAML document that carries
 * each key's @Doc text as comments, and a JSON Schema giving every key's type, range, privilege
 * marking and default. Both walk record components by reflection in declaration order, name keys
 * with ConfigLoader.kebab and read values through ConfigLoader.accessor, so YAML keys and schema
 * property names match. Nested records recurse, lists and maps recurse into their elements or
 * values, and scalars end the descent. A type or value neither path handles raises
 * IllegalArgumentException. privilegedPaths walks only the record types and lists the dotted key
 * paths under @Privileged.
 */
package dev.torrivan.w.kernel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.torrivan.w.api.config.Doc;
import dev.torrivan.w.api.config.Privileged;
import dev.torrivan.w.api.config.Range;

import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders a config record as commented default YAML and as a JSON Schema.
 */
public final class ConfigWriter {

    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Pretty-printing variant, used only for the final schema text.
     */
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private ConfigWriter() {
    }

    /** The default config as starter YAML, each key documented by its component's {@code @Doc}. */
    public static String defaultsYaml(Record defaults, String schemaFile) {
        StringBuilder out = new StringBuilder();
        // The header points the YAML language server at the schema file, so editors can validate
        // keys against schemaJson's output.
        out.append("# yaml-language-server: $schema=").append(schemaFile).append("\n\n");
        // The top level starts at indent 0 with docs on. List elements and map entries later turn
        // docs off.
        writeRecord(out, defaults, 0, true);
        return out.toString();
    }

    /** JSON Schema 2020-12 for the config. */
    public static String schemaJson(Record defaults, String title) {
        JsonObject root = new JsonObject();
        root.addProperty("$schema", "https://json-schema.org/draft/2020-12/schema");
        root.addProperty("title", title);
        // The root record's schema comes back with no description and no "default", because
        // records return before defaults are added. With a non-null defaults it also has no
        // "required" list. Its keys are merged into the root next to $schema and title.
        schema(defaults.getClass(), defaults, null, null, null).entrySet().forEach(e -> root.add(e.getKey(), e.getValue()));
        return PRETTY.toJson(root) + "\n";
    }

    /**
     * The kebab-case paths whose leaf or enclosing record is marked {@link Privileged}.
     */
    public static Set<String> privilegedPaths(Class<? extends Record> type) {
        Set<String> out = new LinkedHashSet<>();
        collectPrivileged(type, "", false, out);
        // Returns an unmodifiable copy. Set.copyOf does not promise to keep the LinkedHashSet's
        // insertion order.
        return Set.copyOf(out);
    }

    private static void collectPrivileged(Class<?> type, String prefix, boolean parentPriv, Set<String> out) {
        if (!type.isRecord()) {
            return;
        }
        for (RecordComponent c : type.getRecordComponents()) {
            String path = prefix.isEmpty() ? ConfigLoader.kebab(c.getName()) : prefix + "." + ConfigLoader.kebab(c.getName());
            boolean priv = parentPriv || c.isAnnotationPresent(Privileged.class);
            if (priv) {
                out.add(path);
            }
            // Descent depends on the component's raw class alone, so a List or Map component is
            // never entered, even when its elements are records.
            Class<?> raw = ConfigLoader.raw(c.getGenericType());
            if (raw.isRecord()) {
                collectPrivileged(raw, path, priv, out);
            }
        }
    }

    // ---- YAML ----

    private static void writeRecord(StringBuilder out, Record r, int indent, boolean docs) {
        for (RecordComponent c : r.getClass().getRecordComponents()) {
            Doc doc = c.getAnnotation(Doc.class);
            if (docs && doc != null) {
                // A multi-line doc becomes one "# " line per line, stripped and indented to the
                // key's level.
                for (String line : doc.value().split("\n")) {
                    out.append(" ".repeat(indent)).append("# ").append(line.strip()).append('\n');
                }
            }
            writeEntry(out, indent, ConfigLoader.kebab(c.getName()), ConfigLoader.accessor(c, r), docs);
        }
    }

    private static void writeEntry(StringBuilder out, int indent, String key, Object v, boolean docs) {
        String pad = " ".repeat(indent);
        out.append(pad).append(key).append(':');
        // A nested record puts its key on a line of its own and writes its fields two spaces
        // deeper.
        if (v instanceof Record r) {
            out.append('\n');
            writeRecord(out, r, indent + 2, docs);
        } else if (v instanceof List<?> list) {
            // An empty list is written inline as [] so the key holds an empty sequence rather than
            // nothing.
            if (list.isEmpty()) {
                out.append(" []\n");
                return;
            }
            out.append('\n');
            for (Object e : list) {
                // Each item marker sits two spaces deeper than its key.
                out.append(pad).append("  - ");
                if (e instanceof Record r) {
                    // the first line continues after "- ", so its indentation is dropped
                    StringBuilder sub = new StringBuilder();
                    // The element is rendered with docs off, so its first line is a key line that
                    // the trimming below can join to the dash.
                    writeRecord(sub, r, indent + 4, false);
                    // The item marker ends at column indent + 4, so that many leading spaces are
                    // cut from the first line. Example: at indent 2, pad plus "  - " fills 6
                    // columns, sub's first line loses its 6 spaces, and later lines stay at column
                    // 6 under it.
                    out.append(sub, indent + 4, sub.length());
                } else {
                    out.append(scalar(e)).append('\n');
                }
            }
        } else if (v instanceof Map<?, ?> map) {
            // An empty map is written inline as {} for the same reason.
            if (map.isEmpty()) {
                out.append(" {}\n");
                return;
            }
            out.append('\n');
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Map keys go through toString. Values recurse two spaces deeper with docs off.
                String k = e.getKey().toString();
                // bare keys when they are plain words, JSON-quoted otherwise
                writeEntry(out, indent + 2, k.matches("[A-Za-z0-9_.-]+") ? k : JSON.toJson(k), e.getValue(), false);
            }
        } else {
            // Scalars stay on the key's line after one space.
            out.append(' ').append(scalar(v)).append('\n');
        }
    }

    private static String scalar(Object v) {
        // JSON-quoted strings are valid YAML double-quoted scalars
        if (v instanceof String s) {
            // For example, a string holding "a: b" is written with its surrounding quotes, so YAML
            // reads it as one string and not as a nested mapping.
            return JSON.toJson(s);
        }
        if (v instanceof Enum<?> e) {
            // Enum constants use enumName, the same spelling the schema's enum list uses.
            return ConfigLoader.enumName(e);
        }
        if (v instanceof Boolean || v instanceof Number) {
            // Booleans and numbers print as their Java text, such as true, 25 or 0.5.
            return v.toString();
        }
        // A null component value also ends up here, because null matches none of the instanceof
        // checks.
        throw new IllegalArgumentException("unsupported config value " + v);
    }

    // ---- schema ----

    private static JsonObject schema(Type type, Object def, Doc doc, Range range, Privileged privileged) {
        // def is the default at this position. It is null for list items and map values, so
        // records nested there list every key as required and carry no defaults.
        Class<?> raw = ConfigLoader.raw(type);
        JsonObject o = new JsonObject();
        if (doc != null) {
            o.addProperty("description", doc.value());
        }
        // Privileged keys are marked with the two x-w-privileged extension properties, which carry
        // the annotation's reason for editors and tools.
        if (privileged != null) {
            o.addProperty("x-w-privileged", true);
            o.addProperty("x-w-privileged-reason", privileged.reason());
        }
        if (raw.isRecord()) {
            o.addProperty("type", "object");
            JsonObject properties = new JsonObject();
            JsonArray required = new JsonArray();
            for (RecordComponent c : raw.getRecordComponents()) {
                String name = ConfigLoader.kebab(c.getName());
                // The child default is read only when a parent default exists, so null propagates
                // down the whole subtree.
                Object d = (def == null) ? null : ConfigLoader.accessor(c, def);
                properties.add(name, schema(c.getGenericType(), d, c.getAnnotation(Doc.class),
                        c.getAnnotation(Range.class), c.getAnnotation(Privileged.class)));
                if (def == null) {
                    required.add(name); // without defaults every key must be given
                }
            }
            o.add("properties", properties);
            if (!required.isEmpty()) {
                o.add("required", required);
            }
            // Keys not declared on the record are rejected by the schema.
            o.addProperty("additionalProperties", false);
            return o;
        }
        if (raw == List.class) {
            o.addProperty("type", "array");
            // Items take the first type argument, with no doc, range, privilege or default.
            o.add("items", schema(ConfigLoader.arg(type, 0), null, null, null, null));
        } else if (raw == Map.class) {
            o.addProperty("type", "object");
            // Map values take the second type argument. Keys may be any string.
            o.add("additionalProperties", schema(ConfigLoader.arg(type, 1), null, null, null, null));
        } else if (raw == String.class) {
            o.addProperty("type", "string");
        } else if (raw == boolean.class || raw == Boolean.class) {
            o.addProperty("type", "boolean");
        } else if (raw == int.class || raw == Integer.class || raw == long.class || raw == Long.class) {
            o.addProperty("type", "integer");
        } else if (raw == double.class || raw == Double.class) {
            o.addProperty("type", "number");
        } else if (raw.isEnum()) {
            o.addProperty("type", "string");
            JsonArray values = new JsonArray();
            for (Object c : raw.getEnumConstants()) {
                values.add(ConfigLoader.enumName((Enum<?>) c));
            }
            o.add("enum", values);
        } else {
            throw new IllegalArgumentException("unsupported config type " + type);
        }
        // Only finite bounds are written, so a Range with an infinite min or max leaves that side
        // open.
        if (range != null && Double.isFinite(range.min())) {
            o.addProperty("minimum", ConfigLoader.number(range.min()));
        }
        if (range != null && Double.isFinite(range.max())) {
            o.addProperty("maximum", ConfigLoader.number(range.max()));
        }
        // The default is rendered by json so it matches the YAML: kebab keys and enumName
        // spellings.
        if (def != null) {
            o.add("default", json(def));
        }
        return o;
    }

    /**
     * Builds a Gson tree of a config value. Enums use enumName, lists and maps recurse with map
     * keys taken from toString, and records use kebab component names. Anything else, such as
     * strings, numbers and booleans, goes through Gson's own serialization.
     */
    public static JsonElement json(Object v) {
        if (v instanceof Enum<?> e) {
            return new JsonPrimitive(ConfigLoader.enumName(e));
        }
        if (v instanceof List<?> list) {
            JsonArray a = new JsonArray();
            list.forEach(e -> a.add(json(e)));
            return a;
        }
        if (v instanceof Map<?, ?> map) {
            JsonObject o = new JsonObject();
            map.forEach((k, e) -> o.add(k.toString(), json(e)));
            return o;
        }
        if (v instanceof Record r) {
            JsonObject o = new JsonObject();
            for (RecordComponent c : r.getClass().getRecordComponents()) {
                o.add(ConfigLoader.kebab(c.getName()), json(ConfigLoader.accessor(c, r)));
            }
            return o;
        }
        return JSON.toJsonTree(v);
    }
}
