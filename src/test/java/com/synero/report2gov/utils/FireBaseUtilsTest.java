/*
 * Checks the live vehicle markers that FireBaseUtils draws on the map screen, reading its private
 * state by reflection through field(). FireBaseUtils keeps parallel lists: fireBaseIndexes of
 * vehicle keys, fireBaseRefs of markers, fireBaseLabels and fireBaseOpacity, where one index means
 * the same vehicle in each. The tests wait for three vehicles and then let real time and the main
 * looper pass together so reports arrive and markers glide. They check position, fading by report
 * age, removal after a server delete, and the map settings toggle that disconnects and reconnects.
 */
package com.synero.report2gov.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.control.MainFrameActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Live vehicles (FireBaseUtils on the map of the BusMap button) from the Firebase data of the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the markers' faded icons
public class FireBaseUtilsTest extends AppTestBase {

	/** The vehicle's marker, null when it has none. */
	private static Marker marker(FireBaseUtils vehicles, String id) {
		// A vehicle's position in fireBaseIndexes picks its marker in fireBaseRefs, and -1 gives
		// null.
		int i = ((List<?>) field(vehicles, "fireBaseIndexes")).indexOf(id);
		return i < 0 ? null : (Marker) ((List<?>) field(vehicles, "fireBaseRefs")).get(i);
	}

	private static int alpha(Marker marker) {
		// Reads the marker's icon bitmap through its fields. The highest pixel alpha measures the
		// fade, where 255 is fully opaque.
		Bitmap icon = (Bitmap) field(field(marker, "icon"), "bitmap");
		int alpha = 0;
		for (int y = 0; y < icon.getHeight(); y++)
			for (int x = 0; x < icon.getWidth(); x++)
				alpha = Math.max(alpha, icon.getPixel(x, y) >>> 24);
		return alpha;
	}

	private static JSONObject buses() throws Exception {
		return new JSONObject(IOUtils.toString(new URL(backend("/firebase/transit/buses.json")), "UTF-8"));
	}

	private static void pass(long millis) throws Exception {
		// Sleeping lets network threads deliver reports, then idleFor runs the main looper's
		// animations over the same span.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void vehiclesWithoutTheLabelKeyMoveUnlabelled() throws Exception {
		// The label key 'driver' is one the vehicles lack, and opacity is read from their
		// last_seen field.
		storeSettings("{schema_version:1, app_settings:{use_welcome_screen:true, use_firebase_data:{firebase_url:'"
				+ backend("/firebase") + "', firebase_parent_obj:'transit.buses', firebase_param_label:'driver',"
				+ " firebase_param_lat:'lat', firebase_param_lon:'lon', firebase_param_opacity:'last_seen'}},"
				+ " buttons:[{type:'BusMap', label:'Buses', srButtonLabel:'Report'}]}");
		fix(39.78, -89.65);
		MainFrameActivity main = startApp();
		tapHomeButton(main, "Buses");
		// Running the address lookup lets the map show the place before vehicles are awaited.
		runService(FetchAddressIntentService.class, address(39.78, -89.65, "5 Oak St"));
		FireBaseUtils vehicles = (FireBaseUtils) field(main.getSupportFragmentManager().findFragmentByTag("ReportMapFrame"), "fireBaseUtil");
		waitFor("the vehicles", () -> ((List<?>) field(vehicles, "fireBaseIndexes")).size() == 3);
		LatLng before = marker(vehicles, "bus_1").getPosition();
		// Polls for up to eight seconds until bus_1's marker leaves its first position.
		for (int i = 0; i < 8 && before.equals(marker(vehicles, "bus_1").getPosition()); i++)
			pass(1000); // bus_1 reports every 5 s, its change gliding the marker
		assertEquals("", ((List<?>) field(vehicles, "fireBaseLabels")).get(0));
		assertNotEquals(before, marker(vehicles, "bus_1").getPosition());
	}

	@Test
	public void vehiclesMoveFadeGoAndFollowTheToggle() throws Exception {
		fix(39.78, -89.65);
		MainFrameActivity main = startApp();
		tapHomeButton(main, "Where's My Bus");
		runService(FetchAddressIntentService.class, address(39.78, -89.65, "5 Oak St")); // the map shows the place
		Object map = main.getSupportFragmentManager().findFragmentByTag("ReportMapFrame");
		FireBaseUtils vehicles = (FireBaseUtils) field(map, "fireBaseUtil");
		waitFor("the vehicles", () -> ((List<?>) field(vehicles, "fireBaseIndexes")).size() == 3);
		pass(1100); // the markers glide to where they were

		JSONObject bus9 = buses().getJSONObject("bus_9"); // within a report or two of moving
		// The tolerance of 0.004 degrees allows for a report or two of movement since the JSON was
		// read.
		assertEquals(bus9.getDouble("lat"), marker(vehicles, "bus_9").getPosition().latitude, 0.004);
		assertEquals(bus9.getDouble("lon"), marker(vehicles, "bus_9").getPosition().longitude, 0.004);
		assertEquals(255, alpha(marker(vehicles, "bus_1"))); // reported within 10 s
		int faded = alpha(marker(vehicles, "bus_9")); // a minute late: about half
		// Around half of 255, or about 127, with room on both sides for the drawn icon.
		assertTrue(faded + "", faded > 100 && faded < 135);
		FireBaseUtils.FireBaseTasks age = (FireBaseUtils.FireBaseTasks) field(vehicles, "_tasks");
		long now = System.currentTimeMillis();
		// Worked ages: 5 s old gives 1, 60 s gives about 0.5, and 200 s gives 0.1.
		assertEquals(1f, age.onOpacityCheck(String.valueOf(now - 5000)), 0);
		assertEquals(0.5f, age.onOpacityCheck(String.valueOf(now - 60000)), 0.01);
		assertEquals(0.1f, age.onOpacityCheck(String.valueOf(now - 200000)), 0);

		LatLng before = marker(vehicles, "bus_1").getPosition();
		// fireBaseOpacity holds bus_1's last report time, so a change there marks a new report.
		String report = ((List<?>) field(vehicles, "fireBaseOpacity")).get(0).toString();
		for (int i = 0; i < 8 && report.equals(((List<?>) field(vehicles, "fireBaseOpacity")).get(0)); i++)
			pass(1000); // bus_1 reports every 5 s
		// The extra 1.1 s lets the glide to the new report finish.
		pass(1100);
		assertNotEquals(before, marker(vehicles, "bus_1").getPosition());

		HttpURLConnection delete = (HttpURLConnection) new URL(backend("/firebase/transit/buses/bus_4.json")).openConnection();
		delete.setRequestMethod("DELETE");
		// Deletes bus_4 on the server. The wait below holds until its marker leaves the lists, and
		// the removed marker is hidden as well.
		assertEquals(200, delete.getResponseCode());
		Marker bus4 = marker(vehicles, "bus_4");
		waitFor("bus 4 to go", () -> marker(vehicles, "bus_4") == null);
		assertFalse(bus4.isVisible());

		main.findViewById(R.id.btn_map_settings).performClick();
		// The toggle in the map settings dialog disconnects and hides the markers. The second
		// press reconnects, and after two seconds the markers show again while bus_4 stays gone.
		ShadowDialog.getLatestDialog().findViewById(R.id.firebase_toggle).performClick();
		assertFalse(vehicles.isConnected());
		assertFalse(marker(vehicles, "bus_1").isVisible());
		ShadowDialog.getLatestDialog().findViewById(R.id.firebase_toggle).performClick();
		pass(2000);
		assertTrue(vehicles.isConnected());
		assertTrue(marker(vehicles, "bus_1").isVisible() && marker(vehicles, "bus_9").isVisible());
		assertEquals(null, marker(vehicles, "bus_4"));
	}
}
