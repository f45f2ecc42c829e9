package dev.torrivan.w.doctor.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.doctor.Jars;
import dev.torrivan.w.doctor.model.Compat;
import dev.torrivan.w.doctor.model.JarReport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanRulesTest {

    @TempDir
    Path dir;

    @Test
    void legacyNmsIsBrokenAndExecIsACapability() throws IOException {
        jar("Old", "", "net/minecraft/server/v1_16_R3/World.get", "java/lang/Runtime.exec");
        JarReport old = Scanner.scan(dir.resolve("Old.jar")).get(0);
        assertEquals(Compat.BROKEN, old.compat());
        assertEquals("NMS_LEGACY", old.hits().get(0).rule());
        assertEquals("SEC_EXEC", old.capabilities().get(0).rule());
    }

    @Test
    void eachJarTakesTheVerdictOfItsWorstFinding() throws IOException {
        Files.writeString(dir.resolve("A.jar"), "not a zip");
        jar("B", "", "org/bukkit/craftbukkit/CraftServer.get");
        jar("C", null);
        jar("D", "");
        List<JarReport> reports = Scanner.scan(dir);
        assertEquals(List.of(Compat.ERROR, Compat.CHECK, Compat.NA, Compat.LIKELY_OK),
                reports.stream().map(JarReport::compat).toList());
        assertEquals("CB_INTERNAL", reports.get(1).hits().get(0).rule());
        assertEquals("NOT_PAPER", reports.get(2).hits().get(0).rule());
    }

    @Test
    void aMissingDependBreaksItsDependentsDownTheChain() throws IOException {
        jar("A", "depend: [B]\n");
        jar("B", "depend: [C]\n");
        List<JarReport> reports = Scanner.scan(dir);
        JarReport a = reports.get(0);
        JarReport b = reports.get(1);
        assertEquals(Dependencies.MISSING, b.hits().get(0).rule());
        assertEquals(Compat.BROKEN, b.compat());
        assertEquals("needs B, which is BROKEN", a.topReason());
        assertTrue(a.isBlockedOnly());
    }

    /** A plug-in jar NAME.jar (without plugin.yml when yml is null) whose one class NAME/Main makes the given static calls (owner.name). */
    private void jar(String name, String yml, String... calls) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        if (yml != null) {
            entries.put("plugin.yml", ("name: " + name + "\nversion: 1\nmain: " + name + ".Main\n" + yml).getBytes(StandardCharsets.UTF_8));
        }
        entries.put(name + "/Main.class", Jars.classFile(name + "/Main", calls));
        Jars.jar(dir.resolve(name + ".jar"), entries);
    }
}
