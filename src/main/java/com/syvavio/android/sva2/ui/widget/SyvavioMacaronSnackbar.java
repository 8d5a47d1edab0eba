/*
 * Shows a translucent bar above the macaron tab that names the device an event came from, with a
 * close button and a button that opens live view for that device. Callers must register
 * getDvevBroadcastReceiver with getDvevIntentFilter; the receiver turns show, dismiss and
 * go-to-live-view broadcasts into calls on this instance. Closing from one instance broadcasts a
 * dismiss so other registered instances hide too. The shared info object records the uid,
 * countdown and visibility, and window changes are posted to the main looper and guarded by
 * isShow.
 */
package com.syvavio.android.sva2.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event snackbar shown above the macaron tab; its state is kept in sync between instances through
 * broadcasts and the shared SyvavioMacaronSnackbarInfo.
 */
public class SyvavioMacaronSnackbar {

	public static final String ARGS_SNACKBAR_TIME = "SyvavioMacaronSnackbar.Args.Snackbar.Time";
	private static final int SNACK_BAR_HEIGHT = 36;

	private static final Logger logger = LoggerFactory.getLogger(SyvavioMacaronSnackbar.class);
	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private Context context;
	private View rootView;
	private TextView uidTextView;
	private ImageView closeButton;
	private RelativeLayout gotoLiveviewButton;
	private AtomicBoolean isShow = new AtomicBoolean(false);
	private SyvavioMacaronSnackbarInfo snackbarInfo;

	private String deviceUid;
	private Handler mainHandler;

	private BroadcastReceiver dvevBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Set<String> categories = intent.getCategories();
			// A non-zero time extra shows the bar for that many milliseconds. A missing extra
			// defaults to 0, which shows the bar until it is dismissed. Broadcasts without a uid
			// are ignored.
			if (categories.contains("notification.intent.catagory.dvev.show")) {
				String uid = intent.getStringExtra("notification.dvev.snackbar.action.param.uid");
				int time = intent.getIntExtra("notification.dvev.snackbar.action.param.time", 0);
				if (uid != null) {
					if (time != 0) {	//Show event snack bar for a period.
						showEventSnackbarForAPeriod(uid, time);
					} else {
						showEventSnackbar(uid);
					}
				}
			} else if (categories.contains("notification.intent.catagory.dvev.dismiss") && !SyvavioMacaronSnackbarInfo.isVisible()) {
				// Dismiss requests are skipped while SyvavioMacaronSnackbarInfo.isVisible()
				// reports true. Passing false stops the receiving instance from broadcasting
				// again, which would otherwise echo dismisses between instances.
				dismissEventSnackbar(false);
			} else if (categories.contains("notification.intent.catagory.gotoliveview")) {
				String uid = intent.getStringExtra("notification.dvev.snackbar.action.param.uid");
				Intent intentToLiveview = new Intent(context, NavigationActivity.class);
				// CLEAR_TASK takes effect only together with NEW_TASK and replaces the current
				// task with NavigationActivity, which gets the uid under MainActivity.Args.Uid.
				intentToLiveview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Bundle bundle = new Bundle();
				bundle.putString("MainActivity.Args.Uid", uid);
				intentToLiveview.putExtras(bundle);
				context.startActivity(intentToLiveview);
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			int id = v.getId();
			switch (id) {
				case R.id.close_button:
					dismissEventSnackbar(true);
					break;
				case R.id.goto_liveview_layout:
					// The bar hides in every instance before the live view broadcast goes out;
					// deviceUid is the uid from the last showSnackbar call.
					dismissEventSnackbar(true);

					Intent snackBarIntent = new Intent("notification.action.snackbar");
					snackBarIntent.addCategory("notification.intent.catagory.gotoliveview");
					snackBarIntent.putExtra("notification.dvev.snackbar.action.param.uid", deviceUid);
					context.sendBroadcast(snackBarIntent);
					break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	public SyvavioMacaronSnackbar(Context context) {
		this.context = context;
		mainHandler = new Handler(context.getMainLooper());
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		rootView = LayoutInflater.from(context).inflate(R.layout.snack_bar, null);
		int snackbarHeight = UiUtils.convertDpToPx(context, SNACK_BAR_HEIGHT);

		uidTextView = (TextView) rootView.findViewById(R.id.snack_bar_textview);
		closeButton = (ImageView) rootView.findViewById(R.id.close_button);
		gotoLiveviewButton = (RelativeLayout) rootView.findViewById(R.id.goto_liveview_layout);

		uidTextView.setLayerType(TextView.LAYER_TYPE_SOFTWARE, null);

		params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		// NOT_FOCUSABLE leaves key input with the window underneath, and alpha 0.7 makes the bar
		// translucent.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = snackbarHeight;
		params.gravity = Gravity.TOP;
		params.alpha = 0.7f;
		int macaronTabHeight = (int) context.getResources().getDimension(R.dimen.macaron_tab_height);
		// y = screen height - tab height - bar height, so the bar's bottom sits on the tab; e.g.
		// 1920 - 150 - 108 = 1662 when 36 dp converts to 108 px.
		params.y = getScreenHeight(context) - macaronTabHeight - snackbarHeight;

		closeButton.setOnClickListener(onClickListener);
		gotoLiveviewButton.setOnClickListener(onClickListener);

		snackbarInfo = SyvavioMacaronSnackbarInfo.getInstance();
	}

	public void showEventSnackbar(String uid) {
		snackbarInfo.setDvevSnackbarUid(uid);
		showSnackbar(uid);
	}

	public void showEventSnackbarForAPeriod(final String uid, long time) {
		snackbarInfo.setDvevSnackbarUid(uid);
		snackbarInfo.setDvevCountdownTime(time);
		showSnackbar(uid);
		// The delay counts from this call. The timed dismiss also broadcasts, so other instances
		// hide as well.
		mainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				dismissEventSnackbar(true);
			}
		}, time);
	}

	private void showSnackbar(String uid) {
		// deviceUid is recorded before any check, so the live view button uses this uid even if
		// the bar is not shown.
		deviceUid = uid;
		if (!hasContext()) {
			return;
		}

		final String deviceName;
		SatDevice device = SatManager.getInstance().getSatDevice(uid);
		String satTagName = null;
		if (device != null) {
			SatService service = device.getSatService("CM");
			if (service != null) {
				satTagName = service.name;
			}
		}

		// Without a device or its CM service there is no name, so the bar is not added and only a
		// warning is logged.
		if (satTagName == null) {
			deviceName = satTagName;
			logger.warn("No match device {}", uid);
		} else {
			deviceName = satTagName;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					String text = String.format(context.getString(R.string.snackbar_event_from), deviceName);
					uidTextView.setText(text);
					// The text is updated each time, but the view is added and the shared
					// visibility set only on the first show.
					if (isShow.compareAndSet(false, true)) {
						windowManager.addView(rootView, params);
						snackbarInfo.setIsVisible(true);
					}
				}
			});
		}
	}

	public void dismissEventSnackbar(final boolean notifyAll) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isShow.compareAndSet(true, false)) {
					try {
						windowManager.removeViewImmediate(rootView);
					} catch (IllegalArgumentException e) {
						logger.warn("IllegalArgumentException happen {}", e.toString());
					}
					
					snackbarInfo.setIsVisible(false);
				}

				// The dismiss broadcast goes out whether or not this instance was showing.
				if (notifyAll) {
					Intent dismissIntent = new Intent("notification.action.snackbar");
					dismissIntent.addCategory("notification.intent.catagory.dvev.dismiss");
					context.sendBroadcast(dismissIntent);
				}
			}
		});
	}

	public boolean isVisible() {
		return isShow.get();
	}

	/**
	 * An intent passes this filter only if each of its categories is among these three.
	 */
	public static IntentFilter getDvevIntentFilter() {

		IntentFilter dvevNotificationFilter = new IntentFilter("notification.action.snackbar");
		dvevNotificationFilter.addCategory("notification.intent.catagory.dvev.show");
		dvevNotificationFilter.addCategory("notification.intent.catagory.dvev.dismiss");
		dvevNotificationFilter.addCategory("notification.intent.catagory.gotoliveview");
		return dvevNotificationFilter;
	}

	public BroadcastReceiver getDvevBroadcastReceiver() {

		return dvevBroadcastReceiver;
	}

	private boolean hasContext() {
		boolean hasContext = (context != null);
		if (!hasContext) {
			logger.warn("ApplicationContext == null, set application to SyvavioMacaronSnackbar before use!");
		}
		return hasContext;
	}

	@SuppressWarnings("deprecation")
	private int getScreenHeight(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		return displayMetrics.heightPixels;
	}

}
