/*
 * Shows a one-line error message in an application panel window just above the macaron tab, and
 * removes it on request or after a delay. Every window change is posted to the activity's main
 * looper. isShow makes each add and each remove happen at most once, since adding an attached view
 * or removing a detached one throws.
 */
package com.syvavio.android.sva2.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvavio.android.sva2.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ErrorHint {
	/**
	 * Height in raw pixels, not converted from dp.
	 */
	private static final int ERROR_HINT_HEIGHT = 66;
	private WindowManager windowManager;
	private View rootView;
	private TextView messageTextView;
	private WindowManager.LayoutParams params;
	private Handler mainHandler;
	private AtomicBoolean isShow = new AtomicBoolean(false);

	public static final long SHOW_TIME_SHORT = 3 * 1000L;
	public static final long SHOW_TIME_LONG = 5 * 1000L;

	@SuppressWarnings("deprecation")
	public ErrorHint(Activity activity) {
		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_error_hint, null);
		messageTextView = (TextView) rootView.findViewById(R.id.message);

		params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = ERROR_HINT_HEIGHT;
		params.gravity = Gravity.TOP;
		int macaronTabHeight = (int) activity.getResources().getDimension(R.dimen.macaron_tab_height);
		// Top gravity plus this y puts the hint's bottom edge on the top of the macaron tab: a
		// 1920 px screen with a 150 px tab gives y = 1920 - 150 - 66 = 1704.
		params.y = getScreenHeight(activity) - macaronTabHeight - ERROR_HINT_HEIGHT;

		mainHandler = new Handler(activity.getMainLooper());
	}

	public void show(final String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The text is replaced even when the hint is already showing, so a second show
				// just swaps the message.
				messageTextView.setText(msg);
				if (!isShow.get() && isShow.compareAndSet(false, true)) {
					windowManager.addView(rootView, params);
				}
			}
		});
	}

	public void showForAPeriod(final String message, long delayMillis) {
		show(message);

		// Because show also posts, this dismiss runs after the hint is added, even for a zero
		// delay.
		mainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				dismiss(message);
			}
		}, delayMillis);
	}

	public void dismiss(String message) {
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

	/**
	 * The text is set by a posted task, so right after show this may still return the previous
	 * message.
	 */
	public String getCurrentMessage() {
		return messageTextView.getText().toString();
	}

	private int getScreenHeight(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		return displayMetrics.heightPixels;
	}
}
