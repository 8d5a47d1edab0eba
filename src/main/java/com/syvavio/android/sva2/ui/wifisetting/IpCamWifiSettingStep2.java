/*
 * Collects the SSID, security type and password for a camera and sends them to the camera's
 * setwifiattr.cgi at the gateway address passed in by IpCamWifiSettingStep1. Values from the
 * intent fill the form, and the security text is mapped onto one of three spinner entries. Apply
 * first rejects input containing certain characters, then sends the request on a worker thread
 * behind a loading view. When the request returns, a notice dialog is shown whose button restarts
 * MainActivity with the setup marked complete.
 */
package com.syvavio.android.sva2.ui.wifisetting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.dialog.NoticeDialogFragment;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.net.WebRequest;

import java.util.Locale;

public class IpCamWifiSettingStep2 extends FragmentActivity {
    public static final String BUNDLE_GATEWAY_IP = "GATEWAY_IP";
    public static final String BUNDLE_SSID = "SSID";
    public static final String BUNDLE_SECURITY = "SECURITY";
    public static final String BUNDLE_SSID_MANUAL_INPUT = "SSID_MANUAL_INPUT";
    private static final String TAG_SET_SSID = "IpCamWifiSettingStep2.Tag.SetSsid";
    private EditText editTextSsid;
    private EditText editTextPassword;
    private TextView errorMessage;

	private String gatewayIp = null;
	private String ssid = "";
	/**
	 * Default used only when no extras arrive; with extras present it is replaced by the passed
	 * text.
	 */
	private String security = "WPA/WPA2 PSK";
	private boolean ssidManualInput = false;
	/**
	 * The spinner positions 0, 1 and 2 map to the -wktype values 1, 2 and 3 sent in setSsid.
	 */
	private String[] securityStrings = { "None", "WEP", "WPA" };
	private int securityIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			gatewayIp = bundle.getString(BUNDLE_GATEWAY_IP);
			ssid = bundle.getString(BUNDLE_SSID);
			security = bundle.getString(BUNDLE_SECURITY);
			ssidManualInput = bundle.getBoolean(BUNDLE_SSID_MANUAL_INPUT);

			// WEP is checked before WPA, and anything matching neither stays at 0 ("None"); for
			// example, "WPA/WPA2 PSK" gives 2 and "WEP" gives 1.
			if (security.contains(securityStrings[1]))
				securityIndex = 1;
			else if (security.contains(securityStrings[2]))
				securityIndex = 2;
		}
		setContentView(R.layout.activity_wifisetting_step2);
		
		editTextSsid = (EditText)findViewById(R.id.ssid);
		editTextSsid.setText(ssid);
		editTextPassword = (EditText)findViewById(R.id.password);
        errorMessage = (TextView)findViewById(R.id.errorMessage);

		final Spinner spinnerSecurity = (Spinner) findViewById(R.id.spinnerSecurity);

		ArrayAdapter<String> securityList = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, securityStrings);
		spinnerSecurity.setAdapter(securityList);
		spinnerSecurity
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						securityIndex = position;
					}

					public void onNothingSelected(AdapterView<?> parent) {
						return;
					}
				});
		// The selection is applied after the listener is set, so securityIndex always follows what
		// the spinner shows.
		spinnerSecurity.setSelection(securityIndex);
		if (ssidManualInput == false) {
			spinnerSecurity.setClickable(false);
		}

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IpCamWifiSettingStep2.this.finish();
			}
		});

		Button applyButton = (Button) findViewById(R.id.applyButton);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The SSID and password are checked before anything is sent; on failure no request
			    // goes out and the characters are listed after the error text.
			    if(!containsSpecialCharacter(editTextSsid.getText().toString(), editTextPassword.getText().toString())){
			        errorMessage.setText("");
			        setSsid();
			    }
			    else{
			        MainApplication.getHandler().post(new Runnable(){
			            public void run() {
                            errorMessage.setText(getString(R.string.ssid_or_password_error)+"# & \" + \\ | ' =");
                        }
			        });
			    }
			    
			}
		});

		if (ssidManualInput)
			editTextSsid.requestFocus();
		else {
		    editTextSsid.setFocusable(false);
			editTextPassword.requestFocus();
			spinnerSecurity.setClickable(false);
		}
	}
	
	/**
	 * check SSid and password for special character.
	 */
	private boolean containsSpecialCharacter(String ssid, String pwd){
	    // Characters are tried in this order, and for each one the SSID is tested before the
	    // password, so only the first field found is flagged; the other field keeps whatever
	    // background it already had.
	    String [] specialCharacter={"\"","#","&","'","+","\\","|","="};
	    for(String s:specialCharacter){
	        if(ssid.contains(s)){
	            editTextSsid.setBackgroundDrawable(getResources().getDrawable(
		                R.drawable.bg_textfield_error));
	            return true;
	        }
	        else if(pwd.contains(s)){
	            editTextPassword.setBackgroundDrawable(getResources().getDrawable(
		                R.drawable.bg_textfield_error));
	            return true;
	        }
	    }
	    // Both fields get their normal background back only when neither contains any listed
	    // character.
	    editTextSsid.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_textfield));
        editTextPassword.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_textfield));
	    return false;
	    
	}

	private void setSsid() {
		final LoadingView loadingView = new LoadingView(this);
		loadingView.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = String.format(Locale.US,
						"http://%s/cgi-bin/setwifiattr.cgi", gatewayIp);
				// Both values are URI-encoded, and -wktype is the spinner position plus one, so
				// "WPA" at position 2 is sent as 3.
				String queryString = String.format(
						Locale.US,
						"cmd=setwifiattr&-ssid=%s&-wktype=%d&-wepid=0&-enable=1&-key=%s",
						Uri.encode(editTextSsid.getText().toString()), (securityIndex + 1),
						Uri.encode(editTextPassword.getText().toString()));
				// The response is not examined, so the dialog that follows appears whatever the
				// camera answered.
				WebRequest.create().sendHttpRequestForResponse(url, queryString);
				// The answer comes on this thread, maybe after the user has left the screen: the
				// views and the dialog change on the UI thread, and the dialog is added even after
				// the screen has saved its state, so that it shows when the user comes back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the screen was destroyed while the request ran, nothing is touched,
						// including the loading view.
						if (isDestroyed())
							return;
						loadingView.dismiss();

						// The APP_NAME placeholder in the message is replaced by the app's own
						// name.
						String dialogMessage = getString(R.string.reconnect_wifi).replace("APP_NAME", getString(R.string.app_name));
						NoticeDialogFragment dialog = NoticeDialogFragment.newFragment(dialogMessage, new NoticeDialogFragment.OnDialogListener() {
							@Override
							public void onClick() {
								Intent intent = new Intent(IpCamWifiSettingStep2.this, MainActivity.class);
						        // Clearing the task returns to a fresh MainActivity, and the true
						        // extra tells it the Wi-Fi setup was completed.
						        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("MainActivity.Args.WifiSettingCompelete", true);
						        startActivity(intent);
							}
						}, null);
						getSupportFragmentManager().beginTransaction().add(dialog, TAG_SET_SSID).commitAllowingStateLoss();
					}
				});
			}
		});
		thread.start();
	}
}
