/*
 * Keeps one shared instance that holds the system connectivity service and answers whether an
 * active network is connected. Callers must call setContext on the instance before
 * networkIsConnected, since the service reference is only assigned there.
 */
package com.syvavio.android.sva2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvavio.android.util.FontManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConnectionTool {

    private static final Logger logger = LoggerFactory.getLogger(FontManager.class);
    private static boolean isContextSet = false;
    private static NetworkConnectionTool instance = null;

    private ConnectivityManager connectivityManager;

    public static NetworkConnectionTool getInstance() {
        synchronized (FontManager.class) {
            if (instance == null) {
                instance = new NetworkConnectionTool();
            } else {
                // Only later calls log this, because the first call creates the instance without
                // checking whether a context was set.
                if (!isContextSet) {
                    logger.error("Context == null, set NetworkConnectionTool context before get typefaces.");
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        isContextSet = true;
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    public boolean networkIsConnected() {
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // When there is no active network the result is null, and that counts as not connected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

}
