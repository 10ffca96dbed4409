/*
 * Tests of the report map frame. They cover pin placement by initial geocoding, long press, drag,
 * auto-locate and clear; the map type remembered per user; and the search box's suggestions and
 * searches. Searchables shadows SearchManager so SearchView can find the activity's searchable
 * configuration, and Contacts supplies fixed postal addresses for the suggestions provider.
 * trashMap() opens the map through the seed's Map button and keeps its GoogleMap in the map field,
 * which assertPin() then reads to check the camera.
 */
package com.synero.report2gov.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.synero.report2gov.R;
import com.synero.report2gov.ReportTestBase;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserFavoritesDb;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/**
 * This installs the Searchables shadow for every test in the class.
 */
@Config(shadows = ReportMapFrameTest.Searchables.class)
public class ReportMapFrameTest extends ReportTestBase {

	/** The system's searchable registry, which Robolectric lacks: the activity's searchable meta-data. */
	@Implements(SearchManager.class)
	public static class Searchables {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
			// It reads the component's android.app.searchable meta-data XML and parses it with
			// SearchableInfo's non-public getActivityMetaData, called by reflection as a static
			// method.
			Context context = RuntimeEnvironment.getApplication();
			XmlPullParser xml = context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA)
					.loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
			Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
			parse.setAccessible(true);
			// If the activity declares no searchable meta-data, the result is null and the parser
			// is never called.
			return xml == null ? null : (SearchableInfo) parse.invoke(null, context, xml, name);
		}
	}

	/** The device's contacts, whose postal addresses the suggestions search. */
	public static class Contacts extends Provider {
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Every query gets the same three postal rows, but only for URIs whose path contains
			// "postals"; other contact queries get null.
			MatrixCursor rows = new MatrixCursor(new String[] { "data1", "display_name", "contact_id" });
			rows.addRow(new Object[] { "5 Oak Ridge Rd\nRiverton, IL", "Ann Lee", 7 });
			// A search for "oak" matches Ann Lee by address and Bob Oakes by name; Cy Dunn matches
			// neither.
			rows.addRow(new Object[] { "9 Birch Ln", "Bob Oakes", 8 });
			rows.addRow(new Object[] { "1 Cedar Ct", "Cy Dunn", 9 });
			return uri.getPath().contains("postals") ? rows : null;
		}
	}

	/**
	 * This is set by trashMap() and read by assertPin() for the camera target.
	 */
	private GoogleMap map;

	/** The seed's Map button, whose address the geocoder places at (39.7817, -89.6501). */
	private MainFrameActivity trashMap(boolean signedIn) throws Exception {
		MainFrameActivity main = startApp();
		if (signedIn)
			signIn(main);
		tapHomeButton(main, "Trash & Recycling");
		// It runs the queued geocoder service with the address result, which places the first pin.
		runServices(address(39.7817, -89.6501));
		map = googleMap(main);
		return main;
	}

	/** The pin as the submit button hands it on, and the map centred on it. */
	private Bundle assertPin(MainFrameActivity main, String address, double lat, double lng) {
		// Submit starts the next activity with the pin's address and coordinates, which are
		// checked to within 2e-4 degrees.
		main.findViewById(R.id.btn_custom_submit).performClick();
		Bundle pin = shadowOf(app).getNextStartedActivity().getExtras();
		assertEquals(address, pin.getString("Address"));
		assertEquals(lat, pin.getDouble("Latitude"), 2e-4);
		assertEquals(lng, pin.getDouble("Longitude"), 2e-4);
		assertEquals(lat, map.getCameraPosition().target.latitude, 2e-4);
		return pin;
	}

	@Test
	public void pinFollowsLongPressDragAndAutoLocate() throws Exception {
		MainFrameActivity main = trashMap(true);
		assertPin(main, "100 Main St, Riverton, IL", 39.7817, -89.6501);

		longPress(main, new LatLng(39.79, -89.64), null);
		// This press comes within 2 seconds of the first, so it is refused with a toast and the
		// pin stays at the first press.
		longPress(main, new LatLng(39.70, -89.70), null);
		assertEquals("Please wait at least 2 seconds between location searches", ShadowToast.getTextOfLatestToast());
		// The geocoder result's own coordinates of (0, 0) are ignored: the pin keeps the pressed
		// point and takes only the address lines, joined with ", ".
		runServices(address(0, 0, "40 Elm St", "Riverton, IL 62701"));
		assertPin(main, "40 Elm St, Riverton, IL 62701", 39.79, -89.64);

		// Long-pressing and then dragging to the second point puts the pin where it is dropped.
		longPress(main, new LatLng(39.79, -89.64), new LatLng(39.785, -89.645));
		runServices(address(0, 0, "7 Pine Ave, Riverton, IL 62701"));
		assertPin(main, "7 Pine Ave, Riverton, IL 62701", 39.785, -89.645);

		// With four decimals, 39.781234 becomes 39.7812 and -89.650166 becomes -89.6502.
		fix(39.781234, -89.650166);
		shadowOf(main).clickMenuItem(R.id.action_locate);
		// The locate action starts the geocoder service once the fix arrives.
		waitFor("the fix", () -> shadowOf(app).peekNextStartedService() != null);
		runServices(address(0, 0, "12 Oak St", "Riverton, IL 62701"));
		// The fix is rounded to four decimals.
		assertEquals(-89.6502, assertPin(main, "12 Oak St, Riverton, IL 62701", 39.7812, -89.6502).getDouble("Longitude"), 1e-9);

		shadowOf(main).clickMenuItem(R.id.action_clear);
		// Clearing removes the pin, so submit is disabled.
		assertFalse(main.findViewById(R.id.btn_custom_submit).isEnabled());
	}

	/** Chooses a type in the map settings dialog and returns the one it showed. */
	private String mapType(MainFrameActivity main, int position) {
		// The dialog is read before and after the selection changes, and the looper is idled so
		// each change is handled.
		main.findViewById(R.id.btn_map_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner types = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.map_type_spinner);
		String shown = types.getSelectedItem().toString();
		types.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_settings_ok).performClick();
		return shown;
	}

	@Test
	public void mapTypeIsKeptPerUser() throws Exception {
		MainFrameActivity main = trashMap(false);
		// Signed out, the type starts as Street and Satellite is chosen. Signing in shows Street
		// again, and Terrain is chosen. After signing out, the saved Satellite comes back, and
		// signing in again gives the saved Terrain.
		assertEquals("Street", mapType(main, 2));
		signIn(main);
		assertEquals("Street", mapType(main, 3));
		drawer(main, R.id.drawer_sign_out);
		assertEquals("Satellite", mapType(main, 2));
		signIn(main);
		assertEquals("Terrain", mapType(main, 3));
	}

	@Test
	public void searchFindsFavouritesContactsAndAddresses() throws Exception {
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		MainFrameActivity main = trashMap(true);
		UserFavoritesDb favourites = SessionManager.getInstance(app).GetUserFavoritesDb();
		// Both favourites match "oak" through their addresses.
		favourites.createFavorite("Home", 39.779, -89.661, "12 Oak St, Riverton, IL");
		favourites.createFavorite("Work", 39.770, -89.640, "300 Oakland Ave, Riverton, IL");
		favourites.close();

		MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		// What the SearchView's suggestions adapter asks the searchable's provider for "oak".
		SearchableInfo searchable = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(main.getComponentName());
		Cursor rows = app.getContentResolver().query(new Uri.Builder().scheme("content").authority(searchable.getSuggestAuthority())
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath("oak").build(), null, null, null, null);
		List<String> titles = new ArrayList<>();
		while (rows.moveToNext())
			titles.add(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Favourites come before contacts.
		assertEquals(Arrays.asList("Home", "Work", "Ann Lee", "Bob Oakes"), titles);
		rows.moveToPosition(1);
		// Picking the Work suggestion sends its query column as a suggestion intent.
		search(main, new Intent(searchable.getSuggestIntentAction()).putExtra(SearchManager.QUERY,
				rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))));
		// A favourite already has coordinates, so no geocoder service starts and the pin goes
		// straight to it.
		assertNull(shadowOf(app).peekNextStartedService());
		assertPin(main, "300 Oakland Ave, Riverton, IL", 39.770, -89.640);

		item.expandActionView();
		search.setQuery("40 Elm St, Riverton", true);
		// Submitting typed text starts a search intent, which is caught and handed back to the
		// main activity.
		search(main, shadowOf(app).getNextStartedActivity());
		runServices(address(39.775, -89.655));
		assertPin(main, "40 Elm St, Riverton", 39.775, -89.655);

		item.expandActionView();
		search.setQuery("1 Nowhere Rd", true);
		search(main, shadowOf(app).getNextStartedActivity());
		// Running the geocoder with no results shows the not-found alert and leaves submit
		// disabled.
		runServices();
		assertEquals("Location Not Found: We were unable to find the location you provided.  Please check the address and try again.", alert());
		assertFalse(main.findViewById(R.id.btn_custom_submit).isEnabled());
	}

	/** Hands a search intent to the single-top main activity. */
	private static void search(MainFrameActivity main, Intent intent) throws Exception {
		// The intent reaches the existing main activity, not a new instance, and its work is
		// finished before the test goes on.
		deliver(main, intent);
		finishTasks();
	}
}
