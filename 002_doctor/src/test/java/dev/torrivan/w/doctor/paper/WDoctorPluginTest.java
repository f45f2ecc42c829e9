package dev.torrivan.w.doctor.paper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.kb.KbPublisher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WDoctor's jobs, typed into the stand-in server as the console (or a player) would. */
class WDoctorPluginTest {

    private static final String DONE = "first-start-scan-done: true\n";

    @TempDir
    Path data;
    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    @Test
    void scanFindsAMissingDependAndReportRepeatsIt() throws Exception {
        start(DONE);
        assertTrue(type("/wdoctor report").contains("No scan report yet"));
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(data.resolve("plugins/Lonely.jar")))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write("name: Lonely\nmain: x.Main\ndepend: [Gone]\n".getBytes(UTF_8));
        }
        String scan = type("/wdoctor scan");
        assertTrue(scan.contains("BROKEN 1 · blocked by them 0"), scan);
        assertTrue(scan.contains("Start with Lonely: needs Gone, which isn't installed"), scan);
        assertTrue(type("/wdoctor report").contains("Start with Lonely"));
        try (var reports = Files.list(folder().resolve("reports"))) {
            assertEquals(2, reports.count());
        }
    }

    @Test
    void auditReportsOnTheServerConfigs() throws Exception {
        start(DONE);
        String audit = type("/wdoctor audit");
        assertTrue(audit.contains("Host & Paper 26.4 config-merge audit"), audit);
    }

    @Test
    void supportScansFirstAndWritesTheBundle() throws Exception {
        start(DONE);
        String out = type("/wdoctor support");
        assertTrue(out.contains("Checked 0 plugins"), out);
        assertTrue(out.contains("Redacted support bundle written"), out);
        try (var bundles = Files.list(folder().resolve("support"));
                ZipFile zip = new ZipFile(bundles.findFirst().orElseThrow().toFile())) {
            assertTrue(zip.getEntry("latest-redacted.log") != null && zip.getEntry("plugins.json") != null);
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
