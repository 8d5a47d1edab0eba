/*
 * Static helpers that hide or show an activity's action bar together with the window's fullscreen
 * state, set the title, and read display size, orientation and dp-to-pixel values.
 */
package com.syvavio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class UiUtils {

    public static void hideTopBar(Activity activity) {
        activity.getActionBar().hide();
        setTitleBarVisibility(activity, false);
    }

    public static void showTopBar(Activity activity) {
        // Showing the bar also turns off the up arrow each time.
        activity.getActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getActionBar().show();
        setTitleBarVisibility(activity, true);
    }

    public static void hideTopBarIcon(Activity activity) {
        activity.getActionBar().setIcon(android.R.color.transparent);
    }

    public static void setTopBarTitle(Activity activity, String title) {
        activity.setTitle(title);
    }

    @SuppressWarnings("deprecation")
    public static void setTitleBarVisibility(Activity activity, boolean visible) {
        if (visible) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public static int getOrientation(Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // A square display counts as portrait, and for example 1920 by 1080 pixels returns 1.
        if (metrics.widthPixels > metrics.heightPixels) {
            // landscape
            return 1;
        } else {
            // portrait
            return 0;
        }
    }

    public static DisplayMetrics getDefaultDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Reads metrics from the default display through the window manager, whereas the other
        // helpers use the resources' metrics.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static int convertDpToPx(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The result is dp times density, truncated by the cast, so at density 1.5, 10.5 dp gives
        // 15.75 and returns 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }
}
