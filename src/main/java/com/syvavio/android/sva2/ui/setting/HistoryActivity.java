/*
 * Shows a bundled text asset in one TextView with the Roboto Regular typeface while keeping the
 * shared event snackbar on screen. onCreate reads the asset through loadTextFile. It then
 * registers the snackbar's broadcast receiver and, if the shared snackbar info reports a visible
 * snackbar, shows it again. onDestroy undoes this by dismissing a visible snackbar and
 * unregistering the receiver registered in onCreate, so the two calls must stay paired.
 */
package com.syvavio.android.sva2.ui.setting;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.android.util.FontManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HistoryActivity extends FragmentActivity {
    private SyvavioMacaronSnackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setTitle(R.string.history);

        TextView historyTxtView = (TextView) findViewById(R.id.history_testview);
        AssetManager assets = getAssets();
        // Try-with-resources closes the asset stream; on IOException the view keeps its layout
        // text and only a stack trace is printed.
        try (InputStream historyStream = assets.open("SVA2.0_history_log.txt")) {
            historyTxtView.setText(loadTextFile(historyStream));
        } catch (IOException e) {
            e.printStackTrace();
        }

        ConfigLoader configLoader = ConfigLoader.getInstance();
        configLoader.getString("app.version");
        // Set font
        FontManager fontManager = FontManager.getInstance();
        // The font manager is given this activity as context before the typeface is fetched.
        fontManager.setContext(this);

        Typeface typeface = fontManager.getTypefaceRobotoRegular();
        historyTxtView.setTypeface(typeface);

        // init syvavio snackbar
        snackbar = new SyvavioMacaronSnackbar(this);
        registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());
        if (SyvavioMacaronSnackbarInfo.isVisible()) {
            // The post defers the re-show to this thread's looper, so it runs after onCreate
            // returns.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    String uid = SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
                    long countdownTime = SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();
                    // A null uid shows nothing; a countdown of 0 shows the snackbar with no time
                    // limit.
                    if (uid != null) {
                        if (countdownTime != 0) {
                            snackbar.showEventSnackbarForAPeriod(uid, countdownTime);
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
        if (SyvavioMacaronSnackbarInfo.isVisible()) {
            snackbar.dismissEventSnackbar(false);
        }
        unregisterReceiver(snackbar.getDvevBroadcastReceiver());
    }
    /**
     * Reads in 4096-byte chunks until read returns -1, so a 10000-byte asset takes reads of 4096,
     * 4096 and 1808 bytes, all held in memory before decoding.
     */
    private String loadTextFile(InputStream inputStream) throws IOException {
        // Read the whole stream and decode it as UTF-8
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        int size = 0;
        byte[] buffer = new byte[4096];
        while ((size = inputStream.read(buffer)) > 0) {
            byteStream.write(buffer, 0, size);
        }

        return new String(byteStream.toByteArray(), "UTF8");
    }
}
