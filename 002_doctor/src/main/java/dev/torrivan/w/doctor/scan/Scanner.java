/*
 * Turns a path into per-jar reports by reading archive entries and class bytes without loading
 * them. A directory or outer zip yields one jar path after another; each jar goes through scanJar.
 * scanJar first fills JarFacts from the manifest and plugin descriptor, then from every class, and
 * finally hands the facts to Rules.report. All entry reads go through a Budget that counts entries
 * and uncompressed bytes. A Budget that trips throws CapExceeded, which is an IOException, so the
 * scan of that archive ends as an error string rather than an escaped exception.
 */
package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.kb.KnowledgeBase;
import dev.torrivan.w.doctor.libs.asm.AnnotationVisitor;
import dev.torrivan.w.doctor.libs.asm.ClassReader;
import dev.torrivan.w.doctor.libs.asm.ClassVisitor;
import dev.torrivan.w.doctor.libs.asm.FieldVisitor;
import dev.torrivan.w.doctor.libs.asm.Handle;
import dev.torrivan.w.doctor.libs.asm.MethodVisitor;
import dev.torrivan.w.doctor.libs.asm.Opcodes;
import dev.torrivan.w.doctor.libs.asm.commons.ClassRemapper;
import dev.torrivan.w.doctor.libs.asm.commons.Remapper;
import dev.torrivan.w.doctor.model.JarReport;
import dev.torrivan.w.doctor.model.PluginMeta;
import dev.torrivan.w.doctor.model.RuleHit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans a jar, a zip of jars or a directory of jars and builds a report for each
 * jar. Analysis is purely static, classes are read with ASM and never loaded.
 *
 * <p>The scanned jars are untrusted input: entries are drained through
 * an {@link Limits entry/byte budget} so a crafted zip bomb can't exhaust the
 * scan JVM; past a cap the scan of that jar stops and reports what was gathered so far.
 */
public final class Scanner {

    /** Descriptors of other platforms and mod loaders. */
    private static final List<String> OTHER_DESCRIPTORS = List.of(
            "velocity-plugin.json", "bungee.yml",
            "fabric.mod.json", "quilt.mod.json",
            "META-INF/mods.toml", "META-INF/neoforge.mods.toml");

    /** Path segments of classes for other loaders; skipped in multi-loader jars. */
    private static final List<String> OTHER_LOADER_SEGMENTS =
            List.of("/fabric/", "/quilt/", "/forge/", "/neoforge/");

    /** Static-analysis bounds for one scan. */
    public record Limits(int maxEntries, long maxTotalBytes, long maxEntryBytes) {

        /**
         * Defaults are 50,000 entries, 500L << 20 = 524,288,000 uncompressed bytes in total, and
         * 200L << 20 = 209,715,200 bytes for any one entry.
         */
        public static final Limits DEFAULT =
                new Limits(50_000, 500L << 20, 200L << 20);
    }

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private Scanner() {}

    /** Scans {@code path} (jar, zip, or directory of jars) with default limits. */
    public static List<JarReport> scan(final Path path) throws IOException {
        // Passes no link check and no knowledge base, so link hits stay empty and Rules.report
        // receives nulls for both.
        return scan(path, Limits.DEFAULT, null, null);
    }

    public static List<JarReport> scan(final Path path, final Limits limits) throws IOException {
        return scan(path, limits, null, null);
    }

    public static List<JarReport> scan(final Path path, final Limits limits, final LinkCheck link) throws IOException {
        return scan(path, limits, link, null);
    }

    /**
     * Scans {@code path} (jar, zip, or directory of jars). A supplied {@code link}
     * check collects from every class and adds its hits to jars with a descriptor.
     */
    public static List<JarReport> scan(final Path path, final Limits limits,
                                       final LinkCheck link, final KnowledgeBase kb) throws IOException {
        // Files.list is not recursive, so only jars directly inside the directory are scanned;
        // jars in subdirectories are ignored.
        if (Files.isDirectory(path)) {
            final List<JarReport> reports = new ArrayList<>();
            try (Stream<Path> files = Files.list(path)) {
                // Sorting by path fixes the report order across runs and file systems, whatever
                // order Files.list returns.
                for (final Path jar : files
                        .filter(Files::isRegularFile)
                        .filter(p -> isJarName(p.getFileName().toString()))
                        .sorted()
                        .toList()) {
                    reports.add(scanJar(jar, jar.getFileName().toString(), limits, link, kb));
                }
            }
            // Dependencies.apply runs over the whole set, because a directory or zip can hold
            // several related jars; a single jar on its own skips it.
            return Dependencies.apply(reports);
        }
        // This existence check is needed here because scanJar turns every IOException into an
        // error report; without it, a wrong path would come back as a report instead of failing
        // the call.
        if (!Files.exists(path)) {
            throw new NoSuchFileException(path.toString());
        }
        final String name = path.getFileName().toString();
        // Only a ".zip" suffix, in any case, selects nested-jar mode; any other existing file is
        // treated as a jar.
        return name.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? Dependencies.apply(scanZip(path, name, limits, link, kb))
                : List.of(scanJar(path, name, limits, link, kb));
    }

    /** Scans the nested jars of a zip, reporting each under its own entry path. */
    private static List<JarReport> scanZip(final Path path, final String zipName, final Limits limits,
                                           final LinkCheck link, final KnowledgeBase kb) {
        final List<JarReport> reports = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // This Budget counts the outer zip's entries and the bytes copied out of nested jars;
            // each nested jar then gets a fresh Budget of its own inside scanJar.
            final Budget budget = new Budget(limits);
            // One temp file is reused for every nested jar. Files.newOutputStream truncates it on
            // each open, and scanJar finishes with it before the next entry overwrites it.
            final Path tmp = Files.createTempFile("wdoctor-scan", ".jar");
            try {
                for (final Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                    final ZipEntry entry = en.nextElement();
                    budget.countEntry();
                    if (entry.isDirectory() || !isJarName(entry.getName())) {
                        continue;
                    }
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = Files.newOutputStream(tmp)) {
                        // Copying through the budget stops a nested jar larger than maxEntryBytes
                        // before it is fully written to disk.
                        budget.drain(in, out, entry.getName());
                    }
                    reports.add(scanJar(tmp, entry.getName(), limits, link, kb));
                }
            } finally {
                // Deleted even when a cap or read failure ends the loop, so no temp file is left
                // behind.
                Files.deleteIfExists(tmp);
            }
        } catch (final IOException | RuntimeException e) {
            // Reports already built are kept, and one error report named after the zip is
            // appended. With the default limits, a zip of 50,001 entries stops at the last entry.
            reports.add(JarReport.error(zipName, "scan stopped: " + describe(e)));
        }
        return reports;
    }

    private static JarReport scanJar(final Path file, final String display, final Limits limits,
                                     final LinkCheck link, final KnowledgeBase kb) {
        // facts collects everything about one jar. It is filled in place, so a failure partway
        // still leaves the data gathered before it.
        final JarFacts facts = new JarFacts(display);
        try {
            // The hash is computed over the raw file before it is opened as a zip, so a file that
            // is not a valid zip still gets a hash in its report.
            facts.sha256 = sha256(file);
            try (ZipFile zip = new ZipFile(file.toFile())) {
                // Set only after ZipFile construction succeeds, which separates a file that cannot
                // be opened from a jar that failed partway through.
                facts.opened = true;
                final Budget budget = new Budget(limits);
                readDescriptors(zip, facts, budget);
                // A jar counts as multi-loader only when it has a plugin descriptor and also a
                // descriptor other than velocity-plugin.json or bungee.yml.
                final boolean multiLoader = facts.hasDescriptor
                        && facts.otherDescriptors.stream()
                            .anyMatch(d -> !d.equals("velocity-plugin.json") && !d.equals("bungee.yml"));
                for (final Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                    final ZipEntry entry = en.nextElement();
                    budget.countEntry();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Lowercasing makes the suffix tests and the loader-segment test
                    // case-insensitive. The original entry name is still what is passed on to
                    // analyzeClass.
                    final String name = entry.getName().toLowerCase(Locale.ROOT);
                    if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                        // For example, "com/x/fabric/Hook.class" in a jar with both plugin.yml and
                        // fabric.mod.json is skipped. Its declared size still counts toward the
                        // byte budget.
                        if (multiLoader && OTHER_LOADER_SEGMENTS.stream().anyMatch(name::contains)) {
                            budget.countDeclared(entry);
                            continue;
                        }
                        // Budget.read runs outside analyzeClass's catch, so a cap tripped here
                        // ends the whole jar, while a malformed class only records a class error.
                        analyzeClass(budget.read(zip, entry), entry.getName(), facts, link);
                    } else {
                        // Non-class entries are charged by their declared size and are never
                        // decompressed.
                        budget.countDeclared(entry);
                        if (name.endsWith(".jar")) {
                            facts.nestedJars++;
                        }
                    }
                }
            }
        } catch (final IOException | RuntimeException e) {
            facts.errors.add(describe(e));
        }
        // finish runs on both the success and the error path, so facts are completed before any
        // rule sees them.
        facts.finish();
        List<RuleHit> linkHits = List.of();
        // Link hits are computed only for jars with a plugin descriptor. A failure there is
        // recorded as an error and leaves the hit list empty.
        if (link != null && facts.hasDescriptor) {
            try {
                linkHits = link.hits(facts);
            } catch (final RuntimeException e) {
                facts.errors.add("link check stopped: " + describe(e));
            }
        }
        return Rules.report(facts, linkHits, link, kb);
    }

    private static void readDescriptors(final ZipFile zip, final JarFacts facts, final Budget budget) throws IOException {
        final ZipEntry manifest = zip.getEntry("META-INF/MANIFEST.MF");
        if (manifest != null) {
            // The manifest is read through the same budget as the classes, so an oversized
            // manifest trips the cap before it is parsed.
            final byte[] bytes = budget.read(zip, manifest);
            try {
                final Attributes attributes = new Manifest(new ByteArrayInputStream(bytes)).getMainAttributes();
                attributes.forEach((k, v) -> facts.manifest.put(k.toString(), String.valueOf(v)));
                // Attributes.getValue returns null when the attribute is absent, so
                // mappingsNamespace stays null for jars without it.
                facts.mappingsNamespace = attributes.getValue(Rules.MAPPINGS_ATTRIBUTE);
            } catch (final IOException e) {
                facts.errors.add("MANIFEST.MF unreadable: " + describe(e));
            }
        }
        // paper-plugin.yml is checked first and the loop breaks at the first match, so when both
        // files exist only paper-plugin.yml is parsed.
        for (final String descriptor : List.of("paper-plugin.yml", "plugin.yml")) {
            final ZipEntry entry = zip.getEntry(descriptor);
            if (entry == null) {
                continue;
            }
            facts.hasDescriptor = true;
            facts.paperPluginYml = descriptor.startsWith("paper");
            final byte[] bytes = budget.read(zip, entry);
            try {
                facts.plugin = PluginMeta.parse(bytes);
            } catch (final RuntimeException | StackOverflowError e) {
                facts.errors.add(descriptor + " unreadable: " + describe(e));
            }
            break;
        }
        // Other descriptors are only checked for presence with getEntry; they are neither read nor
        // charged to the budget.
        OTHER_DESCRIPTORS.stream().filter(n -> zip.getEntry(n) != null).forEach(facts.otherDescriptors::add);
    }

    /**
     * Mines one class in a single pass, tree-less ASM: the {@link RefRecorder}
     * remapper sees every internal name and constant the class refers to;
     * call sites are recorded by {@link CallCollector}.
     */
    private static void analyzeClass(final byte[] bytes, final String entryName, final JarFacts facts, final LinkCheck link) {
        // ClassReader rejects malformed bytes with a RuntimeException. The catch keeps one broken
        // class from ending the rest of the jar.
        try {
            final ClassReader reader = new ClassReader(bytes);
            final String className = reader.getClassName();
            // The class name is recorded before the visit, so a class whose body fails to parse
            // still appears in facts.classes.
            facts.classes.add(className);
            // ClassRemapper passes every type name through RefRecorder.map and every constant
            // through mapValue, then forwards the events to CallCollector. Skipping debug info and
            // frames avoids local-variable names and line tables that would add nothing.
            reader.accept(
                    new ClassRemapper(new CallCollector(facts, className), new RefRecorder(facts, className)),
                    ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (link != null) {
                // The link check gets the same reader after the main pass. Each check therefore
                // parses the class bytes again, but no second read of the entry is needed.
                link.collect(reader, facts);
            }
        } catch (final RuntimeException | StackOverflowError e) {
            facts.classError(entryName + ": " + describe(e));
        }
    }

    /** Records every internal name and constant it sees, leaving names unchanged. */
    private static final class RefRecorder extends Remapper {

        private final JarFacts facts;
        private final String className;
        private final boolean legacyAdapter;

        RefRecorder(final JarFacts facts, final String className) {
            super(Opcodes.ASM9);
            this.facts = facts;
            this.className = className;
            final String version = LinkCheck.versionOf(className);
            // A class whose version string begins with "1." is flagged once per class, and from
            // then on its references are excluded from currentRefs.
            this.legacyAdapter = version != null && version.startsWith("1.");
        }

        @Override
        public String map(final String internalName) {
            // putIfAbsent keeps the first class seen referring to a name, so each reference maps
            // to one example class in entry order.
            facts.typeRefs.putIfAbsent(internalName, className);
            // Classes of a 1.x version are left out of the current references.
            if (!legacyAdapter) {
                facts.currentRefs.putIfAbsent(internalName, className);
            }
            // Returning the name unchanged means the remapping pass only observes names and never
            // rewrites anything.
            return internalName;
        }

        @Override
        public Object mapValue(final Object value) {
            if (value instanceof String s) {
                facts.strings.putIfAbsent(s, className);
            } else if (value instanceof Handle h) {
                // Method handles, such as lambda and method-reference targets, are recorded as
                // calls in the same "owner.name" form that visitMethodInsn uses.
                facts.calls.putIfAbsent(h.getOwner() + "." + h.getName(), className);
            }
            // super.mapValue still maps types and handles nested in the value, so names inside
            // them also reach map.
            return super.mapValue(value);
        }
    }

    /** Records method call sites; annotations go to a visitor that ignores them. */
    private static final class CallCollector extends ClassVisitor {

        /**
         * Returning this from nested annotation and array visits keeps ClassRemapper walking
         * annotation values of any depth, so their strings and types still reach RefRecorder.
         */
        private static final AnnotationVisitor ANNOTATIONS = new AnnotationVisitor(Opcodes.ASM9) {
            @Override public AnnotationVisitor visitAnnotation(final String name, final String descriptor) {
                return this;
            }
            @Override public AnnotationVisitor visitArray(final String name) {
                return this;
            }
        };

        private final JarFacts facts;
        private final String className;

        CallCollector(final JarFacts facts, final String className) {
            super(Opcodes.ASM9);
            this.facts = facts;
            this.className = className;
        }

        /**
         * A non-null visitor is needed here. ClassRemapper wraps the visitor that is returned and
         * visits annotation values only when one exists.
         */
        @Override public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
            return ANNOTATIONS;
        }

        @Override public FieldVisitor visitField(final int access, final String name, final String descriptor,
                                                 final String signature, final Object value) {
            // The base ClassVisitor with no delegate returns null for fields, which would cut off
            // their annotations. This minimal visitor keeps them flowing through the remapper.
            return new FieldVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotation(final String annotation, final boolean visible) {
                    return ANNOTATIONS;
                }
            };
        }

        @Override
        public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                                         final String signature, final String[] exceptions) {
            // A non-null MethodVisitor lets the remapper walk the method body, so type names and
            // constants in instructions are recorded too.
            return new MethodVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotationDefault() {
                    return ANNOTATIONS;
                }
                @Override public AnnotationVisitor visitAnnotation(final String annotation, final boolean visible) {
                    return ANNOTATIONS;
                }
                @Override
                public void visitMethodInsn(final int opcode, final String owner, final String method,
                                            final String desc, final boolean isInterface) {
                    // The owner arrives already passed through RefRecorder.map, which leaves it
                    // unchanged. Only the first class calling each owner.method pair is kept.
                    facts.calls.putIfAbsent(owner + "." + method, className);
                }
            };
        }
    }

    /**
     * The check ignores case, so "Plugin.JAR" counts as a jar.
     */
    private static boolean isJarName(final String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    private static String describe(final Throwable e) {
        // Falls back to the class name when there is no message; for example, an error without a
        // message shows as "StackOverflowError".
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Lowercase hex SHA-256 of a file. */
    public static String sha256(final Path file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(
                Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            // The whole file is streamed for the digest outside any Budget. transferTo into a null
            // stream only drives the digest.
            in.transferTo(OutputStream.nullOutputStream());
            // HexFormat.of() produces lowercase hex, 64 characters for a SHA-256 digest.
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is treated as an environment
            // failure rather than a checked error.
            throw new IllegalStateException(e);
        }
    }

    /** Thrown when a {@link Limits cap} trips; caught at the scan entry points. */
    private static final class CapExceeded extends IOException {

        CapExceeded(final String message) {
            // The suffix marks cap failures apart from ordinary read errors in the error text of
            // the report.
            super(message + " (zip-bomb guard), scan stopped");
        }
    }

    /** Tracks entries read and bytes drained against the scan {@link Limits}. */
    private static final class Budget {

        private final Limits limits;
        private int entries;
        private long total;

        Budget(final Limits limits) {
            this.limits = limits;
        }

        void countEntry() throws CapExceeded {
            // The check uses a pre-increment, so with maxEntries 50,000 the 50,001st call throws.
            if (++entries > limits.maxEntries()) {
                throw new CapExceeded("more than " + limits.maxEntries() + " entries");
            }
        }

        void countDeclared(final ZipEntry entry) throws CapExceeded {
            // ZipEntry.getSize returns -1 when the size is unknown; clamping it to 0 means such
            // entries add nothing.
            final long size = Math.max(entry.getSize(), 0);
            if (size > limits.maxEntryBytes()) {
                throw new CapExceeded(entry.getName() + " is larger than " + limits.maxEntryBytes() + " bytes");
            }
            addTotal(size);
        }

        byte[] read(final ZipFile zip, final ZipEntry entry) throws IOException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry)) {
                drain(in, out, entry.getName());
            }
            // The whole entry is held in memory, which is bounded by maxEntryBytes through drain.
            return out.toByteArray();
        }

        /** Drains {@code in} into {@code out}, enforcing the byte caps as it goes. */
        void drain(final InputStream in, final OutputStream out, final String name) throws IOException {
            final byte[] buffer = new byte[64 * 1024];
            long size = 0;
            // Reading ends when read returns -1. The size is checked before writing, so a chunk
            // that crosses the cap is never written to out.
            for (int read; (read = in.read(buffer)) >= 0; ) {
                size += read;
                // For example, with a 209,715,200-byte cap, a read that brings the entry to
                // 209,715,201 bytes throws before that chunk is counted or written.
                if (size > limits.maxEntryBytes()) {
                    throw new CapExceeded(name + " is larger than " + limits.maxEntryBytes() + " bytes");
                }
                addTotal(read);
                out.write(buffer, 0, read);
            }
        }

        private void addTotal(final long bytes) throws CapExceeded {
            // total is cumulative over every entry counted by this Budget, both drained and
            // declared, so many small entries can still trip the overall cap.
            total += bytes;
            if (total > limits.maxTotalBytes()) {
                throw new CapExceeded("more than " + limits.maxTotalBytes() + " uncompressed bytes");
            }
        }
    }
}
