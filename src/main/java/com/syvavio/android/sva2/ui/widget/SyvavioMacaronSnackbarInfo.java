/*
 * Keeps one shared record of a snackbar: its uid, its remaining countdown time in milliseconds and
 * whether it is showing, all held in static fields so every caller sees the same values. Setting
 * the countdown time starts a one-second-step CountDownTimer that keeps lowering the stored time,
 * sets it to zero at the end and then notifies the registered Callback, which is held only weakly.
 */
package com.syvavio.android.sva2.ui.widget;

import android.os.CountDownTimer;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyvavioMacaronSnackbarInfo {
    private static SyvavioMacaronSnackbarInfo snackbarInfo = null;

    private static String dvevUid;
    private static long dvevTime;
    private static AtomicBoolean isVisible = new AtomicBoolean(false);

    private WeakReference<Callback> callbackReference;

    public interface Callback {
        void onDvevSnackbarTimesUp();
    }


    /**
     * Creation is locked on the class, so concurrent first calls still share a single instance.
     */
    public static SyvavioMacaronSnackbarInfo getInstance() {
        synchronized (SyvavioMacaronSnackbarInfo.class) {
            if (snackbarInfo == null) {
                snackbarInfo = new SyvavioMacaronSnackbarInfo();
            }
        }

        return snackbarInfo;
    }

    public void setDvevSnackbarUid(String uid) {
        dvevUid = uid;
    }

    public void setDvevCountdownTime(long time) {
        dvevTime = time;
        startCountDown();
    }

    // 現在這個snackbar是显示還是没有显示
    public void setIsVisible(boolean visible) {
        // Acts as a plain set: when the flag already equals visible, the compare fails and nothing
        // changes.
        isVisible.compareAndSet(!visible, visible);
    }

    public static String getDvevSnackbarUid() {
        return dvevUid;
    }

    public static long getDvevSnackbarCountdownTime() {
        return dvevTime;
    }


    public static boolean isVisible() {
        return isVisible.get();
    }

    private void startCountDown() {
        // Each call starts a separate timer; every running timer writes its own remaining time
        // into the shared dvevTime field.
        new CountDownTimer(dvevTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                dvevTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                dvevTime = 0;

                // The callback is held weakly, so if it has been collected by the time the
                // countdown ends, nobody is notified.
                Callback callback = getCallback();

                if (callback != null) {
                    callback.onDvevSnackbarTimesUp();
                }
            }
        }.start();
    }

    public void setCallback(Callback callback) {
        callbackReference = new WeakReference<>(callback);
    }

    public Callback getCallback() {
        Callback callback = null;

        if (callbackReference != null) {
            callback = callbackReference.get();
        }

        return callback;
    }
}
