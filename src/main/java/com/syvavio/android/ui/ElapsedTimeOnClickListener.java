/*
 * Passes a click on to onElapsedTimeClick only when the set interval, 500 ms by default, has
 * passed since the last accepted click.
 */
package com.syvavio.android.ui;

import android.os.SystemClock;
import android.view.View;

public abstract class ElapsedTimeOnClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private long elapsedTime;
    private static int DEFAULT_ELAPSED_TIME = 500;

    public ElapsedTimeOnClickListener() {
        this.elapsedTime = DEFAULT_ELAPSED_TIME;
    }

    public ElapsedTimeOnClickListener(long elapsedTimeInMillis) {
        this.elapsedTime = elapsedTimeInMillis;
    }

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < elapsedTime) {
            return;
        }
        // Ignored clicks do not reset this time. With 500 ms, clicks at 1000, 1300 and 1600 ms run
        // the first and the third.
        lastClickTime = SystemClock.elapsedRealtime();

        onElapsedTimeClick(v);
    }

    public abstract void onElapsedTimeClick(View v);

}
