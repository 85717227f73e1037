// Stand-in for the Parse-style REST server of the sync account, on 127.0.0.1 with users and
// objects in memory. It serves what the app sends: sign up (POST /users), log in (GET /login),
// password reset (POST /requestPasswordReset), and the Elemento class: list (with the
// where={"updatedAt":{"$gt":{"iso":…}}} clause), create with an ACL, modify. It refuses as such a
// server does: a taken user name (202), a wrong password (101), an unknown e-mail (205), a missing
// session (209), an object the session may not see (101). Reset mails are only recorded.
//
// Start: java -cp gson-2.11.0.jar stubs/com/parse/ParseStandIn.java [port]
package com.parse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseStandIn {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private final HttpServer server;
    private long lastTime;
    /** Users by user name, with their password and session token. */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Elemento objects by objectId, each with its ACL. */
    public final Map<String, JsonObject> objects = new LinkedHashMap<>();
    /** The e-mails a reset mail was sent to. */
    public final List<String> resets = new ArrayList<>();

    private ParseStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 takes a free port. */
    public static ParseStandIn start(int port) throws IOException {
        return new ParseStandIn(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ParseStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 1337);
        System.out.println("Parse stand-in on " + s.url() + ": set it as the app's setting server_url");
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        if (x.getRequestURI().getRawQuery() != null)
            for (String pair : x.getRequestURI().getRawQuery().split("&"))
                query.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject user = null;
        for (JsonObject u : users.values())
            if (u.get("sessionToken").getAsString().equals(x.getRequestHeaders().getFirst("X-Parse-Session-Token")))
                user = u;

        // Any application id value passes, while a Parse server answers 403 unless it matches its
        // own.
        if (x.getRequestHeaders().getFirst("X-Parse-Application-Id") == null) {
            reply(x, 403, "{\"error\":\"unauthorized\"}");
        } else if (method.equals("POST") && path.equals("/users")) {
            String name = string(in, "username");
            if (name.isEmpty())
                error(x, 400, 200, "bad or missing username");
            else if (string(in, "password").isEmpty())
                error(x, 400, 201, "password is required");
            else if (users.containsKey(name))
                error(x, 400, 202, "Account already exists for this username.");
            else {
                // A taken e-mail is not checked, unlike a Parse server, which refuses it with code
                // 203.
                JsonObject u = in.deepCopy();
                u.addProperty("objectId", newId());
                u.addProperty("createdAt", now());
                u.addProperty("updatedAt", u.get("createdAt").getAsString());
                u.addProperty("sessionToken", "r:" + UUID.randomUUID().toString().replace("-", ""));
                users.put(name, u);
                reply(x, 201, "{\"objectId\":\"" + u.get("objectId").getAsString() + "\",\"createdAt\":\""
                        + u.get("createdAt").getAsString() + "\",\"sessionToken\":\"" + u.get("sessionToken").getAsString() + "\"}");
            }
        } else if (method.equals("GET") && path.equals("/login")) {
            JsonObject u = users.get(query.get("username"));
            if (u == null || !u.get("password").getAsString().equals(query.get("password")))
                error(x, 404, 101, "Invalid username/password.");
            else {
                JsonObject out = u.deepCopy();
                out.remove("password");
                // Each login returns the one token made at sign-up, while a Parse server opens a
                // new session per login.
                reply(x, 200, out.toString());
            }
        } else if (method.equals("POST") && path.equals("/requestPasswordReset")) {
            String email = string(in, "email");
            boolean known = false;
            for (JsonObject u : users.values())
                known |= email.equals(string(u, "email"));
            if (email.isEmpty())
                error(x, 400, 204, "you must provide an email");
            else if (!known)
                error(x, 400, 205, "No user found with email " + email + ".");
            else {
                resets.add(email);
                reply(x, 200, "{}");
            }
        } else if (path.equals("/classes/Elemento") || path.startsWith("/classes/Elemento/")) {
            // No token means 209 here even for objects with a public ACL, which a Parse server
            // lets anonymous requests read.
            if (user == null) {
                error(x, 400, 209, "Invalid session token");
                return;
            }
            String userId = user.get("objectId").getAsString();
            if (method.equals("GET") && path.equals("/classes/Elemento")) {
                String after = null;
                // Only the updatedAt $gt form of where is read and every match is returned, while
                // a Parse server evaluates any constraint and caps results at 100 by default.
                if (query.containsKey("where"))
                    after = JsonParser.parseString(query.get("where")).getAsJsonObject().getAsJsonObject("updatedAt")
                            .getAsJsonObject("$gt").get("iso").getAsString();
                StringBuilder results = new StringBuilder();
                for (JsonObject o : objects.values())
                    if (may(o, userId, "read") && (after == null || o.get("updatedAt").getAsString().compareTo(after) > 0))
                        results.append(results.length() == 0 ? "" : ",").append(o);
                reply(x, 200, "{\"results\":[" + results + "]}");
            } else if (method.equals("POST") && path.equals("/classes/Elemento")) {
                JsonObject o = in.deepCopy();
                o.addProperty("objectId", newId());
                o.addProperty("createdAt", now());
                o.addProperty("updatedAt", o.get("createdAt").getAsString());
                objects.put(o.get("objectId").getAsString(), o);
                reply(x, 201, "{\"createdAt\":\"" + o.get("createdAt").getAsString() + "\",\"objectId\":\""
                        + o.get("objectId").getAsString() + "\"}");
            } else if (method.equals("PUT") && !path.equals("/classes/Elemento")) {
                JsonObject o = objects.get(path.substring("/classes/Elemento/".length()));
                if (o == null || !may(o, userId, "write"))
                    error(x, 404, 101, "Object not found.");
                else {
                    // Values are stored as sent, so an operation such as an Increment object is
                    // kept literally instead of applied as a Parse server does.
                    for (Map.Entry<String, JsonElement> field : in.entrySet())
                        o.add(field.getKey(), field.getValue());
                    o.addProperty("updatedAt", now());
                    reply(x, 200, "{\"updatedAt\":\"" + o.get("updatedAt").getAsString() + "\"}");
                }
            } else {
                // Getting or deleting a single object ends here with code 101, while a Parse
                // server serves both.
                error(x, 404, 101, "Object not found.");
            }
        } else {
            error(x, 404, 119, "Cannot " + method + " " + path);
        }
    }

    /** No ACL is public; else the user's own entry or "*" must grant it. */
    private static boolean may(JsonObject o, String userId, String access) {
        JsonObject acl = o.getAsJsonObject("ACL");
        if (acl == null)
            return true;
        for (String who : new String[]{userId, "*"})
            if (acl.has(who) && acl.getAsJsonObject(who).has(access) && acl.getAsJsonObject(who).get(access).getAsBoolean())
                return true;
        return false;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Strictly later on each call, so updatedAt orders every change. */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return ISO.format(Instant.ofEpochMilli(lastTime));
    }

    private static void error(HttpExchange x, int status, int code, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("error", message);
        reply(x, status, e.toString());
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
