/*
 * Signs a user into the SAT service with a Google account. It finds an account name, fetches a
 * Google OAuth token on a background thread and sends it to the SAT web client; a reply with
 * credentials starts the SAT service and loads camera devices. When an account picker or auth
 * recovery screen is needed, the flow stops and resumes only after the hosting activity passes its
 * result to passGoogleLoginResult. Outcomes reach the listener from a background thread.
 */
package com.syvavio.sat.user;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleLogin extends LoginMethod {

    private static final Logger logger = LoggerFactory.getLogger(GoogleLogin.class);

    private static final String SCOPE = "oauth2:openid email";

    private static final String ERROR_MSG_INVALID_CREDENTIALS = "Invalid Credentials";

    /**
     * Request codes tag the activities started here; the hosting activity must forward results
     * carrying them to passGoogleLoginResult for the flow to continue.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

    /**
     * Set while a retry with a fresh token is in flight, so the failed attempt that started it
     * does not also report to the listener.
     */
    private boolean isRequestingNewToken = false;

    private Activity activity;

    private String accountName;
    private OnLoginResultListener onLoginResultListener;

    public GoogleLogin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void login(OnLoginResultListener listener) {
        onLoginResultListener = listener;
        // getEmail returns null after opening the account picker, and requestTokenAndLogin then
        // does nothing until the picked name arrives.
        accountName = getEmail();
        requestTokenAndLogin();
    }

    private String getEmail() {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String email = (String) userPreferences.get(UserPreferences.Key.EMAIL);
        if (email != null) {
            return email;
        }

        logger.warn("Email is unavailable, pick one");
        
        final String[] accountTypes = new String[]{"com.google"};
        final Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, accountTypes, false, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);

        return null;
    }

    private void requestTokenAndLogin() {
        if (accountName == null) {
            return;
        }

        new Thread(new Runnable() {
            /**
             * Requests the token and logs in on a background thread.
             */
            public void run() {
                // getToken blocks on the network, which is why this runs off the calling thread; a
                // null token means failure was already reported or a recovery screen was opened.
                String accessToken = getToken(accountName);
                if (accessToken == null) {
                    return;
                }
                loginSatService(accessToken);
            }
        }).start();
    }

    /**
     * A recoverable auth error opens the consent screen and returns null without notifying the
     * listener, since login resumes later; other auth or I/O errors report failure with code -1.
     */
    private String getToken(String accountName) {
        try {
            return GoogleAuthUtil.getToken(activity, accountName, SCOPE);
        } catch (UserRecoverableAuthException e) {
            logger.warn("Access token is unavailable, request one");
            Intent recoveryIntent = e.getIntent();
            activity.startActivityForResult(recoveryIntent,
                    REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
            return null;
        } catch (GoogleAuthException e) {
            logger.error("GoogleAuthException: {}", e.getMessage());
        } catch (IOException e) {
            logger.error("IOException: {}", e.getMessage());
        }

        if (onLoginResultListener != null) {
            onLoginResultListener.onLoginFail(-1, null);
        }

        return null;
    }

    /**
     * ret becomes 0 only when loadDevices succeeds, so a null reply or missing fields leave it at
     * -1.
     */
    private void loginSatService(String accessToken) {
        int ret = -1;
        String errorMsg = null;
        String username = null;
        String password = null;
        String email = null;

        SatWebClient satWebClient = SatWebClient.getInstance();
        JSONObject jsonObject = satWebClient.sendGoogleAccessToken(accessToken);
        if (jsonObject != null) {
            try {
                // a successful reply may carry no error message
                errorMsg = jsonObject.optString("error_msg", null);
                // error_msg was read first, so it survives when a getString here throws; a missing
                // username or pwd leaves that value null and the SAT service is not started.
                username = jsonObject.getString("username");
                password = jsonObject.getString("pwd");
                email = jsonObject.getString("email");
            } catch (JSONException e) {
            }
            if (username != null && password != null) {
                SatManager satManager = SatManager.getInstance();
                satManager.initSatService(username, password);

                ret = satManager.loadDevices("camera", true);
            }
        }

        // The first branch is the retried attempt: it only clears the flag, so a second failure
        // reports failure below instead of retrying again.
        if (isRequestingNewToken) {
            isRequestingNewToken = false;
        } else if (ret != 0) {
            logger.error("SAT login fail");
            if (errorMsg != null) {
                if (errorMsg.equals(ERROR_MSG_INVALID_CREDENTIALS)) {
                    logger.warn(ERROR_MSG_INVALID_CREDENTIALS);

                    // Clear the rejected token and request a new one
                    try {
                        // Only an "Invalid Credentials" reply clears the cached token and starts a
                        // fresh request; if clearing throws, the flag stays false and failure is
                        // reported below.
                        GoogleAuthUtil.clearToken(activity, accessToken);
                        isRequestingNewToken = true;
                        requestTokenAndLogin();
                    } catch (GooglePlayServicesAvailabilityException playEx) {
                    } catch (GoogleAuthException | IOException authEx) {
                    }
                }
            }
        }

        if (!isRequestingNewToken && onLoginResultListener != null) {
            if (ret == 0) {
                onLoginResultListener.onLoginSuccess("google", username, password, email);
            } else {
                onLoginResultListener.onLoginFail(ret, errorMsg);
            }
        }
    }

    /**
     * A picked account replaces accountName before retrying; a canceled pick only logs, and
     * nothing reaches the listener.
     */
    public void passGoogleLoginResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Receiving a result from the AccountPicker
            if (resultCode == Activity.RESULT_OK) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                requestTokenAndLogin();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The account picker dialog closed without selecting an account
                logger.warn("Pick account has been canceled");
            }
        } else if (requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR ||
                requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
            // Either recovery code restarts the token request with the stored account name, but
            // only for an OK result with data.
            if (resultCode == Activity.RESULT_OK && data != null) {
                requestTokenAndLogin();
            }
        }
    }
}
