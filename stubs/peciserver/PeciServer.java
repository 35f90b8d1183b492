// Stand-in for the check-in and licence server, which can't be had here. It listens on loopback,
// loads its guests from a CSV file in the layout the app imports (event id, event name, event
// date MM-dd-yyyy, code, guest id, name, phone, email, group count, table/row, seat, user fields
// 01 to 05; a header row) and keeps their check-in state in memory.
//   POST /peci/peciAPI.php  checks a guest in or out as the app asks, and answers with the guest.
//   POST /rinv/tokenAPI.php always refuses: no licence token is ever issued.
// Start: java -cp target/classes peciserver.PeciServer <port> <guests.csv>
package peciserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeciServer {

    private static final String[] COLUMNS = {"event_id", "event_name", "event_date", "code_value", "guest_id",
            "guest_name", "guest_phone", "guest_email", "group_count", "table_or_row", "seat",
            "user_field_01", "user_field_02", "user_field_03", "user_field_04", "user_field_05"};

    private final HttpServer server;
    private final List<Map<String, String>> guests = new ArrayList<>();

    public PeciServer(int port, Path guestList) throws IOException {
        List<String> lines = Files.readAllLines(guestList);
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            Map<String, String> guest = new HashMap<>();
            for (int i = 0; i < COLUMNS.length; i++) {
                guest.put(COLUMNS[i], i < fields.length ? fields[i].replaceAll("^\"|\"$", "").replace("\"\"", "\"") : "");
            }
            guest.put("has_checked_in", "0");
            guest.put("checked_in_date", "0");
            guests.add(guest);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/peci/peciAPI.php", exchange -> answer(exchange, updateCode(form(exchange))));
        server.createContext("/rinv/tokenAPI.php", exchange -> answer(exchange, "{\"status\":\"refused\",\"message\":"
                + quote("No licence token is issued for " + form(exchange).get("email")) + "}"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Checks the guest with this code on this date in or out, as the request asks. */
    synchronized String updateCode(Map<String, String> request) {
        if (!"updatePaperlessEventCode".equals(request.get("action"))) {
            return "{\"status\":\"error\",\"message\":\"unknown action\"}";
        }
        String isCheckingIn = request.get("isCheckingIn");
        String isCheckingOutAllowed = request.get("isCheckingOutAllowed");
        Map<String, String> found = null;
        for (Map<String, String> guest : guests) {
            if (guest.get("code_value").equals(request.get("code")) && guest.get("event_date").equals(request.get("currentDate"))) {
                found = guest;
            }
        }
        int currentStatus = found == null ? 0 : Integer.parseInt(found.get("has_checked_in"));
        int wasItUpdated = 0;
        if (found != null && "yes".equals(isCheckingIn) && currentStatus == 0) {
            found.put("has_checked_in", "1");
            found.put("checked_in_date", String.valueOf(System.currentTimeMillis() / 1000));
            wasItUpdated = 1;
        } else if (found != null && "no".equals(isCheckingIn) && currentStatus == 1 && "yes".equals(isCheckingOutAllowed)) {
            found.put("has_checked_in", "0");
            found.put("checked_in_date", "0");
            wasItUpdated = 1;
        }
        StringBuilder json = new StringBuilder("{\"guests\":[");
        if (found != null) {
            json.append('{');
            for (Map.Entry<String, String> field : found.entrySet()) {
                json.append(quote(field.getKey())).append(':').append(quote(field.getValue())).append(',');
            }
            json.setCharAt(json.length() - 1, '}');
        }
        return json.append("],\"isCheckingIn\":").append(quote(isCheckingIn))
                .append(",\"isCheckingOutAllowed\":").append(quote(isCheckingOutAllowed))
                .append(",\"currentStatus\":").append(currentStatus)
                .append(",\"wasItUpdated\":").append(wasItUpdated).append('}').toString();
    }

    /** Reads the body as a form, whatever its Content-Type says. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        new PeciServer(Integer.parseInt(args[0]), Paths.get(args[1])).start();
        System.out.println("Listening on http://localhost:" + args[0]);
    }
}
