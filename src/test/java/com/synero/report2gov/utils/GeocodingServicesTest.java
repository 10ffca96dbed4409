/*
 * Tests the two geocoding intent services by calling each one's onHandleIntent directly under
 * Robolectric. FetchAddressIntentService turns a fixed location into an address, and
 * FetchGeoPointIntentService turns an address string into coordinates. Before each call, the
 * service's geocoder is given one canned address through its shadow, or none at all. The request
 * goes out as an intent whose extras hold the receiver and the input, under keys prefixed with the
 * package name. The receiver copies the result code and bundle into this test's fields, and the
 * assertions then read those fields.
 */
package com.synero.report2gov.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeocodingServicesTest {
    private final String pkg = RuntimeEnvironment.getApplication().getPackageName();
    /**
     * Starts at -1 so the failure tests can tell a reply with a nonzero code from no reply at all.
     */
    private int code = -1;
    private Bundle data;
    /**
     * With a null handler, ResultReceiver.send calls onReceiveResult directly on the sending
     * thread, so code and data are set before onHandleIntent returns.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    };

    private void reverse(Address found) {
        FetchAddressIntentService service =
                Robolectric.buildIntentService(FetchAddressIntentService.class).create().get();
        if (found != null) {
            // With found null nothing is set, so the geocoder has no address to give and the
            // service must take its failure path.
            shadowOf(service.geocoder).setFromLocation(Collections.singletonList(found));
        }
        // The coordinates are not checked against the canned address, which is returned whatever
        // they are; they only need to be valid latitude and longitude values.
        Location location = new Location("test");
        location.setLatitude(42.4085);
        location.setLongitude(-71.0120);
        // Calling onHandleIntent here, instead of starting the service, runs the lookup
        // synchronously on the test thread.
        service.onHandleIntent(new Intent().putExtra(pkg + ".RECEIVER", receiver)
                .putExtra(pkg + ".LOCATION_DATA_EXTRA", location));
    }

    private void search(Address found) {
        FetchGeoPointIntentService service =
                Robolectric.buildIntentService(FetchGeoPointIntentService.class).create().get();
        if (found != null) {
            // The search test relies on this same list serving the lookup by name.
            shadowOf(service.geocoder).setFromLocation(Collections.singletonList(found));
        }
        service.onHandleIntent(new Intent().putExtra(pkg + ".RECEIVER", receiver)
                .putExtra(pkg + ".LOCATION_DATA_EXTRA", "1 Broadway, Revere"));
    }

    @Test
    public void addressFoundIsOneLine() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "281 Broadway");
        address.setAddressLine(1, "Revere, MA 02151");
        reverse(address);
        assertEquals(0, code);
        // Two address lines are expected joined with ", ", so "281 Broadway" and "Revere, MA
        // 02151" give one line; the result key carries no package prefix, unlike the intent
        // extras.
        assertEquals("281 Broadway, Revere, MA 02151", data.getString(".RESULT_DATA_KEY"));
    }

    @Test
    public void addressNotFoundFails() {
        reverse(null);
        // Only asks for some failure code: not -1, so a reply came, and not 0, so it is not
        // success.
        assertNotEquals(-1, code);
        assertNotEquals(0, code);
    }

    @Test
    public void pointFoundGivesCoordinates() {
        Address address = new Address(Locale.US);
        address.setLatitude(42.4085);
        address.setLongitude(-71.012);
        search(address);
        assertEquals(0, code);
        // A tolerance of 1e-9 allows for rounding while still catching any real change to the
        // coordinates.
        assertEquals(42.4085, data.getDouble(".RESULT_DATA_LAT"), 1e-9);
        assertEquals(-71.012, data.getDouble(".RESULT_DATA_LNG"), 1e-9);
    }

    @Test
    public void pointNotFoundFailsWithBundle() {
        search(null);
        assertNotEquals(-1, code);
        assertNotEquals(0, code);
        // The failure reply must still carry a bundle, since data.containsKey would throw on null,
        // but one without coordinates.
        assertFalse(data.containsKey(".RESULT_DATA_LAT"));
    }
}
