/*
 * Shows a launcher screen for opening the device list or a web view, logging out, and viewing or
 * changing a gateway's security mode. On each start, a background thread reads stored device
 * preferences. It then waits for the gateway's web service to get a local port, queries the
 * current mode over HTTP and shows its localized label. Picking a mode in the dialog sends a set
 * command on another thread, then queries the mode again. The query and set methods share the
 * gateway service field filled by getP2pData and return early while it is null, and every view
 * change from a worker thread goes through runOnUiThread.
 */
package com.syvavio.android.sva2.ui.vha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.vha.web.WebViewActivity;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.user.Logout;
import com.syvavio.sat.user.User;
import com.syvavio.util.KeyGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSelectActivity extends Activity {

    /**
     * Request code used when starting WebViewActivity; onActivityResult ignores request codes and
     * acts only on the returned extra.
     */
    public final static int CODE_ACTIVITY_RESULT_WEBVIEWACTIVITY = 79979;
    public final static int CODE_ACTIVITY_RESULT_SATVIEWER = 79980;
    /**
     * Purpose key handed to getSatService to select the gateway's web service.
     */
    private final static String SAT_SERVICE_PURPOSE_WEB = "WBGW";
    /**
     * Local asset page loaded into loadingView so it acts as the loading indicator.
     */
    private static final String gifUrl = "file:///android_asset/iconplayer/loading_icon_player.html";

    /**
     * Set by the onStart thread only when no favorite device is stored but a last-viewed one is,
     * and used as a fallback extra when opening the device list.
     */
    private String lastViewDeviceUid = null;
    private TextView securityModeTextView;
    private WebView loadingView;
    private TextView currentSecurityModeTextView;

    /**
     * Filled by getP2pData; stays null until a gateway offering the web service has been found.
     */
    private SatService gatewayService;
    /**
     * Maps the mode keys used in gateway responses and set commands ("Normal", "Home", and so on)
     * to localized labels.
     */
    private Map<String, String> securityModeMap = new HashMap<>();
    /**
     * Localized labels in dialog order; the dialog's which index selects an entry here.
     */
    private String[] securityModeItems;

    public SyvavioMacaronSnackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive full screen, hide status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        setContentView(R.layout.activity_app_select);

        // ----------------------------------------------------------------
        //  Initialize UI
        // ----------------------------------------------------------------
        TextView logoutButton = (TextView)findViewById(R.id.logout_button);
        Button gotoSvaButton = (Button)findViewById(R.id.goto_sva_button);
        Button gotoHaButton = (Button)findViewById(R.id.goto_ha_button);
        currentSecurityModeTextView = (TextView)findViewById(R.id.current_security_mode_textview);
        securityModeTextView = (TextView)findViewById(R.id.security_mode_textview);
        loadingView = (WebView)findViewById(R.id.loading_webview);
        loadingView.loadUrl(gifUrl);
        // A transparent background lets only the loaded indicator show over the layout.
        loadingView.setBackgroundColor(0x00000000);

        logoutButton.setOnClickListener(onClickListener);
        gotoSvaButton.setOnClickListener(onClickListener);
        gotoHaButton.setOnClickListener(onClickListener);
        currentSecurityModeTextView.setOnClickListener(onClickListener);
        securityModeTextView.setOnClickListener(onClickListener);

        // Initialize security mode map
        String normalMode = getResources().getString(R.string.security_mode_normal);
        String homeMode = getResources().getString(R.string.security_mode_home);
        String awayMode = getResources().getString(R.string.security_mode_away);
        String sleepMode = getResources().getString(R.string.security_mode_sleep);
        String manualMode = getResources().getString(R.string.security_mode_manual);
        // This order fixes the dialog indexes: 0 is normal, 1 home, 2 away, 3 sleep and 4 manual.
        securityModeItems = new String[]{ normalMode, homeMode, awayMode, sleepMode, manualMode };
        securityModeMap.put("Normal", normalMode);
        securityModeMap.put("Home", homeMode);
        securityModeMap.put("Away", awayMode);
        securityModeMap.put("Sleep", sleepMode);
        securityModeMap.put("Manual", manualMode);

        this.snackbar = new SyvavioMacaronSnackbar(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(this.snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());

        // check notification first!
        Bundle args = getIntent().getExtras();
        // When launched from a notification carrying a device uid or firmware-update uid, all
        // extras are forwarded straight to the device list, whose task-clearing launch removes
        // this screen.
        if (args != null) {
            String uid = args.getString("MainActivity.Args.Uid");
            String fwUpdateUid = args.getString("MainActivity.Args.FirmwareUpdate.Uid");
            if (uid != null) {
                gotoSvaDeviceList(args);
            } else if (fwUpdateUid != null) {
                gotoSvaDeviceList(args);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a visible event snackbar before the receiver is removed.
        if (SyvavioMacaronSnackbarInfo.isVisible()) {
            snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(this.snackbar.getDvevBroadcastReceiver());
    }

    @Override
    protected void onStart() {
        super.onStart();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Preferences and the network wait run on a worker thread, so the main thread is
                // never blocked.
                UserPreferences pref = UserPreferences.getDefault();
                String favoriteUid = (String)pref.get(UserPreferences.Key.MY_FAVORITE_DEVICE);
                String lastviewedUid = (String)pref.get(UserPreferences.Key.MY_LASTVIEWED_DEVICE);

                // A stored favorite takes priority, so the last-viewed fallback is kept only when
                // no favorite exists.
                if (favoriteUid == null && lastviewedUid != null) {
                    lastViewDeviceUid = lastviewedUid;
                }

                // This reapplies the immersive flags each time the activity starts, because the
                // system clears them; views change on the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
                    }
                });

                // Get and display P2P data
                boolean gwConnected = getP2pData();
                if (gwConnected) {
                    updateModeUi();
                }
            }
        }).start();
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            int id = view.getId();

            if (id == R.id.goto_sva_button) {

                // Extras from the launching intent win; only when there are none is the
                // last-viewed uid passed under its own key.
                Bundle extra = getIntent().getExtras();
                if (extra == null && lastViewDeviceUid != null) {
                    extra = new Bundle();
                    extra.putString("MainActivity.Args.LastView.Uid", lastViewDeviceUid);
                }

                gotoSvaDeviceList(extra);

            } else if (id == R.id.goto_ha_button) {
                intent.setClass(AppSelectActivity.this, WebViewActivity.class);
                // The result comes back through onActivityResult, which closes this screen if the
                // web view asks for logout.
                startActivityForResult(intent, CODE_ACTIVITY_RESULT_WEBVIEWACTIVITY);

            } else if (id == R.id.logout_button) {
                logout();
            } else if (id == R.id.current_security_mode_textview || id == R.id.security_mode_textview) {
                // Both mode text views open the same item dialog, handled by modeClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(AppSelectActivity.this);
                builder.setItems(securityModeItems, modeClickListener);
                builder.show();
            }
        }
    };

    // Handle the choice made in the security mode dialog
    private DialogInterface.OnClickListener modeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Check which mode was selected
            for (final Map.Entry<String, String> entry : securityModeMap.entrySet()) {
                // The chosen localized label is matched back to its key; for example, which 2
                // picks the away label, giving key "Away", which is sent to the gateway before the
                // mode is re-queried.
                if (entry.getValue().equals(securityModeItems[which])) {
                    // Change security mode
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setSecurityMode(entry.getKey());
                            updateModeUi();
                        }
                    }).start();
                }
            }
        }
    };

    private void gotoSvaDeviceList(Bundle args) {
        Intent intent = new Intent(AppSelectActivity.this, NavigationActivity.class);
        // NEW_TASK with CLEAR_TASK starts the device list in a fresh task, removing this activity
        // and any others in the old task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (args != null) {
            intent.putExtras(args);
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            boolean logout = data.getBooleanExtra("vha.logout", false);
            // Only a returned "vha.logout" extra set to true closes this screen; other results
            // leave it open.
            if (logout)
                finish();
        }
    }

    /**
     * Handle back key event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Only the first back event acts, so a held key does not finish repeatedly; other keys
        // keep default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Finish this activity when user presses back key
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void logout() {
        User user = User.getDefaultUser();
        user.logout();

        // The user session is ended first, then this screen closes and the logout flow starts from
        // this context.
        finish();
        Logout.start(this);
    }

    /**
     * Get P2P data: security mode
     * @return Connect to gateway successfully or not
     */
    private boolean getP2pData() {
        SatManager satManager = SatManager.getInstance();
        // The uids are copied into a list before being iterated.
        List<String> gatewayUidList = new ArrayList<>(satManager.getAllGatewayUids());

        String gatewayUid = "";
        // Get gateway uid
        if (gatewayUidList.size() != 0) {
            // Show loading bar
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });

            // Ends up with the last uid in iteration order, so with several gateways only one is
            // used.
            for (String uid : gatewayUidList) {
                gatewayUid = uid;
            }
        } else {
            return false;
        }

        // Get gateway service from Sat
        gatewayService = satManager.getSatDevice(gatewayUid).getSatService(SAT_SERVICE_PURPOSE_WEB);
        if (gatewayService == null) {
            return false;
        }

        int localPort = gatewayService.localPort;
        // Polls up to 30 times, one second apart; for example, if the port appears after three
        // sleeps, counter reaches 3 and the method returns true.
        int retryTimes = 30;
        // Retry until local port become available
        int counter = 0;
        while (localPort == 0) {
            if (counter == retryTimes) {
                Log.d("getP2pData", "connect to gateway timeout");
                return false;
            }

            try {
                Log.d("getP2pData", "waiting for p2p connection...");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //do nothing
            }
            localPort = gatewayService.localPort;
            counter++;
        }

        return true;
    }

    private void updateModeUi() {
        String currentSecurityMode = getCurrentSecurityMode();
        Log.d("AppSelectActivity.updateModeUi", "update mode ui to " + currentSecurityMode);
        // Results that are not mode keys, such as the empty string or the error texts from
        // parseResponse, find no map entry and give a null label.
        final String text = securityModeMap.get(currentSecurityMode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentSecurityModeTextView.setText(text);

                // dismiss loading bar
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Get current security mode
     * @return Current security mode
     */
    private String getCurrentSecurityMode() {
        // With no gateway service there is nothing to query, so an empty string is returned.
        if (gatewayService == null) {
            return "";
        }
        else {
            // Show loading bar
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });
            // Runs on the caller's thread and blocks until the HTTP reply arrives, so it is called
            // only from worker threads.
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("cmd", "QUERY");

            String ip = gatewayService.localIp;
            int port = gatewayService.localPort;
            // The gateway's web service is reached through the local IP and port recorded on the
            // service object.
            String baseUrl = "http://" + ip + ":" + port + "/cgi-bin/service_info.cgi";
            // No auth parameters are added, so the query is just cmd=QUERY.
            String queryString = makeQueryString(paramMap, false);
            String response = WebRequest.create().setHttpMethod(WebRequest.HttpMethod.GET).sendHttpRequestForResponse(baseUrl, queryString);
            String currentMode = parseResponse(response);
            Log.d("AppSelectActivity.getCurrentSecurityMode", "current mode is " + currentMode);
            return currentMode;
        }
    }

    private void setSecurityMode(String newMode) {
        if (gatewayService != null) {
            Log.d("AppSelectActivity.setSecurityMode", "set mode to " + newMode);
            String ip = gatewayService.localIp;
            int port = gatewayService.localPort;
            String baseUrl = "http://" + ip + ":" + port + "/cgi-bin/service_info.cgi";
            // The query is built by hand without encoding; the values come from the map keys,
            // which are plain words.
            String queryString = "cmd=SET&param1=" + newMode;

            // The reply is not read; updateModeUi queries the mode afterwards to show what the
            // gateway actually reports.
            WebRequest.create().setHttpMethod(WebRequest.HttpMethod.GET).sendHttpRequestForResponse(baseUrl, queryString);
        }
    }

    /**
     * Convert parameter pairs to URL query string
     *
     * @param paramPairs Parameter pairs
     * @param withAuth   Need to add user session or not
     * @return URL query string
     */
    private String makeQueryString(Map<String, String> paramPairs, boolean withAuth) {
        // A null map is replaced so that auth parameters can still be added and an empty query
        // string returned.
        if (paramPairs == null) {
            paramPairs = new HashMap<>();
        }

        if (withAuth) {
            String user = SatManager.getInstance().getUsername();
            String password = SatManager.getInstance().getPassword();

            // The key is the current Unix time in seconds, and the hash is the md5 of username,
            // that key and password joined in that order.
            Long key = System.currentTimeMillis() / 1000;
            String hash = KeyGenerator.md5(user + key.toString() + password);

            paramPairs.put("user", user);
            paramPairs.put("key", key.toString());
            paramPairs.put("hash", hash);
        }

        List<String> retList = new ArrayList<>();
        // Pairs follow HashMap iteration order, so parameter order in the string is not fixed.
        for (Map.Entry<String, String> entry : paramPairs.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // Only values are encoded; keys are added as given, and if encoding fails the raw
                // value is kept.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }

            retList.add(key + "=" + value);
        }

        return StringUtils.join(retList, "&");
    }

    /**
     * Parse gateway response to mode name
     *
     * @param response gateway response
     * @return current mode: Normal, Home, Away, Sleep, Manual
     */
    private String parseResponse(String response){
        // The method never returns null: a null response and a parse failure each map to a fixed
        // description string.
        String currentMode = "";
        if (response == null){
            currentMode = "Null response";
        }else {
            try {
                // Parse JSONArray
                JSONObject jsonObject = new JSONObject(response);
                JSONArray serviceInfo = jsonObject.getJSONArray("serivce_info");

                // Find current mode
                for(int i = 0; i < serviceInfo.length(); i++){
                    JSONObject object = serviceInfo.getJSONObject(i).getJSONObject("mode");
                    String status = object.getString("status");
                    // Current mode is enable
                    if(status.equals("enable")){
                        currentMode = object.getString("type");
                    }
                }
            }catch (JSONException e){
                // Any missing key or wrong type in the JSON ends up here, replacing any mode found
                // earlier.
                currentMode = "Incorrect format of response";
            }
        }
        return currentMode;
    }

    private int getScreenHeight(){
        // Fills the metrics from the default display of the application's window manager and
        // returns its height in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.heightPixels;
    }
}
