// Stand-in for the Melvarel marketing platform, which can't be had here: a small working server
// (JDK HttpServer and Gson) for the endpoints the SDK calls, and the marketer's side that tests and
// runs use to feed it and to read back what it received.
// Run by hand: java platform.PlatformServer PORT DATA_FILE (see README.md).
package platform;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {

    /** An error answered to the SDK as a status and {"description": ...}. */
    static class PlatformException extends Exception {
        final int status;

        PlatformException(int status, String description) {
            super(description);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> clients = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> contents = new ArrayList<>();
    private HttpServer server;

    /**
     * Data: {"clients": [{ClientId, PrivateKey, EncryptionKey}], "messages": [...], "contents":
     * [...]}, each message or content being the "sm" object the SDK parses.
     */
    public PlatformServer(JsonObject data) {
        for (JsonElement client : array(data, "clients")) {
            addClient(client.getAsJsonObject());
        }
        for (JsonElement message : array(data, "messages")) {
            addMessage(message.getAsJsonObject());
        }
        for (JsonElement content : array(data, "contents")) {
            addContent(content.getAsJsonObject());
        }
    }

    private static JsonArray array(JsonObject data, String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ----- marketer's side -----

    public synchronized void addClient(JsonObject client) {
        clients.put(client.get("ClientId").getAsString(), client);
    }

    public synchronized void addMessage(JsonObject message) {
        messages.add(withDefaults(message));
    }

    public synchronized void addContent(JsonObject content) {
        contents.add(withDefaults(content));
    }

    private static JsonObject withDefaults(JsonObject item) {
        JsonObject copy = item.deepCopy();
        if (!copy.has("id")) {
            copy.addProperty("id", UUID.randomUUID().toString());
        }
        if (!copy.has("creation")) {
            copy.addProperty("creation", System.currentTimeMillis());
        }
        return copy;
    }

    /** The devices by id, each holding the fields of its last SetInfo and its ClientId. */
    public synchronized Map<String, JsonObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** The events received, in order, each with the DeviceID of its URL. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JsonObject> events(String action) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : events) {
            if (action.equals(event.get("Action").getAsString())) {
                found.add(event);
            }
        }
        return found;
    }

    public synchronized Map<String, byte[]> media() {
        return new LinkedHashMap<>(media);
    }

    /** Stores a file the way an upload does; it is served at the returned URL. */
    public synchronized String addMedia(byte[] file) {
        String id = UUID.randomUUID().toString();
        media.put(id, file);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Medias/file/" + id;
    }

    /**
     * The extras the platform hands to FCM for a message: {id, title, body, type, data, btn,
     * sound, badge, pushType, pushMedia, mainAction}. Encrypted with the client's EncryptionKey
     * when asked: AES/CBC/PKCS5, key the SHA-256 of the passphrase, IV in sm.encrypt.token.
     */
    public Map<String, String> pushPayload(String clientId, JsonObject message, boolean encrypt) throws Exception {
        Cipher cipher = null;
        String iv = null;
        if (encrypt) {
            byte[] ivBytes = new byte[16];
            new SecureRandom().nextBytes(ivBytes);
            iv = Base64.getEncoder().encodeToString(ivBytes);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(client(clientId).get("EncryptionKey").getAsString().getBytes(StandardCharsets.US_ASCII));
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes));
        }
        String title = seal(cipher, text(message, "title"));
        String body = seal(cipher, text(message, "body"));
        JsonArray buttons = message.has("btn") ? message.getAsJsonArray("btn").deepCopy() : null;
        if (buttons != null) {
            for (JsonElement button : buttons) {
                JsonObject b = button.getAsJsonObject();
                b.addProperty("label", seal(cipher, text(b, "label")));
                b.addProperty("value", seal(cipher, text(b, "value")));
            }
        }

        JsonObject alert = new JsonObject();
        alert.addProperty("title", title);
        alert.addProperty("body", body);
        JsonObject aps = new JsonObject();
        aps.add("alert", alert);
        if (message.has("sound")) {
            aps.add("sound", message.get("sound"));
        }
        if (message.has("badge")) {
            aps.add("badge", message.get("badge"));
        }

        JsonObject sm = new JsonObject();
        sm.addProperty("id", message.has("id") ? text(message, "id") : UUID.randomUUID().toString());
        sm.addProperty("title", title);
        sm.addProperty("body", body);
        sm.add("type", message.has("type") ? message.get("type") : gson.toJsonTree(0));
        if (message.has("data")) {
            sm.addProperty("data", message.get("data").toString());
        }
        if (buttons != null) {
            sm.addProperty("btn", buttons.toString());
        }
        if (encrypt) {
            JsonObject token = new JsonObject();
            token.addProperty("token", iv);
            sm.add("encrypt", token);
        }

        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("aps", aps.toString());
        extras.put("sm", sm.toString());
        if (buttons != null) {
            extras.put("btn", buttons.toString());
        }
        if (message.has("mainAction")) {
            JsonObject mainAction = message.getAsJsonObject("mainAction").deepCopy();
            mainAction.addProperty("value", seal(cipher, text(mainAction, "value")));
            extras.put("mainAction", mainAction.toString());
        }
        for (String name : new String[]{"pushMedia", "pushType"}) {
            if (message.has(name)) {
                extras.put(name, message.get(name).toString());
            }
        }
        return extras;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static String seal(Cipher cipher, String value) throws Exception {
        return cipher == null ? value : Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    private synchronized JsonObject client(String clientId) throws PlatformException {
        JsonObject client = clients.get(clientId);
        if (client == null) {
            throw new PlatformException(401, "Unknown client");
        }
        return client;
    }

    // ----- the SDK's side -----

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] answer;
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            if (path.length == 3 && path[0].equals("Medias") && path[1].equals("file")) {
                // Stored media are public, as on a content delivery network.
                synchronized (this) {
                    answer = media.get(path[2]);
                }
                if (answer == null) {
                    throw new PlatformException(404, "Unknown media");
                }
                respond(exchange, 200, "image/jpeg", answer);
                return;
            }
            JsonElement result = route(exchange, path);
            status = result == null ? 204 : exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().startsWith("/Events/") ? 201 : 200;
            answer = result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (PlatformException e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("description", e.getMessage());
            answer = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("description", String.valueOf(e));
            answer = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        respond(exchange, status, "application/json; charset=UTF-8", answer);
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The answer's JSON, null for no content. */
    private JsonElement route(HttpExchange exchange, String[] path) throws Exception {
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());

        if (path[0].equals("Marketer")) {
            return marketer(method, path, body);
        }

        String clientId = authorize(exchange);
        synchronized (this) {
            if (method.equals("POST") && path.length == 2 && path[0].equals("Devices") && path[1].equals("Register")) {
                return register(clientId, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            if (path.length < 2) {
                throw new PlatformException(404, "Unknown endpoint");
            }
            String deviceId = path[1];
            JsonObject device = devices.get(deviceId);
            if (device == null || !clientId.equals(device.get("ClientId").getAsString())) {
                throw new PlatformException(404, "Unknown device");
            }
            switch (method + " " + path[0]) {
                case "GET Devices":
                    JsonObject key = new JsonObject();
                    key.add("EncryptionKey", clients.get(clientId).get("EncryptionKey"));
                    return key;
                case "POST Events":
                    JsonObject event = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    event.addProperty("DeviceID", deviceId);
                    events.add(event);
                    return new JsonObject();
                case "POST Medias":
                    return storeUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                case "GET IAM":
                    return inAppMessages(path);
                case "GET IAC":
                    JsonArray answer = new JsonArray();
                    for (JsonObject content : contents) {
                        answer.add(wrap(content, "data", "lnks"));
                    }
                    return answer;
                default:
                    throw new PlatformException(404, "Unknown endpoint");
            }
        }
    }

    private JsonElement inAppMessages(String[] path) throws PlatformException {
        if (path.length == 4 && path[2].equals("id")) {
            for (JsonObject message : messages) {
                if (message.get("id").getAsString().equals(path[3])) {
                    return wrap(message, "data", "btn");
                }
            }
            throw new PlatformException(404, "Unknown message");
        }
        long after = path.length == 4 && path[2].equals("date") ? Long.parseLong(path[3]) : Long.MIN_VALUE;
        JsonArray answer = new JsonArray();
        for (JsonObject message : messages) {
            if (message.get("creation").getAsLong() > after) {
                answer.add(wrap(message, "data", "btn"));
            }
        }
        return answer;
    }

    /** {"sm": item}, with its JSON-valued fields as text, as the SDK parses them. */
    private static JsonObject wrap(JsonObject item, String... textFields) {
        JsonObject sm = item.deepCopy();
        for (String field : textFields) {
            if (sm.has(field) && !sm.get(field).isJsonPrimitive()) {
                sm.addProperty(field, sm.get(field).toString());
            }
        }
        JsonObject wrapped = new JsonObject();
        wrapped.add("sm", sm);
        return wrapped;
    }

    private JsonObject register(String clientId, JsonObject setInfo) {
        String id = setInfo.has("DeviceID") ? setInfo.get("DeviceID").getAsString() : "";
        JsonObject known = devices.get(id);
        if (id.isEmpty() || known == null || !clientId.equals(known.get("ClientId").getAsString())) {
            id = UUID.randomUUID().toString();
        }
        setInfo.addProperty("ClientId", clientId);
        devices.put(id, setInfo);
        JsonObject answer = new JsonObject();
        answer.addProperty("Id", id);
        return answer;
    }

    private JsonArray storeUpload(String contentType, byte[] body) throws PlatformException {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new PlatformException(400, "Not a multipart upload");
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int partStart = indexOf(body, delimiter, 0);
        int headersEnd = partStart < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
        int partEnd = headersEnd < 0 ? -1 : indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
        if (partEnd < 0) {
            throw new PlatformException(400, "Malformed multipart upload");
        }
        String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
        if (!headers.contains("name=\"uploaded_file\"")) {
            throw new PlatformException(400, "No uploaded_file part");
        }
        byte[] file = new byte[partEnd - headersEnd - 4];
        System.arraycopy(body, headersEnd + 4, file, 0, file.length);
        String url = addMedia(file);
        JsonObject stored = new JsonObject();
        stored.addProperty("Id", url.substring(url.lastIndexOf('/') + 1));
        stored.addProperty("Url", url);
        stored.addProperty("Type", "image/jpeg");
        stored.addProperty("Size", file.length);
        JsonArray answer = new JsonArray();
        answer.add(stored);
        return answer;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Checks the bearer JWT: HS256 with the client's PrivateKey, aud the ClientId, url and method
     * those of this request, inside nbf..exp. Returns the ClientId.
     */
    private String authorize(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = header == null || !header.startsWith("bearer ") ? new String[0] : header.substring(7).split("\\.");
        if (parts.length != 3) {
            throw new PlatformException(401, "Missing token");
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        String clientId = text(claims, "aud");
        JsonObject client;
        synchronized (this) {
            client = clients.get(clientId);
        }
        if (client == null) {
            throw new PlatformException(401, "Unknown client");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(client.get("PrivateKey").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
            throw new PlatformException(401, "Bad signature");
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        if (!url.equals(text(claims, "url")) || !exchange.getRequestMethod().equals(text(claims, "method"))) {
            throw new PlatformException(401, "Token for another request");
        }
        long now = System.currentTimeMillis() / 1000L;
        if (now < claims.get("nbf").getAsLong() - 1 || now > claims.get("exp").getAsLong()) {
            throw new PlatformException(401, "Token expired");
        }
        return clientId;
    }

    /**
     * The marketer's side over HTTP, for runs by hand: GET /Marketer/devices | events, POST
     * /Marketer/messages | contents (the item), POST /Marketer/push/{clientId}[/encrypted] (the
     * message) answering the FCM extras.
     */
    private JsonElement marketer(String method, String[] path, byte[] body) throws Exception {
        String what = method + " " + (path.length > 1 ? path[1] : "");
        JsonElement sent = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        switch (what) {
            case "GET devices":
                return gson.toJsonTree(devices());
            case "GET events":
                return gson.toJsonTree(events());
            case "POST messages":
                addMessage(sent.getAsJsonObject());
                return null;
            case "POST contents":
                addContent(sent.getAsJsonObject());
                return null;
            case "POST push":
                return gson.toJsonTree(pushPayload(path[2], sent.getAsJsonObject(), path.length > 3 && path[3].equals("encrypted")));
            default:
                throw new PlatformException(404, "Unknown endpoint");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).getAsJsonObject();
        String url = new PlatformServer(data).start(Integer.parseInt(args[0]));
        System.out.println("Platform stand-in listening at " + url);
    }
}
