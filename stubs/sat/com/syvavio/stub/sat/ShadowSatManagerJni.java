// Stands in for the SAT SDK's native library "sat-sdk-jni" behind com.syvavio.sat.SatManagerJni:
// a Robolectric shadow that asks the SAT server stand-in (SatServer) over HTTP and opens the P2P
// "tunnels" to the camera stand-ins on 127.0.0.1.
package com.syvavio.stub.sat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.syvavio.sat.SatManagerJni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SatManagerJni.class)
public class ShadowSatManagerJni {
    private String user, pwd;
    private boolean direct;
    private SatManagerJni.OnP2pServiceMonitorHandler handler;
    private final Map<String, JsonObject> links = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void setDebug(String debugFilePath) {
        // the stand-in keeps no debug log
    }

    @Implementation
    protected void init(String licensePath, String physicalAddress) {
    }

    @Implementation
    protected void initSatService(String userName, String secString, String caFilePath, boolean allowDirectPublicStreaming) {
        user = userName;
        pwd = secString;
        direct = allowDirectPublicStreaming;
    }

    @Implementation
    protected void destroySatService() {
        for (String uid : links.keySet().toArray(new String[0])) removeTunnelLink(uid);
        user = null;
        pwd = null;
    }

    @Implementation
    protected String getSatServer() {
        String s = System.getProperty("sat.server");
        return s != null ? s : "127.0.0.1:" + SatServer.get().port() + ":/sat";
    }

    @Implementation
    protected String getOemId() {
        return ask("/sdk/oem").get("oem_id").getAsString();
    }

    @Implementation
    protected String getDeviceEntryList(String filter) {
        return ask("/sdk/devices", "filter", filter, "direct", direct ? "1" : null).toString();
    }

    @Implementation
    protected String startP2pService(SatManagerJni.OnP2pServiceMonitorHandler h, String cacheFilePath) {
        handler = h;
        h.onSignalStateChange(0, 3);
        return "{\"status\":\"success\"}";
    }

    @Implementation
    protected void stopP2pService() {
        for (String uid : links.keySet().toArray(new String[0])) removeTunnelLink(uid);
        if (handler != null) handler.onSignalStateChange(3, 0);
        handler = null;
    }

    @Implementation
    protected String addTunnelLink(String uid) {
        if (handler == null) return "{\"status\":\"fail\"}";
        if (links.containsKey(uid)) return "{\"status\":\"success\"}";
        JsonObject t = ask("/sdk/tunnel", "uid", uid);
        handler.onTunnelLinkStateChange(uid, 0, 1, "", "127.0.0.1", "");
        if (!t.has("ports")) {
            handler.onTunnelLinkStateChange(uid, 1, 0, "", "127.0.0.1", "");
            return "{\"status\":\"fail\"}";
        }
        links.put(uid, t.getAsJsonObject("ports"));
        handler.onTunnelLinkStateChange(uid, 1, 2, t.get("negotiation").getAsString(), "127.0.0.1", "127.0.0.1");
        return "{\"status\":\"success\"}";
    }

    @Implementation
    protected String addTunnelSession(String uid, int targetPort, String targetAddress) {
        JsonObject ports = links.get(uid);
        JsonElement p = ports == null ? null : ports.get(String.valueOf(targetPort));
        // a direct (public stream) listing names the local port itself
        if (p == null && ports != null && ports.entrySet().stream().anyMatch(e -> e.getValue().getAsInt() == targetPort)) p = new JsonPrimitive(targetPort);
        if (p == null) return "{\"status\":\"fail\"}";
        handler.onTunnelSessionStateChange(uid, targetPort, "127.0.0.1", p.getAsInt());
        return "{\"status\":\"success\"}";
    }

    @Implementation
    protected String removeTunnelLink(String uid) {
        if (links.remove(uid) != null && handler != null) {
            handler.onTunnelLinkStateChange(uid, 2, 0, "P2P", "127.0.0.1", "127.0.0.1");
        }
        return "{\"status\":\"success\"}";
    }

    @Implementation
    protected String getGoogleDriveFileList(SatManagerJni.GoogleDriveGetListCallback cb, String type, String clientId,
            String secret, String refreshToken, String uid, String year, String month) {
        JsonObject r = ask("/sdk/drive", "command", "list", "type", type, "client_id", clientId, "refresh_token", refreshToken,
                "uid", uid, "year", year, "month", month);
        if (r.get("status").getAsString().equals("success")) {
            if (r.get("files").getAsString().length() > 0) cb.onNewListGet(r.get("files").getAsString());
            cb.onGetListDone();
            r.remove("files");
        }
        return r.toString();
    }

    @Implementation
    protected void stopGetGoogleDriveFileList() {
        // listings run to the end inside getGoogleDriveFileList, so none is left to stop
    }

    @Implementation
    protected String downloadGoogleDriveFile(String uid, String clientId, String secret, String refreshToken,
            String fileName, String outFilePath) {
        try {
            byte[] b = post("/sdk/drive", "command", "get", "client_id", clientId, "refresh_token", refreshToken,
                    "uid", uid, "file", fileName);
            if (b == null) return "{\"status\":\"fail\",\"error_msg\":\"File not found\"}";
            File f = new File(outFilePath);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) {
                os.write(b);
            }
            return "{\"status\":\"success\"}";
        } catch (Exception e) {
            return "{\"status\":\"fail\",\"error_msg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
    }

    @Implementation
    protected String getGoogleInfo(String clientId, String secret, String refreshToken) {
        return ask("/sdk/drive", "command", "info", "client_id", clientId, "refresh_token", refreshToken).toString();
    }

    private JsonObject ask(String path, String... kv) {
        byte[] b;
        try {
            b = post(path, kv);
        } catch (Exception e) {
            b = null;
        }
        if (b == null) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "fail");
            o.addProperty("error_msg", "Cannot connect to SAT server");
            o.addProperty("error_code", -1);
            return o;
        }
        return JsonParser.parseString(new String(b, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // POSTs the pairs (nulls left out) with the logged-in account; null on a non-200 answer
    private byte[] post(String path, String... kv) throws Exception {
        String[] s = getSatServer().split(":");
        StringBuilder q = new StringBuilder("user=" + enc(user) + "&pwd=" + enc(pwd));
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) q.append('&').append(kv[i]).append('=').append(enc(kv[i + 1]));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + s[0] + ":" + s[1] + s[2] + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(q.toString().getBytes("UTF-8"));
        if (c.getResponseCode() != 200) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    private static String enc(String v) throws Exception {
        return v == null ? "" : URLEncoder.encode(v, "UTF-8");
    }
}
