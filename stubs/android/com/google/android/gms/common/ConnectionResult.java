// Stand-in for Play services' com.google.android.gms.common.ConnectionResult: only a parameter
// type of GoogleApiClient.OnConnectionFailedListener here, and never made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
