/*
 * Geocodes one address text per intent on the IntentService's worker thread and reports the first
 * match's coordinates to the caller's ResultReceiver. onCreate builds the Geocoder once for the
 * service's life. onHandleIntent reads the extras and calls findByName, then turns a null, empty
 * or coordinate-less result into FAILURE_RESULT. findByName uses the blocking call before API 33
 * and the listener form from API 33 on, and waits on a latch so that onHandleIntent stays
 * synchronous either way.
 */
package com.synero.report2gov.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Looks up the coordinates of an address text. Takes the ResultReceiver in extra
 * "<package>.RECEIVER" and the text in "<package>.LOCATION_DATA_EXTRA". Replies SUCCESS_RESULT
 * with the doubles RESULT_DATA_LAT and RESULT_DATA_LNG, or FAILURE_RESULT with an empty bundle
 * when nothing is found.
 */
public class FetchGeoPointIntentService extends IntentService {
    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;
    /**
     * The keys carry a leading dot but no package prefix, unlike the request extras, so receivers
     * must read them with exactly these strings.
     */
    private static final String RESULT_DATA_LAT = ".RESULT_DATA_LAT";
    private static final String RESULT_DATA_LNG = ".RESULT_DATA_LNG";
    private static final String TAG = "FetchGeoPoint";
    /**
     * Bounds how long findByName blocks the worker thread on API 33 and later. Intents are handled
     * one after another, so a silent geocoder delays the queued ones by up to this much each.
     */
    private static final long TIMEOUT_SECONDS = 30;

    Geocoder geocoder;

    public FetchGeoPointIntentService() {
        super("FetchGeoPointIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here rather than in the constructor because the service has no usable Context
        // until it is attached. Results come in the device's default locale.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(getPackageName() + ".RECEIVER");
        String text = intent.getStringExtra(getPackageName() + ".LOCATION_DATA_EXTRA");
        // Without a receiver nobody can hear the result, so the lookup is skipped. A missing or
        // blank text, by contrast, still gets a FAILURE_RESULT reply.
        if (receiver == null) {
            return;
        }

        List<Address> addresses = null;
        // Blank text (for example "   ", which trims to length 0) and devices with no geocoder
        // backend go straight to failure without a lookup.
        if (text != null && text.trim().length() > 0 && Geocoder.isPresent()) {
            try {
                addresses = findByName(text);
            } catch (Exception e) {
                Log.e(TAG, "Geocoding failed", e);
            }
        }

        Bundle bundle = new Bundle();
        // Both lookups ask for at most one match, so only index 0 is examined. It must carry both
        // coordinates, because Address.getLatitude and getLongitude throw when unset.
        if (addresses == null || addresses.isEmpty()
                || !addresses.get(0).hasLatitude() || !addresses.get(0).hasLongitude()) {
            receiver.send(FAILURE_RESULT, bundle);
            return;
        }
        bundle.putDouble(RESULT_DATA_LAT, addresses.get(0).getLatitude());
        bundle.putDouble(RESULT_DATA_LNG, addresses.get(0).getLongitude());
        receiver.send(SUCCESS_RESULT, bundle);
    }

    /**
     * From API 33 the geocoder answers through a listener; this thread waits for it. Null when it
     * reports an error or does not answer in time.
     */
    private List<Address> findByName(String text) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return geocoder.getFromLocationName(text, 1);
        }
        // Either callback counts the latch down once, so await returns on success, on error or
        // after TIMEOUT_SECONDS, whichever comes first.
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand its list back to this thread, since
        // the listener may only capture effectively final locals.
        final Object[] found = new Object[1];
        geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found[0] = addresses;
                done.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Geocoding failed: " + errorMessage);
                done.countDown();
            }
        });
        // The boolean that await returns is ignored. After a timeout or an onError, found[0] is
        // still null and the caller sends FAILURE_RESULT.
        done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return (List<Address>) found[0];
    }
}
