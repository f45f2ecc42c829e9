package dev.torrivan.w.doctor.kb;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Ed25519 checks of the Knowledge Base against the pinned public key. */
public final class KbSigner {

    private KbSigner() {}

    /** Reads a PEM "PUBLIC KEY" block (X.509 SubjectPublicKeyInfo) holding an Ed25519 key. */
    public static PublicKey decodePublicKey(String pem) throws GeneralSecurityException {
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    /**
     * True when {@code sigText}, base64 with surrounding whitespace ignored, is a detached Ed25519
     * signature of the raw bytes by {@code key}. A malformed signature or key gives false.
     */
    public static boolean verify(byte[] data, String sigText, PublicKey key) throws IOException {
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            sig.update(data);
            return sig.verify(Base64.getDecoder().decode(sigText.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Verifies, then parses. Every failure, including a serial below {@code minSerial}, is an
     * IOException, so callers keep the KB they have.
     */
    public static KnowledgeBase verifyAndLoad(byte[] gz, String sigText, PublicKey key, long minSerial)
            throws IOException {
        if (!verify(gz, sigText, key)) {
            throw new IOException("KB Ed25519 signature verification failed");
        }
        KnowledgeBase kb;
        try {
            kb = KnowledgeBase.fromGzipBytes(gz);
        } catch (RuntimeException e) {
            throw new IOException("Unreadable KB: " + e.getMessage(), e);
        }
        if (kb.serial() < minSerial) {
            throw new IOException("KB serial " + kb.serial() + " is older than " + minSerial);
        }
        return kb;
    }
}
