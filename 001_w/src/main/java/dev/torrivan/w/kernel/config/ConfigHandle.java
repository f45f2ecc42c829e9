package dev.torrivan.w.kernel.config;

import com.google.gson.JsonElement;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.kernel.DebugGuard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * One YAML config file read into a record. A missing file is written from the defaults, with a
 * JSON Schema beside it; a file with errors leaves the defaults in force until it is fixed.
 */
public final class ConfigHandle<R extends Record> implements ConfigService.Config<R> {

    private final Path file;
    private final String label;
    private final R defaults;
    private final DebugGuard guard;
    /** The defaults until the first reload. */
    private volatile R current;

    /** Labelled by its folder and name, e.g. w-kernel/config.yml. */
    public ConfigHandle(Path file, R defaults, DebugGuard guard) {
        this(file, file.toAbsolutePath().getParent().getFileName() + "/" + file.getFileName(), defaults, guard);
    }

    public ConfigHandle(Path file, String label, R defaults, DebugGuard guard) {
        this.file = file;
        this.label = label;
        this.defaults = defaults;
        this.guard = guard;
        this.current = defaults;
    }

    @Override
    public R get() {
        return current;
    }

    /**
     * Reads the file again and returns its problems. A missing file is created from the defaults;
     * on any error the defaults are used.
     */
    public List<Problem> reload() {
        guard.assertOffTickThread("reading " + label);
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, formatYaml(defaults), StandardCharsets.UTF_8);
                Files.writeString(file.resolveSibling(schemaName()), schemaJson(), StandardCharsets.UTF_8);
                current = defaults;
                return List.of();
            }
            ConfigLoader.Result<R> result = validateYaml(Files.readString(file, StandardCharsets.UTF_8));
            current = result.ok() ? result.value() : defaults;
            return result.problems();
        } catch (IOException e) {
            current = defaults;
            return List.of(new Problem(Problem.Severity.ERROR, label, 0, 0, "", "could not be read: " + e, ""));
        }
    }

    /** Writes the record as the file and reads it back; a value the file then refuses throws. */
    @Override
    public void saveAndReload(R updated) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, formatYaml(updated), StandardCharsets.UTF_8);
        List<Problem> problems = reload().stream().filter(Problem::isError).toList();
        if (!problems.isEmpty()) {
            throw new IOException(label + " was saved but does not load: " + problems.get(0));
        }
    }

    /** Checks YAML or JSON text as this config, without touching the file. */
    @SuppressWarnings("unchecked")
    public ConfigLoader.Result<R> validateYaml(String text) {
        return ConfigLoader.load(text, (Class<R>) defaults.getClass(), defaults, label);
    }

    /** The record as this file's YAML, documented, with the schema modeline. */
    public String formatYaml(Record value) {
        return ConfigWriter.defaultsYaml(value, schemaName());
    }

    public String schemaJson() {
        return ConfigWriter.schemaJson(defaults, label);
    }

    public JsonElement currentJson() {
        return ConfigWriter.json(current);
    }

    public Set<String> privilegedPaths() {
        return ConfigWriter.privilegedPaths(defaults.getClass());
    }

    public String label() {
        return label;
    }

    public Path file() {
        return file;
    }

    /** config.yml has config.schema.json beside it. */
    private String schemaName() {
        return file.getFileName().toString().replaceFirst("\\.ya?ml$", "") + ".schema.json";
    }
}
