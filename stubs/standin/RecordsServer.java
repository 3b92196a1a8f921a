/*
 * Stand-in for the records server the device library submits readings to, on the loopback StandInServer.
 * POST /records/organizations/<org>/users/<user>/records with a Bearer token and a JSON array of records stores each
 * record that names its RecordType under a new id and answers a JSON array, one entry per record, with its RecordID
 * and ActivityID (or an ErrorMessage); POST .../records/<id>/media with a PNG stores it as the record's image and
 * answers {"media": {...}}. A request without a token gets 401, an unknown record 404.
 */
package standin;

import com.belnovel.mobile.APIClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecordsServer {
    private static final Pattern RECORDS = Pattern.compile("/records/organizations/([^/]+)/users/([^/]+)/records");
    private static final Pattern MEDIA = Pattern.compile("/records/organizations/([^/]+)/users/([^/]+)/records/([^/]+)/media");

    /** user -> the records stored for them, in the order received, each with the RecordID it was given */
    private static final Map<String, List<JsonObject>> records = new HashMap<>();
    /** record id -> its image */
    private static final Map<String, byte[]> media = new HashMap<>();
    private static int lastId;

    private RecordsServer() {
    }

    public static synchronized void install(StandInServer server) {
        APIClient.serverUrl = server.url() + "/records";
        server.handle("/records/", RecordsServer::handle);
    }

    /** The records stored for the user, in the order received. */
    public static synchronized List<JsonObject> records(String user) {
        List<JsonObject> list = records.get(user);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    /** The image stored for the record, or null. */
    public static synchronized byte[] media(String recordId) {
        return media.get(recordId);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, "text/plain", "");
            return;
        }
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            StandInServer.reply(exchange, 401, "text/plain", "");
            return;
        }
        Matcher m = MEDIA.matcher(path);
        if (m.matches()) {
            storeMedia(exchange, m.group(2), m.group(3));
            return;
        }
        m = RECORDS.matcher(path);
        if (m.matches()) {
            storeRecords(exchange, m.group(2));
            return;
        }
        StandInServer.reply(exchange, 404, "text/plain", "");
    }

    private static void storeRecords(HttpExchange exchange, String user) throws IOException {
        JsonArray answer = new JsonArray();
        List<JsonObject> stored = records.get(user);
        if (stored == null) {
            stored = new ArrayList<>();
            records.put(user, stored);
        }
        for (JsonElement element : new JsonParser().parse(StandInServer.body(exchange)).getAsJsonArray()) {
            JsonObject record = element.getAsJsonObject();
            JsonObject response = new JsonObject();
            if (record.has("ActivityID")) {
                response.add("ActivityID", record.get("ActivityID"));
            }
            if (!record.has("RecordType")) {
                response.addProperty("ErrorMessage", "The record type is not valid.");
            } else {
                String id = String.valueOf(++lastId);
                record.addProperty("RecordID", id);
                stored.add(record);
                response.addProperty("RecordID", id);
            }
            answer.add(response);
        }
        StandInServer.reply(exchange, 200, "application/json", answer.toString());
    }

    private static void storeMedia(HttpExchange exchange, String user, String recordId) throws IOException {
        boolean known = false;
        for (JsonObject record : records(user)) {
            known |= recordId.equals(record.get("RecordID").getAsString());
        }
        if (!known) {
            StandInServer.reply(exchange, 404, "text/plain", "");
            return;
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            image.write(buffer, 0, n);
        }
        media.put(recordId, image.toByteArray());
        JsonObject item = new JsonObject();
        item.addProperty("MediaID", "media-" + recordId);
        item.addProperty("RecordID", recordId);
        item.addProperty("ContentType", exchange.getRequestHeaders().getFirst("Content-Type"));
        JsonObject answer = new JsonObject();
        answer.add("media", item);
        StandInServer.reply(exchange, 200, "application/json", answer.toString());
    }
}
