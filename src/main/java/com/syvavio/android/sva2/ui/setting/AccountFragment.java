/*
 * Shows the signed-in account's username and email, lets the user log out, and lets non-Google
 * accounts set a new password. onCreateView binds the views and hides the password controls when
 * the configuration flag setting.block_change_password is true. onStart fills in the account
 * details; for non-Google logins the email is fetched on a background thread. Pressing apply
 * disables the button and validates both fields on the UI thread; if they pass, the change is sent
 * from a worker thread. Both the validation failure and the change result report through
 * mainHandler, which styles the fields, shows the message and re-enables the button.
 */
package com.syvavio.android.sva2.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.user.Logout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(AccountFragment.class);
    /**
     * Accepts 4 to 32 characters, each an ASCII letter, digit, underscore or hyphen. matches()
     * needs the whole string to fit, so "abc" (three characters) and "pass word" (a space) fail,
     * while "ab_c-1" passes.
     */
    private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");

    private TextView usernameTextView;
    private TextView emailTextView;
    private Button logoutButton;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private Button applyButton;

    /**
     * Hands the validated password to the worker thread in changePassword. validatePassword sets
     * it to the entered text on success and to null on failure.
     */
    private String password;
    private TextView messageTextView;
    /**
     * Codes sent as Message.what to mainHandler. The three non-zero codes choose which error
     * handleMessage shows. MSG_SUCCESS matches no case, so for it only the apply button is
     * re-enabled.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_CHANGE_PASSWORD_FAIL = 0xF001;
    private static final int MSG_INVALID_PASSWORD = 0xF102;
    private static final int MSG_UNMATCH_PASSWORD = 0xF103;
    private TextView passwordLabel;
    private View passwordDivider;
    ConfigLoader configLoader = ConfigLoader.getInstance();
    /**
     * Field initialisers run when the fragment object is constructed, before onCreate, so the flag
     * is read once per instance. A true value hides the password controls in onCreateView.
     */
    boolean blockChangePassword = configLoader.getBoolean("setting.block_change_password");
    private View.OnClickListener logoutButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logout();
        }
    };

    private View.OnClickListener applyButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled first so further taps do nothing while validation or the change is pending.
            // mainHandler turns the button back on when a result message arrives.
            applyButton.setEnabled(false);
            if (validatePassword()) {
                changePassword();
            }
        }
    };

    public static AccountFragment newFragment() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // A null container means there is no parent to attach to, so no view is inflated and the
        // view fields stay unset.
        if (container == null) {
            rootView = null;
        } else {
            rootView = inflater.inflate(R.layout.fragment_account, container, false);

            usernameTextView = (TextView) rootView.findViewById(R.id.usernameTextView);
            emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
            logoutButton = (Button) rootView.findViewById(R.id.logoutButton);
            logoutButton.setOnClickListener(logoutButtonOnClickListener);

            passwordLabel = (TextView) rootView.findViewById(R.id.passwordLabel);
            passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
            confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirmPasswordEditText);
            // Each watcher gets its own field plus the other one, so typing in either field clears
            // the error style from both.
            passwordEditText.addTextChangedListener(new EditTextWatcher(passwordEditText, confirmPasswordEditText));
            confirmPasswordEditText.addTextChangedListener(new EditTextWatcher(confirmPasswordEditText, passwordEditText));
            applyButton = (Button) rootView.findViewById(R.id.applyButton);
            applyButton.setOnClickListener(applyButtonOnClickListener);
            passwordDivider = rootView.findViewById(R.id.divider3);
            messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);

            // Hide the password change controls when the configuration blocks it
            if(blockChangePassword){
                // INVISIBLE rather than GONE, so the hidden controls still take up their layout
                // space.
                passwordLabel.setVisibility(View.INVISIBLE);
                passwordEditText.setVisibility(View.INVISIBLE);
                confirmPasswordEditText.setVisibility(View.INVISIBLE);
                applyButton.setVisibility(View.INVISIBLE);
                passwordDivider.setVisibility(View.INVISIBLE);

            }

        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateAccountInfo();
    }

    private void updateAccountInfo() {
        String username = null;
        UserPreferences userPreferences = UserPreferences.getDefault();

        // Google accounts show their email in both the name and email views. All three password
        // controls are disabled for them, so the password cannot be changed here.
        if (userPreferences.get(UserPreferences.Key.LOGIN_TYPE).toString().equals("google")) {
            username = (String)userPreferences.get(UserPreferences.Key.EMAIL);
            emailTextView.setText(username);
            passwordEditText.setEnabled(false);
            confirmPasswordEditText.setEnabled(false);
            applyButton.setEnabled(false);
        } else {
            username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
            // The account lookup through SatWebClient runs on its own thread. A missing reg_email
            // leaves email null, which updateEmail ignores.
            Thread accountInfoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SatWebClient satWebClient = SatWebClient.getInstance();
                    JSONObject data = satWebClient.getAccountInfo();
                    String email = null;

                    try {
                        email = data.getString("reg_email");
                    } catch (JSONException err) {

                    }

                    updateEmail(email);
                }
            });

            accountInfoThread.start();
        }
        // Runs right after the thread is started, so the name appears before the fetched email
        // arrives.
        usernameTextView.setText(username);
    }

    /**
     * Called from the account-info worker, so the text change is posted to the UI thread. A null
     * or empty email, or a fragment no longer attached to an activity, leaves the current text
     * unchanged.
     */
    private void updateEmail(final String email) {
        if (email == null || email.length() == 0)
            return;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emailTextView.setText(email);
                }
            });
        }
    }

    /**
     * Checks the pattern first, then equality, and keeps only the first failure. For example, "ab"
     * with confirmation "xy" fails both checks, but only MSG_INVALID_PASSWORD is sent. On success
     * nothing is sent from here.
     */
    private boolean validatePassword() {
        int msg = MSG_SUCCESS;

        String enteredPassword = passwordEditText.getText().toString();
        String enteredConfirmPassword = confirmPasswordEditText.getText().toString();

        Matcher matcher = PATTERN_PASSWORD.matcher(enteredPassword);
        if (!matcher.matches()) {
            logger.warn("Invalid password");
            if (msg == MSG_SUCCESS) {
                msg = MSG_INVALID_PASSWORD;
            }
        }

        if (!enteredPassword.equals(enteredConfirmPassword)) {
            logger.warn("Unmatch password");
            if (msg == MSG_SUCCESS) {
                msg = MSG_UNMATCH_PASSWORD;
            }
        }


        boolean success = false;
        if (msg == MSG_SUCCESS) {
            password = enteredPassword;
            success = true;
        } else {
            password = null;
            mainHandler.sendEmptyMessage(msg);
        }

        return success;
    }

    /**
     * Uses the password field set by validatePassword. On success it starts logout and then posts
     * MSG_SUCCESS. On failure it posts MSG_CHANGE_PASSWORD_FAIL, which shows a generic "Error"
     * text. Either message re-enables apply.
     */
    private void changePassword() {
        logger.info("Change password");
        Thread changePasswordThread = new Thread(new Runnable() {
            @Override
            public void run() {
              SatWebClient satWebClient = SatWebClient.getInstance();
                boolean success = satWebClient.changePassword(password);
                logger.info("{} to change password", success ? "Success" : "Fail");
                if(success){
                    logout();

                }
              int msg  = success?MSG_SUCCESS:MSG_CHANGE_PASSWORD_FAIL;
              mainHandler.sendEmptyMessage(msg);
        }
        });

        changePasswordThread.start();

    }

    private void logout() {
        // Reached both from the logout button and from the change-password worker after a
        // successful change.
        Logout.start(getActivity());
    }

    private void setNormalStyleToEditText(EditText editText) {
        editText.setBackgroundResource(R.drawable.macaron_edittext_round);
    }

    private void setErrorStyleAndFocusOnEditText(EditText editText) {
        editText.setBackgroundResource(R.drawable.macaron_edittext_round_red);
        editText.requestFocus();
    }

    private void showErrorMessage(int resid) {
        messageTextView.setTextColor(getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(resid);
    }

    private void showErrorMessage(String errorMessage) {
        messageTextView.setTextColor(getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(errorMessage);
    }

    private void showMessage(String message) {
        messageTextView.setTextColor(getResources().getColor(R.color.macaron_text_label));
        messageTextView.setText("");
    }

    /**
     * Clears the error styling from a password field and its partner, and resets the message,
     * whenever either field's text changes. The other two callbacks do nothing.
     */
    private class EditTextWatcher implements TextWatcher {
        private EditText editText;
        private EditText otherEditText;

        public EditTextWatcher(EditText editText, EditText otherEditText) {
            this.editText = editText;
            this.otherEditText = otherEditText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setNormalStyleToEditText(editText);
            if (otherEditText != null) {
                setNormalStyleToEditText(otherEditText);
            }

            showMessage("");
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage can touch views even when the message comes from the worker. Every message,
     * whatever its code, ends by re-enabling apply.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_INVALID_PASSWORD:
                    setErrorStyleAndFocusOnEditText(passwordEditText);
                    showErrorMessage(R.string.invalid_password);
                    break;

                case MSG_UNMATCH_PASSWORD:
                    // Both fields are marked red. Focus ends on the confirmation field because it
                    // is requested last.
                    setErrorStyleAndFocusOnEditText(passwordEditText);
                    setErrorStyleAndFocusOnEditText(confirmPasswordEditText);
                    showErrorMessage(R.string.unmatch_password);
                    break;

                case MSG_CHANGE_PASSWORD_FAIL:
                    showErrorMessage("Error");
            }

            applyButton.setEnabled(true);
        }
    };

}
