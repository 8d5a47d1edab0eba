/*
 * Runs once when the app process starts. It installs multidex and sets up ACRA crash reporting
 * with a custom sender, then hands the application context to the shared helpers: storage,
 * preferences, config, media player, fonts and network tool. It rotates the media and SAT log
 * files and copies the license and CA assets to internal storage. SatManager is then configured
 * from config values and started. Static getters expose the context and a Handler made on the main
 * thread, and a Google Analytics tracker is built lazily on first request.
 */
package com.syvavio.android.sva2;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.syvavio.android.io.IOUtils;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.net.NetworkUtils;
import com.syvavio.android.sva2.app.ApplicationPreferences;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.util.CrashReportSender;
import com.syvavio.android.sva2.util.NetworkConnectionTool;
import com.syvavio.android.sva2.util.SqliteData;
import com.syvavio.android.util.FontManager;
import com.syvavio.io.FileUtils;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReportsCrashes(formKey = "")
public class MainApplication extends Application {
	
	/**
	 * Action, category and extra-key strings shared by the intents that deliver device-event
	 * notifications.
	 */
	public static final String NOTIFICATION_RECEIVED_ACTION        = "notification.action";
	public static final String NOTIFICATION_RECEIVED_ACTION_SNACKBAR   = "notification.action.snackbar";
	public static final String NOTIFICATION_CATEGORY_DVEV_DISMISS_SNACKBAR  = "notification.intent.catagory.dvev.dismiss";
	public static final String NOTIFICATION_CATEGORY_DVEV_SHOW_SNACKBAR     = "notification.intent.catagory.dvev.show";
	public static final String NOTIFICATION_CATEGORY_DVEV_GOTO_LIVEVIEW     = "notification.intent.catagory.gotoliveview";
	public static final String NOTIFICATION_DVEV_ACTION_PARAM_UID           = "notification.dvev.snackbar.action.param.uid";
	public static final String NOTIFICATION_DVEV_ACTION_PARAM_MSG           = "notification.dvev.snackbar.action.param.msg";
	public static final String NOTIFICATION_DVEV_ACTION_PARAM_TIME          = "notification.dvev.snackbar.action.param.time";
	
	private static final Logger logger = LoggerFactory.getLogger(MainApplication.class);
	
	/**
	 * Static so that getContext and getHandler work from any class; both stay null until init has
	 * run.
	 */
	private static Context context;
	private static Handler handler;
	
	private boolean isInit = false;
	public boolean isVHA=false;

	/**
	 * Assigned at the very end of init, so it is null until startup has finished.
	 */
	public static SqliteData sqliteController = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed here so that classes in secondary dex files can load before onCreate runs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before init, so that crashes during the rest of startup are reported.
		ACRA.init(this);
		ACRA.getErrorReporter().setReportSender(new CrashReportSender());
		
		init();
	}
	
	private void init() {
		// The guard makes the setup run only once for each instance.
		if (!isInit) {
			isInit = true;
			
			logger.info("Init stuff for application");
			
			context = getApplicationContext();	
			handler = new Handler();
			
			// Contexts are handed over before any of these helpers is used further down.
			StorageCenter.setContext(context);
			UserPreferences.setContext(context);
			ApplicationPreferences.setContext(context);
			ConfigLoader.setContext(context);
			ConfigLoader configLoader = ConfigLoader.getInstance();

			/*** Logs ***/
			String mediaLog = StorageCenter.getDefault().LOG_DIR.getPath()+"/media.log";
			FileUtils.rotateFile(mediaLog, 2);
			String satLog = StorageCenter.getDefault().LOG_DIR.getPath()+"/sat.log";
			FileUtils.rotateFile(satLog, 2);
			
			logger.debug("Media log: {}", mediaLog);
			logger.debug("SAT log: {}", satLog);
			
			/***** MediaPlayer *****/
			MediaPlayer.setLogPath(mediaLog);
			// The log path is set before init, so the player starts with the rotated media log.
			MediaPlayer.getInstance().init(context);
			
			/***** FontManager *****/
			FontManager fontManager = FontManager.getInstance();
			fontManager.setContext(context);
			
			/***** NetworkConnectionTool *****/
			NetworkConnectionTool networkConnectionTool = NetworkConnectionTool.getInstance();
			networkConnectionTool.setContext(context);
			
			
			/***** write license to internal storage *****/
			String licensePath = IOUtils.writeAssetsToInternalStorage(context, "license", "license");			
			/***** write CA to internal storage *****/
			String caPath = IOUtils.writeAssetsToInternalStorage(context, "ca", "ca");
			String macAddress = NetworkUtils.getMacAddress(context);
			
			/***** SatManager *****/
			String oemid = configLoader.getString("oemid");
			// The OEM id is applied only when the config value is non-empty; otherwise SatManager
			// keeps its own value.
			if (oemid != null && !oemid.equals("")) {
				SatManager.setOemId(oemid);
			}
			
			// Log, license and MAC settings are all given before getInstance and start.
			SatManager.setLogPath(satLog);
			SatManager.setLicensePath(licensePath);
			SatManager.setMacAddress(macAddress);
			boolean isat = configLoader.getBoolean("isat");
			// The two iSAT options are read only when iSAT is enabled in the config.
			if (isat) {
				boolean isatUsePublicStream = configLoader.getBoolean("isat.public_stream");
				boolean isatLoadRecordings = configLoader.getBoolean("isat.recordings");
				
				SatManager.useISat(isatUsePublicStream, isatLoadRecordings);
			}
			SatManager satManager = SatManager.getInstance();
			satManager.start();
			
			boolean https = configLoader.getBoolean("sat.https");
			if (https) {
				// The CA path and HTTPS are set only after satManager.start() has already run.
				SatManager.setCaFilePath(caPath);
				SatWebClient.enableHttps();
			}

			/*** SQLite ***/
			sqliteController = new SqliteData(context);
			
		}
	}

	/**
	 * Synchronized so that simultaneous first calls create only one tracker; later calls return
	 * the cached one.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}
	private Tracker mTracker;

	/**
	 * Returns null if it is called before onCreate.
	 */
	public static Context getContext() {
		return context;
	}
	
	public static Handler getHandler() {
		return handler;
	}
}
