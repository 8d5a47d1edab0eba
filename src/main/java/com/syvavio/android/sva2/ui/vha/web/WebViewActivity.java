/*
 * Hosts a local HTML page in a JavaScript-enabled WebView and keeps it in step with the account's
 * web-gateway services. fetchGatewayList drops the current list and starts GetDeviceListAsyncTask.
 * Its success callback collects each gateway's web-gateway SatService, moves the observer to the
 * new set, and sends the page either the full list on a first load or added and deleted entries.
 * Each observed service reports tunnel changes through serviceObserver, which pushes a status
 * message on the UI thread. Every message reaches the page as a URL built by WebViewMessageBuilder
 * and loaded into the same WebView.
 */
package com.syvavio.android.sva2.ui.vha.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VHA web UI: a web page that lists the account's gateways and talks to each over its P2P
 * "WBGW" tunnel. The page calls in through WebViewJavaScriptInterface; this activity answers
 * through WebViewMessageBuilder's "javascript:" URLs.
 */
public class WebViewActivity extends Activity implements GetDeviceListAsyncTask.Callback {

    /**
     * Per-gateway connection state sent to the page; getValue gives 0, 1 or 2 for offline, online
     * and P2P connected.
     */
    public enum DeviceStatus {
        offline(0),
        online(1),
        p2p_connected(2);

        private final int value;

        DeviceStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(WebViewActivity.class);
    private static final String PAGE_URL = "file:///android_asset/vha/index.html";
    private static final String BRIDGE_NAME = "nativePlatform";
    /**
     * onActivityResult checks the login state only for results carrying this request code.
     */
    static final int CODE_ACTIVITY_RESULT_SETTINGS = 5566;

    private final WebViewMessageBuilder messageBuilder = new WebViewMessageBuilder();
    /**
     * Observed web-gateway services from the last successful fetch. It is null before the first
     * fetch and after fetchGatewayList, and while it is null the next success sends the full list
     * rather than a diff.
     */
    private List<SatService> gatewayServices;
    private WebView webView;
    /**
     * This is false for the onResume right after onCreate, so that first resume doesn't fetch; it
     * is set to true there, so every later resume fetches again.
     */
    private boolean refreshOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the settings screen shows its gateway rows while this mode is on
        ((MainApplication) getApplication()).isVHA = true;

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The page reaches WebViewJavaScriptInterface as the global object named by BRIDGE_NAME.
        webView.addJavascriptInterface(WebViewJavaScriptInterface.create(this), BRIDGE_NAME);
        webView.loadUrl(PAGE_URL);
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the settings or the add-gateway screen: tell the page what changed
        if (refreshOnResume && !isFinishing()) {
            new GetDeviceListAsyncTask(this).execute();
        }
        refreshOnResume = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes serviceObserver from every listed service so they stop calling into this
        // destroyed activity.
        observeServices(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the stored username decides here; resultCode is not looked at.
        if (requestCode == CODE_ACTIVITY_RESULT_SETTINGS
                && UserPreferences.getDefault().get(UserPreferences.Key.USERNAME) == null) {
            // logged out in the settings
            setResult(RESULT_OK, new Intent().putExtra("vha.logout", true));
            finish();
        }
    }

    public void onBeforeNavigate(String url) {
        logger.debug("Page navigates to {}", url);
    }

    public void showErrorDialog(final String errorMsg) {
        // Dialogs must be built on the UI thread, and this method can be called from the page's
        // bridge thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(WebViewActivity.this).setMessage(errorMsg)
                        .setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    public void fetchGatewayList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the page asked for the whole list
                observeServices(false);
                gatewayServices = null;
                new GetDeviceListAsyncTask(WebViewActivity.this).execute();
            }
        });
    }

    @Override
    public void onGetListSuccess() {
        SatManager satManager = SatManager.getInstance();
        List<SatService> services = new ArrayList<SatService>();
        // Gateways without a web-gateway service are left out, so the page never hears of them.
        for (String uid : satManager.getAllGatewayUids()) {
            SatService service = satManager.getSatDevice(uid).getSatService(SatService.SAT_SERVICE_PURPOSE_WEB_GATEWAY);
            if (service != null) {
                services.add(service);
            }
        }

        // The previous list is kept for the diff. The observer moves from the old services to the
        // new ones before any message is sent.
        List<SatService> oldServices = gatewayServices;
        observeServices(false);
        gatewayServices = services;
        observeServices(true);

        if (oldServices == null) {
            webView.loadUrl(messageBuilder.composeReceivedDeviceList(services));
        } else {
            // Diff by uid: with old {A, B} and new {B, C}, the page gets one added message for C
            // and one deleted message for A.
            for (SatService service : services) {
                if (findByUid(oldServices, service.satDevice.uid) == null) {
                    webView.loadUrl(messageBuilder.composeAddedDevice(service));
                }
            }
            for (SatService service : oldServices) {
                if (findByUid(services, service.satDevice.uid) == null) {
                    webView.loadUrl(messageBuilder.composeDeletedDevice(service));
                }
            }
        }
    }

    @Override
    public void onGetListFail() {
        // A failed fetch leaves the current list and its observers as they were; the page gets
        // only a timeout message.
        webView.loadUrl(messageBuilder.composeGetDeviceListTimeout());
    }

    /**
     * Linear search on the device uid; the null it returns when nothing matches is how the diff
     * spots additions and removals.
     */
    private static SatService findByUid(List<SatService> services, String uid) {
        for (SatService service : services) {
            if (service.satDevice.uid.equals(uid)) {
                return service;
            }
        }
        return null;
    }

    private void observeServices(boolean observe) {
        // Nothing to do before the first list, or right after fetchGatewayList has cleared it.
        if (gatewayServices == null) {
            return;
        }
        for (SatService service : gatewayServices) {
            if (observe) {
                service.addObserver(serviceObserver);
            } else {
                service.deleteObserver(serviceObserver);
            }
        }
    }

    // tunnel changes arrive off the UI thread
    private Observer serviceObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            SatService service = (SatService) observable;
            // Tunnel state ranks first: a connected service reports p2p_connected, and otherwise
            // the device's online flag picks online or offline.
            DeviceStatus status = service.isConnected() ? DeviceStatus.p2p_connected
                    : (service.satDevice.isOnline() ? DeviceStatus.online : DeviceStatus.offline);
            final String message = messageBuilder.composeDeviceP2pStatusChange(service, status);
            // The message is composed on the notifying thread and only the load is posted, because
            // WebView calls must run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(message);
                }
            });
        }
    };
}
