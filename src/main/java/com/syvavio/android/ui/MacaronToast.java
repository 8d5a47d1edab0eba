/*
 * Builds a toast with a custom inflated layout, an optional notice icon and a Roboto message font,
 * and shows it on the activity's main thread. The constructor inflates and wires the views once,
 * and each showToast call updates them and reuses the same toast.
 */
package com.syvavio.android.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavio.android.R;

/**
 * Each instance has its own toast, so it always shows the views it inflated.
 */
public class MacaronToast {

    private ImageView iconImageView;
    private TextView messageTextView;
    private Typeface robotoRegular;
    private Toast toast;
    /**
     * Bound to the activity's main looper, so showToast can be called from any thread while the
     * views are only changed there.
     */
    private Handler mainHandler;

    /**
     * Stays 0 until setGravity is called. It is read when the posted task runs, not when showToast
     * is called.
     */
    private int gravity;

    public MacaronToast(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_macaron_toast, null);
        toast = new Toast(activity);
        messageTextView = (TextView) layout.findViewById(R.id.message);
        iconImageView = (ImageView) layout.findViewById(R.id.toast_icon);
        robotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        messageTextView.setTypeface(robotoRegular);
        toast.setView(layout);
        mainHandler = new Handler(activity.getMainLooper());
    }

    public void showToast(final boolean showNoticeIcon, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (showNoticeIcon) {
                    iconImageView.setVisibility(View.VISIBLE);
                } else {
                    iconImageView.setVisibility(View.GONE);
                }
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(gravity, 0, 0);
                messageTextView.setText(message);
                toast.show();
            }
        });
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

}
