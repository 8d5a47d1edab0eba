// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Play services GCM): the registration id is
// "<base64url(package)>.<sha1(package, sender ids)>"; messages arrive as the ordered broadcast
// com.google.android.c2dm.intent.RECEIVE, whose extra "message_type" (absent for a data message) gives the type.
// The push server hands a message for a registration id to deliver, which sends that broadcast to the app holding it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final Map<String, Context> registered = new ConcurrentHashMap<>();
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String app = context.getPackageName();
        String id = GoogleAuthUtil.token(app, String.join(",", senderIds));
        registered.put(id, context);
        return id;
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    // GCM's delivery of a data message to the app registered under this id; false when no app holds it
    public static boolean deliver(String registrationId, Map<String, String> data) {
        Context app = registered.get(registrationId);
        if (app == null) {
            return false;
        }
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        app.sendOrderedBroadcast(intent, null);
        return true;
    }
}
