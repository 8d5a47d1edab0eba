/*
 * Shows a login or registration policy and reports the user's choice through a weakly held
 * Callback. onCreateView starts a thread that fetches the login or register policy from
 * PolicyManager according to agreementType, stores a newly available policy in the policy field
 * and posts its content to the text view. For both login types, the apply button accepts that
 * policy's id on another thread, then on the UI thread calls onApplyButtonClick or shows a
 * connection_timeout toast. For REGISTER it calls back at once with whatever policy is loaded,
 * which may be null. Cancel passes the agreement type to onCancelButtonClick.
 */
package com.syvavio.android.sva2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.policy.Policy;
import com.syvavio.android.sva2.app.policy.PolicyManager;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAgreementFragment extends Fragment {
	/**
	 * AUTO_LOGIN and MANUAL_LOGIN take the same paths here: the same policy fetch and acceptance
	 * before the callback.
	 */
	public static enum AgreementType {
		AUTO_LOGIN,
		MANUAL_LOGIN,
		REGISTER
	}
	
	/**
	 * Nothing in this class calls onUserAgreementSuccess.
	 */
	public static interface Callback {
		void onApplyButtonClick(AgreementType agreementType, Policy policy);
		void onUserAgreementSuccess(String userToken);
		void onCancelButtonClick(AgreementType agreementType);
	}
	
	private static final Logger logger = LoggerFactory.getLogger(UserAgreementFragment.class);
	
	private WeakReference<Callback> callbackRef;
	
	private AgreementType agreementType;
	
	private PolicyManager policyManager;
	
	/**
	 * Written by the loader thread only when a new policy exists; read by the apply handler and
	 * passed to the callback.
	 */
	private Policy policy;
	
	private TextView userAgreementContentTextView;
	private Button applyButton;
	private Button cancelButton;
	
	/**
	 * The agreement type must be set before onCreateView, because the loader thread switches on
	 * it.
	 */
	public static UserAgreementFragment newFragment(AgreementType agreementType, Callback cb) {
		UserAgreementFragment fragment = new UserAgreementFragment();
		fragment.setCallback(cb);
		fragment.setAgreementType(agreementType);
		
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
		if (container == null) {
			return rootView;
		}

		rootView = inflater.inflate(
				R.layout.fragment_user_agreement, container, false);

		this.userAgreementContentTextView = (TextView) rootView.findViewById(R.id.userAgreementeContentTextView);
		
		this.applyButton = (Button) rootView.findViewById(R.id.applyButton);
		this.applyButton.setOnClickListener(this.applyButtonOnClickListener);
		
		this.cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
		this.cancelButton.setOnClickListener(this.cancelButtonOnClickListener);

		this.policyManager = PolicyManager.getInstance();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				PolicyManager.GetPolicyResult getPolicyResult = null;
				
				// Login types fetch the login policy and REGISTER fetches the register policy.
				switch(UserAgreementFragment.this.agreementType) {
				case AUTO_LOGIN:
				case MANUAL_LOGIN:
					getPolicyResult = UserAgreementFragment.this.policyManager.getLoginPolicy();
					break;
				
				case REGISTER:
					getPolicyResult = UserAgreementFragment.this.policyManager.getRegisterPolicy();
					break;
				}
				
				// Only a successful fetch that reports a new policy changes the screen; otherwise
				// the text view stays as inflated and policy stays null.
				if (getPolicyResult.getPolicySuccess) {
					if (getPolicyResult.hasNewPolicy) {
						UserAgreementFragment.this.policy = getPolicyResult.policy;
						
						// The loader is not the UI thread, so setText is posted to the view's
						// queue.
						UserAgreementFragment.this.userAgreementContentTextView.post(
								new Runnable() {
									@Override
									public void run() {
										UserAgreementFragment.this.userAgreementContentTextView.setText(
												UserAgreementFragment.this.policy.content);
									}
								});
					} else {
						logger.debug("No new policy.");
					}
				} else {
					logger.debug("Do not know whether has new policy.");
				}
			}
		}).start();
		
		return rootView;
	}
	
	public void setCallback(Callback cb) {
		this.callbackRef = new WeakReference<Callback>(cb); 
	}

	public void setAgreementType(AgreementType agreementType) {
		this.agreementType = agreementType;
	}
	
	public Callback getCallback() {
		return (this.callbackRef != null) ? this.callbackRef.get() : null;
	}
	
	private View.OnClickListener applyButtonOnClickListener = new ElapsedTimeOnClickListener() {
		@Override
		public void onElapsedTimeClick(View v) {
			// The callback is read once, before the switch, and the worker and its UI runnable use
			// this snapshot.
			final Callback cb = UserAgreementFragment.this.getCallback();
			
			switch (agreementType) {
			case AUTO_LOGIN:
			case MANUAL_LOGIN:
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The policy id is read from the policy loaded in the background; with none
						// loaded (fetch failed, nothing new, or not back yet) the accept fails.
						final boolean success = UserAgreementFragment.this.policy != null
								&& UserAgreementFragment.this.policyManager.acceptPolicy(
										UserAgreementFragment.this.policy.id);
						
						final Activity activity = UserAgreementFragment.this.getActivity();
						if (activity == null) {
							// left the screen meanwhile: nothing to show
							return;
						}
						// The callback and the toast both touch the UI, so the result is handed
						// back to the UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (cb == null) {
									return;
								}
								
								if (success) {
									cb.onApplyButtonClick(agreementType,
											UserAgreementFragment.this.policy);
								} else {
									String toastMessage = activity.getResources().getString(R.string.connection_timeout);
									Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}).start();
				
				break;
			case REGISTER:
				// Registration makes no acceptPolicy call here; the callback receives the policy
				// directly.
				if (cb != null) {
					cb.onApplyButtonClick(agreementType, UserAgreementFragment.this.policy);
				}
				break;
			}
		}
	};
	
	private View.OnClickListener cancelButtonOnClickListener = new ElapsedTimeOnClickListener() {
		@Override
		public void onElapsedTimeClick(View v) {
			// Nothing is sent when the callback has been collected or was never set.
			Callback cb = UserAgreementFragment.this.getCallback();
			if (cb != null) {
				cb.onCancelButtonClick(agreementType);
			}
		}
	};
}
