/*
 * Builds a form in code with a prompt, a multi-line field, a button and a status line for
 * submitting an activation code. The click handler disables the button and runs the activation on
 * a new thread; on success that thread also reloads devices through SatManager, then hands back to
 * the UI thread. Success leaves through showDeviceList. Failure shows a message and enables the
 * button again for another try.
 */
package com.syvavio.android.sva2.ui.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.code.ActivationCode;

/**
 * Adds a camera (or a gateway) to the account from its activation code, a URL or key=value lines
 * typed or pasted by the user; on success the device list is reloaded and shown.
 */
public class AddCameraActivity extends Activity {

    private EditText codeEditText;
    private TextView messageTextView;
    private Button activateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_camera);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView promptTextView = new TextView(this);
        promptTextView.setText("Enter or paste the activation code:");
        layout.addView(promptTextView);

        codeEditText = new EditText(this);
        // Three lines leave room for pasted multi-line codes.
        codeEditText.setMinLines(3);
        layout.addView(codeEditText);

        activateButton = new Button(this);
        activateButton.setText(R.string.add_camera);
        activateButton.setOnClickListener(activateOnClickListener);
        layout.addView(activateButton);

        messageTextView = new TextView(this);
        layout.addView(messageTextView);

        setContentView(layout);
    }

    private View.OnClickListener activateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read on the UI thread before the worker starts, with surrounding whitespace dropped.
            // An empty string still goes to ActivationCode.
            final String code = codeEditText.getText().toString().trim();
            // Stays disabled until the attempt ends, so a second tap can't start a parallel
            // activation.
            activateButton.setEnabled(false);
            messageTextView.setText(R.string.please_wait);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both the activation and the device reload run on this worker thread; only
                    // the view updates are posted back.
                    boolean success = new ActivationCode(code).activate();
                    if (success) {
                        // reload the list the way the login does
                        boolean vha = ConfigLoader.getInstance().getBoolean(ConfigLoader.KEY_APP_VHA);
                        // With the VHA config flag set, gateways are loaded together with cameras.
                        SatManager.getInstance().loadDevices(vha ? "camera,gateway" : "camera", true);
                    }
                    final boolean activated = success;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activated) {
                                showDeviceList();
                            } else {
                                messageTextView.setText("The activation code was not accepted.");
                                activateButton.setEnabled(true);
                            }
                        }
                    });
                }
            }).start();
        }
    };

    private void showDeviceList() {
        // the VHA web page keeps its own gateway list; the camera screens are rebuilt
        if (((MainApplication) getApplication()).isVHA) {
            finish();
            return;
        }
        // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, before
        // NavigationActivity starts, so Back can't return here.
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
