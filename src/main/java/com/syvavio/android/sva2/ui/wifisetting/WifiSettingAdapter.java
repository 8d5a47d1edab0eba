/*
 * Adapts a list of string maps to single-line rows, binding each map's value under the given key
 * to the platform's text1 view.
 */
package com.syvavio.android.sva2.ui.wifisetting;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * The SSID list: row N shows rows.get(N).get(key).
 */
public class WifiSettingAdapter extends SimpleAdapter {

    public WifiSettingAdapter(Context context, List<HashMap<String, String>> rows, String key) {
        super(context, rows, android.R.layout.simple_list_item_1, new String[] { key },
                new int[] { android.R.id.text1 });
    }
}
