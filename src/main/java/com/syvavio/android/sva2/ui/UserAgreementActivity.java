/*
 * Gates entry to MainActivity behind a one-time user agreement. onCreate shows the agreement
 * layout, then goes straight on to MainActivity when the config flag app.show_user_agreement is
 * false or the USER_AGREEMENT preference is already true. Otherwise the agree button stores true
 * and navigates.
 */
package com.syvavio.android.sva2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ApplicationPreferences;
import com.syvavio.android.sva2.app.ApplicationPreferences.Key;
import com.syvavio.android.sva2.app.ConfigLoader;

public class UserAgreementActivity extends Activity {

	private ApplicationPreferences applicationPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_agreement);
		
		this.applicationPreferences = ApplicationPreferences.getDefault();
		
		Button agreeButton = (Button) findViewById(R.id.agree_button);
		// The listener is attached before the early exits, so it is ready whenever the screen
		// stays up.
		agreeButton.setOnClickListener(this.onClick);
		
		boolean showUserAgreement = ConfigLoader.getInstance().getBoolean("app.show_user_agreement");
		if (!showUserAgreement) {
			gotoMainActivity();
			return;
		}
		
		if (hasAgreedBefore()) {
			gotoMainActivity();
		}
	}
	
	private boolean hasAgreedBefore() {
		// A missing preference counts as not agreed.
		Boolean agreedBefore = (Boolean) this.applicationPreferences.get(Key.USER_AGREEMENT);
		if (agreedBefore == null) {
			agreedBefore = false;
		}
		return agreedBefore.booleanValue(); 
	}
	
	private void updateUserAgreement() {
		this.applicationPreferences.put(Key.USER_AGREEMENT, true);
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateUserAgreement();
			gotoMainActivity();
		}
	};
	
	private void gotoMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK with CLEAR_TASK replaces the whole task, so pressing back from MainActivity
		// does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
