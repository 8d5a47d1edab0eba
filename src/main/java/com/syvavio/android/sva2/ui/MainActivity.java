package com.syvavio.android.sva2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.app.policy.Policy;
import com.syvavio.android.sva2.app.policy.PolicyManager;
import com.syvavio.android.sva2.ui.UserAgreementFragment.AgreementType;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.vha.AppSelectActivity;
import com.syvavio.android.sva2.ui.wifisetting.IpCamWifiSettingStep1;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.User;

/**
 * Launch screen: logs in automatically from stored credentials (cover) or through the login form,
 * shows a new server policy when there is one, then opens the device list with the extras it got.
 */
public class MainActivity extends FragmentActivity implements CoverFragment.Callback,
        LoginFragment.Callback, CreateAccountFragment.Callback, ForgetPasswordFragment.Callback,
        ResendConfirmationEmailFragment.Callback, UserAgreementFragment.Callback {

    // Extras keys; Uid, LastView.Uid and FirmwareUpdate.Uid are passed on to the device list.
    public static final String ARGS_UID = "MainActivity.Args.Uid";
    public static final String ARGS_LAST_VIEW_UID = "MainActivity.Args.LastView.Uid";
    public static final String ARGS_FIRMWARE_UPDATE_UID = "MainActivity.Args.FirmwareUpdate.Uid";
    public static final String ARGS_LOGOUT = "MainActivity.Args.Logout";
    public static final String ARGS_WIFI_SETTING_COMPLETE = "MainActivity.Args.WifiSettingCompelete";

    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = User.getDefaultUser();
        if (getIntent().getBooleanExtra(ARGS_LOGOUT, false)) {
            user.load(this);
            user.logout();
        }
        // load() must run before any login: the user keeps this activity for the P2P service.
        boolean hasAccount = user.load(this);
        if (hasAccount && UserPreferences.getDefault().get(UserPreferences.Key.PASSWORD) != null) {
            showFragment(CoverFragment.newFragment(this), false);
        } else {
            showLogin();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoginMethod loginMethod = User.getDefaultUser().getLoginMethod();
        if (loginMethod instanceof GoogleLogin) {
            ((GoogleLogin) loginMethod).passGoogleLoginResult(requestCode, resultCode, data);
        }
    }

    /**
     * True asks whether to set up a camera's Wi-Fi first: the phone is on a camera's access point
     * and this start does not come back from the Wi-Fi setup.
     */
    public boolean getWifiSetupFlag() {
        return !getIntent().hasExtra(ARGS_WIFI_SETTING_COMPLETE) && IpCamWifiSettingStep1.isIpCamAp(this);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    private void showLogin() {
        loginFragment = LoginFragment.newFragment(this);
        showFragment(loginFragment, false);
    }

    private void backToLogin() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Asks the server for a new policy off the UI thread; shows it when there is one, else runs next.
     */
    private void showPolicyOr(final AgreementType type, final Runnable next) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PolicyManager policyManager = PolicyManager.getInstance();
                final PolicyManager.GetPolicyResult result = (type == AgreementType.REGISTER)
                        ? policyManager.getRegisterPolicy() : policyManager.getLoginPolicy();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.hasNewPolicy) {
                            showFragment(UserAgreementFragment.newFragment(type, MainActivity.this),
                                    type == AgreementType.REGISTER);
                        } else {
                            next.run();
                        }
                    }
                });
            }
        }).start();
    }

    private final Runnable openDeviceList = new Runnable() {
        @Override
        public void run() {
            boolean vha = ConfigLoader.getInstance().getBoolean(ConfigLoader.KEY_APP_VHA);
            Intent intent = new Intent(MainActivity.this, vha ? AppSelectActivity.class : NavigationActivity.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
            finish();
        }
    };

    private final Runnable openCreateAccount = new Runnable() {
        @Override
        public void run() {
            showFragment(CreateAccountFragment.newFragment(null, MainActivity.this), true);
        }
    };

    // CoverFragment and LoginFragment; off the UI thread after the cover's advertisement delay
    @Override
    public void onLogin(boolean success) {
        if (success) {
            showPolicyOr(loginFragment == null ? AgreementType.AUTO_LOGIN : AgreementType.MANUAL_LOGIN,
                    openDeviceList);
        } else if (loginFragment == null) {
            // automatic login failed: the login form takes over (it reports its own failures)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLogin();
                }
            });
        }
    }

    @Override
    public void onCreateAccountButtonClick() {
        if (ConfigLoader.getInstance().getBoolean(ConfigLoader.KEY_LOGIN_CREATE_ACCOUNT_USER_AGREEMENT)) {
            showPolicyOr(AgreementType.REGISTER, openCreateAccount);
        } else {
            openCreateAccount.run();
        }
    }

    @Override
    public void onForgetPasswordButtonClick() {
        showFragment(ForgetPasswordFragment.newFragment(this), true);
    }

    @Override
    public void onCreateAccountSuccess(String username) {
        loginFragment.setNewUsername(username);
        backToLogin();
    }

    @Override
    public void goToResendConfirmationPage() {
        showFragment(ResendConfirmationEmailFragment.newFragment(this), true);
    }

    @Override
    public void confirmEmailSent() {
        backToLogin();
    }

    @Override
    public void onApplyButtonClick(AgreementType agreementType, Policy policy) {
        if (agreementType == AgreementType.REGISTER) {
            showFragment(CreateAccountFragment.newFragment(policy, this), true);
        } else {
            openDeviceList.run();
        }
    }

    @Override
    public void onUserAgreementSuccess(String userToken) {
        // UserAgreementFragment never reports this
    }

    @Override
    public void onCancelButtonClick(AgreementType agreementType) {
        if (agreementType == AgreementType.REGISTER) {
            getSupportFragmentManager().popBackStack();
        } else {
            // a login policy that is refused ends the session
            User.getDefaultUser().logout();
            showLogin();
        }
    }
}
