/*
 * Builds small plug-in jars in a temporary folder and checks the verdicts Scanner.scan gives them.
 * It covers which rule a call or a plugin.yml line triggers, how a jar's worst finding sets its
 * Compat, how a missing depend spreads to the jars that need it, and what LinkCheck reports
 * against a hand-made PlatformIndex. The helpers jar and type write class bytes with the bundled
 * ASM ClassWriter. jar also writes a plugin.yml whose main is NAME.Main, so each test lists only
 * the calls and yml lines it cares about. The last test covers PlatformIndex.delta and
 * Platform.fromDeltaIndex.
 */
package dev.torrivan.w.doctor.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.doctor.Jars;
import dev.torrivan.w.doctor.kb.PlatformIndex;
import dev.torrivan.w.doctor.libs.asm.ClassWriter;
import dev.torrivan.w.doctor.libs.asm.MethodVisitor;
import dev.torrivan.w.doctor.libs.asm.Opcodes;
import dev.torrivan.w.doctor.model.Compat;
import dev.torrivan.w.doctor.model.JarReport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanRulesTest {

    /**
     * JUnit gives each test a fresh empty folder here, so a scan of dir sees only the jars that
     * test wrote.
     */
    @TempDir
    Path dir;

    @Test
    void legacyNmsIsBrokenAndExecIsACapability() throws IOException {
        // Old.jar's one class makes a legacy server call and a Runtime.exec call: the first is
        // expected as the breaking hit, the exec among capabilities.
        jar("Old", "", "net/minecraft/server/v1_16_R3/World.get", "java/lang/Runtime.exec");
        JarReport old = Scanner.scan(dir.resolve("Old.jar")).get(0);
        assertEquals(Compat.BROKEN, old.compat());
        assertEquals("NMS_LEGACY", old.hits().get(0).rule());
        assertEquals("SEC_EXEC", old.capabilities().get(0).rule());
    }

    @Test
    void eachJarTakesTheVerdictOfItsWorstFinding() throws IOException {
        // A.jar is plain text, not a zip, and should still get a report, with the verdict ERROR.
        Files.writeString(dir.resolve("A.jar"), "not a zip");
        jar("B", "", "org/bukkit/craftbukkit/CraftServer.get");
        // C has no plugin.yml, which should give NA through the NOT_PAPER rule; D has a plugin.yml
        // and no risky calls.
        jar("C", null);
        jar("D", "");
        List<JarReport> reports = Scanner.scan(dir);
        // The reports are compared position by position against A to D, so the test relies on scan
        // returning the jars in file-name order.
        assertEquals(List.of(Compat.ERROR, Compat.CHECK, Compat.NA, Compat.LIKELY_OK),
                reports.stream().map(JarReport::compat).toList());
        assertEquals("CB_INTERNAL", reports.get(1).hits().get(0).rule());
        assertEquals("NOT_PAPER", reports.get(2).hits().get(0).rule());
    }

    @Test
    void aMissingDependBreaksItsDependentsDownTheChain() throws IOException {
        // Only A and B exist: B depends on the absent C, and A depends on B.
        jar("A", "depend: [B]\n");
        jar("B", "depend: [C]\n");
        List<JarReport> reports = Scanner.scan(dir);
        JarReport a = reports.get(0);
        JarReport b = reports.get(1);
        assertEquals(Dependencies.MISSING, b.hits().get(0).rule());
        assertEquals(Compat.BROKEN, b.compat());
        // A has no finding of its own, so its top reason is B's verdict, and it counts as blocked
        // only.
        assertEquals("needs B, which is BROKEN", a.topReason());
        assertTrue(a.isBlockedOnly());
    }

    @Test
    void theLinkCheckFlagsWhatTheTargetLacksButNotThePluginsOwnPrivateMembers() throws IOException {
        String plugin = "org/bukkit/plugin/java/JavaPlugin";
        // Hand-written plug-in class: onEnable reads its own private field, calls its own private
        // method, then calls a static gone()V that the index's JavaPlugin does not declare.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, "org/priv/PrivPlugin", null, plugin, null);
        cw.visitField(Opcodes.ACC_PRIVATE, "count", "I", null, null);
        cw.visitMethod(Opcodes.ACC_PRIVATE, "bump", "()V", null, null).visitInsn(Opcodes.RETURN);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "onEnable", "()V", null, null);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, "org/priv/PrivPlugin", "count", "I");
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "org/priv/PrivPlugin", "bump", "()V", false);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, plugin, "gone", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        Jars.jar(dir.resolve("Priv.jar"), Map.of("org/priv/PrivPlugin.class", cw.toByteArray(),
                "plugin.yml", "name: Priv\nversion: 1\nmain: org.priv.PrivPlugin\n".getBytes(StandardCharsets.UTF_8)));
        // The index describes only JavaPlugin, declaring just onEnable ()V, so gone()V has nothing
        // to resolve to.
        PlatformIndex index = new PlatformIndex("26.1", "1", false, null, List.of("org/bukkit/plugin/java"),
                Map.of(plugin, new PlatformIndex.ClassSig("java/lang/Object", List.of(), List.of("onEnable ()V"), List.of(), false)),
                Set.of(), Map.of());
        LinkCheck link = new LinkCheck(Platform.fromIndex(index), null);
        JarReport priv = Scanner.scan(dir, Scanner.Limits.DEFAULT, link).get(0);
        // The first hit is expected to be the gone call. Its evidence is owner.name plus
        // descriptor, then the calling class in parentheses.
        assertEquals("API_MISSING", priv.hits().get(0).rule());
        assertEquals(List.of(plugin + ".gone()V (in org/priv/PrivPlugin)"), priv.hits().get(0).evidence());
    }

    @Test
    void aDeltaRecordsALostConstructorAndThePackagesItAdds() throws IOException {
        // Child loses its constructor while Base keeps one: constructors are not inherited.
        Jars.jar(dir.resolve("base.jar"), Map.of("org/x/Base.class", type("org/x/Base", "java/lang/Object", true),
                "org/x/Child.class", type("org/x/Child", "org/x/Base", true)));
        Jars.jar(dir.resolve("target.jar"), Map.of("org/x/Base.class", type("org/x/Base", "java/lang/Object", true),
                "org/x/Child.class", type("org/x/Child", "org/x/Base", false)));
        // Removed members are keyed by class, each written as name, a space, then descriptor, as
        // in "<init> ()V".
        PlatformIndex delta = PlatformIndex.delta(dir.resolve("base.jar"), dir.resolve("target.jar"), "26.1", "26.2", "1", false);
        assertEquals(List.of("<init> ()V"), delta.removedMembers().get("org/x/Child").m());
        // A delta index on top of 26.1 that adds one class, in a package base.jar lacks. The
        // platform built from it over the opened base should still report that package.
        PlatformIndex added = new PlatformIndex("26.2", "1", false, "26.1", List.of(),
                Map.of("org/fresh/New", new PlatformIndex.ClassSig(null, List.of(), List.of(), List.of(), false)), Set.of(), Map.of());
        // try-with-resources closes the Platform opened on base.jar once the check is done.
        try (Platform base = Platform.open(dir.resolve("base.jar"))) {
            assertTrue(Platform.fromDeltaIndex(added, base).hasPackage("org/fresh"));
        }
    }

    /** A class NAME extending SUPER, with a public no-argument constructor or none. */
    private static byte[] type(String name, String superName, boolean constructor) {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, name, null, superName, null);
        // With constructor false the class gets no <init> at all; the delta test uses this to drop
        // Child's constructor.
        if (constructor) {
            cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null).visitInsn(Opcodes.RETURN);
        }
        return cw.toByteArray();
    }

    /** A plug-in jar NAME.jar (without plugin.yml when yml is null) whose one class NAME/Main makes the given static calls (owner.name). */
    private void jar(String name, String yml, String... calls) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        // A null yml leaves plugin.yml out entirely. An empty yml still writes the name, version
        // and main lines.
        if (yml != null) {
            entries.put("plugin.yml", ("name: " + name + "\nversion: 1\nmain: " + name + ".Main\n" + yml).getBytes(StandardCharsets.UTF_8));
        }
        // The class always sits at NAME/Main, matching the main: NAME.Main line in plugin.yml.
        entries.put(name + "/Main.class", Jars.classFile(name + "/Main", calls));
        Jars.jar(dir.resolve(name + ".jar"), entries);
    }
}
