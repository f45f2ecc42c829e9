package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.model.PluginMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The mutable collector a class visitor adds to as it walks a jar, holding the plain, verdict-free
 * record that is read back at the end. It also caps how many class errors are kept.
 */
final class JarFacts {

    /** The most class errors one jar gets to display, so that one broken archive can't make a wall. */
    private static final int MAX_CLASS_ERRORS = 5;

    final String file;
    String sha256;
    /** We actually opened the jar. */
    boolean opened;
    /** The jar has a plugin descriptor. */
    boolean hasDescriptor;
    /** The descriptor is a paper-plugin.yml. */
    boolean paperPluginYml;
    PluginMeta plugin;
    String mappingsNamespace;

    final Map<String, String> manifest = new LinkedHashMap<>();
    final List<String> otherDescriptors = new ArrayList<>();
    /** Referenced types and where they were referenced. */
    final TreeMap<String, String> typeRefs = new TreeMap<>();
    /** The same, leaving out references made only by classes of a 1.x version adapter. */
    final TreeMap<String, String> currentRefs = new TreeMap<>();
    /**
     * The TreeMaps keep entries sorted by key, so the record reads back in the same order for the
     * same jar.
     */
    final TreeMap<String, String> strings = new TreeMap<>();
    final TreeMap<String, String> calls = new TreeMap<>();
    /** Internal names of the jar's classes. */
    final List<String> classes = new ArrayList<>();
    /** Class info for the jar's own classes, by name. */
    final Map<String, Platform.ClassInfo> ownClasses = new HashMap<>();

    /** Linked types by internal name, with who references them. */
    final TreeMap<String, Map<String, String>> linkTypes = new TreeMap<>();
    final Map<LinkCheck.MemberRef, Map<String, String>> linkMembers = new LinkedHashMap<>();

    final Set<String> adapterVersions = new TreeSet<>();
    int nestedJars;

    /**
     * Messages added directly to this list are not counted toward the class-error cap.
     */
    final List<String> errors = new ArrayList<>();
    private int classErrors;

    JarFacts(String file) {
        this.file = file;
    }

    /** Counts every class error, but keeps only the first few messages. */
    void classError(String message) {
        // Pre-increment counts every call, including the ones whose message is dropped.
        if (++classErrors <= MAX_CLASS_ERRORS) {
            errors.add(message);
        }
    }

    /** Adds a summary line for the class errors that were counted but not kept. */
    void finish() {
        // Meant to be called once after the walk. A second call adds a second summary line. For
        // example, 7 class errors keep 5 messages plus "2 more classes could not be parsed".
        if (classErrors > MAX_CLASS_ERRORS) {
            errors.add((classErrors - MAX_CLASS_ERRORS) + " more classes could not be parsed");
        }
    }
}
