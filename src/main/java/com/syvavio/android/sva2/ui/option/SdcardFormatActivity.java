/*
 * Shows a camera device's SD card status and its free and total space, and lets the user format
 * the card after confirming in a dialog. onCreate looks up the device through SatManager using the
 * id from the intent extras. It then sends an SD_STATUS command whose callback parses the JSON
 * reply and posts the text to the two TextViews on the UI thread. The format button opens a
 * NoticeDialogFragment. Its positive listener sends SD_FORMAT and closes the screen, and its
 * negative listener does nothing. A snackbar broadcast receiver is registered in onCreate and
 * unregistered in onDestroy, and an event snackbar still marked visible is shown again on this
 * screen.
 */
package com.syvavio.android.sva2.ui.option;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.dialog.NoticeDialogFragment;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.android.sva2.util.UnitConversion;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceSDFunctionCommand;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdcardFormatActivity extends FragmentActivity {
    private static final Logger logger = LoggerFactory.getLogger(SdcardFormatActivity.class);
    public static final String DEVICE_ID = "SdcardFormatActivity.Args.DeviceId";

    private SatDevice satDevice;
    private SatManager satmanager;
    private TextView sdStatus;
    private TextView sdStorage;
    private SyvavioMacaronSnackbar snackbar;

    /**
     * Sends SD_FORMAT with no callback set, so no reply is handled here; finish() runs straight
     * after invoke, so the screen closes without waiting for the format result.
     */
    private NoticeDialogFragment.OnDialogListener formatpositiveListener = new NoticeDialogFragment.OnDialogListener() {
        @Override
        public void onClick() {
            DeviceSDFunctionCommand deviceSDformatCommand = new DeviceSDFunctionCommand(DeviceSDFunctionCommand.SDAction.SD_FORMAT);
            DeviceClient deviceClient = satDevice.getDeviceClient();
            deviceClient.invoke(deviceSDformatCommand);
            finish();

        }
    };

    /**
     * Cancelling does nothing here; the format command is sent only from the positive listener.
     */
    private NoticeDialogFragment.OnDialogListener formatnegativeListener = new NoticeDialogFragment.OnDialogListener() {
        @Override
        public void onClick() {

        }
    };

    
    /**
     * Attached only to the SD_STATUS command sent in onCreate.
     */
    private DeviceClient.CommandCallback commandCallback = new DeviceClient.CommandCallback() {
        @Override
        public void onExecuteFinished(String tag, Object result) {
            // The result is expected to be a JSON string with sd_status, sd_free_space and
            // sd_total_space; a missing key throws JSONException, which is printed, and both views
            // keep their layout text.
            String sdStatusJsonString = (String) result;
            try {
                JSONObject sdObject = new JSONObject(sdStatusJsonString);
                final String sdStatusString = sdObject.getString("sd_status");
                String sdFree = UnitConversion.computeFormattedSize(sdObject.getDouble("sd_free_space"));
                String sdTotal = UnitConversion.computeFormattedSize(sdObject.getDouble("sd_total_space"));
                // Shown as "free / total", each part formatted by
                // UnitConversion.computeFormattedSize.
                final String sdStorageInfo = sdFree + " / " + sdTotal;
                // The callback may arrive off the main thread, so the view updates are posted to
                // the UI thread.
                SdcardFormatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sdStatus.setText(sdStatusString);
                        sdStorage.setText(sdStorageInfo);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }

        @Override
        public void onErrorOccurred(String tag, String message, int errorCode) {
            logger.debug("Client No response");
        }

    };
    
    /**
     * Must run before any getDeviceClient call, which is why onCreate calls it before building the
     * status command.
     */
    private void initSatDevice(String deviceid) {
        satmanager = SatManager.getInstance();
        satDevice = satmanager.getSatDevice(deviceid);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getIntent().getExtras();
        // The DEVICE_ID extra is required; with no extras, args is null and this line throws.
        final String deviceId = args.getString(DEVICE_ID);
        initSatDevice(deviceId);
        setContentView(R.layout.activity_sdcard_format);
        setTitle(R.string.format_sd_card);
        this.sdStatus = (TextView)findViewById(R.id.sd_status);
        this.sdStorage = (TextView)findViewById(R.id.sd_storage);
        
        Button sdformatButton = (Button)findViewById(R.id.formatButton);
        
        // The status request is sent once, when the screen is created; the reply is handled by
        // commandCallback.
        DeviceSDFunctionCommand deviceSDstatusCommand = new DeviceSDFunctionCommand(DeviceSDFunctionCommand.SDAction.SD_STATUS);
        DeviceClient deviceClient = satDevice.getDeviceClient();
        deviceSDstatusCommand.setCommandCallback(commandCallback);
        deviceClient.invoke(deviceSDstatusCommand);
        
        
        sdformatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeDialogFragment formatSDdialog = 
                        NoticeDialogFragment.newFragment(R.string.format_button_message,formatpositiveListener,formatnegativeListener);
                formatSDdialog.show(getSupportFragmentManager(), "");
            }
        });
        snackbar = new SyvavioMacaronSnackbar(this);
        // Registration here is paired with unregisterReceiver in onDestroy.
        registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());
        // Re-shows an event snackbar after layout via Handler.post: with the stored countdown if
        // it is non-zero, otherwise without one; nothing is shown when no uid is stored.
        if (SyvavioMacaronSnackbarInfo.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String uid = SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
                    long time = SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();
                    if (uid != null) {
                        if (time != 0) {
                            snackbar.showEventSnackbarForAPeriod(uid, time);
                        } else {
                            snackbar.showEventSnackbar(uid);
                        }
                    }
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The visible snackbar is dismissed before the receiver is unregistered.
        if (SyvavioMacaronSnackbarInfo.isVisible()) {
            snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(snackbar.getDvevBroadcastReceiver());
    }
}
