// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Play services).
package com.google.android.gms.auth.api.signin;

/**
 * Holds only the server auth code.
 */
public class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
