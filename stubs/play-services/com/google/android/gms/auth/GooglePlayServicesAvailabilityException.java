// Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException (Play services auth).
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Lacks Play services' getConnectionStatusCode().
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
