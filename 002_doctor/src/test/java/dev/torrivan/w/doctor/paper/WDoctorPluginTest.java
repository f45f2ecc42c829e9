package dev.torrivan.w.doctor.paper;

import static dev.torrivan.w.doctor.Jars.classFile;
import static dev.torrivan.w.doctor.Jars.jar;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.kb.KbPublisher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** WDoctor's jobs, typed into the stand-in server as the console (or a player) would. */
class WDoctorPluginTest {

    private static final String DONE = "first-start-scan-done: true\n";

    /** The server root, which WDoctor takes as the working directory (the pom sets it per run). */
    private final Path data = Path.of("").toAbsolutePath();
    private Host host;

    @BeforeEach
    void clear() throws IOException {
        try (var old = Files.walk(data)) {
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
        }
    }

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    @Test
    void scanFindsAMissingDependAndReportRepeatsIt() throws Exception {
        start(DONE);
        assertTrue(type("/wdoctor report").contains("No scan report yet"));
        jar(data.resolve("plugins/Lonely.jar"), Map.of("plugin.yml", "name: Lonely\nmain: x.Main\ndepend: [Gone]\n".getBytes(UTF_8)));
        String scan = type("/wdoctor scan");
        assertTrue(scan.contains("BROKEN 1 · blocked by them 0"), scan);
        assertTrue(scan.contains("Start with Lonely: needs Gone, which isn't installed"), scan);
        assertTrue(type("/wdoctor report").contains("Start with Lonely"));
        try (var reports = Files.list(folder().resolve("reports"))) {
            assertEquals(2, reports.count());
        }
    }

    @Test
    void aSecondScanWhileOneRunsIsRefused() throws Exception {
        start(DONE);
        // Every async worker is kept busy, so the first scan waits to run until they are let go.
        CountDownLatch busy = new CountDownLatch(1);
        var doctor = Bukkit.getServer().getPluginManager().getPlugin("WDoctor");
        try {
            for (int i = 0; i < 16; i++) {
                Bukkit.getAsyncScheduler().runNow(doctor, task -> {
                    try {
                        busy.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            assertTrue(String.join("\n", host.run("/wdoctor scan")).contains("Scanning plugins/"));
            assertTrue(String.join("\n", host.run("/wdoctor scan")).contains("A scan is already running."));
        } finally {
            busy.countDown();
        }
    }

    @Test
    void aScanAgainstAKbTargetFindsTheApiItRemoved() throws Exception {
        // The running server has org/bukkit/Foo.b()V and org/bukkit/Gone; the signed KB's 26.5 drops both.
        jar(data.resolve("versions/1.21.10/paper.jar"), Map.of("org/bukkit/Foo.class", classFile("org/bukkit/Foo"),
                "org/bukkit/Gone.class", classFile("org/bukkit/Gone")));
        jar(data.resolve("plugins/Fragile.jar"), Map.of(
                "plugin.yml", "name: Fragile\nversion: 1\nmain: x.Main\n".getBytes(UTF_8),
                "x/Main.class", classFile("x/Main", "org/bukkit/Foo.b", "org/bukkit/Gone.b")));
        byte[] gz = KbPublisher.gzip("{\"formatVersion\":1,\"serial\":2,\"targets\":{\"26.5\":{\"version\":\"26.5\","
                + "\"deltaFrom\":\"1.21.10\",\"removedClasses\":[\"org/bukkit/Gone\"],"
                + "\"removedMembers\":{\"org/bukkit/Foo\":{\"m\":[\"b ()V\"]}}}}}");
        Files.createDirectories(folder().resolve("kb"));
        Files.write(folder().resolve("kb/latest.json.gz"), gz);
        Files.writeString(folder().resolve("kb/latest.json.gz.sig"), KbPublisher.sign(gz) + "\n");
        start(DONE);
        String scan = type("/wdoctor scan 26.5");
        assertTrue(scan.contains("Checked 1 plugins against Paper 26.5 (this server runs Paper 1.21.10)."), scan);
        assertTrue(scan.contains("BROKEN 1"), scan);
        try (var reports = Files.list(folder().resolve("reports"))) {
            String json = Files.readString(reports.filter(p -> p.toString().endsWith("_26.5.json")).findFirst().orElseThrow());
            assertTrue(json.contains("\"API_REMOVED\"") && json.contains("org/bukkit/Foo.b()V (in x/Main)")
                    && json.contains("org/bukkit/Gone (class, in x/Main)"), json);
        }
    }

    @Test
    void auditReportsOnTheServerConfigs() throws Exception {
        start(DONE);
        Files.writeString(data.resolve("server.properties"), "online-mode=false\n");
        String audit = type("/wdoctor audit");
        assertTrue(audit.contains("Host & Paper 26.4 config-merge audit"), audit);
        assertTrue(audit.contains("[WARN] server.properties: online-mode=false"), audit);
    }

    @Test
    void supportScansFirstAndWritesTheBundle() throws Exception {
        Files.createDirectories(data.resolve("logs"));
        Files.writeString(data.resolve("logs/latest.log"), "[12:00] Alex joined the game\n");
        Files.writeString(data.resolve("usercache.json"), "[{\"name\":\"Alex\"}]");
        start(DONE);
        String out = type("/wdoctor support");
        assertTrue(out.contains("Checked 0 plugins"), out);
        assertTrue(out.contains("Redacted support bundle written"), out);
        try (var bundles = Files.list(folder().resolve("support"));
                ZipFile zip = new ZipFile(bundles.findFirst().orElseThrow().toFile())) {
            assertTrue(zip.getEntry("plugins.json") != null);
            assertEquals("[12:00] <player> joined the game\n",
                    new String(zip.getInputStream(zip.getEntry("latest-redacted.log")).readAllBytes(), UTF_8));
        }
    }

    @Test
    void kbAndKbStatusShowTheVerifiedBundledKbToOpsOnly() throws Exception {
        start(DONE);
        assertTrue(type("/wdoctor kb").contains("KB serial 1 (2025-06-01, targets: []) · auto-fetch: OFF"));
        assertTrue(type("/wdoctor kb status").contains("KB serial 1"));
        assertFalse(type("Steve: /wdoctor kb").contains("KB serial"));
    }

    @Test
    void kbOnAndOffAreSaved() throws Exception {
        start(DONE);
        assertTrue(type("/wdoctor kb on").contains("Daily signed KB fetch is now ON."));
        assertTrue(Files.readString(folder().resolve("config.yml")).contains("kb-fetch: true"));
        type("/wdoctor kb off");
        assertTrue(Files.readString(folder().resolve("config.yml")).contains("kb-fetch: false"));
    }

    @Test
    void kbUpdateInstallsTheNewerSignedKb() throws Exception {
        try (KbPublisher publisher = new KbPublisher(0,
                "{\"formatVersion\":1,\"serial\":2,\"generatedAt\":\"2025-07-01\"}")) {
            start(DONE + "kb-url: \"http://127.0.0.1:" + publisher.port() + "/wdoctor\"\n");
            assertTrue(type("/wdoctor kb update").contains("Updated KB to serial 2"));
            assertTrue(type("/wdoctor kb").contains("KB serial 2"));
            assertTrue(Files.isRegularFile(folder().resolve("kb/latest.json.gz.sig")));
        }
    }

    @Test
    void theDailyFetchInstallsTheNewerSignedKbWhenKbFetchIsOn() throws Exception {
        try (KbPublisher publisher = new KbPublisher(0, "{\"formatVersion\":1,\"serial\":2}")) {
            start(DONE + "kb-fetch: true\nkb-url: \"http://127.0.0.1:" + publisher.port() + "/wdoctor\"\n");
            assertTrue(type("timers").contains("Updated KB to serial 2"));
        }
    }

    @Test
    void theFirstStartScanRunsOnceAfterServerLoad() throws Exception {
        start("first-start-delay-seconds: 1\n");
        assertTrue(String.join("\n", host.run("wait 3")).contains("Checked 0 plugins"));
        assertTrue(Files.readString(folder().resolve("config.yml")).contains("first-start-scan-done: true"));
    }

    private Path folder() {
        return data.resolve("plugins/WDoctor");
    }

    /** Writes config.yml, then starts the server with WDoctor from its built classes. */
    private void start(String config) throws Exception {
        Files.createDirectories(folder());
        Files.writeString(folder().resolve("config.yml"), config);
        host = new Host(data, List.of(Path.of(WDoctorPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
    }

    /** Runs a line, then waits a second for the async work it started. */
    private String type(String line) {
        List<String> out = new ArrayList<>(host.run(line));
        out.addAll(host.run("wait 1"));
        return String.join("\n", out);
    }
}
