/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on localhost that
 * serves the paths of strings.xml from an editable data file (data.json beside this file, or the
 * file that the system property appserver.data names) and prints one line per request.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    /** The port of the baseurl string. */
    public static final int PORT = 8972;

    /** The data file's content; changes show in the next answers. */
    public final JSONObject data;
    /** Device id to builder id. */
    public final Map<String, String> devices = new HashMap<>();
    public final Set<String> signedIn = new HashSet<>();
    public final List<String> mailingList = new ArrayList<>();
    public final List<String> facebookTokens = new ArrayList<>();
    /** One line per request: method, path and form fields. */
    public final List<String> requests = new ArrayList<>();
    private final HttpServer http;

    public static AppServer start() throws IOException, JSONException {
        String file = System.getProperty("appserver.data", "stubs/server/appserver/data.json");
        return new AppServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
    }

    private AppServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String line = exchange.getRequestMethod() + " " + path + " " + form;
        System.out.println("[app server] " + line);
        String[] parts = path.split("/");
        Object answer = null;
        try {
            synchronized (this) {
                requests.add(line);
                answer = answer(parts[2], parts.length > 3 ? parts[3] : "", form);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one request, or null for 404. */
    private Object answer(String service, String appId, Map<String, String> form) throws JSONException {
        switch (service) {
        case "app":
            return appId.equals(data.getString("app_id")) ? data.getJSONObject("app") : null;
        case "device":
            String builderId = devices.computeIfAbsent(form.get("device_id"), device -> "AB" + (devices.size() + 1));
            return new JSONObject().put("appsbuilderid", builderId);
        case "login":
            JSONArray accounts = data.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); ++i) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("email").equals(form.get("email")) && account.getString("password").equals(form.get("password"))) {
                    signedIn.add(account.getString("email"));
                    return new JSONObject().put("user_profile", account.getJSONObject("profile"));
                }
            }
            return new JSONObject().put("error", "wrong e-mail or password");
        case "logout":
            String profile = form.getOrDefault("user_profile", "");
            String email = profile.startsWith("{") ? new JSONObject(profile).optString("email") : "";
            return new JSONObject().put("logged_out", signedIn.remove(email));
        case "facebook":
            facebookTokens.add(form.get("token"));
            return new JSONObject().put("user_profile", new JSONObject().put("name", "Facebook user").put("facebook_token", form.get("token")));
        case "mailinglist":
            mailingList.add(form.get("email"));
            return new JSONObject().put("registered", form.get("email"));
        case "promo":
            return new JSONObject().put("message", data.optString("promo"));
        default:
            return null;
        }
    }
}
