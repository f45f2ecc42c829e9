/*
 * Tests ConfigHandle on a config.yml in a temp folder, with the Sample record (nested records, a
 * list and a map) as the schema and DEFAULTS as its values. handle writes the given YAML, or no
 * file for null, then builds the handle. reload returns the problems found and get the values in
 * force afterwards.
 */
package dev.torrivan.w.kernel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.config.Range;
import dev.torrivan.w.kernel.DebugGuard;
import dev.torrivan.w.kernel.KernelConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigHandleTest {

    /**
     * Range limits volume to 0 to 1, so a volume of 2 is an error.
     */
    record Sound(String sound, @Range(min = 0, max = 1) double volume) {
    }

    record Sample(DebugGuard.Mode debugGuard, KernelConfig.JournalSettings journal, List<String> worlds,
                  Map<String, Sound> sounds) {
    }

    /**
     * One shared instance, so assertSame can show that a bad file leaves this very object in
     * force.
     */
    static final Sample DEFAULTS = new Sample(DebugGuard.Mode.OFF, new KernelConfig.JournalSettings(90),
            List.of("world"), Map.of("ding", new Sound("minecraft:ding", 0.5)));

    @TempDir
    Path dir;

    /**
     * A null yaml writes no file, to test creating one from the defaults.
     */
    private ConfigHandle<Sample> handle(String yaml) throws IOException {
        Path file = dir.resolve("config.yml");
        if (yaml != null) {
            Files.writeString(file, yaml);
        }
        // Never armed, so the guard needs no server.
        return new ConfigHandle<>(file, "w-test/config.yml", DEFAULTS,
                new DebugGuard(() -> DebugGuard.Mode.FAIL, Logger.getAnonymousLogger()));
    }

    @Test
    void aMissingFileIsWrittenFromTheDefaultsAndReadsBack() throws IOException {
        ConfigHandle<Sample> config = handle(null);
        // With no file, the first reload writes config.yml and config.schema.json from the
        // defaults and reports nothing; the second reads that file back.
        assertEquals(List.of(), config.reload());
        assertTrue(Files.readString(dir.resolve("config.yml")).contains("keep-days: 90"));
        assertTrue(Files.readString(dir.resolve("config.schema.json")).contains("\"keep-days\""));
        assertEquals(List.of(), config.reload());
        assertEquals(DEFAULTS, config.get());
    }

    @Test
    void badValuesAreErrorsAndKeepTheDefaults() throws IOException {
        ConfigHandle<Sample> config = handle("""
                debug-guard: loud
                journal:
                  keep-days: lots
                sounds:
                  ding: {sound: "minecraft:ding", volume: 2}
                """);
        List<Problem> problems = config.reload();
        // Problems come in file order, each with a dotted path, and keys appear in kebab case, so
        // debugGuard is debug-guard.
        assertEquals(List.of("debug-guard", "journal.keep-days", "sounds.ding.volume"),
                problems.stream().map(Problem::path).toList());
        assertTrue(problems.stream().allMatch(Problem::isError));
        assertEquals(3, problems.get(1).line());
        // Any error keeps the whole defaults object, not just the bad fields.
        assertSame(DEFAULTS, config.get());
    }

    @Test
    void anUnknownKeyIsAWarningWithAHint() throws IOException {
        ConfigHandle<Sample> config = handle("""
                debug-guard: warn
                journal:
                  keep-dayz: 7
                """);
        List<Problem> problems = config.reload();
        assertEquals(1, problems.size());
        assertEquals("w-test/config.yml:3:3: warning: journal.keep-dayz is not a setting here, so it is ignored"
                + " (did you mean keep-days?)", problems.get(0).toString());
        // A warning does not block the load: debug-guard warn takes effect while the rest stays at
        // the defaults.
        assertEquals(new Sample(DebugGuard.Mode.WARN, DEFAULTS.journal(), DEFAULTS.worlds(), DEFAULTS.sounds()), config.get());
    }
}
