// Stands in for the SAT cloud: the backstage web server SatWebClient posts to and the service the
// SAT SDK asks (/sdk/*). In-process HTTP server on 127.0.0.1; state in memory, starting from
// stubs/sat/data/world.json or the file named by the system property "sat.world". Its push
// service hands notifications to the GCM stand-in.
package com.syvavio.stub.sat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class SatServer {
    static final int ERROR_BAD_LOGIN = 0x80030003;
    private static final Set<String> AUTHED = Set.of("/backstage_my_account.php", "/backstage_user.php",
            "/backstage_device.php", "/push_notify/reg.php", "/push_notify/update.php", "/backstage_info_system.php",
            "/backstage_share.php", "/query_info.php", "/backstage_token_auth.php", "/backstage_cloud_event.php",
            "/backstage_recording_list.php");
    private static SatServer instance;

    static class Account {
        int id;
        String name, pwd, email, googleToken, cloudClientId, cloudSecret, cloudRefresh;
        final Set<Integer> acceptedPolicies = new HashSet<>();
        final JsonArray inbox = new JsonArray();
    }

    final JsonObject world;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Camera> cameras = new LinkedHashMap<>();
    final Map<String, String[]> pushRegistrations = new HashMap<>(); // did -> {username, rid}
    final Map<String, String> blockedUids = new HashMap<>(); // username/did -> uid,uid
    final Set<String> streamKeys = new HashSet<>();
    private final HttpServer http;
    private int nextId = 1;

    /** A camera's state now (status, talk and stream byte counts, recorded events), for tests that check what reached it. */
    public static String camera(String uid) {
        return get().cameras.get(uid).state();
    }

    /** The uids an account has blocked from notifications on one phone (did), for tests. */
    public static synchronized String blocked(String user, String did) {
        return get().blockedUids.get(user + "/" + did);
    }

    public static synchronized SatServer get() {
        if (instance == null) {
            try {
                instance = new SatServer(System.getProperty("sat.world", "stubs/sat/data/world.json"));
            } catch (IOException e) {
                throw new IllegalStateException("SAT server stand-in cannot start", e);
            }
        }
        return instance;
    }

    SatServer(String worldFile) throws IOException {
        try (FileReader r = new FileReader(worldFile)) {
            world = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : world.getAsJsonArray("cameras")) {
            Camera c = new Camera(this, e.getAsJsonObject());
            cameras.put(c.uid, c);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sat/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sat-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> p = params(x.getRequestURI().getRawQuery());
        p.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = x.getRequestURI().getPath().substring(4);
        Object answer;
        try {
            answer = answer(path, p);
        } catch (RuntimeException e) {
            answer = fail("An error has occured. Please try again later");
        }
        if (answer == null) {
            send(x, 404, "text/plain", "Not found".getBytes());
        } else if (answer instanceof byte[]) {
            send(x, 200, "application/octet-stream", (byte[]) answer);
        } else if (answer instanceof String) {
            send(x, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
        } else {
            send(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) {
            if (!head) os.write(body);
        }
    }

    private Object answer(String path, Map<String, String> p) {
        String cmd = p.getOrDefault("command", "");
        Account a = auth(p);
        if (path.startsWith("/sdk/")) return sdk(path, p);
        switch (path) {
            case "/backstage_user_register.php":
                return register(cmd, p);
            case "/backstage_policy.php":
                return policy(cmd, p, a);
            case "/google_oauth.php":
                return googleLogin(p.get("access_token"));
            case "/push_notify/backstage.php": {
                Account owner = accounts.get(p.get("user"));
                if (owner == null) return fail("The account does not exist.");
                long after = Long.parseLong(p.getOrDefault("time", "0"));
                JsonArray records = new JsonArray();
                for (JsonArray box : new JsonArray[] {world.getAsJsonArray("inbox"), owner.inbox}) {
                    for (JsonElement m : box) {
                        if (m.getAsJsonObject().get("time_stamp").getAsLong() <= after) continue;
                        JsonObject mine = m.getAsJsonObject().deepCopy(); // each record is answered as the asking account's
                        mine.addProperty("owner_name", owner.name);
                        records.add(mine);
                    }
                }
                return ok("records", records);
            }
            case "/mobile_initialize.php":
                return ok("host", "127.0.0.1:" + port() + "/sat");
            case "/auto_login.php":
                if (a != null && "true".equals(p.get("google_auth"))) bindCloud(a, "sat-web", md5(a.name + a.pwd));
                return page("Google authorization", "<div id=\"result\">" + (a != null ? "success" : "fail") + "</div>");
            case "/tutorial.php":
                return page("Tutorial " + p.get("name"), "<p>lang " + p.get("lang") + "</p>");
        }
        if (!AUTHED.contains(path)) return page(path, "");
        if (a == null) return fail("Authentication failed.");
        switch (path) {
            case "/backstage_my_account.php":
                if (!cmd.equals("change_pwd")) break;
                if (p.getOrDefault("new_pwd", "").isEmpty()) return fail("Password cannot be empty.");
                a.pwd = p.get("new_pwd");
                return ok();
            case "/backstage_user.php":
                if (cmd.equals("info")) {
                    JsonObject o = ok("name", a.name);
                    o.addProperty("id", a.id);
                    o.addProperty("reg_email", a.email);
                    o.addProperty("cloud_bound", a.cloudRefresh != null);
                    return o;
                } else if (cmd.equals("unbind_cloud")) {
                    if (a.cloudRefresh == null) return fail("No cloud storage is bound.");
                    a.cloudClientId = a.cloudSecret = a.cloudRefresh = null;
                    return ok();
                } else if (cmd.equals("bind_cloud")) {
                    String cid = p.getOrDefault("client_id", ""), code = p.getOrDefault("auth_code", "");
                    if (cid.isEmpty() || code.isEmpty()) return fail("Invalid Credentials");
                    bindCloud(a, cid, code);
                    return ok("email", a.email);
                }
                break;
            case "/backstage_device.php":
                return device(cmd, p, a);
            case "/push_notify/reg.php":
                if (p.getOrDefault("did", "").isEmpty()) return fail("Missing device ID.");
                if ("1".equals(p.get("unreg"))) {
                    return pushRegistrations.remove(p.get("did")) == null ? fail("Device ID is not registered.") : ok();
                }
                if (p.getOrDefault("rid", "").isEmpty()) return fail("Missing registration ID.");
                pushRegistrations.put(p.get("did"), new String[] {a.name, p.get("rid")});
                return ok();
            case "/push_notify/update.php":
                if (p.getOrDefault("did", "").isEmpty()) return fail("Missing device ID.");
                blockedUids.put(a.name + "/" + p.get("did"), p.getOrDefault("block_uids", ""));
                return ok();
            case "/backstage_info_system.php": {
                JsonArray list = new JsonArray();
                for (Camera c : cameras.values()) {
                    JsonObject offer = c.firmwareOffer();
                    if (a.name.equals(c.owner) && offer != null) {
                        JsonObject d = new JsonObject();
                        d.addProperty("uid", c.uid);
                        d.addProperty("name", c.name);
                        d.addProperty("mac_addr", c.mac);
                        d.addProperty("current", c.version);
                        d.addProperty("proposed", offer.get("version").getAsString());
                        d.addProperty("fw_url", offer.get("url").getAsString());
                        list.add(d);
                    }
                }
                return ok("devices", list);
            }
            case "/backstage_share.php":
                return share(cmd, p, a);
            case "/query_info.php": {
                JsonArray list = new JsonArray();
                for (Camera c : cameras.values()) {
                    if (c.visitors.contains(a.name)) c.entries(list, true, accounts.get(c.owner), "1".equals(p.get("direct_connection")));
                }
                return ok("result", list);
            }
            case "/backstage_token_auth.php": {
                if (!cmd.equals("authenticate")) break;
                String key = md5(a.name + a.pwd + streamKeys.size());
                streamKeys.add(key);
                return ok("key", key);
            }
            case "/backstage_cloud_event.php": {
                if (cmd.equals("download")) {
                    String id = p.getOrDefault("event_id", "").trim();
                    for (Camera c : cameras.values()) {
                        if (c.canView(a) && id.startsWith(c.uid + "_")) return c.clip(id.substring(c.uid.length() + 1));
                    }
                    return null;
                }
                Camera c = cameras.get(p.get("uid"));
                if (!cmd.equals("list")) break;
                if (c == null || !c.canView(a)) return fail("Permission denied.");
                JsonArray list = new JsonArray();
                for (String d : c.events) list.add(c.event(d));
                return ok("events", list);
            }
            case "/backstage_recording_list.php": {
                Camera c = cameras.get(p.get("uid"));
                if (c == null || !c.canView(a)) return fail("Permission denied.");
                JsonArray list = new JsonArray();
                for (String d : c.events) {
                    JsonObject r = new JsonObject();
                    r.addProperty("start", d);
                    r.addProperty("stream_server_uid", c.uid);
                    r.addProperty("path", "/record/" + d + ".sdp");
                    list.add(r);
                }
                return ok("recording_list", list);
            }
        }
        return fail("Unknown command.");
    }

    // News of a camera: an event it detected (DVEV), its firmware offer (INUP) or an inbox message (SMSG, OEMB) is
    // pushed through GCM to each registered device of an account that sees the camera and has not blocked it.
    // Answers the number of pushes delivered.
    public synchronized int push(String uid, String cmd) {
        Camera c = cameras.get(uid);
        String msg = cmd + " from " + c.name;
        if (cmd.equals("INUP")) {
            if (c.firmwareOffer() == null) return 0;
            msg = "Firmware " + c.firmwareOffer().get("version").getAsString() + " for " + c.name;
        } else if (cmd.equals("SMSG") || cmd.equals("OEMB")) {
            JsonObject m = new JsonObject();
            m.addProperty("id", 1000 + nextId);
            msg = "Message " + (1000 + nextId++) + " about " + c.name;
            m.addProperty("owner_name", c.owner);
            m.addProperty("time_stamp", String.valueOf(System.currentTimeMillis() / 1000));
            m.addProperty("message", msg);
            for (Account a : accounts.values()) {
                if (c.canView(a)) a.inbox.add(m);
            }
        }
        int sent = 0;
        for (Map.Entry<String, String[]> r : pushRegistrations.entrySet()) {
            Account a = accounts.get(r.getValue()[0]);
            String blocked = "," + blockedUids.getOrDefault(a.name + "/" + r.getKey(), "") + ",";
            if (!c.canView(a) || blocked.contains("," + uid + ",")) continue;
            if (GoogleCloudMessaging.deliver(r.getValue()[1], Map.of("devicename", c.name, "deviceuid", uid,
                    "devicemac", c.mac, "user", a.name, "cmd", cmd, "msg", msg))) sent++;
        }
        return sent;
    }

    private Object register(String cmd, Map<String, String> p) {
        String name = p.getOrDefault("name", ""), email = p.getOrDefault("reg_email", "");
        if (cmd.equals("resend")) {
            Account a = accounts.get(name);
            return a != null && a.email.equalsIgnoreCase(email) ? ok() : fail("Please input the correct username and email address.");
        }
        if (cmd.equals("password_recovery")) {
            for (Account a : accounts.values()) {
                if (a.name.equals(name) || a.email.equalsIgnoreCase(name)) {
                    return a.googleToken != null ? fail("The email is Google Login account.") : ok();
                }
            }
            return fail("The account does not exist.");
        }
        if (!cmd.equals("mobileregister") && !cmd.equals("mobileadd")) return fail("Unknown command.");
        String pwd = p.getOrDefault("pwd", "");
        if (cmd.equals("mobileadd") && !md5(name + "SALT_PART_1" + pwd + "SALT_PART_2" + email).equalsIgnoreCase(p.get("content"))) {
            return fail("Invalid content.");
        }
        if (name.isEmpty() || pwd.isEmpty() || !email.contains("@")) return fail("Please fill in all the fields.");
        if (accounts.containsKey(name)) return fail("User name is already in use.");
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) return fail("E-mail is already in use.");
        }
        Account a = newAccount(name, pwd, email);
        if (p.containsKey("policy_id")) a.acceptedPolicies.add(Integer.valueOf(p.get("policy_id")));
        return ok();
    }

    private static void bindCloud(Account a, String clientId, String authCode) {
        a.cloudClientId = clientId;
        a.cloudSecret = md5("secret" + clientId).substring(0, 24);
        a.cloudRefresh = "1/" + md5(a.name + authCode);
    }

    private Account newAccount(String name, String pwd, String email) {
        Account a = new Account();
        a.id = nextId++;
        a.name = name;
        a.pwd = pwd;
        a.email = email;
        accounts.put(name, a);
        return a;
    }

    // The token names the Google account it was issued for (GoogleAuthUtil.token), as Google tells the real server.
    private Object googleLogin(String token) {
        if (token == null || token.indexOf('.') < 1) return fail("Invalid Credentials");
        String email = GoogleAuthUtil.account(token);
        Account a = null;
        for (Account b : accounts.values()) {
            if (b.googleToken != null && email.equals(b.email)) a = b;
        }
        if (a == null) {
            String name = "g" + md5(email).substring(0, 11);
            a = newAccount(name, md5(token + "pwd").substring(0, 12), email);
        }
        a.googleToken = token;
        JsonObject o = ok("error_msg", "");
        o.addProperty("username", a.name);
        o.addProperty("pwd", a.pwd);
        o.addProperty("email", a.email);
        return o;
    }

    private Object policy(String cmd, Map<String, String> p, Account a) {
        if (cmd.equals("get")) {
            JsonObject latest = null;
            for (JsonElement e : world.getAsJsonArray("policies")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("purpose").getAsString().equals(p.get("purpose"))
                        && (latest == null || o.get("id").getAsInt() > latest.get("id").getAsInt())) latest = o;
            }
            if (latest != null && a != null && a.acceptedPolicies.contains(latest.get("id").getAsInt())) latest = null;
            JsonObject r = ok();
            if (latest == null) {
                r.add("policy", JsonNull.INSTANCE);
            } else {
                JsonObject pol = latest.deepCopy();
                pol.remove("purpose");
                pol.addProperty("oem_id", world.get("oem_id").getAsString());
                r.add("policy", pol);
            }
            return r;
        }
        if (!cmd.equals("accept")) return fail("Unknown command.");
        if (a == null) return fail("Authentication failed.");
        for (JsonElement e : world.getAsJsonArray("policies")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(p.get("policy_id"))) {
                a.acceptedPolicies.add(e.getAsJsonObject().get("id").getAsInt());
                return ok();
            }
        }
        return fail("The policy does not exist.");
    }

    private Object device(String cmd, Map<String, String> p, Account a) {
        if (cmd.equals("active_device")) {
            String mac = normal(p.get("mac_addr"));
            for (Camera c : cameras.values()) {
                if (!normal(c.mac).equals(mac)) continue;
                if (!normal(c.code).equals(normal(p.get("active_code")))) return fail("The activation code is incorrect.");
                if (a.name.equals(c.owner)) return fail("The device is already in your account.");
                if (c.owner != null) return fail("The device has been bound by another account.");
                c.owner = a.name;
                return ok();
            }
            return fail("The device does not exist.");
        }
        Camera c = cameras.get(p.get("uid"));
        if (c == null || !c.canView(a)) return fail("Permission denied.");
        if (cmd.equals("delete")) {
            if (a.name.equals(c.owner)) {
                c.unbind();
            } else {
                c.visitors.remove(a.name);
            }
            return ok();
        }
        if (!cmd.equals("modify_device")) return fail("Unknown command.");
        if (!a.name.equals(c.owner)) return fail("Permission denied.");
        if (p.getOrDefault("name", "").trim().isEmpty()) return fail("The name cannot be empty.");
        c.name = p.get("name").trim();
        return ok();
    }

    private Object share(String cmd, Map<String, String> p, Account a) {
        Camera c = cameras.get(p.get("uid"));
        if (c == null || !a.name.equals(c.owner)) return fail("Permission denied.");
        if (cmd.equals("listShared")) {
            JsonArray list = new JsonArray();
            for (String v : c.visitors) {
                Account b = accounts.get(v);
                JsonObject o = new JsonObject();
                o.addProperty("visitor_id", b.id);
                o.addProperty("name", b.name);
                o.addProperty("uid", c.uid);
                o.addProperty("reg_email", b.email);
                list.add(o);
            }
            return ok("visitors", list);
        }
        if (cmd.equals("remove")) {
            for (Account b : accounts.values()) {
                if (String.valueOf(b.id).equals(p.get("visitor_id")) && c.visitors.remove(b.name)) return ok();
            }
            return fail("The camera is not shared with this account.");
        }
        if (!cmd.equals("add")) return fail("Unknown command.");
        String v = p.getOrDefault("visitor_name", "");
        for (Account b : accounts.values()) {
            if (b.name.equals(v) || b.email.equalsIgnoreCase(v)) {
                if (b == a) return fail("You cannot share a camera with yourself.");
                if (!c.visitors.add(b.name)) return fail("The camera is already shared with this account.");
                JsonObject m = new JsonObject();
                m.addProperty("id", 1000 + nextId++);
                m.addProperty("owner_name", a.name);
                m.addProperty("time_stamp", String.valueOf(System.currentTimeMillis() / 1000));
                m.addProperty("message", a.name + " shared the camera " + c.name + " with you.");
                b.inbox.add(m);
                return ok();
            }
        }
        return fail("The account does not exist.");
    }

    // What the SAT SDK stand-in asks: account check, device list, tunnels, Google Drive
    private Object sdk(String path, Map<String, String> p) {
        if (path.equals("/sdk/oem")) return ok("oem_id", world.get("oem_id").getAsString());
        Account a = accounts.get(p.get("user"));
        if (path.equals("/sdk/drive")) return drive(p);
        if (a == null || !a.pwd.equals(p.get("pwd"))) {
            JsonObject o = fail("Invalid username or password.");
            o.addProperty("error_code", ERROR_BAD_LOGIN);
            return o;
        }
        if (path.equals("/sdk/devices")) {
            String filter = "," + p.getOrDefault("filter", "").replace('|', ',') + ",";
            JsonArray list = new JsonArray();
            for (Camera c : cameras.values()) {
                if (c.canView(a) && filter.contains("," + c.serviceType + ",")) c.entries(list, false, accounts.get(c.owner), "1".equals(p.get("direct")));
            }
            return ok("devices", list);
        }
        Camera c = cameras.get(p.get("uid"));
        if (c == null || !c.canView(a)) return fail("Unknown device.");
        if (!c.online) return fail("Device is offline.");
        JsonObject ports = new JsonObject();
        for (Map.Entry<Integer, Integer> e : c.start().entrySet()) ports.addProperty(String.valueOf(e.getKey()), e.getValue());
        return ok("ports", ports, "negotiation", c.w.has("negotiation") ? c.w.get("negotiation").getAsString() : "p2p");
    }

    private Object drive(Map<String, String> p) {
        Account a = null;
        for (Account b : accounts.values()) {
            if (b.cloudRefresh != null && b.cloudRefresh.equals(p.get("refresh_token")) && b.cloudClientId.equals(p.get("client_id"))) a = b;
        }
        if (a == null) {
            JsonObject o = fail("Invalid Credentials");
            o.addProperty("error_code", 0x802001);
            return o;
        }
        String cmd = p.get("command");
        long used = 0;
        for (Camera c : cameras.values()) {
            if (!a.name.equals(c.owner)) continue;
            for (String d : c.events) used += c.clip(d).length;
            if (cmd.equals("get") && c.uid.equals(p.get("uid"))) {
                String f = p.getOrDefault("file", "");
                for (String d : c.events) {
                    if (f.equals(d + ".avi") || f.equals(d.substring(0, 10) + ".avi")) return c.clip(d);
                }
                return null;
            }
        }
        if (cmd.equals("info")) {
            JsonObject o = new JsonObject();
            o.addProperty("email", a.email);
            o.addProperty("use", String.valueOf(used));
            o.addProperty("total", world.get("drive_quota").getAsString());
            return o;
        }
        Camera c = cameras.get(p.get("uid"));
        if (c == null || !a.name.equals(c.owner)) {
            JsonObject o = fail("Folder not found");
            o.addProperty("error_code", 0x802002);
            return o;
        }
        List<String> files = new ArrayList<>();
        String month = p.getOrDefault("year", "") + p.getOrDefault("month", "");
        for (String d : c.events) {
            String f = "BabyDiary".equals(p.get("type")) ? d.substring(0, 10) + ".avi" : d + ".avi";
            if (d.startsWith(month) && !files.contains(f)) files.add(f);
        }
        return ok("files", String.join(",", files));
    }

    // the account the request's user/key/hash (or user/pwd over https) proves, else null
    private Account auth(Map<String, String> p) {
        Account a = accounts.get(p.get("user"));
        if (a == null) return null;
        if (p.containsKey("hash")) return md5(a.name + p.get("key") + a.pwd).equalsIgnoreCase(p.get("hash")) ? a : null;
        return a.pwd.equals(p.get("pwd")) ? a : null;
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonElement) o.add((String) kv[i], (JsonElement) kv[i + 1]);
            else o.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return o;
    }

    static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        o.addProperty("error_msg", msg);
        return o;
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String normal(String s) {
        return s == null ? "" : s.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
    }

    static Map<String, String> params(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i < 1) continue;
            try {
                m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return m;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
