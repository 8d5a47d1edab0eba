/*
 * Hosts a local HTML page in a full-screen WebView and bridges its script to one camera. The page
 * calls methods through the IvsJsInterface object exposed as "android". Device commands and
 * snapshot requests go through DeviceClient with the script's command id as tag, and the two
 * callbacks answer by calling window.Service.resolveRequest or rejectRequest with that same id.
 * Snapshots are scaled to the window width at 16:9 and returned as a base64 JPEG data URL inside
 * JSON. The back key goes to the page while the WebView has history.
 */
package com.syvavio.android.sva2.ui.option;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceHttpRequestForInputStream;
import com.syvavio.sat.dm.DeviceModuleCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IvsActivity extends Activity {

    public static final String IVS_ACTIVITY_ARGS_DEVICE_ID = "IvsActivity.Args.DeviceId";
    
    private static final Logger logger = LoggerFactory.getLogger(IvsActivity.class);
    
    private SyvavioMacaronSnackbar snackbar;

    private String deviceId;

    private WebView webView;

    private SatDevice device;

    private SatService snapshotService;
    
    private LoadingView loadingView;
    
    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queuing another.
     */
    private Toast toast = null;
    
 // This callback will be passed to cameraCommand(String, String)
    private DeviceClient.CommandCallback jsCommandCallback = new DeviceClient.CommandCallback() {
        
        @Override
        public void onExecuteFinished(String commandId, Object commandResult) {
            // the camera ends its answer with a line break
            String doneResult = commandResult != null ? ((String) commandResult).trim() : null;
            boolean succeeded;
            String result;
            // Null, empty or "false" after trimming counts as failure with a fixed message. For
            // example, "OK\n" trims to "OK" and is resolved with that text.
            if (doneResult == null || doneResult.equals("false") || doneResult.equals("")) {
                result = "Data saves failed";
                succeeded = false;
            } else {
                succeeded = true;
                result = doneResult;
            }
            sendResultToWebView(commandId, succeeded, result);
        }

        @Override
        public void onErrorOccurred(String tag, String message, int errorCode) {
            // The tag is the commandId set in cameraCommand, so the page can still match the
            // rejection to its request.
            sendResultToWebView(tag, false, message);
        }
    };
    
    // This callback will be passed to cameraCapture(String)
    private DeviceClient.CommandCallback getInputStreamCallback = new DeviceClient.CommandCallback() {

        @Override
        public void onExecuteFinished(String commandId, Object commandResult) {

            // A null stream, or one BitmapFactory cannot decode, leaves image null and rejects the
            // request with "Unknown error".
            InputStream inputStream = (InputStream) commandResult;
            Bitmap image = null;
            boolean isOk = false;
            String resultString = "Unknown error";
            if (inputStream != null) {
                image = BitmapFactory.decodeStream(inputStream);
                try {
                    // A failure to close is ignored, because the bitmap has already been read.
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            if (image != null) {
                int width = getWindow().getDecorView().getWidth();
                // The height comes from the width alone, whatever the source aspect. For example,
                // a width of 1080 gives 1080*9/16 = 9720/16 = 607 with integer division.
                int height = width * 9 / 16;
                image = Bitmap.createScaledBitmap(image, width, height, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 100. The compressed bytes fill the base64 payload that follows.
                image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                byte[] imageBytes = baos.toByteArray();
                String imageString = "data:image/jpeg;base64,";
                // Base64.DEFAULT wraps lines, and JSONObject escapes those line breaks when the
                // object is serialized below.
                imageString += Base64.encodeToString(imageBytes, Base64.DEFAULT);
                
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("imageUrl", imageString);
                    // The success payload has the form {"imageUrl":"data:image/jpeg;base64,..."}.
                    resultString = jsonObject.toString();
                    isOk = true;
                } catch (JSONException e) {
                    resultString = "JSONException";
                }
                
            }
            
            sendResultToWebView(commandId, isOk, resultString);
        }

        @Override
        public void onErrorOccurred(String tag, String message, int errorCode) {
            sendResultToWebView(tag, false, message);
        }

    };
        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        setTitle(R.string.ivs);
        Bundle bundle = this.getIntent().getExtras();

        deviceId = bundle.getString(IVS_ACTIVITY_ARGS_DEVICE_ID);
        loadingView = new LoadingView(this);
        SatManager satManager = SatManager.getInstance();
        device = satManager.getSatDevice(deviceId);
        // The URL path of the "WBSS" service is the snapshot address that cameraCapture requests.
        // It is dereferenced there without a check.
        snapshotService = device.getSatService("WBSS");
        setupWebview();
        
        snackbar = new SyvavioMacaronSnackbar(this);
        this.registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());
        if(SyvavioMacaronSnackbarInfo.isVisible()){
        new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String snackbarUid =SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
                    long snackbarTime =SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();
                    if(snackbarUid != null){
                        if(snackbarTime != 0){
                            snackbar.showEventSnackbarForAPeriod(snackbarUid,snackbarTime);
                        }else{
                            snackbar.showEventSnackbar(snackbarUid);
                        }
                    }
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView along with the activity.
        webView.destroy();
        if(SyvavioMacaronSnackbarInfo.isVisible()){
        snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(snackbar.getDvevBroadcastReceiver());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebview() {
        WebSettings settings = webView.getSettings();
        // The page needs JavaScript for the bridge, and DOM and database storage for its own saved
        // data.
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets scripts loaded from file: URLs read other file: URLs and, with universal access,
        // content from any origin. The page itself is loaded from the asset folder below.
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccessFromFileURLs(true);

        // Database storage lives in an "ivs-setting" folder under the app's storage directory,
        // which is created when it is missing.
        File settingFolder = new File(StorageCenter.getDefault().STORAGE_DIR, "ivs-setting");
        if (!settingFolder.exists()) {
        settingFolder.mkdirs();
        }

        settings.setDatabasePath(settingFolder.getPath());
        IvsJsInterface ivsJsInterface = new IvsJsInterface(this);
        // Page script reaches every @JavascriptInterface method of this object as window.android.
        webView.addJavascriptInterface(ivsJsInterface, "android");

        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to the debug log. Returning true marks the message as
                // handled.
                logger.debug("webview console : {}", consoleMessage.message());
                return true;
            }
        });
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation is loaded in this same WebView rather than handed to another
                // app.
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Builds a new DeviceClient for each call. The commandId travels as the tag and comes back to
     * jsCommandCallback. IvsJsInterface calls this on a thread of its own.
     */
    public void cameraCommand(String commandId, String command) {
        DeviceClient deviceClient = new DeviceClient(device);
        DeviceModuleCommand dmCommand = new DeviceModuleCommand(command);
        dmCommand.setTag(commandId).setCommandCallback(jsCommandCallback);
        
        deviceClient.invoke(dmCommand);
    }
    
    public void cameraCapture(String commandId) {
        
        DeviceClient deviceClient = new DeviceClient(device);

        // Fetches the snapshot service's path as a raw stream, which getInputStreamCallback
        // decodes.
        DeviceHttpRequestForInputStream deviceHttpRequestForInputStream = new DeviceHttpRequestForInputStream(snapshotService.urlPath);
        deviceHttpRequestForInputStream.setTag(commandId).setCommandCallback(getInputStreamCallback);
        deviceClient.invoke(deviceHttpRequestForInputStream);
    }

    public void showLoading(boolean isShow) {
        if (isShow) {
            loadingView.show();
        }else{
            loadingView.dismiss();
        }
    }
    public void showToast(String toastMessage) {
        if(toast == null){
            toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
        }else{
            toast.setText(toastMessage);
        }
        toast.show();
    }
    public void close() {
        finish();
    }
    /**
     * Answers at once with the default locale as JSON. For example, a US English locale gives
     * {"locale":"en_US"}.
     */
    public void getInfo(String commandId) {
       String locale = Locale.getDefault().toString();
       JSONObject infoObject = new JSONObject();
       try{
       infoObject.put("locale", locale);
       }catch(JSONException e){
           
       }
       
       logger.error("Device locale : {}", locale);
       sendResultToWebView(commandId, true, infoObject.toString());
    }
    private void sendResultToWebView(String commandId, boolean isOk, String resultString) {
        // An empty result becomes "{}" on success and "" on failure, so resolveRequest always gets
        // an object.
        resultString = resultString != null ? resultString.trim() : null;
        if (resultString == null || resultString.equals("")) {
            resultString = isOk ? "{}" : "";
        }
        final String injectFunctionString;
        if (isOk) {
            injectFunctionString = "resolveRequest";
        } else {
            injectFunctionString = "rejectRequest";
        }

        // The device's text goes in as a script literal: JSON it sends is written out again, other text is quoted.
        String resultValue;
        try {
            Object value = new JSONTokener(resultString).nextValue();
            // Only a JSON object or array is written out raw. A number, boolean or bare word is
            // quoted, so "42" arrives as the string "42". For example, id "c1" with {"a":1} gives
            // javascript: window.Service.resolveRequest("c1", {"a":1});
            resultValue = value instanceof JSONObject || value instanceof JSONArray ? value.toString() : JSONObject.quote(resultString);
        } catch (JSONException e) {
            resultValue = JSONObject.quote(resultString);
        }
        // "%" is escaped as \u0025, so the javascript: address does not decode it
        final String urlString = ("javascript: window.Service." + injectFunctionString + "(" + JSONObject.quote(commandId) + ", " + resultValue + ");").replace("%", "\\u0025");
        if (webView != null) {
            // Callbacks can arrive off the UI thread, but the WebView must be driven from it, so
            // the load is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webView != null){
                        webView.loadUrl(urlString);
                    }
                    
                }
            });
        }

    }
    



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. The page handles it while the WebView has history;
        // otherwise the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.loadUrl("javascript: window.Service.goBack()");
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a timeout dialog on the UI thread, and its OK button finishes the activity.
     */
    private void showErrorDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(IvsActivity.this).create();
                alertDialog.setMessage(getResources().getString(R.string.connection_timeout));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      finish();
                        
                    }
                });
                alertDialog.show();
            }
        });
          
    }
    
    

}
