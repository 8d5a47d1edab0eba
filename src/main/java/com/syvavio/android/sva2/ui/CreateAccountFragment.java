/*
 * Runs a sign-up form for username, password, confirm password and e-mail, checks the fields with
 * regular expressions, and registers the account through SatWebClient on a worker thread. All
 * feedback, from validation or from the worker, is posted as a message code to mainHandler, which
 * marks the bad field and shows text on the UI thread. The apply button is disabled on each
 * attempt, and every handled message except the progress one enables it again. On success the form
 * is swapped for a "confirmation e-mail sent" layout. A weakly held Callback is told when the user
 * asks to resend the confirmation or taps OK after success.
 */
package com.syvavio.android.sva2.ui;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.policy.Policy;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateAccountFragment extends Fragment {
	
	public static CreateAccountFragment newFragment(Policy accountRegisterPolicy, Callback cb) {
		CreateAccountFragment fragment = new CreateAccountFragment();
		fragment.setPolicy(accountRegisterPolicy);
		fragment.setCallback(cb);
		return fragment;
	}
	
	/**
	 * Means "no error" during validation and is also sent after a successful registration. The
	 * handler has no case for it, so it only re-enables the apply button.
	 */
	private static final int MSG_SUCCESS                     =     0;
	/**
	 * Progress message; it is the only code that leaves the apply button disabled.
	 */
	private static final int MSG_CREATING_ACCOUNT            =  0x1001;
	/**
	 * Any unrecognised server error; the handler shows it as the connection-timeout text.
	 */
	private static final int MSG_CREATE_ACCOUNT_FAIL         =  0xF001;
	private static final int MSG_CREATE_ACCOUNT_FAIL_IN_USE  =  0xF002;
	private static final int MSG_CREATE_ACCOUNT_EMAIL_IN_USE =  0xF003;
	/**
	 * Codes 0xF1xx come from local validation; codes 0xF0xx come from the server's reply.
	 */
	private static final int MSG_INVALID_USERNAME            =  0xF101;
	private static final int MSG_INVALID_PASSWORD            =  0xF102;
	private static final int MSG_UNMATCH_PASSWORD            =  0xF103;
	private static final int MSG_INVALID_EMAIL               =  0xF104;
	
	private static final Logger logger = LoggerFactory.getLogger(CreateAccountFragment.class);
	/**
	 * matches() needs the whole string to be 4 to 32 letters, digits, underscores or hyphens:
	 * "bob_1" passes, "ab" and "bob 1" fail. The password uses the same rule.
	 */
	private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	private static final Pattern PATTERN_EMAIL = Pattern
	       .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * The two views that showLayout switches between; only one is visible at a time.
	 */
	private static enum LayoutMode {
		CREATE_ACCOUNT,      // create account layout
		RECEIVE_CONFIRM_EMAIL,
	};
	
	private RelativeLayout createAccountLayout;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private EditText emailEditText;
	private TextView messageTextView;
	private Button applyButton;
	private TextView createAccountLayoutResendTextView;
	private ImageView createAccountLayoutResendImageView;
	
	private RelativeLayout receivedConfirmEmailLayout;
	private TextView receivedConfirmEmailLayoutEmailTextView;
	private TextView receivedConfirmEmailLayoutResendTextView;
	private ImageView receivedConfirmEmailLayoutResendImageView;
	private Button receivedConfirmEmailLayoutOkButton;
	
	/**
	 * Its id is sent with the registration; when it is null, policy id 0 is sent.
	 */
	private Policy accountRegisterPolicy;
	
	/**
	 * Set only by a passing validateInputs and cleared by a failing one; the worker thread, the
	 * confirmation text and the OK button read them.
	 */
	private String username;
	private String password;
	private String email;
	
	private WeakReference<Callback> callbackRef;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		if (container == null) {
			// no container, nothing to display
			return null;
		}
		
	    View rootView = inflater.inflate(R.layout.fragment_create_account, container, false);
	    
	    // create account layout 
	    createAccountLayout = (RelativeLayout) rootView.findViewById(R.id.create_account_layout);
	    usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
	    usernameEditText.addTextChangedListener(new EditTextWatcher(usernameEditText));
	    passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
	    confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirmPasswordEditText);
	    // The two password fields are watched as a pair, so editing either clears the error style
	    // on both, because MSG_UNMATCH_PASSWORD marks both.
	    passwordEditText.addTextChangedListener(new EditTextWatcher(passwordEditText, confirmPasswordEditText));
	    confirmPasswordEditText.addTextChangedListener(new EditTextWatcher(confirmPasswordEditText, passwordEditText));
	    emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
	    emailEditText.addTextChangedListener(new EditTextWatcher(emailEditText));
	    messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
	    applyButton = (Button) rootView.findViewById(R.id.applyButton);
	    applyButton.setOnClickListener(applyButtonOnClickListener);
	    createAccountLayoutResendTextView = (TextView) rootView.findViewById(R.id.resend_here_textview);
	    createAccountLayoutResendImageView = (ImageView) rootView.findViewById(R.id.resend_here_imageview);
	    // Both resend controls, on each of the two layouts, share one listener.
	    createAccountLayoutResendTextView.setOnClickListener(resendViewOnClickListener);
	    createAccountLayoutResendImageView.setOnClickListener(resendViewOnClickListener);
	    
	    // receive confirm email layout
	    receivedConfirmEmailLayout = (RelativeLayout) rootView.findViewById(R.id.receive_confirm_email_layout);
	    receivedConfirmEmailLayoutEmailTextView = (TextView) rootView.findViewById(R.id.we_have_sent_an_email_text_view);
	    receivedConfirmEmailLayoutResendTextView = (TextView) rootView.findViewById(R.id.receive_confirm_email_layout_resend_email_from_here_textview);
	    receivedConfirmEmailLayoutResendImageView = (ImageView) rootView.findViewById(R.id.receive_confirm_email_layout_resend_email_from_here_imageview);
	    receivedConfirmEmailLayoutResendTextView.setOnClickListener(resendViewOnClickListener);
	    receivedConfirmEmailLayoutResendImageView.setOnClickListener(resendViewOnClickListener);
	    receivedConfirmEmailLayoutOkButton = (Button) rootView.findViewById(R.id.receive_confirm_email_layout_ok_button);
	    receivedConfirmEmailLayoutOkButton.setOnClickListener(receivedConfirmEmailLayoutOkButtonOnClickListener);
	    
	    // show create account layout
	    showLayout(LayoutMode.CREATE_ACCOUNT);
	    
	    return rootView;
	}
	
	/**
	 * Posts to the UI thread because createAccount calls this from its worker thread. If the
	 * fragment is detached (no activity), nothing happens.
	 */
	private void showLayout(final LayoutMode layoutMode) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switch (layoutMode) {
					case CREATE_ACCOUNT:
						createAccountLayout.setVisibility(View.VISIBLE);
						receivedConfirmEmailLayout.setVisibility(View.GONE);
						break;
					case RECEIVE_CONFIRM_EMAIL:
							// Puts the validated e-mail field into the "we have sent an email"
							// string resource.
							String emailText = receivedConfirmEmailLayoutEmailTextView.getResources().getString(R.string.we_have_sent_an_email, email);
							receivedConfirmEmailLayoutEmailTextView.setText(emailText);
							createAccountLayout.setVisibility(View.GONE);
							receivedConfirmEmailLayout.setVisibility(View.VISIBLE);
						break;
					}
				}
			});
		}
	}
	
	private void hideKeyboard() {
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
		}
	}
	
	private boolean validateInputs() {
		
		// Every rule is checked and logged, but only the first failure in the order username,
		// password, match, email is kept. For example, a bad username plus a bad e-mail shows only
		// the username error.
		int errorCode = MSG_SUCCESS;
		
		String tmpUsername = usernameEditText.getText().toString();
		String tmpPassword = passwordEditText.getText().toString();
		String tmpConfirmPassword = confirmPasswordEditText.getText().toString();
		String tmpEmail = emailEditText.getText().toString();
		
		// validate username/password/confirm password/email
		if (!PATTERN_USERNAME.matcher(tmpUsername).matches()) {
			logger.warn("Invalid username");
			if (errorCode == MSG_SUCCESS) {
				errorCode = MSG_INVALID_USERNAME;
			}
		}
		if (!PATTERN_PASSWORD.matcher(tmpPassword).matches()) {
			logger.warn("Invalid password");
			if (errorCode == MSG_SUCCESS) {
				errorCode = MSG_INVALID_PASSWORD;
			}
		}
		if (!tmpPassword.equals(tmpConfirmPassword)) {
			logger.warn("Unmatch password");
			if (errorCode == MSG_SUCCESS) {
				errorCode = MSG_UNMATCH_PASSWORD;
			}
		}
		if (!PATTERN_EMAIL.matcher(tmpEmail).matches()) {
			logger.warn("Invalid email");
			if (errorCode == MSG_SUCCESS) {
				errorCode = MSG_INVALID_EMAIL;
			}
		}
		
		boolean isSuccess = false; 
		if (errorCode == MSG_SUCCESS) {
			isSuccess = true;
			username = tmpUsername;
			password = tmpPassword;
			email = tmpEmail;
		}
		else {
			username = null;
			password = null;
			email = null;
			// The error goes through the handler, which marks the field and also re-enables the
			// apply button.
			mainHandler.sendEmptyMessage(errorCode);
		}
		
		return isSuccess;
	}
	
	private void createAccount() {
		
		logger.info("Create account {}", username);
		// The progress message is queued before the worker starts, and the method returns at once.
		mainHandler.sendEmptyMessage(MSG_CREATING_ACCOUNT);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int errorCode = MSG_SUCCESS;
				
				SatWebClient satWebClient = SatWebClient.getInstance();
				int policyId = 0;
				if (accountRegisterPolicy != null) {
					policyId = accountRegisterPolicy.id;
				}
				// A null reply means the account was created.
				String errorMessage = satWebClient.registerAccount(username, password, email, policyId);
				if (errorMessage == null) {
					// MSG_SUCCESS is still sent below, which re-enables the apply button.
					showLayout(LayoutMode.RECEIVE_CONFIRM_EMAIL);
				}
				else if (   errorMessage.equals("Please check your confirm letter first.")
						 || errorMessage.equals("The user name is duplicated.")
						 || errorMessage.equals("Name already in use.")
						 || errorMessage.equals("User name is already in use.") ) {
					// user name conflict
					errorCode = MSG_CREATE_ACCOUNT_FAIL_IN_USE;
				}
				else if (errorMessage.equals("E-mail is already in use.")) {
					// e-mail address conflict
					errorCode = MSG_CREATE_ACCOUNT_EMAIL_IN_USE;
				}
				else {
					errorCode = MSG_CREATE_ACCOUNT_FAIL;
				}
				
				mainHandler.sendEmptyMessage(errorCode);
			}
		}).start();
	}
	
	private void setNormalStyleToEditText(EditText editText) {
		editText.setBackgroundResource(R.drawable.macaron_edittext_round);
	}
	
	private void setErrorStyleAndFocusOnEditText(EditText editText) {
		editText.setBackgroundResource(R.drawable.macaron_edittext_round_red);
		// When both password fields are marked, the confirm field gets focus last and keeps it.
		editText.requestFocus();
	}
	
	private void showErrorMessage(int resId) {
		messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label_error));   // show error message
		messageTextView.setText(resId);
	}
	
	private void showErrorMessage(String text) {
		messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label_error));   // show error message
		messageTextView.setText(text);
	}
	
	private void showMessage(int resId) {
		messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label));   // show message
		messageTextView.setText(resId);
	}
	
	private void showMessage(String text) {
		messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label));   // show message
		messageTextView.setText("");
	}
	
	// event listeners
	private View.OnClickListener applyButtonOnClickListener = new ElapsedTimeOnClickListener() {
		
		@Override
		public void onElapsedTimeClick(View v) {
			// Disabled before validation to block repeat taps; mainHandler enables it again for
			// every result except the progress message.
			applyButton.setEnabled(false);
			
			hideKeyboard();
			boolean isValid = validateInputs();
			if (isValid) {
				createAccount();
			}
			
		}
	};
	
	private View.OnClickListener resendViewOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Callback callback = getCallback();
			if (callback != null) {
				callback.goToResendConfirmationPage();
			}
		}
	};
	
	private View.OnClickListener receivedConfirmEmailLayoutOkButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Callback callback = getCallback();
			if (callback != null) {
				// Passes the username saved by the last validation that passed.
				callback.onCreateAccountSuccess(username);
			}
		}
	};
	
	/**
	 * Clears the error styling on its field, and on the paired field if there is one, and empties
	 * the message line whenever the text changes.
	 */
	private class EditTextWatcher implements TextWatcher {
		
		private EditText editText;
		private EditText otherEditText;
		
		public EditTextWatcher(EditText editText) {
			this.editText = editText;
			this.otherEditText = null;
		}
		
		public EditTextWatcher(EditText editText, EditText otherEditText) {
			this.editText = editText;
			this.otherEditText = otherEditText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			setNormalStyleToEditText(editText);
			if (otherEditText != null) {
				setNormalStyleToEditText(otherEditText);
			}
			showMessage("");
		}
		
	};
	
	/**
	 * Built when the fragment is constructed, so it uses that thread's Looper. Worker-thread
	 * messages are handled there, where the views are changed.
	 */
	private Handler mainHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// invalid input
			case MSG_INVALID_USERNAME:
				setErrorStyleAndFocusOnEditText(usernameEditText);
				showErrorMessage(R.string.invalid_username);
				break;
			case MSG_INVALID_PASSWORD:
				setErrorStyleAndFocusOnEditText(passwordEditText);
				showErrorMessage(R.string.invalid_password);
				break;
			case MSG_UNMATCH_PASSWORD:
				setErrorStyleAndFocusOnEditText(passwordEditText);
				setErrorStyleAndFocusOnEditText(confirmPasswordEditText);
				showErrorMessage(R.string.unmatch_password);
				break;
			case MSG_INVALID_EMAIL:
				setErrorStyleAndFocusOnEditText(emailEditText);
				showErrorMessage(R.string.invalid_email);
				break;
			case MSG_CREATING_ACCOUNT:
				showMessage(R.string.registering);
				break;
				
			// create account fail
			case MSG_CREATE_ACCOUNT_FAIL:
				showErrorMessage(R.string.connection_timeout);
				break;
			case MSG_CREATE_ACCOUNT_FAIL_IN_USE:
				setErrorStyleAndFocusOnEditText(usernameEditText);
				showErrorMessage(R.string.account_in_use);
				break;
			case MSG_CREATE_ACCOUNT_EMAIL_IN_USE:
				setErrorStyleAndFocusOnEditText(emailEditText);
				showErrorMessage(R.string.email_in_use);
				break;
			}
			
			// Every outcome except progress ends the attempt, so the button becomes usable again.
			if (msg.what != MSG_CREATING_ACCOUNT) {
				applyButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * The factory calls this before the fragment is shown; null is allowed and gives policy id 0.
	 */
	public void setPolicy(Policy policy) {
		accountRegisterPolicy = policy;
	}
	
	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<Callback>(cb);
	}
	
	public Callback getCallback() {
		return (callbackRef != null) ? callbackRef.get() : null;
	}
	
	//////////////////////////////////////////////////////////
	// Callback
	//////////////////////////////////////////////////////////
	public interface Callback {
		public void onCreateAccountSuccess(String username);
		public void goToResendConfirmationPage();
	}
}
