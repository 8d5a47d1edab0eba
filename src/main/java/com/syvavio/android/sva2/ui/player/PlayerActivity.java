/*
 * Hosts a single PlayerFragment for the uid, title and mrl passed in the launching intent, and
 * adds an event snackbar and optional analytics around it. onCreate reads the extras, places the
 * fragment, registers the snackbar's broadcast receiver and re-shows a snackbar still marked
 * visible. onDestroy dismisses that snackbar and unregisters the same receiver, so the two calls
 * stay paired. The tracker is fetched only when the analytics flag is on, and onResume sends a
 * screen view under that same flag.
 */
package com.syvavio.android.sva2.ui.player;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerActivity extends FragmentActivity {
	private static final Logger logger = LoggerFactory.getLogger(PlayerActivity.class);

	public static final String PLAYER_ACTIVITY_ARGS_TITLE = "PlayerActivity.Title";
	public static final String PLAYER_ACTIVITY_ARGS_UID = "PlayerActivity.Uid";
	public static final String PLAYER_ACTIVITY_ARGS_MRL = "PlayerActivity.Mrl";

	private static final String FRAGMENT_TAG_PLAYER = "PlayerActivity.Tag.Player";

	private SyvavioMacaronSnackbar snackbar;
	private String uid;
	private String title;
	private String mrl;

    ConfigLoader configLoader = ConfigLoader.getInstance();
    private Tracker mTracker;
    /**
     * Read once per instance from the configuration; it guards both fetching mTracker and using
     * it, so mTracker stays null whenever this is false.
     */
    boolean analyticsEnable = configLoader.getBoolean("google.google_analytics");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
        if(analyticsEnable) {
            MainApplication application = (MainApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }
		// The intent must carry extras, since getExtras gives null when there are none; any of the
		// three values may still be absent and is passed on as null.
		Bundle extra = getIntent().getExtras();
		uid = extra.getString(PLAYER_ACTIVITY_ARGS_UID);
		title = extra.getString(PLAYER_ACTIVITY_ARGS_TITLE);
		mrl = extra.getString(PLAYER_ACTIVITY_ARGS_MRL);
		initPlayerFragment();

		snackbar = new SyvavioMacaronSnackbar(this);
		registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());
		if (SyvavioMacaronSnackbarInfo.isVisible()) {
			// Show the pending snackbar on the next message queue cycle.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					String dvevSnackbarUid = SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
					long dvevSnackbarCountdownTime = SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();
					if (dvevSnackbarUid != null) {
						// A countdown of 0 means no timed period, so the snackbar is shown without
						// one.
						if (dvevSnackbarCountdownTime != 0) {
							snackbar.showEventSnackbarForAPeriod(dvevSnackbarUid, dvevSnackbarCountdownTime);
						} else {
							snackbar.showEventSnackbar(dvevSnackbarUid);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(analyticsEnable) {
			mTracker.setScreenName("player page");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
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

	private void initPlayerFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager already holds the tagged fragment, so it is
		// reused with its saved arguments instead of being built from the new extras; only a newly
		// built fragment is logged.
		PlayerFragment playerFragment = (PlayerFragment)fragmentManager.findFragmentByTag(FRAGMENT_TAG_PLAYER);
		if (playerFragment == null) {
			playerFragment = PlayerFragment.newFragment(uid, title, mrl);
			logger.debug("Play {}", mrl);
		}
		fragmentManager.beginTransaction().replace(R.id.playerFragmentHolder, playerFragment, FRAGMENT_TAG_PLAYER).commit();
	}
}
