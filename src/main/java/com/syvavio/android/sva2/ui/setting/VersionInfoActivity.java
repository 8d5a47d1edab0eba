package com.syvavio.android.sva2.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.android.util.FontManager;

public class VersionInfoActivity extends FragmentActivity {
    
    /**
     * Touches counted in the current window; reset to 0 when the window closes or when the history
     * screen opens.
     */
    private int counter;
    private Handler handler = new Handler();
    private boolean isCounting;
    /**
     * Ticks left in the window; set to 3 on the first touch and counted down by the runnable.
     */
    private int countTime;
    private SyvavioMacaronSnackbar snackbar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCounting = false;
        counter = 0;
        countTime = 0;
        
        setContentView(R.layout.activity_version_info);
        UiUtils.hideTopBar(this);
        
        TextView versionTextView = (TextView) findViewById(R.id.version_textview);
        TextView dateTextView = (TextView) findViewById(R.id.date_textview);
        TextView copyrightTextView = (TextView) findViewById(R.id.copyright_textview);
        
        ConfigLoader configLoader = ConfigLoader.getInstance();
        
        String appVersion = configLoader.getString("app.version");
        String appReleaseDate = configLoader.getString("app.release.date");
        String copyrightCompany = configLoader.getString("copyright.company");
        
        versionTextView.setText(R.string.version);
        versionTextView.append(" " + appVersion);
        
        dateTextView.setText(appReleaseDate);
        
        copyrightTextView.setText(R.string.copyright);
        copyrightTextView.append(" " + copyrightCompany);
        
        FontManager fontManager = FontManager.getInstance();
        fontManager.setContext(this);
        
        versionTextView.setTypeface(fontManager.getTypefaceRobotoBold());
        
        dateTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
        
        // Tapping the view five times within a few seconds opens the history screen
        View rootView = findViewById(R.id.info_view);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This is a post-increment, so the old value is compared: counter goes from 0 to 1
                // on the first touch. Because it is reset on reaching 5, it never goes above 5
                // here.
                if (counter++ <= 5) {
                    // Only the first tap of a window arms the timer; isCounting becomes true once
                    // the runnable first runs.
                    if (!isCounting) {
                        countTime = 3;
                        handler.postDelayed(runnable, 1000);
                    }
                    // Reaching 5 cancels the pending ticks, resets all three fields and starts the
                    // history screen. Returning false leaves the event unconsumed.
                    if (counter == 5) {
                        isCounting = false;
                        counter = 0;
                        countTime = 0;
                        handler.removeCallbacks(runnable);
                        Intent intent = new Intent(VersionInfoActivity.this, HistoryActivity.class);
                        startActivity(intent);
                    }
                }
                return false;
            }
        });

        snackbar = new SyvavioMacaronSnackbar(this);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(snackbar.getDvevBroadcastReceiver(),
                SyvavioMacaronSnackbar.getDvevIntentFilter());
        
        if(SyvavioMacaronSnackbarInfo.isVisible()) {
            // Posted so it runs on a later pass of the main looper, after onCreate has returned. A
            // zero countdown picks the untimed showEventSnackbar call; any other value uses the
            // timed variant with that countdown.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    String snackbarUid = SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
                    long snackbarTime = SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();
                    if (snackbarUid != null) {
                        if (snackbarTime != 0L) {
                            snackbar.showEventSnackbarForAPeriod(snackbarUid, snackbarTime);
                        } else {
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
        if(SyvavioMacaronSnackbarInfo.isVisible()) {
            snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(snackbar.getDvevBroadcastReceiver());
    }
    
    /**
     * Worked trace with countTime at 3: the ticks at about 1, 2, 3 and 4 seconds see 3, 2, 1 and
     * 0, none of them below 0, and each reposts. The tick at about 5 seconds sees -1, clears
     * counter and isCounting, and stops. The window therefore lasts about five seconds from the
     * first touch.
     */
    private Runnable runnable = new Runnable() {
        
        @Override
        public void run() {
            if(countTime-- < 0) {
                counter = 0;
                isCounting = false;
                handler.removeCallbacks(runnable);
            } else {
                isCounting = true;
                handler.postDelayed(this, 1000);
            }
        }
    };
}
