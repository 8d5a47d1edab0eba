/*
 * Shows a cover screen and, when it starts, tries to log in automatically with the saved
 * credentials. If the config enables it, an advertisement image replaces the logo, and tapping it
 * opens a configured URL in a browser. onStart checks the network and then the host activity's
 * wifi-setup flag. It either starts the login, whose result comes back through onLoginListener, or
 * asks the user about wifi setup first. The result goes to a weakly held Callback, 2 seconds late
 * when the advertisement is shown. The host activity must be MainActivity, because onStart casts
 * to it.
 */
package com.syvavio.android.sva2.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.dialog.NoticeDialogFragment;
import com.syvavio.android.sva2.ui.wifisetting.IpCamWifiSettingStep1;
import com.syvavio.android.sva2.util.NetworkConnectionTool;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverFragment extends Fragment {
	
	/**
	 * A failed login with exactly this error code logs the default user out; other failure codes
	 * leave the user as it is.
	 */
	private static final int ERROR_CODE_INVALID_USERNAME_OR_PASSWORD = -2147287037;
	private static final Logger logger = LoggerFactory.getLogger(CoverFragment.class);
	/**
	 * Fragment-manager tag for the non-cancelable wifi-setup question dialog.
	 */
	private static final String TAG_ASK_WIFI_SETTING = "cverfragment.Tag.AskWifiSetting";
	
	/**
	 * The callback is held only through a WeakReference, so the caller must keep its own strong
	 * reference or the login result is silently dropped.
	 */
	public static CoverFragment newFragment(Callback cb) {
		CoverFragment fragment = new CoverFragment();
		fragment.setCallback(cb);
		return fragment;
	}
	
	private WeakReference<Callback> callbackRef;
	/**
	 * Read in onCreateView; it also decides whether the login result is delayed.
	 */
	private boolean showAdvertisement;
	/**
	 * Set in onStart from the host activity; true means the login is deferred behind the wifi
	 * question.
	 */
	private boolean isWifiSetting;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// With no container the advertisement flag is not read, so it keeps its previous value,
		// false on a new instance.
		if (container == null) {
			// no container, nothing to display
			return null;
		}

	    View rootView = inflater.inflate(R.layout.fragment_cover, container, false);
	    
	    final ConfigLoader configLoader = ConfigLoader.getInstance();
	    showAdvertisement = configLoader.getBoolean("coverpage.advertisement");
	    if (showAdvertisement) {
	    	final ImageView logoImageView = (ImageView) rootView.findViewById(R.id.logo_imageview);
	    	final ImageView advertisementImageView = (ImageView) rootView.findViewById(R.id.advertisement_imageview);
	    	// INVISIBLE, not GONE, so the logo still keeps its place in the layout under the
	    	// advertisement.
	    	logoImageView.setVisibility(View.INVISIBLE);
	    	advertisementImageView.setVisibility(View.VISIBLE);
	    	advertisementImageView.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			// The URL is read at click time, not when the view is built.
	    			String url = configLoader.getString("advertisement.url");
	    			Intent browserIntent = new Intent();
	    			browserIntent.setAction(Intent.ACTION_VIEW);
	    			browserIntent.setData(Uri.parse(url));
	    			startActivity(browserIntent);
	    		}
	    	});
	    }
	    
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		final UserPreferences userPreferences = UserPreferences.getDefault();
		final String username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
		final String password = (String) userPreferences.get(UserPreferences.Key.PASSWORD);
		
		// Both values must be present; otherwise only a warning is logged, no login runs and the
		// callback is never called.
		if ((username != null) && (password != null)) {
			final User user = User.getDefaultUser();
			// Google login ignores the saved username and password; only SatLogin uses them.
			LoginMethod loginMethod = isGoogleLogin()
					? new GoogleLogin(getActivity())
					: new SatLogin(username, password);
			
			// check network connection 
		    NetworkConnectionTool networkConnectionTool = NetworkConnectionTool.getInstance();
		    boolean networkIsConnected = networkConnectionTool.networkIsConnected();
		    // Offline: no login is tried, and the dialog's only button finishes the activity.
		    if (!networkIsConnected){
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setMessage(getActivity().getResources().getString(R.string.network_connect_fail));
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
				alertDialog.show();
			}else{		
			
				// This cast throws ClassCastException if the host activity is not a MainActivity.
				isWifiSetting = (((MainActivity)getActivity()).getWifiSetupFlag());
				if (isWifiSetting == false) {
					// The listener is registered before login() so the result has somewhere to go.
					user.setLoginMethod(loginMethod);
					user.setOnLoginListener(onLoginListener);
					user.login();
				} else {
					// Login is skipped on this path: the positive button opens wifi setup step 1,
					// and the negative one finishes the activity.
					String msg = getString(R.string.ask_select_wifi_in_autologin);
					NoticeDialogFragment dialog = NoticeDialogFragment.newFragment(msg, setWifiPositiveListener, setWifiNegativeListener);
					dialog.show(getActivity().getSupportFragmentManager(), TAG_ASK_WIFI_SETTING);
					dialog.setCancelable(false);
				}
			}
		}
		else {
			logger.warn("Username and password cannot be null.");
		}
	}
	
	/**
	 * True only when the saved login type equals "google" exactly, case-sensitive.
	 */
	private boolean isGoogleLogin() {
		final UserPreferences userPreferences = UserPreferences.getDefault();
		final String loginType = (String) userPreferences.get(UserPreferences.Key.LOGIN_TYPE);
		return loginType.equals("google");
	}
	
	private User.OnLoginListener onLoginListener = new User.OnLoginListener() {
		
		@Override
		public void onLogin(final boolean success, int errorCode, final String errorMessage) {
			if (!success && (errorCode == ERROR_CODE_INVALID_USERNAME_OR_PASSWORD)) {
				// credentials rejected, log the user out
				final User user = User.getDefaultUser();
				user.logout();
			}
			
			// With the advertisement shown, the result is delivered on a new background thread
			// after 2000 ms; if the sleep is interrupted it is delivered at once. Otherwise it is
			// delivered on the listener's calling thread.
			if (showAdvertisement) {
				// keep the advertisement visible for a while before continuing
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} 
						catch (InterruptedException ex) { /* nothing to do */ }
						
						CoverFragment.this.login(success);
					}
				}).start();
			}
			else {
				CoverFragment.this.login(success);
			}
		}
	};
	
	private NoticeDialogFragment.OnDialogListener setWifiPositiveListener = new NoticeDialogFragment.OnDialogListener() {
		
		@Override
		public void onClick() {
			Intent intent = new Intent(getActivity(), IpCamWifiSettingStep1.class);
			startActivity(intent);
		}
	};
	private NoticeDialogFragment.OnDialogListener setWifiNegativeListener = new NoticeDialogFragment.OnDialogListener() {
		
		@Override
		public void onClick() {
			getActivity().finish();			
		}
	};
	
	/**
	 * Forwards the result only if the weakly held callback is still reachable.
	 */
	private void login(boolean isSuccess) {
		Callback callback = getCallback();
		if (callback != null) {
			callback.onLogin(isSuccess);
		}
	}
	
	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<Callback>(cb);
	}
	
	public Callback getCallback() {
		// Null if setCallback was never called or the referent has been collected.
		return (callbackRef != null) ? callbackRef.get() : null;
	}
	
	//////////////////////////////////////////////////////////
	// Callback
	//////////////////////////////////////////////////////////
	public interface Callback {
		void onLogin(boolean isSuccess);
	}
}
