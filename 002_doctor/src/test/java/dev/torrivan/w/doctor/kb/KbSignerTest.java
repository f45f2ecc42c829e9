package dev.torrivan.w.doctor.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.torrivan.w.standin.kb.KbPublisher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KbSignerTest {

    @Test
    void theBundledKbVerifiesAndTamperedOrOlderOnesAreRefused() throws Exception {
        PublicKey key = pinnedKey();
        byte[] gz = resource("kb/bundled.json.gz");
        String sig = new String(resource("kb/bundled.json.gz.sig"), StandardCharsets.UTF_8);
        assertEquals(1, KbSigner.verifyAndLoad(gz, sig, key, -1).serial());

        byte[] tampered = gz.clone();
        tampered[tampered.length - 9] ^= 1;
        assertThrows(IOException.class, () -> KbSigner.verifyAndLoad(tampered, sig, key, -1));
        assertThrows(IOException.class, () -> KbSigner.verifyAndLoad(gz, "not a signature", key, -1));
        assertThrows(IOException.class, () -> KbSigner.verifyAndLoad(gz, sig, key, 2));
    }

    @Test
    void aFetchOfTheInstalledSerialInstallsNothing(@TempDir Path dir) throws Exception {
        try (KbPublisher publisher = new KbPublisher(0, "{\"formatVersion\":1,\"serial\":2}")) {
            KbFetcher.FetchResult res = new KbFetcher("test").fetch("http://127.0.0.1:" + publisher.port() + "/wdoctor",
                    pinnedKey(), 2, dir.resolve("latest.json.gz"), dir.resolve("latest.json.gz.sig"));
            assertFalse(res.updated());
            assertFalse(Files.exists(dir.resolve("latest.json.gz")));
        }
    }

    private static PublicKey pinnedKey() throws Exception {
        return KbSigner.decodePublicKey(new String(resource("kb/wdoctor-kb-public.pem"), StandardCharsets.UTF_8));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = KbSignerTest.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
