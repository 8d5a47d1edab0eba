// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Play services): the scopes asked for and the
// server client id an auth code is requested for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new TreeSet<String>(Collections.singleton("profile")), null);

    final Set<String> scopes;
    final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final Set<String> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new TreeSet<String>(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestId() {
            scopes.add("openid");
            return this;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.toString());
            for (Scope s : scopes) {
                this.scopes.add(s.toString());
            }
            return this;
        }

        /**
         * forceCodeForRefreshToken is ignored here. In Play services it requests a code that
         * always yields a refresh token.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new TreeSet<String>(scopes), serverClientId);
        }
    }
}
