// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient: the
// last location comes from android.location.LocationManager, the newest fix among the enabled
// providers (the more accurate one when two are equally new), or null when none has one.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime()
                    || fix.getTime() == best.getTime() && fix.getAccuracy() < best.getAccuracy()))
                best = fix;
        }
        return new Task<Location>(best);
    }
}
