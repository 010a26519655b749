/*
 * Stand-in for the core SDK's backend server (the vendor's cloud can't be had): a small HTTP
 * server on localhost (JDK com.sun.net.httpserver, port 0) that keeps registrations, the
 * confirmation code sent for each, the files deployed for a registration and its device infos,
 * and answers remote.BackendImpl's requests from what it holds.
 */
package backendserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    /** A registration: who asked, the code sent to them, and what the server holds for it. */
    private static class Registration {
        final String identifier;
        final String code;
        String deviceId;
        final Map<String, JSONObject> files = new LinkedHashMap<>();
        final Set<String> changed = new LinkedHashSet<>();
        final JSONObject deviceInfo = new JSONObject();

        Registration(String identifier, String code) {
            this.identifier = identifier;
            this.code = code;
        }
    }

    private final HttpServer http;
    private final String appId;
    private final String apiKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private boolean offline;

    /** Starts a server for one app, on a free port of the loopback address. */
    public BackendServer(String appId, String apiKey) throws IOException {
        this.appId = appId;
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** While offline, every request gets 503. */
    public synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** The identifier's latest registration. */
    private Registration byIdentifier(String identifier) {
        Registration latest = null;
        for (Registration r : registrations.values()) {
            if (r.identifier.equals(identifier)) {
                latest = r;
            }
        }
        if (latest == null) {
            throw new IllegalArgumentException("no registration for " + identifier);
        }
        return latest;
    }

    /** The confirmation code the server sent to the identifier over the registration's channel. */
    public synchronized String codeSentTo(String identifier) {
        return byIdentifier(identifier).code;
    }

    public synchronized boolean isRegistered(String identifier) {
        for (Registration r : registrations.values()) {
            if (r.identifier.equals(identifier) && r.deviceId != null) {
                return true;
            }
        }
        return false;
    }

    /** Deploys a file (id, typeId, number, definitionId, status, properties, data) for a registration. */
    public synchronized void deployFile(String identifier, JSONObject file) throws Exception {
        Registration r = byIdentifier(identifier);
        r.files.put(file.getString("id"), file);
        r.changed.add(file.getString("id"));
    }

    public synchronized JSONObject deviceInfo(String identifier) {
        return byIdentifier(identifier).deviceInfo;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        String text;
        try {
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String method = ex.getRequestMethod();
            JSONObject body = read(ex.getRequestBody());
            Registration r = path.length > 1 ? registrations.get(path[1]) : null;
            if (offline) {
                status = 503;
                reply.put("error", "offline").put("code", 31);
            } else if (!appId.equals(ex.getRequestHeaders().getFirst("X-App-Id"))
                    || !apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                status = 401;
                reply.put("error", "unknown app or key").put("code", 30);
            } else if (!"registrations".equals(path[0])) {
                status = 404;
                reply.put("error", "no such resource");
            } else if (path.length == 1 && method.equals("POST")) {
                String tag = UUID.randomUUID().toString();
                registrations.put(tag, new Registration(body.getString("identifier"), String.format("%06d", random.nextInt(1000000))));
                status = 201;
                reply.put("registration", tag);
            } else if (r == null) {
                status = 404;
                reply.put("error", "unknown registration").put("code", 40);
            } else if (path.length == 3 && path[2].equals("confirm") && method.equals("POST")) {
                if (!r.code.equals(body.optString("code"))) {
                    status = 403;
                    reply.put("error", "wrong confirmation code").put("code", 1);
                } else {
                    r.deviceId = UUID.randomUUID().toString();
                    reply.put("deviceId", r.deviceId);
                }
            } else if (r.deviceId == null) {
                status = 403;
                reply.put("error", "registration not confirmed").put("code", 40);
            } else if (path.length == 2 && method.equals("DELETE")) {
                registrations.remove(path[1]);
            } else if (path.length == 3 && path[2].equals("files") && method.equals("GET")) {
                boolean full = String.valueOf(ex.getRequestURI().getQuery()).contains("full=true");
                JSONArray files = new JSONArray();
                for (JSONObject file : r.files.values()) {
                    if (full || r.changed.contains(file.getString("id"))) {
                        files.put(file);
                    }
                }
                r.changed.clear();
                reply.put("full", full).put("files", files);
            } else if (path.length == 3 && path[2].equals("deviceinfo") && method.equals("PUT")) {
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    r.deviceInfo.put(key, body.get(key));
                }
            } else {
                status = 404;
                reply.put("error", "no such resource");
            }
            text = reply.toString();
        } catch (Exception e) {
            status = 400;
            text = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + ",\"code\":2}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String text = out.toString("UTF-8");
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
