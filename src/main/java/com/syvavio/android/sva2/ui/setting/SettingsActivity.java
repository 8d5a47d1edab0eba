/*
 * Hosts the settings screen: a list of setting rows built from configuration flags, plus a small
 * state machine that swaps one fragment at a time into the fragment holder. Tapping a row pushes
 * the current State onto stateStack, switches state and calls launch(), which creates the fragment
 * tagged with that state's id. back() pops stateStack and the fragment back stack together. The
 * screen also binds a Google account: the Drive storage fragment starts sign-in, and
 * onActivityResult sends the server auth code to the backend on a worker thread, then reports the
 * outcome with a toast and signs out.
 */
package com.syvavio.android.sva2.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.app.listener.ScreenListener;
import com.syvavio.android.sva2.ui.DummySectionFragment;
import com.syvavio.android.sva2.ui.setting.inbox.InboxFragment;
import com.syvavio.android.sva2.ui.setting.inbox.InboxMessageHolder;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbar;
import com.syvavio.android.sva2.ui.widget.SyvavioMacaronSnackbarInfo;
import com.syvavio.android.sva2.ui.wizard.AddCameraActivity;
import com.syvavio.android.ui.MacaronToast;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {
	
	private static final Logger logger = LoggerFactory.getLogger(SettingsActivity.class);
	/**
	 * configLoader must stay declared above SERVER_ID, because static fields initialize in textual
	 * order and SERVER_ID reads from it.
	 */
	static ConfigLoader configLoader = ConfigLoader.getInstance();
	/**
	 * Client id passed both to requestServerAuthCode in googleLogin() and to bindGoogle in
	 * onActivityResult.
	 */
	private static final String SERVER_ID = configLoader.getString("servercid");
	/**
	 * Request code that onActivityResult matches to recognise the sign-in result.
	 */
	private static final int RC_SIGN_IN = 200; // google drive
	
	LoadingView loadingView = null;
	
	/**
	 * Each id serves both as the fragment tag in launch() and as the argument given to
	 * DummySectionFragment.
	 */
	private enum State {
		STATE_MAIN_LIST("State.MainList"),
		STATE_INBOX("State.Inbox"),
		STATE_ADD_CAMERA("State.AddCamera"),
		STATE_ACCOUNT("State.Account"),
		STATE_GOOGLE_DRIVE_STORAGE("State.GoogleDriveStorage"),
		STATE_GOOGLE_DRIVE_STORAGE_GOOGLE_AUTH("State.GoogleDriveStorage.GoogleAuth"),
		STATE_FIRMWARE("State.FirmwareUpdate"),
		STATE_FAVORITEDEVICE("State.FavoriteDevice"),
		STATE_VERSION("State.Version"),
		STATE_CONTACT_US("State.ContactUs"),
		STATE_DELETE("State.Delete");
		
		private final String id;
		private State(String id) {
			this.id = id;
		}
	}
	/**
	 * Set in onCreate when the intent carries a firmware-update uid, and cleared after onStart has
	 * opened the firmware screen once.
	 */
	private boolean gotoFirmwareUpdate = false;
	private Handler mainHandler;
	private SyvavioMacaronSnackbar snackbar;
	private MacaronToast macaronToast;
	private State state;
	/**
	 * States to return to on back. Each push is followed by a launch() whose transaction joins the
	 * fragment back stack, and back() pops both.
	 */
	private Stack<State> stateStack;
	/**
	 * The row whose title is shown; null means the main list, titled action_settings.
	 */
	private SettingConfig currentConfig;
	private List<SettingConfig> settingConfigs;
	private UserPreferences userPreferences = UserPreferences.getDefault();
	private String favoriteDeviceUid;
	private String favoriteDeviceName = null;
	private SatManager satManager;
	private SatDevice satDevice;
	private GoogleSignInAccount acct;
	private ScreenListener screenListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		loadingView = new LoadingView(this);

		// Builds mGoogleApiClient, which signIn() and signOut() need later; enableAutoManage ties
		// the client's connection to this activity's lifecycle.
		googleLogin();
		
		InboxMessageHolder messageHolder = InboxMessageHolder.getInstance();
		messageHolder.updateInboxMessagesFromServer();

		// A null or empty uid skips the lookup and leaves favoriteDeviceName null, so the favorite
		// row is drawn with a single title and no subtitle.
		favoriteDeviceUid = (String)userPreferences.get(UserPreferences.Key.MY_FAVORITE_DEVICE);
		if(favoriteDeviceUid != null && !favoriteDeviceUid.equals("")) {
			satManager = SatManager.getInstance();
			satDevice = satManager.getSatDevice(favoriteDeviceUid);
			// Takes the name of the first non-null service. This must run before
			// initSettingConfigs(), which copies favoriteDeviceName into its row. A favorite the
			// account no longer has (removed from another phone) gets no name.
			if (satDevice != null) {
				for(SatService service : satDevice.getSatServices()) {
					if( service != null) {
						favoriteDeviceName = service.name;
						break;
					}
				}
			}
		}

		// Created before onStart runs, because updateTitle() posts to this handler.
		mainHandler = new Handler();
		
		macaronToast = new MacaronToast(SettingsActivity.this);
		
		// Every visit starts on the main list with an empty stack, so back from there falls
		// through to the default behaviour.
		state = State.STATE_MAIN_LIST;
		stateStack = new Stack<State>();
		currentConfig = null;
		
		initSettingConfigs();

		Bundle args = getIntent().getExtras();

		// Only the presence of the uid matters here; its value is not read.
		if (args != null && args.getString("MainActivity.Args.FirmwareUpdate.Uid") != null) {
			gotoFirmwareUpdate = true;
		}

		snackbar = new SyvavioMacaronSnackbar(this);
		// Registered here and unregistered in onDestroy(); the two calls must stay paired.
		registerReceiver(snackbar.getDvevBroadcastReceiver(), SyvavioMacaronSnackbar.getDvevIntentFilter());

		// Shows the event snackbar again when one is still visible. A countdown of 0 means it is
		// shown without a time limit.
		if (SyvavioMacaronSnackbarInfo.isVisible()) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					String uid = SyvavioMacaronSnackbarInfo.getDvevSnackbarUid();
					long countdownTime = SyvavioMacaronSnackbarInfo.getDvevSnackbarCountdownTime();

					if (uid != null) {
						if (countdownTime != 0) {
							snackbar.showEventSnackbarForAPeriod(uid, countdownTime);
						} else {
							snackbar.showEventSnackbar(uid);
						}
					}// else snackbar has not been created even in dvev thread
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// launch() does nothing when a fragment with the state's tag already exists, so a repeated
		// onStart does not stack a second copy of the list.
		launch();
		updateTitle();

		// The main-list state is pushed before switching, so back from the firmware screen returns
		// to the list.
		if (gotoFirmwareUpdate) {
			stateStack.push(state);
			state = State.STATE_FIRMWARE;
			launch();
			gotoFirmwareUpdate = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkHasNewFirmware();
		boolean enable = ConfigLoader.getInstance().getBoolean("app.reloadlist");
		if (enable && screenListener == null) {
			// When app.reloadlist is set, turning the screen off closes this activity. The
			// listener is begun on the first resume and ended in onDestroy().
			screenListener = new ScreenListener(this);
			screenListener.begin(new ScreenListener.ScreenStateListener() {
				@Override
				public void onUserPresent() { }
				@Override
				public void onScreenOn() { }
				@Override
				public void onScreenOff() {
					finish();
				}
			});
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// TRIM_MEMORY_UI_HIDDEN arrives when the UI leaves the screen. With app.reloadlist set,
		// the activity closes, like the screen-off handling in onResume().
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			boolean enable = ConfigLoader.getInstance().getBoolean("app.reloadlist");
			if (enable) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The snackbar is dismissed before its receiver is unregistered.
		if (SyvavioMacaronSnackbarInfo.isVisible()) {
			snackbar.dismissEventSnackbar(false);
		}
		unregisterReceiver(snackbar.getDvevBroadcastReceiver());
		if (screenListener != null) {
			screenListener.end();
		}
	}

	@Override
	public void onBackPressed()
	{
		// back() returns false when the stack is empty; only then does the default handling close
		// the activity.
		boolean result = back();
		if(!result) {
			super.onBackPressed();
		}
	}
	
	private void checkHasNewFirmware() {
		FirmwareManager manager = FirmwareManager.getInstance();
		manager.checkUpdateList();
	}
	
	/**
	 * Row order is the order of the adds, and settingsListCallback indexes this list by click
	 * position. When app.VHA is set and application.isVHA is true, the inbox, Drive and favorite
	 * rows are dropped, the add row uses add_gateway, and delete_gateway appears. The delete row
	 * depends only on application.isVHA. Example: app.VHA on, isVHA false, every flag on gives
	 * inbox, add_camera, account, Drive storage, favorite, version, contact us. Account, version
	 * and contact us are added in every case.
	 */
	private void initSettingConfigs() {

		settingConfigs = new ArrayList<SettingConfig>();

		ConfigLoader configLoader = ConfigLoader.getInstance();

		boolean isVHA = configLoader.getBoolean("app.VHA");

		MainApplication application = (MainApplication) getApplication();
		{
			boolean inboxEnable = configLoader.getBoolean("setting.inbox");
			if (isVHA) {
				if (!application.isVHA && inboxEnable) {
					// inbox
					SettingConfig c = new SettingStateConfig(R.drawable.ic_inbox, R.string.inbox, State.STATE_INBOX);
					settingConfigs.add(c);
				}
			} else {
				if (inboxEnable) {
					// inbox
					SettingConfig c = new SettingStateConfig(R.drawable.ic_inbox, R.string.inbox, State.STATE_INBOX);
					settingConfigs.add(c);
				}
			}
		}

		{
			boolean addCameraEnable = configLoader.getBoolean("setting.add_camera");
			if (addCameraEnable) {
				// add Camera
				if (application.isVHA) {

					SettingConfig c = new SettingStateConfig(R.drawable.ic_addcamera, R.string.add_gateway,
							State.STATE_ADD_CAMERA);
					settingConfigs.add(c);

				} else {
					SettingConfig c = new SettingStateConfig(R.drawable.ic_addcamera, R.string.add_camera,
							State.STATE_ADD_CAMERA);
					settingConfigs.add(c);
				}
			}
		}

		{
			// my account
			SettingConfig c = new SettingStateConfig(R.drawable.ic_account, R.string.account, State.STATE_ACCOUNT);
			settingConfigs.add(c);
		}

		{
			// delete gateway
			if (application.isVHA) {
				SettingConfig c = new SettingStateConfig(R.drawable.ic_deletedevice, R.string.delete_gateway,
						State.STATE_DELETE);
				settingConfigs.add(c);
			}
		}

		{
			boolean googleDriveEnabled = configLoader.getBoolean("google.storage");
			if (isVHA) {
				if (!application.isVHA && googleDriveEnabled) {
					// google drive storage
					SettingConfig c = new SettingStateConfig(R.drawable.ic_googledrive, R.string.google_drive_storage,
							State.STATE_GOOGLE_DRIVE_STORAGE);
					settingConfigs.add(c);
				}
			} else {
				if (googleDriveEnabled) {
					// google drive storage
					SettingConfig c = new SettingStateConfig(R.drawable.ic_googledrive, R.string.google_drive_storage,
							State.STATE_GOOGLE_DRIVE_STORAGE);
					settingConfigs.add(c);
				}
			}
		}

		{
			boolean myFavoriteEnabled = configLoader.getBoolean("setting.myfavorite_camera");
			if (isVHA) {
				if (!application.isVHA && myFavoriteEnabled) {
					// favorite device
					SettingConfig c = new SettingStateConfig(R.drawable.ic_myfavorite, R.string.my_favorite_camera,
							favoriteDeviceName, State.STATE_FAVORITEDEVICE);

					settingConfigs.add(c);
				}
			} else {
				if (myFavoriteEnabled) {
					// favorite device
					SettingConfig c = new SettingStateConfig(R.drawable.ic_myfavorite, R.string.my_favorite_camera,
							favoriteDeviceName, State.STATE_FAVORITEDEVICE);

					settingConfigs.add(c);
				}
			}
		}

		{
			// about
			SettingConfig c = new SettingStateConfig(R.drawable.ic_versioninfo, R.string.version_info,
					State.STATE_VERSION);
			settingConfigs.add(c);
		}
		{
			// contact us
			SettingConfig c = new SettingStateConfig(R.drawable.ic_contactus, R.string.contact_us,
					State.STATE_CONTACT_US);
			settingConfigs.add(c);
		}
	}
	
	/**
	 * Builds the fragment for the current state only when none is tagged with state.id. The main
	 * list is kept off the back stack, so popping it can never empty the holder. Every other
	 * state's transaction is added, and back() undoes it.
	 */
	private void launch() {

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(state.id);
		if (fragment == null) {
			boolean addToStack = true;
			switch (state) {
				case STATE_MAIN_LIST:
					fragment = SettingsListFragment.newFragment(settingConfigs, settingsListCallback);
					addToStack = false;
					break;
				case STATE_INBOX:
					fragment = InboxFragment.newFragment();
					((InboxFragment) fragment).setTabId(0);
					break;
				case STATE_ACCOUNT:
					fragment = AccountFragment.newFragment();
					break;
				case STATE_GOOGLE_DRIVE_STORAGE:
					fragment = GoogleDriveStorageFragment.newFragment(googleDriveStorageCallback);
					break;
				case STATE_GOOGLE_DRIVE_STORAGE_GOOGLE_AUTH:
					fragment = GoogleAuthFragment.newFragment(googleAuthCallback);
					break;
				case STATE_FIRMWARE:
					fragment = InboxFragment.newFragment();
					((InboxFragment) fragment).setTabId(1);
					break;
				case STATE_CONTACT_US:
					fragment = ContactUsFragment.newFragment();
					break;
				case STATE_FAVORITEDEVICE:
					fragment = FavoriteFragment.newFragment();
					break;
				case STATE_ADD_CAMERA:
				case STATE_VERSION:
					fragment = DummySectionFragment.newFragment(state.id);
					break;
				case STATE_DELETE:
					fragment = DeleteGatewayFragment.newFragment();
					break;
			}

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragmentHolder, fragment, state.id);

			if (addToStack) {
				ft.addToBackStack(null);
			}

			ft.commit();
		}
	}
	
	/**
	 * Returns true when it consumed the press. currentConfig is cleared only on return to the main
	 * list, because only list clicks set it; the title then reverts to action_settings.
	 */
	private boolean back() {
		boolean backHandled = false;
		if(stateStack.size() != 0) {
			backHandled = true;
			state = stateStack.pop();
			if(state == State.STATE_MAIN_LIST) {
				currentConfig = null;
			}
			getSupportFragmentManager().popBackStack();
			updateTitle();
		}
		return backHandled;	
	}
	
	/**
	 * The title id is resolved now, but setTitle is posted so it runs after the current
	 * main-thread work.
	 */
	private void updateTitle() {
		final int titleId = (currentConfig == null) ? R.string.action_settings :currentConfig.titleId;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				setTitle(titleId);
			}
		
		});
	
	}
	
	/**
	 * The position indexes settingConfigs directly, so the list fragment must show that same list
	 * in the same order. The cast holds because initSettingConfigs adds only SettingStateConfig
	 * rows. Add camera and version open their own activities and leave the state unchanged.
	 */
	private SettingsListFragment.Callback settingsListCallback = new SettingsListFragment.Callback() {
		@Override
		public void onSettingsListItemClick(int position) {
			
			SettingStateConfig c = (SettingStateConfig)settingConfigs.get(position);
			if (c.state == State.STATE_ADD_CAMERA) {
				Intent intent = new Intent(SettingsActivity.this, AddCameraActivity.class);
				startActivity(intent);
			} else if(c.state == State.STATE_VERSION){
				Intent intent = new Intent(SettingsActivity.this, VersionInfoActivity.class);
				startActivity(intent);
			} else {
				stateStack.push(state);
				state = c.state;
				currentConfig = c;
				launch();
				updateTitle();
			}
		}
	};
	
	private GoogleDriveStorageFragment.Callback googleDriveStorageCallback = new GoogleDriveStorageFragment.Callback() {
		
		@Override
		public void onGoogleDriveAuthButtonClick() {
			signIn();
		}
	};

	/**
	 * back() returns to the storage screen first, and the toast then reports the bind result.
	 */
	private GoogleAuthFragment.Callback googleAuthCallback = new GoogleAuthFragment.Callback() {

		@Override
		public void onGoogleAuthFinish(boolean isBindSuccess) {
			back();
			if (isBindSuccess) {
				macaronToast.showToast(false, "Binding successfully");
			} else {
				macaronToast.showToast(true, "Binding failed");
			}
		}
	};
	
	/**
	 * Row config that also carries the State a click should switch to.
	 */
	private static class SettingStateConfig extends SettingConfig {
		
		public State state;
		
		public SettingStateConfig(int iconId, int titleId, String subTitle, State state) {
			super(iconId, titleId, subTitle);
			this.state = state;
		}
		
		public SettingStateConfig(int iconId, int titleId, State state) {
			super(iconId, titleId);
			this.state = state;
		}
	}
	
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Besides id and email, this asks for the Drive scope and a server auth code. The second
	 * argument, true, asks for a code that can be exchanged for a refresh token.
	 */
	private void googleLogin() {
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestId().requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive email profile"))
				.requestServerAuthCode(SERVER_ID, true)
				.build();

		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

	}
	
	/**
	 * The result comes back through onActivityResult under RC_SIGN_IN.
	 */
	private void signIn() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}
	
	/**
	 * Connects and signs the account out once the connection is made; the sign-out status is not
	 * acted on.
	 */
	private void signOut() {
		mGoogleApiClient.connect();
		mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(@Nullable Bundle bundle) {
				if (mGoogleApiClient.isConnected()) {
					Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(@NonNull Status status) {
							if (status.isSuccess()) {

							}
						}
					});

				}
			}

			@Override
			public void onConnectionSuspended(int i) {

			}
		});
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}
	
	/**
	 * The loading view shown here is dismissed on every path: after the bind on the UI thread, or
	 * directly when sign-in fails or returns no server auth code. Each path also calls signOut().
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result returned from launching the Intent from
		// GoogleSignInApi.getSignInIntent(...);
		if (requestCode == RC_SIGN_IN) {
			loadingView.show();
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result.isSuccess()) {
				// Google Sign In was successful
				acct = result.getSignInAccount();

				final String serverAuthCode = acct.getServerAuthCode();
				if (serverAuthCode != null) {
					
					// bindGoogle returns its result directly, so it runs off the main thread;
					// toasts and fragment work return to it through runOnUiThread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							String username = SatManager.getInstance().getUsername();
							String password = SatManager.getInstance().getPassword();
							SatWebClient satWebClient = SatWebClient.getInstance();
							// Only a "success" status is a binding; a failed request or any other
							// answer shows the failure toast.
							JSONObject bindResult = satWebClient.bindGoogle(username, password, SERVER_ID, serverAuthCode);
							final boolean isBindSuccess = bindResult != null && "success".equals(bindResult.optString("status"));
							// Cameras are reloaded before reporting back, so the refreshed
							// fragment sees the new state.
							SatManager.getInstance().loadDevices("camera", true);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isBindSuccess) {
										macaronToast.showToast(false, "Binding successfully");
									} else {
										macaronToast.showToast(true, "Binding failed");
									}
									FragmentManager fm = getSupportFragmentManager();
									// The fragment is looked up by the current state's tag, and
									// calling its onStart again makes it re-read its data after
									// the bind.
									Fragment fragment = fm.findFragmentByTag(state.id);
									fragment.onStart();
									signOut();
									loadingView.dismiss();
								}
							});
						}	
					}).start();
					
				} else {
					signOut();
					macaronToast.showToast(true, "Binding failed");
					loadingView.dismiss();
				}
				
			} else {
				signOut();
				macaronToast.showToast(true, "Binding failed");
				loadingView.dismiss();
			}
		}
	}
}
