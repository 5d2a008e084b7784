/*
 * A stand-in for a NetApp ONTAP cluster's REST API, not ONTAP itself: an in-memory HTTP (or HTTPS) server on
 * localhost that answers the calls the accessors in src/main make, under /api, from the seed data in
 * stubs/ontap.json. What a call creates or deletes stays so for the next call, until the stub stops.
 * Errors come in ONTAP's form, {"error":{"message":...,"code":...}}, with ONTAP's common codes
 * (2: invalid request, 4: entry doesn't exist) where they fit and the stub's own ("6": not authenticated) elsewhere.
 * Run: OntapStub [port (8080)] [https]; HTTPS uses the self-signed certificate for CN=localhost in stubs/ontap.p12.
 */
package ontap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OntapStub {

    private static final Path SEED = Path.of("stubs", "ontap.json");
    private static final Path KEYSTORE = Path.of("stubs", "ontap.p12");
    private static final char[] KEYSTORE_PASSWORD = "ontap-stub".toCharArray();
    /** The path segments that name a collection; any other segment is an id. */
    private static final Set<String> WORDS = Set.of("cluster", "nodes", "storage", "volumes", "snapshots", "luns",
            "protocols", "san", "lun-maps", "security", "accounts");
    private static final Pattern SNAPSHOT_LUN = Pattern.compile("/vol/([^/]+)/\\.snapshot/([^/]+)/(.+)");

    private final JsonObject data;
    private final String authorization;
    private final HttpServer server;

    public static void main(final String[] args) throws IOException, GeneralSecurityException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final boolean https = args.length > 1 && "https".equalsIgnoreCase(args[1]);
        final OntapStub stub = new OntapStub(port, https);
        System.out.println("ONTAP stand-in listening on " + (https ? "https" : "http") + "://localhost:" + stub.getPort()
                + "/api, user " + stub.data.get("user").getAsString());
    }

    /** Starts the stand-in on localhost; port 0 takes a free one. */
    public OntapStub(final int port, final boolean https) throws IOException, GeneralSecurityException {
        this.data = JsonParser.parseString(Files.readString(SEED)).getAsJsonObject();
        final String credentials = data.get("user").getAsString() + ":" + data.get("password").getAsString();
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            final HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            this.server = httpsServer;
        } else {
            this.server = HttpServer.create(address, 0);
        }
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new StubException(401, "6", "not authenticated");
            }
            final String[] segments = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            final List<String> ids = new ArrayList<>();
            for (int i = 0; i < segments.length; i++) {
                if (!WORDS.contains(segments[i])) {
                    ids.add(segments[i]);
                    segments[i] = "*";
                }
            }
            final String query = exchange.getRequestURI().getQuery();
            // Only a query that begins with name= filters, and the whole rest of the query,
            // undecoded, is taken as the name. ONTAP also accepts other query fields, such as
            // fields and max_records, and name patterns with *.
            final String name = query != null && query.startsWith("name=") ? query.substring("name=".length()) : null;
            final String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            final String method = exchange.getRequestMethod();
            final JsonObject answer = route(method + " " + String.join("/", segments), ids, name, body);
            send(exchange, "POST".equals(method) ? 201 : 200, answer);
        } catch (final StubException e) {
            send(exchange, e.status, error(e.code, e.getMessage()));
        } catch (final RuntimeException e) {
            send(exchange, 400, error("2", "invalid request: " + e));
        }
    }

    private JsonObject route(final String route, final List<String> ids, final String name, final JsonObject body) {
        switch (route) {
            case "GET cluster/nodes":
                return records(list("nodes"), "uuid", "name");
            case "GET cluster/nodes/*":
                return find(list("nodes"), ids.get(0), "uuid");
            case "GET storage/volumes":
                return records(where(list("volumes"), name, "name"), "uuid", "name");
            case "GET storage/volumes/*":
                return volume(ids.get(0));
            case "GET storage/volumes/*/snapshots":
                return records(where(snapshots(ids.get(0)), name, "name"), "uuid", "name");
            case "POST storage/volumes/*/snapshots":
                return add(snapshots(ids.get(0)), newObject(body.get("name")));
            case "DELETE storage/volumes/*/snapshots/*":
                final JsonArray snapshots = snapshots(ids.get(0));
                return remove(snapshots, find(snapshots, ids.get(1), "uuid"));
            case "GET storage/luns":
                return records(where(list("luns"), name, "name"), "uuid", "name");
            case "GET storage/luns/*":
                return find(list("luns"), ids.get(0), "uuid");
            case "POST storage/luns":
                return cloneLun(body);
            case "DELETE storage/luns/*":
                return deleteLun(ids.get(0));
            case "GET protocols/san/lun-maps/*":
                find(list("luns"), ids.get(0), "uuid");
                return records(where(list("lun_maps"), ids.get(0), "lun", "uuid"), "svm", "lun", "igroup");
            case "POST protocols/san/lun-maps":
                return createLunMap(body);
            case "DELETE protocols/san/lun-maps/*/*":
                final JsonArray lunMaps = where(list("lun_maps"), ids.get(0), "lun", "uuid");
                return remove(list("lun_maps"), find(lunMaps, ids.get(1), "igroup", "uuid"));
            case "GET security/accounts":
                return records(where(list("accounts"), name, "name"), "owner", "name");
            case "GET security/accounts/*/*":
                return find(where(list("accounts"), ids.get(1), "name"), ids.get(0), "owner", "uuid");
            default:
                throw new StubException(404, "4", "no such call: " + route);
        }
    }

    /** The volume with snapshot_count, the number of its snapshots now, in place of the snapshots themselves. */
    private JsonObject volume(final String uuid) {
        final JsonObject volume = find(list("volumes"), uuid, "uuid").deepCopy();
        volume.addProperty("snapshot_count", volume.remove("snapshots").getAsJsonArray().size());
        return volume;
    }

    private JsonArray snapshots(final String volumeUuid) {
        return find(list("volumes"), volumeUuid, "uuid").getAsJsonArray("snapshots");
    }

    /** Clones a LUN from an existing LUN, or from one in a snapshot: /vol/volume/.snapshot/snapshot/lun. */
    private JsonObject cloneLun(final JsonObject body) {
        final JsonObject svm = find(list("svms"), string(body, "svm", "uuid"), "uuid");
        final String source = string(body, "clone", "source", "name");
        final Matcher snapshotLun = SNAPSHOT_LUN.matcher(source == null ? "" : source);
        if (snapshotLun.matches()) {
            final JsonObject volume = find(list("volumes"), snapshotLun.group(1), "name");
            find(volume.getAsJsonArray("snapshots"), snapshotLun.group(2), "name");
            find(list("luns"), "/vol/" + snapshotLun.group(1) + "/" + snapshotLun.group(3), "name");
        } else {
            find(list("luns"), source, "name");
        }
        final JsonObject lun = newObject(body.get("name"));
        lun.addProperty("serial_number", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        lun.add("svm", svm);
        return add(list("luns"), lun);
    }

    private JsonObject deleteLun(final String uuid) {
        final JsonObject lun = find(list("luns"), uuid, "uuid");
        if (!where(list("lun_maps"), uuid, "lun", "uuid").isEmpty()) {
            throw new StubException(400, "2", "LUN " + string(lun, "name") + " is mapped to an igroup: unmap it first");
        }
        return remove(list("luns"), lun);
    }

    private JsonObject createLunMap(final JsonObject body) {
        final JsonObject lun = find(list("luns"), string(body, "lun", "name"), "name");
        final JsonObject lunMap = new JsonObject();
        lunMap.add("svm", find(list("svms"), string(body, "svm", "uuid"), "uuid"));
        lunMap.add("lun", pick(lun, "uuid", "name"));
        lunMap.add("igroup", find(list("igroups"), string(body, "igroup", "uuid"), "uuid"));
        return add(list("lun_maps"), lunMap);
    }

    private JsonArray list(final String collection) {
        return data.getAsJsonArray(collection);
    }

    /** The items whose value at path is value; all of them where value is null. */
    private static JsonArray where(final JsonArray items, final String value, final String... path) {
        final JsonArray found = new JsonArray();
        for (final JsonElement item : items) {
            if (value == null || value.equals(string(item, path))) {
                found.add(item);
            }
        }
        return found;
    }

    private static JsonObject find(final JsonArray items, final String value, final String... path) {
        final JsonArray found = where(items, value, path);
        if (value == null || found.isEmpty()) {
            throw new StubException(404, "4", "entry doesn't exist: " + String.join(".", path) + " " + value);
        }
        return found.get(0).getAsJsonObject();
    }

    private static String string(final JsonElement item, final String... path) {
        JsonElement element = item;
        for (final String key : path) {
            element = element != null && element.isJsonObject() ? element.getAsJsonObject().get(key) : null;
        }
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject newObject(final JsonElement name) {
        final JsonObject object = new JsonObject();
        object.addProperty("uuid", UUID.randomUUID().toString());
        object.add("name", name);
        return object;
    }

    private static JsonObject add(final JsonArray items, final JsonObject item) {
        items.add(item);
        return item;
    }

    private static JsonObject remove(final JsonArray items, final JsonObject item) {
        items.remove(item);
        return new JsonObject();
    }

    /**
     * Records carry only the picked fields and num_records, without the _links that ONTAP adds to
     * its records and answers.
     */
    private static JsonObject records(final JsonArray items, final String... fields) {
        final JsonArray records = new JsonArray();
        for (final JsonElement item : items) {
            records.add(pick(item.getAsJsonObject(), fields));
        }
        final JsonObject answer = new JsonObject();
        answer.add("records", records);
        answer.addProperty("num_records", records.size());
        return answer;
    }

    private static JsonObject pick(final JsonObject item, final String... fields) {
        final JsonObject picked = new JsonObject();
        for (final String field : fields) {
            picked.add(field, item.get(field));
        }
        return picked;
    }

    private static JsonObject error(final String code, final String message) {
        final JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        final JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static void send(final HttpExchange exchange, final int status, final JsonObject answer) throws IOException {
        final byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class StubException extends RuntimeException {
        private final int status;
        private final String code;

        StubException(final int status, final String code, final String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
