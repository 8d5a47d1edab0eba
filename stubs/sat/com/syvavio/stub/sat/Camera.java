// Stands in for one SAT camera (or VHA gateway) behind its P2P tunnel: once tunnelled, listens on
// 127.0.0.1 for each service port: "CM" (device-module text lines and talk frames), HTTP ("WBSS",
// "WBMJ", "WBGW": cgi pages, clips, JPEG snapshot, MJPEG) and raw stream ports ("RV*").
package com.syvavio.stub.sat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

class Camera {
    final SatServer server;
    final JsonObject w;
    final String uid, mac, code, serviceType;
    final List<String> events = new ArrayList<>(); // yyyyMMddHHmmss, newest first
    final Set<String> visitors = new LinkedHashSet<>();
    private final Map<Integer, Integer> ports = new LinkedHashMap<>();
    String owner, name, version, displayMode = "broad", wifiMode = "station", gatewayMode = "Normal", liveAddress, streamKey;
    boolean online;
    int pan, tilt, zoom;
    long talkBytes, streamedBytes;
    JsonObject booking, ivs;

    Camera(SatServer server, JsonObject w) {
        this.server = server;
        this.w = w;
        uid = w.get("uid").getAsString();
        mac = w.get("mac").getAsString();
        code = w.get("code").getAsString();
        serviceType = w.get("service_type").getAsString();
        name = w.get("name").getAsString();
        version = w.get("firmware").getAsString();
        online = w.get("online").getAsBoolean();
        ivs = w.has("ivs") ? w.getAsJsonObject("ivs").deepCopy() : new JsonObject();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long now = System.currentTimeMillis();
        for (JsonElement e : w.getAsJsonArray("events")) {
            // a number is minutes before the world was loaded, a string an absolute time
            String s = e.getAsString();
            events.add(s.length() == 14 ? s : f.format(new Date(now - e.getAsLong() * 60000)));
        }
        events.sort(Collections.reverseOrder());
    }

    boolean canView(SatServer.Account a) {
        return a.name.equals(owner) || visitors.contains(a.name);
    }

    void unbind() {
        owner = null;
        visitors.clear();
        name = w.get("name").getAsString();
    }

    String password() {
        String id = w.get("default_id").getAsString();
        return id.equals("SAT_Viewer") || id.equals("SATViewer") || id.equals("clouduser")
                ? SatServer.md5("SAT_Viewer" + mac).substring(0, 10) : w.get("default_pw").getAsString();
    }

    JsonObject firmwareOffer() {
        for (JsonElement e : server.world.getAsJsonArray("firmware")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (o.get("model").getAsString().equals(w.get("model").getAsString()) && !o.get("version").getAsString().equals(version)) {
                o.addProperty("url", "http://127.0.0.1:" + server.port() + "/sat" + o.get("url").getAsString());
                return o;
            }
        }
        return null;
    }

    // one device-list entry per service, in the owned or the shared layout; a direct (public stream) listing of an online
    // camera gives the address its service listens at here
    void entries(JsonArray list, boolean shared, SatServer.Account owner, boolean direct) {
        for (JsonElement e : w.getAsJsonArray("services")) {
            JsonArray s = e.getAsJsonArray();
            JsonObject o = new JsonObject();
            for (String k : new String[] {"uid", "service_type", "device_type", "features", "default_id", "manufacturer", "model"}) {
                o.add(k, w.get(k));
            }
            o.addProperty("default_pw", password());
            o.addProperty("device_models_version", version);
            o.addProperty("purpose", s.get(0).getAsString());
            o.addProperty("url_prefix", s.get(1).getAsString());
            o.addProperty("port", direct && online ? start().get(s.get(2).getAsInt()) : s.get(2).getAsInt());
            o.addProperty("enc", "none");
            boolean cloud = owner != null && owner.cloudRefresh != null;
            o.addProperty(shared ? "mac_addr" : "mac_address", mac);
            o.addProperty(shared ? "name" : "device_name", shared ? name : html(name));
            o.addProperty(shared ? "ip_addr" : "ip", direct && online ? "127.0.0.1" : w.get("ip").getAsString());
            o.addProperty("url_path", shared ? s.get(3).getAsString() : html(s.get(3).getAsString()));
            if (shared) {
                o.addProperty("is_signal_online", String.valueOf(online));
                if (cloud) {
                    o.addProperty("cloud_id", owner.cloudClientId);
                    o.addProperty("cloud_secret", owner.cloudSecret);
                    o.addProperty("refresh_token", owner.cloudRefresh);
                }
            } else {
                o.addProperty("is_signal_online", online ? 1 : 0);
                if (cloud) {
                    o.addProperty("cloud_client_id", owner.cloudClientId);
                    o.addProperty("cloud_secret", owner.cloudSecret);
                    o.addProperty("cloud_refresh_id", owner.cloudRefresh);
                }
            }
            list.add(o);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    JsonObject event(String date) {
        JsonObject o = new JsonObject();
        o.addProperty("date", date);
        o.addProperty("url", "/sd/" + date + ".avi");
        o.addProperty("id", uid + "_" + date);
        o.addProperty("filename", date + ".avi");
        return o;
    }

    // the recorded clip of an event: a header naming it, then bytes derived from it
    byte[] clip(String date) {
        if (!events.contains(date)) return null;
        int h = (uid + date).hashCode() & 0x7fffffff;
        byte[] b = new byte[4096 + h % 4096];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + h);
        byte[] head = ("SYVCLIP " + uid + " " + date + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, b, 0, head.length);
        return b;
    }

    // opens the listeners once; answers device port -> local port
    synchronized Map<Integer, Integer> start() {
        if (!ports.isEmpty()) return ports;
        try {
            for (JsonElement e : w.getAsJsonArray("services")) {
                JsonArray s = e.getAsJsonArray();
                int port = s.get(2).getAsInt();
                if (ports.containsKey(port)) continue;
                String kind = "RAW";
                for (JsonElement f : w.getAsJsonArray("services")) {
                    JsonArray t = f.getAsJsonArray();
                    if (t.get(2).getAsInt() != port) continue;
                    if (t.get(0).getAsString().equals("CM")) kind = "CM";
                    else if (t.get(1).getAsString().startsWith("http") && !kind.equals("CM")) kind = "HTTP";
                }
                if (kind.equals("HTTP")) {
                    HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    h.createContext("/", x -> {
                        try {
                            web(x);
                        } catch (RuntimeException ex) {
                            SatServer.send(x, 500, "text/plain", ex.toString().getBytes());
                        }
                    });
                    h.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> daemon(r)));
                    h.start();
                    ports.put(port, h.getAddress().getPort());
                } else {
                    ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                    boolean cm = kind.equals("CM");
                    daemon(() -> {
                        while (true) {
                            try {
                                Socket c = ss.accept();
                                daemon(() -> serve(c, cm)).start();
                            } catch (IOException ex) {
                                return;
                            }
                        }
                    }).start();
                    ports.put(port, ss.getLocalPort());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ports;
    }

    private Thread daemon(Runnable r) {
        Thread t = new Thread(r, "camera-" + uid);
        t.setDaemon(true);
        return t;
    }

    private void serve(Socket c, boolean cm) {
        try (Socket s = c) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (!cm) {
                // a raw stream port: MPEG-TS-like packets until the player closes
                byte[] packet = new byte[188 * 7];
                for (int n = 0; ; n++) {
                    for (int i = 0; i < packet.length; i++) packet[i] = i % 188 == 0 ? 0x47 : (byte) (n + i);
                    out.write(packet);
                    synchronized (this) {
                        streamedBytes += packet.length;
                    }
                    Thread.sleep(40);
                }
            }
            String line;
            while ((line = readLine(in)) != null) {
                if (line.startsWith("audio,")) {
                    int n = Integer.parseInt(line.substring(6).trim());
                    in.readNBytes(n);
                    synchronized (this) {
                        talkBytes += n;
                    }
                } else if (!line.isEmpty()) {
                    out.write((command(line) + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            // the client went away or sent a broken frame
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    // one device-module command line -> its reply
    synchronized String command(String line) {
        String[] a = line.split(",", -1);
        try {
            switch (a[0]) {
                case "status":
                    return status().toString();
                case "rpt":
                    pan = clamp(pan + Integer.parseInt(a[1]), -1000, 1000);
                    tilt = clamp(tilt + Integer.parseInt(a[2]), -1000, 1000);
                    return status().toString();
                case "pt":
                    pan = clamp(Integer.parseInt(a[1]), -1000, 1000);
                    tilt = clamp(Integer.parseInt(a[2]), -1000, 1000);
                    return status().toString();
                case "zoom":
                    zoom = clamp(zoom + Integer.parseInt(a[1]), 0, 1000);
                    return status().toString();
                case "sd":
                    if (a[1].equals("format")) {
                        if (sdTotal() == 0) return "no card";
                        events.clear();
                        return "success";
                    }
                    if (!a[1].equals("status")) break;
                    JsonObject sd = new JsonObject();
                    long used = 0;
                    for (String d : events) used += clip(d).length;
                    sd.addProperty("sd_status", sdTotal() == 0 ? "no card" : "ready");
                    sd.addProperty("sd_free_space", sdTotal() - used);
                    sd.addProperty("sd_total_space", sdTotal());
                    return sd.toString();
                case "recording": {
                    JsonArray list = new JsonArray();
                    int limit = Integer.parseInt(a[3]);
                    for (String d : events) {
                        // the camera's own list (no iSAT event id): from <start> up to, not including, <end>, as the
                        // next page asks from the last date of this one
                        JsonObject o = event(d);
                        o.remove("id");
                        if (list.size() < limit && d.compareTo(a[1]) >= 0 && d.compareTo(a[2]) < 0) list.add(o);
                    }
                    return list.toString();
                }
                case "update":
                    if (a.length < 3 || a[1].isEmpty() || !a[2].startsWith("http")) return "fail";
                    version = a[1];
                    return "success";
                case "livestream":
                    return liveStream(a);
                case "ivs":
                    // detection settings: "ivs,status" answers them, "ivs,set,<json>" changes the known keys and answers them
                    if (a[1].equals("set")) {
                        JsonObject set = com.google.gson.JsonParser.parseString(line.substring(8)).getAsJsonObject();
                        for (String k : set.keySet()) {
                            if (!ivs.has(k)) return "false";
                            ivs.add(k, set.get(k));
                        }
                    } else if (!a[1].equals("status")) break;
                    return ivs.toString();
            }
        } catch (RuntimeException e) {
            return "false";
        }
        return "false";
    }

    private String liveStream(String[] a) {
        switch (a[1]) {
            case "status":
                return liveAddress != null ? "running" : "no running";
            case "start":
                liveAddress = a[2];
                return "success";
            case "stop":
                // a stopped booked broadcast is answered with its booking, so the app can close it; a booking not yet
                // started is cancelled
                if (liveAddress == null && booking == null) return "no process";
                JsonObject stopped = booking;
                liveAddress = null;
                booking = null;
                if (stopped == null) return "success";
                stopped.addProperty("command", "stop");
                stopped.addProperty("message", "stopped");
                return stopped.toString();
            case "check":
                return booking == null ? "no book info" : booking.toString();
            case "book":
            case "start_now":
                String[] keys = {"book_rtsp_push_addr", "start_time", "end_time", "book_play_addr_result", "book_email_result",
                        "book_broadcast_id_result", "book_stream_id_result"};
                booking = new JsonObject();
                booking.addProperty("command", a[1]);
                for (int i = 0; i < keys.length; i++) booking.addProperty(keys[i], a[i + 2]);
                booking.addProperty("message", "booked");
                if (a[1].equals("start_now")) liveAddress = a[2];
                return "success";
        }
        return "false";
    }

    private long sdTotal() {
        return w.get("sd_total").getAsLong();
    }

    private JsonObject status() {
        JsonObject o = new JsonObject();
        o.addProperty("displaymode", displayMode);
        o.addProperty("version", version);
        o.addProperty("pan", pan);
        o.addProperty("tilt", tilt);
        o.addProperty("zoom", zoom);
        o.addProperty("wifimode", wifiMode);
        return o;
    }

    // what reached the camera, for tests: its status, talk and stream byte counts, the key the last MJPEG viewer gave,
    // live push address, booking, detection settings and recorded events
    synchronized String state() {
        JsonObject o = status();
        o.addProperty("talk_bytes", talkBytes);
        o.addProperty("streamed_bytes", streamedBytes);
        o.addProperty("stream_key", streamKey);
        o.addProperty("live", liveAddress);
        o.add("booking", booking);
        o.add("ivs", ivs);
        JsonArray recorded = new JsonArray();
        for (String d : events) recorded.add(d);
        o.add("events", recorded);
        return o.toString();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private void web(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = SatServer.params(x.getRequestURI().getRawQuery());
        String purpose = null;
        for (JsonElement e : w.getAsJsonArray("services")) {
            JsonArray s = e.getAsJsonArray();
            if (s.get(3).getAsString().equals(path)) purpose = s.get(0).getAsString();
        }
        if (path.equals("/cgi-bin/service_info.cgi")) {
            // the VHA gateway's mode page (no credentials)
            if ("SET".equals(q.get("cmd")) && q.get("param1") != null) gatewayMode = q.get("param1");
            String r = "{\"serivce_info\":[{\"mode\":{\"status\":\"enable\",\"type\":\"" + gatewayMode + "\"}}]}";
            SatServer.send(x, 200, "application/json", r.getBytes());
            return;
        }
        if ("WBMJ".equals(purpose)) {
            if (q.containsKey("key") && !server.streamKeys.contains(q.get("key"))) {
                SatServer.send(x, 401, "text/plain", "Invalid key".getBytes());
            } else if (x.getRequestMethod().equals("HEAD")) {
                SatServer.send(x, 200, "multipart/x-mixed-replace; boundary=frame", new byte[0]);
            } else {
                synchronized (this) {
                    streamKey = q.get("key");
                }
                mjpeg(x);
            }
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String want = "Basic " + Base64.getEncoder().encodeToString((w.get("default_id").getAsString() + ":" + password()).getBytes());
        if (!want.equals(auth)) {
            x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + w.get("model").getAsString() + "\"");
            SatServer.send(x, 401, "text/plain", "Unauthorized".getBytes());
            return;
        }
        String text = null;
        synchronized (this) {
            if (path.equals("/cgi-bin/viewer/fe.cgi") && "display_mode".equals(q.get("action"))) {
                String m = q.getOrDefault("cmd", displayMode);
                if (!m.matches("broad|double|triple")) {
                    SatServer.send(x, 400, "text/plain", "Invalid display mode".getBytes());
                    return;
                }
                displayMode = m;
                text = "DisplayMode=" + m;
            } else if (path.equals("/cgi-bin/wifimode.cgi")) {
                // in AP mode the camera leaves the cloud and offers its own Wi-Fi
                if ("ap".equals(q.get("-action"))) {
                    wifiMode = "ap";
                    online = false;
                }
                text = "WifiMode=" + wifiMode;
            }
        }
        byte[] clip = path.startsWith("/sd/") && path.endsWith(".avi") ? clip(path.substring(4, path.length() - 4)) : null;
        if (text != null) {
            SatServer.send(x, 200, "text/plain", text.getBytes());
        } else if (clip != null) {
            // the camera uploads a clip through its tunnel at about 4 KiB/s
            x.getResponseHeaders().set("Content-Type", "video/avi");
            x.sendResponseHeaders(200, clip.length);
            try (OutputStream os = x.getResponseBody()) {
                for (int i = 0; i < clip.length; i += 512) {
                    os.write(clip, i, Math.min(512, clip.length - i));
                    os.flush();
                    Thread.sleep(125);
                }
            } catch (InterruptedException e) {
                // the server is stopping
            }
        } else if ("WBSS".equals(purpose) || path.endsWith(".jpg")) {
            SatServer.send(x, 200, "image/jpeg", snapshot());
        } else {
            SatServer.send(x, 404, "text/plain", "Not found".getBytes());
        }
    }

    private void mjpeg(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        x.sendResponseHeaders(200, 0);
        try (OutputStream os = x.getResponseBody()) {
            while (true) {
                byte[] jpeg = snapshot();
                os.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                os.write(jpeg);
                os.write("\r\n".getBytes());
                os.flush();
                synchronized (this) {
                    streamedBytes += jpeg.length;
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer closed the stream
        }
    }

    // a JPEG of the scene: a mark where the lens points (pan/tilt), its size from the zoom
    synchronized byte[] snapshot() throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(displayMode.equals("broad") ? Color.DARK_GRAY : Color.GRAY);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        int size = 20 + zoom / 20;
        g.fillOval(160 + pan * 140 / 1000 - size / 2, 120 - tilt * 100 / 1000 - size / 2, size, size);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }
}
