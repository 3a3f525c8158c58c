package companyserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company's two web services (CommonSettings' authUrl and url), which can't be
 * had here. It serves both on 127.0.0.1: /service.php with the auth service's Basic credentials
 * and /smartphone.php with the smartphone's. It reads the POSTed form fields cmd, version, user
 * and readings, and answers the JSON that the app's GSonData reads. Its employees, readers and
 * Basic credentials come from a data file (stubs/company-data.json); the readings it gets on
 * sync are kept in memory.
 *
 * Start: java companyserver.CompanyServer [port [version [data file]]]
 */
public class CompanyServer {

    /** A reading received on sync */
    public record StoredReading(String employee, int readerId, String date) { }

    private final JsonObject data;
    private final String version;
    private final List<StoredReading> readings = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /**
     * @param version the current app version that it knows, "major.minor"
     */
    public CompanyServer(Path dataFile, int port, String version) throws IOException {
        this.data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service.php", exchange -> handle(exchange, "authUser", "authPass"));
        server.createContext("/smartphone.php", exchange -> handle(exchange, "user", "pass"));
        server.start();
    }

    public String getAuthUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service.php";
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/smartphone.php";
    }

    public List<StoredReading> getReadings() {
        return new ArrayList<>(readings);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String userKey, String passKey) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cmd = form.getOrDefault("cmd", "");
        JsonObject answer = new JsonObject();
        answer.addProperty("cmd", cmd);

        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (data.get(userKey).getAsString() + ":" + data.get(passKey).getAsString()).getBytes(StandardCharsets.UTF_8));
        String[] own = version.split("\\.");
        String[] theirs = form.getOrDefault("version", "").split("\\.");

        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer.addProperty("error", "Unauthorized");
        } else if (!own[0].equals(theirs[0])) {
            answer.addProperty("error", "MajorVersionMismatch");
        } else {
            if (theirs.length < 2 || !own[1].equals(theirs[1]))
                answer.addProperty("warning", "MinorVersionMismatch");
            command(cmd, form, answer);
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private void command(String cmd, Map<String, String> form, JsonObject answer) {
        String employee = knownEmployee(form.get("user"));
        switch (cmd) {
            case "authenticate":
                if (employee == null)
                    answer.addProperty("error", "Unauthorized");
                break;
            case "sync":
                if (employee == null) {
                    answer.addProperty("error", "Unauthorized");
                    break;
                }
                for (JsonElement element : new Gson().fromJson(form.getOrDefault("readings", "[]"), JsonArray.class)) {
                    JsonObject reading = element.getAsJsonObject();
                    readings.add(new StoredReading(reading.get("user").getAsString(),
                            reading.get("readerId").getAsInt(), reading.get("date").getAsString()));
                }
                break;
            case "getReaders":
                answer.add("readers", data.get("readers"));
                break;
            default:
                answer.addProperty("error", "Comando desconocido: " + cmd);
        }
    }

    /** The employee id when the user JSON holds a known employee with its password or token */
    private String knownEmployee(String userJson) {
        if (userJson == null)
            return null;
        JsonObject user = new Gson().fromJson(userJson, JsonObject.class);
        String id = text(user, "IDEmpleado");
        for (JsonElement element : data.getAsJsonArray("employees")) {
            JsonObject employee = element.getAsJsonObject();
            if (!employee.get("IDEmpleado").getAsString().equals(id))
                continue;
            String password = text(user, "password");
            if ((!password.isEmpty() && password.equals(employee.get("password").getAsString()))
                    || md5(id).equals(text(user, "token")))
                return id;
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String md5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String version = args.length > 1 ? args[1] : "1.6";
        Path dataFile = Path.of(args.length > 2 ? args[2] : "stubs/company-data.json");
        CompanyServer server = new CompanyServer(dataFile, port, version);
        System.out.println("Auth service: " + server.getAuthUrl());
        System.out.println("Service: " + server.getUrl());
    }
}
