/*
 * Shows read-only details for one camera, found by the id passed in the launching intent. The MAC
 * address always fills the first label/value row. Firmware version and model name fill the second
 * and third rows when they are non-empty, and the model moves up to row two when there is no
 * firmware version; unused rows are hidden. A snackbar broadcast receiver is registered in
 * onCreate, which also re-shows any event snackbar that is still marked visible, and it is
 * unregistered in onDestroy.
 */
package com.syvavio.android.sva2.ui.option;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;

public class CameraDeviceInfoActivity extends FragmentActivity{
    public static final String DEVICE_INFO_ACTIVITY_ARGS_DEVICE_ID = "DeviceInfoActivity.Args.DeviceId";

    private SyvavioMacaronSnackbar     snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_device_info);

        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras holding this key, because getExtras() returns null when
        // there are none and this line would then throw.
        String deviceId = bundle.getString(DEVICE_INFO_ACTIVITY_ARGS_DEVICE_ID);

        SatManager satManager = SatManager.getInstance();
        // The device is dereferenced below without a null check, so the id must match a device
        // that SatManager already holds.
        SatDevice device = satManager.getSatDevice(deviceId);
        
        setTitle(R.string.device_info);
        TextView title1 = (TextView) findViewById(R.id.title1);
        TextView detail1 = (TextView) findViewById(R.id.detail1);
        TextView title2 = (TextView) findViewById(R.id.title2);
        TextView detail2 = (TextView) findViewById(R.id.detail2);
        View view2 = findViewById(R.id.view2);
        TextView title3 = (TextView) findViewById(R.id.title3);
        TextView detail3 = (TextView) findViewById(R.id.detail3);
        View view3 = findViewById(R.id.view3);
        
        title1.setText(R.string.device_info_mac_addr);
        detail1.setText(device.macAddress);

        // An empty string counts as absent. For example, a modelVersion of "2.1" with an empty
        // model gives row two as firmware "2.1" and hides row three.
        if (device.modelVersion != null && !device.modelVersion.equals("")) {
            title2.setText(R.string.device_info_fw_version);
            detail2.setText(device.modelVersion);
            view2.setVisibility(View.VISIBLE);
            if (device.model != null && !device.model.equals("")) {
                title3.setText(R.string.device_info_model_name);
                detail3.setText(device.model);
                view3.setVisibility(View.VISIBLE);
            }else{
                title3.setVisibility(View.GONE);
                detail3.setVisibility(View.GONE);
                view3.setVisibility(View.GONE);
            }
        }else{
            // With no firmware version, a non-empty model takes row two and row three is always
            // hidden.
            if (device.model != null && !device.model.equals("")) {
                title2.setText(R.string.device_info_model_name);
                detail2.setText(device.model);
                view2.setVisibility(View.VISIBLE);
                title3.setVisibility(View.GONE);
                detail3.setVisibility(View.GONE);
                view3.setVisibility(View.GONE);
            }else{
                // Neither value is present, so only the MAC address row stays visible.
                title2.setVisibility(View.GONE);
                detail2.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
                title3.setVisibility(View.GONE);
                detail3.setVisibility(View.GONE);
                view3.setVisibility(View.GONE);
            }
        }
        
        snackbar = new SyvavioMacaronSnackbar(this);
        // Registering here pairs with the unregisterReceiver call in onDestroy; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        this.registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());
        if(SyvavioMacaronSnackbarInfo.isVisible()){
        // Posting to the main-thread Handler runs the snackbar after onCreate returns, once the
        // content view is in place.
        new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String snackbarUid =SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
                    long snackbarTime =SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();
                    if(snackbarUid != null){
                        // A countdown of 0 shows the snackbar with no time limit. Any other value
                        // passes that remaining time to showEventSnackbarForAPeriod.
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
        // The snackbar is dismissed only when the shared info still marks it visible. The receiver
        // is unregistered either way.
        if(SyvavioMacaronSnackbarInfo.isVisible()){
        snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(snackbar.getDvevBroadcastReceiver());
    }
}
