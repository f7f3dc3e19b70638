/*
 * Stand-in for the tips cloud service: an https server on localhost:18443 (the port in the app's
 * cloud_*_url_base strings). It reads tip definitions (tips/*.json) and resources (resources/*)
 * from a folder and serves the signed manifest, messages and resources the app syncs, encoded with
 * protobuf-javanano and signed with the private half of res/raw/verify_prod (SHA256withRSA); its
 * TLS certificate for localhost is issued by the CA in assets/DigiCertCA.crt. It accepts the
 * analytics and diagnostics uploads and keeps them for inspection. Every reply is computed from
 * its inputs.
 *
 * A tip definition: {"name", "type" ("tip"|"info"), "target", "priority", "locale", "condition"
 * (script), "prompt": {"action" (script), "title", "description", "image", "priority",
 * "smallImage", "positive": ACTION}, "card": {"title", "description", "subDescription", "image",
 * "animation", "link", "positive": ACTION, "toggle": {"name", "label"}}}, where ACTION is
 * {"action" (script), "label", "fallback": {"label", "dependencies": [...]}}.
 */
package standin;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer implements AutoCloseable {
    public static final int PORT = 18443;
    /** The URL base segment the manifest hands out. */
    static final String BASE = "v1";
    private static final File KEYS = new File("stubs/host/cloud");

    /** Paths and query strings of the requests, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of POST /analytics. */
    public final List<String> analytics = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of POST /diagnostics/<android_id>/<version>, under their path. */
    public final Map<String, String> diagnostics = Collections.synchronizedMap(new TreeMap<>());
    /** When above 0, the manifest answers 403 with this Min-App-Version. */
    public volatile int minAppVersion;
    /** When set, messages are served with a signature that does not match their content. */
    public volatile boolean tamper;

    private final Map<String, byte[]> messages = new TreeMap<>();
    private final Map<String, byte[]> resources = new TreeMap<>();
    private final PrivateKey signingKey;
    private HttpsServer server;

    /**
     * @param folder holds tips/*.json and resources/*; either may be missing.
     */
    public CloudServer(File folder) throws Exception {
        signingKey = privateKey("sign_prod.pk8");
        File[] tips = new File(folder, "tips").listFiles();
        if (tips != null) {
            for (File tip : tips) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(tip.toPath()),
                        StandardCharsets.UTF_8));
                messages.put(json.getString("name"), metadata(json));
            }
        }
        File[] files = new File(folder, "resources").listFiles();
        if (files != null) {
            for (File file : files) {
                resources.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    public CloudServer start() throws Exception {
        AndroidKeyStoreProvider.install();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(KEYS, "server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A signed message Digest for a tip definition, as GET /message serves it. */
    public static byte[] messageDigest(JSONObject tip) throws Exception {
        byte[] metadata = metadata(tip);
        return digest(privateKey("sign_prod.pk8"), sha256(metadata), metadata, false);
    }

    /** A signed resource Digest, as GET /resource serves it. */
    public static byte[] resourceDigest(String label, byte[] content) throws Exception {
        return digest(privateKey("sign_prod.pk8"), sha256(content),
                new Proto().str(1, label).bytes(2, content).toByteArray(), false);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query == null ? path : path + "?" + query);
            List<String> segments = new ArrayList<>();
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(URLDecoder.decode(segment, "UTF-8"));
                }
            }
            String method = exchange.getRequestMethod();
            String first = segments.isEmpty() ? "" : segments.get(0);
            if ("POST".equals(method) && first.equals("analytics")) {
                analytics.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                reply(exchange, 202, null);
            } else if ("POST".equals(method) && first.equals("diagnostics") && segments.size() == 3) {
                diagnostics.put(segments.get(1) + "/" + segments.get(2),
                        new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                reply(exchange, 201, null);
            } else if ("GET".equals(method) && first.equals("manifest")) {
                manifest(exchange, query);
            } else if ("GET".equals(method) && first.equals("message") && segments.size() == 4
                    && messages.containsKey(segments.get(3))) {
                byte[] metadata = messages.get(segments.get(3));
                reply(exchange, 200, digest(signingKey, sha256(metadata), metadata, tamper));
            } else if ("GET".equals(method) && first.equals("resource") && segments.size() == 3
                    && resources.containsKey(segments.get(2))) {
                String label = segments.get(2);
                byte[] content = resources.get(label);
                byte[] chunk = new Proto().str(1, label).bytes(2, content).toByteArray();
                reply(exchange, 200, digest(signingKey, sha256(content), chunk, false));
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception e) {
            reply(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private void manifest(HttpExchange exchange, String query) throws Exception {
        if (minAppVersion > 0) {
            exchange.getResponseHeaders().add("Min-App-Version", String.valueOf(minAppVersion));
            reply(exchange, 403, null);
            return;
        }
        Proto manifest = new Proto();
        for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
            manifest.msg(1, new Proto().str(1, resource.getKey())
                    .bytes(2, sha256(resource.getValue())));
        }
        for (Map.Entry<String, byte[]> message : messages.entrySet()) {
            byte[] version = sha256(message.getValue());
            manifest.msg(2, new Proto().str(1, message.getKey()).bytes(2, version)
                    .str(3, hex(version).substring(0, 8)));
        }
        manifest.str(3, BASE);
        byte[] body = manifest.toByteArray();
        // The tips do not depend on the locale, but the tag of the manifest for it does.
        ByteArrayOutputStream tagInput = new ByteArrayOutputStream();
        tagInput.write(body);
        tagInput.write(String.valueOf(query).getBytes(StandardCharsets.UTF_8));
        String etag = "\"" + hex(sha256(tagInput.toByteArray())) + "\"";
        exchange.getResponseHeaders().add("ETag", etag);
        exchange.getResponseHeaders().add("DP-Upload-Sample-Rate", "100");
        boolean unchanged = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
        reply(exchange, unchanged ? 304 : 200, unchanged ? null : body);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Digest{1 signature of the signed data, 2 version, 3 signed data}. */
    private static byte[] digest(PrivateKey key, byte[] version, byte[] signedData, boolean tamper)
            throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signedData);
        byte[] signed = signature.sign();
        if (tamper) {
            signed[signed.length - 1] ^= 1;
        }
        return new Proto().bytes(1, signed).bytes(2, version).bytes(3, signedData).toByteArray();
    }

    /** Metadata{1 name, 2 target, 3 type, 4 priority, 5 locale, 6 condition, 8 Envelope}. */
    private static byte[] metadata(JSONObject tip) throws JSONException {
        Proto envelope = new Proto();
        JSONObject prompt = tip.optJSONObject("prompt");
        if (prompt != null) {
            envelope.msg(1, new Proto().str(1, prompt.optString("action", null))
                    .str(2, prompt.optString("title", null))
                    .str(3, prompt.optString("description", null))
                    .str(4, prompt.optString("image", null))
                    .msg(5, action(prompt.optJSONObject("positive")))
                    .int32(6, prompt.optInt("priority"))
                    .str(7, prompt.optString("smallImage", null)));
        }
        JSONObject card = tip.optJSONObject("card");
        if (card != null) {
            JSONObject toggle = card.optJSONObject("toggle");
            envelope.msg(2, new Proto().str(1, card.optString("title", null))
                    .str(2, card.optString("description", null))
                    .str(3, card.optString("subDescription", null))
                    .str(4, card.optString("image", null))
                    .msg(5, action(card.optJSONObject("positive")))
                    .str(6, card.optString("link", null))
                    .msg(7, toggle == null ? null : new Proto().str(1, toggle.optString("name", null))
                            .str(2, toggle.optString("label", null)))
                    .str(9, card.optString("animation", null)));
        }
        return new Proto().str(1, tip.getString("name"))
                .str(2, tip.optString("target", null))
                .str(3, tip.optString("type", "tip"))
                .int32(4, tip.optInt("priority"))
                .str(5, tip.optString("locale", null))
                .str(6, tip.optString("condition", null))
                .bytes(8, envelope.toByteArray())
                .toByteArray();
    }

    /** Info{1 action, 2 label, 3 Query{1 label, 2 dependencies}}. */
    private static Proto action(JSONObject action) throws JSONException {
        if (action == null) {
            return null;
        }
        Proto info = new Proto().str(1, action.optString("action", null))
                .str(2, action.optString("label", null));
        JSONObject fallback = action.optJSONObject("fallback");
        if (fallback != null) {
            Proto query = new Proto().str(1, fallback.optString("label", null));
            JSONArray tokens = fallback.optJSONArray("dependencies");
            for (int i = 0; tokens != null && i < tokens.length(); i++) {
                query.str(2, tokens.getString(i));
            }
            info.msg(3, query);
        }
        return info;
    }

    private static PrivateKey privateKey(String file) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(KEYS, file).toPath())));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Protobuf fields written in order with protobuf-javanano; null values are left out. */
    static final class Proto {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private interface Field {
            void write(CodedOutputByteBufferNano output) throws IOException;
        }

        private Proto put(int size, Field field) {
            byte[] buffer = new byte[size];
            try {
                field.write(CodedOutputByteBufferNano.newInstance(buffer));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.write(buffer, 0, size);
            return this;
        }

        Proto str(int number, String value) {
            return value == null ? this : put(CodedOutputByteBufferNano.computeStringSize(number, value),
                    output -> output.writeString(number, value));
        }

        Proto bytes(int number, byte[] value) {
            return value == null ? this : put(CodedOutputByteBufferNano.computeBytesSize(number, value),
                    output -> output.writeBytes(number, value));
        }

        Proto int32(int number, int value) {
            return put(CodedOutputByteBufferNano.computeInt32Size(number, value),
                    output -> output.writeInt32(number, value));
        }

        Proto msg(int number, Proto message) {
            return message == null ? this : bytes(number, message.toByteArray());
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
