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

    private static HideTabWorker showHideTabThread = null;

    public static void setTab(FragmentTabHost tab, Activity act) {
        tabHost = tab;
        activity = act;
        tabs = tabHost.findViewById(android.R.id.tabs);
    }

    /**
     * Cancels any pending hide first, so a show wins over an earlier delayed hide.
     */
    public static void showHideTab(boolean showHide, int sleepTime) {
        if (showHideTabThread != null) {
            // terminate is a plain field with no volatile, set from another thread, so the worker
            // may read a stale value.
            showHideTabThread.terminate = true;
        }
        if (showHide) {
            showHideTab(true);
        } else {
            // Hiding waits sleepTime milliseconds on a worker thread, then posts to the UI thread.
            showHideTabThread = new HideTabWorker(sleepTime);
            showHideTabThread.start();
        }
    }

    private static class HideTabWorker extends Thread {
        int sleepTime;
        boolean terminate = false;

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
                // Checked only after sleeping; cancelling after the post was queued does not stop
                // it.
                if (!terminate) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showHideTab(false);
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static void showHideTab(boolean showHide) {
        if (showHide) {
            tabs.setVisibility(View.VISIBLE);
        } else {
            tabs.setVisibility(View.GONE);
        }
    }
}
