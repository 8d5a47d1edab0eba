// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Play services auth). The account must be a "com.google"
// account on the device. The first request for a scope asks for consent (UserRecoverableAuthException); later requests
// get a token "<base64url(account)>.<sha1(account, scope, generation)>"; clearToken moves the account to a new generation.
// Grants and generations live in the app's preferences file "gms.auth".
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Never throws IOException here, unlike Play services, which fetches the token over the
     * network and raises it on failure.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            known |= account.name.equals(accountName);
        }
        if (!known) {
            throw new GoogleAuthException("BadUsername");
        }
        SharedPreferences state = context.getSharedPreferences("gms.auth", Context.MODE_PRIVATE);
        String grant = "grant:" + accountName + " " + scope;
        if (!state.getBoolean(grant, false)) {
            state.edit().putBoolean(grant, true).commit();
            Intent consent = new Intent("com.google.android.gms.auth.GRANT")
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return token(accountName, scope + " " + state.getInt("gen:" + accountName, 0));
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        String accountName;
        try {
            accountName = account(token);
        } catch (RuntimeException e) {
            throw new GoogleAuthException("BadToken");
        }
        SharedPreferences state = context.getSharedPreferences("gms.auth", Context.MODE_PRIVATE);
        String key = "gen:" + accountName;
        state.edit().putInt(key, state.getInt(key, 0) + 1).commit();
    }

    // The owner a token of token(..) names; a RuntimeException for any other string.
    public static String account(String token) {
        return new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), StandardCharsets.UTF_8);
    }

    // "<base64url(owner)>.<sha1(owner, text)>": the stand-ins' tokens, auth codes and registration ids
    public static String token(String accountName, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((accountName + " " + text).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(accountName.getBytes(StandardCharsets.UTF_8))
                    + "." + new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
