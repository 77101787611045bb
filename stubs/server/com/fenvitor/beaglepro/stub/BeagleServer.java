// Stand-in for the tag maker's account and cloud server, which cannot be had: answers each form POST of
// net.APIService (and the firmware download) from what it keeps in memory, in the JSON the app's callers read.
package com.fenvitor.beaglepro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeagleServer {
    public static final String CONTEXT = "/BeagleServer/";

    public record Sighting(String identifier, double lon, double lat) {}

    private final Map<String, String[]> users = new HashMap<>();           // email -> {uid, pwd}
    private final Map<String, Map<String, String>> beagles = new HashMap<>(); // uid -> identifier -> name
    private final Map<String, Integer> lostStates = new HashMap<>();        // identifier -> state
    private final List<Sighting> sightings = new ArrayList<>();
    private final List<String> passwordRequests = new ArrayList<>();
    private File firmware;
    private String firmwareVersion, minAppVersion;
    private HttpServer http;

    /** Serves file as the newest firmware: its version and the lowest app version it needs. */
    public synchronized void setFirmware(File file, String version, String androidAppVersion) {
        firmware = file;
        firmwareVersion = version;
        minAppVersion = androidAppVersion;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port); the app's host is then baseUrl(). */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(CONTEXT, this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    public synchronized String addUser(String email, String pwd) {
        String uid = String.valueOf(users.size() + 1);
        users.put(email, new String[]{uid, pwd});
        return uid;
    }

    public synchronized String uid(String email) {
        String[] u = users.get(email);
        return u == null ? null : u[0];
    }

    public synchronized String password(String email) {
        String[] u = users.get(email);
        return u == null ? null : u[1];
    }

    public synchronized List<String> beagles(String uid) {
        return new ArrayList<>(beagles.getOrDefault(uid, Map.of()).keySet());
    }

    public synchronized Integer lostState(String identifier) {
        return lostStates.get(identifier);
    }

    public synchronized List<Sighting> sightings() {
        return new ArrayList<>(sightings);
    }

    public synchronized List<String> passwordRequests() {
        return new ArrayList<>(passwordRequests);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String name = ex.getRequestURI().getPath().substring(CONTEXT.length());
        byte[] body;
        String type = "application/json;charset=UTF-8";
        synchronized (this) {
            if (name.equals("download.json")) {
                if (firmware == null || !firmware.getName().equals(p.get("fileName")) || !knownUid(p.get("uid"))) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                body = Files.readAllBytes(firmware.toPath());
                type = "application/octet-stream";
            } else {
                String json = answer(name, p);
                if (json == null) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                body = json.getBytes(StandardCharsets.UTF_8);
            }
        }
        send(ex, 200, type, body);
    }

    private String answer(String name, Map<String, String> p) throws IOException {
        String email = p.get("email"), uid = p.get("uid"), id = p.get("identifier");
        String[] user = email == null ? null : users.get(email);
        switch (name) {
            case "register.json":
                if (user != null) return fail("This email is already registered");
                return "{\"state\":1,\"uid\":" + q(addUser(email, p.get("pwd"))) + "}";
            case "login.json":
                if (user == null) return fail("Unknown email");
                if (!user[1].equals(p.get("pwd"))) return fail("Wrong password");
                return "{\"state\":1,\"uid\":" + q(user[0]) + "}";
            case "updatePwd.json":
                if (user == null || !user[0].equals(uid) || !user[1].equals(p.get("oldPwd")))
                    return "{\"state\":false,\"msg\":\"Wrong password\"}";
                user[1] = p.get("newPwd");
                return "{\"state\":true}";
            case "findPassword.json":
                if (user == null) return fail("Unknown email");
                passwordRequests.add(email);
                return "{\"state\":1}";
            case "getMyBeagleList.json": {
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, String> b : beagles.getOrDefault(uid, Map.of()).entrySet()) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"identifier\":").append(q(b.getKey()))
                            .append(",\"name\":").append(q(b.getValue())).append("}");
                }
                return "{\"state\":" + (knownUid(uid) ? 1 : 0) + ",\"list\":[" + list + "]}";
            }
            case "registerNewBeagle.json":
                if (!knownUid(uid)) return fail("Please log in");
                for (Map.Entry<String, Map<String, String>> e : beagles.entrySet()) {
                    if (!e.getKey().equals(uid) && e.getValue().containsKey(id)) return fail("This tag belongs to another account");
                }
                beagles.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(id, p.get("name"));
                return "{\"state\":1}";
            case "delBeagle.json": {
                Map<String, String> mine = beagles.get(uid);
                if (mine == null || mine.remove(id) == null) return fail("Unknown tag");
                return "{\"state\":1}";
            }
            case "reportBeagleState.json":
                if (!knownUid(uid)) return fail("Please log in");
                lostStates.put(id, Integer.parseInt(p.get("state")));
                return "{\"state\":1}";
            case "findOtherBeagle.json":
                sightings.add(new Sighting(id, Double.parseDouble(p.get("lon")), Double.parseDouble(p.get("lat"))));
                return "{\"state\":1}";
            case "getNewOTAVersion.json":
                if (firmware == null) return fail("No firmware");
                return "{\"state\":1,\"version\":" + q(firmwareVersion) + ",\"md5\":" + q(md5(firmware))
                        + ",\"url\":" + q(firmware.getName()) + ",\"androidAppVersion\":" + q(minAppVersion) + "}";
            default:
                return null;
        }
    }

    private boolean knownUid(String uid) {
        for (String[] u : users.values()) {
            if (u[0].equals(uid)) return true;
        }
        return false;
    }

    private static String fail(String msg) {
        return "{\"state\":0,\"msg\":" + q(msg) + "}";
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String md5(File f) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: [port, default 8090] [firmware file [version, default 1.0 [lowest app version, default 1.0]]]. */
    public static void main(String[] args) throws IOException {
        BeagleServer server = new BeagleServer();
        if (args.length > 1) {
            server.setFirmware(new File(args[1]), args.length > 2 ? args[2] : "1.0", args.length > 3 ? args[3] : "1.0");
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Beagle stand-in server at " + server.baseUrl());
    }
}
