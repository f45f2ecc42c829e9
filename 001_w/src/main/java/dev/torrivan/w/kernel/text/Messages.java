package dev.torrivan.w.kernel.text;

import dev.torrivan.w.api.MessageService;
import dev.torrivan.w.kernel.DebugGuard;
import dev.torrivan.w.kernel.config.ConfigLoader;
import dev.torrivan.w.kernel.config.Problem;

import java.io.IOException;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.MiniMessageTranslationStore;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.Translator;

import org.bukkit.plugin.Plugin;

/**
 * Reads each module's lang files as MiniMessage translations and registers them
 * as sources of the {@link GlobalTranslator}.
 */
public final class Messages implements MessageService, AutoCloseable {

    /** The default locale, used when a client's locale has no translation. */
    public static final Locale ENGLISH = Locale.US;

    /**
     * Unicode small caps outside the U+1D00 block, which screen readers can't read.
     */
    private static final String SMALL_CAPS = "\u0262\u026a\u0274\u0276\u0280\u0281\u028f\u0299\u029b\u029c\u029f\ua730\ua731\ua7af";

    /**
     * The owner is kept so unload can find every module a plugin hosts, and the store so it can be
     * taken off the global translator again.
     */
    private record Loaded(Plugin owner, String moduleName, Translator store) {}

    private final DebugGuard guard;
    private final Supplier<ThemeConfig> theme;
    private final Map<String, Loaded> loaded = new ConcurrentHashMap<>();

    public Messages(DebugGuard guard, Supplier<ThemeConfig> theme) {
        this.guard = guard;
        this.theme = theme;
    }

    @Override
    public void load(Plugin module) {
        load(module, module.getName());
    }

    /**
     * Loads {@code moduleName}'s messages for a module the owner plugin hosts and
     * logs every problem found.
     */
    @Override
    public void load(Plugin owner, String moduleName) {
        reload(owner, moduleName).forEach(p ->
                owner.getLogger().log(p.isError() ? Level.SEVERE : Level.WARNING, p.toString()));
    }

    /**
     * (Re)loads the module's messages from its jar's {@code lang/} folder, overridden
     * by the lang files in the plugin's data folder, registers them on the global
     * translator, and returns every problem found.
     */
    public List<Problem> reload(Plugin module) {
        return reload(module, module.getName());
    }

    /** As {@link #load(Plugin, String)} but returning the problems rather than logging them. */
    public List<Problem> reload(Plugin owner, String moduleName) {
        // This reads lang files from disk, so it must not run on the tick thread.
        guard.assertOffTickThread("reading the " + moduleName + " lang files");
        List<Problem> problems = new ArrayList<>();
        Map<Locale, Map<String, String>> bundles = read(owner, moduleName, problems);
        var t = theme.get();
        // Theme tags are expanded once, at load time, so a changed theme only shows after the
        // messages are reloaded.
        bundles.values().forEach(b -> b.replaceAll((key, value) -> t.expand(value, moduleName)));
        var store = store(moduleName, bundles);
        // Putting the new entry first hands back the store it replaces, so exactly that one is
        // removed. Without the removal, the global translator would keep a stale source for the
        // same keys.
        var old = loaded.put(moduleName, new Loaded(owner, moduleName, store));
        if (old != null) GlobalTranslator.translator().removeSource(old.store());
        GlobalTranslator.translator().addSource(store);
        return problems;
    }

    /** A {@link MiniMessageTranslationStore} holding every locale's messages, English by default. */
    static Translator store(String module, Map<Locale, Map<String, String>> bundles) {
        // The key value is lowercased, and anything outside a-z, 0-9, _, . and - becomes _. For
        // example, "My Module!" gives w:my_module_.
        var store = MiniMessageTranslationStore.create(
                Key.key("w", module.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_")));
        store.defaultLocale(ENGLISH);
        bundles.forEach(store::registerAll);
        return store;
    }

    /** Rereads every loaded module's messages. */
    public List<Problem> reloadAll() {
        List<Problem> problems = new ArrayList<>();
        // Reload puts into the same map while this loops over it. The ConcurrentHashMap's
        // iteration tolerates that, and existing keys are only replaced.
        loaded.values().forEach(l -> problems.addAll(reload(l.owner(), l.moduleName())));
        return problems;
    }

    /** Drops the messages of every module the given plugin owns. */
    public void unload(Plugin owner) {
        // The keys are collected before any removal. Owners are compared by identity.
        var keys = loaded.entrySet().stream()
                .filter(e -> e.getValue().owner() == owner).map(Map.Entry::getKey).toList();
        for (String key : keys) {
            var l = loaded.remove(key);
            if (l != null) GlobalTranslator.translator().removeSource(l.store());
        }
    }

    @Override
    public void close() {
        // The key set is copied because the loop removes from the map.
        for (String key : List.copyOf(loaded.keySet())) {
            var l = loaded.remove(key);
            if (l != null) GlobalTranslator.translator().removeSource(l.store());
        }
    }

    /** Renders a component in English as plain text. */
    public static String plain(Component message) {
        return PlainTextComponentSerializer.plainText()
                .serialize(GlobalTranslator.render(message, ENGLISH));
    }

    /**
     * Finds the bundled lang folder in the owner's jar, or through its class loader
     * when it is not run from a jar file, and reads it with the data folder's lang
     * files over it. A module hosted by another plugin uses {@code lang/<module>} in
     * both places.
     */
    private static Map<Locale, Map<String, String>> read(Plugin owner, String moduleName, List<Problem> problems) {
        // A module hosted by another plugin has a different name, ignoring case. With owner
        // w-kernel and module w-economy, both folders are lang/w-economy.
        boolean bundled = !owner.getName().equalsIgnoreCase(moduleName);
        Path ownerLang = bundled
                ? owner.getDataFolder().toPath().resolve("lang").resolve(moduleName)
                : owner.getDataFolder().toPath().resolve("lang");
        try {
            var code = owner.getClass().getProtectionDomain().getCodeSource();
            // When run normally this is a jar file, so it can be opened as a file system.
            // Otherwise it is usually a class directory.
            Path source = code != null && code.getLocation() != null ? Path.of(code.getLocation().toURI()) : null;
            if (source != null && Files.isRegularFile(source)) {
                try (var jar = FileSystems.newFileSystem(source)) {
                    Path scoped = jar.getPath("lang", moduleName);
                    // A jar without a lang/<module> folder is read from its root lang folder.
                    Path jarLang = Files.isDirectory(scoped) ? scoped : jar.getPath("lang");
                    return read(moduleName, jarLang, ownerLang, problems);
                }
            } else {
                // Not a jar file: look the English lang file up through the class loader.
                ClassLoader cl = owner.getClass().getClassLoader();
                URL english = cl.getResource("lang/" + moduleName + "/en_us.properties");
                if (english == null) {
                    // Otherwise a shared lang/en_us.properties holding the module's keys.
                    english = ownEnglish(cl, moduleName.toLowerCase(Locale.ROOT) + ".");
                }
                if (english == null) {
                    // No bundled lang files: only the data folder's can be read.
                    return read(moduleName, null, ownerLang, problems);
                }
                // The English file is inside a jar: open that jar to list its folder.
                if (english.getProtocol().equals("jar")) {
                    // The resource sits inside some jar on the class path, which may not be the
                    // owner's code source.
                    URL jarUrl = ((JarURLConnection) english.openConnection()).getJarFileURL();
                    Path jarFile = Path.of(jarUrl.toURI());
                    try (var jar = FileSystems.newFileSystem(jarFile)) {
                        // The part after "!" keeps its leading slash.
                        // "file:/x.jar!/lang/en_us.properties" gives /lang/en_us.properties, and
                        // its parent /lang is the folder listed.
                        return read(moduleName,
                                jar.getPath(english.getPath().substring(english.getPath().indexOf("!/") + 1))
                                        .getParent(), ownerLang, problems);
                    }
                }
                return read(moduleName, Path.of(english.toURI()).getParent(), ownerLang, problems);
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            // Any failure gives one error and no messages at all, so every message shows as its
            // key.
            problems.add(problem(Problem.Severity.ERROR, moduleName + ".jar", 0, "",
                    "lang files could not be read: " + e, ""));
            return Map.of();
        }
    }

    /**
     * The first lang/en_us.properties with a line starting with the prefix, else the
     * first one the loader finds.
     */
    private static URL ownEnglish(ClassLoader cl, String prefix) throws IOException {
        URL first = null;
        // (?m) lets ^ match at each line start, and quoting keeps the dots in the prefix literal.
        var own = Pattern.compile("(?m)^" + Pattern.quote(prefix));
        for (URL url : Collections.list(cl.getResources("lang/en_us.properties"))) {
            if (first == null) {
                first = url;
            }
            try (var in = url.openStream()) {
                if (own.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8)).find()) {
                    return url;
                }
            }
        }
        return first;
    }

    /**
     * The bundled locales with the data folder's locales read over them.
     */
    static Map<Locale, Map<String, String>> read(String module, Path jarLang, Path ownerLang, List<Problem> problems)
            throws IOException {
        Map<Locale, Map<String, String>> bundles = new HashMap<>();
        // For example, module W-Economy gives the prefix "w-economy.".
        String prefix = module.toLowerCase(Locale.ROOT) + ".";
        Path jarEnglish = jarLang == null ? null : jarLang.resolve("en_us.properties");
        Map<String, String> englishValues = Map.of();
        Set<String> english = null;
        if (jarEnglish != null && Files.isRegularFile(jarEnglish)) {
            // The English file is read with no known keys, so only the prefix is checked. Its keys
            // then become the only ones the other files may use.
            englishValues = readFile(jarEnglish, module + ".jar!/lang/en_us.properties", prefix, null, problems);
            english = englishValues.keySet();
        } else {
            // With no English file, english stays null, so the other files are checked by prefix
            // alone.
            problems.add(problem(Problem.Severity.ERROR, module + ".jar", 0, "",
                    "has no lang/en_us.properties, so its messages show as keys",
                    ""));
        }
        // The jar comes before the data folder, so the data folder's values override the bundled
        // ones key by key.
        for (Path dir : new Path[]{jarLang, ownerLang}) {
            if (dir == null || !Files.isDirectory(dir)) continue;
            // Identity comparison is enough here: dir is one of the two array elements.
            String label = dir == jarLang ? module + ".jar!/lang/" : module + "/lang/";
            List<Path> files;
            try (Stream<Path> list = Files.list(dir)) {
                files = list.filter(f -> f.getFileName().toString().endsWith(".properties")).sorted().toList();
            }
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                String code = fileName.substring(0, fileName.length() - ".properties".length());
                // Only lowercase codes pass, such as en_us, de_de or lol_us. EN_US.properties is
                // ignored.
                if (!code.matches("[a-z]{2,3}(_[a-z0-9]{2,3})?")) {
                    problems.add(problem(Problem.Severity.WARNING, label + fileName, 0, "",
                            "is not named after a Minecraft locale, so it is ignored",
                            "use a code like de_de.properties"));
                    continue;
                }
                // The bundled English file was already read and checked above, so it is not read
                // twice.
                Map<String, String> values = file.equals(jarEnglish) ? englishValues
                        : readFile(file, label + fileName, prefix, english, problems);
                bundles.computeIfAbsent(Translator.parseLocale(code), l -> new HashMap<>()).putAll(values);
            }
        }
        // A bare language without its own file serves one of its regional bundles.
        List.copyOf(bundles.keySet()).forEach(l -> bundles.putIfAbsent(Locale.of(l.getLanguage()), bundles.get(l)));
        return bundles;
    }

    /**
     * One file's keys, minus those without the module's prefix or, outside the
     * English file, not among the English keys; each is reported as a problem.
     */
    private static Map<String, String> readFile(Path file, String label, String prefix, Set<String> known, List<Problem> problems) {
        var props = new Properties();
        String text;
        try {
            text = Files.readString(file);
            props.load(new StringReader(text));
        } catch (IOException | IllegalArgumentException e) {
            problems.add(problem(Problem.Severity.ERROR, label, 0, "",
                    "could not be read, so it is ignored: " + e.getMessage(), "save it as UTF-8"));
            return Map.of();
        }
        // The first line a key starts on, found as properties files allow them:
        // beside =, : or whitespace, across backslash-continued lines.
        var lines = lines(text);
        var values = new HashMap<String, String>();
        props.stringPropertyNames().stream()
                .sorted(Comparator.comparingInt(k -> lines.getOrDefault(k, 0)))
                .forEach(key -> {
            int line = lines.getOrDefault(key, 0);
            String value = props.getProperty(key);
            if (known == null && !key.startsWith(prefix)) {
                problems.add(problem(Problem.Severity.WARNING, label, line, key,
                        "does not start with " + prefix + ", so it is ignored",
                        "another plugin's message could clash with it"));
            } else if (known != null && !known.contains(key)) {
                problems.add(problem(Problem.Severity.WARNING, label, line, key,
                        "is not a message of this plugin, so it is ignored", nearest(key, known)));
            } else {
                if (hasSmallCaps(value)) problems.add(problem(Problem.Severity.WARNING, label, line, key,
                        "uses unicode small caps, which screen readers can't read", "use plain letters"));
                values.put(key, value);
            }
        });
        return values;
    }

    /** Each key's first line, as a properties file may spell a key. */
    private static Map<String, Integer> lines(String text) {
        var lines = new HashMap<String, Integer>();
        // A limit of -1 keeps trailing empty lines, so array indexes stay in step with line
        // numbers.
        String[] raw = text.split("\\R", -1);
        boolean continued = false;
        for (int i = 0; i < raw.length; i++) {
            String line = raw[i].stripLeading();
            boolean comment = !continued && (line.startsWith("#") || line.startsWith("!"));
            if (!continued && !comment && !line.isEmpty()) {
                // The key ends at the first =, : or whitespace. The first line that spells a key
                // wins.
                lines.putIfAbsent(line.split("[=:\\s]", 2)[0], i + 1);
            }
            // An odd run of trailing backslashes continues the line, while an even run is escaped
            // backslashes. For example, a=b\ continues but a=b\\ does not. A comment line never
            // continues.
            int slashes = 0;
            while (slashes < raw[i].length() && raw[i].charAt(raw[i].length() - 1 - slashes) == '\\') slashes++;
            continued = !comment && slashes % 2 == 1;
        }
        return lines;
    }

    /**
     * Only known keys within edit distance 2 are suggested, the closest first. With none, the hint
     * is empty.
     */
    private static String nearest(String key, Set<String> known) {
        return known.stream()
                .filter(k -> ConfigLoader.distance(key, k) <= 2)
                .min(Comparator.comparingInt(k -> ConfigLoader.distance(key, k)))
                .map(k -> "did you mean " + k + "?").orElse("");
    }

    /** Unicode small caps, which read as the wrong letters to a screen reader. */
    static boolean hasSmallCaps(String text) {
        // This covers the U+1D00 to U+1D22 range plus the code points listed in SMALL_CAPS.
        return text.codePoints().anyMatch(c -> c >= 0x1D00 && c <= 0x1D22 || SMALL_CAPS.indexOf(c) >= 0);
    }

    private static Problem problem(Problem.Severity severity, String file, int line, String key,
                                   String message, String hint) {
        // Column is always 1, since only lines are tracked.
        return new Problem(severity, file, line, 1, key, message, hint);
    }
}
