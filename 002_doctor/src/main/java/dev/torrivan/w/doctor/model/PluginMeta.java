/*
 * Reads a plugin descriptor out of a jar and turns it into this record. fromJar() opens the jar as
 * a zip, looks for paper-plugin.yml before plugin.yml, and passes the first entry it finds to
 * parse(). parse() loads that entry with the YAML instance built by yaml(). str() and list()
 * coerce loose YAML values, so a key of the wrong type becomes null or an empty list instead of
 * failing.
 */
package dev.torrivan.w.doctor.model;

import dev.torrivan.w.doctor.libs.snakeyaml.DumperOptions;
import dev.torrivan.w.doctor.libs.snakeyaml.LoaderOptions;
import dev.torrivan.w.doctor.libs.snakeyaml.Yaml;
import dev.torrivan.w.doctor.libs.snakeyaml.constructor.SafeConstructor;
import dev.torrivan.w.doctor.libs.snakeyaml.representer.Representer;
import dev.torrivan.w.doctor.libs.snakeyaml.resolver.Resolver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Plugin metadata read from paper-plugin.yml, or from plugin.yml when that is absent.
 */
public record PluginMeta(
    String name,
    String version,
    String main,
    String apiVersion,
    List<String> depend,
    List<String> softdepend,
    List<String> provides,
    List<String> authors,
    String website
) {
  /** Parse a plugin descriptor (dependencies block, author + authors merged). */
  public static PluginMeta parse(byte[] yaml) {
    // The bytes are decoded as UTF-8 before loading, and a document whose root is not a mapping,
    // such as a plain list, is rejected just below.
    Object root = yaml().load(new String(yaml, StandardCharsets.UTF_8));
    if (!(root instanceof Map<?, ?> map)) {
      throw new IllegalArgumentException("not a YAML mapping");
    }

    List<String> depend = new ArrayList<>(list(map.get("depend")));
    List<String> softdepend = new ArrayList<>(list(map.get("softdepend")));
    // Each entry of a dependencies section is added to depend or softdepend. Only an options map
    // with required set to "false", ignoring case, makes the entry soft. Missing or other options
    // count as required.
    if (map.get("dependencies") instanceof Map<?, ?> sections) {
      // Only section values that are maps are read, and the section keys themselves are ignored.
      for (Object section : sections.values()) {
        if (!(section instanceof Map<?, ?> deps)) {
          continue;
        }
        deps.forEach((dep, options) -> {
          boolean optional = options instanceof Map<?, ?> o
              && "false".equalsIgnoreCase(str(o.get("required")));
          (optional ? softdepend : depend).add(String.valueOf(dep));
        });
      }
    }

    // author entries come first and authors entries follow, with duplicates kept.
    List<String> authors = new ArrayList<>(list(map.get("author")));
    authors.addAll(list(map.get("authors")));

    return new PluginMeta(
        str(map.get("name")),
        str(map.get("version")),
        str(map.get("main")),
        str(map.get("api-version")),
        depend, softdepend,
        list(map.get("provides")),
        authors,
        str(map.get("website"))
    );
  }

  /** null when the jar has no plugin descriptor. */
  public static PluginMeta fromJar(Path jar) throws IOException {
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      // paper-plugin.yml wins when the jar holds both descriptors.
      for (String descriptor : List.of("paper-plugin.yml", "plugin.yml")) {
        ZipEntry entry = zip.getEntry(descriptor);
        if (entry != null) {
          try (InputStream in = zip.getInputStream(entry)) {
            return parse(in.readAllBytes());
          }
        }
      }
    }
    return null;
  }

  private static Yaml yaml() {
    LoaderOptions loader = new LoaderOptions();
    DumperOptions dumper = new DumperOptions();
    return new Yaml(
        new SafeConstructor(loader),
        new Representer(dumper),
        dumper,
        loader,
        new Resolver() {
          // With no implicit resolvers, unquoted scalars such as true or false also load as
          // strings, which is what lets str() and the required check in parse() read them.
          @Override
          protected void addImplicitResolvers() { /* keep versions as strings ("1.8") */ }
        });
  }

  private static String str(Object value) {
    // Any value that is not a string, such as a nested map or list, maps to null.
    return value instanceof String s ? s : null;
  }

  /**
   * A single string becomes a one-element list, and each item of a list is stringified, so a null
   * item becomes "null". Anything else, including null, yields an empty mutable list.
   */
  private static List<String> list(Object value) {
    List<String> out = new ArrayList<>();
    if (value instanceof List<?> items) {
      items.forEach(item -> out.add(String.valueOf(item)));
    } else if (value instanceof String s) {
      out.add(s);
    }
    return out;
  }
}
