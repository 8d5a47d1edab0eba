// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Play services). The sign-in intent is answered
// by whoever receives it (a test): no data means cancelled; otherwise the account is the data's
// AccountManager.KEY_ACCOUNT_NAME, or else the device's first account. The server auth code is
// "<base64url(account)>.<sha1(account, server client id, scopes)>".
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;


public class GoogleSignInApi {
    private GoogleApiClient pending;

    public synchronized Intent getSignInIntent(GoogleApiClient client) {
        pending = client;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public synchronized GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || pending == null) {
            return new GoogleSignInResult(null, new Status(12501)); // cancelled
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Account[] accounts = AccountManager.get(pending.getContext()).getAccounts();
        if (name == null && accounts.length > 0) {
            name = accounts[0].name;
        }
        if (name == null) {
            return new GoogleSignInResult(null, new Status(12500)); // failed
        }
        GoogleSignInOptions options = pending.getOptions(Auth.GOOGLE_SIGN_IN_API);
        String code = options == null || options.serverClientId == null ? null
                : GoogleAuthUtil.token(name, options.serverClientId + " " + options.scopes);
        return new GoogleSignInResult(new GoogleSignInAccount(code), new Status(0));
    }

    /**
     * Signs nothing out. It only posts status 0 (client connected) or 4 to the main looper, while
     * Play services clears the signed-in account.
     */
    public PendingResult<Status> signOut(final GoogleApiClient client) {
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(final ResultCallback<? super Status> callback) {
                final Status status = new Status(client.isConnected() ? 0 : 4); // 4: sign-in required
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(status);
                    }
                });
            }
        };
    }

}
