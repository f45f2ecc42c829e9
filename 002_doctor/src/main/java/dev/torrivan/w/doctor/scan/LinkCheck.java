package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.libs.asm.ClassReader;
import dev.torrivan.w.doctor.libs.asm.FieldVisitor;
import dev.torrivan.w.doctor.libs.asm.Handle;
import dev.torrivan.w.doctor.libs.asm.Label;
import dev.torrivan.w.doctor.libs.asm.MethodVisitor;
import dev.torrivan.w.doctor.libs.asm.Opcodes;
import dev.torrivan.w.doctor.libs.asm.Type;
import dev.torrivan.w.doctor.model.RuleHit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks whether the classes and members a plugin jar links against exist on a target platform,
 * optionally compared against a baseline platform the plugin was known to run on.
 */
public final class LinkCheck {

    /** Cap on evidence lines per rule. */
    private static final int MAX_EVIDENCE = 5;

    /** A version token like {@code v1_16_R3}, {@code 1_21}, or {@code 26_2}, bare or in an NMS package. */
    private static final Pattern VERSION_NAME = Pattern.compile(
            "^(?:[A-Za-z]+_)?[vV]?(1_\\d{1,2}(?:_\\d{1,2})?|2[6-9](?:_\\d{1,2}){0,2})(?:_R\\d+)?(?:_[A-Za-z]+)?$");
    /**
     * The first dotted number in a label, e.g. "1.21.5" in a label containing it.
     */
    private static final Pattern VERSION_IN_LABEL = Pattern.compile("(\\d+\\.\\d+(?:\\.\\d+)?)");

    private final Platform target;
    private final Platform baseline;
    private final String targetVersion;
    private final String baselineVersion;

    public LinkCheck(Platform target, Platform baseline) {
        this.target = target;
        this.baseline = baseline;
        this.targetVersion = versionIn(target);
        this.baselineVersion = baseline == null ? null : versionIn(baseline);
    }

    /** The Minecraft version named in the target's label (e.g. {@code 1.21.5}), or null when it names none. */
    public String targetVersion() { return targetVersion; }
    public String baselineVersion() { return baselineVersion; }
    public String targetLabel() { return target.label(); }
    public String baselineLabel() { return baseline == null ? null : baseline.label(); }

    private static String versionIn(Platform platform) {
        Matcher m = VERSION_IN_LABEL.matcher(platform.label());
        return m.find() ? m.group(1) : null;
    }

    /** A field or method reference: owner, name and descriptor. */
    record MemberRef(boolean field, String owner, String name, String descriptor) {
        @Override public String toString() { return owner + "." + name + (field ? ":" : "") + descriptor; }
    }

    enum Status { OK, MISSING, UNKNOWN }

    /** The outcome of walking a member up a platform's hierarchy (Java dispatch). */
    record Resolution(Status status, String declarer) {}

    /** The findings for one jar, as {@link RuleHit}s the scan composes and presents. */
    List<RuleHit> hits(JarFacts facts) {
        List<RuleHit> out = new ArrayList<>();
        adapterHit(facts).ifPresent(out::add);
        versionTableHit(facts).ifPresent(out::add);

        List<String> missingOnTarget = new ArrayList<>();
        List<String> missingOnBaseline = new ArrayList<>();
        Set<String> deadClasses = new HashSet<>();
        for (var entry : facts.linkTypes.entrySet()) {
            String type = entry.getKey();
            String user = countedUser(entry.getValue(), facts);
            // Skips references only from adapters for other versions, types the plugin declares
            // itself, and JDK types.
            if (user == null || facts.ownClasses.containsKey(type) || Platform.isJdk(type)) continue;
            if (classGone(type)) {
                deadClasses.add(type);
                String line = type + " (class, in " + user + ")";
                (isLibrary(type) ? missingOnBaseline : missingOnTarget).add(line);
            }
        }
        for (var entry : facts.linkMembers.entrySet()) {
            MemberRef ref = entry.getKey();
            String user = countedUser(entry.getValue(), facts);
            // Members of a class already reported missing are skipped, so that class is listed
            // once rather than once per member.
            if (user == null || deadClasses.contains(ref.owner()) || Platform.isJdk(ref.owner())) continue;
            String missing = goneFrom(ref, facts.ownClasses);
            if (missing != null) {
                String line = ref + " (in " + user + ")";
                (isLibrary(missing) ? missingOnBaseline : missingOnTarget).add(line);
            }
        }

        // With a baseline, a gap is a removal and marked BROKEN; without one, absence alone is
        // only a CHECK.
        if (!missingOnTarget.isEmpty())
            out.add(baseline != null
                    ? hit("API_REMOVED", "BROKEN",
                            "uses %d classes or members that %s has and %s removed, throws when that code runs",
                            missingOnTarget, baseline.label(), target.label())
                    : hit("API_MISSING", "CHECK",
                            "uses %d classes or members %s does not have, throws if that code runs",
                            missingOnTarget, target.label()));
        // This list only fills when a baseline exists, because isLibrary returns false without
        // one, so baseline.label() is never called on null.
        if (!missingOnBaseline.isEmpty())
            out.add(hit("LIB_REMOVED", "CHECK",
                    "uses %d classes or members from libraries %s shipped and %s dropped or changed, throws if that code runs without checking first",
                    missingOnBaseline, baseline.label(), target.label()));
        return out;
    }

    /** Builds a hit with a deterministically sorted, capped evidence list. */
    private static RuleHit hit(String rule, String verdict, String format, List<String> lines, String... args) {
        // Sorting before the cap keeps the evidence stable across runs, and the reported count is
        // taken before limiting. This sorts the caller's list in place.
        lines.sort(null);
        // The count always fills the first %d, then args follow in order; for API_REMOVED that
        // gives [count, baseline label, target label].
        Object[] all = new Object[args.length + 1];
        all[0] = lines.size();
        System.arraycopy(args, 0, all, 1, args.length);
        return new RuleHit(rule, verdict, String.format(format, all), lines.size(),
                lines.stream().limit(MAX_EVIDENCE).toList());
    }

    /**
     * A version list that stops at the baseline: with both versions known and no adapter covering the
     * target, flags strings naming the baseline version when no string names the target version.
     */
    private Optional<RuleHit> versionTableHit(JarFacts facts) {
        // Only checked when both labels name a version and no adapter already covers the target.
        boolean needed = baselineVersion != null && targetVersion != null
                && !facts.adapterVersions.stream().anyMatch(v -> covers(v, targetVersion));
        if (!needed) return Optional.empty();
        Pattern targetToken = versionPattern(targetVersion);
        // Any string naming the target version means the list already reaches it, so nothing is
        // flagged.
        if (facts.strings.keySet().stream().anyMatch(s -> targetToken.matcher(s).find()))
            return Optional.empty();
        Pattern baselineToken = versionPattern(baselineVersion);
        List<String> stranded = new ArrayList<>();
        facts.strings.forEach((s, user) -> {
            if (baselineToken.matcher(s).find()) stranded.add(excerpt(s) + " (in " + user + ")");
        });
        if (stranded.isEmpty()) return Optional.empty();
        return Optional.of(hit("VERSION_TABLE", "CHECK",
                "has %d strings naming Minecraft %s and none naming %s, a version list that stops at %s may refuse to start or fall back",
                stranded, baselineVersion, targetVersion, baselineVersion));
    }

    /** The version, optionally followed by a further patch number, not embedded in a longer number. */
    private static Pattern versionPattern(String version) {
        // For "1.20" this matches "1.20" and "1.20.4" but not "11.20", "1.1.20" or "1.201".
        return Pattern.compile("(?<![0-9.])" + Pattern.quote(version) + "(?:\\.[0-9]+)?(?![0-9])");
    }

    private static String excerpt(String s) {
        String flat = s.replaceAll("\\s+", " ").strip();
        // 57 characters plus "..." caps the excerpt at 60.
        if (flat.length() > 60) flat = flat.substring(0, 57) + "...";
        return "\"" + flat + "\"";
    }

    /** Whether, with a baseline, a reference lies outside the server API namespaces; such gaps ride {@code LIB_REMOVED}. */
    private boolean isLibrary(String type) {
        // Without a baseline every gap goes to the target list.
        if (baseline == null) return false;
        if (SERVER_API.stream().anyMatch(type::startsWith)) return false;
        return true;
    }

    /** Package prefixes of the server API; references outside them count as libraries. */
    private static final List<String> SERVER_API = List.of(
            "org/bukkit/", "org/spigotmc/", "io/papermc/", "com/destroystokyo/",
            "net/minecraft/", "net/kyori/", "com/mojang/brigadier/");

    /**
     * Flags a jar whose versioned NMS adapters include none covering the target version. With a
     * baseline, this is only reported when an adapter covers the baseline version.
     */
    private Optional<RuleHit> adapterHit(JarFacts facts) {
        Set<String> adapters = facts.adapterVersions;
        if (targetVersion == null || adapters.isEmpty()) return Optional.empty();
        if (adapters.stream().anyMatch(a -> covers(a, targetVersion))) return Optional.empty();
        // Without an adapter for the baseline either, the jar did not rely on one there.
        if (baseline != null && (baselineVersion == null
                || adapters.stream().noneMatch(a -> covers(a, baselineVersion))))
            return Optional.empty();
        List<String> sorted = new ArrayList<>(adapters);
        return Optional.of(baseline != null
                ? new RuleHit("ADAPTER_MISSING", "BROKEN",
                        String.format("has version adapters for %s but none for %s",
                                String.join(", ", sorted), targetVersion),
                        sorted.size(), sorted.stream().limit(MAX_EVIDENCE).toList())
                : new RuleHit("ADAPTER_MISSING", "CHECK",
                        String.format("has version adapters for %s but none for %s, features that need one may be off",
                                String.join(", ", sorted), targetVersion),
                        sorted.size(), sorted.stream().limit(MAX_EVIDENCE).toList()));
    }

    /** The referenced types used by code that runs on the target, each with one such user. */
    Map<String, String> runnableRefs(JarFacts facts) {
        // The TreeMap keeps the result sorted by type name.
        Map<String, String> out = new TreeMap<>();
        facts.typeRefs.forEach((type, user) -> {
            var contexts = facts.linkTypes.get(type);
            // A type with no link contexts is judged by the version its user's own class name
            // pins, where no version counts as running.
            String version = versionOf(user);
            String run = contexts != null
                    ? countedUser(contexts, facts)
                    : runs(version == null ? "" : version, facts) ? user : null;
            if (run != null) out.put(type, run);
        });
        return out;
    }

    /** The user of a reference from code that runs on this target, or null when none does. */
    private String countedUser(Map<String, String> contexts, JarFacts facts) {
        // Returns the user from the first context that runs on the target, in insertion order.
        for (var ctx : contexts.entrySet())
            if (runs(ctx.getKey(), facts)) return ctx.getValue();
        return null;
    }

    /**
     * Whether code from the given adapter version runs on the target: unversioned code, versions that
     * are not NMS adapters, and adapters covering the target version.
     */
    private boolean runs(String adapterVersion, JarFacts facts) {
        // With no target version, covers is false, so code from a known adapter never counts as
        // running.
        return adapterVersion.isEmpty()
                || !facts.adapterVersions.contains(adapterVersion)
                || covers(adapterVersion, targetVersion);
    }

    /** Whether the version is the adapter version itself or a patch release of it. */
    private static boolean covers(String adapterVersion, String targetVersion) {
        // covers("1.21", "1.21.5") is true, while covers("1.2", "1.21") is false because the
        // prefix must end in a dot.
        return targetVersion != null
                && (targetVersion.equals(adapterVersion)
                    || targetVersion.startsWith(adapterVersion + "."));
    }

    /**
     * The server version a class name pins in one of its segments (e.g. {@code v1_16_R3} gives
     * {@code 1.16}), ignoring nested class suffixes of the last segment; null when it pins none.
     */
    static String versionOf(String className) {
        String[] segs = className.split("/");
        for (int i = 0; i < segs.length; i++) {
            // Only the last segment can carry a nested suffix, so "$" is cut there alone.
            String seg = i == segs.length - 1 ? segs[i].split("\\$", 2)[0] : segs[i];
            Matcher m = VERSION_NAME.matcher(seg);
            // "v1_16_R3" gives "1.16" and "1_21_4" gives "1.21.4"; the first matching segment
            // wins.
            if (m.matches()) return m.group(1).replace('_', '.');
        }
        return null;
    }

    /**
     * Whether the target lacks the type: with a baseline, only when the baseline has it; without one,
     * only when the target has the type's package.
     */
    private boolean classGone(String type) {
        // A type the target ships is never gone, whatever the baseline holds.
        if (target.contains(type)) return false;
        // Without a baseline, a type is only flagged when the target knows its package, so
        // references into packages the target lacks entirely are not reported.
        return baseline != null
                ? baseline.contains(type)
                : target.hasPackage(Platform.packageOf(type));
    }

    /**
     * The class to which a member missing on the target is attributed, or null when it is not known to
     * be missing: the owner without a baseline, else the class declaring it on the baseline.
     */
    private String goneFrom(MemberRef ref, Map<String, Platform.ClassInfo> own) {
        // Both OK and UNKNOWN on the target yield null, so only a certain gap is reported.
        if (resolve(target, ref, own).status() != Status.MISSING) return null;
        if (baseline == null) return ref.owner();
        // With a baseline the gap is attributed to the class declaring the member there, so a
        // member inherited from a library superclass is classed by that superclass in isLibrary.
        Resolution onBaseline = resolve(baseline, ref, own);
        // Only a member the baseline resolved counts as removed.
        return onBaseline.status() == Status.OK ? onBaseline.declarer() : null;
    }

    /**
     * Resolves a member on a platform by walking the owner's supertypes until it is declared, by name and
     * descriptor; constructors stay on their owner. Types come from the JDK, then the platform, then the
     * plugin's own classes; a type found in none of them leaves the member unknown.
     */
    static Resolution resolve(Platform platform, MemberRef ref, Map<String, Platform.ClassInfo> own) {
        String signature = ref.name() + " " + ref.descriptor();
        // Names starting with "<" are <init> and <clinit>, which are not inherited, so no
        // supertypes are queued for them.
        boolean ctor = ref.name().startsWith("<");
        Deque<String> pending = new ArrayDeque<>(List.of(ref.owner()));
        Set<String> visited = new HashSet<>();
        boolean sawTarget = false;
        boolean sawUnknown = false;
        while (!pending.isEmpty()) {
            String type = pending.poll();
            // The visited set stops a supertype reached twice, through diamond interfaces or a
            // cycle, from being walked again.
            if (!visited.add(type)) continue;
            // JDK types are looked up first and never set sawTarget, so a member absent only from
            // JDK types stays UNKNOWN rather than MISSING.
            Platform.ClassInfo info = Platform.jdk(type);
            if (info == null) {
                info = platform.info(type);
                sawTarget |= info != null;
            }
            // The plugin's own classes come last, so a plugin class sharing a name with a platform
            // class is read from the platform.
            if (info == null) info = own.get(type);
            // An unknown type ends this branch but not the walk, since another supertype may still
            // declare the member and return OK.
            if (info == null) { sawUnknown = true; continue; }
            var members = ref.field() ? info.fields() : info.methods();
            if (members.contains(signature)) return new Resolution(Status.OK, type);
            if (!ctor) pending.addAll(info.supertypes());
        }
        // Missing only when every walked type was known and the platform supplied at least one of them.
        return new Resolution(!sawUnknown && sawTarget ? Status.MISSING : Status.UNKNOWN, null);
    }

    void collect(ClassReader reader, JarFacts facts) {
        // Debug tables and stack map frames are skipped; only headers, descriptors and
        // instructions are read.
        reader.accept(new Collector(facts), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * Harvests one plugin class: its declared members (as a {@link Platform.ClassInfo}) and every type
     * and member reference it names, keyed by the adapter version of the class.
     */
    private final class Collector extends Platform.ClassInfo.Builder {
        private final JarFacts facts;
        private String version = "";
        private boolean shadowed;

        Collector(JarFacts facts) { this.facts = facts; }

        @Override
        public void visit(int v, int access, String name, String signature, String superName, String[] ifaces) {
            // The builder must see the header first, since type() below records the user by the
            // class name it sets.
            super.visit(v, access, name, signature, superName, ifaces);
            String piece = versionOf(name);
            version = piece == null ? "" : piece;
            // A class the target itself ships is a copy; its references are not collected.
            shadowed = target.contains(name);
            // superName is null for java/lang/Object, which type() ignores.
            type(superName);
            if (ifaces != null) for (String iface : ifaces) type(iface);
        }

        @Override
        public FieldVisitor visitField(int a, String n, String d, String s, Object v) {
            // The plug-in's own members count whatever their access, private ones included, since
            // its own code reads them; only the platform index leaves private members out.
            fields.add(n + " " + d);
            descriptor(d);
            return null;
        }

        @Override
        public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
            methods.add(n + " " + d);
            descriptor(d);
            return new MethodVisitor(Opcodes.ASM9) {
                @Override public void visitTypeInsn(int op, String t) { type(t); }
                @Override public void visitFieldInsn(int op, String owner, String fn, String fd) {
                    member(true, owner, fn, fd);
                }
                @Override public void visitMethodInsn(int op, String owner, String mn, String md, boolean itf) {
                    member(false, owner, mn, md);
                }
                @Override public void visitInvokeDynamicInsn(
                        String n, String d, Handle bsm, Object... args) {
                    handle(bsm);
                    // Bootstrap arguments that are neither handles nor types are ignored here.
                    for (Object arg : args) constant(arg);
                }
                @Override public void visitLdcInsn(Object c) { constant(c); }
                @Override public void visitMultiANewArrayInsn(String d, int dims) { descriptor(d); }
                // The catch type is null for finally blocks, which type() ignores.
                @Override public void visitTryCatchBlock(Label s, Label e, Label h, String t) {
                    type(t);
                }
            };
        }

        @Override
        public void visitEnd() {
            // Every class is recorded, copies included, so resolve can walk through the plugin's
            // own hierarchy.
            Platform.ClassInfo declared = build();
            facts.ownClasses.put(declared.name(), declared);
        }

        /** Harvests a constant-pool operand (LDC or an indy bootstrap argument). */
        private void constant(Object cst) {
            if (cst instanceof Handle h) {
                handle(h);
            } else if (cst instanceof Type t) {
                // A method type names its classes in its descriptor.
                if (t.getSort() == Type.METHOD)
                    descriptor(t.getDescriptor());
                else typeOf(t);
            }
        }

        /** Harvests a method handle: field = GETFIELD..PUTSTATIC (tags 1..4), else method. */
        private void handle(Handle h) {
            boolean field = h.getTag() <= Opcodes.H_PUTSTATIC;
            member(field, h.getOwner(), h.getName(), h.getDesc());
        }

        private void member(boolean field, String owner, String name, String descriptor) {
            // Copies of target classes and array owners record no member reference.
            if (shadowed || owner.startsWith("[")) return;
            // The owner is recorded as a type too, so a missing owner is reported as a class.
            type(owner);
            descriptor(descriptor);
            // putIfAbsent keeps the first user per version, and the LinkedHashMap keeps versions
            // in first-seen order, which is the order countedUser tries them.
            facts.linkMembers.computeIfAbsent(new MemberRef(field, owner, name, descriptor),
                    k -> new LinkedHashMap<>(2)).putIfAbsent(version, this.name);
        }

        /** Harvests the classes a method or field descriptor names. */
        private void descriptor(String d) {
            if (d.startsWith("(")) {
                for (var arg : Type.getArgumentTypes(d)) typeOf(arg);
                typeOf(Type.getReturnType(d));
            } else {
                typeOf(Type.getType(d));
            }
        }

        private void typeOf(Type t) {
            // Arrays reduce to their element type; primitive types record nothing.
            t = t.getSort() == Type.ARRAY ? t.getElementType() : t;
            if (t.getSort() == Type.OBJECT) type(t.getInternalName());
        }

        private void type(String internalName) {
            if (internalName == null || shadowed) return;
            // Array types such as "[Lorg/x/Y;" arrive from CHECKCAST or ANEWARRAY and are read
            // through their element type.
            if (internalName.startsWith("[")) {
                typeOf(Type.getType(internalName));
                return;
            }
            // A versioned class that touches net/minecraft or CraftBukkit marks its version as an
            // adapter; runs() relies on this, so every class must be collected before hits or
            // runnableRefs is called.
            if (!version.isEmpty() && (internalName.startsWith("net/minecraft/")
                    || internalName.startsWith("org/bukkit/craftbukkit/")))
                facts.adapterVersions.add(version);
            facts.linkTypes.computeIfAbsent(internalName, k -> new LinkedHashMap<>(2)).putIfAbsent(version, name);
        }
    }
}
