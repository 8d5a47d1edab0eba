// Stands in for the YouTube-live broadcast service at broadcast.example:3500 (its name maps to 127.0.0.1 through the
// hosts file stubs/sat/data/hosts, set by -Djdk.net.hosts.file): POST /api/closebroadcast closes the broadcast named
// by the JSON body's "id"; the closed ids are kept in order.
package com.syvavio.stub.sat;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BroadcastServer {
    private static BroadcastServer instance;
    public final List<String> closed = new CopyOnWriteArrayList<>();

    public static synchronized BroadcastServer get() throws IOException {
        if (instance == null) instance = new BroadcastServer();
        return instance;
    }

    private BroadcastServer() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 3500), 0);
        http.createContext("/api/closebroadcast", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
            closed.add(id);
            SatServer.send(x, 200, "application/json", ("{\"status\":\"closed\",\"id\":\"" + id + "\"}").getBytes());
        });
        http.start();
    }
}
