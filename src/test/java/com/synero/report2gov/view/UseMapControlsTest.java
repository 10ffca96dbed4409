/*
 * Tests the GIS panel of the map screen. After a geocoder result or a long press on the map, the
 * panel's table lists the place's attributes by friendly name and value. Day attributes get a
 * calendar button that starts an all-day weekly event. Each test starts the app, either with the
 * default brand or with settings stored by potholesMap, opens a map button, feeds in a location
 * and waits for the table to fill before checking it. The later tests cover hiding the panel per
 * button, turning calendar buttons off per brand, and filling the title placeholder.
 */
package com.synero.report2gov.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.utils.FetchGeoPointIntentService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** GIS data of each pin (UseMapControls, GeoDataView, TextToCalendar), from the settings' attributes. */
public class UseMapControlsTest extends AppTestBase {

	/** The calendar button of the row with this name. */
	private static View calendarButton(View table, String name) {
		// Goes from the view showing the name up to its parent, taken as the row, and finds that
		// row's img_btn.
		return ((View) withText(table, name).getParent()).findViewById(R.id.img_btn);
	}

	/** The calendar event that the row's button adds; the row must have one. */
	private Intent calendarEvent(View table, String name) {
		calendarButton(table, name).performClick();
		// The click should start the calendar activity; the shadow hands back the next intent the
		// app started, or null if the button started none.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The map of a Potholes button (with these extra fields), under these GIS settings. */
	private MainFrameActivity potholesMap(String gisData, String button) throws Exception {
		// The settings are a relaxed JSON string with one Map button; gisData goes inside
		// use_gis_data, and button is pasted after the button's last field, so it must be empty or
		// begin with a comma.
		storeSettings("{schema_version:1, app_settings:{use_welcome_screen:true, use_gis_data:{" + gisData + "}},"
				+ " buttons:[{type:'Map', label:'Potholes', srButtonLabel:'Report', address:'1 Elm St'" + button + "}]}");
		MainFrameActivity main = startApp();
		tapHomeButton(main, "Potholes");
		return main;
	}

	@Test
	public void eachPinShowsItsPlacesDataWithCalendarButtonsForDays() throws Exception {
		MainFrameActivity main = startApp();
		tapHomeButton(main, "Trash & Recycling");
		// Feeding a geocoder answer at 39.8, -89.7 places the pin inside the zone whose data
		// includes Ward 1.
		runService(FetchGeoPointIntentService.class, address(39.8, -89.7));
		View panel = main.findViewById(R.id.view_gis_data), table = main.findViewById(R.id.geo_data_table);
		waitFor("the place's data", () -> visibleTexts(table).contains("Ward 1"));
		assertEquals("City services here", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
		List<String> texts = visibleTexts(table);
		// The visible texts alternate name and value, so indexes 0, 2 and 4 are the first three
		// names and 5 is the Ward value; this fixes both the row order and the friendly names.
		assertEquals("[Trash Day, Recycling Day, Ward, Ward 1]", "[" + texts.get(0) + ", " + texts.get(2) + ", " + texts.get(4)
				+ ", " + texts.get(5) + "]");
		// Ward is not a day, so its row keeps the calendar button hidden.
		assertEquals(View.GONE, calendarButton(table, "Ward").getVisibility());
		Intent event = calendarEvent(table, "Trash Day");
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Trash Day", event.getStringExtra("title"));
		assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=MO,TH", event.getStringExtra("rrule"));
		assertTrue(event.getBooleanExtra("allDay", false));
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(event.getLongExtra("beginTime", 0));
		// Whole days from now to the event's start, rounded down, with a minute of slack: a start
		// 2.5 days ahead gives (216000000 + 60000) / 86400000 = 2.
		int days = (int) ((event.getLongExtra("beginTime", 0) - System.currentTimeMillis() + 60000) / 86400000);
		assertTrue(days + "", days < 4); // the nearer of the two days
		// Whichever day is nearer, it must be one of the two days in the rule.
		assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY).contains(begin.get(Calendar.DAY_OF_WEEK)));

		// A long press elsewhere looks up that place instead; the rows are replaced, and the rule
		// now comes from the second zone.
		longPress(main, new LatLng(39.72, -89.6), null);
		finishTasks();
		waitFor("the next place's data", () -> visibleTexts(table).contains("Ward 2"));
		assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=FR", calendarEvent(table, "Recycling Day").getStringExtra("rrule"));

		// The collapse button toggles the panel, so two clicks must hide it and then show it
		// again.
		main.findViewById(R.id.collapse_btn).performClick();
		finishTasks();
		assertEquals(View.GONE, panel.getVisibility());
		main.findViewById(R.id.collapse_btn).performClick();
		finishTasks();
		assertEquals(View.VISIBLE, panel.getVisibility());

		Thread.sleep(2100); // the map takes one long press in 2 s
		longPress(main, new LatLng(39.6, -89.6), null); // no zone there
		finishTasks();
		// A point with no zone hides both the panel and the collapse button, not just collapses
		// the panel.
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.collapse_btn).getVisibility());
	}

	@Test
	public void mapButtonAskingForNoGisDataKeepsThePanelClosed() throws Exception {
		MainFrameActivity main = potholesMap("gis_data_attr:'ward'", ", hidegisdata:true");
		runService(FetchGeoPointIntentService.class, address(39.8, -89.7));
		ViewGroup table = main.findViewById(R.id.geo_data_table);
		// The table filling shows that the data has arrived; checking the panel only after that
		// keeps the test from passing just because the data was still loading.
		waitFor("the place's data", () -> table.getChildCount() > 0);
		finishTasks();
		assertEquals(View.GONE, main.findViewById(R.id.view_gis_data).getVisibility());
	}

	@Test
	public void brandWithoutCalendarFunctionsGetsNoCalendarButtons() throws Exception {
		// Trash Day would be a day row with a button, as in the first test; only the flag should
		// hide it.
		MainFrameActivity main = potholesMap("gis_data_attr:'trash_day', gis_data_friendly_names:'Trash Day',"
				+ " gis_calendar_functions:false", "");
		runService(FetchGeoPointIntentService.class, address(39.8, -89.7));
		View table = main.findViewById(R.id.geo_data_table);
		waitFor("the place's data", () -> visibleTexts(table).contains("Trash Day"));
		assertEquals(View.GONE, calendarButton(table, "Trash Day").getVisibility());
	}

	@Test
	public void titlePlaceholderTakesAValueWithADollarSignAsItIs() throws Exception {
		MainFrameActivity main = potholesMap("gis_data_attr:'ward', gis_title:'Parking {0}'", "");
		// Lets the screen settle; the next statement then hands onDataResult a one-field object
		// directly, skipping any lookup.
		finishTasks();
		((UseMapControls) main.getSupportFragmentManager().findFragmentById(R.id.map_controls))
				.onDataResult(new JSONObject("{ward:'$1 an hour'}"));
		// In a Java regex replacement, "$1" would be read as a group reference; the expected title
		// shows the value must go in literally.
		assertEquals("Parking $1 an hour", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
	}
}
