// Stand-in for the WDoctor KB publisher, an outside server: signs KB files and serves the latest over HTTP.
package dev.torrivan.w.standin.kb;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Serves one KB as {@code <any path>/latest.json.gz} and its detached signature as
 * {@code latest.json.gz.sig} on 127.0.0.1, so WDoctor's kb-url is {@code http://127.0.0.1:PORT/wdoctor}.
 */
public final class KbPublisher implements AutoCloseable {

    /**
     * A fixed Ed25519 test key (PKCS#8, base64), made once for the stand-in. Its public half is the
     * key WDoctor pins in kb/wdoctor-kb-public.pem.
     */
    private static final String PRIVATE_KEY = "MC4CAQAwBQYDK2VwBCIEIEMOtprjhCYgj0FyZG5ZmNrONvp+d81oVDd3UF4pczTS";

    private final HttpServer http;

    /** Port 0 picks a free port; see {@link #port()}. */
    public KbPublisher(int port, String json) throws IOException {
        byte[] gz = gzip(json);
        byte[] sig = (sign(gz) + "\n").getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("/latest.json.gz") ? gz : path.endsWith("/latest.json.gz.sig") ? sig : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** The base64 Ed25519 signature of the raw bytes, as the .sig file holds it. */
    public static String sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            signature.update(data);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A KB JSON document as published: gzip of its UTF-8 text. */
    public static byte[] gzip(String json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * {@code sign KB.json OUT.json.gz} writes OUT.json.gz and OUT.json.gz.sig;
     * {@code serve PORT KB.json} publishes that KB until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 3 && args[0].equals("sign")) {
            byte[] gz = gzip(Files.readString(Path.of(args[1])));
            Files.write(Path.of(args[2]), gz);
            Files.writeString(Path.of(args[2] + ".sig"), sign(gz) + "\n");
        } else if (args.length == 3 && args[0].equals("serve")) {
            KbPublisher publisher = new KbPublisher(Integer.parseInt(args[1]), Files.readString(Path.of(args[2])));
            System.out.println("KB publisher at http://127.0.0.1:" + publisher.port() + "/wdoctor");
        } else {
            System.err.println("usage: KbPublisher sign KB.json OUT.json.gz | serve PORT KB.json");
            System.exit(2);
        }
    }
}
