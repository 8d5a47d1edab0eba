// Stand-in for com.google.android.gms.common.api.Api (Play services): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
}
