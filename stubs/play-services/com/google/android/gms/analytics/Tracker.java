// Stand-in for com.google.android.gms.analytics.Tracker (Play services): each hit is kept in the list "hits"; nothing is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    final int configResId;
    final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(int configResId, String trackingId) {
        this.configResId = configResId;
        if (trackingId != null) {
            fields.put("&tid", trackingId);
        }
    }

    public synchronized void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        hits.add(hit);
    }
}
