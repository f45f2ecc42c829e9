/*
 * Drives the /wplugins studio commands and their HTTP bridge on one shared server. Patches are
 * JSON files under plugins/w-kernel/studio whose modules object mirrors each module's config. The
 * tests write them, run a studio subcommand until a marker line appears, and read back config.yml
 * or the printed lines. After each test the bridge is stopped, config.yml deleted and the configs
 * reloaded, so every test starts from the defaults with keep-days 90.
 */
package dev.torrivan.w.kernel.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /wplugins studio in the bundle: export, preview, apply, rollback, and the HTTP bridge. */
class StudioTest extends SharedHost {

    /**
     * Sets w-kernel's journal keep-days to 30, one visible change from the default 90.
     */
    private static final String KEEP_30 = "{\"modules\":{\"w-kernel\":{\"journal\":{\"keep-days\":30}}}}";
    /**
     * Captures the rollback id printed after an apply.
     */
    private static final Pattern APPLIED = Pattern.compile("Undo with /wplugins studio rollback (\\S+)\\.");
    /**
     * Group 1 is the port and group 2 the token of a running bridge.
     */
    private static final Pattern SERVING = Pattern.compile("on http://127\\.0\\.0\\.1:(\\d+) with token (\\w+)\\.");

    static Path data;
    static Path studio;

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
        data = dir.resolve("plugins/w-kernel");
        // The folder exists before any patch file is written into it.
        studio = Files.createDirectories(data.resolve("studio"));
    }

    /** Each test starts from the default config. */
    @AfterEach
    void defaults() throws Exception {
        host.run("/wplugins studio stop");
        // With the file gone, the reload writes it afresh from the defaults.
        Files.delete(data.resolve("config.yml"));
        // Waits for the Reloaded line, so the next test doesn't start before the reload is done.
        HostLines.run(host, "/wplugins reload", "Reloaded");
    }

    private static List<String> studio(String args, String patch, String until) throws Exception {
        // A null patch leaves the current patch.json as it is.
        if (patch != null) {
            Files.writeString(studio.resolve("patch.json"), patch);
        }
        // Returns the output once a line contains until, or after 10 seconds.
        return HostLines.run(host, "/wplugins studio " + args, until);
    }

    private static String keepDays() throws IOException {
        // Reads config.yml itself, so checks see what was written to disk.
        Matcher m = Pattern.compile("keep-days: (\\d+)").matcher(Files.readString(data.resolve("config.yml")));
        assertTrue(m.find());
        return m.group(1);
    }

    private static List<Path> files() throws IOException {
        try (Stream<Path> walk = Files.walk(data)) {
            // Files whose names start with w.db are left out, so only the other files are compared
            // before and after a preview.
            return walk.filter(f -> !f.getFileName().toString().startsWith("w.db")).toList();
        }
    }

    private static String find(Pattern pattern, List<String> out, int group) {
        // Throws if no line matches.
        return out.stream().map(pattern::matcher).filter(Matcher::find).findFirst().orElseThrow().group(group);
    }

    private static HttpResponse<String> http(int port, String method, String path, String auth, String body)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (auth != null) {
            request.header("Authorization", auth);
        }
        // The client is closed after each request by try-with-resources.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    /**
     * Port 0 lets the system pick a free port, and the socket is closed again so the studio can
     * bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void exportWritesASnapshotUnderStudio() throws Exception {
        String line = studio("export", null, "snapshot").getLast();
        String prefix = "[CONSOLE] WPlugins » Studio snapshot written to ";
        assertTrue(line.startsWith(prefix), line);
        // substring drops the trailing period of the message.
        Path file = Path.of(line.substring(prefix.length(), line.length() - 1));
        assertEquals(studio, file.getParent());
        JsonObject modules = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("modules");
        // The snapshot lists all five modules in this order, the kernel first.
        assertEquals(List.of("w-kernel", "w-economy", "w-claims", "w-rules", "w-essentials"), List.copyOf(modules.keySet()));
        // Values sit under each module's config object, here the default 90.
        assertEquals(90, modules.getAsJsonObject("w-kernel").getAsJsonObject("config").getAsJsonObject("journal")
                .get("keep-days").getAsInt());
    }

    @Test
    void previewShowsTheChangesAndWritesNothing() throws Exception {
        Files.writeString(studio.resolve("patch.json"), KEEP_30);
        List<Path> files = files();
        // Preview prints each change as module.path: old -> new and changes no file, as keepDays
        // and files confirm.
        assertEquals(List.of("[CONSOLE] Studio preview (1 change(s)):", "[CONSOLE]   w-kernel.journal.keep-days: 90 -> 30"),
                studio("preview patch.json", null, "keep-days"));
        assertEquals("90", keepDays());
        assertEquals(files, files());
    }

    @Test
    void previewReportsErrorsAndRefusesPrivilegedFieldsAndFilesOutsideStudio() throws Exception {
        // One patch gives both errors: debug-guard is privileged and refused, and -5 lies outside
        // 0 to 36500.
        List<String> out = studio("preview patch.json",
                "{\"modules\":{\"w-kernel\":{\"debug-guard\":\"fail\",\"journal\":{\"keep-days\":-5}}}}", "got -5");
        assertTrue(out.contains("[CONSOLE] ERROR: Refused privileged setting \"w-kernel.debug-guard\": edit this directly"
                + " on the server filesystem."), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[CONSOLE] ERROR: w-kernel: ")
                && l.endsWith("error: journal.keep-days must be from 0 to 36500, got -5")), out::toString);
        // A name leading out of studio is swapped for __invalid_traversal__ inside studio, so the
        // reply names that path.
        assertEquals(List.of("[CONSOLE] WPlugins » No patch file at " + studio.resolve("__invalid_traversal__") + "."),
                studio("preview \"../config.yml\"", null, "No patch file"));
    }

    @Test
    void applyBacksUpWritesAndReloads() throws Exception {
        // Apply saves the old file under rollbacks/<id>, writes the change and reloads, with the
        // Applied line last.
        List<String> out = studio("apply patch.json", KEEP_30, "Applied");
        assertTrue(out.contains("[CONSOLE] WPlugins » Reloaded the configs, the theme and the messages."), out::toString);
        String id = find(APPLIED, out, 1);
        assertTrue(out.getLast().startsWith("[CONSOLE] WPlugins » Applied 1 changes."), out::toString);
        assertEquals("30", keepDays());
        // The rollback folder keeps w-kernel.yml with the earlier keep-days of 90.
        assertTrue(Files.readString(studio.resolve("rollbacks/" + id + "/w-kernel.yml")).contains("keep-days: 90"));
    }

    @Test
    void rollbackRestoresAndReloads() throws Exception {
        String id = find(APPLIED, studio("apply patch.json", KEEP_30, "Applied"), 1);
        List<String> out = studio("rollback " + id, null, "Rolled back");
        // Only console lines are compared.
        assertEquals(List.of("[CONSOLE] WPlugins » Reloaded the configs, the theme and the messages.",
                "[CONSOLE] WPlugins » Rolled back " + id + "."), out.stream().filter(l -> l.startsWith("[CONSOLE]")).toList());
        assertEquals("90", keepDays());
        // A well-formed id with no folder is reported as not found, unlike the malformed ids in
        // rollbackIdsNameOnlyAFolderUnderRollbacks.
        assertEquals(List.of("[CONSOLE] ERROR: Rollback snapshot \"nope1\" not found."), studio("rollback nope1", null, "ERROR"));
    }

    @Test
    void serveAnswersWithTheTokenUntilStopped() throws Exception {
        // The served line reports the port chosen by freePort together with the token.
        String serving = studio("serve " + freePort(), null, "served").getLast();
        int port = Integer.parseInt(find(SERVING, List.of(serving), 1));
        String auth = "Bearer " + find(SERVING, List.of(serving), 2);

        HttpResponse<String> snapshot = http(port, "GET", "/snapshot", auth, null);
        assertEquals(200, snapshot.statusCode());
        // GET /snapshot with the Bearer token returns the same content as export.
        assertTrue(JsonParser.parseString(snapshot.body()).getAsJsonObject().getAsJsonObject("modules").has("w-economy"));
        // POST /preview returns diffs as JSON with paths relative to the module and leaves the
        // file at 90.
        JsonObject preview = JsonParser.parseString(http(port, "POST", "/preview", auth, KEEP_30).body()).getAsJsonObject();
        assertEquals("journal.keep-days", preview.getAsJsonArray("diffs").get(0).getAsJsonObject().get("path").getAsString());
        assertEquals("90", keepDays());
        // POST /apply returns the rollbackId, which POST /rollback takes in a JSON body; an empty
        // errors array means it worked.
        String id = JsonParser.parseString(http(port, "POST", "/apply", auth, KEEP_30).body()).getAsJsonObject()
                .get("rollbackId").getAsString();
        assertEquals("30", keepDays());
        assertEquals("{\"errors\":[]}", http(port, "POST", "/rollback", auth, "{\"id\":\"" + id + "\"}").body());
        assertEquals("90", keepDays());

        assertEquals(List.of("[CONSOLE] WPlugins » Studio is no longer served."), host.run("/wplugins studio stop"));
        // After stop the port no longer accepts connections.
        assertThrows(ConnectException.class, () -> http(port, "GET", "/snapshot", auth, null));
    }

    // --- the rules the jobs rest on

    @Test
    void aPatchMergesDeepAndPrivilegedPathsAreRefusedBeneathTheirRecord() throws Exception {
        // A nested patch changes only the leaf it names, so one change is reported; strings print
        // quoted.
        assertEquals(List.of("[CONSOLE] Studio preview (1 change(s)):", "[CONSOLE]   w-economy.currency.name: \"coin\" -> \"gem\""),
                studio("preview patch.json", "{\"modules\":{\"w-economy\":{\"currency\":{\"name\":\"gem\"}}}}", "gem"));
        assertEquals(List.of("[CONSOLE] WPlugins » The patch changes nothing."),
                studio("preview patch.json", "{\"modules\":{\"w-kernel\":{\"journal\":{}}}}", "nothing"));
        // modules in w-kernel is privileged, so a field beneath it is refused too.
        List<String> out = studio("preview patch.json", "{\"modules\":{\"w-kernel\":{\"modules\":{\"economy\":false}}}}", "ERROR");
        assertTrue(out.getFirst().startsWith("[CONSOLE] ERROR: Refused privileged setting \"w-kernel.modules.economy\""), out::toString);
    }

    @Test
    void rollbackIdsNameOnlyAFolderUnderRollbacks() throws Exception {
        // ab and ..x.y are rejected as invalid ids, not reported as missing.
        assertEquals(List.of("[CONSOLE] ERROR: Invalid rollback ID."), studio("rollback ab", null, "ERROR"));
        assertEquals(List.of("[CONSOLE] ERROR: Invalid rollback ID."), studio("rollback ..x.y", null, "ERROR"));
    }

    @Test
    void theHttpBridgeRefusesRequestsWithoutItsToken() throws Exception {
        String serving = studio("serve " + freePort(), null, "served").getLast();
        int port = Integer.parseInt(find(SERVING, List.of(serving), 1));
        String token = find(SERVING, List.of(serving), 2);
        // A missing header, a wrong token and the token without its Bearer prefix all get 401.
        assertEquals(401, http(port, "GET", "/snapshot", null, null).statusCode());
        assertEquals(401, http(port, "GET", "/snapshot", "Bearer " + token + "0", null).statusCode());
        assertEquals(401, http(port, "GET", "/snapshot", token, null).statusCode());
        // The refused apply leaves keep-days at 90.
        assertEquals(401, http(port, "POST", "/apply", null, KEEP_30).statusCode());
        assertEquals("90", keepDays());
    }
}
