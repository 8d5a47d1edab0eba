/*
 * Lets a user ask for a password-reset email by entering a username or an email address, which is
 * checked locally against two patterns before it is sent. A click on the single button validates
 * the input, then sendForgetPasswordEmail shows a loading overlay, calls SatWebClient on a
 * background thread and posts the JSON reply to handler, so all view updates run on the thread
 * that built the fragment. On success the input is hidden and the same button is relabelled ok,
 * and its next click pops the fragment off the back stack. On failure the server's message is
 * mapped to a localized error string.
 */
package com.syvavio.android.sva2.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFragment extends Fragment {
	
	/**
	 * Host-side listener, held only weakly through callbackRef, so the fragment does not keep its
	 * host alive.
	 */
	public interface Callback {
		public void confirmEmailSent();
	}
	
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_INVALID_USERNAME = 61697;
	private static final int MSG_INVALID_EMAIL = 61700;
	/**
	 * Usernames are 4 to 32 letters, digits, underscores or hyphens: "abc" fails on length,
	 * "abc_1" passes.
	 */
	private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	private static final Pattern PATTERN_EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; the request thread posts its
	 * result here before touching any view.
	 */
	private Handler handler = new Handler();
	private WeakReference<Callback> callbackRef;
	private EditText emailOrUsernameEditText;
	private TextView errorMessageTextView;
	/**
	 * Carries the validated input from validateInputs to the background request; set back to null
	 * when validation or the server request fails.
	 */
	private String emailOrUsername;
	private TextView resultTopTextView;
	private TextView resultBottomTextView;
	private Button button;
	
	public static ForgetPasswordFragment newFragment(Callback cb) {
		ForgetPasswordFragment fragment = new ForgetPasswordFragment();
		fragment.setCallback(cb);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_forget_password, container, false);
		emailOrUsernameEditText = (EditText)v.findViewById(R.id.email_or_username);
		errorMessageTextView = (TextView)v.findViewById(R.id.messageTextView);

		resultTopTextView = (TextView)v.findViewById(R.id.confirm_top);
		resultBottomTextView = (TextView)v.findViewById(R.id.confirm_buttom);
		
		button = (Button)v.findViewById(R.id.button);
		button.setText(R.string.apply);
		button.setOnClickListener(buttonOnClickListener);
		return v;
	}
	
	private boolean validateInputs() {
		int what = 0;
		String tempEmailOrUsername = emailOrUsernameEditText.getText().toString();
		
		boolean ok = PATTERN_USERNAME.matcher(tempEmailOrUsername).matches();
		if (!ok) {
			if (what == 0) what = MSG_INVALID_USERNAME;
			ok = PATTERN_EMAIL.matcher(tempEmailOrUsername).matches();
			if (!ok) {
				if (what == 0) what = MSG_INVALID_EMAIL;
			} else what = 0;
		}
		
		if (what == 0) {
			emailOrUsername = tempEmailOrUsername;
			return true;
		}else {
			emailOrUsername = null;
			return false;
		}
	}
	
	private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The label sets the mode: apply before a successful request, ok after
			// showEmailSentView relabels the button.
			String buttonText = button.getText().toString();
			String apply = getResources().getString(R.string.apply);
			String ok = getResources().getString(R.string.ok);
			
			if (buttonText.equals(apply)) {
				boolean pass = validateInputs();
				if (pass) {
					errorMessageTextView.setText(""); // clear error message
					sendForgetPasswordEmail();
				} else
					errorMessageTextView.setText(R.string.invalid_email_or_username);
			} else if (buttonText.equals(ok)) {
				// Pops immediately, closing this fragment once the email has been sent.
				getFragmentManager().popBackStackImmediate();
			}
		
		}
	};
	
	private void sendForgetPasswordEmail() {
		// The overlay is sized with the full screen height from getScreenHeight and stays up until
		// the posted result runs.
		final LoadingView loadingView = new LoadingView(getActivity(), 0, getScreenHeight());		
		loadingView.show();
		
		// send request
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				final JSONObject result;			
				SatWebClient satWebClient = SatWebClient.getInstance();
				// Runs on the worker thread and reads emailOrUsername, which validateInputs set
				// just before this thread started.
				result = satWebClient.forgetPassword(emailOrUsername);
				
				// main thread to process the request result
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						 try {
								// Only a status of "success" switches to the confirmation view;
								// any other status goes through the error mapping below.
								if (result.getString("status").equals("success")) {

									 showEmailSentView();
		                             
		                         } else {
		                        	 if ( result.has("error_msg")){ // map the server's error message to a localized one
		                        		 
		             					String serverErrorMessage  = result.getString("error_msg");
		             					// Two known server messages map to their own localized
		             					// strings. The generic failure message and any
		             					// unrecognized message both fall back to
		             					// connection_timeout, as does a reply with no error_msg.
		             					if (serverErrorMessage.equals("The account does not exist.")){
		             						errorMessageTextView.setText(R.string.account_not_exist);
		             						
		             					}else if (serverErrorMessage.equals("The email is Google Login account.")){
		             						errorMessageTextView.setText(R.string.account_in_use_by_google_login);
		             						
		             					}else if (serverErrorMessage.equals("An error has occured. Please try again later")){
		             						errorMessageTextView.setText(R.string.connection_timeout);		             						
		             					} else{
		             						errorMessageTextView.setText(R.string.connection_timeout);
		             					}
		                        		 
		                        	 }else{
		                        		 errorMessageTextView.setText(R.string.connection_timeout);
		                        	 }
		             			 // Cleared so a failed attempt leaves no stale input; the next
		             			 // apply click validates again and sets it.
		             			 emailOrUsername = null;
	                            
	                        } 
						} catch (JSONException e) {
							
						}

						// Sits after the try block, so the overlay is removed whether the reply
						// was a success, a failure or unparseable JSON.
						loadingView.dismiss();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Full display height in pixels, read from the default display through the application
	 * context's WindowManager.
	 */
	private int getScreenHeight() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
	}
	
	/**
	 * Hides the input and shows both confirmation texts; with the button relabelled ok, the next
	 * click pops the fragment.
	 */
	private void showEmailSentView() {
		emailOrUsernameEditText.setVisibility(View.GONE);
		button.setText(R.string.ok);
		
		resultTopTextView.setVisibility(View.VISIBLE);
		resultBottomTextView.setVisibility(View.VISIBLE);
		
		
	}
	
	
	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<Callback>(cb);
	}
	
	public Callback getCallback() {
		// Returns null both before setCallback is called and after the referent has been
		// collected, so callers must check for null.
		return callbackRef != null ? callbackRef.get() : null;
	}

}
