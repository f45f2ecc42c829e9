/*
 * Models the classes a server platform offers: whether a class or package exists, whether a class
 * came from a library, and each class's declared supertypes, methods and fields. There are three
 * backings: jars opened by open(), a full index from fromIndex(), or a delta index layered on a
 * baseline Platform by fromDeltaIndex(). Each lookup branches on whether index is null and whether
 * it is a delta, and delta lookups recurse into the baseline. Class surfaces are parsed from jar
 * bytes with ASM or built from index signatures, then memoized per instance. JDK classes are read
 * from the running JVM into one shared static cache. A jar-backed instance keeps its ZipFiles open
 * and reads from them lazily, so close() must come after the last lookup.
 */
package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.kb.PlatformIndex;
import dev.torrivan.w.doctor.libs.asm.ClassReader;
import dev.torrivan.w.doctor.libs.asm.ClassVisitor;
import dev.torrivan.w.doctor.libs.asm.FieldVisitor;
import dev.torrivan.w.doctor.libs.asm.MethodVisitor;
import dev.torrivan.w.doctor.libs.asm.Opcodes;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The platform surface: which platform classes exist and, for each one, its supertypes plus declared methods and
 * fields. It is backed by either a Platform Index (full or delta) or the server's own jars.
 */
public final class Platform implements Closeable {

  /** A class's declared surface; every supertype and member type is internal-form ({@code java/util/List}). */
  public record ClassInfo(String name, String superName, List<String> interfaces, Set<String> methods,
                          Set<String> fields) {

    /** The full supertype chain in the JVM sense: superclass plus interfaces (used for inheritance walks). */
    public List<String> supertypes() {
      // The superclass goes first, then the interfaces in declared order; e.g. super
      // java/lang/Object with interfaces [A, B] gives [java/lang/Object, A, B], while a null
      // superName contributes nothing.
      List<String> out = new ArrayList<>(interfaces);
      if (superName != null) out.add(0, superName);
      return out;
    }

    /**
     * Only the declared surface is recorded, so code, debug info and frames are skipped; accept()
     * drives the Builder callbacks, and build() then snapshots what they collected.
     */
    static ClassInfo parse(byte[] bytes) {
      Builder builder = new Builder();
      new ClassReader(bytes).accept(builder, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      return builder.build();
    }

    /** Visits only the declared surface (supertypes, non-private methods and fields); bodies are skipped. */
    static class Builder extends ClassVisitor {

      /**
       * Filled by visit(); they stay null if the reader never calls it.
       */
      String name, superName;
      List<String> interfaces = List.of();
      final Set<String> methods = new HashSet<>(), fields = new HashSet<>();

      Builder() {
        super(Opcodes.ASM9);
      }

      @Override
      public void visit(int version, int access, String name, String signature, String superName,
                        String[] interfaces) {
        this.name = name;
        this.superName = superName;
        // ASM passes null when a class implements nothing; normalizing to an empty list keeps
        // supertypes() from failing on new ArrayList<>(null).
        this.interfaces = interfaces == null ? List.of() : List.of(interfaces);
      }

      @Override
      public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        // A member key is the name, a space, then the JVM descriptor, e.g. "count I"; public,
        // protected and package-private members all pass the private check, and returning null
        // skips field attributes.
        if ((access & Opcodes.ACC_PRIVATE) == 0) fields.add(name + " " + descriptor);
        return null;
      }

      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                       String[] exceptions) {
        // Including the descriptor keeps overloads apart, e.g. "add (Ljava/lang/Object;)Z" and
        // "add (ILjava/lang/Object;)V" are separate entries; constructors appear under "<init>".
        if ((access & Opcodes.ACC_PRIVATE) == 0) methods.add(name + " " + descriptor);
        return null;
      }

      ClassInfo build() {
        return new ClassInfo(name, superName, interfaces, Set.copyOf(methods), Set.copyOf(fields));
      }
    }
  }

  /**
   * Prefixes end in a slash so whole package segments match, e.g. "javafx/..." does not match
   * "java/".
   */
  private static final List<String> JDK_PREFIXES = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/");

  /** JDK classes loaded on demand from the running JVM, cached so repeated walks read each one once. */
  private static final Map<String, Optional<ClassInfo>> JDK_CACHE = new HashMap<>();

  private final String label;
  private final List<ZipFile> zips = new ArrayList<>();
  private final Map<String, ZipFile> zipClasses = new HashMap<>(); // class name -> the jar holding it
  /**
   * Internal package names with no trailing slash, e.g. "org/example"; the default package is "".
   */
  private final Set<String> packages = new HashSet<>();
  /**
   * Index-backed lookups also cache misses as Optional.empty(), so a repeated miss does no work.
   */
  private final Map<String, Optional<ClassInfo>> cache = new HashMap<>();
  private final Set<String> libraryClasses = new HashSet<>(); // classes that came from libraries/, not the core jar

  /** Non-null when backed by an index (full or delta). */
  private final PlatformIndex index;

  /**
   * For a delta index, the directly-composed baseline platform (already a fully-composed chain). Null when backed by a
   * full index or a zip/local directory. Lookups fall through to this.
   */
  private final Platform deltaBaseline;

  /**
   * Instances come only from the static factories; index and deltaBaseline are null for jar-backed
   * platforms.
   */
  private Platform(String label, PlatformIndex index, Platform deltaBaseline) {
    this.label = label;
    this.index = index;
    this.deltaBaseline = deltaBaseline;
  }

  /** Opens a platform from a server jar or a directory of jars, recursively. */
  public static Platform open(Path source) throws IOException {
    // Fails early with NoSuchFileException so a mistyped path is not reported as an empty
    // platform.
    if (!Files.exists(source)) throw new NoSuchFileException(source.toString());
    Platform platform = new Platform(label(source), null, null);
    try {
      if (Files.isDirectory(source)) {
        Path versions = source.resolve("versions"), libraries = source.resolve("libraries");
        // Server layout: jars under versions/ are core and those under libraries/ are flagged as
        // library. Core jars are added first, so a class present in both keeps the core copy.
        if (Files.isDirectory(versions) || Files.isDirectory(libraries)) {
          for (Path jar : jarsIn(versions)) platform.add(jar, false);
          for (Path jar : jarsIn(libraries)) platform.add(jar, true);
        } else {
          // A bare directory scanned recursively — treat every jar in it as core.
          for (Path jar : jarsIn(source)) platform.add(jar, false);
        }
      } else {
        platform.add(source, false);
      }
    } catch (IOException | RuntimeException e) {
      platform.close(); // don't leak the jars already opened when a later one is unreadable/corrupt
      throw e;
    }
    // Jars that held no usable class entries leave nothing to look up, so the platform is closed
    // and the open is rejected.
    if (platform.zipClasses.isEmpty()) {
      platform.close();
      throw new IOException("no classes found in " + source + " (run the server once so versions/ and libraries/ exist)");
    }
    return platform;
  }

  /** Builds a platform from a full (non-delta) Platform Index, with no baseline. */
  public static Platform fromIndex(PlatformIndex index) {
    if (index.isDelta()) throw new IllegalArgumentException("Delta index requires a baseline platform; use fromDeltaIndex()");
    Platform platform = new Platform(labelOf(index), index, null);
    // Packages listed by the index are merged with those derived from every class name, and
    // classes flagged lib are recorded for isLibraryClass().
    if (index.packages() != null) platform.packages.addAll(index.packages());
      if (index.classes() != null)
          for (Map.Entry<String, PlatformIndex.ClassSig> e : index.classes().entrySet()) {
              platform.packages.add(packageOf(e.getKey()));
              if (e.getValue().lib()) platform.libraryClasses.add(e.getKey());
          }
    return platform;
  }

  /**
   * Builds a platform from a delta index composed directly onto {@code baseline}: a key absent from the delta inherits
   * from the baseline, a present key is an override, a removed key is excluded. A non-delta index is built on its own.
   */
  public static Platform fromDeltaIndex(PlatformIndex deltaIndex, Platform baseline) {
    // A non-delta index needs no baseline, so this delegates to fromIndex().
    if (!deltaIndex.isDelta()) return fromIndex(deltaIndex);
    Platform platform = new Platform(labelOf(deltaIndex), deltaIndex, baseline);
    // Include the baseline's packages directly; it is already composed and does not need its own upstream.
    // The delta's own packages and those of the classes it adds are recorded too.
    platform.packages.addAll(baseline.packages);
    if (deltaIndex.packages() != null) platform.packages.addAll(deltaIndex.packages());
    if (deltaIndex.classes() != null)
        for (String className : deltaIndex.classes().keySet()) platform.packages.add(packageOf(className));
    return platform;
  }

  /** Every {@code .jar} beneath {@code dir}, recursively (empty if absent). */
  private static List<Path> jarsIn(Path dir) throws IOException {
    // A missing directory yields no jars rather than an exception, so an absent versions/ or
    // libraries/ is tolerated.
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> walk = Files.walk(dir)) {
      // Sorting makes the add order deterministic, which matters because the first jar holding a
      // class wins.
      return walk.filter(Files::isRegularFile)
          .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
          .sorted().toList();
    }
  }

  /** e.g. "Paper 1.21.4 build 232 (experimental)". */
  private static String labelOf(PlatformIndex idx) {
    // e.g. build "232" becomes " build 232"; a null or blank build is left out of the label.
    String build = idx.build() == null || idx.build().isBlank() ? "" : " build " + idx.build();
    return "Paper " + idx.version() + build + (idx.experimental() ? " (experimental)" : "");
  }

  private static String label(Path source) throws IOException {
    Path versions = source.resolve("versions");
    if (Files.isDirectory(versions)) {
      try (Stream<Path> dirs = Files.list(versions)) {
        List<Path> versionDirs = dirs.filter(Files::isDirectory).toList();
        // Only exactly one version subdirectory supplies the label; zero or several fall back to
        // the source's own file name.
        if (versionDirs.size() == 1) return versionDirs.get(0).getFileName().toString();
      }
    }
    return source.getFileName().toString();
  }

  private void add(Path jar, boolean library) throws IOException {
    ZipFile zip = new ZipFile(jar.toFile());
    zips.add(zip);
    for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
      String entry = entries.nextElement().getName();
      // META-INF entries and module descriptors are not platform classes, so they are not indexed.
      if (!entry.endsWith(".class") || entry.startsWith("META-INF/") || entry.endsWith("module-info.class")) continue;
      // Strips the suffix to get the internal name, e.g. "org/example/Foo.class" becomes
      // "org/example/Foo".
      String className = entry.substring(0, entry.length() - ".class".length());
      if (zipClasses.putIfAbsent(className, zip) == null) { // the first jar added wins over a later copy
        packages.add(packageOf(className));
          if (library) libraryClasses.add(className);
      }
    }
  }

  public String label() {
    return label;
  }

  /** Whether {@code className} exists on this exact platform. */
  public boolean contains(String className) {
    // Checks removal first, then the delta's own classes, then the baseline, so a removed class
    // stays absent even if the baseline has it.
    if (index != null) {
      if (index.isDelta()) {
        if (index.removedClasses() != null && index.removedClasses().contains(className)) return false;
        if (index.classes() != null && index.classes().containsKey(className)) return true;
        return deltaBaseline != null && deltaBaseline.contains(className);
      }
      return index.classes() != null && index.classes().containsKey(className);
    }
    return zipClasses.containsKey(className);
  }

  /** Whether this platform carries the package {@code package/} (not its classes). */
  boolean hasPackage(String packageInternal) {
    return packages.contains(packageInternal);
  }

  /** Whether {@code className} came from a loader library rather than the core jar. */
  boolean isLibraryClass(String className) {
    if (index != null && index.isDelta()) {
      // A class with a removed-members entry takes its lib flag from that entry; otherwise an
      // added class's flag, otherwise the baseline's answer.
      PlatformIndex.RemovedMembers rem = index.removedMembers() == null ? null : index.removedMembers().get(className);
      if (rem != null) return rem.lib();
      PlatformIndex.ClassSig added = index.classes() == null ? null : index.classes().get(className);
      if (added != null) return added.lib();
      return deltaBaseline != null && deltaBaseline.isLibraryClass(className);
    }
    return libraryClasses.contains(className);
  }

  /** The declared surface of a platform class, or {@code null} if it is not on this platform. */
  public ClassInfo classInfo(String internalName) {
    return info(internalName);
  }

  ClassInfo info(String className) {
    // The zip path checks membership before caching, so only present classes are cached, and a
    // read failure throws instead of being cached as missing.
    if (index != null) return cache.computeIfAbsent(className, this::fromIndexInfo).orElse(null);
    ZipFile zip = zipClasses.get(className);
    if (zip == null) return null;
    return cache.computeIfAbsent(className, c -> Optional.of(read(zip, c))).orElse(null);
  }

  /** Resolves a class from the delta overlay, falling back to the composed baseline for inherited entries. */
  private Optional<ClassInfo> fromIndexInfo(String className) {
    if (index.isDelta()) {
      // Removal wins over both a delta entry and the baseline.
      if (index.removedClasses() != null && index.removedClasses().contains(className)) return Optional.empty();
      // Present in the delta: a new class or the chosen override.
      Optional<ClassInfo> inDelta = sigInfo(className);
      if (inDelta.isPresent()) return inDelta;
      // Not in the delta: inherit from the composed baseline.
      ClassInfo base = deltaBaseline == null ? null : deltaBaseline.info(className);
      if (base == null) return Optional.empty();
      // Without a removed-members entry the baseline's ClassInfo is returned as-is and shared with
      // the baseline's cache.
      PlatformIndex.RemovedMembers rem = index.removedMembers() == null ? null : index.removedMembers().get(className);
      if (rem == null) return Optional.of(base);
      // Members are subtracted from copies; e.g. base methods {"a ()V", "b ()V"} minus {"b ()V"}
      // leaves {"a ()V"}.
      Set<String> methods = new HashSet<>(base.methods());
      if (rem.m() != null) methods.removeAll(rem.m());
      Set<String> fields = new HashSet<>(base.fields());
      if (rem.f() != null) fields.removeAll(rem.f());
      // The delta can replace the superclass or interface list; a null replacement keeps the
      // baseline's value.
      String superName = rem.newSuper() != null ? rem.newSuper() : base.superName();
      List<String> ifaces = rem.newInterfaces() != null ? rem.newInterfaces() : base.interfaces();
      return Optional.of(new ClassInfo(base.name(), superName, ifaces, Set.copyOf(methods), Set.copyOf(fields)));
    }
    return sigInfo(className);
  }

  private Optional<ClassInfo> sigInfo(String className) {
    PlatformIndex.ClassSig sig = index.classes() == null ? null : index.classes().get(className);
    if (sig == null) return Optional.empty();
    // A null super (for java/lang/Object itself) stays null; substituting Object would fabricate a self-cycle.
    String superName = sig.s() == null && !"java/lang/Object".equals(className) ? "java/lang/Object" : sig.s();
    // Null interface and member lists in the signature become empty collections, so callers never
    // see null sets.
    List<String> ifaces = sig.i() == null ? List.of() : sig.i();
    Set<String> methods = sig.m() == null ? Set.of() : Set.copyOf(sig.m());
    Set<String> fields = sig.f() == null ? Set.of() : Set.copyOf(sig.f());
    return Optional.of(new ClassInfo(className, superName, ifaces, methods, fields));
  }

  public static boolean isJdk(String internalName) {
    // e.g. "javax/swing/JPanel" and "com/sun/net/httpserver/HttpServer" match, "com/example/Foo"
    // does not.
    return JDK_PREFIXES.stream().anyMatch(internalName::startsWith);
  }

  /** A JDK class's surface, loaded from the running JDK and cached for repeated walks. */
  public static ClassInfo jdkInfo(String internalName) {
    return jdk(internalName);
  }

  /**
   * Synchronized because JDK_CACHE is a plain HashMap shared by every instance. Non-JDK names
   * return null without touching the cache. A class the system loader cannot find or parse is
   * cached as empty, so it is not retried.
   */
  static synchronized ClassInfo jdk(String internalName) {
    if (!isJdk(internalName)) return null;
    return JDK_CACHE.computeIfAbsent(internalName, n -> {
      try (InputStream in = ClassLoader.getSystemResourceAsStream(n + ".class")) {
        return in == null ? Optional.<ClassInfo>empty() : Optional.of(ClassInfo.parse(in.readAllBytes()));
      } catch (IOException | RuntimeException noTrace) {
        return Optional.<ClassInfo>empty();
      }
    }).orElse(null);
  }

  private static ClassInfo read(ZipFile zip, String className) {
    // Any I/O or parse failure here is rethrown as IllegalStateException, which propagates out of
    // info() and classInfo().
    try (InputStream in = zip.getInputStream(zip.getEntry(className + ".class"))) {
      return ClassInfo.parse(in.readAllBytes());
    } catch (IOException | RuntimeException e) {
      // A class confirmed present that cannot be read means a corrupted server jar; rather than silently dropping it
      // from the chain, fail loudly.
      throw new IllegalStateException("cannot read " + className + " from the server jars: " + e.getMessage(), e);
    }
  }

  static String packageOf(String internalName) {
    // e.g. "a/b/C" gives "a/b", and "C" with no slash gives "".
    int slash = internalName.lastIndexOf('/');
    return slash < 0 ? "" : internalName.substring(0, slash);
  }

  @Override
  public void close() throws IOException {
    // Closes every jar opened by add(); index-backed platforms hold none, and a delta's baseline
    // is not closed here.
    for (ZipFile zip : zips) zip.close();
  }
}
