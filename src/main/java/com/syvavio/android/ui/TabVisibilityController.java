package com.syvavio.android.ui;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

/**
 * Static state; setTab must be called before showHideTab or the tabs view is null.
 */
public class TabVisibilityController {
    static FragmentTabHost tabHost;
    static Activity activity;
    static View tabs;

    private static HideTabWorker hideTabWorker = null;

    public static void setTab(FragmentTabHost tab, Activity act) {
        tabHost = tab;
        activity = act;
        tabs = tabHost.findViewById(android.R.id.tabs);
    }

    /**
     * Cancels any pending hide first, so a show wins over an earlier delayed hide.
     */
    public static void showHideTab(boolean show, int sleepTime) {
        if (hideTabWorker != null) {
            // terminate is volatile, so the worker sees it after its sleep, and the hide it may
            // already have posted checks it again on the UI thread.
            hideTabWorker.terminate = true;
        }
        if (show) {
            showHideTab(true);
        } else {
            // Hiding waits sleepTime milliseconds on a worker thread, then posts to the UI thread.
            hideTabWorker = new HideTabWorker(sleepTime);
            hideTabWorker.start();
        }
    }

    private static class HideTabWorker extends Thread {
        int sleepTime;
        volatile boolean terminate = false;

        public HideTabWorker(int sleepTime) {
            super();
            this.sleepTime = sleepTime;
        }

        @Override
        public void run() {
            try {
                // Zero or negative sleepTime hides without delay.
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
                // Checked after sleeping, and again when the posted hide runs, so a show that comes
                // after the post was queued still wins.
                if (!terminate) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!terminate) {
                                showHideTab(false);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static void showHideTab(boolean show) {
        if (show) {
            tabs.setVisibility(View.VISIBLE);
        } else {
            tabs.setVisibility(View.GONE);
        }
    }
}
