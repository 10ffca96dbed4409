/*
 * Reverse-geocodes one Location per intent on the service's worker thread and reports the outcome
 * through the caller's ResultReceiver. The Geocoder is created once in onCreate with the default
 * locale, and each intent asks it for at most one address. Every failure gives the same
 * FAILURE_RESULT with an empty bundle: a missing location, no geocoder on the device, an exception
 * or an empty result. On success the bundle holds the address lines joined with ", " under the key
 * ".RESULT_DATA_KEY".
 */
package com.synero.report2gov.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a location. Takes the ResultReceiver in extra "<package>.RECEIVER" and
 * the Location in "<package>.LOCATION_DATA_EXTRA". Replies SUCCESS_RESULT with the address lines
 * joined into one line under RESULT_DATA_KEY, or FAILURE_RESULT when nothing is found.
 */
public class FetchAddressIntentService extends IntentService {
    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;
    private static final String RESULT_DATA_KEY = ".RESULT_DATA_KEY";
    private static final String TAG = "FetchAddress";

    Geocoder geocoder;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(getPackageName() + ".RECEIVER");
        Location location = intent.getParcelableExtra(getPackageName() + ".LOCATION_DATA_EXTRA");
        // With no receiver there is nowhere to reply, so the lookup is skipped.
        if (receiver == null) {
            return;
        }

        List<Address> addresses = null;
        if (location != null && Geocoder.isPresent()) {
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (Exception e) {
                Log.e(TAG, "Reverse geocoding failed", e);
            }
        }

        Bundle bundle = new Bundle();
        if (addresses == null || addresses.isEmpty() || addresses.get(0).getMaxAddressLineIndex() < 0) {
            receiver.send(FAILURE_RESULT, bundle);
            return;
        }
        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        bundle.putString(RESULT_DATA_KEY, text.toString());
        receiver.send(SUCCESS_RESULT, bundle);
    }
}
