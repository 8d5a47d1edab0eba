// Stands in for the YouTube Data API v3 live calls (POST liveBroadcasts, liveStreams, liveBroadcasts/bind) on
// 127.0.0.1; base() is the URL to give the app. A request needs "Authorization: Bearer <token>" of a Google account
// token (its owner is the base64url part before the dot, kept as the channelId); broadcasts and streams are kept.
package com.syvavio.stub.sat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class YouTubeServer {
    private static YouTubeServer instance;
    public final Map<String, JsonObject> broadcasts = new ConcurrentHashMap<>();
    final Map<String, JsonObject> streams = new ConcurrentHashMap<>();
    private final HttpServer http;

    public static synchronized YouTubeServer get() throws IOException {
        if (instance == null) instance = new YouTubeServer();
        return instance;
    }

    private YouTubeServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/youtube/v3/", this::handle);
        http.start();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/youtube/v3";
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization"), owner = null;
        try {
            String token = auth.substring("Bearer ".length());
            owner = new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            // no or malformed token
        }
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = x.getRequestURI().getPath().substring("/youtube/v3/".length());
        Map<String, String> q = SatServer.params(x.getRequestURI().getRawQuery());
        JsonObject r;
        // Unlike the real API, the token is never checked with Google. Any bearer token whose part
        // before the first dot decodes to text containing "@" passes. The HTTP method and the
        // required part parameter are never checked either.
        if (owner == null || !owner.contains("@")) {
            SatServer.send(x, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}".getBytes());
            return;
        } else if (path.equals("liveBroadcasts") || path.equals("liveStreams")) {
            r = JsonParser.parseString(body).getAsJsonObject();
            boolean broadcast = path.equals("liveBroadcasts");
            // Ids come from one shared counter, so the first insert gets "bc1" or "st1". This is
            // unlike the opaque ids YouTube returns.
            String id = (broadcast ? "bc" : "st") + (broadcasts.size() + streams.size() + 1);
            r.addProperty("id", id);
            r.getAsJsonObject("snippet").addProperty("channelId", owner);
            if (broadcast) {
                broadcasts.put(id, r);
            } else {
                JsonObject ingestion = new JsonObject();
                ingestion.addProperty("ingestionAddress", "rtmp://a.rtmp.youtube.com/live2");
                // The stream key is built from the id and the owner's hash, not issued the way
                // YouTube issues keys.
                ingestion.addProperty("streamName", id + "-" + Integer.toHexString(owner.hashCode()));
                r.getAsJsonObject("cdn").add("ingestionInfo", ingestion);
                streams.put(id, r);
            }
        } else if (path.equals("liveBroadcasts/bind") && broadcasts.containsKey(q.get("id")) && streams.containsKey(q.get("streamId"))) {
            r = broadcasts.get(q.get("id"));
            JsonObject details = new JsonObject();
            details.addProperty("boundStreamId", q.get("streamId"));
            r.add("contentDetails", details);
        } else {
            SatServer.send(x, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not found\"}}".getBytes());
            return;
        }
        SatServer.send(x, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
    }
}
