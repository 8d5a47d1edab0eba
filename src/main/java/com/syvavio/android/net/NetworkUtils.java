package com.syvavio.android.net;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    /** What newer Android answers instead of the real Wi-Fi address. */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * The phone's MAC as "aa:bb:cc:dd:ee:ff": the Wi-Fi one, else that of wlan0 or of the first
     * interface that has one; null when none is found.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        String mac = (info == null) ? null : info.getMacAddress();
        if (mac != null && !mac.equals(HIDDEN_MAC)) {
            return mac.toLowerCase();
        }
        mac = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                }
                if (ni.getName().equals("wlan0")) {
                    return sb.toString();
                }
                if (mac == null) {
                    mac = sb.toString();
                }
            }
        } catch (SocketException e) {
            // no interfaces to read
        }
        return mac;
    }
}
