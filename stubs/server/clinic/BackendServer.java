// Stand-in for the clinic backend (its servers can't be had here): a small HTTPS server for the
// app's five host names, which the JVM's hosts file points at this machine. It keeps users, org
// access, vitals schemas, reports with their files and comments, and push registrations, loaded
// from seed.json beside this file, and answers every call the app makes from what it holds.
// It is no part of the app: the tests and the start command run it.
package clinic;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final Gson GSON = new Gson();
    private static BackendServer running;

    private final Map<String, JsonObject> tokens = new HashMap<>();
    private JsonObject data;

    private BackendServer() {
    }

    /** Starts the server once per JVM on port 443 and loads the seed data afresh. */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            BackendServer backend = new BackendServer();
            // the key pair made at build time, which the JVM also trusts through its trust store
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", backend::handle);
            server.start();
            running = backend;
        }
        running.reset();
        return running;
    }

    public synchronized void reset() throws IOException {
        data = GSON.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8), JsonObject.class);
        tokens.clear();
    }

    // --- what the tests read and set

    public synchronized JsonObject user(String username) {
        return find("users", "username", username);
    }

    public synchronized List<JsonObject> comments(long fileCollectionId) {
        return findAll("comments", "patientFileCollectionId", fileCollectionId);
    }

    public synchronized JsonArray pushRegistrations() {
        return array("pushRegistrations");
    }

    public synchronized boolean hasOrgAccess(long patientId, String orgId) {
        for (JsonObject access : findAll("orgAccess", "patientId", patientId)) {
            if (access.get("orgId").getAsString().equals(orgId)) {
                return true;
            }
        }
        return false;
    }

    // --- the calls the app makes

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(query(body));
            }
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/api/login": login(exchange, GSON.fromJson(body, JsonObject.class)); break;
                case "/patientNutritionWebservices/verifyLogin": verifyLogin(exchange); break;
                case "/patientAccess/checkOrgAccess": checkOrgAccess(exchange, params); break;
                case "/patientAccess/addOrgAccess": addOrgAccess(exchange, params); break;
                case "/webservices/getSchemaKeys": schemaKeys(exchange, params.get("recordType")); break;
                case "/patientNutritionWebservices/getProfileDetails": profileDetails(exchange, params); break;
                case "/recordComments/list": listComments(exchange, params); break;
                case "/recordComments/add": addComment(exchange, params); break;
                case "/patientWebservices/getImageThumbnail": sendFile(exchange, params, true); break;
                case "/webservices/getPatientAttachment": sendFile(exchange, params, false); break;
                case "/patientFileCollection/get": fileCollection(exchange, params); break;
                case "/webservices/saveGCMInfo": saveGcmInfo(exchange, params); break;
                default:
                    if (path.startsWith("/webservices/getUploadedImage/")) {
                        sendFile(exchange, find("files", "id", Long.parseLong(path.substring(path.lastIndexOf('/') + 1))));
                    } else {
                        send(exchange, 404, "text/plain", "Not found");
                    }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void login(HttpExchange exchange, JsonObject credentials) throws IOException {
        JsonObject user = find("users", "username", credentials.get("username").getAsString());
        if (user == null || !user.get("password").getAsString().equals(credentials.get("password").getAsString())) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_grant\"}");
        } else if (user.get("state").getAsInt() == 461) {
            send(exchange, 461, "application/json", "{\"error\":\"password_expired\"}");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "bearer");
            answer.addProperty("expires_in", 3600);
            send(exchange, 200, "application/json", answer.toString());
        }
    }

    private void verifyLogin(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = authorization == null ? null : tokens.get(authorization.substring(authorization.indexOf(' ') + 1));
        if (user == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        JsonObject answer = patientAnswer(user);
        answer.addProperty("code", user.get("state").getAsInt());
        answer.addProperty("version", find("schemas", "recordType", "FITNESS_VITALS").get("version").getAsString());
        JsonObject registration = find("pushRegistrations", "userProfileId", user.get("userProfileId").getAsLong());
        answer.addProperty("defaultRegId", registration == null ? "" : registration.get("registrationId").getAsString());
        send(exchange, 200, "application/json", answer.toString());
    }

    private void checkOrgAccess(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (hasOrgAccess(Long.parseLong(params.get("patientId")), params.get("orgId"))) {
            send(exchange, 200, "text/plain", "Access granted");
        } else {
            send(exchange, 403, "text/plain", "No access to this organisation");
        }
    }

    private void addOrgAccess(HttpExchange exchange, Map<String, String> params) throws IOException {
        long patientId = Long.parseLong(params.get("patientId"));
        if (!hasOrgAccess(patientId, params.get("orgId"))) {
            JsonObject access = new JsonObject();
            access.addProperty("patientId", patientId);
            access.addProperty("orgId", params.get("orgId"));
            array("orgAccess").add(access);
        }
        send(exchange, 200, "text/plain", "Access added");
    }

    private void schemaKeys(HttpExchange exchange, String recordType) throws IOException {
        JsonObject schema = find("schemas", "recordType", recordType);
        JsonObject answer = new JsonObject();
        if (schema == null) {
            answer.addProperty("code", 404);
            answer.addProperty("response", "No schema for " + recordType);
        } else {
            JsonObject labels = new JsonObject();
            for (JsonElement attribute : schema.getAsJsonArray("attributes")) {
                labels.add(attribute.getAsJsonObject().get("attributeKey").getAsString(), attribute.getAsJsonObject().get("label"));
            }
            answer.addProperty("code", 0);
            answer.add("schemaAttributeList", schema.get("attributes"));
            answer.add("labelDictionary", labels);
            answer.add("version", schema.get("version"));
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private void profileDetails(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject user = find("users", "patientId", Long.parseLong(params.get("patientId")));
        JsonObject answer = user == null ? new JsonObject() : patientAnswer(user);
        answer.addProperty("code", user == null ? 404 : 0);
        send(exchange, 200, "application/json", answer.toString());
    }

    private void listComments(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonArray comments = new JsonArray();
        for (JsonObject comment : comments(Long.parseLong(params.get("patientFileCollectionId")))) {
            if (comment.get("patientId").getAsString().equals(params.get("patientId"))) {
                comments.add(comment);
            }
        }
        send(exchange, 200, "application/json", comments.size() == 0 ? "Comments not found" : comments.toString());
    }

    private void addComment(HttpExchange exchange, Map<String, String> params) throws IOException {
        long patientId = Long.parseLong(params.get("patientId"));
        JsonObject collection = find("fileCollections", "id", Long.parseLong(params.get("patientFileCollectionId")));
        JsonObject user = find("users", "patientId", patientId);
        if (collection == null || user == null || collection.get("patientId").getAsLong() != patientId) {
            send(exchange, 200, "text/plain", "Error in saving comment");
            return;
        }
        JsonObject comment = new JsonObject();
        comment.add("patientFileCollectionId", collection.get("id"));
        comment.addProperty("patientId", patientId);
        comment.addProperty("comment", params.get("recordComment"));
        comment.addProperty("commentedDate", Instant.now().toString());
        comment.add("userName", user.get("userName"));
        comment.addProperty("roleId", 3);
        comment.addProperty("profilePicId", 0);
        array("comments").add(comment);
        send(exchange, 200, "application/json", comment.toString());
    }

    /** A patient's file; a thumbnail only of an image. */
    private void sendFile(HttpExchange exchange, Map<String, String> params, boolean thumbnail) throws IOException {
        JsonObject file = find("files", "id", Long.parseLong(params.get("id")));
        if (file == null || !file.get("patientId").getAsString().equals(params.get("patientId"))
                || (thumbnail && !file.get("contentType").getAsString().startsWith("image/"))) {
            send(exchange, 404, "text/plain", "File not found");
        } else {
            sendFile(exchange, file);
        }
    }

    private void sendFile(HttpExchange exchange, JsonObject file) throws IOException {
        if (file == null) {
            send(exchange, 404, "text/plain", "File not found");
            return;
        }
        byte[] bytes = Base64.getDecoder().decode(file.get("data").getAsString());
        exchange.getResponseHeaders().add("Content-Type", file.get("contentType").getAsString());
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void fileCollection(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject collection = find("fileCollections", "id", Long.parseLong(params.get("id")));
        if (collection == null || !collection.get("patientId").getAsString().equals(params.get("patientId"))) {
            send(exchange, 404, "text/plain", "File not found");
            return;
        }
        JsonObject file = new JsonObject();
        file.add("contentType", find("files", "id", collection.get("fileId").getAsLong()).get("contentType"));
        JsonObject answer = collection.deepCopy();
        answer.add("file", file);
        send(exchange, 200, "application/json", answer.toString());
    }

    private void saveGcmInfo(HttpExchange exchange, Map<String, String> params) throws IOException {
        long userProfileId = Long.parseLong(params.get("userProfileId"));
        JsonObject answer = new JsonObject();
        if (find("users", "userProfileId", userProfileId) == null) {
            answer.addProperty("code", 404);
            answer.addProperty("response", "Unknown user");
        } else {
            JsonObject registration = find("pushRegistrations", "userProfileId", userProfileId);
            if (registration == null) {
                registration = new JsonObject();
                array("pushRegistrations").add(registration);
            }
            registration.addProperty("userProfileId", userProfileId);
            registration.addProperty("registrationId", params.get("registrationId"));
            registration.addProperty("deviceId", params.get("deviceId"));
            answer.addProperty("code", 0);
            answer.addProperty("response", "GCM info saved");
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    // --- helpers

    private JsonObject patientAnswer(JsonObject user) {
        JsonObject patient = new JsonObject();
        for (String key : new String[]{"patientId", "userProfileId", "userName"}) {
            patient.add(key, user.get(key));
        }
        JsonArray users = new JsonArray();
        users.add(patient);
        JsonObject answer = new JsonObject();
        answer.addProperty("response", "OK");
        answer.add("patientUserVO", users);
        return answer;
    }

    private JsonArray array(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    private List<JsonObject> findAll(String table, String key, Object value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : array(table)) {
            if (row.getAsJsonObject().has(key) && row.getAsJsonObject().get(key).getAsString().equals(String.valueOf(value))) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    private JsonObject find(String table, String key, Object value) {
        List<JsonObject> rows = findAll(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, String> query(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
