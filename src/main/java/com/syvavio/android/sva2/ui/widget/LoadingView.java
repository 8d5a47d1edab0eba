/*
 * The window views and layout are built inside a task posted to the main looper, and show and
 * dismiss are posted the same way. The handler's order therefore makes sure the views exist before
 * the first add. isShow keeps the panel from being added or removed twice. It changes only when
 * the posted task runs, so isVisible can read false just after show.
 */
package com.syvavio.android.sva2.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.ui.UiUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A full-width loading overlay, built on the main thread, that covers the area between marginTop
 * and marginBottom below the status bar.
 */
public class LoadingView {

	/**
	 * Animated GIF played in a WebView, loaded from the app's assets.
	 */
	private static final String gifUrl = "file:///android_asset/iconplayer/loading.gif";
	private static final int BACKGROUND_COLOR = 0xD8FFFFFF;
	private static final int BACKGROUND_COLOR_TRANSPARENT = 0x00000000;
	private static final int STATUS_BAR_HEIGHT_DP = 25;
	private static final float DIVIDER_HEIGHT_DP = 0.67f;

	private View rootView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	
	private AtomicBoolean isShow = new AtomicBoolean(false);
	
	private Handler mainHandler;

	public LoadingView(Activity activity) {
		// The default span is the full display: top margin 0 and bottom margin the screen height.
		this(activity, 0, getScreenHeight(activity));
	}

	public LoadingView(Activity activity, int marginTop, int marginBottom) {
		mainHandler = new Handler(activity.getMainLooper());
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				int statusBarHeight = UiUtils.convertDpToPx(activity, STATUS_BAR_HEIGHT_DP);
				int dividerHeight = UiUtils.convertDpToPx(activity, DIVIDER_HEIGHT_DP);

				LayoutInflater inflater = LayoutInflater.from(activity);
				rootView = inflater.inflate(R.layout.view_loading, null);
				// A translucent white veil covers the content behind. The WebView is made
				// transparent so the veil shows around the animation.
				rootView.setBackgroundColor(BACKGROUND_COLOR);
				
				WebView webView = (WebView) rootView.findViewById(R.id.loading_animation);
				webView.loadUrl(gifUrl);
				webView.setBackgroundColor(BACKGROUND_COLOR_TRANSPARENT);
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

				params = new WindowManager.LayoutParams();
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
				params.format = PixelFormat.RGBA_8888;
				params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				
				params.gravity = Gravity.TOP;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				// Height leaves out the status bar and one divider above and below. With a 1920 px
				// bottom, top 0, a 75 px status bar and 2 px dividers, height = 1920 - 0 - 75 - 4
				// = 1841 and y = 0 + 75 + 2 = 77.
				params.height = marginBottom - marginTop - statusBarHeight - 2 * dividerHeight;
				params.y = marginTop + statusBarHeight + dividerHeight;
			}
		});
	}

	public void show() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isShow.compareAndSet(false, true)) {
					windowManager.addView(rootView, params);
				}
			}
		});
	}

	public void dismiss() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isShow.compareAndSet(true, false)) {
					windowManager.removeViewImmediate(rootView);
				}
			}
		});
	}

	public boolean isVisible() {
		return isShow.get();
	}

	private static int getScreenHeight(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		return displayMetrics.heightPixels;
	}
}
