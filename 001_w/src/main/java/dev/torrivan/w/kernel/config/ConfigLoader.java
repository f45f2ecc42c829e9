package dev.torrivan.w.kernel.config;

import dev.torrivan.w.api.config.Range;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Reads YAML (and so JSON) into a config record: kebab-case keys, lowercase enum names, and a
 * {@link Problem} with line and column for each wrong type, unknown key or {@link Range} breach.
 */
public final class ConfigLoader {

    /** What a load found; the value is null when any problem is an error. */
    public record Result<T>(List<Problem> problems, T value) {
        public boolean ok() {
            return problems.stream().noneMatch(Problem::isError);
        }
    }

    private ConfigLoader() {
    }

    /**
     * Loads {@code text} as {@code type}. A key the text leaves out takes its value from
     * {@code defaults}; records inside lists and maps have no defaults, so they need every key.
     */
    public static <R extends Record> Result<R> load(String text, Class<R> type, R defaults, String file) {
        List<Problem> problems = new ArrayList<>();
        Node root;
        try {
            root = new Yaml().compose(new StringReader(text));
        } catch (MarkedYAMLException e) {
            Mark m = e.getProblemMark();
            problems.add(new Problem(Problem.Severity.ERROR, file, m.getLine() + 1, m.getColumn() + 1, "",
                    "is not valid YAML: " + e.getProblem(), ""));
            return new Result<>(problems, null);
        } catch (YAMLException e) {
            problems.add(new Problem(Problem.Severity.ERROR, file, 0, 0, "", "is not valid YAML: " + e.getMessage(), ""));
            return new Result<>(problems, null);
        }
        Object value = new Reader(file, problems).value(type, root, defaults, "");
        Result<R> result = new Result<>(problems, type.cast(value));
        return result.ok() ? result : new Result<>(problems, null);
    }

    /** A component name as a config key: keepDays gives keep-days. */
    public static String kebab(String name) {
        return name.replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT);
    }

    /** An enum constant as a config value: its name in lowercase. */
    public static String enumName(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    /** The class of a type, without its type arguments. */
    public static Class<?> raw(Type type) {
        return type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) type;
    }

    /** A parameterized type's argument, e.g. 1 gives V of Map&lt;K, V&gt;. */
    public static Type arg(Type type, int index) {
        return ((ParameterizedType) type).getActualTypeArguments()[index];
    }

    /** The component's value in the record. */
    public static Object accessor(RecordComponent component, Object record) {
        try {
            Method m = component.getAccessor();
            // Records nested in package-private classes have public accessors on a hidden class.
            m.setAccessible(true);
            return m.invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not read " + component.getName(), e);
        }
    }

    /** A whole number as a Long, so JSON prints 4 rather than 4.0; anything else as a Double. */
    public static Number number(double d) {
        if (d == (long) d) {
            return (long) d;
        }
        return d;
    }

    /** The edit distance: how many inserted, deleted or changed characters turn a into b. */
    public static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /** The known name within edit distance 2 of the given one, as a hint, or "". */
    static String nearest(String name, Set<String> known) {
        return known.stream()
                .filter(k -> distance(name, k) <= 2)
                .min(Comparator.comparingInt(k -> distance(name, k)))
                .map(k -> "did you mean " + k + "?").orElse("");
    }

    /**
     * Walks the YAML nodes against the record's types. Scalars go through SnakeYAML's own safe
     * constructors, so 1_000, 0x10 and .5 read as YAML reads them.
     */
    private static final class Reader extends SafeConstructor {
        private final String file;
        private final List<Problem> problems;

        Reader(String file, List<Problem> problems) {
            super(new LoaderOptions());
            this.file = file;
            this.problems = problems;
        }

        /** The value at {@code path}, or null after adding the error that explains why not. */
        Object value(Type type, Node node, Object def, String path) {
            Class<?> raw = raw(type);
            // An absent or empty value takes the default; without one it is an error.
            if (node == null || node.getTag().equals(Tag.NULL)) {
                if (def == null) {
                    error(node, path, "needs a value", "");
                }
                return def;
            }
            if (raw.isRecord()) {
                return record(raw, node, def, path);
            }
            if (raw == List.class) {
                if (!(node instanceof SequenceNode seq)) {
                    return error(node, path, "must be a list", "");
                }
                int errors = errors();
                List<Object> out = new ArrayList<>();
                for (Node item : seq.getValue()) {
                    out.add(value(arg(type, 0), item, null, path + "[" + out.size() + "]"));
                }
                return errors == errors() ? List.copyOf(out) : null;
            }
            if (raw == Map.class) {
                if (!(node instanceof MappingNode map)) {
                    return error(node, path, "must be a section of keys", "");
                }
                Map<String, Object> out = new LinkedHashMap<>();
                for (NodeTuple t : map.getValue()) {
                    String key = key(t);
                    out.put(key, value(arg(type, 1), t.getValueNode(), null, join(path, key)));
                }
                return Collections.unmodifiableMap(out);
            }
            if (!(node instanceof ScalarNode scalar)) {
                return error(node, path, "must be a single value", "");
            }
            if (raw == String.class) {
                // Any scalar reads as text, so starting-balance: 100 works unquoted.
                return scalar.getValue();
            }
            if (raw.isEnum()) {
                List<String> names = Stream.of(raw.getEnumConstants()).map(c -> enumName((Enum<?>) c)).toList();
                int i = names.indexOf(scalar.getValue().toLowerCase(Locale.ROOT));
                return i >= 0 ? raw.getEnumConstants()[i] : error(node, path, "must be one of " + String.join(", ", names)
                        + ", got \"" + scalar.getValue() + "\"", nearest(scalar.getValue(), Set.copyOf(names)));
            }
            Object v = constructObject(node);
            if (raw == boolean.class || raw == Boolean.class) {
                return v instanceof Boolean ? v : error(node, path, "must be true or false, got " + scalar.getValue(), "");
            }
            if (raw == int.class || raw == Integer.class) {
                return v instanceof Integer ? v : error(node, path, "must be a whole number, got " + scalar.getValue(), "");
            }
            if (raw == long.class || raw == Long.class) {
                return v instanceof Integer || v instanceof Long ? ((Number) v).longValue()
                        : error(node, path, "must be a whole number, got " + scalar.getValue(), "");
            }
            if (raw == double.class || raw == Double.class) {
                return v instanceof Integer || v instanceof Long || v instanceof Double ? ((Number) v).doubleValue()
                        : error(node, path, "must be a number, got " + scalar.getValue(), "");
            }
            throw new IllegalArgumentException("unsupported config type " + type);
        }

        private Object record(Class<?> type, Node node, Object def, String path) {
            if (!(node instanceof MappingNode map)) {
                return error(node, path, "must be a section of keys", "");
            }
            int errors = errors();
            Map<String, NodeTuple> given = new LinkedHashMap<>();
            map.getValue().forEach(t -> given.put(key(t), t));
            RecordComponent[] components = type.getRecordComponents();
            Object[] args = new Object[components.length];
            for (int i = 0; i < components.length; i++) {
                RecordComponent c = components[i];
                String p = join(path, kebab(c.getName()));
                NodeTuple t = given.remove(kebab(c.getName()));
                if (t == null && def == null) {
                    error(node, p, "is missing", "");
                    continue;
                }
                Node valueNode = t == null ? null : t.getValueNode();
                args[i] = value(c.getGenericType(), valueNode, def == null ? null : accessor(c, def), p);
                Range range = c.getAnnotation(Range.class);
                if (range != null && args[i] instanceof Number n && (n.doubleValue() < range.min() || n.doubleValue() > range.max())) {
                    error(valueNode, p, (Double.isInfinite(range.max()) ? "must be at least " + number(range.min())
                            : Double.isInfinite(range.min()) ? "must be at most " + number(range.max())
                            : "must be from " + number(range.min()) + " to " + number(range.max())) + ", got " + n, "");
                }
            }
            // What is left in given is not a component of the record.
            Set<String> known = Stream.of(components).map(c -> kebab(c.getName())).collect(Collectors.toSet());
            given.forEach((k, t) -> problems.add(problem(Problem.Severity.WARNING, t.getKeyNode(), join(path, k),
                    "is not a setting here, so it is ignored", nearest(k, known))));
            if (errors != errors()) {
                return null;
            }
            try {
                Constructor<?> ctor = type.getDeclaredConstructor(
                        Stream.of(components).map(RecordComponent::getType).toArray(Class<?>[]::new));
                ctor.setAccessible(true);
                return ctor.newInstance(args);
            } catch (InvocationTargetException e) {
                // The record's own checks, e.g. a currency format without {amount}.
                return error(node, path, String.valueOf(e.getCause().getMessage()), "");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not build " + type.getName(), e);
            }
        }

        private static String key(NodeTuple t) {
            return t.getKeyNode() instanceof ScalarNode s ? s.getValue() : String.valueOf(t.getKeyNode());
        }

        private static String join(String path, String key) {
            return path.isEmpty() ? key : path + "." + key;
        }

        private int errors() {
            return (int) problems.stream().filter(Problem::isError).count();
        }

        /** Adds an error and returns null, the value that stands for it. */
        private Object error(Node node, String path, String message, String hint) {
            problems.add(problem(Problem.Severity.ERROR, node, path, message, hint));
            return null;
        }

        private Problem problem(Problem.Severity severity, Node node, String path, String message, String hint) {
            // A missing key has no node of its own; the position is then unknown.
            Mark m = node == null ? null : node.getStartMark();
            return new Problem(severity, file, m == null ? 0 : m.getLine() + 1, m == null ? 0 : m.getColumn() + 1,
                    path, message, hint);
        }
    }
}
