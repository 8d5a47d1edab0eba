// Stands in for a SAT camera in AP mode: its own Wi-Fi network, whose gateway (the address the phone's DHCP gives,
// 127.0.0.1 here, on port 80 as the app asks) answers scanwifi.cgi with the networks the camera hears (world.json
// "wifi") and setwifiattr.cgi, which makes the camera join the chosen network and leave AP mode.
package com.syvavio.stub.sat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public class AccessPoint {
    private static AccessPoint instance;
    private volatile Camera camera;
    /** The network the camera was told to join: "ssid wktype key", or null. */
    public volatile String joined;

    /** Puts the camera into AP mode, its gateway listening on 127.0.0.1:80. */
    public static synchronized AccessPoint open(String uid) throws IOException {
        if (instance == null) instance = new AccessPoint();
        Camera c = SatServer.get().cameras.get(uid);
        synchronized (c) {
            c.wifiMode = "ap";
        }
        instance.camera = c;
        instance.joined = null;
        return instance;
    }

    private AccessPoint() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/cgi-bin/", x -> {
            Map<String, String> q = SatServer.params(x.getRequestURI().getRawQuery());
            Camera c = camera;
            StringBuilder r = new StringBuilder();
            synchronized (c) {
                if (!c.wifiMode.equals("ap")) {
                    SatServer.send(x, 404, "text/plain", "Not found".getBytes());
                    return;
                }
                if (x.getRequestURI().getPath().equals("/cgi-bin/scanwifi.cgi")) {
                    int i = 0;
                    for (JsonElement e : SatServer.get().world.getAsJsonArray("wifi")) {
                        JsonObject n = e.getAsJsonObject();
                        r.append(String.format("var ssid_%d=\"%s\";\nvar signal_%d=\"%s\";\nvar secret_%d=\"%s\";\n", i,
                                n.get("ssid").getAsString(), i, n.get("signal").getAsString(), i++, n.get("secret").getAsString()));
                    }
                } else if ("setwifiattr".equals(q.get("cmd"))) {
                    joined = q.get("-ssid") + " " + q.get("-wktype") + " " + q.get("-key");
                    c.wifiMode = "station";
                    r.append("OK");
                }
            }
            SatServer.send(x, 200, "text/plain", r.toString().getBytes());
        });
        http.start();
    }
}
