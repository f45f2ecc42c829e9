/*
 * Downloads a gzip knowledge base and its detached text signature, checks the signature against a
 * pinned public key, and installs both on disk only when valid and newer than the installed
 * serial. fetch makes both GETs through getBytes with one shared client and user agent, then
 * verifies, parses, compares serials, and finally writes temp files and moves them into place.
 * Size, HTTP, signature and format failures all throw IOException before anything is written.
 */
package dev.torrivan.w.doctor.kb;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.time.Duration;

/** Downloads the KB + detached Ed25519 signature and verifies it before it is ever trusted. */
public final class KbFetcher {

    /**
     * 25 MiB, that is 26,214,400 bytes; a larger payload is rejected before the signature is
     * requested.
     */
    private static final long MAX_KB_BYTES = 25L * 1024 * 1024;

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final String userAgent;

    public KbFetcher(String pluginVersion) {
        // A null version gives "WDoctor/0.1.0".
        this.userAgent = "WDoctor/" + (pluginVersion == null ? "0.1.0" : pluginVersion);
    }

    /** Result of a fetch attempt. {@code updated} means a newer, verified KB was installed. */
    public record FetchResult(boolean updated, KnowledgeBase kb, String message) {}

    /**
     * Fetches {@code <baseUrl>/latest.json.gz} and {@code .sig}, verifies the signature against
     * {@code pinnedKey}, and (if the serial is newer than {@code installedSerial}) writes both files
     * atomically to {@code targetGz} / {@code targetSig}. Never installs an unsigned or tampered payload.
     */
    public FetchResult fetch(String baseUrl, PublicKey pinnedKey, long installedSerial, Path targetGz, Path targetSig)
            throws IOException, InterruptedException {
        // Strips one trailing slash, so "base/" and "base" both yield "base/latest.json.gz".
        String root = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        byte[] gz = getBytes(URI.create(root + "/latest.json.gz"));
        if (gz.length > MAX_KB_BYTES) throw new IOException("Remote KB exceeds " + MAX_KB_BYTES + " bytes");
        // Trimmed so a trailing newline in the served text does not affect verification; one
        // newline is re-added when saving.
        String sig = new String(getBytes(URI.create(root + "/latest.json.gz.sig")), StandardCharsets.UTF_8).trim();

        // Verification covers the raw compressed bytes, so parsing never sees unverified data.
        if (!KbSigner.verify(gz, sig, pinnedKey)) {
            throw new IOException("Remote KB Ed25519 signature verification failed");
        }
        KnowledgeBase remote = KnowledgeBase.fromGzipBytes(gz);
        // An equal serial counts as current: installed 7 and remote 7 returns updated=false
        // without touching disk.
        if (remote.serial() <= installedSerial) {
            return new FetchResult(false, remote, "Already up to date (serial " + installedSerial + ")");
        }

        Files.createDirectories(targetGz.toAbsolutePath().getParent());
        // Temp files sit beside their targets so each move stays within one directory.
        Path tmpGz = targetGz.resolveSibling(targetGz.getFileName() + ".tmp");
        Path tmpSig = targetSig.resolveSibling(targetSig.getFileName() + ".tmp");
        Files.write(tmpGz, gz);
        Files.writeString(tmpSig, sig + "\n", StandardCharsets.UTF_8);
        Files.move(tmpGz, targetGz, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(tmpSig, targetSig, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return new FetchResult(true, remote, "Updated KB to serial " + remote.serial() + " (" + remote.generatedAt() + ")");
    }

    private byte[] getBytes(URI uri) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", userAgent)
                .GET()
                .build();
        HttpResponse<byte[]> resp = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Redirects are followed by the client; any final status other than 200, including 204,
        // fails.
        if (resp.statusCode() != 200) {
            throw new IOException("HTTP " + resp.statusCode() + " fetching " + uri);
        }
        return resp.body();
    }
}
