/*
 * Defines the login contract: login starts an attempt, and the result comes back through one of
 * the listener's two callbacks.
 */
package com.syvavio.sat.user;

public abstract class LoginMethod {
    public interface OnLoginResultListener {
        void onLoginSuccess(String loginType, String username, String password, String email);
        void onLoginFail(int errCode, String satLogError);
    }
    public abstract void login(OnLoginResultListener onLoginResultListener);
}
