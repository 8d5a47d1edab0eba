// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Play services): the stand-ins are the services, so
// they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Unlike Play services, this ignores the context and never reports a missing, disabled or
        // outdated install.
        return ConnectionResult.SUCCESS;
    }
}
