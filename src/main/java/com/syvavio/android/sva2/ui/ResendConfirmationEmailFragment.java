/*
 * Lets a user ask the server to resend a registration confirmation email for a username and email
 * pair. A click on the resend button disables it, hides the keyboard and checks both fields
 * against regex patterns. A failed check posts an error code to mainHandler. A passed check stores
 * the two values in the username and email fields and starts a background thread that calls
 * SatWebClient.resendRegistrationEmail. Every view change goes through mainHandler messages, which
 * restyle the edit texts, show or hide the message line and re-enable the button for every message
 * except the loading one.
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
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResendConfirmationEmailFragment extends Fragment {
	/**
	 * Declares no methods; the fragment only holds it weakly, and nothing in this class calls
	 * getCallback.
	 */
	public static interface Callback {
	}
	
	/**
	 * Codes handled by mainHandler. MSG_SUCCESS is 0, which validateInputs also uses to mean "no
	 * error yet", so the error codes must stay nonzero and distinct.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_RESEND_CONFIRMATION_EMAIL_FAIL = 0xF001;
	private static final int MSG_RESEND_CONFIRMATION_EMAIL_FAIL_INCORRECT_USERNAME_OR_EMAIL = 0xF002;
	
	/**
	 * Marks the start of a request and is the one message that leaves the resend button disabled.
	 */
	private static final int MSG_RESEND_CONFIRMATION_EMAIL = 0x1001;
	
	private static final int MSG_INVALID_USERNAME = 0xF101;
	private static final int MSG_INVALID_EMAIL = 0xF104;
	
	private static final Logger logger = LoggerFactory.getLogger(ResendConfirmationEmailFragment.class);
	
	/**
	 * matches() needs the whole string to fit: 4 to 32 letters, digits, underscores or hyphens, so
	 * "abc" (3 characters) and "ab cd" both fail.
	 */
	private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
    private static final Pattern PATTERN_EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@" +
                                                                 "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                                                                 "(" +
                                                                 "\\." +
                                                                 "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                                                                 ")+");
    
	/**
	 * Held weakly so this fragment does not keep the callback object alive.
	 */
	private WeakReference<Callback> callbackRef;
	
	private EditText usernameEditText;
	private EditText emailEditText;
	private TextView messageTextView;
	private Button resendButton;
	
	/**
	 * Last pair accepted by validateInputs and read by the worker thread; both are nulled when
	 * validation fails.
	 */
	private String username;
	private String email;

	public static ResendConfirmationEmailFragment newFragment(Callback cb) {
		ResendConfirmationEmailFragment fragment = new ResendConfirmationEmailFragment();
		fragment.setCallback(cb);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		// With no container, no view is built, the view fields stay null and null is returned.
		if (container == null) {
			return rootView;
		}
		rootView = inflater.inflate(
				R.layout.fragment_resend_confirmation_email, container, false);

		this.usernameEditText = (EditText) rootView.findViewById(R.id.account_to_resend_edittext);
        // Each field gets its own watcher, so typing clears the error style on that field only.
        this.usernameEditText.addTextChangedListener(new EditTextWatcher(usernameEditText));

        this.emailEditText = (EditText) rootView.findViewById(R.id.email_to_resend_edittext);
        this.emailEditText.addTextChangedListener(new EditTextWatcher(emailEditText));
        
        this.messageTextView = (TextView) rootView.findViewById(R.id.message_textview);
        
        this.resendButton = (Button) rootView.findViewById(R.id.resend_button);
        this.resendButton.setOnClickListener(this.resendButtonOnClickListener);
		
		return rootView;
	}
	
	/**
	 * Returns early when detached; the username field's window token picks the window whose soft
	 * keyboard is hidden.
	 */
	private void hideKeyboard() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.usernameEditText.getWindowToken(), 0);
	}
	
    /**
     * Both patterns are always checked and both failures logged, but errorCode keeps only the
     * first one, so a bad username wins: with both fields bad, only MSG_INVALID_USERNAME is sent
     * and only the username field turns red. Handling that message also re-enables the button.
     */
    private boolean validateInputs() {
    	int errorCode = 0;
    	
        String tmpUsername = this.usernameEditText.getText().toString();
        String tmpEmail = this.emailEditText.getText().toString();
 
        if (!PATTERN_USERNAME.matcher(tmpUsername).matches()) {
            logger.warn("Invalid username");
            if (errorCode == 0) {
            	errorCode = MSG_INVALID_USERNAME;
            }
        }
        
        if (!PATTERN_EMAIL.matcher(tmpEmail).matches()) {
            logger.warn("Invalid email");
            if (errorCode == 0) {
            	errorCode = MSG_INVALID_EMAIL;
            }
        }
        
        if (errorCode != 0) {
        	this.username = null;
            this.email = null;
            
        	this.mainHandler.sendEmptyMessage(errorCode);
        	
        	return false;
        } else {
        	// Fields are overwritten only with a pair in which both values matched.
        	this.username = tmpUsername;
        	this.email = tmpEmail;
        	
        	return true;
        }
    }
	
    /**
     * Must follow a successful validateInputs, because the worker reads the username and email
     * fields it set. The loading message is queued before the thread starts, so it shows before
     * any result.
     */
    private void resendConfirmationEmail() {
    	logger.info("Resend confirmation email {}", this.username);
    	
    	this.mainHandler.sendEmptyMessage(MSG_RESEND_CONFIRMATION_EMAIL);
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				SatWebClient satWebClient = SatWebClient.getInstance();
	        	
	        	String errorMessage = satWebClient.resendRegistrationEmail(username, email);
	        	
	        	// A null error message means success. The one exact server string below maps to
	        	// the incorrect-credentials code; any other non-null string maps to the generic
	        	// failure, which the handler shows as connection_timeout.
	        	int what = MSG_SUCCESS;
	        	
	        	if (errorMessage != null) {
	        		if (errorMessage.equals(
	        				"Please input the correct username and email address.")) {
	        			what = MSG_RESEND_CONFIRMATION_EMAIL_FAIL_INCORRECT_USERNAME_OR_EMAIL;
	        		} else {
	        			what = MSG_RESEND_CONFIRMATION_EMAIL_FAIL;
	        		}
	        	}
	        	
	    		// Posting through mainHandler returns the result to the handler's thread, where
	    		// the views are changed.
	    		mainHandler.sendEmptyMessage(what);
			}
    	}).start();
    	
    }
    
    private void setNormalStyleToEditText(EditText editText) {
    	editText.setBackgroundResource(R.drawable.macaron_edittext_round);
    }
    
    private void setErrorStyleAndFocusOnEditText(EditText editText) {
    	editText.setBackgroundResource(R.drawable.macaron_edittext_round_red);
    	editText.requestFocus();
    }
    
    /**
     * Shares the single message line with showMessage and differs only in the error text color.
     */
    private void showErrorMessage(int resid) {
    	this.messageTextView.setVisibility(View.VISIBLE);
    	this.messageTextView.setTextColor(this.messageTextView.getResources().getColor(R.color.macaron_text_label_error));
    	this.messageTextView.setText(resid);
    }
    
    private void showMessage(int resId) {
    	this.messageTextView.setVisibility(View.VISIBLE);
    	this.messageTextView.setTextColor(this.messageTextView.getResources().getColor(R.color.macaron_text_label));
    	this.messageTextView.setText(resId);
    }
    
    /**
     * INVISIBLE keeps the message's layout space, so the form does not shift when it hides.
     */
    private void hideMessage() {
    	this.messageTextView.setVisibility(View.INVISIBLE);
    }
	
	public void setCallback(Callback cb) {
		this.callbackRef = new WeakReference<Callback>(cb); 
	}
	
	public Callback getCallback() {
		return (this.callbackRef != null) ? this.callbackRef.get() : null;
	}
	
	/**
	 * A Handler built with no arguments is bound to the Looper of the thread that constructs the
	 * fragment. Every view change in this class goes through it, including those requested from
	 * the worker thread.
	 */
	private Handler mainHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SUCCESS:
            	ResendConfirmationEmailFragment.this.hideMessage();
            	
            	break;
            	
            case MSG_RESEND_CONFIRMATION_EMAIL_FAIL:
            	ResendConfirmationEmailFragment.this.showErrorMessage(R.string.connection_timeout);
            	
            	break;
            case MSG_RESEND_CONFIRMATION_EMAIL_FAIL_INCORRECT_USERNAME_OR_EMAIL:
            	// Both fields turn red; focus ends on the email field because it is requested
            	// last.
            	ResendConfirmationEmailFragment.this.setErrorStyleAndFocusOnEditText(ResendConfirmationEmailFragment.this.usernameEditText);
            	ResendConfirmationEmailFragment.this.setErrorStyleAndFocusOnEditText(ResendConfirmationEmailFragment.this.emailEditText);
            	ResendConfirmationEmailFragment.this.showErrorMessage(R.string.incorrect_username_or_email);
                	
            	break;
            	
            case MSG_RESEND_CONFIRMATION_EMAIL:
            	ResendConfirmationEmailFragment.this.showMessage(R.string.loading);
            	ResendConfirmationEmailFragment.this.setNormalStyleToEditText(ResendConfirmationEmailFragment.this.usernameEditText);
            	ResendConfirmationEmailFragment.this.setNormalStyleToEditText(ResendConfirmationEmailFragment.this.emailEditText);
            	
            	break;
            	
            case MSG_INVALID_USERNAME:
            	ResendConfirmationEmailFragment.this.setErrorStyleAndFocusOnEditText(ResendConfirmationEmailFragment.this.usernameEditText);
            	ResendConfirmationEmailFragment.this.showErrorMessage(R.string.invalid_username);
            	
            	break;
            	
            case MSG_INVALID_EMAIL:
            	ResendConfirmationEmailFragment.this.setErrorStyleAndFocusOnEditText(ResendConfirmationEmailFragment.this.emailEditText);
            	ResendConfirmationEmailFragment.this.showErrorMessage(R.string.invalid_email);
            	
            	break;
            }
            
            // Every other message, including any code not listed above, re-enables the button, so
            // a new request is possible only once a result or a validation error arrives.
            if (msg.what != MSG_RESEND_CONFIRMATION_EMAIL) {
            	ResendConfirmationEmailFragment.this.resendButton.setEnabled(true);
            }
        }
	};
	
    /**
     * Only afterTextChanged acts; the other two callbacks are required by TextWatcher.
     */
    private class EditTextWatcher implements TextWatcher {
        private EditText editText;
        public EditTextWatcher(EditText editText) {
        	this.editText = editText;
        }
		
        @Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Any edit to the field clears its red style and hides whatever message is shown, even
			// the loading text.
			ResendConfirmationEmailFragment.this.setNormalStyleToEditText(this.editText);
			ResendConfirmationEmailFragment.this.hideMessage();
		}
	};
	
	private View.OnClickListener resendButtonOnClickListener = new ElapsedTimeOnClickListener() {
		@Override
		public void onElapsedTimeClick(View v) {
			// Disabling first keeps repeated clicks from starting parallel requests until
			// mainHandler re-enables the button.
			ResendConfirmationEmailFragment.this.resendButton.setEnabled(false);
			
			hideKeyboard();
			
			if (!validateInputs()) {
				return;
			}
			
			resendConfirmationEmail();
		}
	};
}
