/*
 * Hosts GoogleAuthFragment in R.id.googleAuthFragmentHolder. When the fragment reports the end of
 * the flow, it sets RESULT_OK with a boolean "isBindSuccess" extra and finishes. The result code
 * is RESULT_OK whether or not binding worked, so callers must read the extra.
 */
package com.syvavio.android.sva2.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.syvavio.android.sva2.R;

public class GoogleAuthActivity extends FragmentActivity {

	private static final String FRAGMENT_TAG_GOOGLE_AUTH = "GoogleAuthActivity.Tag.GoogleAuth";
	/**
	 * GoogleAuthFragment keeps its callback only through a WeakReference, so this field is what
	 * holds the callback strongly while the activity lives.
	 */
	private GoogleAuthFragment.Callback googleAuthCallback = new GoogleAuthFragment.Callback() {

		@Override
		public void onGoogleAuthFinish(boolean isBindSuccess) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("isBindSuccess", isBindSuccess);
			setResult(Activity.RESULT_OK, returnIntent);
			GoogleAuthActivity.this.finish();
		}
	};

	private void initGoogleAuthFragment() {
		FragmentManager fm = GoogleAuthActivity.this.getSupportFragmentManager();
		// An existing fragment with the tag is reused. Otherwise a new one is made with the
		// callback. Replacing under the same tag keeps a single instance in the holder.
		GoogleAuthFragment fragment = (GoogleAuthFragment) fm.findFragmentByTag(FRAGMENT_TAG_GOOGLE_AUTH);
		if (fragment == null) {
			fragment = GoogleAuthFragment.newFragment(googleAuthCallback);
		}
		fm.beginTransaction().replace(R.id.googleAuthFragmentHolder, fragment, FRAGMENT_TAG_GOOGLE_AUTH).commit();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_auth);
		initGoogleAuthFragment();
	}
}
