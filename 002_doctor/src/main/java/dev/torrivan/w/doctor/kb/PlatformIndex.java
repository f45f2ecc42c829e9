package dev.torrivan.w.doctor.kb;

import dev.torrivan.w.doctor.libs.asm.ClassReader;
import dev.torrivan.w.doctor.libs.asm.ClassVisitor;
import dev.torrivan.w.doctor.libs.asm.FieldVisitor;
import dev.torrivan.w.doctor.libs.asm.MethodVisitor;
import dev.torrivan.w.doctor.libs.asm.Opcodes;
import dev.torrivan.w.doctor.scan.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Per-target API signature data. Shared between the KB (what gets signed and shipped) and the scanners
 * (what a jar's references are audited against in {@link dev.torrivan.w.doctor.scan.Platform}).
 *
 * <p>A target is either a full snapshot ({@code deltaFrom} empty, carrying every class) or a
 * <em>delta</em> ({@code deltaFrom = "26.2"}): only what was removed or changed shape between the
 * baseline and this target. A delta's own {@link #version} is the target version.
 */
public record PlatformIndex(
        String version,
        String build,
        boolean experimental,
        /** Non-empty for a delta: the baseline it was diffed against. */
        String deltaFrom,
        /** Package names of all indexed classes (snapshot only). */
        List<String> packages,
        /** Full classes (snapshot); empty for a delta. */
        Map<String, ClassSig> classes,
        /** Delta only: classes present in the baseline but gone here. */
        Set<String> removedClasses,
        /** Delta only: per-class members/supertypes gone relative to the baseline. */
        Map<String, RemovedMembers> removedMembers) {

    /** Compact short-key form keeps the shipped payload small. */
    public record ClassSig(String s, List<String> i, List<String> m, List<String> f, boolean lib) {}

    /**
     * Delta-only: what a baseline class had that its target shape lacks. The new* fields carry this
     * target's values only when the supertypes actually changed.
     */
    public record RemovedMembers(
            List<String> m,
            List<String> f,
            boolean lib,
            String newSuper,
            List<String> newInterfaces) {

        /**
         * Used when supertypes are unchanged; null newSuper/newInterfaces means "same as
         * baseline".
         */
        public RemovedMembers(List<String> m, List<String> f, boolean lib) {
            this(m, f, lib, null, null);
        }
    }

    /** True for a delta record. */
    public boolean isDelta() {
        // Null or blank both mean snapshot; fromServer passes null.
        return deltaFrom != null && !deltaFrom.isBlank();
    }

    /**
     * Builds a snapshot from an extracted server tree: every class under {@code <serverDir>/versions}
     * (the server's own runtime) plus {@code <serverDir>/libraries} (marked as library classes).
     * If nothing is found there and {@code serverDir} is itself a file, it is read as a single
     * non-library jar. Throws if nothing is found.
     */
    public static PlatformIndex fromServer(
            Path serverDir,
            String version,
            String build,
            boolean experimental) throws IOException {
        // Sorted collections keep class and package order stable, so the same server tree yields
        // the same serialized index.
        Map<String, ClassSig> classes = new TreeMap<>();
        Set<String> packages = new TreeSet<>();
        // versions/ is read before libraries/ so a server class shadows a library class of the
        // same name (readJar keeps the first).
        readGroup(serverDir.resolve("versions"), false, classes, packages);
        readGroup(serverDir.resolve("libraries"), true, classes, packages);
        // The single-jar fallback applies only when neither directory produced any class.
        if (classes.isEmpty() && Files.isRegularFile(serverDir)) {
            readJar(serverDir, false, classes, packages);
        }
        if (classes.isEmpty()) {
            throw new IOException("No server classes found under " + serverDir
                    + " (run Paper once so versions/ and libraries/ exist)");
        }
        return new PlatformIndex(version, build, experimental, null,
                List.copyOf(packages), classes, Set.of(), Map.of());
    }

    /**
     * Diffs two server trees into a delta: what disappeared from {@code baseline} and what changed
     * shape (supertypes, methods, fields). Additions are not recorded.
     */
    public static PlatformIndex delta(
            Path baselineDir,
            Path targetDir,
            String baselineVersion,
            String targetVersion,
            String targetBuild,
            boolean experimental) throws IOException {
        // The baseline's build and experimental flag are unused; only its classes are compared.
        PlatformIndex base = fromServer(baselineDir, baselineVersion, "", false);
        PlatformIndex target = fromServer(targetDir, targetVersion, targetBuild, experimental);
        Set<String> removedClasses = new TreeSet<>();
        Map<String, RemovedMembers> removedMembers = new TreeMap<>();
        try (Platform targetPlat = Platform.fromIndex(target)) {
            for (Map.Entry<String, ClassSig> e : base.classes().entrySet()) {
                String cls = e.getKey();
                ClassSig baseSig = e.getValue();
                // A class that vanished entirely is listed only in removedClasses, never in
                // removedMembers.
                if (!target.classes().containsKey(cls)) {
                    removedClasses.add(cls);
                    continue;
                }
                ClassSig targetSig = target.classes().get(cls);
                // s is null when the superclass is java/lang/Object, so Objects.equals is needed.
                // Interface lists compare in order, so a reordering alone counts as a change.
                boolean superChanged = !Objects.equals(baseSig.s(), targetSig.s());
                boolean ifacesChanged = !Objects.equals(baseSig.i(), targetSig.i());
                // A member removed from one concrete class but still inherited from a surviving
                // interface or superclass is not broken linkage — resolve it up the target's own
                // inheritance before counting it as gone.
                List<String> goneMethods = new ArrayList<>();
                for (String m : baseSig.m()) {
                    if (!hasMemberInHierarchy(targetPlat, cls, m, false)) {
                        goneMethods.add(m);
                    }
                }
                List<String> goneFields = new ArrayList<>();
                for (String f : baseSig.f()) {
                    if (!hasMemberInHierarchy(targetPlat, cls, f, true)) {
                        goneFields.add(f);
                    }
                }
                // Classes that lost nothing and kept their supertypes are omitted; members new in
                // the target are never recorded.
                if (goneMethods.isEmpty() && goneFields.isEmpty() && !superChanged && !ifacesChanged) {
                    continue;
                }
                // A change to Object is written out explicitly, because null here would read as
                // "supertype unchanged".
                removedMembers.put(cls, new RemovedMembers(goneMethods, goneFields, baseSig.lib(),
                        superChanged ? (targetSig.s() == null ? "java/lang/Object" : targetSig.s()) : null,
                        ifacesChanged ? targetSig.i() : null));
            }
        }
        return new PlatformIndex(targetVersion, targetBuild, experimental, baselineVersion,
                List.of(), Map.of(), removedClasses, removedMembers);
    }

    /**
     * True if {@code key} resolves on {@code owner} or any supertype known to the JDK or the target
     * platform; constructors and initializers only on the owner, as they are not inherited.
     * Unknown supertypes are skipped, never failed.
     */
    private static boolean hasMemberInHierarchy(Platform platform, String owner, String key, boolean field) {
        // Breadth-first walk over supertypes; the seen set stops revisits through shared
        // interfaces or cycles.
        ArrayDeque<String> queue = new ArrayDeque<>(List.of(owner));
        HashSet<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            String cur = queue.poll();
            if (!seen.add(cur)) {
                continue;
            }
            // JDK classes are looked up first, then the target platform.
            Platform.ClassInfo info = Platform.jdkInfo(cur);
            if (info == null) {
                info = platform.classInfo(cur);
            }
            // Unresolvable supertypes are skipped, so a member reachable only through one counts
            // as gone.
            if (info == null) {
                continue;
            }
            // Keys are "name descriptor", so a member whose descriptor changed does not match.
            if ((field ? info.fields() : info.methods()).contains(key)) {
                return true;
            }
            if (!key.startsWith("<")) {
                queue.addAll(info.supertypes());
            }
        }
        return false;
    }

    // ---- jar→signature machinery ----

    /** Reads every {@code .jar} anywhere under {@code root}, in sorted path order, into the accumulating class map. */
    private static void readGroup(Path root, boolean isLib,
                                  Map<String, ClassSig> classes, Set<String> packages) throws IOException {
        if (!Files.isDirectory(root)) {
            return;
        }
        List<Path> jars;
        try (Stream<Path> walk = Files.walk(root)) {
            // The extension check ignores case, and sorting fixes which jar wins when two define
            // the same class.
            jars = walk.filter(p -> Files.isRegularFile(p)
                            && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted()
                    .toList();
        }
        for (Path jar : jars) {
            readJar(jar, isLib, classes, packages);
        }
    }

    /** First class file wins per name — callers iterate server-before-libs, matching classpath order. */
    private static void readJar(Path jar, boolean isLib,
                                Map<String, ClassSig> classes, Set<String> packages) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // META-INF entries, including multi-release copies under META-INF/versions, and
                // module descriptors are not API classes.
                if (entry.isDirectory() || !name.endsWith(".class")
                        || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                    continue;
                }
                String internalName = name.substring(0, name.length() - ".class".length());
                // The first definition seen wins; later duplicates are not even parsed.
                if (classes.containsKey(internalName)) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    ClassSig sig = parseClass(in.readAllBytes(), isLib);
                    if (sig != null) {
                        classes.put(internalName, sig);
                        int slash = internalName.lastIndexOf('/');
                        // Classes in the default package record the package "".
                        packages.add(slash < 0 ? "" : internalName.substring(0, slash));
                    }
                }
            }
        }
    }

    /** Signatures only — SKIP_CODE/DEBUG/FRAMES: method bodies are irrelevant to API linkage. */
    private static ClassSig parseClass(byte[] bytes, boolean isLib) {
        SigCollector c = new SigCollector();
        new ClassReader(bytes).accept(c,
                ClassReader.SKIP_CODE
                        | ClassReader.SKIP_DEBUG
                        | ClassReader.SKIP_FRAMES);
        // A class that yields no name is dropped, and its package is not recorded.
        if (c.name == null) {
            return null;
        }
        return new ClassSig(c.superName, c.interfaces, c.methods, c.fields, isLib);
    }

    /**
     * Records "name + descriptor" for non-private members, so a member whose signature changed no
     * longer counts as present.
     */
    private static final class SigCollector extends ClassVisitor {
        String name;
        String superName;
        List<String> interfaces = List.of();
        final List<String> methods = new ArrayList<>();
        final List<String> fields = new ArrayList<>();

        SigCollector() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature,
                          String superName, String[] interfaces) {
            this.name = name;
            // Object is stored as null to keep the payload small; delta() relies on this when it
            // writes a changed superclass.
            this.superName = "java/lang/Object".equals(superName) ? null : superName;
            this.interfaces = interfaces == null || interfaces.length == 0 ? List.of() : List.of(interfaces);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor,
                                       String signature, Object value) {
            // Package-private and protected members are kept; only private ones are left out,
            // since nothing outside the class can link to them.
            if ((access & Opcodes.ACC_PRIVATE) == 0) {
                fields.add(name + " " + descriptor);
            }
            return null;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                                         String signature, String[] exceptions) {
            if ((access & Opcodes.ACC_PRIVATE) == 0) {
                methods.add(name + " " + descriptor);
            }
            return null;
        }
    }
}
