/*
 * Shows the sign-in screen and drives two login paths: a username/password login checked locally
 * against patterns, and a Google login. Both are handed to the shared default User with
 * loginListener as the result listener. Switches read from ConfigLoader decide whether account
 * creation, the tutorial, Google login and an advertisement image appear. Failures arrive as
 * MESSAGE_LOGIN_FAIL messages in mainHandler, which shows a localized error, clears the stored
 * credentials and makes the buttons that a login click locked clickable again. Account creation,
 * password recovery and login results are reported to the host through a weakly held Callback.
 */
package com.syvavio.android.sva2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.dialog.NoticeDialogFragment;
import com.syvavio.android.sva2.ui.tutorial.TutorialActivity;
import com.syvavio.android.sva2.ui.wifisetting.IpCamWifiSettingStep1;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.android.util.FontManager;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends Fragment {
	
	private static final Logger logger = LoggerFactory.getLogger(LoginFragment.class);
	
	/**
	 * Host-side listener for navigation and login outcome; reached only through getCallback, so
	 * every call site checks for null.
	 */
	public interface Callback {
		public void onCreateAccountButtonClick();
		public void onForgetPasswordButtonClick();
		public void onLogin(boolean success);
	}
	
	private static final int MESSAGE_LOGIN_FAIL = -1;
	private static final int MESSAGE_LOGIN_SUCCESS = 1;
	/**
	 * Local code for input rejected by the patterns. mainHandler treats it like the server's
	 * invalid-credentials code and shows the same text for both.
	 */
	private static final int ERROR_CODE_INVALID_FORMAT_USERNAME_OR_PASSWORD = -2147483647;
	private static final int ERROR_CODE_INVALID_USERNAME_OR_PASSWORD = -2147287037;
	/**
	 * Username and password follow the same rule: 4 to 32 letters, digits, underscores or hyphens.
	 * A 3-character password or one containing a space is rejected before any request.
	 */
	private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	
	/**
	 * Fragment-manager tag of the dialog that asks about camera Wi-Fi setup.
	 */
	private static final String TAG_ASK_WIFI_SETTING = "Loginfragment.Tag.AskWifiSetting";
	
	private WeakReference<Callback> callbackRef;
	private EditText usernameEditText;
	private EditText passwordEditText; 
	private TextView messageTextView;
	private Button loginButton;
	private Button forgetPasswordButton;
	private Button createAccountButton;
	private ImageButton tutorialButton;
	private Button tutorialTitleButton;
	private ImageButton googleLoginButton;
	private String username;
	private String password;
	/**
	 * Set by setNewUsername and used once in onStart, which fills the username field with it and
	 * then clears it.
	 */
	private String newUsername;
	
	public static LoginFragment newFragment(Callback cb) {
		LoginFragment fragment = new LoginFragment();
		fragment.setCallback(cb);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns no view when there is no container to attach to.
		if (container == null) {
			return null;
		}
		
		// Each feature below is switched on or off by a boolean key from the shared configuration.
		ConfigLoader configLoader = ConfigLoader.getInstance();
		boolean googleLoginEnabled = configLoader.getBoolean("google.login");
		boolean createAccountEnabled = configLoader.getBoolean("login.create_account");
		
		View v = inflater.inflate(R.layout.fragment_login, container, false);

		usernameEditText = (EditText)v.findViewById(R.id.usernameEditText);
		usernameEditText.addTextChangedListener(new EditTextWatcher());
		passwordEditText = (EditText)v.findViewById(R.id.passwordEditText);
		passwordEditText.addTextChangedListener(new EditTextWatcher());
		messageTextView = (TextView)v.findViewById(R.id.messageTextView);
		loginButton = (Button)v.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(loginButtonOnClickListener);
		forgetPasswordButton = (Button)v.findViewById(R.id.forgetPassword);
		forgetPasswordButton.setOnClickListener(forgetPasswordButtonOnClickListener);
		createAccountButton = (Button)v.findViewById(R.id.createAccountButton);
		// With account creation off, the button becomes INVISIBLE, keeping its layout space, and
		// gets no click listener.
		if (createAccountEnabled) {
			createAccountButton.setOnClickListener(createAccountButtonOnClickListener);
		} else {
			createAccountButton.setVisibility(View.INVISIBLE);
		}
		tutorialTitleButton= (Button) v.findViewById(R.id.login_tutorial_Title);
		tutorialButton=(ImageButton)v.findViewById(R.id.login_tutorial_button);

		tutorialTitleButton.setOnClickListener(tutorialButtonOnClickListener);
		tutorialButton.setOnClickListener(tutorialButtonOnClickListener);

		
		boolean tutorialEnabled = configLoader.getBoolean("tutorialenable");
		// GONE rather than INVISIBLE, so the two tutorial controls take no space when disabled.
		int tutorialVisibility = tutorialEnabled ? View.VISIBLE : View.GONE;
		tutorialButton.setVisibility(tutorialVisibility);
		tutorialTitleButton.setVisibility(tutorialVisibility);
		
		googleLoginButton = (ImageButton)v.findViewById(R.id.googleLoginButton);
		googleLoginButton.setOnClickListener(googleLoginButtonOnClickListener);
		// The "sign in with" row is hidden together with the Google button, so no empty label
		// remains.
		if (!googleLoginEnabled) {
			LinearLayout signInWithLayout = (LinearLayout)v.findViewById(R.id.signInWithLayout);
			signInWithLayout.setVisibility(View.GONE);
			googleLoginButton.setVisibility(View.GONE);
		}
		
		boolean showAdvertisement = configLoader.getBoolean("login.advertisement");
		// When enabled, a tap on the image opens a web page through an ACTION_VIEW intent.
		if (showAdvertisement) {
			ImageView advertisementImageView = (ImageView)v.findViewById(R.id.advertisement_imageview);
			advertisementImageView.setVisibility(View.VISIBLE);
			advertisementImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();        
					intent.setAction(Intent.ACTION_VIEW);    
					Uri contentUrl = Uri.parse("http://www.vendor.example/");   
					intent.setData(contentUrl);  
					startActivity(intent);
				}				
			});
		}
		
		// The views are fresh, so all four buttons start clickable before any click can lock them.
		unlockButtons();
		
		// ask whether to set up the camera's Wi-Fi
		if (((MainActivity) getActivity()).getWifiSetupFlag()) {
			String message = getString(R.string.ask_select_wifi);			
			NoticeDialogFragment noticeDialog = NoticeDialogFragment.newFragment(message, setWifiPositiveListener, setWifiNegativeListener);
			noticeDialog.show(getActivity().getSupportFragmentManager(), TAG_ASK_WIFI_SETTING);
		}
		
	    int color = User.getCustomColor(getActivity(), "bgstylecolor");
	    v.setBackgroundColor(color);
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A name from setNewUsername takes priority over saved credentials and is shown once, with
		// the password field set to null.
		if (newUsername != null) {
			showUsernameAndPassword(newUsername, null);
			newUsername = null;
		} else {
			UserPreferences userPreferences = UserPreferences.getDefault();
			// Saved credentials refill the form only when the stored login type is "sat" and both
			// the username and the password are present.
			if (userPreferences.get(UserPreferences.Key.LOGIN_TYPE) != null &&
					userPreferences.get(UserPreferences.Key.LOGIN_TYPE).equals("sat")) {
				String username = (String)userPreferences.get(UserPreferences.Key.USERNAME);
				String password = (String)userPreferences.get(UserPreferences.Key.PASSWORD);
				if (username != null && password != null) {
					showUsernameAndPassword(username, password);
				}
			}
		}
	}
	
	/**
	 * Checks both fields independently, so each failure is logged. The fields are copied into
	 * username and password only when both pass; otherwise the previous values stay.
	 */
	private boolean validateUsernameAndPassword() {
		String tmpUsername = usernameEditText.getText().toString();
		String tmpPassword = passwordEditText.getText().toString();
		boolean pass = true;
		if (!PATTERN_USERNAME.matcher(tmpUsername).matches()) {
			logger.warn("Invalid username");
			pass = false;
		}
		if (!PATTERN_PASSWORD.matcher(tmpPassword).matches()) {
			logger.warn("Invalid password");
			pass = false;
		}
		if (pass) {
			username = tmpUsername;
			password = tmpPassword;
		}
		return pass;
	}
	
	private void showUsernameAndPassword(String username, String password) {
		usernameEditText.setText(username);
		passwordEditText.setText(password);
	}
	
	/**
	 * Only clickability changes here; the login click also disables loginButton separately, and
	 * mainHandler undoes both.
	 */
	private void lockButtons() {
		loginButton.setClickable(false);
		forgetPasswordButton.setClickable(false);
		createAccountButton.setClickable(false);
		googleLoginButton.setClickable(false); // google login
	}
	
	private void unlockButtons() {
		loginButton.setClickable(true);
		forgetPasswordButton.setClickable(true);
		createAccountButton.setClickable(true);
		googleLoginButton.setClickable(true); // google login
	}
	
	/**
	 * Uses the username field's window token to close the soft keyboard; skipped when the fragment
	 * is detached.
	 */
	private void hideKeyboard() {
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
		}
	}

	// clears the message whenever the input changes
    private class EditTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any edit to either field clears the current status or error text.
			messageTextView.setText("");
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	
    }
    
    /**
     * Disables and locks the buttons before validating. Valid input shows the sign_in text in the
     * normal colour and starts a SatLogin on the default User. Invalid input posts
     * MESSAGE_LOGIN_FAIL with the local format code, so it takes the same error-and-unlock path as
     * a server failure.
     */
    private View.OnClickListener loginButtonOnClickListener = new ElapsedTimeOnClickListener() {
		@Override
		public void onElapsedTimeClick(View v) {
			
			loginButton.setEnabled(false);
			hideKeyboard();
			lockButtons();
			if (validateUsernameAndPassword()) {		
				messageTextView.setTextColor(getResources().getColor(R.color.macaron_text_label));
				FontManager fontManager = FontManager.getInstance();
				messageTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
				messageTextView.setText(R.string.sign_in);
				User user = User.getDefaultUser();
			    final LoginMethod loginMethod = new SatLogin(username, password);
			    user.setLoginMethod(loginMethod);
			    user.setOnLoginListener(loginListener);
			    user.login();
			} else {		
				Message message = Message.obtain();
				message.what = MESSAGE_LOGIN_FAIL;
				message.arg1 = ERROR_CODE_INVALID_FORMAT_USERNAME_OR_PASSWORD;                       
				mainHandler.sendMessage(message);
			}				
		}
	};
	
    
	private View.OnClickListener forgetPasswordButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the click to the host without locking any button.
			Callback cb = getCallback();
			if (cb != null) cb.onForgetPasswordButtonClick();
		}
	};
	
	private View.OnClickListener createAccountButtonOnClickListener = new ElapsedTimeOnClickListener() {
		@Override
		public void onElapsedTimeClick(View v) {
			// Locks the buttons before handing navigation to the host.
			lockButtons();
			Callback cb = getCallback();
			if (cb != null) cb.onCreateAccountButtonClick();
		}
	};
	
	private View.OnClickListener googleLoginButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
		    // Shares loginListener with the password path but skips validation and button locking.
		    User user = User.getDefaultUser();
		    final LoginMethod loginMethod = new GoogleLogin(getActivity());
		    user.setLoginMethod(loginMethod);
		    user.setOnLoginListener(loginListener);
		    user.login();
		}
	};

	private View.OnClickListener tutorialButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the tutorial screen as a separate activity.
			Intent intent = new Intent(getActivity(),TutorialActivity.class);
			startActivity(intent);

		}
	};
	/**
	 * A failure is forwarded to mainHandler with the error code in arg1 and the message in obj. A
	 * success posts nothing, so only the host callback learns of it. The callback is told the
	 * outcome in both cases.
	 */
	private User.OnLoginListener loginListener = new User.OnLoginListener() {
		@Override
		public void onLogin(boolean success, int errorCode, String errorMessage) {
			if (!success) {
				Message message = new Message();
				message.what = MESSAGE_LOGIN_FAIL;
				message.arg1 = errorCode;
				message.obj = errorMessage;
				mainHandler.sendMessage(message);
			}
			Callback cb = getCallback();
			if (cb != null) cb.onLogin(success);
		}
	};
	
	private NoticeDialogFragment.OnDialogListener setWifiPositiveListener = new NoticeDialogFragment.OnDialogListener() {
		
		@Override
		public void onClick() {
			// Yes in the Wi-Fi dialog starts the first camera Wi-Fi setup screen; the negative
			// listener below does nothing.
			Intent intent = new Intent(getActivity(), IpCamWifiSettingStep1.class);		
			startActivity(intent);											
		}
	};

	private NoticeDialogFragment.OnDialogListener setWifiNegativeListener = new NoticeDialogFragment.OnDialogListener() {
		
		@Override
		public void onClick() {
		}
	};
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; the login click and
	 * loginListener both route failures here.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_LOGIN_FAIL:
					messageTextView.setTextColor(getResources().getColor(R.color.macaron_text_label_error));
					FontManager fontManager = FontManager.getInstance();
					messageTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
					// Both the local format code and the server's invalid-credentials code show
					// invalid_username_or_password; any other code shows connection_timeout.
					if ( (msg.arg1 == ERROR_CODE_INVALID_FORMAT_USERNAME_OR_PASSWORD) || (msg.arg1 == ERROR_CODE_INVALID_USERNAME_OR_PASSWORD)) {
						messageTextView.setText(R.string.invalid_username_or_password);
					} else {
						messageTextView.setText(R.string.connection_timeout);
					}

					// Credentials are dropped after a failure, so the next attempt must validate
					// the fields again.
					username = null;
					password = null;
					break;
			}
			// Runs for every message, whatever its what, re-enabling the login button and making
			// all four buttons clickable again.
			loginButton.setEnabled(true);
			unlockButtons();
		}
	};
	
	/**
	 * Stores a name for onStart to prefill; it has no effect until the fragment next starts.
	 */
	public void setNewUsername(String username) {
		newUsername = username;
	}
	
	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<Callback>(cb);
	}
	
	public Callback getCallback() {
		// Returns null both before setCallback is called and after the referent has been
		// collected.
		return callbackRef != null ? callbackRef.get() : null;
	}
}
