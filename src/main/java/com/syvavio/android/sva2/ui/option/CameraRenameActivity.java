/*
 * Lets the user rename a camera. The current name from the intent prefills an edit box, and Apply
 * checks the new name against a fixed pattern before sending it to the web client on a new thread.
 * On success, every service of the cached device takes the new name and the result is RENAME_OK.
 * On failure, the result is RENAME_CANCEL_OR_FAIL and a timeout toast is shown. The activity
 * finishes after any completed web call, and it handles the snackbar receiver the same way as the
 * other option screens.
 */
package com.syvavio.android.sva2.ui.option;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.android.ui.MacaronToast;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.user.User;

import java.util.regex.Pattern;

public class CameraRenameActivity extends FragmentActivity {
    private static final Pattern  PATTERN_DEVICE_NAME             = Pattern.compile("[\\u4e00-\\u9fa5 a-zA-Z0-9_-]{1,32}");
    public static final String    DEVICE_ID                       = "device_id";
    public static final String    DEVICE_NAME                     = "device_name";
    /**
     * Returning with back without applying leaves the default RESULT_CANCELED, which is also 0, so
     * the caller sees the same code as a failed rename.
     */
    public static final int       RENAME_CANCEL_OR_FAIL           = 0;
    public static final int       RENAME_OK                       = 1;
    
  private SyvavioMacaronSnackbar     snackbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_camera);
        setTitle(R.string.rename_device);
        Bundle bundle = getIntent().getExtras();
        final String oldName = bundle.getString(DEVICE_NAME);
        final String deviceId = bundle.getString(DEVICE_ID);

        final EditText newNameEditText = (EditText) this.findViewById(R.id.newnameEditText);
        final TextView errorMsg = (TextView) this.findViewById(R.id.errorMsg);
        final Button applybutton = (Button)this.findViewById(R.id.applyButton);
        
        // Prefills the box so the user edits the current name rather than typing it again.
        newNameEditText.append(oldName);
        
        applybutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String newName = newNameEditText.getText().toString();
                // An invalid name only shows the error text. Nothing is sent and the screen stays
                // open.
                if (!validateDeviceName(newName)) {
                    errorMsg.setText(R.string.invalid_device_name);
                } else {
                    // The overlay is sized to the full screen height and stays up until the worker
                    // posts its dismiss.
                    final LoadingView loadingView = new LoadingView(CameraRenameActivity.this,0,getScreenHeight());
                    loadingView.show();
                    // The web call runs on a new thread, not on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final SatWebClient satWebClient = SatWebClient.getInstance();
                            final boolean isSuccess = satWebClient.renameCamera(deviceId, newName);
                            if (isSuccess) {
                                final SatManager satManager = SatManager.getInstance();
                                SatDevice satDevice = satManager.getSatDevice(deviceId);
                                // Every service of the cached device gets the new name, so the
                                // in-memory copy matches what was sent.
                                for (SatService satService : satDevice.getSatServices()) {
                                    satService.name = newName;
                                }
                                // The result is set before finish() so the caller receives it.
                                setResult(RENAME_OK);
                            } else {
                                setResult(RENAME_CANCEL_OR_FAIL);
                            }
                            // View work is posted back to the UI thread. finish() follows right
                            // after the post, so the dismiss and the toast run while the activity
                            // is finishing.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    loadingView.dismiss();
                                    if (!isSuccess) {
                                        MacaronToast macaronToast = new MacaronToast(CameraRenameActivity.this);
                                        macaronToast.showToast(true, CameraRenameActivity.this.getString(R.string.connection_timeout));
                                    }
                                }

                            });
                            finish();

                        }

                    }).start();
                }
            }

        });
        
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
        
        //Setting background color
        View renameLayout = this.findViewById(R.id.renameLayout);
        // Reads the user's "bgstylecolor" setting as the layout's background colour.
        int bgColor = User.getCustomColor(this, "bgstylecolor");
        renameLayout.setBackgroundColor(bgColor);

    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(SyvavioMacaronSnackbarInfo.isVisible()){
        snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(snackbar.getDvevBroadcastReceiver());
    }

    private boolean validateDeviceName(String name) {
        return PATTERN_DEVICE_NAME.matcher(name).matches();
    }

    /**
     * Returns the default display's height in pixels from its metrics, which gives the loading
     * overlay its height.
     */
    private int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;

    }
}
