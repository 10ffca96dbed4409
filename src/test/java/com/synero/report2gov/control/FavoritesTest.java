/*
 * Tests favourite places from the main screen. The star on the map controls adds, overwrites and
 * deletes the pinned place, and the favourites list renames, reorders by drag, removes and picks a
 * place to show on the map. Results are read back both from UserFavoritesDb, through titles, and
 * from the list's rows, through shown. The helpers simulate touches on the map pin, row handles
 * and long presses, and answer the dialog each action opens. Each test sets main before calling
 * any helper that reads it.
 */
package com.synero.report2gov.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.model.MetaPlace;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserFavoritesDb;
import com.synero.report2gov.utils.FetchAddressIntentService;
import com.synero.report2gov.utils.MetaPlaceAdapter;
import com.synero.report2gov.view.UseMapControls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favourite places: the map controls' star and the list the drawer opens. */
public class FavoritesTest extends AppTestBase {

	/**
	 * Assigned at the start of each test; openFavorites, controls, starOn, star and dragPin all
	 * read it.
	 */
	private MainFrameActivity main;

	@Test
	public void starAddsOverwritesAndRemovesThePinnedPlace() throws Exception {
		// Sets the device's position before the app starts, so the map first pins that place.
		fix(39.7817, -89.6501);
		main = startApp();
		signIn(main);
		runServices(); // the push registration that signing in asked for
		Activity list = openFavorites();
		assertEquals(Arrays.asList("Favorite Places", app.getString(R.string.favorites_empty_list)), visibleTexts(list.getWindow().getDecorView()));
		shadowOf(list).clickMenuItem(R.id.action_new);
		// Handing the list's result back to main after the new-item action makes the map open its
		// Add Favorite dialog.
		returnResult(list, main);
		assertEquals("Add Favorite", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		waitFor("the map to look up the device's place", () -> shadowOf(app).peekNextStartedService() != null);
		runService(FetchAddressIntentService.class); // finding no address, the map names the place by its coordinates

		// Names the device's place Home; the star turns on because the pinned place now matches a
		// favourite.
		answer(star("Add Favorite"), "Home");
		LatLng first = controls().getLocation();
		assertEquals(39.7817, first.latitude, 1e-9); // the device's place
		assertTrue(starOn());
		// Moving the pin off Home turns the star off, since the new place is not a favourite.
		dragPin(-60, -30);
		assertFalse(starOn());
		answer(star("Add Favorite"), "Park");
		LatLng park = controls().getLocation();
		dragPin(90, 40);
		// Reusing the title Home at a third place asks to overwrite; accepting moves Home there
		// instead of adding a third entry.
		answer(star("Add Favorite"), "Home");
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Overwrite Favorite", shadowOf(overwrite).getTitle());
		answer(overwrite, null);
		assertTrue(starOn());
		assertEquals(Arrays.asList("Home", "Park"), titles());
		// Home now holds the pin's current place, not its first one.
		assertEquals(controls().getLocation().latitude, db().getLocation(db().findByTitle("Home")).latitude, 1e-9);
		assertNotEquals(first.latitude, controls().getLocation().latitude, 1e-9);

		// With the pin on a favourite, the star offers to delete instead of to add.
		AlertDialog remove = star("Delete Favorite");
		assertEquals("Are you sure you want to remove Home from your Favorites?", shadowOf(remove).getMessage());
		answer(remove, null);
		assertFalse(starOn());
		assertEquals(Arrays.asList("Park"), titles());
		// Park is unchanged by both the overwrite and the delete.
		assertEquals(park.latitude, db().getLocation(db().findByTitle("Park")).latitude, 1e-9);
	}

	@Test
	public void listRenamesReordersRemovesAndReturnsAPlace() throws Exception {
		main = startApp();
		signIn(main);
		// Created directly in the store, in this order, which is also the order the list shows.
		db().createFavorite("Home", 39.781, -89.651, "100 Main St, Riverton, IL");
		db().createFavorite("Office", 39.79, -89.64, "200 Oak St, Riverton, IL");
		db().createFavorite("Gym", 39.77, -89.66, "300 Elm St, Riverton, IL");
		Activity list = openFavorites();
		ListView rows = list.findViewById(android.R.id.list);
		assertEquals(app.getString(R.string.favorites_drag_and_drop), ((TextView) list.findViewById(R.id.instructions)).getText().toString());
		assertEquals(Arrays.asList("Home", "Office", "Gym"), shown(rows));

		// A rename to an existing title is refused with a Name Unavailable dialog and changes
		// nothing.
		rename(rows, 0, "Office");
		assertEquals("Name Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		rename(rows, 0, "House");
		assertEquals(Arrays.asList("House", "Office", "Gym"), shown(rows));

		// Dragging the first row onto the third moves it to the end, and the other rows shift up.
		drag(rows, 0, 2);
		assertEquals(Arrays.asList("Office", "Gym", "House"), titles());
		drag(rows, 2, 1);
		assertEquals(Arrays.asList("Office", "House", "Gym"), titles());
		assertEquals(Arrays.asList("Office", "House", "Gym"), shown(rows));

		quickAction(rows, 0, "Remove");
		answer(ShadowAlertDialog.getLatestAlertDialog(), null);
		assertEquals(Arrays.asList("House", "Gym"), titles());
		assertEquals(Arrays.asList("House", "Gym"), shown(rows));
		// Positions are renumbered after a removal: with two places left, the last position is 1.
		assertEquals(1, (int) db().getLastPosition());

		// A plain tap on the second row (Gym) closes the list; after the result and pending tasks,
		// the map shows Gym's coordinates with its star on.
		touch(rows, rows.getWidth() - 10, rows.getChildAt(1).getTop() + 30, 0, 0, false);
		assertTrue(list.isFinishing());
		returnResult(list, main);
		finishTasks();
		assertEquals(39.77, controls().getLocation().latitude, 1e-9);
		assertEquals(-89.66, controls().getLocation().longitude, 1e-9);
		assertTrue(starOn());

		// The shown place removed from the list: back on the map its star is off.
		list = openFavorites();
		// Position 1 is Gym, the place the map is showing.
		quickAction((ListView) list.findViewById(android.R.id.list), 1, "Remove");
		answer(ShadowAlertDialog.getLatestAlertDialog(), null);
		list.onBackPressed();
		returnResult(list, main);
		assertFalse(starOn());
		// The star offers to add again, so the map no longer treats the place as a favourite.
		star("Add Favorite");
	}

	@Test
	public void placeFindsTheNearFavoritePastAFarOneWhoseOffsetsCancel() throws Exception {
		signIn(startApp());
		long home = db().createFavorite("Home", 39.7817, -89.6501, "100 Main St, Riverton, IL");
		db().createFavorite("Lake", 39.8017, -89.67015, "1 Shore Dr, Riverton, IL"); // 0.02 north, 0.02 west of the place
		// Lake's offsets from the queried place are +0.02 in latitude and -0.02 in longitude,
		// which sum to zero; the expected id is still Home's, since Home is only metres away.
		assertEquals(home, (long) db().isFavorite(39.7817, -89.65015)); // 4 m west of Home
	}

	@Test
	public void placeFilterKeepsEveryPlace() throws Exception {
		MetaPlaceAdapter places = new MetaPlaceAdapter(app, 0, new ArrayList<>(Arrays.asList(
				new MetaPlace(0, "Home", "100 Main St"), new MetaPlace(0, "Gym", "300 Elm St"))));
		boolean[] done = new boolean[1];
		// The filter runs off the main thread and reports back through the listener, which sets
		// done.
		places.getFilter().filter("Ho", count -> done[0] = true);
		waitFor("the filter", () -> done[0]);
		// Filtering on "Ho" still leaves both places, so the filter drops nothing.
		assertEquals(2, places.getCount());
	}

	private UserFavoritesDb db() {
		return SessionManager.getInstance(app).GetUserFavoritesDb();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Rows come back in stored order, so titles shows the order that drags and removals left
		// behind.
		Cursor c = db().getFavorites();
		while (c.moveToNext())
			titles.add(c.getString(c.getColumnIndex("_title")));
		c.close();
		return titles;
	}

	private static List<String> shown(ListView rows) {
		List<String> titles = new ArrayList<>();
		// Only rows currently laid out are read, which covers the few places these tests create.
		for (int i = 0; i < rows.getChildCount(); i++)
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString());
		return titles;
	}

	private Activity openFavorites() throws Exception {
		main.navToItem(MainFrameActivity.NAV_DRAWER_FAVORITES);
		// The list opens for a result, and the main looper is idled so the list has loaded before
		// its rows are read.
		Activity list = start(shadowOf(main).getNextStartedActivityForResult().intent);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private UseMapControls controls() {
		return (UseMapControls) main.getSupportFragmentManager().findFragmentById(R.id.map_controls);
	}

	private boolean starOn() {
		ImageView star = main.findViewById(R.id.btn_favorite);
		// The star's state is read from the drawable resource it was created from; ic_favorites_on
		// means on.
		return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorites_on;
	}

	/** Taps the star and returns the dialog it opens, checking its title. */
	private AlertDialog star(String title) {
		main.findViewById(R.id.btn_favorite).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		return dialog;
	}

	/** Types the text into the dialog's field, if given, and presses its positive button. */
	private static void answer(AlertDialog dialog, String text) {
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button posted before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the map's pin by the given pixels and lets the new place be looked up. */
	private void dragPin(int dx, int dy) throws Exception {
		// The pin's screen point comes from projecting the controls' current place through the
		// map.
		Point pin = googleMap(main).getProjection().toScreenLocation(controls().getLocation());
		touch(main.getSupportFragmentManager().findFragmentById(R.id.map).getView(), pin.x, pin.y, dx, dy, true);
		// Processes the address lookup that the drag queued.
		runService(FetchAddressIntentService.class);
	}

	/** Drags the row at one position by its handle onto the row at another. */
	private static void drag(ListView rows, int from, int to) {
		View handle = rows.getChildAt(from).findViewById(R.id.handler);
		// The touch starts at the handle's centre in list coordinates: the handle's left edge plus
		// half its width, and the row's top plus the handle's top plus half its height.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = rows.getChildAt(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
		// The vertical offset lands ten pixels below the target row's top; for example, starting
		// at y 150 with the target row at 200 gives dy 60.
		touch(rows, x, y, 0, rows.getChildAt(to).getTop() + 10 - y, false);
	}

	/** Long-presses the row at the position and picks the quick action so named. */
	private void quickAction(ListView rows, int position, String action) {
		// The press lands 10 px from the right edge and 30 px into the row; passing true here
		// gives the long press that opens the quick-action popup.
		touch(rows, rows.getWidth() - 10, rows.getChildAt(position).getTop() + 30, 0, 0, true);
		// The popup's content holds one TextView per action, and every child whose text matches is
		// clicked.
		ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(action))
				items.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void rename(ListView rows, int position, String name) {
		// Edit opens a dialog whose text field takes the new name.
		quickAction(rows, position, "Edit");
		answer(ShadowAlertDialog.getLatestAlertDialog(), name);
	}
}
